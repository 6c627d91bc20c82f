/*
 * Runs each program of the package on a copy of the sample trace, or on a generated trace, with
 * console output captured, and checks the rows it prints or the files it writes. The checks cover
 * row counts, rates between 0 and 1, OPT never below LRU, and ratios against OPT that equal 1 for
 * OPT itself. lines filters output by a line prefix, rate reads the last semicolon field as a
 * decimal, and files collects paths by name prefix and suffix. The trace is copied into the
 * per-test temporary folder; benchmark is the folder two levels above FlushLog.txt, where the
 * QD-LRU challenges write their results.
 */
package peldanor.opt_delta;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import peldanor.SampleTrace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgramsTest {

    @TempDir
    Path dir;
    Path trace, benchmark;

    @BeforeEach
    void copySample() throws Exception {
        trace = SampleTrace.copyTo(dir);
        // The parent is the results folder of the copied trace, and its parent is the benchmark
        // folder whose files the QD-LRU test reads.
        benchmark = trace.getParent().getParent();
    }

    static List<String> lines(String out, String prefix) {
        // Only lines that start with prefix are kept; a prefix found in the middle of a line does
        // not count.
        return Arrays.stream(out.split("\n")).filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    static double rate(String line) {
        // Commas are turned into dots, so "0,75" and "0.75" both read as 0.75.
        return Double.parseDouble(line.substring(line.lastIndexOf(';') + 1).replace(',', '.'));
    }

    /**
     * A missing folder gives an empty set. Otherwise the folder is searched recursively, the
     * prefix is matched against the file name and the suffix against the whole path, and
     * try-with-resources closes the walk stream.
     */
    static Set<Path> files(Path folder, String prefix, String suffix) throws Exception {
        Set<Path> files = new HashSet<>();
        if (Files.isDirectory(folder))
            try (Stream<Path> all = Files.walk(folder)) {
                all.filter(file -> file.getFileName().toString().startsWith(prefix) && file.toString().endsWith(suffix)).forEach(files::add);
            }
        return files;
    }

    @Test
    void lruOptimizationTryOneRunsLruOptAndLruPlusPasses() throws Exception {
        String out = SampleTrace.output(() -> LruOptimizationTryOne.main(new String[]{trace.toString()}));
        // Both markers come once per row of limits, so 12 rows cut the output into 25 pieces, with
        // the first LRU pass before the first marker.
        String[] passes = out.split("###### SECOND PASS \\(OPT\\)|###### THIRD PASS \\(LRU\\+\\)");

        // each of the 12 rows of limits runs LRU, OPT, then LRU+ for its five limits, over 7 slot counts
        assertEquals(1 + 12 * 2, passes.length);
        List<String> rows = lines(out, trace + ";OFFLINE_2;");
        assertEquals(12 * 7 * 7, rows.size());
        for (int limit = 10; limit <= 600; limit += 10) {
            String column = "" + limit;
            // Limits run from 10 to 600 in steps of 10, and each value must appear in the fourth
            // field of exactly 7 OFFLINE_2 rows.
            assertEquals(7, rows.stream().filter(row -> row.split(";")[3].equals(column)).count());
        }
        // The first LRU block and the first OPT block each give one rate per slot count, and they
        // are compared in order.
        List<String> lru = lines(passes[0], trace + ";"), opt = lines(passes[1], trace + ";");
        assertEquals(7, lru.size());
        for (int i = 0; i < 7; i++)
            assertTrue(rate(opt.get(i)) >= rate(lru.get(i)));
    }

    @Test
    void challengeLogsHitRatesOfEachStrategy() throws Exception {
        // Logs already present are recorded first and removed afterwards, so only the log written
        // by this run is left in the set.
        Set<Path> before = files(Paths.get("."), "C:\\temp\\layer_analysis_", ".log");
        SampleTrace.output(() -> Challenge.main(new String[]{trace.toString()}));
        Set<Path> logs = files(Paths.get("."), "C:\\temp\\layer_analysis_", ".log");
        logs.removeAll(before);

        assertEquals(1, logs.size());
        String log = Files.readString(logs.iterator().next());
        // Only the part after the last "# RESULTS" heading is checked.
        log = log.substring(log.lastIndexOf("# RESULTS"));
        // each strategy once per layer count 4, 8, 16, 32 and 64
        for (String strategy : new String[]{"OPT", "RANDOM", "LRU", "Shepherd_003"}) {
            List<String> rows = lines(log, "hitrate_total;sample;" + strategy + ";");
            assertEquals(5, rows.size(), strategy);
            for (String row : rows)
                assertTrue(rate(row) > 0 && rate(row) <= 1, row);
        }
        // each ratio is against the OPT of the same layer count
        List<String> optRatios = lines(log, "hitrate_total_ratio;sample;OPT;");
        assertEquals(5, optRatios.size());
        for (String row : optRatios)
            assertEquals(1.0, rate(row), row);
    }

    static Stream<Arguments> qdLruChallenges() {
        // Each case gives a main, the name of the results file it writes beside the benchmark, and
        // the suffix of its per-slot-count files of marked configurations.
        return Stream.of(
                Arguments.of((Consumer<String[]>) ChallengeBasic::main, "qdconf_basic_output.txt", "_basic.txt"),
                Arguments.of((Consumer<String[]>) ChallengeClustering::main, "qdconf_clustering_output.txt", "_clustering_200.txt"),
                Arguments.of((Consumer<String[]>) ChallengeThreshold::main, "qdconf_threshold_output.txt", "_threshold_100.txt"));
    }

    @ParameterizedTest
    @MethodSource("qdLruChallenges")
    void qdLruChallengesWriteTheirFilesBesideTheBenchmark(Consumer<String[]> main, String output, String confs) throws Exception {
        // The lambda wraps the Consumer main so that SampleTrace.output can run it and capture its
        // output.
        SampleTrace.output(() -> main.accept(new String[]{trace.toString()}));

        String results = Files.readString(benchmark.resolve(output));
        assertFalse(lines(results, "hitrate_total;sample;QD_LRU_0_0_true;64;").isEmpty());
        // each ratio is against the OPT of the same layer count
        for (String row : lines(results, "hitrate_layers_ratio;sample;OPT;"))
            assertEquals(1.0, rate(row), row);
        // The header row is skipped, and the first tab field of each row is read as hex and kept
        // as a decimal string: "00a0d8" becomes "41176". Marked files may list only addresses that
        // occur in the trace.
        Set<String> addresses = Files.readAllLines(trace).stream().skip(1).map(row -> "" + Integer.parseInt(row.split("\t")[0], 16)).collect(Collectors.toSet());
        for (int slots = 2; slots <= 64; slots *= 2) {
            // For 8 slots and the basic challenge the file is qdconf_12_12_8_basic.txt; slot
            // counts run 2, 4, 8, 16, 32 and 64.
            List<String> marked = Files.readAllLines(benchmark.resolve("qdconf_12_12_" + slots + confs));
            assertFalse(marked.isEmpty());
            assertTrue(addresses.containsAll(marked));
        }
    }

    @Test
    void visualizeReportsHitRatesAndDrawsOneImagePerStrategy() throws Exception {
        // Images already in the output folder are recorded first, so the count below covers only
        // the images this run draws.
        Set<Path> before = files(Paths.get("C:/temp"), "", ".png");
        String out = SampleTrace.output(() -> Visualize.main(new String[]{trace.toString()}));
        Set<Path> images = files(Paths.get("C:/temp"), "", ".png");
        images.removeAll(before);

        // There must be exactly four new images, one for each strategy at 32.
        assertEquals(4, images.size());
        for (String strategy : new String[]{"QD_LRU_0_0_true 32", "OPT 32", "LRU 32", "RANDOM 32"})
            assertTrue(images.stream().anyMatch(image -> image.toString().endsWith(strategy + ".png")), strategy);
        // The last results section has to list one hit-rate row for each of the four strategies.
        List<String> rates = lines(out.substring(out.lastIndexOf("# RESULTS")), "hitrate_total;sample;");
        assertEquals(4, rates.size());
        for (String row : rates)
            assertTrue(rate(row) > 0 && rate(row) <= 1, row);
        // The first OPT row printed may not be below the first LRU row printed.
        assertTrue(rate(lines(out, "hitrate_total;sample;OPT;").get(0)) >= rate(lines(out, "hitrate_total;sample;LRU;").get(0)));
    }

    @Test
    void visualizeStopsEveryPassWhereTheFirstStopped() throws Exception {
        // 6000 accesses over 1100 configurations reach the pixel limit at 4095 accesses
        Path big = dir.resolve("big/results/FlushLog.txt");
        Files.createDirectories(big.getParent());
        StringBuilder rows = new StringBuilder("start\tend\tflags\tinsns\tlayer\tdelta_cycles\tdelta_insns\thits\tmisses\tlines\n");
        // A fixed seed makes the trace the same on every run. In 7 of 10 draws the index is i %
        // 1100, cycling over 1100 configurations; otherwise it is one of the first 60. For
        // example, index 5 gives 0x1000 + 0xa0 = 0x10a0, written as "0010a0".
        Random random = new Random(11);
        for (int i = 0; i < 6000; i++)
            rows.append(String.format("%06x\t000000\t0\t25\t0\t79\t25\t0\t0\t7%n", 0x1000 + 0x20 * (random.nextInt(10) < 7 ? i % 1100 : random.nextInt(60))));
        Files.writeString(big, rows);

        String out = SampleTrace.output(() -> Visualize.main(new String[]{big.toString()}));

        // Rows are labeled big, taken from the generated folder, and OPT must still reach at least
        // the LRU rate.
        double opt = rate(lines(out, "hitrate_total;big;OPT;").get(0));
        assertTrue(opt >= rate(lines(out, "hitrate_total;big;LRU;").get(0)), "" + opt);
    }

    @Test
    void prepareReturnsTheMarkedConfigurations() throws Exception {
        String out = SampleTrace.output(() -> Prepare.main(new String[]{trace.toString()}));

        Set<Integer> selected = new HashSet<>();
        String prefix = "    * Selected Confs: ";
        // The first two characters of each listed entry are dropped and the rest is read as hex.
        for (String address : lines(out, prefix).get(0).substring(prefix.length()).split(", "))
            selected.add(Integer.parseInt(address.substring(2), 16));
        // The lines after the last "hitrate_layers;" heading, with blank lines left out, are read
        // as decimal addresses. They must match the selected set exactly, apart from order and
        // repeats.
        Set<Integer> returned = Arrays.stream(out.substring(out.lastIndexOf("hitrate_layers;")).split("\n")).skip(1)
                .filter(line -> !line.isBlank()).map(Integer::valueOf).collect(Collectors.toSet());
        assertFalse(returned.isEmpty());
        assertEquals(selected, returned);
    }

    @Test
    void subsequenceAnalyzerCountsThePredecessorsOfEachLength() throws Exception {
        String out = SampleTrace.output(() -> SubsecquenceAnalyizer.main(new String[]{trace.toString()}));

        // the history keeps 128 configurations, so patterns are 1 to 127 long
        for (int length = 1; length <= 127; length++)
            assertTrue(out.contains("# Length " + length + "\n"), "" + length);
        // No pattern may be 128 long.
        assertFalse(out.contains("# Length 128"));
        // the most frequent configurations of the sample come 20 times, after repeats are dropped
        String[] top = out.substring(out.indexOf("# Length 1\n")).split("\n");
        // The third line from the "# Length 1" heading begins with the count of the most frequent
        // entry.
        assertEquals("20", top[2].trim().split(" ")[0]);
    }
}
