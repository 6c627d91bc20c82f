package peldanor;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import peldanor.opt_delta.SimpleConfiguration;
import peldanor.opt_delta.SimpleConfigurationMachine;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * ConfigurationMachine, IntConfigurationMachine and SimpleConfigurationMachine, each run by the same
 * sequences. A, B, C, D are the addresses 1, 2, 3, 4.
 */
class MachinesTest {

    static final Class<?>[] MACHINES = {ConfigurationMachine.class, IntConfigurationMachine.class, SimpleConfigurationMachine.class};

    static Object machine(Class<?> type, int slots, String strategy) throws Exception {
        return type.getConstructor(int.class, String.class).newInstance(slots, strategy);
    }

    static void push(Object machine, int pass, int... addresses) throws Exception {
        for (int address : addresses) {
            Object conf = machine instanceof ConfigurationMachine ? "" + address
                    : machine instanceof IntConfigurationMachine ? (Object) address : new SimpleConfiguration(address, 0);
            machine.getClass().getMethod("push", conf.getClass(), int.class, int.class, int.class).invoke(machine, conf, 0, pass, 0);
        }
    }

    static Object call(Object machine, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : machine.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length)
                return m.invoke(machine, args);
        throw new NoSuchMethodException(method);
    }

    static String counters(Object machine) throws Exception {
        return call(machine, "getCounterHit") + " " + call(machine, "getCounterMiss") + " " + call(machine, "getCounterEvicted") + " " + call(machine, "getCounterLoopopt");
    }

    @ParameterizedTest
    @CsvSource({"LRU, 3 6 3 1", "FIFO, 2 7 4 1", "GAP, 4 5 2 1"})
    void onlineStrategiesCountHitsMissesEvictionsAndLoopHits(String strategy, String expected) throws Exception {
        // A B C A A D A B C over 3 slots; the immediate repeat of A is a loop-opt hit
        for (Class<?> type : MACHINES) {
            Object machine = machine(type, 3, strategy);
            push(machine, 0, 1, 2, 3, 1, 1, 4, 1, 2, 3);
            assertEquals(expected, counters(machine), type.getSimpleName());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"OFFLINE", "OFFLINE_2"})
    void optimalPassBeatsTheLruPassThatRecordedIt(String strategy) throws Exception {
        // A B C three times over 2 slots: LRU never hits, OPT keeps what is used next
        for (Class<?> type : MACHINES) {
            Object machine = machine(type, 2, strategy);
            push(machine, 0, 1, 2, 3, 1, 2, 3, 1, 2, 3);
            assertEquals("0 9 7 0", counters(machine), type.getSimpleName());
            call(machine, "reset");
            push(machine, 1, 1, 2, 3, 1, 2, 3, 1, 2, 3);
            assertEquals("3 6 4 0", counters(machine), type.getSimpleName());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"OFFLINE", "OFFLINE_2"})
    void lruPlusPassEvictsListedConfigurationsFirst(String strategy) throws Exception {
        // A X B A B A over 2 slots; X, used once, is listed and goes before the queue head A
        for (Class<?> type : MACHINES) {
            Object machine = machine(type, 2, strategy);
            push(machine, 0, 1, 9, 2, 1, 2, 1);
            assertEquals("2 4 2 0", counters(machine), type.getSimpleName());
            call(machine, "populateConfsToEvictImm", 1000);
            call(machine, "reset");
            push(machine, 2, 1, 9, 2, 1, 2, 1);
            assertEquals("3 3 1 0", counters(machine), type.getSimpleName());
            assertEquals("#".repeat(25) + "-".repeat(25), call(machine, "getHitRateLine"));
        }
    }
}
