package peldanor.opt_delta.qdlru;

/**
 * An item with a weight; subclasses define how two clusters merge and how far apart they are.
 */
public abstract class Cluster<T> {

  private T item;
  private int weight;

  public Cluster(T item, int weight) {
    this.item = item;
    this.weight = weight;
  }

  public T getItem() {
    return item;
  }

  public int getWeight() {
    return weight;
  }

  public void setWeight(int weight) {
    this.weight = weight;
  }

  public abstract void mergeWith(Cluster<T> other);

  public abstract int getDistance(Cluster<T> other);

  @Override
  public String toString() {
    return "[" + weight + "] " + item;
  }
}
