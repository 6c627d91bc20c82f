/*
 * Keeps up to slots configurations and evicts the one whose k-th most recent access time is
 * oldest, an LRU-K policy. Every hit, loop hit or insertion pushes the current getCounterTotal()
 * value onto the front of that configuration's history list, so histories run newest first.
 * handleNoLoopMiss asks getEvictionCandidate for a victim once the list is full and then drops
 * both the configuration and its history, while resetCounters wipes every history.
 */
package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class LruKReplacingStrategy extends AbstractReplacingStrategy{

	private HashMap<SimpleConfiguration,LinkedList<Integer>> access_history=new HashMap<SimpleConfiguration, LinkedList<Integer>>();

	/**
	 * Position in the history that is compared; k=1 ranks by last access like plain LRU, and k
	 * must be at least 1 for get(k-1) to be a valid index.
	 */
	private int k=1;

	public LruKReplacingStrategy(int slots, int k) {
		super(slots);
		this.k=k;
	}

	@Override
	public void resetCounters(int pass) {
		// The histories belong to the configurations held, which the base class clears.
		access_history.clear();
		super.resetCounters(pass);
	}

	@Override
	public void handleLoopHit(SimpleConfiguration conf, int pass) {

		LinkedList<Integer> my_history=access_history.get(conf);
		if(my_history==null){
			my_history=new LinkedList<Integer>();
		}
		my_history.addFirst(getCounterTotal());

		access_history.put(conf, my_history);

	}

	@Override
	protected SimpleConfiguration getEvictionCandidate(int pass) {

		// evict the configuration whose k-th most recent access is the oldest
		int min_access=Integer.MAX_VALUE;
		SimpleConfiguration to_evict=null;
		for(SimpleConfiguration conf:access_history.keySet()){
			LinkedList<Integer> my_history=access_history.get(conf);
			int access=Integer.MAX_VALUE;

			// Histories are newest first, so index k-1 is the k-th latest access: with k=2 and
			// history [40, 25, 10] the value used is 25.
			if(my_history.size()>=k){
				int conf_last_access=my_history.get(k-1);
				access=Math.min(access, conf_last_access);
			}
			else{
				// fewer than k accesses: use the oldest one known
				int conf_last_access=my_history.get(my_history.size()-1);

				access=Math.min(access, conf_last_access);
			}


			// Ties go to the configuration visited later in HashMap order; since every value is at
			// most MAX_VALUE, the result is null only when no histories exist.
			if(access<=min_access){
				to_evict=conf;
				min_access=access;
			}
		}
		if(to_evict==null){
			System.out.println("error!");
		}

		return to_evict;
	}


	public String toString(){
		return "LRU_"+k+" "+slots;
	}	
	public String getConfigurationsString() {
		Iterator<SimpleConfiguration> i=configurations.iterator();
        if (! i.hasNext())
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (;;) {
        	SimpleConfiguration e = i.next();
            sb.append(e+" "+access_history.get(e));
            if (! i.hasNext())
                return sb.append(']').toString();
            sb.append(", ");
        }

	}

	@Override
	protected void handleNoLoopHit(SimpleConfiguration conf, int pass) {
		configurations.remove(conf);
		configurations.addFirst(conf);
		LinkedList<Integer> my_history=access_history.get(conf);
		if(my_history==null){
			my_history=new LinkedList<Integer>();
		}
		my_history.addFirst(getCounterTotal());
		access_history.put(conf, my_history);

	}

	@Override
	protected SimpleConfiguration handleNoLoopMiss(SimpleConfiguration conf, int pass) {
		SimpleConfiguration to_evict=null;

		// Evicts once the list already holds slots entries, before the new one is added, so its
		// size stays at most slots.
		if(configurations.size()>slots-1){
			to_evict=getEvictionCandidate(pass);
			configurations.remove(to_evict);
			counter_evicted++;
			access_history.remove(to_evict);
		}

		configurations.addFirst(conf);
		LinkedList<Integer> my_history=access_history.get(conf);
		if(my_history==null){
			my_history=new LinkedList<Integer>();
		}
		my_history.addFirst(getCounterTotal());
		access_history.put(conf, my_history);



		return to_evict;
	}

}
