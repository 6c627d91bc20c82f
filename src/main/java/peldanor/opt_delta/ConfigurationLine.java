/*
 * An insertion-ordered set of integers that also sums weighted transitions to other lines, keyed
 * by set content, so two lines with equal members share one counter.
 */
package peldanor.opt_delta;

import java.util.HashMap;
import java.util.LinkedHashSet;

public class ConfigurationLine extends LinkedHashSet<Integer> {
    private HashMap<ConfigurationLine,Integer> transitionCounter = new HashMap<ConfigurationLine, Integer>();

    /**
     * Adds weight to the running total for line, starting from 0, and prints every transition
     * stored so far.
     */
    public void storeTransitionTo(ConfigurationLine line, int weight) {
        if(transitionCounter.get(line) == null)
            transitionCounter.put(line, 0);
        transitionCounter.put(line,transitionCounter.get(line) + weight);
        System.out.println("Total weight from " + this + " to " + line + " is now: " + transitionCounter.get(line));
        System.out.println("Transitions now available for " + this + ":");
        for(ConfigurationLine to : transitionCounter.keySet()){
            System.out.println("  ["+transitionCounter.get(to)+ "] " + to);
        }
    }

    public int getTransitionWeight(ConfigurationLine line) {
        if(transitionCounter.get(line) == null)
            return 0;
        return transitionCounter.get(line);
    }

    /**
     * Divides line's weight by the sum over all targets: weights 3 and 1 give 0.75 for the first,
     * and with no transitions the result is NaN.
     */
    public double getTransitionRatio(ConfigurationLine line) {
        double sum = 0.0;
        for (ConfigurationLine to : transitionCounter.keySet()) {
            sum += getTransitionWeight(to);
        }
        return (double) getTransitionWeight(line) / sum;
    }

    public void addTransitions(ConfigurationLine item) {
        for(ConfigurationLine to : item.transitionCounter.keySet())
            this.storeTransitionTo(to, item.getTransitionWeight(to));
    }
}
