/*
 * Cuts a trace of configurations into lines and greedily picks configurations to mark.
 * handleFilePrepare must run first: it passes each trace row to handleConfiguration. That method
 * numbers distinct configurations from 1, counts their uses and splits the trace into lines, each
 * a run of indices that ends just before an index would repeat, counting how often each line
 * occurs. getConfigurationsToMark then reads those counts, optionally merges similar lines with
 * doClustering, drops light lines and selects configurations until each remaining line has fewer
 * than RELEVANT_LINE_SIZE unselected entries. All state lives in instance fields and is never
 * reset, so a second file read adds to the first.
 */
package peldanor.opt_delta.qdlru;

import peldanor.opt_delta.ConfigurationLine;
import peldanor.opt_delta.SimpleConfiguration;
import peldanor.opt_delta.Visualize;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * parses a trace of configurations into lines and selects the configurations to mark
 *
 */
public class QDLruPreparator {

  /**
   * When true, a merge also unions the removed line's entries into the kept line; when false, only
   * the weights are added.
   */
  private boolean merge_applies_union;
  /**
   * Lines whose count after clustering is at or below this value are dropped before marking.
   */
  private Integer min_weight_per_line_to_be_relevant;
  private boolean debug = false;
  private int slots;
  /**
   * Upper limit on a merge distance in doClustering; a pair at exactly this distance still merges.
   */
  private int max_merging_distance;

  public QDLruPreparator(int slots, int weight_threshold, int max_merging_distance, boolean merge_applies_union) {
    this.merge_applies_union = merge_applies_union;
    this.min_weight_per_line_to_be_relevant = weight_threshold;
    this.slots = slots;
    this.max_merging_distance = max_merging_distance;
  }

  /**
   * Reads the trace and collects its configurations into lines
   */
  public void handleFilePrepare(String filename, int insns_to_run) {
    BufferedReader br = null;
    int line_counter = 0;
    try {
      br = new BufferedReader(new FileReader(filename));
      if (br.ready()) {
        br.readLine(); // read header
      }
      // Each row after the header is parsed into a SimpleConfiguration; reading stops once ready()
      // reports no more input.
      while (br.ready()) {
        String line = br.readLine();
        SimpleConfiguration conf = new SimpleConfiguration(line);
        handleConfiguration(conf);
        // The check follows handling and the counter starts at 0, so insns_to_run + 1 rows are
        // processed; e.g. 2 handles three rows, and a negative value reads the whole file.
        if (line_counter == insns_to_run) {
          break;
        }
        line_counter++;
      }
      // The line still open at the end of the read is stored as well.
      if (active_line != null) {
        // Only lines gets this final count; lines_index gives the last line no sequence number.
        Integer counter = lines.get(active_line);
        lines.put(active_line, counter == null ? 1 : counter + 1);
      }

    } catch (Exception ex) {
      // Any exception is logged under the Visualize logger; state built before it stays, but the
      // open line then goes uncounted.
      Logger.getLogger(Visualize.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
      try {
        if (br != null) {
          br.close();
        }
      } catch (IOException ex) {
        Logger.getLogger(Visualize.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }
  /**
   * Previous configuration handled, used to drop immediate repeats.
   */
  private SimpleConfiguration last_conf = null;

  /**
   * Selects all relevant Configuration starting from the list of intervals which were formed during trace parsing
   */
  public HashSet<SimpleConfiguration> getConfigurationsToMark(int RELEVANT_LINE_SIZE, int max_merge_distance) {
    // Works on a copy of the map so this.lines keeps the raw counts; the ConfigurationLine keys
    // are the same objects.
    HashMap<ConfigurationLine, Integer> all_lines_and_access = new HashMap<ConfigurationLine, Integer>(this.lines);
    int counter = 0;

    // Clustering runs only for a positive argument; the distance limit it applies is the
    // constructor's max_merging_distance, and this argument is only printed there.
    if (max_merge_distance > 0) {
      all_lines_and_access = doClustering(all_lines_and_access, max_merge_distance, merge_applies_union);
    }
    ArrayList<ConfigurationLine> lines_to_drop = new ArrayList<ConfigurationLine>();
    for (ConfigurationLine line : all_lines_and_access.keySet()) {
      int my_weight = all_lines_and_access.get(line);
      // A line must occur more often than the threshold to stay; e.g. with threshold 2, a line
      // seen twice is dropped.
      if (my_weight <= min_weight_per_line_to_be_relevant) {
        lines_to_drop.add(line);
      }
    }
    // Removal runs in a second loop because removing inside the keySet iteration would throw
    // ConcurrentModificationException.
    for (ConfigurationLine line : lines_to_drop) {
      all_lines_and_access.remove(line);
    }
    counter = 0;
    System.out.println("      * All lines after clustering (" + max_merge_distance + ") and filtering (" + min_weight_per_line_to_be_relevant + ")");
    for (ConfigurationLine line : all_lines_and_access.keySet()) {
      System.out.println("        [" + counter + "] " + all_lines_and_access.get(line) + "  " + line);
      counter++;
    }

    HashSet<SimpleConfiguration> selected_configurations = new HashSet<SimpleConfiguration>();
    System.out.println("    * Marking Configurations");

    ArrayList<ConfigurationLine> too_long_lines = new ArrayList<ConfigurationLine>();
    ArrayList<ConfigurationLine> short_enough_lines = new ArrayList<ConfigurationLine>();
    for (ConfigurationLine line : all_lines_and_access.keySet()) {
      // Only lines with at least RELEVANT_LINE_SIZE entries need configurations selected from
      // them.
      if (line.size() >= RELEVANT_LINE_SIZE) {
        too_long_lines.add(line);
      } else {
        short_enough_lines.add(line);
      }
    }
    // Each pass selects one more unselected configuration of the first long line, so that line
    // leaves once fewer than RELEVANT_LINE_SIZE of its entries stay unselected; a positive size is
    // needed for this to end.
    while (!too_long_lines.isEmpty()) {
      // The first line stays first until it finishes, because removals keep the list order.
      ConfigurationLine line = too_long_lines.get(0);
      System.out.println("      - Behandelt wird Zeile " + line);
      int min_penalty = Integer.MAX_VALUE;
      int best_index = -1;

      // Penalty is the index's use count minus the weights of all long lines containing it; e.g.
      // 10 uses in lines of weight 3 and 4 give 3, so configurations shared by heavy lines are
      // preferred.
      for (int index : line) {
        // Every index in a line was counted when it was added, so this lookup finds a value.
        int index_weight = index_use_counter.get(index);
        if (selected_configurations.contains(index_to_conf.get(index))) {
          continue;
        }
        // try on all other too long lines to subtract their corrective weight
        for (ConfigurationLine long_line : too_long_lines) {
          // The line being handled is in too_long_lines too, so its own weight is also subtracted.
          if (long_line.contains(index)) {
            Integer correction = all_lines_and_access.get(long_line);
            if (correction == null) {
              correction = 0;
            }
            index_weight -= correction;
          }
        }
        // Only a strictly smaller penalty wins, so ties keep the earliest index in the line's
        // iteration order.
        if (index_weight < min_penalty) {
          best_index = index;
          min_penalty = index_weight;
        }
      }
      System.out.println("        Ausgewählt wird Index " + best_index + " mit Penalty " + min_penalty);
      selected_configurations.add(index_to_conf.get(best_index));
      // now check if we have ready lines?

      // a too long line is finished once its unselected part is shorter than RELEVANT_LINE_SIZE
      ArrayList<ConfigurationLine> finished_lines = new ArrayList<ConfigurationLine>();
      for (ConfigurationLine my_line : too_long_lines) {
        // how many conf inside my line are in the selected set
        int selected_lines_counter = 0;
        for (int index : my_line) {
          if (selected_configurations.contains(index_to_conf.get(index))) {
            selected_lines_counter++;
          }
        }
        // E.g. a line of size 5 with 2 selected entries leaves 3 unselected, which is below a
        // RELEVANT_LINE_SIZE of 4, so the line is finished.
        if (my_line.size() - selected_lines_counter < RELEVANT_LINE_SIZE) {
          // move it
          System.out.println("        Damit erledigt: " + my_line);
          finished_lines.add(my_line);
        }
      }
      // Finished lines are moved in a separate loop so too_long_lines is not changed while it is
      // iterated.
      for (ConfigurationLine my_line : finished_lines) {
        too_long_lines.remove(my_line);
        short_enough_lines.add(my_line);
      }
    }
    return selected_configurations;
  }

  private SimpleConfiguration getConfForIndex(int index) {
    return index_to_conf.get(index);
  }
  /**
   * Together with index_to_conf, this is a one-to-one map between configurations and indices.
   */
  private HashMap<SimpleConfiguration, Integer> conf_to_index = new HashMap<SimpleConfiguration, Integer>();
  private HashMap<Integer, SimpleConfiguration> index_to_conf = new HashMap<Integer, SimpleConfiguration>();
  /**
   * Uses per index; immediate repeats are not counted.
   */
  private HashMap<Integer, Integer> index_use_counter = new HashMap<Integer, Integer>();
  /**
   * Last index handed out; it is pre-incremented, so indices start at 1.
   */
  private int max_index = 0;
  /**
   * Line to the number of times it was closed.
   */
  private HashMap<ConfigurationLine, Integer> lines = new HashMap<ConfigurationLine, Integer>();
  /**
   * Line to a sequence number, from 0, in order of first closing.
   */
  private HashMap<ConfigurationLine, Integer> lines_index = new HashMap<ConfigurationLine, Integer>();
  private int max_line_index = 0;
  /**
   * Line being collected; null until the first configuration arrives.
   */
  private ConfigurationLine active_line = null;
  /**
   * Smallest index in the open line, reset to MAX_VALUE for each new line.
   */
  private int active_line_min = Integer.MAX_VALUE;

  private void handleConfiguration(SimpleConfiguration conf) {
    boolean my_debug = false;
    // Only an immediate repeat is dropped: it neither counts as a use nor ends a line, while A B A
    // still splits at the second A.
    if (last_conf != null) {
      if (last_conf.equals(conf)) {
        // no jump on same conf please
        return;
      }
    }
    last_conf = conf;

    Integer my_index = this.conf_to_index.get(conf);
    // A configuration seen for the first time gets max_index + 1, so indices follow the order of
    // first appearance.
    if (my_index == null) {
      my_index = ++this.max_index;
      conf_to_index.put(conf, my_index);
      index_to_conf.put(my_index, conf);

    }

    // is this starting a new line?
    boolean start_new_line = false;
    if (active_line == null) {
      start_new_line = true; // always at the beginning
    } else if (active_line.contains(my_index)) {
      // if the conf already is in cur line, start a new line
      start_new_line = true;
    }

    // E.g. indices 1, 2, 3, 1, 2, 4 close line [1, 2, 3] at the second 1, and [1, 2, 4] stays open
    // to the end.
    if (start_new_line) {
      // The addition of a new line begins here, but let's update the old one...
      if (active_line != null) {
        // this is not the first line...
        Integer counter = lines.get(active_line);
        if (counter == null) {
          counter = 0;
        }
        counter++;
        lines.put(active_line, counter);
        // give each line seen for the first time its own index
        Integer line_index = lines_index.get(active_line);
        if (line_index == null) {
          line_index = max_line_index;
          max_line_index++;
          lines_index.put(active_line, line_index);
        }

      }
      // new line
      if (my_debug) {
        System.out.println("I started a new line. Last: " + active_line);
      }
      active_line = new ConfigurationLine();
      active_line_min = Integer.MAX_VALUE;

    }
    // The index that caused the split becomes the first entry of the new line.
    active_line.add(my_index);
    active_line_min = Math.min(my_index, active_line_min);

    Integer counter = index_use_counter.get(my_index);
    if (counter == null) {
      counter = 0;
    }
    counter++;
    index_use_counter.put(my_index, counter);
  }

  /**
   * Greedy agglomerative merging over line weights; it clears and refills the map it receives with
   * the surviving clusters' lines and summed weights, and returns that same map.
   */
  private HashMap<ConfigurationLine, Integer> doClustering(HashMap<ConfigurationLine, Integer> lines_to_weight_map, int MAX_MERGE_DISTANCE, boolean merge_applies_union) {
    boolean my_debug = false;
    boolean plot_distance_matrix = false;
    // Stands for no distance: it marks the diagonal and removed clusters, and a search that finds
    // only this value stops.
    int MAX_VALUE = 99999;
    // hierarchical clustering of the lines
    ArrayList<ConfigurationLineCluster> clusters = new ArrayList<ConfigurationLineCluster>();

    for (ConfigurationLine line : lines_to_weight_map.keySet()) {
      clusters.add(new ConfigurationLineCluster(line, lines_to_weight_map.get(line)));
    }
    if (my_debug) {
      System.out.println("      * Clusters before merging (length > " + this.slots + ")");
      for (int index = 0; index < clusters.size(); index++) {
        ConfigurationLineCluster cluster = clusters.get(index);
        if (cluster != null) {
          System.out.println("        index=" + index + " " + cluster);
        }
      }
    }

    if (my_debug) {
      System.out.println("###################################################");
      System.out.println("###################################################");
    }

    // Every pair is computed in both orders; the reverse order of a cached pair is served from
    // ConfigurationLineCluster's cache.
    int distance_matrix[][] = new int[clusters.size()][clusters.size()];
    for (int a = 0; a < clusters.size(); a++) {
      for (int b = 0; b < clusters.size(); b++) {
        distance_matrix[a][b] = clusters.get(a).getDistance(clusters.get(b));
      }
    }
    //set diag as infinity
    for (int a = 0; a < clusters.size(); a++) {
      // A line's distance to itself is 0, so without this the search would pick the diagonal
      // first.
      distance_matrix[a][a] = MAX_VALUE;
    }

    if (plot_distance_matrix) {
      for (int a = 0; a < clusters.size(); a++) {
        for (int b = 0; b < clusters.size(); b++) {
          System.out.print(distance_matrix[a][b]);
          // The spaces pad each entry to six characters, e.g. 42 gets four spaces.
          if (distance_matrix[a][b] < 100000) {
            System.out.print(" ");
          }
          if (distance_matrix[a][b] < 10000) {
            System.out.print(" ");
          }
          if (distance_matrix[a][b] < 1000) {
            System.out.print(" ");
          }
          if (distance_matrix[a][b] < 100) {
            System.out.print(" ");
          }
          if (distance_matrix[a][b] < 10) {
            System.out.print(" ");
          }

        }
        System.out.println("");
      }
    }
    if (my_debug) {
      System.out.println("###################################################");
      System.out.println("###################################################");
    }

    int merge_counter = 0;
    System.out.println("      * Merging...");
    // At most 1024 merges; each merge removes one cluster, so n lines allow at most n - 1.
    for (int iteration = 0; iteration < 1024; iteration++) {
      int min_distance = MAX_VALUE;
      int index_to_delete = -1;
      int index_to_keep = -1;
      // Only a strictly smaller value replaces the minimum, so ties keep the first pair in
      // row-major order.
      for (int a = 0; a < distance_matrix.length; a++) {
        for (int b = 0; b < distance_matrix.length; b++) {
          if (distance_matrix[a][b] < min_distance) {
            min_distance = distance_matrix[a][b];
            index_to_delete = a;
            index_to_keep = b;
          }
        }
      }
      if (min_distance == MAX_VALUE) {
        System.out.println("          No smaller distance found than infinity. => EXIT");
        break;
      }
      // E.g. with a limit of 20, a pair at 20 merges but a pair at 21 ends the loop.
      if (min_distance > this.max_merging_distance) {
        System.out.println("          Minimum distance " + min_distance + " is larger then max allowed distance " + this.max_merging_distance);
        break;
      }

      System.out.println("          Let's merge " + index_to_delete + " and " + index_to_keep + " with distance " + min_distance);

      // the cluster with the smaller weight gets deleted
      if (clusters.get(index_to_delete).getWeight() > clusters.get(index_to_keep).getWeight()) {
        int temp = index_to_delete;
        index_to_delete = index_to_keep;
        index_to_keep = temp;
      }
      // now index_to_delete will definitively be deleted
      // index_to_keep will remain and get the weight from index_to_delete
      ConfigurationLineCluster cluster_to_delete = clusters.get(index_to_delete);
      ConfigurationLineCluster cluster_to_keep = clusters.get(index_to_keep);

      System.out.println("          Going to delete: index=" + index_to_delete + " " + cluster_to_delete);
      System.out.println("          Going to keep:   index=" + index_to_keep + " " + cluster_to_keep);

      int new_cluster_weight = cluster_to_delete.getWeight() + cluster_to_keep.getWeight();
      if (merge_applies_union) {
        cluster_to_keep.mergeWith(cluster_to_delete);
      }
      // The slot is set to null instead of being removed, so list positions stay aligned with
      // matrix rows and columns.
      ConfigurationLineCluster deleted = clusters.set(index_to_delete, null);
      System.out.println("          Deleted: " + deleted);

      cluster_to_keep.setWeight(new_cluster_weight);

      merge_counter += 1;

      //now update distance matrix of index_to_keep with min of old distance matrix of index_to_keep and only delete index_to_delete
      for (int a = 0; a < distance_matrix.length; a++) {
        // Single linkage: distances are not recomputed from the merged line; e.g. distances of 30
        // and 12 to a third cluster give 12.
        distance_matrix[index_to_keep][a] = Math.min(distance_matrix[index_to_keep][a], distance_matrix[index_to_delete][a]);
        distance_matrix[a][index_to_keep] = Math.min(distance_matrix[a][index_to_keep], distance_matrix[a][index_to_delete]);
      }

      // The min step just copied the merge distance into the kept cluster's diagonal cell, so the
      // diagonal and the deleted row and column return to the sentinel.
      for (int a = 0; a < distance_matrix.length; a++) {
        for (int b = 0; b < distance_matrix.length; b++) {
          if (a == index_to_delete) {
            distance_matrix[a][b] = MAX_VALUE;
          }
          if (b == index_to_delete) {
            distance_matrix[a][b] = MAX_VALUE;
          }
          if (a == b) {
            distance_matrix[a][b] = MAX_VALUE;
          }
        }
      }
      if (plot_distance_matrix) {
        for (int a = 0; a < clusters.size(); a++) {
          for (int b = 0; b < clusters.size(); b++) {
            System.out.print(distance_matrix[a][b]);
            if (distance_matrix[a][b] < 100000) {
              System.out.print(" ");
            }
            if (distance_matrix[a][b] < 10000) {
              System.out.print(" ");
            }
            if (distance_matrix[a][b] < 1000) {
              System.out.print(" ");
            }
            if (distance_matrix[a][b] < 100) {
              System.out.print(" ");
            }
            if (distance_matrix[a][b] < 10) {
              System.out.print(" ");
            }

          }
          System.out.println("");
        }
      }
    }
    if (my_debug) {

      System.out.println("      * Clusters after merging (length > " + this.slots + ")");
      for (int index = 0; index < clusters.size(); index++) {
        ConfigurationLineCluster cluster = clusters.get(index);
        if (cluster != null) {
          System.out.println("        index=" + index + " " + cluster);
        }
      }
    }

    System.out.println("      * " + merge_counter + " merges performed (max_merge_distance = " + MAX_MERGE_DISTANCE + ").");

    // The argument map itself is cleared and refilled, so the caller's map is the one returned.
    lines_to_weight_map.clear();
    for (ConfigurationLineCluster cluster : clusters) {
      if (cluster != null) {
        lines_to_weight_map.put(cluster.getItem(), cluster.getWeight());
      }
    }
    return lines_to_weight_map;
  }
}
