package se.telsatia.breeze.util.performance;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PredictionStatisticsTest {

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    @Test
    public void readBackMaxMemUsage() throws Exception {
        // The summary skips the first 1,000 rows, so 1,100 rows are written in the format save()
        // uses, each with a memory use of 5000 and its own frame number.
        File file = tempFolder.newFile("data.csv");
        try (PrintWriter p = new PrintWriter(file, StandardCharsets.ISO_8859_1)) {
            p.println("Line;FrameNumber;MemUsage;Delta(Out-In);In Diff;Out Diff;DroppedFrames");
            for (int i = 0; i < 1_100; i++) {
                // Line numbers start at 1 and frame numbers at 0. After the first 1,000 rows are
                // skipped, 100 rows remain, all at 5000.
                p.println((i + 1) + ";" + i + ";5000;2;0;0;0");
            }
        }

        assertThat(new PredictionStatistics(file).calcSummary().getMaxMemUsage(), is(5000));
    }
}
