/*
 * Checks that a plain text parameter is editable and visible by default, visible even with a null
 * node.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import org.junit.Assert;
import org.junit.Test;

public class TextParameterTest {
    @Test
    public void testParameterEditable() {
        Assert.assertTrue(new TextParameter("test", "Test").isEditable());
    }

    @Test
    public void testParameterVisible() {
        Assert.assertTrue(new TextParameter("test", "Test").isVisible(null));
    }

}
