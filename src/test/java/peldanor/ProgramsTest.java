/*
 * Runs the programs on a copy of the sample trace, captures their console output and parses the
 * hit rates or prediction counts they print, checking how many rows there are and how the rates
 * compare. A fresh copy is made before every test, so each program reads the same input. rates
 * collects the number at the end of each report line, and predictionHits checks the row layout of
 * one report block and collects one prediction count per strategy.
 */
package peldanor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgramsTest {

    @TempDir
    Path dir;
    String trace;

    @BeforeEach
    void copySample() throws Exception {
        // TempDir gives every test a new folder that JUnit removes afterwards, so the copy never
        // carries changes from an earlier test.
        trace = SampleTrace.copyTo(dir).toString();
    }

    /**
     * Only lines that contain separator count, and the number comes after its last occurrence, so
     * "8 Slots => 0.75" gives 0.75.
     */
    static List<Double> rates(String block, String separator) {
        List<Double> rates = new ArrayList<>();
        for (String line : block.split("\n"))
            if (line.contains(separator))
                rates.add(Double.parseDouble(line.substring(line.lastIndexOf(separator) + separator.length()).trim()));
        return rates;
    }

    @Test
    void configurationDemoRunsLruThenOpt() throws Exception {
        String out = SampleTrace.output(() -> ConfigurationDemo.main(new String[]{trace}));
        // Text before the marker belongs to the LRU pass and text after it to the OPT pass; each
        // block holds 20 rate lines.
        String[] passes = out.split("###### SECOND PASS");
        List<Double> lru = rates(passes[0], " Slots => "), opt = rates(passes[1], " Slots => ");

        assertEquals(20, lru.size());
        assertEquals(20, opt.size());
        // OPT may never fall below LRU for the same row, and on the last row it must be strictly
        // better.
        for (int i = 0; i < 20; i++)
            assertTrue(opt.get(i) >= lru.get(i));
        assertTrue(opt.get(19) > lru.get(19));
    }

    @Test
    void configurationDemoSmallRunsFifoForEachSlotCount() throws Exception {
        String out = SampleTrace.output(() -> ConfigurationDemoSmall.main(new String[]{trace}));
        List<Double> rates = rates(out, ";Hitrate;");

        assertEquals(7, rates.size());
        // Slot counts 1, 2, 4, 8, 16, 32 and 64 give the seven FIFO rows counted above.
        for (int slots = 1; slots <= 64; slots *= 2)
            assertTrue(out.contains(";FIFO;" + slots + ";0;Hitrate;"));
        // The 64-slot run has to hit more often than the 1-slot run.
        assertTrue(rates.get(6) > rates.get(0));
    }

    /** Checks the header and the 20 rows of each strategy, and returns the first prediction hits. */
    static List<Integer> predictionHits(String block) {
        // Everything before the "Benchmark;" header is skipped; after it come one header line and
        // then 20 rows per strategy, so 81 lines mean 4 strategies.
        String[] lines = block.substring(block.indexOf("Benchmark;")).trim().split("\n");
        assertEquals(0, (lines.length - 1) % 20);
        List<Integer> hits = new ArrayList<>();
        for (String line : lines)
            if (line.contains(";counter_prediction_hit_one_layer_hit;"))
                hits.add(line.contains(";NullP;") ? -1 : Integer.parseInt(line.substring(line.lastIndexOf(';') + 1)));
        // Each strategy must report exactly one prediction-hit row.
        assertEquals((lines.length - 1) / 20, hits.size());
        return hits;
    }

    @Test
    void reworkedConfigurationDemoTinyReportsEachStrategy() throws Exception {
        String out = SampleTrace.output(() -> ReworkedConfigurationDemoTiny.main(new String[]{trace}));

        // three predicting strategies that score, and the one without a predictor
        List<Integer> hits = predictionHits(out);
        assertEquals(4, hits.size());
        assertTrue(hits.get(0) > 0 && hits.get(1) > 0 && hits.get(2) > 0);
        assertEquals(-1, hits.get(3));
    }

    @Test
    void reworkedConfigurationDemoSmallReportsEachCombination() throws Exception {
        String out = SampleTrace.output(() -> ReworkedConfigurationDemoSmall.main(new String[]{trace}));

        // one block per table size and associativity; where the sets outnumber the table only the
        // strategies without a predictor are left
        String[] blocks = out.split("File: ");
        // Splitting on "File: " leaves the text before the first block plus 28 blocks.
        assertEquals(1 + 4 * 7, blocks.length);
        List<Integer> hits = new ArrayList<>();
        for (int i = 1; i < blocks.length; i++)
            hits.addAll(predictionHits(blocks[i]));
        // At least one strategy in one block has to score a prediction hit.
        assertTrue(hits.stream().anyMatch(hit -> hit > 0));
    }
}
