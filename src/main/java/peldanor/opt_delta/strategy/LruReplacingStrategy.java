package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

public class LruReplacingStrategy extends AbstractReplacingStrategy{


	public LruReplacingStrategy(int slots, boolean visualizing) {
		super(slots, visualizing);
	}


	@Override
	protected SimpleConfiguration getEvictionCandidate(int pass) {
		// The head is the most recently used entry, so the tail is the least recently used one.
		return configurations.getLast();
	}

	public String toString(){
		return "LRU "+slots;
	}


	@Override
	protected void handleNoLoopHit(SimpleConfiguration conf, int pass) {
		//If it is a Hit, use it and make it 0 in the queue(priority list)
		configurations.remove(conf);
		configurations.addFirst(conf);
	}


	@Override
	protected SimpleConfiguration handleNoLoopMiss(SimpleConfiguration conf, int pass) {
		SimpleConfiguration to_evict=null;
		//If it is a miss, add it to the queue
		//and remove one if it is full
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
