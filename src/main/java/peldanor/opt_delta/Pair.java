/*
 * Holds an int key and a value; compareTo compares keys reversed, so sorting puts key 5 before key
 * 3.
 */
package peldanor.opt_delta;

public class Pair<E> implements Comparable<Pair>{
	public int key = 0;
	public E value = null;
	public Pair(int a, E b) {
		key = a;
		value = b;
	}

	@Override
	public int compareTo(Pair o) {
		return Integer.compare(o.key, key);
	}
}
