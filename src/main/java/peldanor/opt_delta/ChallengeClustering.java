/*
 * Feeds log files line by line through a shared list of replacing strategies and reports hit rates
 * for each file. main builds the strategy list once. For each file it redirects System.out to an
 * output file, calls handleFile, then writes each QDLru strategy's configuration set to its own
 * file. handleFile rereads the log in passes until every strategy has had as many passes as it
 * needs, then prints hit ratios, also relative to the OPT strategy with the same slot count. The
 * same strategy objects serve every file, so files are handled strictly one after another and the
 * strategies are reset between files.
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChallengeClustering {
    public static void main(String[] args) {

        String[] all_filenames = new String[]{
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
        String[] hot_filenames = new String[]{
            "C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
            "C:\\dumps-2009-08-19-14-59\\mibench-auto-qsort_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
            "C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
            "C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt"
        };

        String[] hottest_filenames = new String[]{
            "C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt"
        };


        // This list is used only when no command-line arguments are given; any arguments replace
        // it entirely in the file loop.
        String[] filenames = all_filenames;

        // Order matters here: the first element, OPT with 2 layers, supplies the debug level and
        // the instruction limit, and the first OPT for each layer count is the reference for the
        // ratios.
        LinkedList<AbstractReplacingStrategy> strategies = new LinkedList<AbstractReplacingStrategy>();

        // Each layer count adds four plain strategies plus 25 QDLru variants, so 6 × 29 = 174
        // strategies in all.
        int[] layers_list = new int[]{2, 4, 8, 16,32,64};

        // handleFile stops reading a pass once the first strategy's total counter equals this
        // value, so MAX_VALUE lets each pass run to the end of the file.
        int insns_to_run = Integer.MAX_VALUE;

        for (int layers : layers_list) {
            strategies.add(new OptReplacingStrategy(layers, false));
            strategies.add(new FifoReplacingStrategy(layers, false));
            strategies.add(new RandomReplacingStrategy(layers, false));
            strategies.add(new LruReplacingStrategy(layers, false));

            int step = 2;
            // Adds the 25 QDLru variants for cluster values 0, 2, 4, ..., 48.
            for (int cluster = 0; cluster < 50; cluster +=step) {
                strategies.add(new QDLruReplacingStrategy(cluster, 0, true, layers, false));
            }
        }

        // This affects only the first strategy in the list, not the others.
        strategies.get(0).setDebugLevel(0);
        
        // Any value above zero prints every parsed configuration, once per line and pass.
        int log_level = 0;

        StringBuffer result_buffer = new StringBuffer();
        StringBuffer sample_buffer = new StringBuffer();
        StringBuffer hot_regions = new StringBuffer();
        PrintStream console_out = System.out;
        for (String filename : args.length > 0 ? args : filenames) {
            try {
                // Normalizing "/../.." drops the file name and its directory, so for
                // dir\bench\results\FlushLog.txt the output lands in dir\bench.
                File redirect_file = new File(filename + "/../../qdconf_clustering_output.txt").toPath().normalize().toFile();
                // From here on, all System.out output goes to this file. This includes the final
                // RESULTS block, which therefore ends up in the last file's output. The previous
                // file's stream is closed once it is replaced.
                PrintStream previous_out = System.out;
                System.setOut(new PrintStream(redirect_file));
                if (previous_out != console_out) {
                    previous_out.close();
                }

            } catch (FileNotFoundException ex) {
                // If the file cannot be created, output keeps going to the previous stream, which
                // is the console or the last file's output.
                Logger.getLogger(ChallengeClustering.class.getName()).log(Level.SEVERE, null, ex);
            }

            // A fresh buffer per file lets the block below show only this file's lines, while
            // result_buffer gathers the lines of all files.
            StringBuffer my_result_buffer = new StringBuffer();
            handleFile(filename, strategies, insns_to_run, log_level, my_result_buffer,sample_buffer,hot_regions);
            result_buffer.append(my_result_buffer);

            System.out.println("###############################################");
            System.out.println("# RESULTS so far...");
            System.out.println("###############################################");
            System.out.println(my_result_buffer.toString());

            // Holds the last set that was written. Because it is not cleared between layer counts,
            // a set equal to the one just written for the previous layer count is skipped as well.
            String last_buffer = "";
            for (AbstractReplacingStrategy ars : strategies) {
                if (ars instanceof QDLruReplacingStrategy) {
                    QDLruReplacingStrategy qd_ars = (QDLruReplacingStrategy) ars;

                    StringBuffer sb = new StringBuffer();

                    // One integer per line, CRLF-terminated.
                    for (Integer i : qd_ars.getQdConfsSet()) {
                        sb.append(i + "\r\n");
                    }


                    // No file if the configurations equal those of the previous strategy
                    if (sb.toString().equals(last_buffer)) {
                        continue;
                    }

                    // For example, 8 slots and a merging distance of 4 give
                    // qdconf_12_12_8_clustering_204.txt. It goes in the same directory as the
                    // redirected output.
                    String confs_filename = "qdconf_12_12_" + ars.getSlots() + "_clustering_" + (200+qd_ars.getMaxMergingDistance()) + ".txt";
                    File confs_file = new File(filename + "/../../" + confs_filename).toPath().normalize().toFile();

                    try {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(confs_file));
                        bw.append(sb);
                        bw.flush();
                        bw.close();
                    } catch (Exception ex) {
                        Logger.getLogger(ChallengeClustering.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    last_buffer = sb.toString();
                }
            }

        }

        System.out.println("###############################################");
        System.out.println("# RESULTS");
        System.out.println("###############################################");
        System.out.println(result_buffer.toString());
    }

    /**
     * Runs every strategy over one log and appends the result lines to result_buffer. Any
     * exception is logged rather than thrown, and the lines already appended stay in the buffer.
     */
    private static void handleFile(String filename, List<AbstractReplacingStrategy> strategies, int insns_to_run, int log_level, StringBuffer result_buffer, StringBuffer sample_buffer, StringBuffer hot_regions_buffer) {
        BufferedReader br = null;

        try {
            System.out.println("##############################################");
            System.out.println("# File " + filename);
            System.out.println("##############################################");

            LinkedList<AbstractReplacingStrategy> strategy_queue = new LinkedList<AbstractReplacingStrategy>();

            // Every strategy gets the log path through prepare before any line is fed to it.
            for (AbstractReplacingStrategy ars : strategies) {
                ars.prepare(filename);
                strategy_queue.add(ars);
            }

            System.out.println("#### Finished preparing all Strategies");

            int pass = 1;


            // Each iteration is one pass over the whole file. A strategy that needs n passes sees
            // the log n times, with pass numbers 1 to n.
            while (! strategy_queue.isEmpty() ) {
                br = new BufferedReader(new FileReader(filename));

                // Erste Zeile auslassen
                if (br.ready()) {
                    br.readLine();
                }

                while (br.ready()) {
                    String line = br.readLine();
                    SimpleConfiguration conf = new SimpleConfiguration(line);

                    if (log_level > 0) {
                        System.out.println("Ermittelte Konfiguration: " + conf);
                    }

                    // The limit is checked against the first strategy of the full list, which may
                    // already have left the queue. The break ends only the current pass, not the
                    // pass loop.
                    if (strategies.get(0).getCounterTotal() == insns_to_run ) {
                        break;
                    }

                    // Every queued strategy gets the same configuration object and the current
                    // pass number, in list order.
                    for (AbstractReplacingStrategy ars : strategy_queue) {
                        ars.handle(conf, pass);
                    }

                }
                br.close();

                System.out.println("#### Completed Pass " + pass);

                // Auslagern der abgearbeiteten AbstractReplacingStrategies
                LinkedList<AbstractReplacingStrategy> finished_strategies = new LinkedList<AbstractReplacingStrategy>();

                for (AbstractReplacingStrategy ars : strategy_queue) {
                    // A strategy that has now had its last pass is collected for removal. Every
                    // other strategy gets resetCounters with the pass just completed before the
                    // next pass begins.
                    if (ars.getPassesNeeded() == pass ) {
                        finished_strategies.add(ars);
                        System.out.println("Planning to remove " + ars);
                    } else {
                        ars.resetCounters(pass);
                        System.out.println("Resetting Counters of " + ars);
                    }
                }

                System.out.println("Strategy-Queue before removing: " + strategy_queue);

                // Removal happens in a separate loop because removing from strategy_queue while
                // iterating over it would throw ConcurrentModificationException.
                for (AbstractReplacingStrategy ars: finished_strategies) {
                    strategy_queue.remove(ars);
                    System.out.println("Finished with " + ars + ", it needs " + ars.getPassesNeeded() + " pass(es)");
                }

                pass++;
            }

            // Statistics are printed for all strategies, including those that finished in earlier
            // passes.
            for (AbstractReplacingStrategy ars : strategies) {
                ars.printStatistics();
            }

            // Hitratios
            {                
                // Maps slot count to an OPT strategy. putIfAbsent keeps the first OPT added for
                // each slot count, which is the one created first in main.
                HashMap<Integer, AbstractReplacingStrategy> opt_strategies = new HashMap<Integer, AbstractReplacingStrategy>();
                for (AbstractReplacingStrategy ars : strategies) {
                    if (ars instanceof OptReplacingStrategy) {
                        opt_strategies.putIfAbsent(ars.getSlots(), ars);
                    }
                }

                for (AbstractReplacingStrategy ars :  strategies) {
                    AbstractReplacingStrategy opt_strategy = opt_strategies.get(ars.getSlots());
                    // For dir\bench\results\FlushLog.txt this gives "bench".
                    String benchm = new File(filename).getParentFile().getParentFile().getName();

                    // With 800 hits, 200 loopopt hits and 1000 in total, hr_total is 0.8 and
                    // hr_layers is 0.6. A total of zero gives NaN or Infinity instead of an
                    // exception, because the division is done in double.
                    double hr_total = (double)ars.getCounterHit()/ars.getCounterTotal();
                    double hr_layers = ((double)ars.getCounterHit()-ars.getCounterLoopopt())/ars.getCounterTotal();

                    String result_line = "";
                    result_line += "hitrate_total;" + benchm + ";" + ars.toString() + ";" + hr_total + "\n";
                    result_line += "hitrate_layers;" + benchm + ";" + ars.toString() + ";" + hr_layers;

                    if (opt_strategy != null) {
                        // Ratios are relative to the first OptReplacingStrategy with the same
                        // layer count. If OPT scores zero hits, the ratio is Infinity or NaN.
                        double hr_total_rel = hr_total/((double)opt_strategy.getCounterHit()/opt_strategy.getCounterTotal());
                        double hr_layers_rel = hr_layers/(((double)opt_strategy.getCounterHit()-opt_strategy.getCounterLoopopt())/opt_strategy.getCounterTotal());
                        result_line += "\n";
                        result_line += "hitrate_total_ratio;" + benchm + ";" + ars.toString() + ";" + hr_total_rel + "\n";
                        result_line += "hitrate_layers_ratio;" + benchm + ";" + ars.toString() + ";" + hr_layers_rel;
                    }

                    // The results become semicolon-separated fields with decimal commas, so 0.75
                    // becomes 0,75. Every dot is replaced, including any in the strategy names,
                    // and spaces inside toString output become field separators.
                    result_line = result_line.replace("mibench-","");
                    result_line = result_line.replace(".", ",");
                    result_line = result_line.replace("_LO_BP", "");
                    result_line = result_line.replace(" ", ";");

                    System.out.println(result_line);
                    result_buffer.append(result_line + "\n");
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(ChallengeClustering.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            for (AbstractReplacingStrategy ars : strategies) {
                // The same strategy objects are reused for every file, so they must be reset
                // before the next log is handled, also after an error.
                ars.reset(-1);
            }
            // br is still open here only when an exception interrupted a pass before its close
            // call.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(ChallengeClustering.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
}
