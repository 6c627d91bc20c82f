/*
 * Evicts a uniformly random configuration once slots entries are held; hits leave the list order
 * unchanged, so position carries no recency.
 */
package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

public class RandomReplacingStrategy extends AbstractReplacingStrategy {

	/**
	 * Counts instances created across the class; each constructor copies the current count into
	 * my_instance before incrementing it.
	 */
	private static int instance=0;	
	private int my_instance=0;

	public RandomReplacingStrategy(int slots, boolean visualizing) {
		super(slots, visualizing);
		my_instance=instance;
		instance++;
	}

	@Override
	protected SimpleConfiguration getEvictionCandidate(int pass) {
		// The floor of a value in [0,1) times size gives an index from 0 to size-1; with 4 entries
		// and 0.8 it picks index 3.
		int index=(int) Math.floor(Math.random()*configurations.size());
		return configurations.get(index);
	}
	public String toString(){
		return "RANDOM "+slots;
	}
	@Override
	protected void handleNoLoopHit(SimpleConfiguration conf, int pass) {
		// hits do not change the order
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

		return to_evict;
	}
	@Override
	protected void handleLoopHit(SimpleConfiguration conf, int pass) {
		// loops are ignored
	}

}
