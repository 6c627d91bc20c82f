/*
 * main passes a layer trace path, from the first argument or a default, to prepare with 8 layers.
 * prepare builds one QDLru strategy with weight 0, hands it to ChallengeBasic.handleFile as the
 * only list entry, and then reads its QD configuration set.
 */
package peldanor.opt_delta;

import peldanor.opt_delta.strategy.AbstractReplacingStrategy;
import peldanor.opt_delta.strategy.QDLruReplacingStrategy;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs a QDLru strategy over a layer trace and returns its QD configuration set.
 */
public class Prepare {

    public static void main(String[] args) {
        StringBuffer output = prepare(new File(args.length > 0 ? args[0] : "C:\\Users\\jdoe\\Desktop\\default-mibench-tele-crc32\\results_12_12_8_24_8_128_1_loop_bpred\\layer_trace.txt"), 8);
        System.out.println(output);
    }

    public static StringBuffer prepare(File layer_trace, int layers) {
        // Declare Strategies and Records
        ArrayList<AbstractReplacingStrategy> strategies = new ArrayList<AbstractReplacingStrategy>();
        int[] layers_list = {layers};
        int insns_to_run = Integer.MAX_VALUE;

        QDLruReplacingStrategy qdlru = new QDLruReplacingStrategy(0, 0, true, layers, false);
        strategies.add(qdlru);
        strategies.get(0).setDebugLevel(0);

        int log_level = 0;
        String filename = layer_trace.getAbsolutePath();
        StringBuffer my_result_buffer = new StringBuffer();
        StringBuffer sample_buffer = new StringBuffer();
        StringBuffer hot_regions = new StringBuffer();

        ChallengeBasic.handleFile(filename, strategies, insns_to_run, log_level, my_result_buffer, sample_buffer, hot_regions);
        
        StringBuffer result = new StringBuffer();
        // Each configuration is written as a number followed by \n, in the set's iteration order;
        // an empty set gives an empty buffer.
        for (Integer i : qdlru.getQdConfsSet()) {
            result.append(i + "\n");
        }
        
        return result;
    }
}
