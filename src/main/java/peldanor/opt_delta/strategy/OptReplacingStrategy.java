/*
 * Implements Belady's optimal replacement from recorded access times. In pass 1 every access
 * appends the current getCounterTotal() to that configuration's conf_history, and eviction falls
 * back to LRU from the list tail; in any later pass getEvictionCandidate evicts the configuration
 * whose next recorded use lies furthest ahead, assuming that pass sees the same accesses at the
 * same counter values. Hits move a configuration to the front, and misses evict only once slots
 * entries are held.
 */
package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class OptReplacingStrategy extends AbstractReplacingStrategy{
	
	private Hashtable<SimpleConfiguration, ArrayList<Integer>> conf_history=new Hashtable<SimpleConfiguration, ArrayList<Integer>>();

	public OptReplacingStrategy(int slots, boolean visualizing) {
		//Because OPT uses extra information,
		//it is run in two passes to gather this information
		super(slots, 2, visualizing);
	}


	@Override
	protected SimpleConfiguration getEvictionCandidate(int pass) {
		// the first pass only gathers the access history
		if(pass==1){
			return configurations.getLast();
		}

		SimpleConfiguration conf_to_evict=configurations.peekFirst();
		int conf_to_evict_access=Integer.MIN_VALUE;
		for(SimpleConfiguration my_conf:configurations){
			int my_next_use=Integer.MAX_VALUE;
			ArrayList<Integer> history=conf_history.get(my_conf);
			if(history==null){
				System.out.println("IMPOSSIBLE! "+my_conf+" must have been accessed earlier:"+conf_history);
			}
			else{
				//here "BINARY SEARCH" is probably the
				//optimum because the times are ordered
				int search_result=Collections.binarySearch(history, getCounterTotal());
				//index if the key is in the list,
				//else (-(insertion point) - 1)
				int next_access=search_result;
				// Times are appended in call order, so the search assumes getCounterTotal() never
				// decreases; it yields the first recorded time at or after now: with history [3,
				// 8, 15] and counter 9 it returns -3, giving index 2 and time 15, while at counter
				// 20 the index is 3, equal to the list size, so the use becomes MAX_VALUE.
				if(search_result<0){
					next_access=next_access*-1-1;
				}
				//(the index of the next hit!)
				
				//it is not in history
				if(next_access==history.size()){
					next_access=Integer.MAX_VALUE;
				}
				else{
					next_access=history.get(next_access);
				}
				
				my_next_use=next_access;
			}
			if(info)System.out.println(my_conf+" will be accessed at "+my_next_use+" after "+getCounterTotal());
			// Strict comparison keeps the earliest configuration in list order among equal next
			// uses; a MAX_VALUE entry, never used again, beats any finite time.
			if(conf_to_evict_access<my_next_use){
				conf_to_evict=my_conf;
			}
			conf_to_evict_access=Math.max(conf_to_evict_access, my_next_use);
		}

		return conf_to_evict;
	}

	@Override
	public String toString() {
		return "OPT "+slots;
	}
	@Override
	public void reset(int pass){
		conf_history.clear();
		super.reset(pass);
	}

	@Override
	protected void handleLoopHit(SimpleConfiguration conf, int pass) {
		if(pass==1){
			addToAccessHistory(conf);
		}
	}

	@Override
	protected void handleNoLoopHit(SimpleConfiguration conf, int pass) {
		configurations.remove(conf);
		configurations.addFirst(conf);				
		if(pass==1)addToAccessHistory(conf);

	}


	@Override
	protected SimpleConfiguration handleNoLoopMiss(SimpleConfiguration conf, int pass) {

		SimpleConfiguration to_evict=null;

		if(configurations.size()>slots-1){
			to_evict=getEvictionCandidate(pass);
			configurations.remove(to_evict);
			counter_evicted++;
		}

		configurations.addFirst(conf);
		if(pass==1){
			addToAccessHistory(conf);
		}

		return to_evict;
	}




	private void addToAccessHistory(SimpleConfiguration conf){
		ArrayList<Integer> history=conf_history.get(conf);
		if(history==null){
			history=new ArrayList<Integer>();
		}
		history.add(getCounterTotal());

		conf_history.put(conf, history);
		if(info)System.out.println("Changed history for "+conf+", its new size is ");
		if(info)System.out.println(history.size()+"/"+conf_history.size()+" => "+conf_history);
	}


}
