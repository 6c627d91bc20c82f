/*
 * Least-recently-used eviction. Hits move the configuration to the front of the shared list, and
 * misses insert at the front after removing the tail when all slots are full. The tail is
 * therefore the entry least recently touched by a hit or miss, while loop hits leave the order
 * unchanged.
 */
package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

/**
 * LRU-Verdränger.
 * 
 */
public class LoopSensitiveLruReplacingStrategy extends AbstractReplacingStrategy {

    /**
     * Konstruktor für den Verdränger.
     * 
     * @param slots
     *            Anzahl der zu verwendenden Cacheslots.
     * @param visualizing
     *            Soll Bild gezeichnet werden?
     */
    public LoopSensitiveLruReplacingStrategy(final int slots, final boolean visualizing) {
	super(slots, visualizing);
    }

    @Override
    protected SimpleConfiguration getEvictionCandidate(final int pass) {
	return this.configurations.getLast();
    }

    @Override
    public String toString() {
	return "LRU " + this.slots;
    }

    @Override
    protected void handleNoLoopHit(final SimpleConfiguration conf, final int pass) {
	// Removing and then re-adding at the front is what maintains recency order; the remove call
	// matches by equals.
	this.configurations.remove(conf);
	this.configurations.addFirst(conf);
    }

    @Override
    protected SimpleConfiguration handleNoLoopMiss(final SimpleConfiguration conf, final int pass) {
	SimpleConfiguration to_evict = null;
	// With 8 slots and 8 entries cached, one entry is evicted first, so the list never grows past
	// 8.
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
	// Not implemented
    }
}
