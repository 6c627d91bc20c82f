/*
 * Runs a trace-driven comparison of replacement strategies over flush-log files. main builds one
 * shared list of strategy objects: for each layer count, an Opt, Fifo, Random, Lru and QDLru
 * strategy, in that order. For each file it redirects console output to a file in the benchmark
 * directory, calls handleFile, and prints that file's result lines. It then writes each QDLru
 * strategy's configuration set to a file named after its slot count. handleFile replays the file
 * once per pass until every strategy has had the passes it needs, then turns hit counters into
 * semicolon-separated rates and ratios to the Opt strategy with the same slot count.
 */
package peldanor.opt_delta;

import peldanor.opt_delta.strategy.AbstractReplacingStrategy;
import peldanor.opt_delta.strategy.FifoReplacingStrategy;
import peldanor.opt_delta.strategy.LruReplacingStrategy;
import peldanor.opt_delta.strategy.OptReplacingStrategy;
import peldanor.opt_delta.strategy.QDLruReplacingStrategy;
import peldanor.opt_delta.strategy.RandomReplacingStrategy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main class to start a simulation with different strategies, number of layers and benchmarks.
 */
public class ChallengeBasic {

    /**
     * @param args : Keine Argumente
     */
    public static void main(String[] args) {

        /**
         * Change the Files to work on:
         */
        String[] all_filenames = new String[] {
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
            "C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt"
        };
        // This list holds a subset of the same benchmark logs, as does the one-entry list below;
        // pointing the filenames assignment at either runs only those benchmarks.
        String[] hot_filenames = new String[] {
            "C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
            "C:\\dumps-2009-08-19-14-59\\mibench-auto-qsort_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
            "C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
            "C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt"
        };
        String[] hottest_filenames = new String[] {
            "C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt"
        };


        // Das hier konfiguriert, welche Files auf welchen Strategies laufen:
        String[] filenames = all_filenames;


        /**
         * Change the Strategies to work with or just look:
         */
        ArrayList<AbstractReplacingStrategy> strategies =
                new ArrayList<AbstractReplacingStrategy>();


        // Five strategies are created per layer count, so these six counts give 30 strategy
        // objects, and the first of each group of five is an OptReplacingStrategy.
        int[] layers_list = new int[]{2, 4, 8, 16, 32, 64};
        // handleFile stops reading only when the first strategy's total counter equals this value
        // exactly, so with Integer.MAX_VALUE each pass in practice reads the whole file.
        int insns_to_run = Integer.MAX_VALUE;


        for (int layers: layers_list) {
            strategies.add(new OptReplacingStrategy(layers, false));
            strategies.add(new FifoReplacingStrategy(layers, false));
            strategies.add(new RandomReplacingStrategy(layers, false));
            strategies.add(new LruReplacingStrategy(layers, false));
            strategies.add(new QDLruReplacingStrategy(0, 0, true, layers, false));
        }

        // Only the first strategy in the list, the Opt strategy with 2 layers, gets this debug
        // level.
        strategies.get(0).setDebugLevel(0);
        // With 0, handleFile does not print each parsed configuration, which would produce one
        // console line per log line.
        int log_level = 0;


        /**
         * And some more Code to execute them:
         */
        StringBuffer result_buffer = new StringBuffer();
        StringBuffer sample_buffer = new StringBuffer();
        StringBuffer hot_regions = new StringBuffer();
        PrintStream console_out = System.out;
        // Paths given on the command line replace the built-in list entirely.
        for (String filename : args.length > 0 ? args : filenames) {

            // Redirect Console to file:
            try {
                // Path.normalize works on the path text alone, so
                // ".../mibench-sha_LO_BP/results_.../FlushLog.txt/../../qdconf_basic_output.txt"
                // becomes ".../mibench-sha_LO_BP/qdconf_basic_output.txt", one file per benchmark
                // directory.
                File redirect_file = new File(filename + "/../../qdconf_basic_output.txt").toPath().normalize().toFile();
                // From here on all console output goes to this file. If opening it fails, output
                // stays on the previous stream, and the final RESULTS block ends up in the last
                // benchmark's file. The previous benchmark's file is closed once it is replaced.
                PrintStream previous_out = System.out;
                System.setOut(new PrintStream(redirect_file));
                if (previous_out != console_out) {
                    previous_out.close();
                }

            } catch (FileNotFoundException ex) {
                Logger.getLogger(ChallengeBasic.class.getName()).log(Level.SEVERE, null, ex);
            }

            // A fresh buffer per file makes the "RESULTS so far" block show only this file's
            // lines, while result_buffer collects the lines of all files for the final block.
            StringBuffer my_result_buffer = new StringBuffer();
            handleFile(filename, strategies, insns_to_run, log_level,
                    my_result_buffer, sample_buffer, hot_regions);
            result_buffer.append(my_result_buffer);

            System.out.println("###############################################");
            System.out.println("# RESULTS so far...");
            System.out.println("###############################################");
            System.out.println(my_result_buffer.toString());
            
            // Each QDLru strategy writes one file into the benchmark directory, named from
            // getSlots(); a slot count of 16 gives "qdconf_12_12_16_basic.txt". FileWriter
            // truncates an existing file of that name.
            for (AbstractReplacingStrategy ars: strategies) {
                if (ars instanceof QDLruReplacingStrategy) {
                    String confs_filename;
                    confs_filename = "qdconf_12_12_" + ars.getSlots() + "_basic.txt";
                    File confs_file;
                    confs_file = new File(filename + "/../../" + confs_filename).toPath().normalize().toFile();
                    try {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(confs_file));
                        // The set is written one integer per line, in the set's iteration order.
                        for (Integer ii : ((QDLruReplacingStrategy)ars).getQdConfsSet()) {
                            bw.append(ii + "");
                            bw.newLine();
                        }
                        bw.flush();
                        bw.close();
                    } catch (Exception ex) {
                        Logger.getLogger(ChallengeBasic.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            
        }

        System.out.println("###############################################");
        System.out.println("# RESULTS");
        System.out.println("###############################################");
        System.out.println(result_buffer.toString());
    }

    /**
     * Führt eine Simulation mit den Strategien auf einem File durch.
     *
     * @param filename
     * @param strategies
     * @param insns_to_run
     * @param log_level
     * @param result_buffer, sample_buffer, hot_regions_buffer
     */
    protected static void handleFile(String filename,
            ArrayList<AbstractReplacingStrategy> strategies,
            int insns_to_run,
            int log_level,
            StringBuffer result_buffer,
            StringBuffer sample_buffer,
            StringBuffer hot_regions_buffer) {


        // Declared outside the try so that the finally block can close the reader of a pass that
        // threw partway through.
        BufferedReader br = null;

        System.out.println("##############################################");
        System.out.println("# File " + filename);
        System.out.println("##############################################");

        /**
         * Aufruf der fileHandle Methoden der Strategies
         */
        try {

            // Nun wird die Liste der Pässe so abgearbeitet
            // dass die bereits fertigen Strategies nicht
            // mehr behandelt werden...
            LinkedList<AbstractReplacingStrategy> strategy_queue =
                    new LinkedList<AbstractReplacingStrategy>();
            // Every strategy is prepared with the file name once per file, before the first pass,
            // and every strategy starts in the queue.
            for (AbstractReplacingStrategy ars : strategies) {
                ars.prepare(filename);
                strategy_queue.add(ars);
            }
            System.out.println("#### Finished preparing all Strategies");

            int pass;
            // Passes are numbered from 1, and after each pass this number is compared with each
            // strategy's getPassesNeeded().
            pass = 1;      // hier wird vergleichen bei 1...
            // Each iteration is one full pass over the file; the loop ends once the last strategy
            // has been removed from the queue.
            while (!strategy_queue.isEmpty()) {

                // Jeden Durchlauf wird die Datei neu geöffnet
                br = new BufferedReader(new FileReader(filename));

                // Da noch nicht alle Durchläufe erledigt sind
                // wird die Datei neu eingelesen
                String line;
                // The first line is discarded as a header; the ready() check keeps an empty file
                // from failing here.
                if (br.ready()) {
                    line = br.readLine();  // den Header überspringen
                }

                while (br.ready()) {
                    line = br.readLine();

                    // Every line after the header is parsed into one configuration, which each
                    // queued strategy receives in the same order on every pass.
                    SimpleConfiguration conf = new SimpleConfiguration(line);
                    if (log_level > 0) {
                        System.out.println("Ermittelte Konfiguration: " + conf);
                    }


                    // Simulation beenden, wenn genügend Befehle
                    // ausgeführt wurden...
                    if (strategies.get(0).getCounterTotal() == insns_to_run) {
                        // The stop test reads the counter of the first strategy in the full list,
                        // not in the queue, and it ends only the current pass; the queue handling
                        // below still runs.
                        break;
                    }

                    // Only strategies still in the queue see this pass, and each is told the
                    // current pass number.
                    for (AbstractReplacingStrategy ars : strategy_queue) {
                        ars.handle(conf, pass);
                    }
                }
                // A new reader is opened at the top of every pass, so this one is closed here; the
                // finally block closes it once more.
                br.close();
                System.out.println("#### Completed Pass " + pass);


                // Finished strategies are gathered in a separate list because removing them from
                // strategy_queue inside the for-each over it would throw
                // ConcurrentModificationException.
                LinkedList<AbstractReplacingStrategy> finished_strategies =
                        new LinkedList<AbstractReplacingStrategy>();
                for (AbstractReplacingStrategy ars : strategy_queue) {
                    if (ars.getPassesNeeded() == pass) {
                        finished_strategies.add(ars);
                        System.out.println("Planning to remove " + ars);
                    } else {
                        // A strategy that needs more passes has its counters reset with the
                        // completed pass number before the file is replayed. A finished strategy
                        // keeps its counters for the statistics and rates below.
                        ars.resetCounters(pass);
                        System.out.println("Resetting Counters of " + ars);
                    }
                }
                System.out.println("Strategy-Queue before removing: " + strategy_queue);
                for (AbstractReplacingStrategy ars : finished_strategies) {
                    strategy_queue.remove(ars);
                    System.out.println("Finished with " + ars +
                            ", it needs " + ars.getPassesNeeded() + " pass(es)");
                }
                pass++;

            }

            // Statistics are printed for every strategy, including those removed from the queue in
            // earlier passes.
            for (AbstractReplacingStrategy ars : strategies) {
                ars.printStatistics();
            }


            /**
             * Auswertung fuer alle Ergebnisse
             *  -> Hitrate bestimmten
             *  -> Output fuer eine Liste blcoken
             */

            // Zuerst raus finden, wie hoch die optimal hitrate ist:
            HashMap<Integer, AbstractReplacingStrategy> opt_strategies = new HashMap<Integer, AbstractReplacingStrategy>();
            // The first Opt strategy of each layer count, so every ratio below is measured against
            // the Opt with the same number of layers.
            for (AbstractReplacingStrategy ars : strategies) {
                if (ars instanceof OptReplacingStrategy) {
                    opt_strategies.putIfAbsent(ars.getSlots(), ars);
                }
            }

            String benchm;
            String result_line = "";
            double hr_layers;
            double hr_total;
            double hr_total_rel;
            double hr_layers_rel;

            for (AbstractReplacingStrategy ars : strategies) {
                AbstractReplacingStrategy opt_strategy = opt_strategies.get(ars.getSlots());
                // The benchmark name is the grandparent directory of the log file, such as
                // "mibench-sha_LO_BP", which the replacements below shorten to "sha".
                benchm = new File(filename).getParentFile().getParentFile().getName();

                // Floating-point division does not throw, so a strategy with a total of 0 yields
                // NaN (0/0) instead of an exception.
                hr_total = ((double) ars.getCounterHit()) / ars.getCounterTotal();
                // Hits counted by getCounterLoopopt are subtracted first: 800 hits, 200 of them
                // loopopt, out of 1000 gives 0.6 here against 0.8 for hr_total.
                hr_layers = (((double) (ars.getCounterHit()) - ars.getCounterLoopopt())
                        / ars.getCounterTotal());

                result_line = "";
                result_line += "hitrate_total;" + benchm + ";" + ars.toString() + ";" + hr_total + "\n";
                result_line += "hitrate_layers;" + benchm + ";" + ars.toString() + ";" + hr_layers;

                // Ratios are added only when an Opt strategy with the same slot count exists. An
                // Opt strategy's ratio to itself is 1.0 unless its rate is 0 or NaN. With hr_total
                // 0.6 against an Opt rate of 0.8, hr_total_rel is 0.75.
                if (opt_strategy != null) {
                    hr_total_rel = hr_total / (((double) (opt_strategy.getCounterHit())
                            / opt_strategy.getCounterTotal()));
                    hr_layers_rel = hr_layers / ((((double) (opt_strategy.getCounterHit())
                            - opt_strategy.getCounterLoopopt()) / opt_strategy.getCounterTotal()));
                    result_line += "\n";
                    result_line += "hitrate_total_ratio;" + benchm + ";" + ars.toString() + ";" + hr_total_rel + "\n";
                    result_line += "hitrate_layers_ratio;" + benchm + ";" + ars.toString() + ";" + hr_layers_rel;
                }

                // The four replacements rewrite the whole line, strategy names included.
                // "hitrate_total;mibench-sha_LO_BP;X;0.75" becomes "hitrate_total;sha;X;0,75",
                // giving decimal commas, and any space in a strategy's toString becomes an extra
                // field separator.
                result_line = result_line.replace("mibench-", "");
                result_line = result_line.replace(".", ",");
                result_line = result_line.replace("_LO_BP", "");
                result_line = result_line.replace(" ", ";");



                System.out.println(result_line);
                // The line goes to the caller's per-file buffer, which main prints after this file
                // and adds to its overall result buffer.
                result_buffer.append(result_line + "\n");
            }

        } catch (Exception ex) {
            // An exception in preparing, reading or evaluating skips the rest of this file's work,
            // but the finally block still resets the strategies for the next file.
            Logger.getLogger(ChallengeBasic.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            for (AbstractReplacingStrategy ars : strategies) {
                // Must run after the rates are read, because the same strategy objects are reused
                // for the next file, also after an error.
                ars.reset(-1);
            }
            try {
                // br is still null if preparing or opening the file failed
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(ChallengeBasic.class.getName()).log(Level.SEVERE, null, ex);
            }
        }


    }
}
