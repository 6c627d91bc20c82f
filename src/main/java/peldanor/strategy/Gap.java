package peldanor.strategy;

import peldanor.Configuration;

/**
 * On a miss, overwrites the slot just after the last hit, wrapping around. Positions stay fixed
 * once the list is full.
 */
public class Gap extends AbstractPredictingStrategy {

    private int last_hit_index = 0;

    public Gap(int slots, ConfigurationPredictor cp) {
        super(slots,cp,false,false);
    }

    @Override
    public boolean handleNoLoop(Configuration conf) {

        if( isHit(conf) ) {

            // walk list find conf
            for(int i=0; i< configurations.size(); i++) {
                Configuration item = configurations.get(i);
                // Configurations are matched by first_address.
                if(item.first_address == conf.first_address) {
                    last_hit_index = i;
                    break;
                }
            }

            if(info)
                System.out.println("ACCESS "+conf+" ["+last_hit_index+"] => HIT");

            return true;
        } else {

            Configuration conf_to_evict = null;

            // do we need to evict something?
            if(configurations.size() == slots) {
                // get eviction candidate, it gets overwritten below
                conf_to_evict = getEvictionCandidate();
                // The candidate is not removed. Its slot is overwritten below, so the other
                // positions keep their order.
                counter_evicted++;
            }

            // whatever happens we will add to the cache now
            // we will insert right after the one that was hit last
            if (conf_to_evict == null)
                configurations.add(conf);
            else
                configurations.set((last_hit_index + 1) % slots, conf);

            // The new entry counts as the last hit, so consecutive misses fill consecutive slots.
            // For example, with 4 slots and a last hit at 2, a miss writes slot 3 and the next
            // miss writes slot 0.
            last_hit_index = configurations.indexOf(conf);

            if(info)
                System.out.println("ACCESS "+conf+" => MISS, "+conf_to_evict+" evicted");

            return false;
        }
    }

    @Override
    public String toString() {
        return "GAP";
    }

    @Override
    protected Configuration getEvictionCandidate() {

        // delete the one following the last hit index
        return configurations.get((last_hit_index + 1) % configurations.size());
    }
}
