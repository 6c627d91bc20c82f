/*
 * A predictor that never predicts: query always gives 0, and it keeps no history and reports no
 * table.
 */
package peldanor.strategy;

import peldanor.Configuration;

public class NullConfigurationPredictor implements ConfigurationPredictor {

    public NullConfigurationPredictor() {

    }

    public int query(int entry) {
        return 0;
    }

    public void visitedConfiguration(Configuration conf) {
        // do nothing
    }

    public int getHistoryLength() { return 0; }

    public int getTableSize() {
        return 0; // don't have a table
    }


    @Override
    public String toString() {
        return "NullP";
    }

}
