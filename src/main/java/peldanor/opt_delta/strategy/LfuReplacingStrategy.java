/*
 * Evicts the cached configuration with the fewest accesses within a sliding window. Each hit, loop
 * hit and miss appends the current access index to that configuration's list in
 * configurations_ages. Eviction first prunes indices older than window, then scans the cache for
 * the shortest list. The map is cleared on reset and shrinks on each eviction.
 */
package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Least Frequently used-Verdränger.
 * 
 */
public class LfuReplacingStrategy extends AbstractReplacingStrategy {

    /** Hashmap mit einer Liste der Zugriffszeitpunkte für jede Konfiguration. */
    private HashMap<SimpleConfiguration, ArrayList<Integer>> configurations_ages = new HashMap<SimpleConfiguration, ArrayList<Integer>>();

    /** Wieviele Accesses lang wird die Zeit gemerkt. */
    int window = 1024;

    /**
     * Konstruktor für den Verdränger.
     * 
     * @param slots
     *            Anzahl der zu verwendenden Cacheslots.
     * @param window
     *            wie lange soll gezählt werden?
     * @param visualizing
     *            Soll Bild gezeichnet werden?
     */
    public LfuReplacingStrategy(final int slots, final int window, final boolean visualizing) {
	super(slots, visualizing);
	this.window = window;
    }

    @Override
    protected void handleLoopHit(final SimpleConfiguration conf, final int pass) {
	ArrayList<Integer> access = configurations_ages.get(conf);

	if (access == null) {
	    access = new ArrayList<Integer>();
	}

	// getCounterTotal is read before the base handle increments it, so the first access of a pass
	// is stamped 0.
	access.add(this.getCounterTotal());
	configurations_ages.put(conf, access);
    }

    @Override
    protected SimpleConfiguration getEvictionCandidate(final int pass) {
	// Zugriffe außerhalb des Fensters entfernen
	for (SimpleConfiguration conf : configurations_ages.keySet()) {
	    ArrayList<Integer> values = configurations_ages.get(conf);
	    ArrayList<Integer> to_remove = new ArrayList<Integer>();

	    for (Integer access_time : values) {
		int age = access_time.intValue();
		// Example: at counter 2000 with window 1024, a stamp of 975 (age 1025) is dropped and a
		// stamp of 976 (age 1024) is kept.
		if (this.getCounterTotal() - age > window) {
		    to_remove.add(age);
		}
	    }

	    for (Integer age : to_remove) {
		// Passing an Integer selects remove(Object), so this deletes one equal stamp per entry
		// instead of removing by index.
		values.remove(age);
	    }

	    configurations_ages.put(conf, values);
	}

	// Konfiguration mit den wenigsten Zugriffen suchen.
	int min_times = Integer.MAX_VALUE;
	SimpleConfiguration conf_to_evict = null;
	for (SimpleConfiguration conf : configurations) {
	    // Using <= lets later entries win ties, so among equal counts the one nearest the tail is
	    // chosen. Pruned lists stay in the map and may be empty, which counts as zero accesses.
	    if (configurations_ages.get(conf).size() <= min_times) {
		min_times = configurations_ages.get(conf).size();
		conf_to_evict = conf;
	    }
	}

	return conf_to_evict;
    }

    @Override
    public String toString() {
	return "LFU_" + this.window + " " + this.slots;
    }

    @Override
    public void resetCounters(final int pass) {
	this.configurations_ages.clear();
	super.resetCounters(pass);
    }

    @Override
    protected void handleNoLoopHit(final SimpleConfiguration conf, final int pass) {
	ArrayList<Integer> access = configurations_ages.get(conf);

	if (access == null) {
	    access = new ArrayList<Integer>();
	}

	access.add(this.getCounterTotal());
	configurations_ages.put(conf, access);
    }

    @Override
    protected SimpleConfiguration handleNoLoopMiss(final SimpleConfiguration conf, final int pass) {
	SimpleConfiguration to_evict = null;

	if (this.configurations.size() > this.slots - 1) {
	    to_evict = getEvictionCandidate(pass);
	    this.configurations.remove(to_evict);
	    // Dropping the evicted entry's history means a configuration that returns later starts
	    // counting from one.
	    this.configurations_ages.remove(to_evict);
	    this.counter_evicted++;
	}

	this.configurations.addFirst(conf);

	ArrayList<Integer> access = configurations_ages.get(conf);
	if (access == null) {
	    access = new ArrayList<Integer>();
	}
	access.add(this.getCounterTotal());
	configurations_ages.put(conf, access);

	return to_evict;
    }
}
