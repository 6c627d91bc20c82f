package peldanor.opt_delta;

import java.util.HashSet;

/**
 * A Cluster of ConfigurationLines.
 */
public class ConfigurationLineCluster extends HashSet<ConfigurationLine> {

    
}
