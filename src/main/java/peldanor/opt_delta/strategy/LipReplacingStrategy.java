package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

/**
 * LIP-Verdränger: neue Einträge landen am Ende der Liste und rücken erst bei einem Treffer nach vorne.
 * 
 */
public class LipReplacingStrategy extends AbstractReplacingStrategy {

    /**
     * Konstruktor für den LIP-Verdränger.
     * 
     * @param slots
     *            Anzahl der zu verwendenden Slots.
     * @param visualizing
     *            Soll der Prozess gezeichnet werden?
     */
    public LipReplacingStrategy(final int slots, final boolean visualizing) {
	super(slots, visualizing);
    }

    @Override
    protected SimpleConfiguration getEvictionCandidate(final int pass) {
	return this.configurations.getLast();
    }

    @Override
    public String toString() {
	return "LIP " + this.slots;
    }

    @Override
    protected void handleNoLoopHit(final SimpleConfiguration conf, final int pass) {
	// A hit promotes the entry to the front, wherever it stands.
	this.configurations.remove(conf);
	this.configurations.addFirst(conf);
    }

    @Override
    protected SimpleConfiguration handleNoLoopMiss(final SimpleConfiguration conf, final int pass) {
	SimpleConfiguration to_evict = null;
	// When full the tail goes, so a new entry is evicted by the next miss unless it was hit in
	// between.
	if (this.configurations.size() > this.slots - 1) {
	    to_evict = getEvictionCandidate(pass);
	    this.configurations.remove(to_evict);
	    this.counter_evicted++;
	}

	// New entries go to the tail, not the front.
	this.configurations.addLast(conf);

	return to_evict;
    }

    @Override
    protected void handleLoopHit(final SimpleConfiguration conf, final int pass) {
	// Not implemented yet.
    }
}
