package peldanor.strategy;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Map that keeps up to entries_for_key values per key, the most recently stored first, and evicts
 * the least recently used key once table_size keys are held.
 */
public class LruCache<K,V> {

    private HashMap<K,LinkedList<V>> lookup_table = new HashMap<>();
    private LinkedList<K> query_history = new LinkedList<>();
    private int table_size = 128;
    private int entries_for_key = 1;

    public LruCache(int table_size, int entries_for_key) {
        this.table_size = table_size;
        this.entries_for_key = entries_for_key;
    }

    public V query(K key, int entry) {
        LinkedList<V> values = lookup_table.get(key);
        if(values == null)
            return null;

        // a query that finds its key counts as use
        use(key);
        if(entry >= values.size())
            return null;

        return values.get(entry);
    }

    public void store(K key, V value) {
        LinkedList<V> values = lookup_table.get(key);
        if(values == null) {

            // evict
            while(!query_history.isEmpty() && query_history.size()>(table_size-1)) {
                K to_evict = query_history.pollFirst();
                lookup_table.remove(to_evict);
            }

            values = new LinkedList<>();
            lookup_table.put(key, values);
        }
        use(key);

        // the value becomes the first one, the oldest values beyond entries_for_key are dropped
        values.remove(value);
        values.addFirst(value);
        while(values.size()>entries_for_key)
            values.pollLast();
    }

    public int getTableSize() {
        return table_size;
    }

    public int getEntriesForKey() {
        return entries_for_key;
    }

    private void use(K key) {
        query_history.remove(key);
        query_history.add(key);
    }

}
