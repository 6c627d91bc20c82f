package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

import java.util.LinkedList;

/**
 * Adaptiv arbeitender Verdränger, der je nach Trefferquote der Historie zwischen LRU und Random wechselt.
 * 
 */
public class AdaptiveLruRandomReplacingStrategy extends AbstractReplacingStrategy {

    /** Die Liste der Misses/Hits. */
    private LinkedList<Boolean> hit_history = new LinkedList<Boolean>();

    /** Die maximale Historiengröße. Default ist 128. */
    private int max_history_size = 128;

    /** Liegt die Trefferquote der vollen Historie darunter, wird zwischen LRU und Random gewechselt. */
    private double threshold = 0.50;

    /** Benutze LRU. */
    private boolean use_lru = true;

    /**
     * Konstruktor für den LRU/Random-Verdränger.
     * 
     * @param slots
     *            Anzahl der zu verwendenden Cacheslots.
     * @param max_history_size
     *            Größe der Historie.
     * @param threshold
     *            Trefferquote (als Anteil), unterhalb derer die Strategie gewechselt wird.
     */
    public AdaptiveLruRandomReplacingStrategy(final int slots, final int max_history_size, final double threshold) {
	super(slots);
	this.max_history_size = max_history_size;
	this.threshold = threshold;
    }

    @Override
    protected SimpleConfiguration getEvictionCandidate(final int pass) {

	// Bei voller Historie die Trefferquote prüfen und ggf. wechseln.
	if (this.hit_history.size() == this.max_history_size) {
	    // The rate is judged only on a full history. Example: 128 entries with 63 hits give 0.49,
	    // which is below 0.5 and flips the mode.
	    int hit_counter = 0;
	    for (boolean hit : hit_history) {
		if (hit) {
		    hit_counter++;
		}
	    }

	    double hitrate = (double) hit_counter / this.hit_history.size();
	    if (hitrate < threshold) {
		this.use_lru = !this.use_lru;
		// Clearing means another max_history_size accesses must pass before the mode can flip
		// again.
		this.hit_history.clear();
	    }
	}

	if (this.use_lru) {
	    // Hits and inserts go to the front, so the tail is the least recently used.
	    return configurations.getLast();
	}

	// Math.random() is below 1.0, so the index stays within 0..size-1.
	final int index = (int) Math.floor(Math.random() * configurations.size());
	return configurations.get(index);
    }

    @Override
    public String toString() {
	// The threshold is shown as a whole percent, so 0.5 becomes 50.
	return "Adaptive_LRU_Random_" + this.max_history_size + "_" + (int) Math.round(this.threshold * 100) + " " + this.slots;
    }

    @Override
    protected void handleNoLoopHit(final SimpleConfiguration conf, final int pass) {
	this.configurations.remove(conf);
	this.configurations.addFirst(conf);

	// History is newest first and capped at max_history_size. Loop hits are not recorded.
	this.hit_history.addFirst(true);
	if (this.hit_history.size() > this.max_history_size) {
	    this.hit_history.removeLast();
	}
    }

    @Override
    protected SimpleConfiguration handleNoLoopMiss(final SimpleConfiguration conf, final int pass) {
	SimpleConfiguration to_evict = null;
	// Evicts once size reaches slots, so after the insert the cache holds at most slots entries.
	// Needs slots of at least 1, otherwise the candidate would come from an empty list.
	if (this.configurations.size() > this.slots - 1) {
	    to_evict = getEvictionCandidate(pass);
	    this.configurations.remove(to_evict);
	    this.counter_evicted++;
	}

	this.configurations.addFirst(conf);

	this.hit_history.addFirst(false);
	if (this.hit_history.size() > this.max_history_size) {
	    this.hit_history.removeLast();
	}

	return to_evict;
    }

    @Override
    protected void handleLoopHit(final SimpleConfiguration conf, final int pass) {
	// Not implemented yet.
    }
}
