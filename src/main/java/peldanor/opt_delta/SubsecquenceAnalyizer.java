/*
 * Counts recurring sequences of configurations read from trace files and prints the ten entries
 * per sequence length that come first in Pair ordering. main passes each file from the arguments,
 * or from a built-in list, to handleFile, which turns each line into a SimpleConfiguration and
 * feeds handleConfiguration. handleConfiguration keeps a sliding window of recent distinct
 * configurations and counts every prefix of it in map, keyed by length and then by concatenated
 * text. The window, map and previous configuration are static and never cleared, so counts and
 * window carry over from one file to the next.
 */
package peldanor.opt_delta;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubsecquenceAnalyizer {
    /**
     * Caps the sliding window, so the longest counted sequence has MAX_PATTERN_LENGTH - 1 entries.
     */
    public static int MAX_PATTERN_LENGTH = 128;
	
    public static void main(String[] args) {
    	
// MIBENCH
    	 String[] all_filenames = {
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
		"C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt"
           };
    	 
    	 	String[] hot_filenames = {
    	 			"C:\\dumps-2009-08-19-14-59\\mibench-tele-gsm-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
    	 			"C:\\dumps-2009-08-19-14-59\\mibench-auto-qsort_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
    	 			"C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
    				"C:\\dumps-2009-08-19-14-59\\mibench-offi-stringsearch_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt"
    	 	};

    	 	String[] hottest_filenames = {
    				"C:\\dumps-2009-08-19-14-59\\mibench-secu-rijndael-encode_LO_BP\\results_12_12_16_24_8_128_1_multilayer_loop_bpred\\FlushLog.txt",
    	 	};

    	 	// Used only when no command-line arguments are given.
    	 	String[] filenames = hottest_filenames;
    	
    	// Caps how many lines of each file are processed.
    	int insns_to_run = 8192;
  
    			
		for(String filename : args.length > 0 ? args : filenames){
	    	handleFile(filename, insns_to_run);			
		}
		
		// Runs from the longest length down; lengths never counted, including MAX_PATTERN_LENGTH
		// itself, have no map and are skipped.
		for(int length = MAX_PATTERN_LENGTH; length > 0; length--) {
			HashMap<String, Integer> my_map = map.get(length);
			if(my_map==null) continue;
			
	    	System.out.println("################################################");
	    	System.out.println("# Length " + length);
	    	System.out.println("################################################");

	    	// Which ten are printed depends on Pair's ordering; each entry prints its count and
	    	// then the concatenated configurations.
	    	PriorityQueue<Pair> queue = new PriorityQueue<Pair>();
			for(String substring: my_map.keySet()){
				queue.add(new Pair(my_map.get(substring),substring));
			}
			
			for(int i=0; i<10; i++){
				if(queue.isEmpty()) break;
				Pair p = queue.poll();
				System.out.println(p.key + "   " + p.value);
			}
			
		}
    }

    /**
     * Skips the first line as a header, then reads until the reader reports nothing ready or the
     * limit is passed; any failure is logged at SEVERE and the reader is still closed.
     */
    static private void handleFile(String filename, int insns_to_run){
    	BufferedReader br = null;
    	int line_counter = 0;

    	
    	System.out.println("##############################################");
    	System.out.println("# File " + filename);
    	System.out.println("##############################################");
		try {
	        br = new BufferedReader(new FileReader(filename));
	        
	        if(br.ready()){
	        	br.readLine(); // Skip header
	        }
	        	
	        while(br.ready()){
	        	String line = br.readLine();
	        	SimpleConfiguration conf = new SimpleConfiguration(line);
	        	handleConfiguration(conf);
	        	
	        	// The limit is checked after processing and with a post-increment, so insns_to_run
	        	// 8192 processes 8193 lines.
	        	if(line_counter++ == insns_to_run)
	        		break;
	        	
	        	if(line_counter%1000==0){
	        		System.out.println(line_counter + " erledigt");        	
	        	}
	        }                 
	        
	    	System.out.println("######################################### ");
		} catch (Exception ex) {
			Logger.getLogger(Visualize.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			try {
				if(br != null)
					br.close();
			} catch (IOException ex) {
				Logger.getLogger(Visualize.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
    }
    
    
    private static LinkedList<SimpleConfiguration> history = new LinkedList<SimpleConfiguration>();
    private static HashMap<Integer, HashMap<String,Integer>> map = new HashMap<Integer, HashMap<String,Integer>>(); 
    private static SimpleConfiguration last_conf = null;
    /**
     * Consecutive equal configurations are collapsed, then the new one is put at the front of the
     * window.
     */
    private static void handleConfiguration(SimpleConfiguration conf){
		if(last_conf!=null && last_conf.equals(conf)) return; // Skip duplicate here!
    	history.addFirst(conf);
    	if(history.size() > MAX_PATTERN_LENGTH)
    		history.removeLast();
    	
    	String substring = "";
    	// Starts at index 1, so the configuration just added is left out; with window [D, C, B, A]
    	// and D newest it counts "C", "CB" and "CBA" at lengths 1, 2 and 3.
    	for(int length=1; length<history.size(); length++){
    		// Joins the toString forms without a separator, so different sequences with the same
    		// joined text share one counter.
    		substring = substring + history.get(length);
    		HashMap<String, Integer> entry = map.get(length);
    		if(entry==null) entry = new HashMap<String,Integer>();
    		
    		Integer counter = entry.get(substring);
    		if(counter==null) counter = 0;
    		counter++;
    		entry.put(substring, counter);
    		
    		map.put(length, entry);
    	}
    	
    	last_conf = conf;
    }
}
