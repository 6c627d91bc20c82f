/*
 * Parses the first tab-separated field of a trace line as hex into first_address and leaves
 * last_address at 0. Each line's result is memoized in a static map with LRU eviction that all
 * instances share. Equality, hashing and ordering look only at first_address.
 */
package peldanor.opt_delta;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A Configuration is a Range of Instructions, i.e. first_address to
 * last_address.
 * 
 * You can create those with either an int-pair or a constructor String with
 * Hex-Coding.
 */
public class SimpleConfiguration implements Comparable{

	private int first_address = 0;
	private int last_address = 0;

	// LRU cache of parsed lines, holding at most 512 entries
	private static HashMap<String,int[]> cache = new HashMap<String,int[]>();
	private static LinkedList<String> accesses = new LinkedList<String>();

	public SimpleConfiguration(int first_address, int last_address) {
		this.first_address = first_address;
		this.last_address = last_address;
		my_string = "[" + Integer.toString(getFirst_address(), 16) + "-" + Integer.toString(getLast_address(), 16) + "]";
	}

	public SimpleConfiguration(String line) {
		int[] data = null;
		if (cache.containsKey(line)) {
			data = cache.get(line);
			// A hit moves the line to the front of the recency list; LinkedList.remove scans up to
			// 512 entries to find it.
			accesses.remove(line);
			accesses.addFirst(line);
		} else {
			String[] parts = line.split("\t");
			data = new int[2];
			// "1f4\tx" parses to 500; a non-hex field throws NumberFormatException before anything
			// is cached.
			data[0] = Integer.parseInt(parts[0], 16);
			data[1] = 0;


			// When 512 lines are cached, the least recently used one at the tail is dropped first,
			// so the cache never exceeds 512 entries.
			if (accesses.size() >= 512) {
				cache.remove(accesses.pollLast());
			}
			cache.put(line, data);
			accesses.addFirst(line);

		}

		this.first_address = data[0];
		this.last_address = data[1];
		my_string = "[" + Integer.toString(getFirst_address(), 16) + "-" + Integer.toString(getLast_address(), 16) + "]";
	}
	/**
	 * Declared after the constructors, but its null initializer runs before each constructor body,
	 * so the string set there stays.
	 */
	private String my_string = null;

	@Override
	public String toString() {
		return my_string;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Requires exactly the same class, so an instance never equals an instance of a subclass.
		if (obj.getClass() == this.getClass()) {
			SimpleConfiguration other = (SimpleConfiguration) obj;
			return other.getFirst_address() == this.getFirst_address();
		}
		return false;
	}

	/**
	 * Orders by descending first address: with this at 0x10 and other at 0x20 it returns 16, so
	 * this sorts after.
	 */
	public int compareTo(Object o) {
		if (o instanceof SimpleConfiguration) {
			System.out.println("Hallo");
			SimpleConfiguration other = (SimpleConfiguration) o;
			if (other.getFirst_address() == this.getFirst_address()) {
				return 0;
			} else {
				return other.getFirst_address() - this.getFirst_address();
			}
		}
		System.out.println("ERROR");
		return -1;
	}

	@Override
	public int hashCode() {
		return getFirst_address();
	}

	/**
	 * @return the first_address
	 */
	public int getFirst_address() {
		return first_address;
	}

	/**
	 * @return the last_address
	 */
	public int getLast_address() {
		return last_address;
	}
}
