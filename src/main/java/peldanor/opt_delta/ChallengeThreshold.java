/*
 * Replays each flush log through a fixed list of replacement strategies and reports how often each
 * one hits. For every layer count from 2 to 64, the list holds Opt, Fifo, Random and Lru
 * strategies plus fifty QDLru strategies with weights 0 to 49. main redirects standard output per
 * log and lets handleFile run the multi-pass replay and print semicolon-separated rate rows. It
 * then writes the QDLru configuration sets next to the log. The same strategy objects serve every
 * log, so handleFile has to leave them reset before the next file starts.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a set of replacing strategies over flush logs, prints their hit rates
 * and writes the QD configuration sets per weight threshold.
 */
public class ChallengeThreshold {

	public static void main(String[] args) {

		// Declare Filenames
		String[] all_filenames = {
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

		String[] hot_filenames = {
			"C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
			"C:\\dumps-2009-08-19-14-59\\mibench-auto-qsort_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
			"C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
			"C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt"
		};

		String[] hottest_filenames = {
			"C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt"
		};

		// Logs read when the program gets no arguments; any arguments replace this list as log
		// paths.
		String[] filenames = all_filenames;

		// Declare Strategies and Records
		LinkedList<AbstractReplacingStrategy> strategies = new LinkedList<AbstractReplacingStrategy>();
		// Each layer count adds four baseline strategies and fifty QDLru ones, 54 in all, so the
		// six counts give 324 strategies, which each pass of handleFile feeds line by line.
		int[] layers_list = {2,4,8,16,32,64};
		// handleFile stops reading a pass once the first strategy's total counter equals this
		// value, so a smaller number caps how many lines are fed.
		int insns_to_run = Integer.MAX_VALUE;
		for (int layers : layers_list) {
			strategies.add(new OptReplacingStrategy(layers, false));
			strategies.add(new FifoReplacingStrategy(layers, false));
			strategies.add(new RandomReplacingStrategy(layers, false));
			strategies.add(new LruReplacingStrategy(layers, false));
			// Generate Strategies
			int step = 1;
			// The QDLru strategies of one layer count sit next to each other in the list, and the
			// duplicate check in the writing loop below depends on that.
			for (int weight = 0; weight < 50; weight += step) {
				strategies.add(new QDLruReplacingStrategy(0, weight, true, layers, false));
			}
		}
		strategies.get(0).setDebugLevel(0);

		int log_level = 0; // > 0 prints every configuration read
		StringBuffer result_buffer = new StringBuffer();
		StringBuffer sample_buffer = new StringBuffer();
		StringBuffer hot_regions = new StringBuffer();
		// Kept so that the swap below closes only streams opened for earlier logs, never the
		// original standard output.
		PrintStream console_out = System.out;
		for (String filename : args.length > 0 ? args : filenames) {
            
            // Standard output is redirected per file, so everything printed afterwards, including
            // the final RESULTS block, goes into the output file of the last processed log.
            // "FlushLog.txt/../.." names the directory above the results directory. The previous
            // file's stream is closed once it is replaced.
            try {
                File redirect_file = new File(filename + "/../../qdconf_threshold_output.txt").toPath().normalize().toFile();
                PrintStream previous_out = System.out;
                // Opening the PrintStream creates or truncates the output file; if that throws,
                // output stays on the previous stream and only the error is logged.
                System.setOut(new PrintStream(redirect_file));
                if (previous_out != console_out) {
                    previous_out.close();
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ChallengeThreshold.class.getName()).log(Level.SEVERE, null, ex);
            }
            
			StringBuffer my_result_buffer = new StringBuffer();
			// Each log gets a fresh buffer for its own RESULTS block, and the same rows are also
			// added to result_buffer for the final listing over all logs.
			handleFile(filename, strategies, insns_to_run, log_level, my_result_buffer, sample_buffer, hot_regions);
			result_buffer.append(my_result_buffer);

			System.out.println("###############################################");
			System.out.println("# RESULTS so far...");
			System.out.println("###############################################");
			System.out.println(my_result_buffer.toString());
            
            // write each distinct QD configuration set once
            String last_buffer = "";
            for (AbstractReplacingStrategy ars : strategies) {
                if(ars instanceof QDLruReplacingStrategy) {
                    QDLruReplacingStrategy qd_ars = (QDLruReplacingStrategy) ars;
                    StringBuffer sb = new StringBuffer();
                    for (Integer i : qd_ars.getQdConfsSet()) {
                        sb.append(i + "\r\n");
                    }
                    if(sb.toString().equals(last_buffer))
                        continue;
                    // The name combines the slot count with 100 plus the weight threshold; 8 slots
                    // and weight 5 give qdconf_12_12_8_threshold_105.txt, two directories above
                    // the log like the output file.
                    String confs_filename = "qdconf_12_12_" + ars.getSlots() + "_threshold_" + (100+qd_ars.getWeightThreshold()) + ".txt";
                    File confs_file = new File(filename + "/../../" + confs_filename).toPath().normalize().toFile();
                    try {
                        // FileWriter replaces any file of that name. A failed write is logged and
                        // the loop goes on, and last_buffer is still updated, so an equal
                        // following set is skipped as well.
                        BufferedWriter bw = new BufferedWriter(new FileWriter(confs_file));
                        bw.append(sb);
                        bw.flush();
                        bw.close();
                    } catch (Exception ex) {
                        Logger.getLogger(ChallengeThreshold.class.getName()).log(Level.SEVERE, null, ex);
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
	 * Passes continue until each strategy has reached the pass number that its getPassesNeeded
	 * returns. Each pass rereads the file, skips its first line and builds one SimpleConfiguration
	 * per line. It hands that configuration, with the pass number, to every strategy still queued.
	 * Afterwards it prints statistics and rate rows to standard output and to result_buffer.
	 */
	private static void handleFile(String filename, List<AbstractReplacingStrategy> strategies,
			int insns_to_run, int log_level, StringBuffer result_buffer, StringBuffer sample_buffer, StringBuffer hot_regions_buffer) {
		BufferedReader br = null;
		try {
			System.out.println("##############################################");
			System.out.println("# File " + filename);
			System.out.println("##############################################");
			LinkedList<AbstractReplacingStrategy> strategy_queue = new LinkedList<AbstractReplacingStrategy>();
			for (AbstractReplacingStrategy ars : strategies) {
				ars.prepare(filename);
				strategy_queue.add(ars);
			}
			System.out.println("#### Finished preparing all Strategies");
			int pass = 1;
			while (!strategy_queue.isEmpty()) {
				br = new BufferedReader(new FileReader(filename));
				if (br.ready()) {
					br.readLine(); // discard the first line
				}
				while (br.ready()) {
					String line = br.readLine();
					SimpleConfiguration conf = new SimpleConfiguration(line);
					if (log_level > 0) {
						System.out.println("Ermittelte Konfiguration: " + conf);
					}
					// The cap is checked before the line is handled, and against the first
					// strategy of the full list, not of the queue.
					if (strategies.get(0).getCounterTotal() == insns_to_run) {
						break;
					}
					for (AbstractReplacingStrategy ars : strategy_queue) {
						ars.handle(conf, pass);
					}
				}
				br.close();
				System.out.println("#### Completed Pass " + pass);
				// Finished strategies are gathered first and removed after the loop, because
				// removing from strategy_queue while iterating it would throw
				// ConcurrentModificationException.
				LinkedList<AbstractReplacingStrategy> finished_strategies = new LinkedList<AbstractReplacingStrategy>();
				for (AbstractReplacingStrategy ars : strategy_queue) {
					// A strategy leaves after the pass whose number equals getPassesNeeded; one
					// needing two passes sees passes 1 and 2 and is removed after pass 2.
					if (ars.getPassesNeeded() == pass) {
						finished_strategies.add(ars);
						System.out.println("Planning to remove " + ars);
					} else {
						// Strategies that stay get resetCounters with the finished pass number
						// before the file is read again.
						ars.resetCounters(pass);
						System.out.println("Resetting Counters of " + ars);
					}
				}
				System.out.println("Strategy-Queue before removing: " + strategy_queue);
				for (AbstractReplacingStrategy ars : finished_strategies) {
					strategy_queue.remove(ars);
					System.out.println("Finished with " + ars + ", it needs " + ars.getPassesNeeded() + " pass(es)");
				}
				pass++;
			}
			for (AbstractReplacingStrategy ars : strategies) {
				ars.printStatistics();
			}
			// search for the first opt_strategy of each layer count
			HashMap<Integer, AbstractReplacingStrategy> opt_strategies = new HashMap<Integer, AbstractReplacingStrategy>();
			for (AbstractReplacingStrategy ars : strategies) {
				if (ars instanceof OptReplacingStrategy) {
					opt_strategies.putIfAbsent(ars.getSlots(), ars);
				}
			}
			for (AbstractReplacingStrategy ars : strategies) {
				AbstractReplacingStrategy opt_strategy = opt_strategies.get(ars.getSlots());
				// The benchmark name is the directory two levels above the log; for
				// ...\mibench-sha_LO_BP\results_...\FlushLog.txt it is mibench-sha_LO_BP, which
				// the replacements below cut to sha.
				String benchm = new File(filename).getParentFile().getParentFile().getName();
				// With 80 hits, 20 of them counted by getCounterLoopopt, and 100 in total,
				// hr_total is 0.8 and hr_layers is 0.6. A total of 0 yields NaN or infinity rather
				// than an exception.
				double hr_total = (double) ars.getCounterHit() / ars.getCounterTotal();
				double hr_layers = ((double) ars.getCounterHit() - ars.getCounterLoopopt()) / ars.getCounterTotal();
				// single result(s)
				String result_line = "";
				result_line += "hitrate_total;" + benchm + ";" + ars.toString() + ";" + hr_total + "\n";
				result_line += "hitrate_layers;" + benchm + ";" + ars.toString() + ";" + hr_layers;
				// results relative to opt_strategy
				if (opt_strategy != null) {
					// Each rate is divided by the Opt strategy's same rate: 0.6 against an Opt
					// rate of 0.8 gives 0.75, and the Opt strategy itself gets 1.0 when its rate
					// is nonzero.
					double hr_total_rel = hr_total / ((double) opt_strategy.getCounterHit() / opt_strategy.getCounterTotal());
					double hr_layers_rel = hr_layers / (((double) opt_strategy.getCounterHit() - opt_strategy.getCounterLoopopt()) / opt_strategy.getCounterTotal());
					result_line += "\n";
					result_line += "hitrate_total_ratio;" + benchm + ";" + ars.toString() + ";" + hr_total_rel + "\n";
					result_line += "hitrate_layers_ratio;" + benchm + ";" + ars.toString() + ";" + hr_layers_rel;
				}
				// The replacements act on the whole row, so 0.75 becomes 0,75, any dot in a
				// strategy name also becomes a comma, and each space in toString output becomes a
				// column separator.
				result_line = result_line.replace("mibench-", "");
				result_line = result_line.replace(".", ",");
				result_line = result_line.replace("_LO_BP", "");
				result_line = result_line.replace(" ", ";");
				System.out.println(result_line);
				result_buffer.append(result_line + "\n");
			}
		} catch (Exception ex) {
			// A failure, such as a missing log, stops this file's remaining passes and rows; main
			// still prints the partial buffer and goes on to the next log.
			Logger.getLogger(ChallengeThreshold.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			// Clears state so the next file starts fresh with the same objects, also after an error.
			for (AbstractReplacingStrategy ars : strategies) {
				ars.reset(-1);
			}
			try {
				if (br != null) {
					// Closes the reader left open when an exception interrupts a pass; closing an
					// already closed reader has no effect.
					br.close();
				}
			} catch (IOException ex) {
				Logger.getLogger(ChallengeThreshold.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
}
