package peldanor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The sample trace of src/test/resources, copied for a program to run on, and the console output
 * of a program's main.
 */
public class SampleTrace {

    public static final String TRACE = "mibench-sample_LO_BP/results_12_12_16_24_8_128_1_multilayer_loop_bpred/FlushLog.txt";

    /** Copies the sample into dir and returns the path of its FlushLog.txt. */
    public static Path copyTo(Path dir) throws Exception {
        Path target = dir.resolve(TRACE);
        Files.createDirectories(target.getParent());
        Files.copy(Paths.get(SampleTrace.class.getResource("/" + TRACE).toURI()), target);
        return target;
    }

    public interface Main {
        void run() throws Exception;
    }

    /** Runs main and returns what it printed; System.out is restored, also where main redirected it. */
    public static String output(Main main) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bytes, true);
        System.setOut(capture);
        try {
            main.run();
        } finally {
            if (System.out != capture)
                System.out.close();
            System.setOut(original);
        }
        return bytes.toString();
    }
}
