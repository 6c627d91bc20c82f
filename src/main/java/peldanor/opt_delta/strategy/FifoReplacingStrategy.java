/*
 * Evicts configurations in insertion order. A miss puts the new entry at the front of the shared
 * list and, when all slots are taken, first removes the tail. Hits and loop hits leave the order
 * alone.
 */
package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

/**
 * FIFO-Verdränger.
 * 
 */
public class FifoReplacingStrategy extends AbstractReplacingStrategy {

    /**
     * Konstruktor für den Verdränger.
     * 
     * @param slots
     *            Anzahl der zu verwendenden Cacheslots.
     * @param visualizing
     *            Soll Bild gezeichnet werden?
     */
    public FifoReplacingStrategy(final int slots, final boolean visualizing) {
	super(slots, visualizing);
    }

    @Override
    protected SimpleConfiguration getEvictionCandidate(final int pass) {
	return this.configurations.getLast();
    }

    @Override
    public String toString() {
	return "FIFO " + this.slots;
    }

    /**
     * Leaving the list untouched on a hit is what makes eviction follow the age of insertion
     * rather than recency.
     */
    @Override
    protected void handleNoLoopHit(final SimpleConfiguration conf, final int pass) {
    }

    @Override
    protected SimpleConfiguration handleNoLoopMiss(final SimpleConfiguration conf, final int pass) {
	SimpleConfiguration to_evict = null;

	// The cache is full once its size reaches slots.
	if (this.configurations.size() > this.slots - 1) {
	    to_evict = getEvictionCandidate(pass);
	    this.configurations.remove(to_evict);
	    this.counter_evicted++;
	}

	this.configurations.addFirst(conf);

	return to_evict;
    }

    @Override
    protected void handleLoopHit(final SimpleConfiguration conf, final int pass) {
	// Not implemented yet.
    }
}
