/*
 * Finds Swing and AWT components in a container tree for GUI automation, either at once or by
 * polling until they appear. The get methods search the tree and return null when nothing matches.
 * Each await overload wraps such a search in genericComponentWait, which passes a non-null check,
 * a timeout and an error message through waitForGuiState to ThreadUtil.awaitOrThrow, then runs the
 * search once more to return its result. Overloads without a timeout use DEFAULT_AWAIT_TIMEOUT.
 * Text lookups treat a JLabel or JTextComponent as a match when its text contains every requested
 * string.
 */
package se.telsatia.breeze.util.automation;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;

/**
 * The unchecked warning comes from the cast in the filter-based getComponent, which cannot check
 * the result against T.
 */
@SuppressWarnings("unchecked")
public class GuiComponentFinder {
  public static final Time DEFAULT_AWAIT_TIMEOUT = Time.FifteenSeconds;

  public static <T extends Component> T awaitComponent(Container root, Class<T> c) {
    return awaitComponent(root, c, DEFAULT_AWAIT_TIMEOUT);
  }

  public static <T extends Component> T awaitComponent(Container root, Class<T> c, Time timeout) {
    return awaitComponent(root, c, timeout, "Timeout while waiting for component of class " + c.getSimpleName());
  }

  public static <T extends Component> T awaitComponent(Container root, Class<T> c, Time timeout, String errorMessage) {
    return genericComponentWait(() -> {
      return getComponent(root, c);
    }, timeout, errorMessage);
  }

  /**
   * Takes the first element of the list from RippedSwingTestUtil.getComponents, and null when that
   * list is empty, so callers and the await wrappers treat null as not found.
   */
  public static <T extends Component> T getComponent(Container parent, Class<T> c) {
    var components = RippedSwingTestUtil.getComponents(parent, c);
    return components.size() > 0 ? components.get(0) : null;
  }

  public static <T extends Component> T awaitComponent(Container parent, String componentName, Class<T> c) {
    return awaitComponent(parent, componentName, c, DEFAULT_AWAIT_TIMEOUT);
  }

  public static <T extends Component> T awaitComponent(Container parent, String componentName, Class<T> c, Time timeout) {
    return awaitComponent(parent, componentName, c, timeout, "timeout waiting for component with name: "+componentName+" and class "+c.getSimpleName());
  }

  public static <T extends Component> T awaitComponent(Container parent, String componentName, Class<T> c, Time timeout, String errorMessage) {
    return genericComponentWait(() -> {
      return getComponent(parent, componentName, c);
    }, timeout, errorMessage);
  }

  /**
   * A match also needs isShowing, which AWT makes true only when the component and all its
   * ancestors are visible inside a displayed window, so a hidden component with the right name
   * keeps the wait going.
   */
  public static <T extends Component> T awaitShownComponent(Container parent, String componentName, Class<T> c, Time timeout) {
    return genericComponentWait(() -> getComponent(parent, component ->
        c.isInstance(component) && componentName.equals(component.getName()) && component.isShowing(), c), timeout, "Timeout while waiting for SHOWN component of class " + c.getSimpleName() + " with name " + componentName);
  }

  public static <T extends Component> T getComponent(Container parent, String componentName, Class<T> c) {
    return getComponent(parent, component -> {
      // componentName is dereferenced here, so it must not be null; components whose own name is
      // null never match.
      return c.isInstance(component) && componentName.equals(component.getName());
    }, c);
  }

  public static <T extends Component> T awaitComponent(Container parent, ComponentFilter filter, Class<T> c) {
    return awaitComponent(parent, filter, c, DEFAULT_AWAIT_TIMEOUT);
  }

  public static <T extends Component> T awaitComponent(Container parent, ComponentFilter filter, Class<T> c, Time timeout) {
    return genericComponentWait(() -> {
      return getComponent(parent, filter, c);
    }, timeout, "Timeout while waiting for component with custom filter");
  }

  /**
   * Searches depth-first in pre-order and returns the first descendant the filter accepts; parent
   * itself is never tested. The class c only fixes T, so the filter must accept only instances of
   * T, or the caller gets a ClassCastException when it uses the result.
   */
  public static <T extends Component> T getComponent(Container parent, ComponentFilter filter, Class<T> c) {
    for (var subComponent : parent.getComponents()) {
      if (filter.filter(subComponent)) {
        return (T) subComponent;
      } else if (subComponent instanceof Container) {
        var componentInSubTree = getComponent((Container) subComponent, filter, c);
        if (componentInSubTree != null) {
          return componentInSubTree;
        }
      }
    }
    return null;
  }

  public static BreezeButton awaitButton(Container container, String buttonName) {
    return awaitComponent(container, buttonName, BreezeButton.class);
  }

  public static BreezeToggleButton awaitToggleButton(Container container, String buttonName) {
    return awaitComponent(container, buttonName, BreezeToggleButton.class);
  }

  public static JButton awaitJButton(Container container, String buttonName) {
    return awaitComponent(container, buttonName, JButton.class);
  }

  public static boolean awaitComponentTreeContainsText(Container container, String... textToContain) {
    return awaitComponentTreeContainsText(container, GuiComponentFinder.DEFAULT_AWAIT_TIMEOUT, textToContain);
  }

  public static boolean awaitComponentTreeContainsText(Container container, Time timeout, String... textToContain) {
    // The found component is thrown away; the call only blocks until some component holds all the
    // strings.
    genericComponentWait(() -> {
      return getComponentContainingText(container, textToContain);
    }, timeout, "Timeout while waiting for component contains text " + Arrays.toString(textToContain));
    // The method returns true whenever the wait comes back; a timeout goes through awaitOrThrow
    // with the error message instead of returning false.
    return true;
  }

  public static Component getComponentContainingText(Container container, String... textToContain) {
    return getComponent(container, component -> {
      if (component instanceof JLabel) {
        var label = (JLabel) component;
        return labelContainsText(label, textToContain);
      } else if (component instanceof JTextComponent) {
        var textComponent = (JTextComponent) component;
        return textComponentContainsText(textComponent, textToContain);
      }
      // Components other than labels and text components never match, though their children are
      // still searched.
      return false;
    }, Component.class);
  }

  public static boolean labelContainsText(JLabel label, String... textToContain) {
    var remainingText = label.getText();
    if (remainingText == null) {
      return false;
    }
    return stringContainsAllStrings(remainingText, textToContain);
  }

  public static boolean textComponentContainsText(JTextComponent textComponent, String... textToContain) {
    var remainingText = textComponent.getText();
    if (remainingText == null) {
      return false;
    }
    return stringContainsAllStrings(remainingText, textToContain);
  }

  /**
   * All strings must appear, in any order and possibly overlapping. For text "Total: 42 SEK",
   * {"Total", "42"} gives true and {"Total", "43"} gives false. An empty array gives true, so any
   * non-null text matches.
   */
  private static boolean stringContainsAllStrings(String text, String... textToContain) {
    for (var t : textToContain) {
      if (!text.contains(t)) {
        return false;
      }
    }
    return true;
  }

  public interface FindComponentCallback<T extends Component> {
    public T callback();
  }

  public static <T extends Component> T genericComponentWait(FindComponentCallback<T> c, Time timeout, String errorMessage) {
    GuiComponentFinder.waitForGuiState(() -> c.callback() != null, timeout, errorMessage);
    // The search runs again after the wait succeeds, because the predicate keeps only a boolean
    // and not the component.
    return c.callback();
  }

  public interface ComponentFilter {
    public boolean filter(Component c);
  }

  public static void waitForGuiState(GuiStateCallback cb) {
    waitForGuiState(cb, "timeout waiting for custom gui state callback");
  }

  public static void waitForGuiState(GuiStateCallback cb, String errorMessage) {
    waitForGuiState(cb, DEFAULT_AWAIT_TIMEOUT, errorMessage);
  }

  public static void waitForGuiState(GuiStateCallback cb, Time timeout) {
    waitForGuiState(cb, timeout, "timeout waiting for custom gui state callback");
  }

  public static void waitForGuiState(GuiStateCallback cb, Time timeout, String errorMessage) {
    // The lambda adapts GuiStateCallback to the condition type that awaitOrThrow takes, so every
    // waitForGuiState overload ends here.
    ThreadUtil.awaitOrThrow(() -> cb.guiIsInState(), timeout, errorMessage);
  }

  public interface GuiStateCallback {
    public boolean guiIsInState();
  }
}
