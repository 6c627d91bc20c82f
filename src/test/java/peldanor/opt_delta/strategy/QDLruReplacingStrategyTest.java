package peldanor.opt_delta.strategy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class QDLruReplacingStrategyTest {

    @TempDir
    Path dir;

    /**
     * Three rounds of 10 20 30 40, three of 10 20 30 50, then 10: the lines [10 20 30 40] and
     * [10 20 30 50], each of weight 3, 25 % apart. 10 is used 7 times, 20 and 30 6 times, 40 and
     * 50 3 times.
     */
    private String trace() throws Exception {
        StringBuilder sb = new StringBuilder("header\n");
        for (int last : new int[]{0x40, 0x40, 0x40, 0x50, 0x50, 0x50})
            for (int address : new int[]{0x10, 0x20, 0x30, last})
                sb.append(String.format("%06x\t0\n", address));
        sb.append("000010\t0\n");
        Path file = dir.resolve("FlushLog.txt");
        Files.writeString(file, sb);
        return file.toString();
    }

    @Test
    void prepareMarksConfigurationsOfEachLongLine() throws Exception {
        // each line has a penalty of 7 - 6 = 1 for 10, 0 for 20, 30, 40 and 50: 20 then 30
        // leave fewer than 3 unmarked in both lines
        QDLruReplacingStrategy strategy = new QDLruReplacingStrategy(0, 0, true, 3, false);
        strategy.prepare(trace());
        assertEquals(Set.of(0x20, 0x30), strategy.getQdConfsSet());
    }

    @Test
    void prepareMergesLinesWithinTheMergingDistance() throws Exception {
        // merged into [10 20 30 50 40] of weight 6: 50 and 40 (3 - 6) go first, then 20 (6 - 6)
        QDLruReplacingStrategy strategy = new QDLruReplacingStrategy(30, 0, true, 3, false);
        strategy.prepare(trace());
        assertEquals(Set.of(0x20, 0x40, 0x50), strategy.getQdConfsSet());
    }
}
