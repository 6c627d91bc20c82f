/*
 * Simulates a fixed-size pool of configurations, fed one access at a time through push, under one
 * of five replacement strategies chosen by string, and counts hits, misses, evictions and
 * immediate repeats. LRU, FIFO and GAP decide online. OFFLINE and OFFLINE_2 need several passes
 * over the same trace: pass 0 acts as LRU and records access times in conf_history, and reset()
 * then clears counters and pool but keeps that history. Pass 1 evicts the member whose next
 * recorded access is furthest away. Pass 2 evicts members chosen by populateConfsToEvictImm, which
 * must run on the pass-0 history before it. printStatistics and getHitRateLine report the
 * counters.
 */
package peldanor.opt_delta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

public class SimpleConfigurationMachine {
	/**
	 * Strategies are compared with equals on the string content, so any equal string selects the
	 * same branch; a string matching none of them leaves push only counting accesses.
	 */
	public static String STRATEGY_LRU = "LRU";
	public static String STRATEGY_FIFO = "FIFO";
	public static String STRATEGY_GAP = "GAP";
	public static String STRATEGY_OFFLINE_1 = "OFFLINE";
	public static String STRATEGY_OFFLINE_2 = "OFFLINE_2";
	private String my_strategy = STRATEGY_LRU;

	/**
	 * Order matters: the head is the default eviction victim, and in LRU-style branches a hit
	 * moves the entry to the tail, so the tail is the most recently used.
	 */
	private LinkedList<SimpleConfiguration> configurations = new LinkedList<SimpleConfiguration>(); 
	/**
	 * Filled by populateConfsToEvictImm and only read by pass 2 of the offline strategies.
	 */
	private LinkedList<SimpleConfiguration> configurations_to_evict_imm = new LinkedList<SimpleConfiguration>();
	/**
	 * Compared on every push to detect a direct repeat; it is only dereferenced when the pool is
	 * non-empty, which reset() guarantees by clearing both together.
	 */
	SimpleConfiguration configuration_latest = null; 
	private int slots = 8;
	private int counter_total = 0;
	private int counter_hit = 0;
	private int counter_miss = 0;
	private int counter_evicted = 0;
	private int counter_loop_opt = 0;

	/**
	 * Rebuilds the pass-2 eviction list from conf_history. A configuration recorded only once is
	 * listed at once; otherwise its mean gap is computed and it is listed when that mean exceeds
	 * limit.
	 */
	public void populateConfsToEvictImm(int limit) {
		// Create histogram for re-use distances
		int[] data = new int[500];
		int data_max_index = 0;
		int[] data_cumm = new int[500];
		
		configurations_to_evict_imm.clear();
		for(SimpleConfiguration conf : conf_history.keySet()){
			ArrayList<Integer> history = conf_history.get(conf);
			if(history.size() == 1){
				configurations_to_evict_imm.add(conf);
				continue;
			}
			
			// Calculate AVG of array
			long sum=0;
			// The consecutive differences telescope to last minus first, e.g. history [0, 10, 30]
			// gives sum 30.
			for(int i=1; i<history.size(); i++){
				sum = sum + (history.get(i) - history.get(i-1));
			}
			// Divides by the number of entries, not the number of gaps, so [0, 10, 30] gives 30 /
			// 3 = 10.
			int avg = (int)(sum/history.size());
			// Gaps of 499 or more all land in the last histogram bucket.
			data[Math.min(avg,data.length-1)]++;
			data_max_index = Math.max(Math.min(avg,data.length-1),data.length);
			
			// AVG above limit?!
			if(avg>limit){
				configurations_to_evict_imm.add(conf);
			}
		}
		
		// Calculate cummulative
		for(int i=0; i< data.length; i++){
			for(int j=0; j<=i; j++){
				data_cumm[j]+=data[i];
			}
		}
		
		this.limit = limit;
	}
	
	/**
	 * poolsize becomes the capacity checked before every insertion; strategy must be one of the
	 * STRATEGY_ constants for push to do anything beyond counting.
	 */
	public SimpleConfigurationMachine(int poolsize, String strategy) {
		slots = poolsize;
		my_strategy = strategy;
	}
	
	/**
	 * Index of the slot last hit or filled under GAP; the next GAP eviction targets the slot after
	 * it.
	 */
	int last_hit_index = 0; // For Gap strategies
	/**
	 * insncount is not read here; pass selects the phase of the offline strategies, and log_level
	 * 1 prints each access while 2 also prints eviction details.
	 */
	public void push(SimpleConfiguration conf, int insncount, int pass, int log_level) {
		// A repeat of the previous configuration counts as a hit and as a loop_opt hit but changes
		// neither the pool order nor conf_history.
		if(!configurations.isEmpty() && configuration_latest.equals(conf)){
			counter_loop_opt ++;
			counter_hit++;
		} else{
			boolean debug = log_level >= 2;
			boolean info = log_level >= 1;

			// OFFLINE pass 0 shares the LRU path so that the recording pass also yields LRU
			// statistics.
			if(
					my_strategy.equals(STRATEGY_LRU) ||
					( my_strategy.equals(STRATEGY_OFFLINE_1) && pass==0 ) 
			){
				if(configurations.contains(conf)) {
					configurations.remove(conf);
					configurations.add(conf);
					counter_hit++;
					if(info)
						System.out.println("ACCESS " + conf + " => HIT");
				} else{
					counter_miss++;
					SimpleConfiguration conf_to_evict = null;
					// Evicts only when the pool is exactly full; the head is the least recently
					// used entry because hits move to the tail.
					if(configurations.size() == slots) {
						conf_to_evict = configurations.peekFirst();
						configurations.remove(conf_to_evict);
						counter_evicted++;
					}
					configurations.add(conf);
					if(info)
						System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				} 
				
				// Stores the access index, counted before counter_total is incremented, so a later
				// pass over the same trace can compare these values with its own counter_total.
				ArrayList<Integer> history = conf_history.get(conf);
				if(history==null){
					history = new ArrayList<Integer>();
				}
				history.add(getCounterTotal());
				conf_history.put(conf, history);
				
				if(info)
					System.out.println("Added history for " + conf + ", its new size is " + history.size());
			} else if(my_strategy.equals(STRATEGY_OFFLINE_1) && pass==1){
				// Hits leave the order unchanged, because eviction here ignores position.
				if(configurations.contains(conf)) {
					counter_hit++;

					if(info)
						System.out.println("ACCESS " + conf + " => HIT");
				} else{
					counter_miss++;
					SimpleConfiguration conf_to_evict = null;
					if(configurations.size() == slots) {
						// REALLY SEARCH FOR REAL FUTURE ACCESS HERE!
						conf_to_evict = configurations.peekFirst();
						int conf_to_evict_access = Integer.MIN_VALUE;
						
						if(debug)
							printPreEvict();		
						
						// Picks the member whose next recorded access is latest; e.g. next uses 12
						// and 30 evict the one at 30. A member with no later access keeps
						// MAX_VALUE and wins, and on a tie the first one in pool order stays
						// chosen because the comparison is strict.
						for(SimpleConfiguration my_conf : configurations) {
							// Wann ist der nächste Zugriff auf my_conf
							int my_next_use = Integer.MAX_VALUE;
							ArrayList<Integer> history = conf_history.get(my_conf);
							if(history==null){
								System.out.println("IMPOSSIBLE! " + my_conf + " must have been accessed earlier");
							} else{
								for(Integer n : history){
									if(n>getCounterTotal()){
										my_next_use = Math.min(my_next_use, n);
									}
								}
							}
							
							if(debug)
								System.out.println(my_conf + " will be accessed at " + my_next_use);
							if(conf_to_evict_access < my_next_use)
								conf_to_evict = my_conf;
							conf_to_evict_access = Math.max(conf_to_evict_access, my_next_use);
						}
						configurations.remove(conf_to_evict);

						counter_evicted++;

						if(debug)
							printPostEvict(conf_to_evict);
					}
					configurations.add(conf);
					
					if(info)
						System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				} 
			} else if(my_strategy.equals(STRATEGY_OFFLINE_1) && pass==2){
				// Pass 2 relies on configurations_to_evict_imm having been built from pass-0
				// history before it starts.
				if(configurations.contains(conf)) {
					// Oben sein, weil kommt ja gleich wieder!
					counter_hit++;
					configurations.remove(conf);
					configurations.add(conf);
					
					if(info)
						System.out.println("ACCESS " + conf + " => HIT");
				} else{
					counter_miss++;
					SimpleConfiguration conf_to_evict = null;
					if(configurations.size() == slots) {
						conf_to_evict = configurations.peekFirst(); // Fallback
						// Takes the first pool member, from the head, that is on the list; the
						// head stays the victim if none is.
						for(SimpleConfiguration my_conf : configurations) {
							if(configurations_to_evict_imm.contains(my_conf)){
								conf_to_evict = my_conf;
								break;
							}
						}
						configurations.remove(conf_to_evict);

						counter_evicted++;
					}
					configurations.add(conf);
					
					if(info)
						System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				} 
			} else if(
					// ELSE Branch of previous if
					( my_strategy.equals(STRATEGY_OFFLINE_2) && pass==0 ) 
			){
				// Same LRU handling as pass 0 of OFFLINE, with an extra record of what was
				// accessed in between.
				if(configurations.contains(conf)) {
					configurations.remove(conf);
					configurations.add(conf);
					counter_hit++;

					if(info)
						System.out.println("ACCESS " + conf + " => HIT");
				} else{
					counter_miss++;
					SimpleConfiguration conf_to_evict = null;
					if(configurations.size() == slots) {
						conf_to_evict = configurations.peekFirst();
						configurations.remove(conf_to_evict);
						counter_evicted++;
					}
					configurations.add(conf);
					if(info)
						System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				} 
				
				ArrayList<Integer> history = conf_history.get(conf);
				HashSet<SimpleConfiguration> history_raw = conf_history_raw.get(conf);
				
 				// Adds the current configuration to every existing set, the configuration's own
 				// previous set included.
 				for(HashSet<SimpleConfiguration> my_history_raw  : conf_history_raw.values()){
 					my_history_raw.add(conf);
 				}

				// Both branches replace the configuration's set with one holding only itself, so
				// each set holds the configurations accessed since its owner's latest access.
				if(history==null){
					history = new ArrayList<Integer>();
					history.add(getCounterTotal());
					history_raw = new HashSet<SimpleConfiguration>();
					history_raw.add(conf);
				}else{
					history.add(getCounterTotal());
					history_raw = new HashSet<SimpleConfiguration>();
					history_raw.add(conf);
				}
				
				
				conf_history.put(conf, history);
				conf_history_raw.put(conf, history_raw);
				
				if(info)
					System.out.println("Added history for " + conf + ", its new size is " + history.size());
			}  else if(
					// ELSE Branch of previous if
					( my_strategy.equals(STRATEGY_OFFLINE_2) && pass==1 ) 
			){
				// Pass 1 and pass 2 of OFFLINE_2 repeat the OFFLINE logic; only pass 0 also
				// maintains conf_history_raw.
				if(configurations.contains(conf)) {
					counter_hit++;
					

					if(info)
						System.out.println("ACCESS " + conf + " => HIT");
				} else{
					counter_miss++;
					SimpleConfiguration conf_to_evict = null;
					if(configurations.size() == slots) {
						// REALLY SEARCH FOR REAL FUTURE ACCESS HERE!
						conf_to_evict = configurations.peekFirst();
						int conf_to_evict_access = Integer.MIN_VALUE;
						
						if(debug)
							printPreEvict();		
						
						for(SimpleConfiguration my_conf : configurations) {
							// Wann ist der nächste Zugriff auf my_conf
							int my_next_use = Integer.MAX_VALUE;
							ArrayList<Integer> history = conf_history.get(my_conf);
							if(history==null){
								System.out.println("IMPOSSIBLE! " + my_conf + " must have been accessed earlier");
							} else{
								for(Integer n : history){
									if(n>getCounterTotal()){
										my_next_use = Math.min(my_next_use, n);
									}
								}
							}
							
							if(debug)
								System.out.println(my_conf + " will be accessed at " + my_next_use);
							if(conf_to_evict_access < my_next_use)
								conf_to_evict = my_conf;
							conf_to_evict_access = Math.max(conf_to_evict_access, my_next_use);
						}
						configurations.remove(conf_to_evict);

						counter_evicted++;

						if(debug)
							printPostEvict(conf_to_evict);
					}
					configurations.add(conf);
					
					if(info)
						System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				} 
			} else if(
					// ELSE Branch of previous if
					( my_strategy.equals(STRATEGY_OFFLINE_2) && pass==2 ) 
			){
				if(configurations.contains(conf)) {
					// Oben sein, weil kommt ja gleich wieder!
					counter_hit++;
					configurations.remove(conf);
					configurations.add(conf);
					
					if(info)
						System.out.println("ACCESS " + conf + " => HIT");
				} else{
					counter_miss++;
					SimpleConfiguration conf_to_evict = null;
					if(configurations.size() == slots) {
						conf_to_evict = configurations.peekFirst(); // Fallback
						for(SimpleConfiguration my_conf : configurations) {
							if(configurations_to_evict_imm.contains(my_conf)){
								conf_to_evict = my_conf;
								break;
							}
						}
						configurations.remove(conf_to_evict);

						counter_evicted++;
					}
					configurations.add(conf);
					
					if(info)
						System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				} 
			} else if(my_strategy.equals(STRATEGY_FIFO)){
				// Hits leave the order untouched, so the head is always the oldest insertion.
				if(configurations.contains(conf)) {
					counter_hit++;
					if(info)
						System.out.println("ACCESS " + conf + " => HIT");
				} else{
					counter_miss++;
					SimpleConfiguration conf_to_evict = null;
					if(configurations.size() == slots) {
						if(debug)
							printPreEvict();

						conf_to_evict = configurations.peekFirst();
						configurations.remove(conf_to_evict);
						
						counter_evicted++;
					}
					configurations.add(conf);
					
					if(info)
						System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				} 
			} else if(my_strategy.equals(STRATEGY_GAP)){
				// Records the hit's position so the next miss replaces the slot after it.
				if(configurations.contains(conf)) {
					counter_hit++;
					if(info)
						System.out.println("ACCESS " + conf + " [" + configurations.indexOf(conf) + "] => HIT");
					last_hit_index = configurations.indexOf(conf);
				} else{
					counter_miss++;
					SimpleConfiguration conf_to_evict = null;
					if(configurations.size() == slots) {
						// Wraps around the pool, e.g. with 8 slots and last_hit_index 7 the entry
						// at index 0 is replaced.
						conf_to_evict = configurations.get((last_hit_index+1) % slots);		
						
						counter_evicted++;
					}
					
					// Pool not yet full: append instead of replacing
					if(conf_to_evict == null || conf_to_evict.equals("NONE"))
						configurations.add(conf);
					else
						configurations.set((last_hit_index+1) % slots, conf);
					
					// After a miss the pointer moves to the slot just filled, so consecutive
					// misses replace consecutive slots.
					last_hit_index = configurations.indexOf(conf);
					if(info){
						System.out.println("ACCESS " + conf + " [" + last_hit_index + "] => MISS, " + conf_to_evict + " evicted");
					}
				} 
			}
		}
		

		
		// Counts every call, including repeats and calls that match no strategy branch, so it is
		// the denominator of all hit rates.
		counter_total++;
		configuration_latest = conf;
	}
	
	/**
	 * Keeps conf_history, conf_history_raw, the eviction list and last_hit_index, which the later
	 * offline passes depend on.
	 */
	public void reset(){
		counter_total = 0;
		counter_hit = 0;
		counter_miss = 0;
		counter_evicted = 0;
		counter_loop_opt = 0;
		configuration_latest = null;
		
		configurations.clear();
	}
	
	public String getStrategy(){
		return my_strategy;
	}
	
	private void printPreEvict(){
		System.out.println("# START DELETE ONE...");
		System.out.println("Configurations before removing...");
		for(SimpleConfiguration my_conf : configurations) {
			System.out.println("  " + my_conf);
		}				
	}
	

	private void printPostEvict(SimpleConfiguration conf_to_evict){
		System.out.println("Element to evict: " + conf_to_evict);
		System.out.println("Configurations after removing...");
		for(SimpleConfiguration my_conf : configurations) {
			System.out.println("  " + my_conf);
		}
		System.out.println("# END DELETE ONE...");
	}
	
	
	/**
	 * Prints semicolon-separated name;value lines; the LIMIT line reports the pool size. With no
	 * accesses the rates are NaN because the division is done in double.
	 */
	public void printStatistics(){
		StringBuffer sb = new StringBuffer();
		sb.append("LIMIT" + ";" + getSlots() + "\n");			
		sb.append("getCounterTotal" + ";" + getCounterTotal() + "\n");			
		sb.append("getCounterHit" + ";" + getCounterHit() + "\n");			
		sb.append("getCounterLoopopt" + ";" + getCounterLoopopt() + "\n");			
		sb.append("getCounterMiss" + ";" + getCounterMiss() + "\n");			
		sb.append("getCounterEvicted" + ";" + getCounterEvicted() + "\n");			
		sb.append("hit rate total" + ";" + ( (double)getCounterHit() / (double)getCounterTotal() ) + "\n");			
		sb.append("hit rate loop_opt" + ";" + ( (double)getCounterLoopopt() / (double)getCounterTotal() ) + "\n");			
		// Hits other than immediate repeats, i.e. those the pool itself served.
		sb.append("hit rate multilayer" + ";" + ( (double)(getCounterHit() - getCounterLoopopt()) / (double)getCounterTotal() ) + "\n");			
		String result = sb.toString();
		// Turns every '.' into ',', so the decimals come out with a comma separator.
		result = result.replace('.', ',');
		System.out.println(result);
	}

	/**
	 * Draws the hit rate as 50 characters; e.g. a rate of 0.37 gives int(18.5) = 18 '#' followed
	 * by 32 '-'.
	 */
	public String getHitRateLine(){
		double hit_rate = ( (double)getCounterHit() / (double)getCounterTotal() );
		int rate_times_50 = ((int) (hit_rate*50));
		String result = "";
		for(int i=0; i< 50; i++){
			if(i<rate_times_50)
				result = result + "#";
			else
				result = result + "-";
		}
		return result;
	}

	public int getCounterTotal(){
		return counter_total;
	}
	
	public int getCounterHit(){
		return counter_hit;
	}
	
	public int getCounterMiss(){
		return counter_miss;
	}

	public int getCounterEvicted(){
		return counter_evicted;
	}

	public int getCounterLoopopt(){
		return counter_loop_opt;
	}

	
	public int getSlots(){
		return slots;
	}
	
	/**
	 * Per configuration, the access indices recorded in pass 0 in ascending order, read in pass 1
	 * to find next uses.
	 */
	private Hashtable<SimpleConfiguration, ArrayList<Integer>> conf_history = new Hashtable<SimpleConfiguration, ArrayList<Integer>>();
	/**
	 * Per configuration, the set of configurations accessed since its latest access, kept during
	 * OFFLINE_2 pass 0.
	 */
	private Hashtable<SimpleConfiguration, HashSet<SimpleConfiguration>> conf_history_raw = new Hashtable<SimpleConfiguration, HashSet<SimpleConfiguration>>();
	/**
	 * Set by populateConfsToEvictImm to the gap threshold it last used.
	 */
	private int limit = 0;
}
