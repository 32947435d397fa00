/*
 * Walks every panel in a view container and, for each plot panel, asserts that its visualization
 * reports either empty content information or the waiting message. Any other text counts as a load
 * error.
 */
package se.telsatia.breeze.test.asserts;

import static org.hamcrest.CoreMatchers.anyOf;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;

public class AssertPlots {
    public static void assertThatPlotsLoadedCorrectly(ViewContainer viewController) {
        for (int i = 0; i < viewController.getViewPanelCount(); i++) {
            // Panels that are not plot panels are skipped.
            if (viewController.getViewPanelAt(i) instanceof PlotViewPanel view) {
                assertThat("Plot content information contains no error", view.getVisualization().getContentInformation(), anyOf(is(""), is("Waiting for content")));
            }
        }
    }
}
