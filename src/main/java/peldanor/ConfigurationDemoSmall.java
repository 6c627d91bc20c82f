package peldanor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationDemoSmall {

    public static void main(String[] args) {
        //our strategy
        String my_strategy = ConfigurationMachine.STRATEGY_FIFO;
        //file to handle
        String[] filenames = {"C:\\dumps-2009-08-19-14-59\\mibench-auto-bitcount_LO_BP\\results_12_1_24_8_128_1_loop_bpred\\FlushLog.txt"
        };
        int log_level = 0;
        //run only x insns
        int insns_to_run = Integer.MAX_VALUE;
        // Only the offline-2 strategy uses these limits, running one LRU+ pass per limit. Each
        // limit is also printed in its result lines.
        int[] limit_distances_to_evict = {
            50, 75,
            100, 125, 150, 175, 200, 225,
            250, 275
        };
        for (String filename : args.length > 0 ? args : filenames) {
            handleFile(filename, my_strategy, limit_distances_to_evict, insns_to_run, log_level);
        }
    }

    /**
     * Runs the passes required by the given strategy over one file.
     */
    private static void handleFile(final String filename, final String my_strategy, final int[] limits, final int insns_to_run, final int log_level) {
        //create machines for each size
        ArrayList<ConfigurationMachine> cms = new ArrayList<ConfigurationMachine>();
        cms.add(new ConfigurationMachine(1, my_strategy));
        // Slot counts 1, 2, 4, 8, 16, 32, 64: seven machines. The bound 65 keeps 64 in.
        for (int i = 2; i < 65; i *= 2) {
            cms.add(new ConfigurationMachine(i, my_strategy));
        }
        System.out.println("########### STRATEGY " + my_strategy);
        System.out.println("File: " + filename);
        try {
            // A strategy matching none of the branches prints the header but runs no pass.
            if (my_strategy.equals(ConfigurationMachine.STRATEGY_OFFLINE_1)) {
                //for offline-1 we do two passes:
                //first using lru, second using the optimal strategy
                System.out.println("###### FIRST PASS (LRU)");
                handleFilePass(filename, cms, 0, insns_to_run, 0, log_level);
                for (ConfigurationMachine cm : cms) {
                    cm.reset();
                }
                System.out.println("###### SECOND PASS (OPT)");
                handleFilePass(filename, cms, 1, insns_to_run, 0, log_level);
            } else if (my_strategy.equals(ConfigurationMachine.STRATEGY_OFFLINE_2)) {
                //for offline-2 we do three passes:
                //first using lru, second using the optimal strategy
                //third once per limit with immediate evictions
                System.out.println("###### FIRST PASS (LRU)");
                handleFilePass(filename, cms, 0, insns_to_run, 0, log_level);
                for (ConfigurationMachine cm : cms) {
                    cm.reset();
                }
                System.out.println("###### SECOND PASS (OPT)");
                handleFilePass(filename, cms, 1, insns_to_run, 0, log_level);
                System.out.println("###### THIRD PASS (LRU+)");
                for (int limit : limits) {
                    //third pass with the confs to evict immediately
                    for (ConfigurationMachine cm : cms) {
                        //populate immediate eviction list
                        cm.populateConfsToEvictImm(limit);
                        //reset system
                        cm.reset();
                    }
                    handleFilePass(filename, cms, 2, insns_to_run, limit, log_level);
                }
            } else if (my_strategy.equals(ConfigurationMachine.STRATEGY_FIFO)) {
                //for fifo we read only one time
                System.out.println("###### FIRST PASS (FIFO)");
                handleFilePass(filename, cms, 0, insns_to_run, 0, log_level);
            } else if (my_strategy.equals(ConfigurationMachine.STRATEGY_LRU)) {
                //for lru we read only one time
                System.out.println("###### FIRST PASS (LRU)");
                handleFilePass(filename, cms, 0, insns_to_run, 0, log_level);
            } else if (my_strategy.equals(ConfigurationMachine.STRATEGY_GAP)) {
                //for gap we read only one time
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
     * Opens the file afresh for each pass. It prints one semicolon-separated line per machine,
     * file;strategy;slots;limit;Hitrate;ratio, with limit 0 outside LRU+.
     */
    private static void handleFilePass(final String filename, ArrayList<ConfigurationMachine> cms, int pass, int insns_to_run, int limit, int log_level) throws FileNotFoundException, IOException {
        BufferedReader br = new BufferedReader(new FileReader(filename));
        if (br.ready()) {
            //ignore header
            br.readLine();
        }
        while (br.ready()) {
            handleLine(br.readLine(), cms, pass, log_level);
            if (cms.get(0).getCounterTotal() % insns_to_run == 0) {
                break;
            }
        }
        br.close();
        for (ConfigurationMachine cm : cms) {
            System.out.println(filename + ";" + cm.getStrategy() + ";" + cm.getSlots() + ";" + limit + ";" + "Hitrate" + ";" + (double) cm.getCounterHit() / (double) cm.getCounterTotal());
        }
        if (log_level > 0) {
            for (ConfigurationMachine cm : cms) {
                cm.printStatistics();
            }
        }
    }

    private static void handleLine(final String line, ArrayList<ConfigurationMachine> cms, int pass, int log_level) {
        //the address is the first six characters of the line
        String[] parts = {line.substring(0, 6)};
        for (ConfigurationMachine cm : cms) {
            cm.push(parts[0], 0, pass, log_level);
        }
    }
}
