/*
 * Predicts the next configuration's first address from the last history_length configurations
 * together, using a set-associative table. Each of those addresses is divided by 8, and their bits
 * are interleaved into one int key. The key's low bits_for_sets bits pick an LruCache set, and the
 * rest form the tag. visitedConfiguration stores each new address under the key of the history
 * before it and must be called in visit order. query answers from the key of the current history,
 * returning 0 when nothing is stored or the history is empty.
 */
package peldanor.strategy;

import peldanor.Configuration;

import java.util.ArrayList;
import java.util.LinkedList;

public class AssociativeHistoryConfigurationPredictor implements ConfigurationPredictor {

    LinkedList<Configuration> defacto_history = new LinkedList<>();
    private int history_length = 1;
    private ArrayList<LruCache<Integer,Integer>> my_caches = new ArrayList<>();
    private int bits_for_sets;


    /**
     * ARGS
     * table_size maximum number of keys in cache
     * bits_for_sets number of bits used to distribute keys amongst available caches
     * entries_for_key number of entries used for each key
     *
     */
    public AssociativeHistoryConfigurationPredictor(int history_length, int table_size, int bits_for_sets, int entries_for_key) throws Exception {
        // Sets both the number of addresses folded into the key and the trim bound of 2 *
        // history_length in visitedConfiguration.
        this.history_length = history_length;
        this.bits_for_sets = bits_for_sets;
        int addressed_sets = (int)Math.round(Math.pow(2, bits_for_sets));
        // As in the plain associative predictor, construction fails when 2^bits_for_sets exceeds
        // table_size; the reduced bit count only appears in the message.
        if(addressed_sets > table_size) {
            this.bits_for_sets = (int)Math.floor( Math.log(table_size) / Math.log(2));
            throw new Exception("Number of addressed sets " + addressed_sets + " is larger than table_size " + table_size + " => allowed are max. " + this.bits_for_sets + " instead of " + bits_for_sets);
        }
        for(int i=0; i<Math.pow(2,bits_for_sets); i++) {
            int my_table_size = table_size / (int)Math.round(Math.pow(2,bits_for_sets));
            // Every set gets the same entries_for_key, which getEntriesForKey relies on.
            my_caches.add( new LruCache(my_table_size,entries_for_key));
        }
    }

    @Override
    public int query(int entry) {

        // online query
        if(defacto_history.size() >= 1) {
            Integer tag = getTag();
            LruCache<Integer, Integer> cache = getCache();
            Integer result = cache.query(tag, entry);
            if (result == null)
                return 0;
            else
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
            // The key still covers the history up to conf's predecessor, so storing before addLast
            // links that history to conf.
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

    public int getEntriesForKey() {
        // Set 0 always exists, because at least 2^0 = 1 set is built, and all sets share
        // entries_for_key.
        return my_caches.get(0).getEntriesForKey();
    }


    @Override
    public String toString() {
        String result = "HistoryAssP";

        result += "_bitsForSets:";
        if(bits_for_sets<10)
            result += "0";
        result+=bits_for_sets;

        result += "_historyLength:";
        // Zero-pads to two digits, e.g. history_length 4 gives "_historyLength:04".
        if(history_length<10)
            result += "0";
        result+=history_length;

        result += "_entriesForKey:";
        result+=getEntriesForKey();

        return result;
    }


    /*******************************************************
     * PRIVATE
     *******************************************************/

    private static ArrayList<LruCache> tagCache = new ArrayList<>();

    private Integer getTag() {
        Integer result;
        int ikey = getIKey();
        // Keeps the key bits above those that chose the set.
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
        for(int i=0; i<bits_for_sets; i++) {
            bitmask = bitmask << 1;
            bitmask |= 1;
        }
        index = ikey & bitmask;

        return my_caches.get(index);
    }


    private int getIKey() {

        // Collects addresses newest first; parts_found ends as the smaller of history_length and
        // the history size, so a short history yields a key from fewer parts.
        int[] key_parts = new int[ history_length ];
        int index = defacto_history.size() - 1;
        int parts_found = 0;
        for(int i=0; i<history_length && index>=0; i++, index--, parts_found++) {
            key_parts[i] = defacto_history.get(index).first_address;
        }
        int[] ikey_parts = new int[ parts_found ];
        for(int i=0; i< parts_found; i++) {
            ikey_parts[i] = key_parts[i] / 8;
        }

        // just interleave bits
        int final_key = 0;
        // Callers only get here with a non-empty history, so ikey_parts has at least one element
        // and % and / are defined. Bit p of the key is bit p/n of part p%n, so with n parts only
        // the low 32/n bits of each part count. E.g. n=2, newest 3 (0b11), older 1 (0b01): bits
        // are 1,1,1,0, giving key 7.
        for(int position=0; position<32; position++) {
            int part_index = position % ikey_parts.length;
            int bit_index  = position / ikey_parts.length;
            int number_to_handle = ikey_parts[part_index];
            boolean bit_to_handle = (number_to_handle & (1 << bit_index)) > 0;
            if(bit_to_handle) {
                final_key |= (1 << position);
            }
        }

        return final_key;
    }



}
