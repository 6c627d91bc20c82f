/*
 * Simulates replacement over a fixed set of configuration slots, in which up to sc_slots slots act
 * as shepherds and each owns one column of a count matrix. A hit stamps the slot in every column
 * it has not yet been seen in, which records the order of first use since each shepherd arrived.
 * On a miss, a free column is used if there is one. Otherwise the oldest shepherd's column picks
 * the victim: never-stamped slots first, else the highest stamp. The new configuration takes the
 * victim's slot and becomes the newest shepherd, so the flags, both recency lists, the counters
 * and the matrix change together.
 */
package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

import java.util.ArrayList;
import java.util.LinkedList;

public class ShepherdReplacementStrategy extends AbstractReplacingStrategy {

    /**
     * Per slot, the count-matrix column it owns as a shepherd (0 to sc_slots-1), or -1 for a main
     * slot.
     */
    private int[] shepherd_cache_flags;
    /**
     * Per column, the stamp given to the next slot that is hit for the first time in that column;
     * NVC_UNUSED means the column has no shepherd yet and is free for the next miss.
     */
    private int[] next_value_counter;
    /**
     * Indexed [slot][column]: the order in which each slot was first hit after that column's
     * shepherd was inserted; CM_EMPTY means it has not been hit since then.
     */
    private int[][] count_matrix;
    private LinkedList<Integer> empty_sc_lines;
    /**
     * Recency order of shepherd slot indices, most recent first; the last element is the oldest
     * shepherd, whose column picks the victim once every column is taken.
     */
    private LinkedList<Integer> sc_slot_accesses;
    /**
     * Recency order of main slot indices, most recent first; a position further back means older,
     * which breaks ties among never-stamped candidates.
     */
    private LinkedList<Integer> mc_slot_accesses;
    private int sc_slots;
    /**
     * Read by handleNoLoopMiss as "column free"; it differs from every real stamp, since counters
     * restart at 0.
     */
    private final int NVC_UNUSED = -1;
    /**
     * Marks a count-matrix cell that has not been stamped since its column was opened.
     */
    private int CM_EMPTY = -100;

    /**
     * Rebuilds all shepherd state for a new pass the same way the constructor does. Matrix cells
     * start at 0 rather than CM_EMPTY, so nothing is stamped until a miss opens a column.
     */
    public void resetCounters(int pass) {
        super.resetCounters(pass);
        shepherd_cache_flags = new int[slots];
        next_value_counter = new int[sc_slots];
        count_matrix = new int[slots][sc_slots];
        empty_sc_lines = new LinkedList<Integer>();
        sc_slot_accesses = new LinkedList<Integer>();
        mc_slot_accesses = new LinkedList<Integer>();
        for (int i = 0; i < slots; i++) {
            if (i < sc_slots) {
                shepherd_cache_flags[i] = i;
                next_value_counter[i] = NVC_UNUSED;
                // addFirst in ascending order leaves slot 0 at the tail as the oldest shepherd;
                // with sc_slots 3 the list is [2, 1, 0].
                sc_slot_accesses.addFirst(i);
                empty_sc_lines.add(i);
            } else {
                shepherd_cache_flags[i] = -1;
            }
            // One null per slot, so the get and set calls by slot index in handleNoLoopMiss work
            // before any slot is filled.
            configurations.add(null);
        }
    }

    /**
     * Creates a new ShepherdReplacementStrategy. sc_slots gives the number of slots that the Shepherd Cache can have, thus the number of next_value_counters
     * that we use, too.
     */
    public ShepherdReplacementStrategy(int sc_slots, int slots, boolean visualizing) {
        super(slots, visualizing);
        // Stored before the arrays are built, because the counter and matrix sizes depend on it.
        this.sc_slots = sc_slots;
        shepherd_cache_flags = new int[slots];
        next_value_counter = new int[sc_slots];
        count_matrix = new int[slots][sc_slots];
        empty_sc_lines = new LinkedList<Integer>();
        sc_slot_accesses = new LinkedList<Integer>();
        mc_slot_accesses = new LinkedList<Integer>();
        for (int i = 0; i < slots; i++) {
            if (i < sc_slots) {
                shepherd_cache_flags[i] = i;
                next_value_counter[i] = NVC_UNUSED;
                sc_slot_accesses.addFirst(i);
                empty_sc_lines.add(i);
            } else {
                shepherd_cache_flags[i] = -1;
            }
            configurations.add(null);
        }
    }

    /**
     * Always throws; victims are chosen inside handleNoLoopMiss instead.
     */
    protected SimpleConfiguration getEvictionCandidate(int pass) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String toString() {
        // Zero-pads the shepherd count to three digits; e.g. sc_slots 5 and slots 16 give
        // "Shepherd_005 16".
        String sl = sc_slots+"";
        while (sl.length()<3) sl = "0"+sl;
        
        return "Shepherd_"+sl+" "+slots;

    }

    @Override
    protected void handleNoLoopHit(SimpleConfiguration conf, int pass) {
        if (debug) System.out.println("Status vor dem Access von " + conf + ":");
        if (debug) printCurrentState();

        // Slot of the hit configuration, found by equals; on this hit path it must be present,
        // since -1 would make the row access throw.
        int index = configurations.indexOf(conf);

        if (debug) System.out.println("Index von " + conf + " ist " + index);
        
        // Stamps this slot in each column where it is still CM_EMPTY, then advances that column's
        // counter. E.g. with column 1's counter at 0, slot 5 hit first gets 0 and slot 3 hit next
        // gets 1; repeat hits keep their stamps.
        for (int i = 0; i < count_matrix[index].length; i++) {
            if (count_matrix[index][i] == CM_EMPTY) {
                //cm is empty, set it to next_value
                count_matrix[index][i] = next_value_counter[i];

                //increase next_value_counter[i]
                next_value_counter[i]++;
            }
        }

        //check if conf is sc, if so remove and add at first, else add at first
        
        if (shepherd_cache_flags[index] >= 0) {
            // Boxing to Integer makes remove drop the matching value rather than the element at
            // that position.
            sc_slot_accesses.remove(new Integer(index));
            sc_slot_accesses.addFirst(index);
        } else {
            mc_slot_accesses.remove(new Integer(index));
            mc_slot_accesses.addFirst(index);
        }

        if (debug) System.out.println("Status nach dem Access:");
        if (debug) printCurrentState();
        if (debug) System.out.println("###################################################");
        if (debug) System.out.println("###################################################");
    }

    @Override
    protected SimpleConfiguration handleNoLoopMiss(SimpleConfiguration conf, int pass) {

        if (debug) System.out.println("Status vor dem Replacement von " + conf + ":");
        if (debug) printCurrentState();


        //get first free SC slot
        int r_index = -100, o_index = -100;
        // The first column with an unused counter gives a free shepherd slot i; o_index is set to
        // the same slot, so the r_index == o_index branch below applies. If no column is free,
        // r_index stays -100.
        for (int i = 0; i < next_value_counter.length; i++) {
            if (next_value_counter[i] == NVC_UNUSED) {
                if (debug) System.out.println("Free slot found with NVU = " + next_value_counter[i] + " and NVU-index " + i);

                for (int j = 0; j < shepherd_cache_flags.length; j++) {
                    if (shepherd_cache_flags[i] == i) {
                        r_index = i;
                        o_index = r_index;
                        if (debug) System.out.println("shepherd_cache_flags[i] " + shepherd_cache_flags[i] + " is the loofed-for NVU index with slot " + i);
                        break;
                    }
                }
                break;
            }
        }


        //if no free SC slot, get MC object which happens to be on last access SC position
        if (r_index == -100) {
            if (debug) System.out.println("No free SC slot was found.");
            // All columns are in use: take the least recently used shepherd slot and map it to its
            // column, whose stamps rank every slot by first use since that shepherd arrived.
            int sc_index = sc_slot_accesses.getLast();
            sc_index = shepherd_cache_flags[sc_index];
            // The highest stamp (the latest first use) wins; any unstamped slot lifts max_counter
            // to MAX_VALUE, after which no stamp can win and the empty list decides. E.g. stamps
            // [0, 2, EMP, 1] first select 1, but slot 2 then overrides it.
            int max_counter = -1;
            if (debug) System.out.println("Oldest SC slot: " + sc_index);
            ArrayList<Integer> empty_slots = new ArrayList<Integer>();
            for (int i = 0; i < slots; i++) {
                if (count_matrix[i][sc_index] == CM_EMPTY) {
                    //set the maximum to maximum => will not be beaten => slot has priority
                    max_counter = Integer.MAX_VALUE;
                    empty_slots.add(i);
                    if (debug) System.out.println("Index count_matrix[" + i + "][" + sc_index + "] is EMPTY");
                } else if (max_counter < count_matrix[i][sc_index]) {
                    max_counter = count_matrix[i][sc_index];
                    r_index = i;
                }
            }

            //among the empty entries, pick the one accessed least recently in the MC order
            if (max_counter == Integer.MAX_VALUE) {
                // A larger index in mc_slot_accesses means older, and >= lets later slots win
                // ties; e.g. empty slots 2 and 6 with list [6, 4, 2] pick 2. A slot absent from
                // the list scores -1 and wins only while no earlier candidate scored 0 or more.
                int max_value = -1;
                for (int i : empty_slots) {
                    if (mc_slot_accesses.indexOf(i) >= max_value) {
                        max_value = mc_slot_accesses.indexOf(i);
                        r_index = i;
                        if (debug) System.out.println("Positon for " + i + " is " + max_value);
                    }
                }
            }
            if (debug) System.out.println("Selected index for use as R: " + r_index);

            // On this path O is the oldest shepherd slot; it hands its column to R unless the two
            // are the same slot.
            o_index = sc_slot_accesses.getLast();
        }


        // Read before the overwrite so the evicted configuration can be returned; it is null if
        // the slot was never filled.
        SimpleConfiguration r_item = configurations.get(r_index);
        SimpleConfiguration o_item = configurations.get(o_index);
        if (debug) System.out.println("R index / R item (maybe SC) / is SC: " + r_index + " / " + r_item + " / " + shepherd_cache_flags[r_index]);
        if (debug) System.out.println("O index / O item (for sure SC) / is SC: " + o_index + " / " + o_item + " / " + shepherd_cache_flags[o_index]);
        //check if SC part must be copied
        configurations.set(r_index, conf);

        // R is O itself: the slot stays a shepherd with the same column, which is refreshed by
        // moving it to the front and restarting its counter.
        if (r_index == o_index) {
            if (debug) System.out.println("1) r_index == o_index | both are SC => " + shepherd_cache_flags[o_index]);

            //move to front
            sc_slot_accesses.remove(new Integer(r_index));
            sc_slot_accesses.addFirst(r_index);

            //reset next_value_counter
            next_value_counter[shepherd_cache_flags[r_index]] = 0;

        } else {
            if (debug) System.out.println("1) r_index != o_index | SC R == " + shepherd_cache_flags[r_index] + " | SC O == " + shepherd_cache_flags[o_index]);

            //copy SC part from recently on SC pos to previous on MC pos => synonym for 'already in sc slot'
            shepherd_cache_flags[r_index] = (shepherd_cache_flags[o_index]);
            shepherd_cache_flags[o_index] = -1;

            //remove old from sc/mc and move to front of mc
            sc_slot_accesses.remove(new Integer(o_index));
            mc_slot_accesses.remove(new Integer(o_index));
            mc_slot_accesses.addFirst(o_index);

            //remove new from mc/sc and move to front of sc
            sc_slot_accesses.remove(new Integer(r_index));
            mc_slot_accesses.remove(new Integer(r_index));
            sc_slot_accesses.addFirst(r_index);

            // Restarting at 0 marks the column as in use, so later misses no longer treat it as
            // free.
            next_value_counter[shepherd_cache_flags[r_index]] = 0;


        }

        //reset r row in count matrix
        for (int i = 0; i < sc_slots; i++) {
            // Clears the new slot's row; its own column is then overwritten with CM_EMPTY by the
            // next loop.
            count_matrix[r_index][i] = 0;
        }

        //add new coloumn
        for (int i = 0; i < slots; i++) {
            // Opens the shepherd's column afresh: every slot, R included, becomes unstamped, so
            // only hits from now on rank slots for the next eviction in this column.
            count_matrix[i][shepherd_cache_flags[r_index]] = CM_EMPTY;
        }


        if (debug) System.out.println("Evicted: " + r_item);



        if (debug) System.out.println("Status nach dem Replacement:");
        if (debug) printCurrentState();
        if (debug) System.out.println("###################################################");
        
        if (debug) System.out.println("###################################################");
        // Only real evictions count; filling a slot that held null does not.
        if (r_item != null) counter_evicted++;
        return r_item;


    }

    /**
     * Loop hits leave all shepherd state unchanged.
     */
    protected void handleLoopHit(SimpleConfiguration conf, int pass) {
        //nothing to do right now


    }

    /**
     * Debug dump: the counters, then one row per slot with its configuration padded to 10
     * characters, its shepherd flag and its matrix row, then both recency lists.
     */
    private void printCurrentState() {

        System.out.println("+---------------------------------------------------");
        System.out.print("| Next Value Counters: ");
        for (int i = 0; i < sc_slots; i++) {
            if (next_value_counter[i] == NVC_UNUSED) {
                System.out.print("UNU  ");
            } else {
                System.out.print(getIntString(next_value_counter[i]) + " ");
            }
        }
        System.out.println("");
        String confstring = null;
        for (int i = 0; i < slots; i++) {
            System.out.print("| [" + i + "]  ");
            confstring = configurations.get(i) + "";
            while (confstring.length() < 10) confstring += " ";
            System.out.print(confstring);
            System.out.print("   ");
            if (shepherd_cache_flags[i] >= 0) System.out.print(" ");
            System.out.print(shepherd_cache_flags[i]);
            System.out.print("  ");
            for (int j = 0; j < sc_slots; j++) {
                if (count_matrix[i][j] == CM_EMPTY) {
                    System.out.print("EMP  ");
                } else {
                    System.out.print(getIntString(count_matrix[i][j]) + " ");
                }
            }

            System.out.println("");
        }
        System.out.println("| sc_slot_accesses:     " + sc_slot_accesses);
        System.out.println("| mc_slot_accesses:     " + mc_slot_accesses);
        System.out.println("+---------------------------------------------------");
    }

    /**
     * Left-pads with spaces to width 3, e.g. 7 gives "  7"; longer numbers stay unpadded.
     */
    private String getIntString(int value) {
        String r = value+"";
        while(r.length()<3) r=" "+r;
        return r;
    }
    
    
    
}
