/*
 * Drives a slot-limited cache of configurations keyed by first address, counting hits, misses and
 * instruction totals, and prefetches the targets a ConfigurationPredictor names. Each handle call
 * treats a repeat of the latest configuration as a loop hit, else defers to the subclass through
 * handleNoLoop, then files the access by which prediction from the previous call it matched. It
 * then feeds the access to the predictor, queries up to three targets and prefetches each missing
 * one over the subclass's eviction candidate. The predictions are kept for the next call.
 * Subclasses supply handleNoLoop, getEvictionCandidate and toString.
 */
package peldanor.strategy;

import peldanor.Configuration;

import java.util.LinkedList;

public abstract class AbstractPredictingStrategy {
    
    /**
     * Cached configurations; prefetched entries are placeholders that carry only the predicted
     * first address.
     */
    protected LinkedList<Configuration> configurations = new LinkedList<Configuration>();
    protected LinkedList<Configuration> history = new LinkedList<Configuration>();
    /**
     * The configuration of the previous handle call, null after reset; a repeat of its first
     * address is a loop-opt hit.
     */
    protected Configuration configuration_latest = null;
    protected int slots = 8;
    /**
     * Loop-opt hits also count as layer hits, and their instructions land in both
     * counter_insns_loop_opt and counter_insns_hit.
     */
    protected int counter_total=0, counter_layer_hit=0, counter_insns_hit=0, counter_layer_miss=0, counter_insns_miss=0, counter_evicted=0, counter_loopopt_hit=0, counter_insns_loop_opt=0;
    /**
     * Each access lands in exactly one of eight cells: which prediction it matched (one, two,
     * three or none), crossed with layer hit or miss.
     */
    private int counter_prediction_hit_one_layer_hit=0, counter_prediction_hit_one_layer_miss=0, counter_prediction_hit_two_layer_hit=0, counter_prediction_hit_two_layer_miss=0;
    private int counter_prediction_hit_three_layer_hit=0, counter_prediction_hit_three_layer_miss=0;
    private int counter_prediction_miss_layer_hit=0, counter_prediction_miss_layer_miss=0;
    /**
     * Per prediction level: prefetch done, skipped because the predictor gave 0, or skipped
     * because the target was already cached.
     */
    private int counter_prefetch_1_done=0, counter_prefetch_1_skipped_notarget=0, counter_prefetch_1_skipped_hit=0;
    private int counter_prefetch_2_done=0, counter_prefetch_2_skipped_notarget=0, counter_prefetch_2_skipped_hit=0;
    private int counter_prefetch_3_done=0, counter_prefetch_3_skipped_notarget=0, counter_prefetch_3_skipped_hit=0;
    
    protected boolean debug = false;
    protected boolean info = false;
    
    
    /**
     * Accepted by setDebugLevel.
     */
    public final static int LEVEL_NONE = 0, LEVEL_DEBUG = 1, LEVEL_INFO = 2;
    
    private ConfigurationPredictor my_predictor = null;
    /**
     * These switch on the second and third queries, which run only under the further conditions
     * checked in handle.
     */
    private boolean do_second_prediction = false;
    private boolean do_third_prediction = false;
    
    /**
     * Targets predicted on the previous handle call, 0 when there were none; compared with the
     * next access's first address.
     */
    protected int last_predicted_value_one = 0, last_predicted_value_two = 0, last_predicted_value_three = 0;
    
    
    protected AbstractPredictingStrategy(int slots, ConfigurationPredictor predictor, boolean do_second_prediction, boolean do_third_prediction) {
        this.slots = slots;
        this.my_predictor = predictor;
        this.do_second_prediction = do_second_prediction;
        this.do_third_prediction = do_third_prediction;
    }
    
    public ConfigurationPredictor getPredictor() {
        return my_predictor;
    }
    

    /**
     * DEBUG turns on both flags, INFO only info, and NONE neither; any other value leaves the
     * flags as they were.
     */
    public void setDebugLevel(int level) {
        if(level==LEVEL_NONE) {
            debug = false;
            info = false;
        }
        if(level==LEVEL_DEBUG) {
            debug = true;
            info = true;
        }
        if(level==LEVEL_INFO) {
            debug = false;
            info = true;
        }
    }

    
    /**
     * Processes one access and returns the first predicted target, or 0 if the predictor gave
     * none. The prediction checks must come first, because the fields still hold the previous
     * call's predictions and are overwritten below.
     */
    public int handle(Configuration conf) {
        boolean layer_hit = false;
        
        //is last prediction one a hit?
        boolean prediction_hit_one = (conf.first_address == last_predicted_value_one);
        //is second prediction a hit?
        boolean prediction_hit_two = (conf.first_address == last_predicted_value_two);
        //is third prediction a hit?
        boolean prediction_hit_three = (conf.first_address == last_predicted_value_three);


        // An access with the same first address as the previous one is a hit without asking the
        // subclass.
        if (!configurations.isEmpty() && configuration_latest.first_address == conf.first_address) {
            counter_loopopt_hit++;
            counter_insns_loop_opt += conf.delta_insns;
            layer_hit = true;
            if (info) System.out.println("ACCESS " + conf + " => HIT LoopOpt");
        } else {
            // The subclass decides hit or miss and updates its own state.
            layer_hit = handleNoLoop(conf);
        }

        counter_total++;
        // Recorded before predicting, so the next call's loop-opt check sees this access.
        configuration_latest = conf;
        
        
        //count prediction hits / misses
        if(prediction_hit_one) {
            // The first matching level decides the cell, so an address predicted at levels one and
            // two counts once, as level one.
            if(layer_hit) {
                counter_prediction_hit_one_layer_hit++;
            } else {
                counter_prediction_hit_one_layer_miss++;
            }
        } else if(prediction_hit_two) {
            if(layer_hit) {
                counter_prediction_hit_two_layer_hit++;
            } else {
                counter_prediction_hit_two_layer_miss++;
            }
        } else if(prediction_hit_three) {
            if(layer_hit) {
                counter_prediction_hit_three_layer_hit++;
            } else {
                counter_prediction_hit_three_layer_miss++;
            }
        } else {
            if(layer_hit) {
                counter_prediction_miss_layer_hit++;
            } else {
                counter_prediction_miss_layer_miss++;
            }
        }

        //count hit and miss
        if (layer_hit) {
            counter_layer_hit++;
            counter_insns_hit += conf.delta_insns;
        } else {
            counter_layer_miss++;
            counter_insns_miss += conf.delta_insns;
        }


        //prediction part
        
        int next_conf_1 = 0, next_conf_2 = 0, next_conf_3 = 0;
        boolean prefetch_done_1 = false, prefetch_done_2 = false, prefetch_done_3 = false;
        
        
        //do visiting and sync
        my_predictor.visitedConfiguration(conf);
        
        //query for next branch and use visit algorithm for memory (history, profile save)
        next_conf_1 = my_predictor.query(0);
        // Levels two and three are cleared on each call, so a stale target cannot match the next
        // access when those queries are skipped.
        last_predicted_value_one = next_conf_1;
        last_predicted_value_two = 0;
        last_predicted_value_three = 0;
        
        //check null
        if(next_conf_1 != 0) {
            
            //preform prefetch
            prefetch_done_1 = doPrefetch(next_conf_1);
            // doPrefetch returns false when the target is already cached, which is counted as
            // skipped_hit.
            if(prefetch_done_1) {
                counter_prefetch_1_done++;
            } else {
                counter_prefetch_1_skipped_hit++;
            }
        } else {
            if (info) System.out.println("PREFETCH ONE not possible (null)");
            counter_prefetch_1_skipped_notarget++;
        }
        
        //query for next branch and use visit algorithm for memory (history, profile save)
        if(next_conf_1 != 0 && !prefetch_done_1 && do_second_prediction) {
            // Reached only when the option is on and level one named a target that was already
            // cached; a 0 first target skips levels two and three.
            next_conf_2 = my_predictor.query(1);
            
            //check null
            if(next_conf_2 != 0) {
                
                //preform prefetch
                prefetch_done_2 = doPrefetch(next_conf_2);
                if(prefetch_done_2) {
                    counter_prefetch_2_done++;
                } else {
                    counter_prefetch_2_skipped_hit++;
                }
            } else {
                counter_prefetch_2_skipped_notarget++;
            }
            // Stored whether or not a prefetch happened, so a target that was already cached can
            // still score a level-two prediction hit.
            last_predicted_value_two = next_conf_2;
        }
        
        //query for next branch and use visit algorithm for memory (history, profile save)
        if(next_conf_1 != 0 && next_conf_2 != 0 && !prefetch_done_1 && !prefetch_done_2 && do_third_prediction) {
            // Requires both earlier targets to exist and both to have been cached already.
            next_conf_3 = my_predictor.query(2);
            
            //check null
            if(next_conf_3 != 0) {
                
                //preform prefetch
                prefetch_done_3 = doPrefetch(next_conf_3);
                if(prefetch_done_3) {
                    counter_prefetch_3_done++;
                } else {
                    counter_prefetch_3_skipped_hit++;
                }
            } else {
                counter_prefetch_3_skipped_notarget++;
            }
            last_predicted_value_three = next_conf_3;
        }
        
        
        
        if (info) System.out.println("Configurations: " + getConfsString());

        // Only the first target is returned; the deeper ones live on in the fields.
        return next_conf_1;

    }
    

    /**
     * Caches the predicted address as a placeholder Configuration with dummy fields, replacing the
     * subclass's eviction candidate, and returns true only if the address was missing. This
     * eviction is not added to counter_evicted.
     */
    private boolean doPrefetch(int next_conf) {
        Configuration placeholder_conf = new Configuration(next_conf, "", -1, -1, (short) -1);
        Configuration conf_to_evict = null;
        if(!isHit(placeholder_conf)) {
            
            //no branch was taken, but we do prefetch here

            conf_to_evict = getEvictionCandidate();
            configurations.remove(conf_to_evict);
            configurations.add(placeholder_conf);

            if (info) System.out.println("PREFETCHED " + placeholder_conf + ", " + conf_to_evict + " EVICTED ");
            return true;
        } else {
            if (info) System.out.println("PREFETCH of "+placeholder_conf+" not necessary");
            return false;
        }
        
    }

    /**
     * A hit means any cached entry shares the first address, found by a linear scan; entries must
     * be non-null, or the field access throws.
     */
    protected boolean isHit(Configuration conf) {
        for (int i = 0; i < configurations.size(); i++) {
            Configuration item = configurations.get(i);

            if (item.first_address == conf.first_address) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles an access that is not a loop-opt repeat and returns true for a hit; any eviction
     * bookkeeping belongs to the subclass.
     */
    public abstract boolean handleNoLoop(Configuration conf);

    /**
     * Must return an entry of configurations for doPrefetch to remove before it adds the
     * placeholder.
     */
    protected abstract Configuration getEvictionCandidate();

    public abstract String toString();

    /**
     * Clears the counters, the cached entries, the latest access and the remembered predictions;
     * slots, the predictor and the prediction options are kept.
     */
    public void reset() {

        counter_total = 0;
        counter_layer_hit = 0;
        counter_insns_hit = 0;
        counter_layer_miss = 0;
        counter_insns_miss = 0;
        counter_evicted = 0;
        counter_loopopt_hit = 0;
        counter_insns_loop_opt = 0;
        counter_prediction_hit_one_layer_hit=0;
        counter_prediction_hit_one_layer_miss=0;
        counter_prediction_hit_two_layer_hit=0;
        counter_prediction_hit_two_layer_miss=0;
        counter_prediction_hit_three_layer_hit=0;
        counter_prediction_hit_three_layer_miss=0;
        counter_prediction_miss_layer_hit=0;
        counter_prediction_miss_layer_miss=0;
        
        counter_prefetch_1_done=0;
        counter_prefetch_1_skipped_notarget=0;
        counter_prefetch_1_skipped_hit=0;
        counter_prefetch_2_done=0;
        counter_prefetch_2_skipped_notarget=0;
        counter_prefetch_2_skipped_hit=0;
        counter_prefetch_3_done=0;
        counter_prefetch_3_skipped_notarget=0;
        counter_prefetch_3_skipped_hit=0;
        
        configuration_latest = null;
        configurations.clear();
        history.clear();
        
        last_predicted_value_one=0;
        last_predicted_value_two=0;
        last_predicted_value_three=0;
        
    }

    public int getCounterTotal() {
        return counter_total;
    }

    public int getCounterHit() {
        return counter_layer_hit;
    }

    public int getCounterInsnsHit() {
        return counter_insns_hit;
    }
    

    public int getCounterMiss() {
        return counter_layer_miss;
    }
    

    public int getCounterInsnsMiss() {
        return counter_insns_miss;
    }

    /**
     * Includes loop-opt instructions, since those are also added to counter_insns_hit.
     */
    public int getCounterInsnsTotal() {
        return counter_insns_miss + counter_insns_hit;
    }

    public int getCounterEvicted() {
        return counter_evicted;
    }

    public int getCounterLoopopt() {
        return counter_loopopt_hit;
    }

    public int getCounterInsnsLoopopt() {
        return counter_insns_loop_opt;
    }


    public int getSlots() {
        return slots;
    }
    
    
    
    /**
     * Prints name;value lines with every '.' turned into ',', so decimals use a comma. E.g. 10
     * accesses with 7 hits and 3 loop-opt hits give a multilayer rate of 0.4, printed as 0,4. With
     * no accesses, the rates print as NaN.
     */
    public void printStatistics() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("LIMIT;" + getSlots() + "\n");
        sb.append("getCounterTotal;" + getCounterTotal() + "\n");
        sb.append("getCounterHit;" + getCounterHit() + "\n");
        sb.append("getCounterLoopopt;" + getCounterLoopopt() + "\n");
        sb.append("getCounterMiss;" + getCounterMiss() + "\n");
        sb.append("getCounterEvicted;" + getCounterEvicted() + "\n");
        sb.append("getCounterInsnsHit;" + getCounterInsnsHit() + "\n");
        sb.append("getCounterInsnsLoopopt;" + getCounterInsnsLoopopt() + "\n");
        sb.append("getCounterInsnsMiss;" + getCounterInsnsMiss() + "\n");
        sb.append("getCounter_prediction_hit_one_layer_hit;" + getCounter_prediction_hit_one_layer_hit() + "\n");
        sb.append("getCounter_prediction_hit_one_layer_miss;" + getCounter_prediction_hit_one_layer_miss() + "\n");
        sb.append("getCounter_prediction_hit_two_layer_hit;" + getCounter_prediction_hit_two_layer_hit() + "\n");
        sb.append("getCounter_prediction_hit_two_layer_miss;" + getCounter_prediction_hit_two_layer_miss() + "\n");
        sb.append("getCounter_prediction_miss_layer_hit;" + getCounter_prediction_miss_layer_hit() + "\n");
        sb.append("getCounter_prediction_miss_layer_miss;" + getCounter_prediction_miss_layer_miss() + "\n");
        
        
        sb.append("hit rate total;" + ((double) getCounterHit() / getCounterTotal()) + "\n");
        sb.append("hit rate total insns;" + ((double) getCounterInsnsHit() / getCounterInsnsTotal()) + "\n");
        sb.append("hit rate loop_opt;" + ((double) getCounterLoopopt() / getCounterTotal()) + "\n");
        sb.append("hit rate multilayer;" + ((double) (getCounterHit() - getCounterLoopopt()) / getCounterTotal()) + "\n");
        
        
        String result = sb.toString();
        result = result.replace('.', ',');
        System.out.println(result);
    }

    
    
    /**
     * Equals getCounterTotal, since handle bumps exactly one of the eight cells per call and reset
     * clears both.
     */
    public int getCounterPredictionTotal() {
        return  getCounter_prediction_miss_layer_hit()+
                getCounter_prediction_miss_layer_miss()+
                getCounter_prediction_hit_one_layer_hit()+
                getCounter_prediction_hit_one_layer_miss()+
                getCounter_prediction_hit_two_layer_hit()+
                getCounter_prediction_hit_two_layer_miss()+
                getCounter_prediction_hit_three_layer_hit()+
                getCounter_prediction_hit_three_layer_miss();
    }
    

    public int getCounter_prediction_hit_one_layer_hit() {
        return counter_prediction_hit_one_layer_hit;
    }

    public int getCounter_prediction_hit_one_layer_miss() {
        return counter_prediction_hit_one_layer_miss;
    }

    public int getCounter_prediction_hit_two_layer_hit() {
        return counter_prediction_hit_two_layer_hit;
    }

    public int getCounter_prediction_hit_two_layer_miss() {
        return counter_prediction_hit_two_layer_miss;
    }
    

    public int getCounter_prediction_hit_three_layer_hit() {
        return counter_prediction_hit_three_layer_hit;
    }

    public int getCounter_prediction_hit_three_layer_miss() {
        return counter_prediction_hit_three_layer_miss;
    }

    public int getCounter_prediction_miss_layer_hit() {
        return counter_prediction_miss_layer_hit;
    }

    public int getCounter_prediction_miss_layer_miss() {
        return counter_prediction_miss_layer_miss;
    }

    /**
     * Uses the list's toString; handle prints it after each access when info is on.
     */
    public String getConfsString() {
        return configurations.toString();
    }

    public int getCounter_prefetch_1_done() {
        return counter_prefetch_1_done;
    }

    public int getCounter_prefetch_1_skipped_notarget() {
        return counter_prefetch_1_skipped_notarget;
    }

    public int getCounter_prefetch_2_done() {
        return counter_prefetch_2_done;
    }

    public int getCounter_prefetch_2_skipped_notarget() {
        return counter_prefetch_2_skipped_notarget;
    }

    public int getCounter_prefetch_1_skipped_hit() {
        return counter_prefetch_1_skipped_hit;
    }

    public int getCounter_prefetch_2_skipped_hit() {
        return counter_prefetch_2_skipped_hit;
    }

    public int getCounter_prefetch_3_done() {
        return counter_prefetch_3_done;
    }

    public int getCounter_prefetch_3_skipped_notarget() {
        return counter_prefetch_3_skipped_notarget;
    }

    public int getCounter_prefetch_3_skipped_hit() {
        return counter_prefetch_3_skipped_hit;
    }
    
    
    
    
    
    
}
