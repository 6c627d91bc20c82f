/*
 * Contract for a predictor that is fed each visited configuration and queried for a predicted
 * first address.
 */
package peldanor.strategy;

import peldanor.Configuration;

public interface ConfigurationPredictor {

    public int query(int entry);

    public void visitedConfiguration(Configuration conf);

    public int getHistoryLength();

    public int getTableSize();

    public String toString();

}
