/*
 * Runs a batch of cache-replacement simulations over flush-log files and prints their counters as
 * semicolon-separated rows. For each file, handleFile builds every combination of predictor table
 * size and associativity bits. For each combination it makes a fresh list of LRU strategies, each
 * with its own predictor, and hands the list to handleFilePass. handleFilePass reads the file line
 * by line and passes each line through handleLine, which resolves it once to a Configuration and
 * feeds that same object to every strategy. handleFilePass then prints each strategy's counters,
 * after rewriting the text so that decimals use commas and the path shrinks to a benchmark column.
 */
package peldanor;

import peldanor.strategy.AbstractPredictingStrategy;
import peldanor.strategy.AssociativeHistoryConfigurationPredictor;
import peldanor.strategy.Lru;
import peldanor.strategy.NullConfigurationPredictor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReworkedConfigurationDemoSmall {
    public static void main(String[] args) {
        // The strategy constant is only passed on to handleFile.
        String my_strategy = ConfigurationMachine.STRATEGY_OFFLINE_1;
        String[] filenames = {
                "C:\\dumps-2009-08-19-14-59\\mibench-cons-jpeg-encode_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-netw-dijkstra_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch-quiet_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-decode_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-decode-nounroll_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode-nounroll_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-sha_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-tele-adpcm-file-decode_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-tele-adpcm-file-encode_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-tele-crc32_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-tele-crc32-opt_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-decode_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_32_1_24_8_128_1_loop_bpred\\FlushLog.txt",
        };

        // Loglevel
        int log_level = 0;
        // handleFilePass stops reading when the first strategy's total count is a multiple of this
        // value, so Integer.MAX_VALUE in effect means read the whole file.
        int insns_to_run = Integer.MAX_VALUE;

        int[] limit_distances_to_evict = {50, 75, 100, 125, 150, 175, 200, 225, 250, 275};
        // Paths given on the command line replace the built-in list completely, and the files are
        // processed one after another in the given order.
        for (String filename : args.length > 0 ? args : filenames) {
            handleFile(filename, my_strategy, limit_distances_to_evict, insns_to_run, log_level);
        }
    }

    /**
     * Nun werden alle Simulae für das File gemacht.
     *
     * @param filename
     * @param my_strategy
     * @param limits
     * @param log_level
     */
    private static void handleFile(String filename, String my_strategy, int[] limits, int insns_to_run, int log_level) {
        // These four arrays span the sweep: 4 table sizes times 7 associativity values give 28
        // passes over the same file, and each pass runs 3 layer counts times 6 history lengths.
        int[] layers = {4, 8, 16};
        int[] history_length = {1, 2, 3, 4, 5, 6};
        int[] associativity_bits = {0, 2, 4, 6, 8, 10, 12};
        int[] table_size = {128, 512, 1024, 2048};

        for (int t : table_size) {
            // A new strategy list is built for every table and associativity pair, so counters and
            // predictor state never carry over from one pass to the next.
            for (int a : associativity_bits) {
                // ================================================================================
                // =================  Strategien anlegen
                // ================================================================================

                ArrayList<AbstractPredictingStrategy> strategies = new ArrayList<AbstractPredictingStrategy>();
                // Each layer count adds 6 × 3 = 18 predicting strategies plus one baseline. That
                // is 19 per layer count and 57 per list when no constructor throws.
                for (int l : layers) {
                    for (int h : history_length) {
                        try {
                            AbstractPredictingStrategy stra;
                            AssociativeHistoryConfigurationPredictor ahcp;
                            // The three variants differ only in the last predictor argument (3, 2,
                            // 1) and in the two boolean flags given to Lru. Each strategy gets its
                            // own predictor instance, so no prediction table is shared.
                            ahcp = new AssociativeHistoryConfigurationPredictor(h, t, a, 3);
                            stra = new Lru(l, ahcp, true, true);
                            strategies.add(stra);

                            ahcp = new AssociativeHistoryConfigurationPredictor(h, t, a, 2);
                            stra = new Lru(l, ahcp, true, false);
                            strategies.add(stra);

                            ahcp = new AssociativeHistoryConfigurationPredictor(h, t, a, 1);
                            stra = new Lru(l, ahcp, false, false);
                            strategies.add(stra);
                        } catch (Exception e) {
                            // Errors skipped
                        }
                    }
                    // The baseline with NullConfigurationPredictor is added once per layer count,
                    // outside the try. So the list always has at least three entries, which the
                    // stop test's get(0) in handleFilePass relies on.
                    strategies.add(new Lru(l, new NullConfigurationPredictor(), false, false));
                }

                // The debug level is set after all strategies exist and before any line is
                // handled, so it applies to the whole pass.
                for (AbstractPredictingStrategy stra : strategies) stra.setDebugLevel(log_level);

                // ================================================================================
                // =================  Durchlauf
                // ================================================================================
                System.out.println("File: " + filename);
                try {
                    // Pass and limit are fixed at 0 here, so the Pass column of every row holds 0.
                    handleFilePass(filename, strategies, 0, insns_to_run, 0, log_level);
                } catch (IOException ex) {
                    // A read failure is logged and the pass is skipped, so no rows are printed for
                    // this combination. The loops continue with the next combination.
                    Logger.getLogger(ConfigurationDemo.class.getName()).log(Level.SEVERE, null, ex);
                }
                System.out.println("");
                System.out.println("");
            }
        }
    }

    /**
     * Durchlauf.
     *
     * 1. Datei parsen, 2. stra.handle(zeile) anrufen
     *
     * @param filename
     * @param strategies
     */
    private static void handleFilePass(String filename, ArrayList<AbstractPredictingStrategy> strategies, int pass, int insns_to_run, int limit, int log_level) throws FileNotFoundException, IOException {
        // The file is opened again for every combination, so each strategy list sees the trace
        // from the start.
        BufferedReader br = new BufferedReader(new FileReader(filename));
        // The first line of the file is read and thrown away before the loop, so it never reaches
        // any strategy.
        if (br.ready()) {
            br.readLine();
        }
        // Reading ends when ready() reports no buffered data or when the stop test below breaks
        // out of the loop.
        while (br.ready()) {
            handleLine(br.readLine(), strategies, pass, log_level);
            // The count is taken only from the first strategy, and it is checked after every line.
            // A total of zero also gives a remainder of zero, so reading stops if that strategy
            // has counted nothing after a line.
            if (strategies.get(0).getCounterTotal() % insns_to_run == 0)
                break;
        }
        br.close();

        StringBuffer sb = new StringBuffer();
        // The header has nine columns, and each data row fills them the same way. The file path
        // later splits into Benchmark and Lines, and the remaining fields map to ReplaceStrategy,
        // Layers, Predictor, Pass (the limit) and PredictorTable, followed by Key and Value.
        sb.append("Benchmark;Lines;ReplaceStrategy;Layers;Predictor;Pass;PredictorTable;Key;Value");

        sb.append("\n");

        // Each strategy produces twenty rows in a fixed key order. The first six fields repeat on
        // every row so that any single row can be read on its own.
        for (AbstractPredictingStrategy stra : strategies) {
            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            // The cast to double makes this a real-valued ratio. For example, 750 hits out of 1000
            // give 0.75, which prints as 0,75 after the rewrite below. A total of 0 gives NaN.
            sb.append("HitrateLayers;" + ((double) stra.getCounterHit()) / stra.getCounterTotal());
            sb.append("\n");
            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            // Same ratio as above, but over instruction counts rather than layer lookups.
            sb.append("HitrateInsns;" + ((double) stra.getCounterInsnsHit()) / stra.getCounterInsnsTotal());
            sb.append("\n");
            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            // This row and the later count rows print raw counter values rather than ratios.
            sb.append("counter_loopopt_hit" + ";" + stra.getCounterLoopopt());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            // The eight prediction rows cover a predicted hit with a hit or a miss in one, two or
            // three layers, plus a prediction miss with a layer hit or a layer miss.
            sb.append("counter_prediction_hit_one_layer_hit" + ";" + stra.getCounter_prediction_hit_one_layer_hit());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_hit_one_layer_miss" + ";" + stra.getCounter_prediction_hit_one_layer_miss());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_hit_two_layer_hit" + ";" + stra.getCounter_prediction_hit_two_layer_hit());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_hit_two_layer_miss" + ";" + stra.getCounter_prediction_hit_two_layer_miss());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_hit_three_layer_hit" + ";" + stra.getCounter_prediction_hit_three_layer_hit());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_hit_three_layer_miss" + ";" + stra.getCounter_prediction_hit_three_layer_miss());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_miss_layer_hit" + ";" + stra.getCounter_prediction_miss_layer_hit());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_miss_layer_miss" + ";" + stra.getCounter_prediction_miss_layer_miss());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            // The nine prefetch rows report, for prefetch levels 1 to 3, how many were done, how
            // many were skipped because of a hit, and how many were skipped for lack of a target.
            sb.append("counter_counter_prefetch_1_done" + ";" + stra.getCounter_prefetch_1_done());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_1_skipped_hit" + ";" + stra.getCounter_prefetch_1_skipped_hit());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_1_skipped_notarget" + ";" + stra.getCounter_prefetch_1_skipped_notarget());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_2_done" + ";" + stra.getCounter_prefetch_2_done());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_2_skipped_hit" + ";" + stra.getCounter_prefetch_2_skipped_hit());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_2_skipped_notarget" + ";" + stra.getCounter_prefetch_2_skipped_notarget());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_3_done" + ";" + stra.getCounter_prefetch_3_done());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_3_skipped_hit" + ";" + stra.getCounter_prefetch_3_skipped_hit());
            sb.append("\n");

            sb.append(filename + ";"
                    + stra.toString() + ";"
                    + stra.getSlots() + ";"
                    + stra.getPredictor() + ";"
                    + limit + ";"
                    + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_3_skipped_notarget" + ";" + stra.getCounter_prefetch_3_skipped_notarget());
            sb.append("\n");
        }

        String result = sb.toString();
        // Every dot becomes a comma so decimals read as decimal commas. This also turns ".txt"
        // into ",txt", so the suffix pattern below has to run after this line and has to contain
        // ",txt". Dots inside strategy or predictor names are changed too.
        result = result.replace(".", ",");
        // The next three replacements reduce a built-in path to "benchmark;32". For example, the
        // sha path becomes "sha;32". Paths that do not match these patterns are printed unchanged.
        result = result.replace("C:\\dumps-2009-08-19-14-59\\mibench-", "");
        result = result.replace("_LO_BP\\results_", ";");
        result = result.replace("_1_24_8_128_1_loop_bpred\\FlushLog,txt", "");
        // The whole report for one pass is printed at once, after all counters have been
        // collected.
        System.out.print(result);
    }

    /**
     * Auswertung einer Zeile
     *
     * @param line
     * @param strategies
     */
    private static void handleLine(String line, ArrayList<AbstractPredictingStrategy> strategies, int pass, int log_level) {
        // Each line is resolved to a Configuration once, and that one object is shared by every
        // strategy.
        Configuration c = ConfigurationRepository.find(line);

        // Strategies handle the line in list order. Each keeps its own counters and predictor, so
        // the order does not change anyone's results.
        for (AbstractPredictingStrategy stra : strategies) {
            stra.handle(c);
        }
    }
}
