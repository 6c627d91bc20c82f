/*
 * Compares replacing strategies on trace files and writes their hit rates into a timestamped log
 * that replaces standard output, both as absolute values and relative to the Opt strategy with the
 * same layer count. main builds one shared strategy list and calls handleFile for each file.
 * handleFile first calls prepare with the file name on every strategy, then reads the whole file
 * again and again, one pass per loop, feeding each line to the strategies still queued. A strategy
 * leaves the queue after the pass whose number equals its getPassesNeeded(), and the others have
 * their counters reset between passes. Result rows are printed per file and also collected in a
 * buffer that main prints after all files, and every strategy is reset after each file.
 */
package peldanor.opt_delta;

import peldanor.opt_delta.strategy.AbstractReplacingStrategy;
import peldanor.opt_delta.strategy.LruReplacingStrategy;
import peldanor.opt_delta.strategy.OptReplacingStrategy;
import peldanor.opt_delta.strategy.RandomReplacingStrategy;
import peldanor.opt_delta.strategy.ShepherdReplacementStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Challenge {
    public static void main(String args[]) {
        try {
            // From here on all System.out output, results included, goes to a new file named with
            // the current time in milliseconds. If that file cannot be created, the error is
            // logged and output stays on the console.
            System.setOut(new PrintStream("C:\\temp\\layer_analysis_"+System.currentTimeMillis()+".log"));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Challenge.class.getName()).log(Level.SEVERE, null, ex);
        }
        String[] all_filenames = {
                "C:\\dumps-2009-08-19-14-59\\mibench-auto-bitcount_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-auto-qsort_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-cons-jpeg-decode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-netw-dijkstra_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",

                "C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-decode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-decode-nounroll_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode-nounroll_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-sha_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",

                "C:\\dumps-2009-08-19-14-59\\mibench-tele-adpcm-file-decode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-tele-adpcm-file-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-tele-crc32_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-decode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                };

        String[] hot_filenames = {
                "C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-auto-qsort_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                "C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                };

        String[] hottest_filenames = {
                "C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
                };

        // Unless arguments are given, only this array feeds the run. Assigning hot_filenames or
        // hottest_filenames here runs a shorter list.
        String[] filenames = all_filenames;

        ArrayList<AbstractReplacingStrategy> strategies = new ArrayList<AbstractReplacingStrategy>();
        // For each layer count L, the loop below adds Opt, Random, Lru and L - 1 Shepherd
        // strategies, which is L + 2 in all. For these five counts that makes 6 + 10 + 18 + 34 +
        // 66 = 134 strategies, and each of them can read every line of every pass.
        int[] layers_list = {
            4,
            8,
            16,
            32,
            64,
        };

        // The stop check in handleFile uses ==, so with Integer.MAX_VALUE reading stops early only
        // if the first strategy's total reaches exactly that value.
        int insns_to_run = Integer.MAX_VALUE;
        // STRATEGIES
        for (int layers : layers_list) {
            // Opt is added first, so strategies.get(0) is the 4-layer Opt. That strategy drives
            // the stop check.
            strategies.add(new OptReplacingStrategy(layers, false));
            strategies.add(new RandomReplacingStrategy(layers, false));
            strategies.add(new LruReplacingStrategy(layers, false));

            // The first Shepherd argument runs from 1 to layers - 1, for example 1, 2 and 3 when
            // layers is 4.
            for (int o = 1; o < layers; o++) {
                strategies.add(new ShepherdReplacementStrategy(o, layers, false));
            }
        }

        // Only the first strategy gets an explicit debug level here.
        strategies.get(0).setDebugLevel(0);
        int log_level = 0;
        StringBuffer result_buffer = new StringBuffer();
        StringBuffer sample_buffer = new StringBuffer();
        StringBuffer hot_regions = new StringBuffer();

        // Command-line arguments replace the built-in list. All files share the same strategy
        // objects, which handleFile resets when it is done with a file.
        for (String filename : args.length > 0 ? args : filenames) {
            handleFile(filename, strategies, insns_to_run, log_level, result_buffer, sample_buffer, hot_regions);
        }

        if (sample_buffer != null) {
            System.out.println("###############################################");
            System.out.println("# SAMPLES");
            System.out.println("###############################################");
            System.out.println(sample_buffer.toString());
        }

        // This is printed after the loop, so the collected result rows of every file appear
        // together at the end of the log, after the per-file output.
        System.out.println("###############################################");
        System.out.println("# RESULTS");
        System.out.println("###############################################");
        System.out.println(result_buffer.toString());
    }

    private static void handleFile(String filename, ArrayList<AbstractReplacingStrategy> strategies, int insns_to_run, int log_level, StringBuffer result_buffer, StringBuffer sample_buffer, StringBuffer hot_regions_buffer) {
        BufferedReader br = null;
        try {
            System.out.println("##############################################");
            System.out.println("# File " + filename);
            System.out.println("##############################################");
            // Holds the strategies that still need passes. The strategies list keeps all of them
            // for the statistics and results printed after the loop.
            LinkedList<AbstractReplacingStrategy> strategy_queue = new LinkedList<AbstractReplacingStrategy>();

            for (AbstractReplacingStrategy ars : strategies) {
                // Every strategy receives the file name, in list order, before any line is fed to
                // it.
                ars.prepare(filename);
                strategy_queue.add(ars);
                }
            System.out.println("#### Finished preparing all Strategies");

            // Run until all strategies had enough passes
            int pass = 1;
            // Each iteration is one full pass, and the file is reopened because the previous
            // reader was read to the end and closed. The loop ends only when every strategy has
            // reached its getPassesNeeded(), so a strategy whose value the pass number never
            // equals, such as 0, keeps the loop running.
            while (!strategy_queue.isEmpty()) {
                // read all data
                br = new BufferedReader(new FileReader(filename));

                if (br.ready()) {
                    // The first line of the file is skipped on every pass.
                    br.readLine();
                }

                while(br.ready()){
                    String line = br.readLine();
                    // A new configuration object is built for each line and shared by all queued
                    // strategies for that line.
                    SimpleConfiguration conf = new SimpleConfiguration(line);

                    if (log_level > 0) {
                        System.out.println("Ermittelte Konfiguration: " + conf);
                    }

                    if (strategies.get(0).getCounterTotal() == insns_to_run) {
                        break;
                    }

                    // feed the config to the machine
                    for (AbstractReplacingStrategy ars : strategy_queue) {
                        // Only strategies still in the queue receive the line, together with the
                        // current pass number, which starts at 1.
                        ars.handle(conf, pass);
                    }
                }
                br.close();

                System.out.println("#### Completed Pass " + pass);

                // find finished strategies
                LinkedList<AbstractReplacingStrategy> finished_strategies = new LinkedList<AbstractReplacingStrategy>();
                for (AbstractReplacingStrategy ars : strategy_queue) {
                    // Example: a strategy needing one pass is collected after pass 1. One needing
                    // two has resetCounters(1) called after pass 1 and is collected after pass 2.
                    if (ars.getPassesNeeded() == pass) {
                        finished_strategies.add(ars);
                        System.out.println("Planning to remove "+ars);
                    } else {
                        ars.resetCounters(pass);
                        System.out.println("Resetting Counters of " + ars);
                        }
                    }

                // remove finished strategies
                System.out.println("Strategy-Queue before removing: "+strategy_queue);
                // Removal is done in this separate loop because removing from strategy_queue while
                // the for-each loop above iterates over it would throw
                // ConcurrentModificationException.
                for (AbstractReplacingStrategy ars : finished_strategies) {
                    strategy_queue.remove(ars);
                    System.out.println("Finished with "+ars+", it needs "+ars.getPassesNeeded()+" pass(es)");
                    }

                // increment passcounter
                pass++;
                }

            // Statistics are printed after all passes, so each strategy reports the state it had
            // when it left the queue, since it receives no further lines or resets.
            for (AbstractReplacingStrategy ars : strategies) {
                ars.printStatistics();
            }

            // Grab opt-strategy of each layer count
            HashMap<Integer, AbstractReplacingStrategy> opt_strategies = new HashMap<Integer, AbstractReplacingStrategy>();
            // Takes the first Opt of each layer count, so every ratio is against the Opt with the
            // same number of layers.
            for (AbstractReplacingStrategy ars : strategies) {
                if (ars instanceof OptReplacingStrategy) {
                    opt_strategies.putIfAbsent(ars.getSlots(), ars);
                    }
                }

            // Print Results
            for (AbstractReplacingStrategy ars : strategies) {
                // This is null when no Opt with this slot count exists, and the ratio rows are
                // then left out.
                AbstractReplacingStrategy opt_strategy = opt_strategies.get(ars.getSlots());
                // The benchmark name is the directory two levels above the file, for example
                // mibench-auto-qsort_LO_BP for the qsort entry, which the replacements below
                // shorten to auto-qsort. A path with fewer than two parent directories makes
                // getParentFile() return null, which throws a NullPointerException that is caught
                // at the end of this method.
                String benchm = new File(filename).getParentFile().getParentFile().getName();

                // Calc numbers
                double hr_total = ((double) ars.getCounterHit() / ars.getCounterTotal());
                // Hits counted by getCounterLoopopt() are subtracted, so hr_layers is never above
                // hr_total while that counter is non-negative. Example: 80 hits, 20 of them
                // counted as loopopt, out of 100 total give 0.8 and 0.6. A zero total gives NaN
                // for both.
                double hr_layers = ((double) ars.getCounterHit() - ars.getCounterLoopopt() ) / ars.getCounterTotal();

                String result_line = "";
                result_line += "hitrate_total;" + benchm + ";" + ars.toString() + ";" + hr_total + "\n";
                result_line += "hitrate_layers;" + benchm + ";" + ars.toString() + ";" + hr_layers;

                if (opt_strategy != null) {
                    // Each rate is divided by the matching Opt rate, so 0.6 against an Opt rate of
                    // 0.8 gives 0.75, and Opt compared with itself gives 1.0 when its rate is
                    // nonzero. A zero Opt rate yields Infinity or NaN because this is
                    // floating-point division.
                    double hr_total_rel = hr_total / ((double) opt_strategy.getCounterHit() / opt_strategy.getCounterTotal());
                    double hr_layers_rel = hr_layers / (((double) opt_strategy.getCounterHit() - opt_strategy.getCounterLoopopt() ) / opt_strategy.getCounterTotal());
                    result_line += "\n";
                    result_line += "hitrate_total_ratio;" + benchm + ";" + ars.toString() + ";" + hr_total_rel + "\n";
                    result_line += "hitrate_layers_ratio;" + benchm + ";" + ars.toString() + ";" + hr_layers_rel;
                }

                // This cleanup strips the fixed prefix and suffix from the benchmark name and
                // turns decimal points into commas. It also splits any spaces in a strategy's
                // toString() into separate semicolon fields.
                result_line = result_line.replace("mibench-", "");
                result_line = result_line.replace(".", ",");
                result_line = result_line.replace("_LO_BP", "");
                result_line = result_line.replace(" ", ";");

                System.out.println(result_line);
                // An extra newline is added, so each strategy's group ends with a blank line in
                // the collected results.
                result_buffer.append(result_line+"\n");
                }
        } catch (Exception ex) {
            // Any exception stops work on this file. The finally block still resets every strategy
            // and closes the reader, and main moves on to the next file.
            Logger.getLogger(Challenge.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            for (AbstractReplacingStrategy ars : strategies) {
                // The same strategy objects serve every file, so they are reset before the next
                // one, also after an error.
                ars.reset(-1);
                }
            // Clean up
            try {
                // br is non-null once a pass has started, and after a normal run the last reader
                // is already closed. Closing a BufferedReader a second time has no effect, so this
                // call matters only after an exception in the middle of a pass.
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(Challenge.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
