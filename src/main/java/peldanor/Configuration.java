/*
 * Holds one trace record: a hex start address, cycle and instruction deltas and a line count,
 * either given directly or parsed from one tab-separated row.
 */
package peldanor;

public class Configuration {

    public int first_address = 0;
    public String last_address = "";
    public long delta_cycles = 0;
    public long delta_insns = 0;
    public short lines = 0;
    public String uuid;

    public Configuration(int first_address, String last_address, long delta_cycles, long delta_insns, short lines) {
        this.first_address = first_address;
        this.last_address = last_address;
        this.delta_cycles = delta_cycles;
        this.delta_insns = delta_insns;
        this.lines = lines;
    }

    /**
     * Needs at least ten tab fields, else ArrayIndexOutOfBoundsException; field 0 is parsed as hex
     * ("1f" gives 31) and also kept as text, while fields 5, 6 and 9 are decimal.
     */
    public Configuration(String line) {
        String[] parts = line.split("\t");
        this.first_address = Integer.parseInt(parts[0], 16);
        this.last_address = parts[0];
        this.delta_cycles = Long.parseLong(parts[5]);
        this.delta_insns = Long.parseLong(parts[6]);
        this.lines = Short.parseShort(parts[9]);
    }

    @Override
    public String toString() {
        // Lowercase hex without leading zeros, so 31 prints as "1f".
        return Integer.toString(this.first_address, 16);
    }
}
