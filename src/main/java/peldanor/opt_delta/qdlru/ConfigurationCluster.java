/*
 * Cluster of configuration lines: merging adds the other line's entries and transitions, and the
 * distance turns the transition ratio into an integer that falls as the ratio rises.
 */
package peldanor.opt_delta.qdlru;

import peldanor.opt_delta.ConfigurationLine;

public class ConfigurationCluster extends Cluster<ConfigurationLine> {

  public ConfigurationCluster(ConfigurationLine line, int weight) {
    super(line, weight);
  }

  @Override
  public void mergeWith(Cluster<ConfigurationLine> other) {
    this.getItem().addAll(other.getItem());
    this.getItem().addTransitions(other.getItem());
  }

  @Override
  public int getDistance(Cluster<ConfigurationLine> other) {
    double distance = this.getItem().getTransitionRatio(other.getItem());
    // E.g. a ratio of 0.25 gives -250 + 1000 = 750, and a ratio of 1.0 gives 0.
    return -1 * (int) (distance * 1000) + 1000;
  }
}
