/*
 * Keeps configurations in access order in the inherited list. A hit moves the configuration to the
 * end, and a miss appends it after evicting the front entry when full. The front is therefore
 * always the least recently used entry. handleNoLoop returns true on a hit, false on a miss.
 */
package peldanor.strategy;

import peldanor.Configuration;

public final class Lru extends AbstractPredictingStrategy {

    public Lru(int slots, ConfigurationPredictor cp, boolean second_prediction, boolean third_prediction) {
        super(slots,cp,second_prediction,third_prediction);
    }

    @Override
    public String toString() {
        return "LRU";
    }

    @Override
    public boolean handleNoLoop(Configuration conf) {

        if( isHit(conf) ) {

            // remove it
            for(int i=0; i< configurations.size(); i++) {
                Configuration item = configurations.get(i);
                // Matches by first_address. The stored entry is removed and conf itself re-added,
                // so the newer object replaces the old one.
                if(item.first_address == conf.first_address) {
                    configurations.remove(i);
                    break;
                }
            }

            // re-add at the end
            configurations.add(conf);

            if(info)
                System.out.println("ACCESS "+conf+" => HIT");

            return true;
        } else {

            Configuration conf_to_evict = null;

            // do we need to make room?
            if(configurations.size() == slots) {

                // get eviction candidate and remove it
                conf_to_evict = getEvictionCandidate();
                configurations.remove(conf_to_evict);
                counter_evicted++;

            }

            // add to the end of store
            configurations.add(conf);

            if(info)
                System.out.println("ACCESS "+conf+" => MISS, "+conf_to_evict+" evicted");

            return false;
        }
    }


    /**
     * The front of the list is the least recently used entry, because hits and misses both append
     * at the end.
     */
    @Override
    protected Configuration getEvictionCandidate() {

        // there should be always such a candidate
        return configurations.peekFirst();
    }
}
