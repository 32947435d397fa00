/*
 * Checks that copying a ShortFrame block by block into an RtFrame returns every column value for
 * many band counts and block counts, and that an RtFrame with more blocks than columns is refused
 * with a fixed message.
 */
package se.telsatia.breeze.backend.realtime;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Assert;
import org.junit.Test;

import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.test.asserts.AssertCloseTo;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class RtFrameTest {

  @Test
  public void testDifferentSetups(){
    // Band counts grow from 1 while the width stays 12, and blocks range from 1 to 12, so no case
    // asks for more blocks than columns.
    for (int i = 1; i < 10; i+=2) {
      for (; i < 200 ; i+=20) {
        for (int blocks = 1; blocks <= 12; blocks++) {
          evaluate(new BandCount(i),new PixelWidth(12),
              blocks);
        }
      }
    }
  }

  @Test
  public void shouldThrowExceptionOnMoreBlocksThenColumns() {
    try{
      evaluate(new BandCount(10),new PixelWidth(10),
          12);
    }catch(RuntimeException re){
      MatcherAssert.assertThat("exception has correct message",re.getMessage(),
          CoreMatchers.equalTo("blocks cannot be more then columns: blocks = 12 columns = 10"));
      return;
    }
    Assert.fail("should have thrown exception");
  }

  /**
   * Row 0 holds each column's own index as its value, so a column copied into the wrong place or
   * missed shows up as a wrong value.
   */
  private void evaluate(BandCount rows, PixelWidth columns, int blocks) {
    BandNames bandNames = BandNames.fromIndex(rows.value);
    RtFrame frame = new RtFrame(rows,columns,bandNames,blocks);
    ShortFrame smlFrame = new ShortFrame(rows,columns,bandNames);
    for (int i = 0; i < columns.value; i++) {
      smlFrame.setFrameValue(0,i,i);
    }

    // Every block index has to be copied before the read-back loop checks all columns.
    for (int i = 0; i < blocks; i++) {
      smlFrame.copyFrameIntoBlock(frame,i,null);
    }
    for (int i = 0; i < columns.value; i++) {
      AssertCloseTo.assertThatNumberIsCloseTo("rows="+rows+",columns="+columns+",blocks="+blocks,
          frame.getFrameValue(0,i),i,0.001);
    }
  }
}
