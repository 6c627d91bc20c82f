/*
 * Unit tests drive the LRU and FIFO strategies through a ReworkedConfigurationMachine and check
 * their hit, miss, eviction and instruction counters. Other tests check the size checks in the
 * predictor constructors, FifoCache eviction order and first-wins storage in
 * ConfigurationRepository.
 */
package peldanor.strategy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import peldanor.Configuration;
import peldanor.ConfigurationRepository;
import peldanor.ReworkedConfigurationMachine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PredictingStrategyTest {

    @ParameterizedTest
    @ValueSource(strings = {"LRU", "FIFO"})
    void strategiesWithoutPredictionCountAccessesAndInstructions(String name) {
        // Both strategies get a cache of two slots and a predictor that predicts nothing, so every
        // counter comes from cache behaviour alone.
        AbstractPredictingStrategy strategy = name.equals("LRU")
                ? new Lru(2, new NullConfigurationPredictor(), false, false) : new Fifo(2, new NullConfigurationPredictor());
        ReworkedConfigurationMachine machine = new ReworkedConfigurationMachine(strategy);
        // A B A A C B over 2 slots, with 1, 2 and 3 instructions; LRU evicts B then A, FIFO only A
        for (int address : new int[]{0x10, 0x20, 0x10, 0x10, 0x30, 0x20})
            machine.push(new Configuration(address, "", 0, address / 0x10, (short) 1), 0, 0, 0);

        // LRU trace: misses A(1) B(2) C(3) B(2) give 8 instructions. Hits A(1) and the repeated
        // A(1) give 2. FIFO keeps B, so B becomes a third hit and misses fall to 1+2+3=6.
        boolean lru = name.equals("LRU");
        assertEquals(6, strategy.getCounterTotal());
        assertEquals(lru ? 2 : 3, strategy.getCounterHit());
        assertEquals(lru ? 4 : 3, strategy.getCounterMiss());
        assertEquals(lru ? 2 : 1, strategy.getCounterEvicted());
        // The second consecutive A counts as a loop-opt access and is also counted among the hits.
        assertEquals(1, strategy.getCounterLoopopt());
        assertEquals(1, strategy.getCounterInsnsLoopopt());
        assertEquals(lru ? 2 : 4, strategy.getCounterInsnsHit());
        assertEquals(lru ? 8 : 6, strategy.getCounterInsnsMiss());
        // Cache contents print as hex addresses without a prefix.
        assertEquals(lru ? "[30, 20]" : "[20, 30]", strategy.getConfsString());

        machine.reset();
        // Summing the counters checks that reset zeroed all of them at once.
        assertEquals(0, strategy.getCounterTotal() + strategy.getCounterHit() + strategy.getCounterInsnsMiss() + strategy.getCounterLoopopt());
        assertEquals("[]", strategy.getConfsString());
        // the next access is a miss again, not a loop-opt hit
        machine.push(new Configuration(0x20, "", 0, 1, (short) 1), 0, 0, 0);
        // Reset also forgets the last address seen.
        assertEquals(1, strategy.getCounterMiss());
    }

    @Test
    void associativePredictorsRefuseMoreSetsThanTableEntries() {
        Exception ex = assertThrows(Exception.class, () -> new AssociativeConfigurationPredictor(4, 3));
        // With 4 entries at most 2 sets are accepted, and the message names both numbers.
        assertTrue(ex.getMessage().contains("max. 2 instead of 3"));
        ex = assertThrows(Exception.class, () -> new AssociativeHistoryConfigurationPredictor(2, 4, 3, 1));
        assertTrue(ex.getMessage().contains("max. 2 instead of 3"));
    }

    @Test
    void fifoCacheEvictsInStoreOrder() {
        FifoCache cache = new FifoCache(2);
        cache.store("a", "1");
        cache.store("b", "2");
        // storing the same value again keeps a first in line
        cache.store("a", "1");
        cache.store("c", "3");
        assertNull(cache.query("a"));
        assertEquals("2", cache.query("b"));
        assertEquals("3", cache.query("c"));
    }

    @Test
    void repositoryKeepsTheFirstConfigurationOfAnAddressPair() {
        Configuration first = new Configuration(0x7f0010, "7f0010", 1, 1, (short) 1);
        // The repository is reached through static calls and keeps its contents between tests, so
        // this test uses an address that no other test uses.
        assertTrue(ConfigurationRepository.add(first));
        assertFalse(ConfigurationRepository.add(new Configuration(0x7f0010, "7f0010", 2, 2, (short) 2)));
        assertSame(first, ConfigurationRepository.find(0x7f0010, "7f0010"));
        // Lookups need both the address and the string to match.
        assertNull(ConfigurationRepository.find(0x7f0010, "7f0020"));
    }
}
