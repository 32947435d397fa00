/*
 * Feeds setInsets the values 70, 90, 30 and 40 on a 100 by 80 panel. It reads back the insets
 * passed to the change callback, whose opposite sides must not add up to more than the width or
 * the height.
 */
package se.telsatia.breeze.frontend.main.settings.sensor;

import java.awt.Graphics2D;

import org.junit.Assert;
import org.junit.Test;

public class InsetsPanelTest {

    @Test
    public void leftAndTopPastTheOppositeLinesGiveNoNegativeCrop() {
        InsetsPanel panel = new InsetsPanel(100, 80, InsetsPanel.InsetsType.Segmentation) {
            @Override
            public void drawContent(Graphics2D g, int x, int y, int vw, int vh) {
            }
        };
        // The one-element array lets the lambda store the callback's insets.
        int[][] received = new int[1][];
        panel.setInsetsChanged(insets -> received[0] = insets);

        panel.setInsets(70, 90, 30, 40);

        int[] insets = received[0];
        Assert.assertTrue(insets[InsetsPanel.LEFT] + insets[InsetsPanel.RIGHT] <= 100);
        Assert.assertTrue(insets[InsetsPanel.TOP] + insets[InsetsPanel.BOTTOM] <= 80);
    }
}
