package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

/**
 * BIP-Verdränger: Einträge landen mit einer Wahrscheinlichkeit am Ende der Liste, sonst vorne.
 * 
 */
public class BipReplacingStrategy extends AbstractReplacingStrategy {

    /** Wahrscheinlichkeit. */
    private double probability;

    /**
     * Konstruktor für den BIP-Verdränger.
     * 
     * @param probability
     *            Wahrscheinlichkeit, mit der der Eintrag am Ende der Liste (als nächster Verdrängungskandidat) eingetragen wird.
     * @param slots
     *            Anzahl der zu verwendenden Cacheslots.
     * @param visualizing
     *            Soll Bild gezeichnet werden?
     */
    public BipReplacingStrategy(final double probability, final int slots, final boolean visualizing) {
	super(slots, visualizing);
	this.probability = probability;
    }

    @Override
    protected SimpleConfiguration getEvictionCandidate(final int pass) {
	// Entries placed at the tail by the random draw are evicted first.
	return this.configurations.getLast();
    }

    @Override
    public String toString() {
	return "BIP_" + this.probability + " " + this.slots;
    }

    @Override
    protected void handleNoLoopHit(final SimpleConfiguration conf, final int pass) {
	this.configurations.remove(conf);

	// With the given probability a hit entry moves to the tail and becomes the next eviction
	// candidate. Otherwise it moves to the front as in LRU.
	if (Math.random() < this.probability) {
	    this.configurations.addLast(conf);
	} else {
	    this.configurations.addFirst(conf);
	}
    }

    @Override
    protected SimpleConfiguration handleNoLoopMiss(final SimpleConfiguration conf, final int pass) {
	SimpleConfiguration to_evict = null;

	// Evicts when full so the cache never exceeds slots; slots must be at least 1.
	if (this.configurations.size() > this.slots - 1) {
	    to_evict = getEvictionCandidate(pass);
	    this.configurations.remove(to_evict);
	    this.counter_evicted++;
	}

	// New entries get the same random placement as hits.
	if (Math.random() < this.probability) {
	    this.configurations.addLast(conf);
	} else {
	    this.configurations.addFirst(conf);
	}

	return to_evict;
    }

    @Override
    protected void handleLoopHit(final SimpleConfiguration conf, final int pass) {
	// Not implemented yet.
    }
}
