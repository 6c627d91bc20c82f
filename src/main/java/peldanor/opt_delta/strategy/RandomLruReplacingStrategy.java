package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

/**
 * Each eviction takes the LRU tail with probability limit, otherwise a uniformly random entry.
 */
public class RandomLruReplacingStrategy extends AbstractReplacingStrategy {


	/*
	 * |X| is the rate of times one should use LRU replacing
	 * strategy, i.e. 0.5 is 50% => in average every second time
	 * LRU else random
	 */
	private double limit=0.5;

	public RandomLruReplacingStrategy(double limit, int slots) {
		super(slots);
		this.limit=limit;
	}

	@Override
	protected SimpleConfiguration getEvictionCandidate(int pass) {
		double random = Math.random();
		// Math.random is in [0,1), so limit >= 1 always picks LRU and a negative limit always
		// picks random.
		if(random<=limit){
			//LRU
			return configurations.getLast();
		}
		else{
			//RANDOM
			int index=(int) Math.floor(Math.random()*configurations.size());
			return configurations.get(index);
		}

	}
	public String toString(){
		// The limit is shown in percent: 0.5 prints 50.
		return "RandomLRU_"+(int)Math.round(limit*100)+" "+slots;
	}
	@Override
	protected void handleNoLoopHit(SimpleConfiguration conf, int pass) {
		configurations.remove(conf);
		configurations.addFirst(conf);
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
		// we do not care about loops
	}

}
