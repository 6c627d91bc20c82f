package peldanor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * This machine replays traces of configuration accesses using one of several eviction strategies:
 * 	- LRU,
 * 	- FIFO,
 * 	- GAP,
 * 	- offline strategies that use the access history recorded in a previous pass
 * Depending on the log level, every access to its cache is logged.
 *
 */
public class ConfigurationMachine {

	public static String STRATEGY_LRU = "LRU";
	public static String STRATEGY_FIFO = "FIFO";
	public static String STRATEGY_GAP = "GAP";
	public static String STRATEGY_OFFLINE_1 = "OFFLINE";
	public static String STRATEGY_OFFLINE_2 = "OFFLINE_2";
	
	private String my_strategy = STRATEGY_LRU;
	
	// Contains the current configurations
	private LinkedList<String> configurations = new LinkedList<String>(); 
	private LinkedList<String> configurations_to_evict_imm = new LinkedList<String>(); 
	
	// this is the pointer to the last used configuration
	String configuration_latest = ""; 
	
	
	// amount of slots in the queue
	private int slots = 8;
	
	// metrics
	private int counter_total 	 = 0;
	private int counter_hit   	 = 0;
	private int counter_miss 	 = 0;
	private int counter_evicted  = 0;
	private int counter_loop_opt = 0;

	// access indices per configuration
	private Hashtable<String, ArrayList<Integer>> conf_history = new Hashtable<String, ArrayList<Integer>>();
	private Hashtable<String, HashSet<String>>    conf_history_raw = new Hashtable<String, HashSet<String>>();
	private int limit = 0;
	
	/**
	 * This will get all history elements and extract every thing that is rarely used
	 * @param limit average access distance above which a configuration is evicted immediately
	 */
	public void populateConfsToEvictImm(int limit) {
		// Histogram of per-configuration average access distances; averages of 499 or more share
		// the last bucket.
		int[] data = new int[500];
		int data_max_index = 0;
		int[] data_cumm = new int[500];
		
		// The list is rebuilt from scratch on every call, so configurations listed by an earlier
		// call drop out unless they qualify again.
		configurations_to_evict_imm.clear();
		
		for (String conf : conf_history.keySet()) {
			// get history elements (potential eviction candidates)
			ArrayList<Integer> history = conf_history.get(conf);
			// A configuration accessed only once has no distance to average and is always evicted
			// immediately.
			if (history.size() == 1) {
				configurations_to_evict_imm.add(conf);
				continue;
			}
			
			long sum = 0;
			for (int i=1; i<history.size(); i++) {
				int delta = history.get(i) - history.get(i-1);
				sum = sum + delta;
			} 
			// The sum of gaps equals last minus first index but is divided by the access count,
			// not the gap count: accesses at 2, 6 and 14 give (4 + 8) / 3 = 4.
			int avg = (int) (sum / history.size());
			data[Math.min(avg, data.length-1)]++;
			data_max_index = Math.max(Math.min(avg, data.length-1), data.length);
			
			if (avg > limit) {
				configurations_to_evict_imm.add(conf);
			}
		}
		
		// Afterwards data_cumm[j] holds the number of configurations whose capped average is at
		// least j.
		for (int i=0; i<data.length; i++) {
			for (int j=0; j<=i; j++) {
				data_cumm[j] += data[i];
			}
		}
		
		this.limit = limit;
	}
	
	/**
	 * Constructor: create new Machine with 'n' slots in its queue and given strategy
	 * @param poolsize number of slots in the queue
	 * @param strategy the eviction strategy
	 */
	public ConfigurationMachine(final int poolsize, final String strategy) {
		this.slots = poolsize;
		this.my_strategy = strategy;
	}

	int last_hit_index = 0;
	
	/**
	 * Push a new configuration to the Machine. This will populate the queue with new elements. 
	 * If the queue becomes overfull, an element will be evicted according to the strategy.
	 * @param conf the new configuration that is requested
	 * @param insncount the number of instructions of this configuration
	 * @param pass the replay pass (used by the offline strategies)
	 * @param log_level 1 logs each access, 2 also logs eviction details
	 */
	public void push(final String conf, final int insncount, int pass, int log_level) {
		
		// An immediate repeat of the previous configuration counts as a hit without touching the
		// queue order or the recorded history.
		if ((!configurations.isEmpty()) && (configuration_latest.equals(conf))) {
			counter_loop_opt ++;
			counter_hit++;
		} else {
			
			boolean debug = (log_level >= 2);
			boolean info  = (log_level >= 1);
			
			// EVICTION STRATEGY: LRU
			if (my_strategy.equals(STRATEGY_LRU) || (my_strategy.equals(STRATEGY_OFFLINE_1) && pass == 0)) {
				if (configurations.contains(conf)) {
					configurations.remove(conf);
					configurations.add(conf);
					counter_hit++;
					if (info) System.out.println("ACCESS " + conf + " => HIT");
				} else {
					counter_miss++;
					String conf_to_evict = "NONE";
					if (configurations.size() == slots) {
						conf_to_evict = configurations.peekFirst();
						configurations.remove(conf_to_evict); // remove first element
						counter_evicted++;
					}
					configurations.add(conf);
					if (info) System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				}
				ArrayList<Integer> history = conf_history.get(conf);
				if (history == null) {
					history = new ArrayList<Integer>();
				}
				// The index stored is counter_total before this push is counted, so the first push
				// of a pass is recorded as 0.
				history.add(getCounterTotal());
				conf_history.put(conf, history);
				if (info) System.out.println("Added history for " + conf + ", its new size is " + history.size());
				
			} else if (my_strategy.equals(STRATEGY_OFFLINE_1) && pass == 1) {
				// OFFLINE EVICTION STRATEGY
				
				if (configurations.contains(conf)) {
					// + HIT
					counter_hit++;
					if (info) System.out.println("ACCESS " + conf + " => HIT");	
				} else {
					// MISS
					counter_miss++;
					String conf_to_evict = "NONE";
					if (configurations.size() == slots) {
						conf_to_evict = configurations.peekFirst();
						int conf_to_evict_access = Integer.MIN_VALUE;
						
						if (debug) printPreEvict();
						
						// evict the configuration whose next use is farthest in the future
						for (String my_conf : configurations) {
							// A configuration with no later access keeps MAX_VALUE and so becomes
							// the preferred victim.
							int my_next_use = Integer.MAX_VALUE;
							ArrayList<Integer> history = conf_history.get(my_conf);
							if (history == null) {
								// A missing history leaves next use at MAX_VALUE, making this
								// configuration a victim candidate.
								System.out.println("IMPOSSIBLE! " + my_conf + " must have been accessed earlier");
							} else {
								for (Integer n : history) {
									// Strictly greater excludes the current push; pass 1 lines up
									// with pass 0 only if reset() ran in between and the same
									// trace is replayed.
									if (n > getCounterTotal())
										my_next_use = Math.min(my_next_use, n);
								}
							}
							if (debug) System.out.println(my_conf + " will be accessed at " + my_next_use);
							// Strict comparison keeps the earliest entry on ties: next uses 12,
							// MAX, MAX evict the second configuration.
							if (conf_to_evict_access < my_next_use) {
								conf_to_evict = my_conf;
							}
							conf_to_evict_access = Math.max(conf_to_evict_access, my_next_use);
						}
						configurations.remove(conf_to_evict);
						counter_evicted++;
						
						if (debug) printPostEvict(conf_to_evict);
					}
					
					configurations.add(conf);
					if (info) System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				}
				
			} else if (my_strategy.equals(STRATEGY_OFFLINE_1) && pass == 2) {
				
				if (configurations.contains(conf)) {
					// + HIT
					counter_hit++;
					configurations.remove(conf);
					configurations.add(conf);
					if (info) System.out.println("ACCESS " + conf + " => HIT");	
				} else {
					// MISS
					counter_miss++;
					String conf_to_evict = "NONE";
					if (configurations.size() == slots) {
						conf_to_evict = configurations.peekFirst();
						
						for (String my_conf : configurations) {
							// Evicts the oldest cached configuration that is on the
							// immediate-eviction list, otherwise the head of the queue.
							if (configurations_to_evict_imm.contains(my_conf)) {
								conf_to_evict = my_conf;
								break;
							}
						}
						configurations.remove(conf_to_evict);
						counter_evicted++;
					}
					
					configurations.add(conf);
					if (info) System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				}
				
			} else if (my_strategy.equals(STRATEGY_OFFLINE_2) && pass == 0) {
				
				if (configurations.contains(conf)) {
					// + HIT
					configurations.remove(conf);
					configurations.add(conf);
					counter_hit++;
					if (info) System.out.println("ACCESS " + conf + " => HIT");
				} else {
					// + MISS
					counter_miss++;
					String conf_to_evict = "NONE";
					if (configurations.size() == slots) {
						conf_to_evict = configurations.peekFirst();
						configurations.remove(conf_to_evict); // remove first element
						counter_evicted++;
					}
					configurations.add(conf);
					if (info) System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
					
				}
				
				ArrayList<Integer> history = conf_history.get(conf);
				HashSet<String> history_raw = conf_history_raw.get(conf);
				// Every existing raw set gains this configuration, then its own set is replaced by
				// one holding only itself, so each set lists the distinct configurations accessed
				// since that configuration's latest access.
				for (HashSet<String> my_history_raw : conf_history_raw.values()) {
					my_history_raw.add(conf);
				}
				if (history == null) {
					history = new ArrayList<Integer>();
					history.add(getCounterTotal());
					history_raw = new HashSet<String>();
					history_raw.add(conf);
				} else {
					history.add(getCounterTotal());
					history_raw = new HashSet<String>();
					history_raw.add(conf);
				}
				
				conf_history.put(conf, history);
				conf_history_raw.put(conf, history_raw);
				if (info) System.out.println("Added history for " + conf + ", its new size is " + history.size());
				
			} else if (my_strategy.equals(STRATEGY_OFFLINE_2) && pass == 1) {
				
				if (configurations.contains(conf)) {
					// + HIT
					counter_hit++;
					if (info) System.out.println("ACCESS " + conf + " => HIT");	
				} else {
					// MISS
					counter_miss++;
					String conf_to_evict = "NONE";
					if (configurations.size() == slots) {
						conf_to_evict = configurations.peekFirst();
						int conf_to_evict_access = Integer.MIN_VALUE;
						
						if (debug) printPreEvict();
						
						// evict the configuration whose next use is farthest in the future
						for (String my_conf : configurations) {
							int my_next_use = Integer.MAX_VALUE;
							ArrayList<Integer> history = conf_history.get(my_conf);
							if (history == null) {
								System.out.println("IMPOSSIBLE! " + my_conf + " must have been accessed earlier");
							} else {
								for (Integer n : history) {
									if (n > getCounterTotal())
										my_next_use = Math.min(my_next_use, n);
								}
							}
							if (debug) System.out.println(my_conf + " will be accessed at " + my_next_use);
							if (conf_to_evict_access < my_next_use) {
								conf_to_evict = my_conf;
							}
							conf_to_evict_access = Math.max(conf_to_evict_access, my_next_use);
						}
						configurations.remove(conf_to_evict);
						counter_evicted++;
						
						if (debug) printPostEvict(conf_to_evict);
					}
					
					configurations.add(conf);
					if (info) System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				}
				
			} else if (my_strategy.equals(STRATEGY_OFFLINE_2) && pass == 2) {
				
				if (configurations.contains(conf)) {
					// + HIT
					counter_hit++;
					configurations.remove(conf);
					configurations.add(conf);
					if (info) System.out.println("ACCESS " + conf + " => HIT");	
				} else {
					// MISS
					counter_miss++;
					String conf_to_evict = "NONE";
					if (configurations.size() == slots) {
						conf_to_evict = configurations.peekFirst();
						
						for (String my_conf : configurations) {
							if (configurations_to_evict_imm.contains(my_conf)) {
								conf_to_evict = my_conf;
								break;
							}
						}
						configurations.remove(conf_to_evict);
						counter_evicted++;
					}
					
					configurations.add(conf);
					if (info) System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				}	
				
			} else if (my_strategy.equals(STRATEGY_FIFO)) {
				if (configurations.contains(conf)) {
					// HIT
					counter_hit++;
					if (info) System.out.println("ACCESS " + conf + " => HIT");
				} else {
					// MISS
					counter_miss++;
					String conf_to_evict = "NONE";
					if (configurations.size() == slots) {
						if (debug) printPreEvict();
						conf_to_evict = configurations.peekFirst();
						configurations.remove(conf_to_evict); // remove first element
						counter_evicted++;
					}
					configurations.add(conf);
					if (info) System.out.println("ACCESS " + conf + " => MISS, " + conf_to_evict + " evicted");
				}
			} else if (my_strategy.equals(STRATEGY_GAP)) { 
				if (configurations.contains(conf)) {
					// HIT
					counter_hit++;
					if (info) System.out.println("ACCESS " + conf + " [" + configurations.indexOf(conf) + "] => HIT");
					last_hit_index = configurations.indexOf(conf); // indexOf is O(n)
				} else {
					// MISS
					counter_miss++;
					String conf_to_evict = "NONE";
					if (configurations.size() == slots) {
						// The queue is used as a ring: with 8 slots and a last hit at index 7,
						// slot 0 is overwritten in place.
						conf_to_evict = configurations.get((last_hit_index + 1) % slots); // element after the last hit
						counter_evicted++;
					}
					
					if (conf_to_evict.equals("NONE")) {
						configurations.add(conf);
					} else {
						configurations.set((last_hit_index + 1) % slots, conf);
					}
					
					// The pointer moves to the slot just filled, whether the queue was full or
					// not.
					last_hit_index = configurations.indexOf(conf);
					if (info) System.out.println("ACCESS " + conf + " [" + last_hit_index + "] => MISS, " + conf_to_evict + " evicted");
				}
			} 
		}
		// Counted for every push, including immediate repeats and strategy and pass combinations
		// no branch handles; history indices rely on this count.
		counter_total++;
		configuration_latest = conf;
		
	}

	/**
	 * The recorded history and the immediate-eviction list survive a reset so that later passes
	 * can read them.
	 */
	public void reset() {
		counter_total = 0;
		counter_hit   = 0;
		counter_miss  = 0;
		counter_evicted = 0;
		counter_loop_opt = 0;
		configuration_latest = "";
		configurations.clear();
	}
	
	
	public String getStrategy() {
		return this.my_strategy;
	}
	
	
	private void printPreEvict() {
		System.out.println("# START DELETE ONE...");
		System.out.println("Configurations before removing...");
		for (String my_conf : configurations) {
			System.out.println("  " + my_conf);
		}
	}
	
	private void printPostEvict(String conf_to_evict) {
		System.out.println("Element to evict: " + conf_to_evict);
		System.out.println("Configurations after removing...");
		for (String my_conf : configurations) {
			System.out.println("  " + my_conf);
		}
		System.out.println("# END DELETE ONE...");
	}
	
	/**
	 * simple method to print statistics of the machine
	 */
	public void printStatistics() {
		StringBuffer sb = new StringBuffer();
		sb.append("LIMIT;" + getSlots() + "\n");
		sb.append("getCounterTotal;" + getCounterTotal() + "\n");
		sb.append("getCounterHit;" + getCounterHit() + "\n");
		sb.append("getCounterLoopopt;" + getCounterLoopopt() + "\n");
		sb.append("getCounterMiss;" + getCounterMiss() + "\n");
		sb.append("getCounterEvicted;" + getCounterEvicted() + "\n");
		// With no pushes the rates divide zero by zero and print as NaN.
		sb.append("hit rate total;" + ((double) getCounterHit() / getCounterTotal()) + "\n");
		sb.append("hit rate loop_opt;" + ((double) getCounterLoopopt() / getCounterTotal()) + "\n");
		sb.append("hit rate multilayer;" + ((double) (getCounterHit() - getCounterLoopopt()) / getCounterTotal()) + "\n");
		
		String result = sb.toString();
		
		// Every '.' becomes ',' for a decimal comma, including any '.' that is not a decimal
		// point.
		result = result.replace('.', ',');
		
		System.out.println(result);
	}
	
	/**
	 * This method calculates a line that indicates the hit-rate in a visual way
	 * @return a string with length 50 whose leading '#' characters show the hit rate, the rest is '-'
	 */
	public String getHitRateLine() {
		double hit_rate = (double) getCounterHit() / getCounterTotal();
		// The fraction is truncated: a hit rate of 0.37 gives 18.5, so 18 '#' followed by 32 '-'.
		int rate_times_50 = (int) (hit_rate * 50);
		String result = "";
		for (int i=0; i<50; i++) {
			if (i < rate_times_50) {
				result = result + "#";
			} else {
				result = result + "-";
			}
		}
		return result;
	}
	
	public int getCounterTotal() { return counter_total; }
	public int getCounterHit() { return counter_hit; }
	public int getCounterMiss() { return counter_miss; }
	public int getCounterEvicted() { return counter_evicted; }
	public int getCounterLoopopt() { return counter_loop_opt; }
	
	public int getSlots() { return slots; }
	
}
