/*
 * Runs one trace file, or each file named on the command line, through a small set of Lru
 * strategies and prints their counters as semicolon-separated rows. handleFile builds a new
 * strategy list for each file, so no counts carry over between files, and then handleFilePass
 * reads the file once, skipping its first line. For every further line, handleLine looks up a
 * Configuration in ConfigurationRepository and gives that same object to each strategy in list
 * order, so all strategies see the same input in step. When reading stops, a block of twenty rows
 * is built per strategy, the file path in each row is cut down to the Benchmark and Lines columns,
 * and the text is printed.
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

public class ReworkedConfigurationDemoTiny {
    public static void main(String args[]) {
        String my_strategy = ConfigurationMachine.STRATEGY_OFFLINE_1;

        String[] filenames = {
                "C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch-quiet_LO_BP\\results_12_1_24_8_128_1_loop_bpred\\FlushLog.txt"};

        int log_level = 0;
        // With Integer.MAX_VALUE, any positive total below that limit leaves a nonzero remainder
        // in the stop check of handleFilePass, so reading goes on to the end of the file. A
        // smaller value such as 1000 stops reading once the first strategy's total is a multiple
        // of 1000.
        int insns_to_run = Integer.MAX_VALUE;
        int[] limit_distances_to_evict = {50, 75, 100, 125, 150, 175, 200, 225, 250, 275};

        // Command-line arguments replace the built-in file list entirely, and each file is
        // processed on its own with its own strategies.
        for (String filename : args.length > 0 ? args : filenames) {
            handleFile(filename, my_strategy, limit_distances_to_evict, insns_to_run, log_level);
        }
    }

    /**
     * Builds strategies from the cross product of the four parameter arrays, runs one pass over
     * the file and prints the rows. With the single values below this gives three predicting Lru
     * strategies plus one baseline, four in all.
     */
    private static void handleFile(String filename, String my_strategy, int[] limits, int insns_to_run, int log_level) {
        ArrayList<AbstractPredictingStrategy> strategies = new ArrayList<AbstractPredictingStrategy>();
        // Each array holds one value, and adding values multiplies the strategies. For example,
        // layers {8, 16} with the other arrays unchanged yields 2 × (3 + 1) = 8 strategies.
        int[] layers = {8};
        int[] history_length = {3};
        int[] associativity_bits = {6};
        int[] table_size = {512};

        for (int l : layers) {
            for (int t : table_size) {
                for (int h : history_length) {
                    for (int a : associativity_bits) {
                        // If a constructor throws, the strategies already added for this
                        // combination stay in the list, the rest of this combination is skipped
                        // and the exception is discarded.
                        try {
                            AbstractPredictingStrategy aps;

                            // A new predictor object is created for each Lru, so no two strategies
                            // hold the same predictor instance. The last constructor argument (3,
                            // 2, 1) and the two boolean flags differ between the three variants.
                            // Unless a constructor throws, this strategy is added first and
                            // becomes strategies.get(0), whose total drives the stop check in
                            // handleFilePass.
                            AssociativeHistoryConfigurationPredictor ahcp = new AssociativeHistoryConfigurationPredictor(h, t, a, 3);
                            aps = new Lru(l, ahcp, true, true);
                            strategies.add(aps);

                            ahcp = new AssociativeHistoryConfigurationPredictor(h, t, a, 2);
                            aps = new Lru(l, ahcp, true, false);
                            strategies.add(aps);

                            ahcp = new AssociativeHistoryConfigurationPredictor(h, t, a, 1);
                            aps = new Lru(l, ahcp, false, false);
                            strategies.add(aps);
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // This runs after the inner loops, so each layer count gets exactly one baseline Lru
            // with a NullConfigurationPredictor, placed after its predicting variants.
            AbstractPredictingStrategy aps;
            aps = new Lru(l, new NullConfigurationPredictor(), false, false);
            strategies.add(aps);
        }

        // The debug level is set after construction on every strategy in the list, including the
        // baseline.
        for (AbstractPredictingStrategy stra : strategies) {
            stra.setDebugLevel(log_level);
        }

        System.out.println("File: " + filename);
        try {
            // Pass and limit are both passed as 0. The limit appears only in the Pass column of
            // the output rows.
            handleFilePass(filename, strategies, 0, insns_to_run, 0, log_level);
        } catch (IOException ex) {
            Logger.getLogger(ConfigurationDemo.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("");
        System.out.println("");
    }

    private static void handleFilePass(String filename, ArrayList<AbstractPredictingStrategy> strategies, int pass, int insns_to_run, int limit, int log_level) throws FileNotFoundException, IOException {
        BufferedReader br = new BufferedReader(new FileReader(filename));

        //Skip first line
        if (br.ready()) {
            // The first line is read and thrown away, so it never reaches ConfigurationRepository.
            br.readLine();
        }

        // ready() returns false once the file is read to the end, which ends the loop. A file with
        // only its first line, or an empty file, yields no handled lines.
        while (br.ready()) {
            String line = br.readLine();
            // Every strategy handles this line before the next one is read.
            handleLine(line, strategies, pass, log_level);

            // The check uses the first strategy's running total. Because of the modulo, a total
            // equal to any multiple of insns_to_run stops reading, not just the first one.
            if (strategies.get(0).getCounterTotal() % insns_to_run == 0) {
                break;
            }
        }
        br.close();

        // Each row below writes eight fields. The replacements at the end split the file name into
        // two fields, which gives the nine header columns.
        StringBuffer sb = new StringBuffer();
        sb.append("Benchmark;Lines;ReplaceStrategy;Layers;Predictor;Pass;PredictorTable;Key;Value");
        sb.append("\n");

        // Each strategy gets twenty key/value rows, and every row repeats the same six-field
        // prefix. The hit rates use floating-point division, so a zero total gives NaN rather than
        // an exception.
        for (AbstractPredictingStrategy stra : strategies) {
            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("HitrateLayers;" + (double) stra.getCounterHit() / stra.getCounterTotal());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("HitrateInsns;" + (double) stra.getCounterInsnsHit() / stra.getCounterInsnsTotal());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_loopopt_hit;" + stra.getCounterLoopopt());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_hit_one_layer_hit;" + stra.getCounter_prediction_hit_one_layer_hit());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_hit_one_layer_miss;" + stra.getCounter_prediction_hit_one_layer_miss());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_hit_two_layer_hit;" + stra.getCounter_prediction_hit_two_layer_hit());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_hit_two_layer_miss;" + stra.getCounter_prediction_hit_two_layer_miss());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_hit_three_layer_hit;" + stra.getCounter_prediction_hit_three_layer_hit());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_hit_three_layer_miss;" + stra.getCounter_prediction_hit_three_layer_miss());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_miss_layer_hit;" + stra.getCounter_prediction_miss_layer_hit());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_prediction_miss_layer_miss;" + stra.getCounter_prediction_miss_layer_miss());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_1_done;" + stra.getCounter_prefetch_1_done());
            sb.append("\n");
            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_1_skipped_hit;" + stra.getCounter_prefetch_1_skipped_hit());
            sb.append("\n");
            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_1_skipped_notarget;" + stra.getCounter_prefetch_1_skipped_notarget());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_2_done;" + stra.getCounter_prefetch_2_done());
            sb.append("\n");
            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_2_skipped_hit;" + stra.getCounter_prefetch_2_skipped_hit());
            sb.append("\n");
            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_2_skipped_notarget;" + stra.getCounter_prefetch_2_skipped_notarget());
            sb.append("\n");

            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_3_done;" + stra.getCounter_prefetch_3_done());
            sb.append("\n");
            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_3_skipped_hit;" + stra.getCounter_prefetch_3_skipped_hit());
            sb.append("\n");
            sb.append(filename + ";" + stra.toString() + ";" + stra.getSlots() + ";" + stra.getPredictor() + ";" + limit + ";" + stra.getPredictor().getTableSize() + ";");
            sb.append("counter_counter_prefetch_3_skipped_notarget;" + stra.getCounter_prefetch_3_skipped_notarget());
            sb.append("\n");
        }

        String result = sb.toString();
        // Dots become commas first. This turns the decimal points in the hit rates into decimal
        // commas and also changes the file extension, which is why the last pattern matches ",txt"
        // instead of ".txt".
        result = result.replace(".", ",");
        // Traced for the built-in file name: the directory prefix is removed, the part between the
        // benchmark name and the results numbers becomes a field separator, and the trailing part
        // is dropped. This leaves offi-stringsearch-quiet;12 as the Benchmark and Lines columns.
        // Paths that do not match these literal patterns pass through unchanged.
        result = result.replace("C:\\dumps-2009-08-19-14-59\\mibench-", "");
        result = result.replace("_LO_BP\\results_", ";");
        result = result.replace("_1_24_8_128_1_loop_bpred\\FlushLog,txt", "");

        // print is used rather than println because every row already ends with a newline.
        System.out.print(result);
    }

    /**
     * The repository is queried once per line, and all strategies receive the same Configuration
     * object.
     */
    private static void handleLine(String line, ArrayList<AbstractPredictingStrategy> strategies, int pass, int log_level) {
        Configuration c = ConfigurationRepository.find(line);

        for (AbstractPredictingStrategy stra : strategies) {
            stra.handle(c);
        }
    }
}
