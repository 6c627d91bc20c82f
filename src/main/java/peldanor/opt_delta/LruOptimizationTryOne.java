/*
 * Replays a trace through IntConfigurationMachine objects with 1, 2, 4 and so on up to 64 slots,
 * and prints one hit rate row per machine after each pass. main calls handleFile once for each log
 * and each group of five eviction limits. With STRATEGY_OFFLINE_2, handleFile runs pass 0, resets,
 * and runs pass 1. Then, for each limit, it fills the machines' eviction data, resets and runs
 * pass 2; the other strategies run fewer passes. Each handleFile call builds new machines, so
 * nothing carries over between limit groups.
 */
package peldanor.opt_delta;

import peldanor.ConfigurationDemo;
import peldanor.IntConfigurationMachine;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LruOptimizationTryOne {

	public static void main(String[] args) {
		String[] filenames = {
			"C:\\dumps-2009-08-19-14-59\\mibench-auto-bitcount_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt"
		};
		// Chooses which branch of handleFile runs; a strategy name matching no branch only prints
		// the header.
		String my_strategy = IntConfigurationMachine.STRATEGY_OFFLINE_2;
		int log_level = 0; // > 0 prints statistics after each pass
		int insns_to_run = Integer.MAX_VALUE; // = Integer.MAX_VALUE, as many lines as possible
		// Twelve groups of five limits from 10 to 600; only the third pass of STRATEGY_OFFLINE_2
		// uses them.
		int[][] limit_distances_to_evict_array = {
			{10, 20, 30, 40, 50},
			{60, 70, 80, 90, 100},
			{110, 120, 130, 140, 150},
			{160, 170, 180, 190, 200},
			{210, 220, 230, 240, 250},
			{260, 270, 280, 290, 300},
			{310, 320, 330, 340, 350},
			{360, 370, 380, 390, 400},
			{410, 420, 430, 440, 450},
			{460, 470, 480, 490, 500},
			{510, 520, 530, 540, 550},
			{560, 570, 580, 590, 600}
		};
		for (String filename : args.length > 0 ? args : filenames) {
			for (int[] limit_distances_to_evict : limit_distances_to_evict_array) {
				handleFile(filename, my_strategy, limit_distances_to_evict, insns_to_run, log_level);
			}
		}
	}

	private static void handleFile(String filename, String my_strategy, int[] limits, int insns_to_run, int log_level) {
		ArrayList<IntConfigurationMachine> cms = new ArrayList<IntConfigurationMachine>();
		cms.add(new IntConfigurationMachine(1, my_strategy));
		// i doubles from 2 to 64, so with the 1-slot machine there are seven machines, and
		// cms.get(0) is the 1-slot one.
		for (int i = 2; i < 65; i *= 2) {
			cms.add(new IntConfigurationMachine(i, my_strategy));
		}
		System.out.println("########### STRATEGY " + my_strategy);
		System.out.println("File: " + filename);
		try {
			if (my_strategy.equals(IntConfigurationMachine.STRATEGY_OFFLINE_1)) {
				System.out.println("###### FIRST PASS (LRU)");
				handleFilePass(filename, cms, 0, insns_to_run, 0, log_level);
				for (IntConfigurationMachine cm : cms) {
					cm.reset();
				}
				System.out.println("###### SECOND PASS (OPT)");
				handleFilePass(filename, cms, 1, insns_to_run, 0, log_level);
			} else if (my_strategy.equals(IntConfigurationMachine.STRATEGY_OFFLINE_2)) {
				System.out.println("###### FIRST PASS (LRU)");
				handleFilePass(filename, cms, 0, insns_to_run, 0, log_level);
				for (IntConfigurationMachine cm : cms) {
					cm.reset();
				}
				System.out.println("###### SECOND PASS (OPT)");
				handleFilePass(filename, cms, 1, insns_to_run, 0, log_level);
				System.out.println("###### THIRD PASS (LRU+)");
				// For each limit, populateConfsToEvictImm runs before reset and the replay; the
				// limit itself only shows up in the printed rows.
				for (int limit : limits) {
					for (IntConfigurationMachine cm : cms) {
						cm.populateConfsToEvictImm(limit);
						cm.reset();
					}
					handleFilePass(filename, cms, 2, insns_to_run, limit, log_level);
				}
			} else if (my_strategy.equals(IntConfigurationMachine.STRATEGY_FIFO)) {
				System.out.println("###### FIRST PASS (FIFO)");
				handleFilePass(filename, cms, 0, insns_to_run, 0, log_level);
			} else if (my_strategy.equals(IntConfigurationMachine.STRATEGY_LRU)) {
				System.out.println("###### FIRST PASS (LRU)");
				handleFilePass(filename, cms, 0, insns_to_run, 0, log_level);
			} else if (my_strategy.equals(IntConfigurationMachine.STRATEGY_GAP)) {
				System.out.println("###### FIRST PASS (GAP)");
				handleFilePass(filename, cms, 0, insns_to_run, 0, log_level);
			}
		} catch (IOException ex) {
			Logger.getLogger(ConfigurationDemo.class.getName()).log(Level.SEVERE, null, ex);
		}
		System.out.println("");
		System.out.println("");
	}

	/**
	 * The central while loop for handling the input file; prints the hit rate
	 * of every machine afterwards.
	 */
	private static void handleFilePass(String filename, ArrayList<IntConfigurationMachine> cms,
			int pass, int insns_to_run, int limit, int log_level) throws FileNotFoundException, IOException {

		BufferedReader br = new BufferedReader(new FileReader(filename));
		if (br.ready()) {
			br.readLine(); // discard the first line
		}
		while (br.ready()) {
			String line = br.readLine();
			handleLine(line, cms, pass, log_level);
			// Stops when the first machine's total counter is a multiple of insns_to_run, so with
			// a cap of 1000 it stops after the 1000th counted line; a total of 0 also meets the
			// test.
			if (cms.get(0).getCounterTotal() % insns_to_run == 0) {
				break;
			}
		}
		br.close();
		for (IntConfigurationMachine cm : cms) {
			// Rows read file;strategy;slots;limit;Hitrate;rate, where rate is hits over total in
			// double arithmetic.
			System.out.println(filename + ";" + cm.getStrategy() + ";"
                                + cm.getSlots() + ";" + limit + ";"
                                + "Hitrate" + ";"
                                + ((double) cm.getCounterHit() / (double) cm.getCounterTotal()));
		}
		if (log_level > 0) {
			for (IntConfigurationMachine cm : cms) {
				cm.printStatistics();
			}
		}
	}

	private static void handleLine(String line, ArrayList<IntConfigurationMachine> cms, int pass, int log_level) {
		SimpleConfiguration conf = new SimpleConfiguration(line);
		// Only the first six characters are parsed, as hex, with no split on tabs. A line starting
		// 00a1f4 pushes 41460, and a shorter line throws StringIndexOutOfBoundsException.
		String[] parts = {line.substring(0, 6)};
		for (IntConfigurationMachine cm : cms) {
			cm.push(Integer.parseInt(parts[0], 16), 0, pass, log_level);
		}
	}
}
