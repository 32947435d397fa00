/*
 * Checks ReduceFromFileSize.value() against fixed file information. With total size 1 the result
 * stays at the minimum of 1. With total size 9 it moves from 1 to 2 as the second argument drops
 * from 9 to 3. A max dimension of 1000 raises it to 4.
 */
package se.telsatia.breeze.evince.data;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;

import se.telsatia.breeze.entry.analyse.model.ReduceFromFileSize;

public class ReduceFromFileSizeTest {

    @Test
    public void test() {
        final ReduceFromFileSize.FileInfo info = new ReduceFromFileSize.FileInfo();
        info.totalSize = 1;
        MatcherAssert.assertThat("Min should be 1", new ReduceFromFileSize(info, 10, 10).value(),
                CoreMatchers.is(1));
        info.totalSize = 9;
        MatcherAssert.assertThat("Reduce should be 1", new ReduceFromFileSize(info, 9, 10).value(),
                CoreMatchers.is(1));
        MatcherAssert.assertThat("Reduce should be 2", new ReduceFromFileSize(info, 3, 10).value(),
                CoreMatchers.is(2));
    }

    @Test
    public void testWithMaxDimension() {
        final ReduceFromFileSize.FileInfo info = new ReduceFromFileSize.FileInfo();
        info.totalSize = 9;
        info.maxDimension = 1000;
        // Same total size as the first test but with maxDimension 1000 and third argument 100; the
        // expected result is 4.
        MatcherAssert.assertThat("Reduce should be 4", new ReduceFromFileSize(info, 9, 100).value(),
                CoreMatchers.is(4));
    }
}
