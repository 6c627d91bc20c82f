/*
 * Replays tab-separated trace files through ConfigurationMachine instances of different slot
 * counts and prints each machine's hit rate. Each file, from the arguments or a built-in default
 * path, is read twice: the first pass pushes every row with pass number 0, the machines are reset,
 * and the second pass pushes the same rows with pass number 1. Both passes stop early once the
 * first machine's total counter reaches a multiple of insns_to_run.
 */
package peldanor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationDemo {

    public static void main(String[] args) {
        BufferedReader br = null;
        //our strategy
        String my_strategy = ConfigurationMachine.STRATEGY_OFFLINE_1;
        int log_level = 0;
        //file to handle
        String[] filenames = {"C:\\dumps-2009-08-19-14-59\\mibench-auto-bitcount_LO_BP\\results_12_1_24_8_128_1_loop_bpred\\FlushLog.txt"
        };
        //run only x insns
        int insns_to_run = 15000;
        //handle all files in question
        for (String filename : args.length > 0 ? args : filenames) {
            //create machines for each size
            ArrayList<ConfigurationMachine> cms = new ArrayList<ConfigurationMachine>();

            // Twenty machines in all: one slot, then the even counts 2 through 38.
            cms.add(new ConfigurationMachine(1, my_strategy));
            for (int i = 2; i < 40; i += 2) {
                cms.add(new ConfigurationMachine(i, my_strategy));
            }
            System.out.println("########### STRATEGY " + my_strategy);
            System.out.println("File: " + filename);

            //first pass
            System.out.println("###### FIRST PASS");
            try {
                br = new BufferedReader(new FileReader(filename));
                // ready() only reports whether input is available, so an empty file skips both the
                // header read and the loop.
                if (br.ready()) {
                    //ignore header
                    br.readLine();
                }
                while (br.ready()) {
                    String line = br.readLine();
                    String[] parts = line.split("\t");
                    for (ConfigurationMachine cm : cms) {
                        // Only field 0 as text and field 3 as a decimal int are used; a row with
                        // fewer than four fields or a non-numeric field 3 throws an unchecked
                        // exception that this catch does not handle.
                        cm.push(parts[0], Integer.parseInt(parts[3]), 0, log_level);
                    }

                    // Only machine 0 is checked, so every machine sees the same rows; with
                    // insns_to_run 15000 the pass ends once that total is 15000, 30000 and so on.
                    if (cms.get(0).getCounterTotal() % insns_to_run == 0) {
                        break;
                    }
                }
                for (ConfigurationMachine cm : cms) {
                    // Hit rate as a fraction of pushes; a total of 0 gives NaN from the double
                    // division instead of an exception.
                    System.out.println(cm.getSlots() + " Slots => " + (double) cm.getCounterHit() / (double) cm.getCounterTotal());
                }
            } catch (IOException ex) {
                Logger.getLogger(ConfigurationDemo.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                // Runs whether or not reading failed, so the reader opened for this pass is closed
                // before the next one opens its own.
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(ConfigurationDemo.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            //reset machines
            for (ConfigurationMachine cm : cms) {
                // The reset sits after the first-pass rates are printed and before the second pass
                // starts.
                cm.reset();
            }

            //second pass
            System.out.println("###### SECOND PASS");
            try {
                br = new BufferedReader(new FileReader(filename));
                if (br.ready()) {
                    //ignore header
                    br.readLine();
                }
                while (br.ready()) {
                    String line = br.readLine();
                    String[] parts = line.split("\t");
                    for (ConfigurationMachine cm : cms) {
                        // Same rows and fields as the first pass, pushed with pass number 1
                        // instead of 0.
                        cm.push(parts[0], Integer.parseInt(parts[3]), 1, log_level);
                    }
                    if (cms.get(0).getCounterTotal() % insns_to_run == 0) {
                        break;
                    }
                }
                for (ConfigurationMachine cm : cms) {
                    System.out.println(cm.getSlots() + " Slots => " + (double) cm.getCounterHit() / (double) cm.getCounterTotal());
                }
            } catch (IOException ex) {
                Logger.getLogger(ConfigurationDemo.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(ConfigurationDemo.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Blank lines separate the output of consecutive files.
            System.out.println("");
            System.out.println("");
            System.out.println("");
            System.out.println("");
        }
    }
}
