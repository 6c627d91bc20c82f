/*
 * Runs a list of replacing strategies over one or more FlushLog files and prints hit rates as
 * semicolon-separated lines. main builds the strategies and the file list, then calls handleFile
 * once per file with the same strategy objects and shared output buffers. handleFile replays the
 * log once per pass until every strategy has had as many passes as it asks for. It then prints
 * each strategy's statistics and hit rates, and fully resets the strategies so the next file
 * starts fresh.
 */
package peldanor.opt_delta;

import peldanor.opt_delta.strategy.AbstractReplacingStrategy;
import peldanor.opt_delta.strategy.LruReplacingStrategy;
import peldanor.opt_delta.strategy.OptReplacingStrategy;
import peldanor.opt_delta.strategy.QDLruReplacingStrategy;
import peldanor.opt_delta.strategy.RandomReplacingStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Visualize {

	public static void main(String[] args) {
		String[] all_filenames = new String[]{
		"C:\\dumps-2009-08-19-14-59\\mibench-auto-bitcount_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-auto-qsort_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-cons-jpeg-decode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-netw-dijkstra_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch-quiet_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-decode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-decode-nounroll_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode-nounroll_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-sha_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-tele-adpcm-file-decode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-tele-adpcm-file-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-tele-crc32_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-tele-crc32-opt_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-decode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",};
	
		String[] hot_filenames = new String[]{
		"C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-auto-qsort_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
		"C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",};
		
		String[] hottest_filenames = new String[] {"C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode-nounroll_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt"};
		
		// Selects which built-in list is replayed; any command-line arguments replace this list
		// entirely.
		String[] filenames = hottest_filenames;
		
		ArrayList<AbstractReplacingStrategy> strategies = new ArrayList<AbstractReplacingStrategy>();
		// Each entry adds one group of four strategies, so with the single value 32 the list holds
		// four strategies.
		int[] layers_list = {32};
		int insns_to_run = Integer.MAX_VALUE;
		
		for (int layers : layers_list) {
			// Insertion order matters: index 0 is the one that receives the debug level below, and
			// it is first in each pass queue, so its counters drive the stop checks.
			strategies.add(new QDLruReplacingStrategy(0, 0, true,
					layers, true));
			strategies.add(new OptReplacingStrategy(layers, true));
			strategies.add(new LruReplacingStrategy(layers, true));
			strategies.add(new RandomReplacingStrategy(layers, true));
		}

		strategies.get(0).setDebugLevel(0);
		int log_level = 0;

		StringBuffer result_buffer = new StringBuffer();
		StringBuffer sample_buffer = new StringBuffer();
		StringBuffer hot_regions_buffer = new StringBuffer();

		// Results from all files accumulate in the same buffers, so RESULTS lists every file's
		// lines in processing order.
		for (String filename : args.length > 0 ? args : filenames) {
			handleFile(filename, strategies, insns_to_run, log_level,
					result_buffer, sample_buffer, hot_regions_buffer);
		}
		
		if (sample_buffer != null) {
			System.out.println("###############################################");
			System.out.println("# SAMPLES");
			System.out.println("###############################################");
			System.out.println(sample_buffer.toString());
		}

		System.out.println("###############################################");
		System.out.println("# RESULTS");
		System.out.println("###############################################");
		System.out.println(result_buffer.toString());
	} // main()

	private static void handleFile(String filename,
			ArrayList<AbstractReplacingStrategy> strategies, int insns_to_run,
			int log_level, StringBuffer result_buffer, StringBuffer sample_buffer, StringBuffer hot_regions_buffer) {
		BufferedReader br = null;
		try {
			System.out.println("##############################################");
			System.out.println("# File " + filename);
			System.out.println("##############################################");
			// The queue holds only the strategies that still need another pass; the strategies
			// list stays complete for reporting.
			LinkedList<AbstractReplacingStrategy> strategy_queue = new LinkedList<AbstractReplacingStrategy>();
			for (AbstractReplacingStrategy ars : strategies) {
				ars.prepare(filename);
				strategy_queue.add(ars);
			}
			System.out.println("#### Finished preparing all Strategies");

			int pass = 1;
			while (!strategy_queue.isEmpty()) {				
				// Reset at the start of every pass, so each replay begins with the 4095-pixel
				// limit again.
				int max_pixels_to_capture = 4095;
				
				// Each pass reopens the file and replays it from the start.
				br = new BufferedReader(new FileReader(filename));
				if (br.ready()) {
					// The header line is skipped so that only configuration lines reach
					// SimpleConfiguration.
					br.readLine(); // die erste Zeile wird verworfen
				}
				
				READLOOP: while (true) {
					// The pass ends when the reader reports no more buffered input.
					if (!br.ready()) break READLOOP;
					
					
					String line = br.readLine();
					SimpleConfiguration conf = new SimpleConfiguration(line);
					if (log_level > 0) {
						System.out.println("Ermittelte Konfiguration: " + conf);
					}
					// The stop checks look at the first strategy still in the queue.
					if (strategy_queue.getFirst().getCounterTotal() == insns_to_run) {
						break;
					}
					// Example: when the first strategy has captured exactly 4095 pixels and its
					// image is shorter than 1000 rows, the limit rises to 8191, then to 12287 at
					// the next match, and so on.
					if (strategy_queue.getFirst().getCapturedPixels() == max_pixels_to_capture) {
						// Allow everything upto 4k Pixels, then go up in 4k-blocks
						// After the created pictures are now larger than 1000 Rows,
						// there's no need to render higher numbers
						if (strategy_queue.getFirst().getResultImageHeight() >= 1000) {
							break;
						}
						max_pixels_to_capture += 4096;
					}					
					// Every remaining strategy sees the same configuration with the current pass
					// number, so multi-pass strategies can tell which replay they are in.
					for (AbstractReplacingStrategy ars : strategy_queue) {
						ars.handle(conf, pass);
					}
				}
				br.close();
				System.out.println("######################################### ");
				System.out.println("#### Completed Pass " + pass);
				System.out.println("######################################### ");
				
				// Finished strategies are gathered in a separate list because removing them from
				// strategy_queue while iterating over it would throw
				// ConcurrentModificationException.
				LinkedList<AbstractReplacingStrategy> finished_strategies = new LinkedList<AbstractReplacingStrategy>();
				for (AbstractReplacingStrategy ars : strategy_queue) {
					// A strategy leaves the queue only when pass equals its getPassesNeeded value;
					// all others get resetCounters(pass) so the next replay counts from scratch.
					if (ars.getPassesNeeded() == pass) {
						finished_strategies.add(ars);
						System.out.println("Planning to remove " + ars + ", it keeps its counters until they are reported.");
					} else {
						System.out.println("Resetting Counters of " + ars);
						ars.resetCounters(pass);
					}
				}
			
				System.out.println("Strategy-Queue before removing: " + strategy_queue);
				for (AbstractReplacingStrategy ars : finished_strategies) {
					strategy_queue.remove(ars);
					System.out.println("Finished with " + ars + ", it needs " + ars.getPassesNeeded() + " pass(es)");
				}
				pass++;
			}		
			
			// Runs after every strategy has left the queue, so each reports counters from its
			// final pass.
			for (AbstractReplacingStrategy ars : strategies) {
				ars.printStatistics();
			}
				
			// The first OptReplacingStrategy in the list becomes the baseline for the ratio lines;
			// without one, only the absolute hit rates are printed.
			AbstractReplacingStrategy opt_strategy = null;
			for (AbstractReplacingStrategy ars : strategies) {
				if (ars instanceof OptReplacingStrategy) {
					opt_strategy = ars;
					break;
				}
			}
			
			for(AbstractReplacingStrategy ars : strategies) {
				// creates simple lines and merge file-parts into result_buffer	
				String benchm = new File(filename).getParentFile().getParentFile().getName();
				// Example: 750 hits out of 1000 gives 0.75; hr_layers subtracts the loop-opt
				// counter, so 750 hits with 200 loop-opt gives 0.55. A total of 0 yields NaN or
				// Infinity, since this is double division.
				double hr_total = (double) ars.getCounterHit() / ars.getCounterTotal();
				double hr_layers = ((double) ars.getCounterHit() - ars.getCounterLoopopt()) / ars.getCounterTotal();
								
				String result_line = "";
				result_line += "hitrate_total;" + benchm + ";" + ars.toString() + ";" + hr_total + "\n";
				result_line += "hitrate_layers;" + benchm + ";" + ars.toString() + ";" + hr_layers;
				
				if(opt_strategy != null) {
					// Dividing by the Opt strategy's own rate makes Opt's own ratio 1.0 and puts
					// the other strategies on the same scale.
					double hr_total_rel = hr_total / ((double) opt_strategy.getCounterHit() / opt_strategy.getCounterTotal());
					double hr_layers_rel = hr_layers / (((double) opt_strategy.getCounterHit() - opt_strategy.getCounterLoopopt()) / opt_strategy.getCounterTotal());
					result_line += "\n";
					result_line += "hitrate_total_ratio;" + benchm + ";" + ars.toString() + ";" + hr_total_rel + "\n";
					result_line += "hitrate_layers_ratio;" + benchm + ";" + ars.toString() + ";" + hr_layers_rel;
				}
				
				// Shortens the benchmark name, turns decimal points into commas (0.75 becomes
				// 0,75), and turns spaces into field separators. These replacements act on the
				// whole line, including the strategy's toString text.
				result_line = result_line.replace("mibench-", "");
				result_line = result_line.replace(".", ",");
				result_line = result_line.replace("_LO_BP", "");
				result_line = result_line.replace(" ", ";");
				System.out.println(result_line);
				// The line is both printed at once and kept for the combined RESULTS block printed
				// by main.
				result_buffer.append(result_line + "\n");
			}
			
			// Full reset so the same strategy objects can be reused for the next file. It also draws
			// each strategy's image from its access log.
			for (AbstractReplacingStrategy ars : strategies) {
				ars.reset(-1);
			}
			
		} catch (IOException ex) {
			// Any read error ends processing of this file only; main then continues with the next
			// file.
			Logger.getLogger(Visualize.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			// Closing here also covers a reader left open when a pass was cut short by an
			// exception. Closing an already-closed BufferedReader has no effect.
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				Logger.getLogger(Visualize.class.getName()).log(Level.SEVERE,
						null, ex);
			}
		}		
	}
}
