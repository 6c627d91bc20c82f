package peldanor.strategy;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * String map that evicts keys in the order they were stored.
 */
public class FifoCache {

    private HashMap<String,String> lookup_table = new HashMap<>();
    private LinkedList<String> query_history = new LinkedList<>();
    private int table_size = 128;
    private int counter_hit = 0;
    private int counter_miss = 0;

    public FifoCache(int table_size) {
        this.table_size = table_size;
    }

    public String query(String lookup_key) {
        String result = lookup_table.get(lookup_key);
        if(result != null)
            counter_hit++;
        else
            counter_miss++;

        return result;
    }

    public void store(String key, String value) {
        // Going through query means every store also counts a hit or a miss.
        String current = query(key);
        // Storing the value already present does nothing and keeps the key's position. A new
        // value for a held key stores the key anew, at the end of the line.
        if( current == null || !current.equals(value) ) {
            query_history.remove(key);

            // evict
            while(query_history.size()>(table_size-1)) {
                String to_evict = query_history.pollFirst();
                lookup_table.remove(to_evict);
            }

            lookup_table.put(key, value);
            query_history.add(key);
        }
    }

    public int getTableSize() {
        return table_size;
    }

}
