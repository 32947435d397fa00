package se.telsatia.breeze.util.automation;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds components in a Swing component tree.
 */
public class RippedSwingTestUtil {

    /**
     * All components of the given class under the container, depth first in child order, so the
     * first element is the first such component a depth-first walk meets.
     */
    public static <T extends Component> List<T> getComponents(Container container, Class<T> componentClass) {
        List<T> result = new ArrayList<>();
        // A parent is listed before its descendants. An empty container gives an empty list.
        for (Component child : container.getComponents()) {
            if (componentClass.isInstance(child)) {
                result.add(componentClass.cast(child));
            }
            // Every Container is searched, including one that already matched, so a match nested
            // inside another match is also returned.
            if (child instanceof Container childContainer) {
                result.addAll(getComponents(childContainer, componentClass));
            }
        }
        return result;
    }
}
