/*
 * Cluster of configuration lines: merging adds the other line's entries, and the distance is a
 * normalized edit distance in percent. getDistance writes each line as a string with one char per
 * index and computes the Levenshtein distance. It divides that by the shorter line's size and
 * rounds to a percentage. Results go into a static LRU cache shared by all instances, which is
 * searched under either order of the pair.
 */
package peldanor.opt_delta.qdlru;

import peldanor.opt_delta.ConfigurationLine;

import java.util.HashMap;
import java.util.LinkedList;

public class ConfigurationLineCluster extends Cluster<ConfigurationLine> {

  public ConfigurationLineCluster(ConfigurationLine line, int weight) {
    super(line, weight);
  }

  @Override
  public void mergeWith(Cluster<ConfigurationLine> other) {
    this.getItem().addAll(other.getItem());
  }

  // LRU cache of computed distances, keyed by the string forms of both lines
  private static HashMap<String, Integer> distance_cache = new HashMap<String, Integer>();
  /**
   * Cache keys, most recently used first; eviction takes keys from the tail.
   */
  private static LinkedList<String> distance_cache_access = new LinkedList<String>();
  private static int cache_size = 1024;

  @Override
  public int getDistance(Cluster<ConfigurationLine> other) {
    boolean debug = false;
    ConfigurationLine aset = this.getItem();
    ConfigurationLine bset = other.getItem();

    // Levenshtein distance between the lines, each index taken as one character
    String str1 = "";
    for (int achar : aset) {
      str1 = str1 + (char) achar;
    }
    String str2 = "";
    for (int bchar : bset) {
      str2 = str2 + (char) bchar;
    }
    // Identical lines return 0 before the cache is consulted, so such pairs are never stored.
    if (str1.equals(str2)) {
      return 0;
    }
    String key = str1 + " | " + str2;
    String key_inverse = str2 + " | " + str1;

    if (distance_cache.containsKey(key)) {
      // A hit moves its key to the front, which keeps the access list in LRU order.
      distance_cache_access.remove(key);
      distance_cache_access.addFirst(key);
      return distance_cache.get(key);
    }
    if (distance_cache.containsKey(key_inverse)) {
      distance_cache_access.remove(key_inverse);
      distance_cache_access.addFirst(key_inverse);
      return distance_cache.get(key_inverse);
    }

    // Cell [i][j] holds the edits that turn the first i chars of str1 into the first j of str2;
    // e.g. "abc" to "abd" ends at 1.
    int[][] distance_matrix = new int[str1.length() + 1][str2.length() + 1];
    for (int i = 0; i <= str1.length(); i++) {
      distance_matrix[i][0] = i;
    }
    for (int j = 0; j <= str2.length(); j++) {
      distance_matrix[0][j] = j;
    }
    for (int i = 1; i <= str1.length(); i++) {
      for (int j = 1; j <= str2.length(); j++) {
        distance_matrix[i][j] = minimum(distance_matrix[i - 1][j] + 1, distance_matrix[i][j - 1] + 1, distance_matrix[i - 1][j - 1]
            + ((str1.charAt(i - 1) == str2.charAt(j - 1)) ? 0 : 1));
      }
    }
    int result = distance_matrix[str1.length()][str2.length()];

    double distance = ((double) result) / Math.min(aset.size(), bset.size());
    if (debug) {
      System.out.println("Ergebnis für " + aset + " und " + bset + " ist " + result + " Stellen, das sind " + distance * 100.0 + " %.");
    }
    // E.g. 2 edits between lines of size 4 and 6 give 2 / 4 = 0.5, which is cached and returned as
    // 50.
    result = (int) Math.round(distance * 100.0);
    // Eviction runs before the insert, so the cache can hold cache_size + 1 keys.
    while (distance_cache_access.size() > cache_size) {
      distance_cache.remove(distance_cache_access.pollLast());
    }
    distance_cache.put(key, result);
    distance_cache_access.addFirst(key);
    return result;
  }

  private static int minimum(int a, int b, int c) {
    int min = Integer.MAX_VALUE;

    if (a < b) {
      min = a;
    } else {
      min = b;
    }
    if (c < min) {
      min = c;
    }
    return min;
  }
}
