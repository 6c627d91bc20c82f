/*
 * Predicts the first address of the next configuration from the current one with a set-associative
 * table. The current first address divided by 8 is split: its low bits_for_sets bits pick one of
 * 2^bits_for_sets LruCache sets, and the remaining high bits form the tag inside that set. Each
 * visited configuration must be passed to visitedConfiguration in order. Before it is appended,
 * its address is stored under the key of the configuration before it. query therefore answers with
 * the address that last followed the newest configuration, and returns 0 with an empty history or
 * no stored result.
 */
package peldanor.strategy;

import peldanor.Configuration;

import java.util.ArrayList;
import java.util.LinkedList;

public class AssociativeConfigurationPredictor implements ConfigurationPredictor {

    /**
     * Only the newest element is read by getIKey; with history_length fixed at 1,
     * visitedConfiguration trims this list to 2 entries.
     */
    LinkedList<Configuration> defacto_history = new LinkedList<>();
    private int history_length = 1;
    private ArrayList<LruCache<Integer,Integer>> my_caches = new ArrayList<>();
    private int bits_for_sets;


    /**
     * ARGS
     * table_size maximum number of keys in cache
     * bits_for_sets number of bits used to distribute keys amongst available caches
     *
     */
    public AssociativeConfigurationPredictor(int table_size, int bits_for_sets) throws Exception {
        this.bits_for_sets = bits_for_sets;
        // Number of sets, e.g. bits_for_sets 3 gives 8.
        int addressed_sets = (int)Math.round(Math.pow(2, bits_for_sets));
        // More sets than table_size would leave each set zero entries. The largest usable bit
        // count is computed only for the message, e.g. table_size 100 gives floor(log2 100) = 6,
        // and construction then fails.
        if(addressed_sets > table_size) {
            this.bits_for_sets = (int)Math.floor( Math.log(table_size) / Math.log(2));
            throw new Exception("Number of addressed sets " + addressed_sets + " is larger than table_size " + table_size + " => allowed are max. " + this.bits_for_sets + " instead of " + bits_for_sets);
        }
        for(int i=0; i<Math.pow(2,bits_for_sets); i++) {
            // Integer division drops the remainder, e.g. table_size 100 over 8 sets gives 12 per
            // set, 96 in total.
            int my_table_size = table_size / (int)Math.round(Math.pow(2,bits_for_sets));
            my_caches.add( new LruCache(my_table_size,1) );
        }
    }

    @Override
    public int query(int entry) {

        // online query
        if(defacto_history.size() >= 1) {
            Integer tag = getTag();
            LruCache<Integer, Integer> cache = getCache();
            // A null result means no hit and falls through to 0.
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
            // Tag and set come from the newest configuration still in history, i.e. the
            // predecessor of conf, so this must run before addLast.
            Integer tag = getTag();
            LruCache cache = getCache();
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
        // Sums the per-set sizes, which can be below the constructor's table_size after the
        // integer division.
        int table_size = 0;
        for(LruCache cache : my_caches)
            table_size += cache.getTableSize();
        return table_size;
    }


    @Override
    public String toString() {
        String result = "AssP_bitsForSets:";

        // Zero-pads to two digits, e.g. 3 gives "AssP_bitsForSets:03".
        if(bits_for_sets<10)
            result += "0";
        result+=bits_for_sets;

        return result;
    }


    /*******************************************************
     * PRIVATE
     *******************************************************/

    private static ArrayList<LruCache> tagCache = new ArrayList<>();

    private Integer getTag() {
        Integer result;
        int ikey = getIKey();
        // Drops the low bits that chose the set, e.g. ikey 45 (0b101101) with 3 bits gives tag 5.
        result = ikey >> bits_for_sets;
        return result;
    }

    private LruCache getCache() {

        // generate key and bitmask it
        int ikey = getIKey();

        // find cache to lookup
        int index = 0;

        // naive bitmask
        int bitmask = 0;
        // Builds bits_for_sets one-bits, e.g. 3 gives 0b111, and 0 gives mask 0, so set 0 is
        // always chosen.
        for(int i=0; i<bits_for_sets; i++) {
            bitmask = bitmask << 1;
            bitmask |= 1;
        }
        // E.g. ikey 45 & 0b111 selects set 5; together with tag 5 this splits the key without
        // overlap.
        index = ikey & bitmask;

        return my_caches.get(index);
    }


    private int getIKey() {
        // Integer division by 8 makes addresses that differ only in the low three bits share a
        // key.
        return defacto_history.get(defacto_history.size()-1).first_address / 8;
    }



}
