/*
 * Predicts the next configuration's first address from the last history_length configurations,
 * using a single LruCache. The key is a position-weighted sum of those first addresses.
 * visitedConfiguration stores each new address under the key of the history preceding it, so calls
 * must follow visit order. query returns the stored address for the current history, or 0 when
 * none exists.
 */
package peldanor.strategy;

import peldanor.Configuration;

import java.util.ArrayList;
import java.util.LinkedList;

public class HistoryConfigurationPredictor implements ConfigurationPredictor {

    private LinkedList<Configuration> defacto_history = new LinkedList<>();
    private int history_length = 1;
    private ArrayList<LruCache<Integer,Integer>> my_caches = new ArrayList<>();
    private int bits_for_sets;



    public HistoryConfigurationPredictor(int history_length, int table_size) {
        this.history_length = history_length;
        bits_for_sets = 0;
        // bits_for_sets is 0, so this runs once and the single cache holds the whole table_size.
        for(int i=0; i<Math.pow(2,bits_for_sets); i++) {
            int my_table_size = table_size / (int)Math.round(Math.pow(2,bits_for_sets));
            my_caches.add( new LruCache(my_table_size,1) );
        }
    }

    @Override
    public int query(int entry) {

        // online query
        if(defacto_history.size() > 0) {
            Integer tag = getTag();
            LruCache<Integer, Integer> cache = getCache();
            Integer result = cache.query(tag, entry);
            if (result != null)
                return result;
        }

        return 0;
    }

    @Override
    public void visitedConfiguration(Configuration conf) {

        // offline feed data structure
        if( defacto_history.size()>0 ) {
            Integer tag = getTag();
            LruCache cache = getCache();
            // Uses the tag of the history before conf, so it must precede addLast.
            cache.store(tag, conf.first_address);
        }

        // online history store
        defacto_history.addLast(conf);

        // securely keep 2 times size of my history len and discard older configurations
        while(defacto_history.size() > 2 * history_length)
            defacto_history.pollFirst();
    }

    @Override
    public int getHistoryLength() {
        return history_length;
    }

    @Override
    public int getTableSize() {
        int table_size = 0;
        for(LruCache cache : my_caches)
            table_size += cache.getTableSize();
        return table_size;
    }


    @Override
    public String toString() {
        return "HP_history:" + getHistoryLength();
    }


    /*******************************************************
     * PRIVATE
     *******************************************************/

    private static ArrayList<LruCache> tagCache = new ArrayList<>();

    private Integer getTag() {
        Integer result = 0;
        int index = defacto_history.size()-1;
        // Weights grow with age, so order matters. E.g. history_length 2, newest 10 and older 4:
        // (10*1 + 4*2) * 65535 = 18 * 65535, while the reverse order gives 24 * 65535.
        for(int i=0; i<history_length && index>=0; i++, index--) {
            // weight each address by its position in the history
            result += defacto_history.get(index).first_address * (i+1) * 65535;
        }
        return result;
    }

    private LruCache getCache() {

        // generate key and bitmask it
        int ikey = getIKey();

        // find cache to lookup
        int index = 0;

        // naive bitmask
        int bitmask = 0;
        // The mask stays 0, so index is always 0 and getIKey's value never affects the chosen
        // cache.
        for(int i=0; i<bits_for_sets; i++) {
            bitmask = bitmask << 1;
            bitmask |= 1;
        }
        index = ikey & bitmask;

        return my_caches.get(index);
    }


    private int getIKey() {
        return defacto_history.get(defacto_history.size()-1).first_address / 8;
    }

}
