package peldanor.strategy;

import peldanor.Configuration;

/**
 * Evicts in insertion order. A hit leaves the order unchanged.
 */
public final class Fifo extends AbstractPredictingStrategy {

    public Fifo(int slots, ConfigurationPredictor cp) {
        super(slots,cp,false,false);

    }

    @Override
    public String toString() {
        return "FIFO";
    }

    @Override
    public boolean handleNoLoop(Configuration conf) {

        if( isHit(conf) ) {

            if(info)
                System.out.println("ACCESS " + conf + " => HIT");

            return true;
        } else {

            Configuration conf_to_evict = null;

            // do we need to evict something?
            if(configurations.size() == slots) {

                // get eviction candidate and remove it
                conf_to_evict = getEvictionCandidate();
                configurations.remove(conf_to_evict);
                counter_evicted++;
            }

            // whatever happens we will add to the cache now
            configurations.add(conf);

            if(info)
                System.out.println("ACCESS " + conf + " => MISS, "+conf_to_evict+" evicted");

            return false;
        }
    }

    @Override
    protected Configuration getEvictionCandidate() {

        // there should be always such a candidate
        return configurations.peekFirst();
    }

}
