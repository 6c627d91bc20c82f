/*
 * Holds one AbstractPredictingStrategy and forwards calls to it. push passes only the
 * configuration on to handle, while reset and printStatistics delegate directly.
 */
package peldanor;

import peldanor.strategy.AbstractPredictingStrategy;

public class ReworkedConfigurationMachine {
    private AbstractPredictingStrategy my_strategy = null;

    /**
     * A null strategy is stored as given, and push, reset and printStatistics then throw
     * NullPointerException.
     */
    public ReworkedConfigurationMachine(AbstractPredictingStrategy strategy) {
        my_strategy = strategy;
    }

    public void push(Configuration conf, int insncount, int pass, int log_level) {
        my_strategy.handle(conf);
    }

    public void reset() {
        my_strategy.reset();
    }

    public AbstractPredictingStrategy getStrategy() {
        return my_strategy;
    }

    public void printStatistics() {
        my_strategy.printStatistics();
    }


}
