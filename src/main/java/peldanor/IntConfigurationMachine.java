/*
 * Simulates a cache with a fixed number of slots holding integer configurations, and counts hits,
 * misses and evictions under the strategy chosen at construction. Each push either hits, or misses
 * and inserts (evicting one entry when full), and then advances counter_total, which also serves
 * as the index of that access. The offline strategies expect the same access sequence to be
 * replayed in passes. Pass 0 runs LRU while recording each configuration's access indices, reset
 * clears the cache and counters but keeps that history, and pass 1 or pass 2 then chooses victims
 * by looking ahead in it. Pass 2 also relies on populateConfsToEvictImm having been called first.
 */
package peldanor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Supports all hardware configuration replacement strategies
 */
public class IntConfigurationMachine {
	public static String STRATEGY_LRU = "LRU";
	public static String STRATEGY_FIFO = "FIFO";
	public static String STRATEGY_GAP = "GAP";
	public static String STRATEGY_OFFLINE_1 = "OFFLINE";
	public static String STRATEGY_OFFLINE_2 = "OFFLINE_2";

	/** strategy*/
	private String my_strategy = STRATEGY_LRU;

	/**
	 * Cached configurations, never more than slots of them once full. LRU-style branches move a
	 * hit to the tail and evict from the head. FIFO never reorders, so its head is the oldest
	 * insertion. GAP treats list positions as fixed slots.
	 */
	private LinkedList<Integer> configurations = new LinkedList<Integer>();

	/** Only evict a config from this set for OFFLINE set*/
	private LinkedList<Integer> configurations_to_evict_imm = new LinkedList<Integer>();

	/** latest config*/
	Integer configuration_latest=null;

	private int slots = 8;

	/** Total number of accesses*/
	private int counter_total=0;

	/** Number of hits*/
	private int counter_hit=0;

	/** Number of misses*/
	private int counter_miss=0;

	/** Number of evictions*/
	private int counter_evicted=0;

	/** Number of loop optimization hits*/
	private int counter_loop_opt=0;

	/** configuration history*/
	private Hashtable<Integer,ArrayList<Integer>> conf_history = new Hashtable<Integer,ArrayList<Integer>>();
	/**
	 * For each configuration, holds the distinct configurations pushed since its own latest
	 * access, plus itself. Only OFFLINE_2 pass 0 fills it.
	 */
	private Hashtable<Integer,HashSet<Integer>> conf_history_raw = new Hashtable<Integer,HashSet<Integer>>();
	private int limit = 0;


	/**
	 * Rebuilds the immediate-eviction list from the pass-0 histories. A configuration is listed if
	 * it was accessed once, or if its averaged access gap is above limit. Entries already in the
	 * list before the call are dropped first.
	 */
	public void populateConfsToEvictImm(int limit) {
		int[] data = new int[500];
		int data_max_index=0;

		int[] data_cumm = new int[500];

		configurations_to_evict_imm.clear();
		for (Integer conf: conf_history.keySet()) {
			ArrayList<Integer> history = conf_history.get(conf);

			// If there is no next usage ==> could be removed/evicted immediately
			if (history.size()==1) {
				configurations_to_evict_imm.add(conf);
				continue;
			}



			// Calculate avg. "history length"
			long sum = 0;
			for (int i=1; i < history.size(); i++) {
				sum += history.get(i)-history.get(i-1);
			}

			// The gap sum is divided by the number of accesses, not the number of gaps. For
			// example, history [2,10,20] gives gaps 8 and 10, a sum of 18, and 18/3 = 6.
			int avg = (int)(sum/history.size());

			// The histogram bucket is clamped to 499, so very large averages all fall into the
			// last bucket.
			data[Math.min(avg,data.length-1)]+=1;
			data_max_index = Math.max(Math.min(avg, data.length-1), data.length);

			if (avg > limit) {
				configurations_to_evict_imm.add(conf);
			}
		}

		for (int i = 0; i< data.length; i++) {
			for (int j=0; j <= i; j++) {
				data_cumm[j]+=data[i];
			}
		}
		this.limit = limit;
	}

	public IntConfigurationMachine(int poolsize, String strategy) {
		this.slots = poolsize;
		this.my_strategy = strategy;
	}

	// For STRATEGY_GAP store the last hit index
	int last_hit_index=0;

	/**
	 * Push a config to the cache. Manages counters internally
	 *
	 * @param conf
	 * @param insncount
	 * @param pass selects the phase of the offline strategies
	 * @param log_level
	 */
	public void push(Integer conf, int insncount, int pass, int log_level) {
		// Quick hits with loop optimization
		if (!configurations.isEmpty()) {
			// The list is non-empty only after at least one push, and every push sets
			// configuration_latest, so it is not null here. A repeat of the previous access counts
			// as a hit and returns early, leaving the list order and the history unchanged.
			if (configuration_latest.equals(conf)) {
				counter_loop_opt+=1;
				counter_hit+=1;

				counter_total+=1;
				configuration_latest = conf;
				return;
			}
		}

		boolean debug = log_level >=2;
		boolean info = log_level >=1;

		// Pass 0 of OFFLINE behaves exactly like LRU, and it also records when each configuration
		// was accessed.
		if (my_strategy.equals(STRATEGY_LRU) || (my_strategy.equals(STRATEGY_OFFLINE_1) && pass==0)) {
			// Acess conf
			// Does it already exist?
			if (configurations.contains(conf)) {
				counter_hit+=1;
				configurations.remove(conf);
				configurations.addLast(conf);

				if (info) System.out.println("ACCESS "+conf+" => HIT");

			} else {
				counter_miss+=1;


				Integer conf_to_evict=null;
				// Full: the head is the least recently used entry, because hits are moved to the
				// tail.
				if (configurations.size()==slots) {
					conf_to_evict = configurations.peekFirst();

					configurations.remove(conf_to_evict);
					counter_evicted+=1;
				}
				configurations.addLast(conf);
				if (info) System.out.println("ACCESS "+conf+" => MISS, "+conf_to_evict+" evicted");

			}
			// Add this access for history info
			ArrayList<Integer> history = conf_history.get(conf);
			if (history==null) {
				history = new ArrayList<Integer>();
			}
			// The value stored is counter_total before this access increments it. So the k-th push
			// (counting from 0) is recorded as k, matching what getCounterTotal returns at the
			// same push in a later pass.
			history.add(getCounterTotal());
			conf_history.put(conf, history);
			if (info) System.out.println("Added history for "+conf+", its new size is "+history.size());



		} else if (my_strategy.equals(STRATEGY_OFFLINE_1) && pass==1) {
			// Acess conf
			// Does it already exist?
			if (configurations.contains(conf)) {
				counter_hit+=1;

				if (info) System.out.println("ACCESS "+conf+" => HIT");

			} else {
				counter_miss+=1;


				Integer conf_to_evict=null;
				if (configurations.size()==slots) {
					conf_to_evict = configurations.peekFirst();

					if (debug) printPreEvict();

					// Look-ahead eviction picks the cached configuration whose next recorded use
					// lies furthest in the future. A configuration with no future use keeps
					// MAX_VALUE, so it is preferred.
					int conf_to_evict_access = Integer.MIN_VALUE;
					for (Integer my_conf: configurations) {
						int my_next_use= Integer.MAX_VALUE;

						ArrayList<Integer> history = conf_history.get(my_conf);
						if (history==null) {
							System.out.println("IMPOSSIBLE! "+my_conf+" must have been accessed earlier");

						} else {
							for (Integer n: history) {
								// Only indices after the current access count. For example, at
								// access 7 with history [3,7,12,19], the next use is 12.
								if (n > getCounterTotal()) {
									// Check if this is the next use
									my_next_use = Math.min(my_next_use, n);
								}
							}
						}
						if (debug) System.out.println(my_conf + " will be accessed at "+ my_next_use);

						// Now update global info
						if (conf_to_evict_access < my_next_use) {
							conf_to_evict = my_conf;
						}
						conf_to_evict_access = Math.max(conf_to_evict_access, my_next_use);

					}

					configurations.remove(conf_to_evict);
					counter_evicted+=1;

					if (debug) printPostEvict(conf_to_evict);
				}
				configurations.addLast(conf);
				if (info) System.out.println("ACCESS "+conf+" => MISS, "+conf_to_evict+" evicted");

			}


		} else if (my_strategy.equals(STRATEGY_OFFLINE_1) && pass==2) {
			// Acess conf
			// Does it already exist?
			if (configurations.contains(conf)) {
				counter_hit+=1;


				configurations.remove(conf);
				configurations.addLast(conf);


				if (info) System.out.println("ACCESS "+conf+" => HIT");

			} else {
				counter_miss+=1;


				Integer conf_to_evict=null;
				if (configurations.size()==slots) {
					// If no cached configuration is in the immediate-eviction list, the head is
					// evicted, which is the least recently used entry since hits are moved to the
					// tail.
					conf_to_evict = configurations.peekFirst();

					// Find first configuration to be evicted immediately
					for (Integer my_conf: configurations) {
						// The scan runs from head to tail, so among listed configurations the
						// least recently used one is evicted.
						if (configurations_to_evict_imm.contains(my_conf)) {
							conf_to_evict = my_conf;
							break;

						}
					}


					configurations.remove(conf_to_evict);
					counter_evicted+=1;
				}
				configurations.addLast(conf);
				if (info) System.out.println("ACCESS "+conf+" => MISS, "+conf_to_evict+" evicted");

			}


		} else if (my_strategy.equals(STRATEGY_OFFLINE_2) && pass==0) {
			// Acess conf


			// Does it already exist?
			if (configurations.contains(conf)) {
				configurations.remove(conf);
				configurations.addLast(conf);

				counter_hit+=1;
				if (info) System.out.println("ACCESS "+conf+" => HIT");


			} else {
				counter_miss+=1;

				Integer conf_to_evict=null;
				if (configurations.size()==slots) {
					conf_to_evict = configurations.peekFirst();


					configurations.remove(conf_to_evict);
					counter_evicted+=1;
				}
				configurations.addLast(conf);
				if (info) System.out.println("ACCESS "+conf+" => MISS, "+conf_to_evict+" evicted");

			}

			// Add this access for history info
			ArrayList<Integer> history = conf_history.get(conf);
			HashSet<Integer> history_raw = conf_history_raw.get(conf);

			// Record this access in every raw history
			for (HashSet<Integer> my_history_raw: conf_history_raw.values()) {
				my_history_raw.add(conf);
			}

			if (history==null) {
				history = new ArrayList<Integer>();

				// First access of this configuration
				history.add(getCounterTotal());

				// Both branches start a fresh set containing only this configuration, because its
				// "since last access" window begins now.
				history_raw = new HashSet<Integer>();
				history_raw.add(conf);

			} else {
				history.add(getCounterTotal());

				history_raw = new HashSet<Integer>();
				history_raw.add(conf);

			}

			conf_history.put(conf, history);
			conf_history_raw.put(conf, history_raw);

			if (info) System.out.println("Added history for "+conf+", its new size is "+history.size());






		} else if (my_strategy.equals(STRATEGY_OFFLINE_2) && pass==1) {
			// Acess conf
			// Does it already exist?
			if (configurations.contains(conf)) {
				counter_hit+=1;

				if (info) System.out.println("ACCESS "+conf+" => HIT");

			} else {
				counter_miss+=1;


				Integer conf_to_evict=null;
				if (configurations.size()==slots) {
					conf_to_evict = configurations.peekFirst();

					if (debug) printPreEvict();

					// Same furthest-next-use choice as OFFLINE pass 1, using the indices recorded
					// in OFFLINE_2 pass 0.
					int conf_to_evict_access = Integer.MIN_VALUE;
					for (Integer my_conf: configurations) {
						int my_next_use= Integer.MAX_VALUE;

						ArrayList<Integer> history = conf_history.get(my_conf);
						if (history==null) {
							System.out.println("IMPOSSIBLE! "+my_conf+" must have been accessed earlier");

						} else {
							for (Integer n: history) {
								if (n > getCounterTotal()) {
									// Check if this is the next use
									my_next_use = Math.min(my_next_use, n);
								}
							}
						}
						if (debug) System.out.println(my_conf + " will be accessed at "+ my_next_use);

						// Now update global info
						if (conf_to_evict_access < my_next_use) {
							conf_to_evict = my_conf;
						}
						conf_to_evict_access = Math.max(conf_to_evict_access, my_next_use);

					}

					configurations.remove(conf_to_evict);
					counter_evicted+=1;

					if (debug) printPostEvict(conf_to_evict);
				}
				configurations.addLast(conf);
				if (info) System.out.println("ACCESS "+conf+" => MISS, "+conf_to_evict+" evicted");

			}

		} else if (my_strategy.equals(STRATEGY_OFFLINE_2) && pass==2) {
			// Acess conf
			// Does it already exist?
			if (configurations.contains(conf)) {
				counter_hit+=1;

				configurations.remove(conf);
				configurations.addLast(conf);

				if (info) System.out.println("ACCESS "+conf+" => HIT");

			} else {
				counter_miss+=1;


				Integer conf_to_evict=null;
				if (configurations.size()==slots) {
					// Same selection as OFFLINE pass 2: the least recently used listed
					// configuration, otherwise the head.
					conf_to_evict = configurations.peekFirst();

					// Find first configuration to be evicted immediately
					for (Integer my_conf: configurations) {
						if (configurations_to_evict_imm.contains(my_conf)) {
							conf_to_evict = my_conf;
							break;

						}
					}

					configurations.remove(conf_to_evict);
					counter_evicted+=1;
				}
				configurations.addLast(conf);
				if (info) System.out.println("ACCESS "+conf+" => MISS, "+conf_to_evict+" evicted");

			}


		} else if (my_strategy.equals(STRATEGY_FIFO)) {

			// Acess conf
			// Does it already exist?
			if (configurations.contains(conf)) {
				counter_hit+=1;
				if (info) System.out.println("ACCESS "+conf+" => HIT");

			} else {
				counter_miss+=1;


				Integer conf_to_evict=null;
				// Hits never reorder, so peekFirst is the configuration inserted longest ago.
				if (configurations.size()==slots) {
					if (debug) printPreEvict();

					conf_to_evict = configurations.peekFirst();
					configurations.remove(conf_to_evict);
					counter_evicted+=1;
				}
				configurations.addLast(conf);
				if (info) System.out.println("ACCESS "+conf+" => MISS, "+conf_to_evict+" evicted");

			}


		} else if (my_strategy.equals(STRATEGY_GAP)) {

			// Acess conf
			// Does it already exist?
			if (configurations.contains(conf)) {
				counter_hit+=1;
				if (info) System.out.println("ACCESS "+conf+" "+"["+configurations.indexOf(conf)+"]"+" => HIT");

				// A hit only updates the slot pointer; no entry moves.
				last_hit_index = configurations.indexOf(conf);

			} else {
				counter_miss+=1;


				Integer conf_to_evict=null;
				if (configurations.size()==slots) {
					// The victim is the slot just after the last hit, wrapping around because a
					// full list has exactly slots entries. For example, with 4 slots and
					// last_hit_index 3, slot 0 is replaced.
					conf_to_evict = configurations.get((last_hit_index+1) % slots);
					counter_evicted+=1;
				}
				// Not full yet: append instead of replacing the slot after the last hit
				if (conf_to_evict == null) {
					configurations.add(conf);
				} else {
					// The victim is overwritten in place, so every other configuration keeps its
					// index.
					configurations.set((last_hit_index+1) % slots, conf);
				}
				// After an append or a set, this is the slot just filled, so the next miss targets
				// the slot after it.
				last_hit_index = configurations.indexOf(conf);
				if (info) System.out.println("ACCESS "+conf+" "+"["+(last_hit_index)+"]"+" => MISS, "+conf_to_evict+" evicted");

			}







		}

		// Reached by every branch, including a strategy or pass that matches no case. Such a push
		// is then counted in the total but as neither a hit nor a miss.
		counter_total+=1;
		configuration_latest = conf;
	}


	/**
	 * conf_history, conf_history_raw and the immediate-eviction list survive a reset, which is
	 * what lets a later pass read what pass 0 recorded.
	 */
	public void reset() {
		counter_total=0;
		counter_hit=0;
		counter_miss=0;
		counter_evicted=0;
		counter_loop_opt=0;

		configuration_latest=null;

		configurations.clear();
	}

	public String getStrategy() {
		return my_strategy;
	}

	private void printPreEvict() {
		System.out.println("# START DELETE ONE...");
		System.out.println("Configurations before removing...");
		for (Integer my_conf: configurations) {
			System.out.println("  "+my_conf);
		}
	}
	private void printPostEvict(Integer conf_to_evict) {
		System.out.println("Element to evict: "+conf_to_evict);
		System.out.println("Configurations after removing...");
		for (Integer my_conf: configurations) {
			System.out.println("  "+my_conf);
		}
		System.out.println("# END DELETE ONE...");
	}

public void printStatistics() {
		StringBuffer sb = new StringBuffer();
		sb.append("LIMIT;"+getSlots()+"\n");

		sb.append("getCounterTotal;"+getCounterTotal()+"\n");
		sb.append("getCounterHit;"+getCounterHit()+"\n");
		sb.append("getCounterLoopopt;"+getCounterLoopopt()+"\n");
		sb.append("getCounterMiss;"+getCounterMiss()+"\n");
		sb.append("getCounterEvicted;"+getCounterEvicted()+"\n");

		// Uses double division, so a machine with zero accesses prints NaN instead of throwing.
		sb.append("hit rate total;"+((double)getCounterHit()/(double)getCounterTotal())+"\n");
		sb.append("hit rate loop_opt;"+((double)getCounterLoopopt()/(double)getCounterTotal())+"\n");
		// Hits that were not repeats of the previous access, as a share of all accesses.
		sb.append("hit rate multilayer;"+((double)(getCounterHit()-getCounterLoopopt())/(double)getCounterTotal())+"\n");

		String result = sb.toString();
		// Every dot in the report becomes a comma, turning decimal points into decimal commas.
		result = result.replace('.', ',');
		System.out.println(result);


}

public String getHitRateLine() {
	double hit_rate = (double)getCounterHit()/(double)getCounterTotal();
	// Truncates toward zero. For example, a rate of 0.37 gives 18 '#' followed by 32 '-'. With no
	// accesses the rate is NaN, which casts to 0, so the bar is all '-'.
	int rate_times_50 = (int)(hit_rate*50);

	String result = "";
	for (int i=0; i < 50; i++) {
		if (i < rate_times_50) {
			result += "#";
		} else {
			result += "-";
		}
	}

	return result;
}

	/**
	 * @return the counter_total
	 */
	public int getCounterTotal() {
		return counter_total;
	}
	/**
	 * @return the counter_hit
	 */
	public int getCounterHit() {
		return counter_hit;
	}
	/**
	 * @return the counter_miss
	 */
	public int getCounterMiss() {
		return counter_miss;
	}
	/**
	 * @return the counter_evicted
	 */
	public int getCounterEvicted() {
		return counter_evicted;
	}
	/**
	 * @return the counter_loop_opt
	 */
	public int getCounterLoopopt() {
		return counter_loop_opt;
	}
	/**
	 * @return the slots
	 */
	public int getSlots() {
		return slots;
	}

}
