/*
 * Checks ConfigurationCluster, which wraps a ConfigurationLine. Its distance to another line
 * shrinks as the stored transition weight to that line grows. Merging appends the other line's
 * configurations to the wrapped line and adds up the transition weights.
 */
package peldanor.opt_delta.qdlru;

import org.junit.jupiter.api.Test;
import peldanor.opt_delta.ConfigurationLine;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigurationClusterTest {

    static ConfigurationLine line(int... indices) {
        ConfigurationLine line = new ConfigurationLine();
        for (int index : indices)
            line.add(index);
        return line;
    }

    @Test
    void linesGoneToMoreOftenAreCloser() {
        ConfigurationLine a = line(1, 2), often = line(3), seldom = line(4), never = line(5);
        a.storeTransitionTo(often, 3);
        a.storeTransitionTo(seldom, 1);
        ConfigurationCluster cluster = new ConfigurationCluster(a, 1);

        // The weights 3 and 1 sum to 4. The results fit 1000 times one minus the weight share:
        // often 3/4 gives 250, seldom 1/4 gives 750, and a line with no transition gives 1000.
        assertEquals(250, cluster.getDistance(new ConfigurationCluster(often, 1)));
        assertEquals(750, cluster.getDistance(new ConfigurationCluster(seldom, 1)));
        assertEquals(1000, cluster.getDistance(new ConfigurationCluster(never, 1)));
    }

    @Test
    void mergeAddsConfigurationsAndTransitionWeights() {
        ConfigurationLine a = line(1, 2), b = line(3), target = line(7);
        a.storeTransitionTo(target, 3);
        b.storeTransitionTo(target, 4);
        ConfigurationCluster cluster = new ConfigurationCluster(a, 1);
        cluster.mergeWith(new ConfigurationCluster(b, 1));

        // The merge changes line a itself: b's configuration 3 is appended, and the weights to
        // target add up to 3 + 4 = 7.
        assertEquals(List.of(1, 2, 3), List.copyOf(a));
        assertEquals(7, a.getTransitionWeight(target));
    }
}
