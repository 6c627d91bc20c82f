/*
 * Declares a package-private lookup that maps a SimpleConfiguration to an integer.
 */
package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

interface VisualizingReplacingStrategyInterface {
    
    public int getNumber(SimpleConfiguration conf);
    
    
}
