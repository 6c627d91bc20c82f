package peldanor.opt_delta.strategy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import peldanor.opt_delta.SimpleConfiguration;

import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every strategy over A A A B C B D A in 3 slots, A, B, C, D being 0x10, 0x20, 0x30, 0x40: two loop
 * hits, a hit on B, then D needs room and A comes back.
 */
class ReplacingStrategyTest {

    static final int[] SEQUENCE = {0x10, 0x10, 0x10, 0x20, 0x30, 0x20, 0x40, 0x10};

    static AbstractReplacingStrategy strategy(String name) {
        switch (name) {
            case "LRU": return new LruReplacingStrategy(3, false);
            case "LoopSensitiveLRU": return new LoopSensitiveLruReplacingStrategy(3, false);
            // the random ones where their rule leaves no choice
            case "RandomLRU_100": return new RandomLruReplacingStrategy(1.0, 3);
            case "BIP_0": return new BipReplacingStrategy(0, 3, false);
            case "Adaptive": return new AdaptiveLruRandomReplacingStrategy(3, 128, 0.5);
            case "LRU_1": return new LruKReplacingStrategy(3, 1);
            case "LRU_2": return new LruKReplacingStrategy(3, 2);
            case "FIFO": return new FifoReplacingStrategy(3, false);
            case "LFU": return new LfuReplacingStrategy(3, 100, false);
            case "LIP": return new LipReplacingStrategy(3, false);
            case "Shepherd": return new ShepherdReplacementStrategy(2, 3, false);
            default: return new RandomReplacingStrategy(3, false);
        }
    }

    static void run(AbstractReplacingStrategy strategy, int pass) {
        for (int address : SEQUENCE)
            strategy.handle(new SimpleConfiguration(address, 0), pass);
    }

    static String outcome(AbstractReplacingStrategy strategy) {
        return strategy.getCounterHit() + " " + strategy.getCounterEvicted() + " " + strategy.getConfigurationsString();
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            // D pushes out A, the least recently used, then A pushes out C
            "LRU | 3 2 [[10-0], [40-0], [20-0]]",
            "LoopSensitiveLRU | 3 2 [[10-0], [40-0], [20-0]]",
            "RandomLRU_100 | 3 2 [[10-0], [40-0], [20-0]]",
            "BIP_0 | 3 2 [[10-0], [40-0], [20-0]]",
            "Adaptive | 3 2 [[10-0], [40-0], [20-0]]",
            "LRU_1 | 3 2 [[10-0] [7], [40-0] [6], [20-0] [5, 3]]",
            // the second most recent use of A, a loop hit, is the oldest
            "LRU_2 | 3 2 [[10-0] [7], [40-0] [6], [30-0] [4]]",
            // the hit on B does not move it: A, then B go first
            "FIFO | 3 2 [[10-0], [40-0], [30-0]]",
            // A was used three times, B twice, C once: C goes
            "LFU | 4 1 [[40-0], [20-0], [10-0]]",
            // new entries go to the tail and C, at the tail, goes; a hit moves its entry to the front
            "LIP | 4 1 [[10-0], [20-0], [40-0]]",
            // D takes the slot of A, the entry of the oldest shepherd column never used since; A then
            // takes the slot of D, whose counts were reset to 0 when it came in
            "Shepherd | 3 2 [[10-0], [20-0], [30-0]]",
    })
    void strategyKeepsAndEvictsByItsRule(String name, String expected) {
        AbstractReplacingStrategy strategy = strategy(name);
        run(strategy, 1);
        assertEquals(expected, outcome(strategy));
        assertEquals(8, strategy.getCounterTotal());
        assertEquals(2, strategy.getCounterLoopopt());

        strategy.resetCounters(1);
        assertEquals(name.equals("Shepherd") ? "0 0 [null, null, null]" : "0 0 []", outcome(strategy));
        assertEquals(0, strategy.getCounterTotal() + strategy.getCounterMiss() + strategy.getCounterLoopopt());
        // a reused strategy gives the same outcome again
        run(strategy, 1);
        assertEquals(expected, outcome(strategy));
    }

    @Test
    void randomHoldsEachConfigurationOnceWhateverItDraws() {
        AbstractReplacingStrategy random = strategy("RANDOM");
        run(random, 1);
        // A, B and C fit; the loop hits and B are hits, every miss after C evicts one
        assertTrue(random.getCounterHit() >= 3);
        assertEquals(8, random.getCounterHit() + random.getCounterMiss());
        assertEquals(random.getCounterMiss() - 3, random.getCounterEvicted());
        assertEquals(3, new HashSet<>(random.configurations).size());
        assertEquals(3, random.configurations.size());
    }

    @Test
    void lipMovesEveryHitToTheFront() {
        AbstractReplacingStrategy lip = strategy("LIP");
        // A B C, then hits on B and C leave A at the tail, and D pushes it out
        for (int address : new int[]{0x10, 0x20, 0x30, 0x20, 0x30, 0x40})
            lip.handle(new SimpleConfiguration(address, 0), 1);
        assertEquals("2 1 [[30-0], [20-0], [40-0]]", outcome(lip));
    }

    @Test
    void optEvictsWhatIsUsedFurthestAheadInItsSecondPass() {
        OptReplacingStrategy opt = new OptReplacingStrategy(3, false);
        // the first pass records the accesses and evicts as LRU does
        run(opt, 1);
        assertEquals("3 2 [[10-0], [40-0], [20-0]]", outcome(opt));
        opt.resetCounters(1);
        // D pushes out B, which is not used again, and A stays
        run(opt, 2);
        assertEquals("4 1 [[10-0], [40-0], [30-0]]", outcome(opt));
    }

    @Test
    void qdLruEvictsAMarkedConfigurationFirst() {
        QDLruReplacingStrategy qd_lru = new QDLruReplacingStrategy(0, 0, true, 3, false);
        qd_lru.getQdConfsSet().add(0x30);
        run(qd_lru, 1);
        // C went in at the tail, so D pushes it out instead of A
        assertEquals("4 1 [[10-0], [40-0], [20-0]]", outcome(qd_lru));
    }
}
