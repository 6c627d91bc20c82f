package peldanor.opt_delta.strategy;

import org.junit.jupiter.api.Test;
import peldanor.opt_delta.SimpleConfiguration;

import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RandomLruReplacingStrategyTest {

    @Test
    void loopHitsLeaveEveryConfigurationHeldOnce() {
        // a limit of 1.0 always takes the LRU tail
        RandomLruReplacingStrategy random_lru = new RandomLruReplacingStrategy(1.0, 3);
        LruReplacingStrategy lru = new LruReplacingStrategy(3, false);
        for (int address : new int[]{0x10, 0x20, 0x20, 0x30, 0x10, 0x40, 0x40, 0x30, 0x20, 0x10}) {
            random_lru.handle(new SimpleConfiguration(address, 0), 1);
            lru.handle(new SimpleConfiguration(address, 0), 1);
            assertEquals(random_lru.configurations.size(), new HashSet<>(random_lru.configurations).size());
        }
        assertEquals(lru.getCounterHit(), random_lru.getCounterHit());
        assertEquals(lru.getCounterEvicted(), random_lru.getCounterEvicted());
        assertEquals(lru.getConfigurationsString(), random_lru.getConfigurationsString());
    }
}
