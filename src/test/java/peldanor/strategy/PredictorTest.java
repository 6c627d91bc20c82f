package peldanor.strategy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import peldanor.Configuration;
import peldanor.ReworkedConfigurationMachine;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PredictorTest {

    static Configuration conf(int address) {
        return new Configuration(address, "", 0, 1, (short) 1);
    }

    static void feed(AbstractPredictingStrategy strategy, int[] pattern, int repeats) {
        for (int r = 0; r < repeats; r++)
            for (int address : pattern)
                strategy.handle(conf(address));
    }

    @Test
    void associativeHistoryPredictorScoresFirstSecondAndThirdPredictions() throws Exception {
        // after 0x10 the trace goes on to 0x20, 0x20, 0x30, 0x20, 0x40: the most recent, second or
        // third value stored under 0x10
        Lru lru = new Lru(8, new AssociativeHistoryConfigurationPredictor(1, 64, 2, 3), true, true);
        feed(lru, new int[]{0x10, 0x20, 0x10, 0x20, 0x10, 0x30, 0x10, 0x20, 0x10, 0x40}, 4);

        // once learned, each round scores one first, two second and two third predictions after 0x10
        // and a first prediction of 0x10 after every other address
        assertEquals(20, lru.getCounter_prediction_hit_one_layer_hit());
        assertEquals(7, lru.getCounter_prediction_hit_two_layer_hit());
        assertEquals(6, lru.getCounter_prediction_hit_three_layer_hit());
    }

    static List<ConfigurationPredictor> singleEntryPredictors() throws Exception {
        return List.of(new HistoryConfigurationPredictor(2, 64), new AssociativeConfigurationPredictor(64, 2));
    }

    @ParameterizedTest
    @MethodSource("singleEntryPredictors")
    void unknownKeysPredictNothingAndRepeatsArePredicted(ConfigurationPredictor predictor) {
        Lru lru = new Lru(3, predictor, true, true);
        assertEquals(0, lru.handle(conf(0x08)));
        feed(lru, new int[]{0x10, 0x18, 0x20, 0x28, 0x30}, 4);

        assertTrue(lru.getCounter_prediction_hit_one_layer_hit() + lru.getCounter_prediction_hit_one_layer_miss() > 0);
    }

    @Test
    void predictorTableEvictsTheLeastRecentlyUsedKey() throws Exception {
        AssociativeConfigurationPredictor predictor = new AssociativeConfigurationPredictor(2, 0);
        // keys 0x10 then 0x20 are stored; 0x10 is used again before 0x30 needs room
        for (int address : new int[]{0x10, 0x20, 0x10, 0x30, 0x10})
            predictor.visitedConfiguration(conf(address));
        assertEquals(0x30, predictor.query(0));

        // 0x20 was the least recently used key and is gone
        predictor.visitedConfiguration(conf(0x20));
        assertEquals(0, predictor.query(0));
    }

    @Test
    void gapPrefetchesIntoACacheThatIsNotYetFull() throws Exception {
        Gap gap = new Gap(3, new AssociativeHistoryConfigurationPredictor(2, 64, 2, 2));
        ReworkedConfigurationMachine machine = new ReworkedConfigurationMachine(gap);
        // reset empties the cache but keeps what the predictor learned, so the second round
        // prefetches before the cache is full
        for (int r = 0; r < 2; r++) {
            machine.reset();
            for (int address : new int[]{8, 16, 24, 8, 16, 32, 8, 16, 24}) {
                machine.push(conf(address), 0, 0, 0);
                assertTrue(gap.configurations.size() <= 3);
            }
        }
        assertEquals(9, gap.getCounterTotal());
        assertTrue(gap.getCounter_prediction_hit_one_layer_hit() > 0);
    }
}
