/*
 * Checks small model types: SimpleConfiguration reading a tab-separated trace row and comparing by
 * start address, the edit distance ConfigurationLineCluster reports between two lines, and the
 * sort order of Pair.
 */
package peldanor.opt_delta;

import org.junit.jupiter.api.Test;
import peldanor.opt_delta.qdlru.ConfigurationLineCluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class TraceModelTest {

    @Test
    void simpleConfigurationReadsTheHexStartAddressAndIsEqualByIt() {
        // The first field is read as hex 0xa0d8. The expected value equals a configuration built
        // with that start and an end of 0xa1f0, and shares its hash, while a different start
        // compares unequal.
        SimpleConfiguration parsed = new SimpleConfiguration("00a0d8\t00a1f0\t0\t25\t0\t79\t25\t0\t0\t7");
        assertEquals(0xa0d8, parsed.getFirst_address());
        assertEquals("[a0d8-0]", parsed.toString());
        assertEquals(new SimpleConfiguration(0xa0d8, 0xa1f0), parsed);
        assertEquals(new SimpleConfiguration(0xa0d8, 0xa1f0).hashCode(), parsed.hashCode());
        assertNotEquals(new SimpleConfiguration(0xa0e0, 0), parsed);
    }

    /**
     * Builds a line holding the indices in the given order, wrapped in a cluster of weight 1.
     */
    static ConfigurationLineCluster cluster(int... indices) {
        ConfigurationLine line = new ConfigurationLine();
        for (int index : indices)
            line.add(index);
        return new ConfigurationLineCluster(line, 1);
    }

    @Test
    void lineClusterDistanceIsTheEditDistanceInPercentOfTheShorterLine() {
        // one substitution and one deletion over 3 entries
        assertEquals(67, cluster(1, 2, 3, 4).getDistance(cluster(1, 2, 5)));
        assertEquals(67, cluster(1, 2, 5).getDistance(cluster(1, 2, 3, 4)));
        assertEquals(0, cluster(1, 2, 3).getDistance(cluster(1, 2, 3)));
        // three edits over the 2 entries of the shorter line
        assertEquals(150, cluster(6, 7).getDistance(cluster(8, 9, 6)));
    }

    @Test
    void pairsSortLargestKeyFirst() {
        // Each Pair holds a key and a value; sorting by descending key gives 7, 5, 3, so the
        // values come out as a, b, c.
        List<Pair<String>> pairs = new ArrayList<>(List.of(new Pair<>(3, "c"), new Pair<>(7, "a"), new Pair<>(5, "b")));
        Collections.sort(pairs);
        assertEquals("a", pairs.get(0).value);
        assertEquals("b", pairs.get(1).value);
        assertEquals("c", pairs.get(2).value);
    }
}
