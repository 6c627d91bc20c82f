package peldanor;

import java.util.HashMap;

/**
 * Pool of configurations, indexed by their first and last address.
 *
 */
public class ConfigurationRepository {

	// pool
	private static HashMap<Integer, HashMap<String, Configuration>> pool = new HashMap<Integer, HashMap<String, Configuration>>();

	/**
	 * Creates a configuration from the given line
	 * @param line
	 */
	static Configuration find(String line) {
		// This overload builds a new instance and neither reads nor fills the pool.
		return new Configuration(line);
	}
	
	private ConfigurationRepository() { }
	
    
	/**
	 * Returns null if nothing is stored under either the first address or the last address.
	 */
	public static Configuration find(int first, String last) {
		Configuration result = null;
		
		if (pool.get(first) != null)
			result = pool.get(first).get(last);
		
    	return result;
    }

    /**
     * The first instance stored for an address pair is kept; a duplicate returns false and leaves
     * the shared static pool unchanged.
     */
    public static boolean add(Configuration conf) {
    	boolean result = false;
    	
    	// search for it, not found => add
    	if (find(conf.first_address, conf.last_address) != null) {
    		result = false;
    	} else {
    		if (pool.get(conf.first_address) == null) pool.put(conf.first_address, new HashMap<String, Configuration>());
    		pool.get(conf.first_address).put(conf.last_address, conf);
    		result = true;
    	}
    	return result;
    		
    }

}
