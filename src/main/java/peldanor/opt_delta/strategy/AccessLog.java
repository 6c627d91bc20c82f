package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Klasse, um Treffer und Fehlschläge für jede Instruktion zu merken und wieder reproduzieren (und zeichnen) zu können.
 * 
 */
class AccessLog {

    /** Alle Elemente, die verfügbar sind. */
    HashSet<Integer> available = new HashSet<Integer>();

    /** Auf welches Element wurde zugegriffen. */
    int access;

    /** Treffer oder nicht? */
    boolean is_hit;

    /** Einzelner Loophit, also Layer-Hit und danach Loop-Opt. */
    public boolean is_loop_hit = false;

    /** Flag, ob im Victim gefunden wurde. */
    public boolean is_in_victims = false;

    /** Großer Loop. */
    public boolean pattern_large_loop = false;

    /** Referenz auf den eigenen Strategiepartner. */
    AbstractReplacingStrategy strategy;

    /** Unterscheidende Nummer, um Positionen korrekt im 2D-Grid auszurechnen. */
    int my_counter;

    /**
     * Hauptkonstruktor.
     * 
     * @param counter
     *            die wievielte Instruktion dies ist.
     * @param configurations
     *            die aktuell gecachten Konfigurationen.
     * @param access
     *            die Konfiguration, auf die zugegriffen wurde.
     * @param result
     *            Treffer oder nicht.
     * @param strategy
     *            die zugehörige Strategie.
     */
    public AccessLog(final int counter, final LinkedList<SimpleConfiguration> configurations, final SimpleConfiguration access,
	    final boolean result, final AbstractReplacingStrategy strategy) {
	this.strategy = strategy;
	// Stores configuration numbers rather than the list. The entry keeps the cache contents of
	// this moment even when the list changes later.
	for (SimpleConfiguration conf : configurations) {
	    available.add(strategy.getConfigurationNumber(conf));
	}
	this.my_counter = counter;
	// May assign a new number if this configuration was never seen. The cached ones above are
	// numbered first.
	this.access = this.strategy.getConfigurationNumber(access);
	this.is_hit = result;
    }
}
