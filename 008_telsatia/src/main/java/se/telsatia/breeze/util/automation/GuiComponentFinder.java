package se.telsatia.breeze.util.automation;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;

public class GuiComponentFinder {

    /**
     * This is the timeout used by every overload that takes no explicit Time.
     */
    public static final Time DEFAULT_AWAIT_TIMEOUT = Time.FifteenSeconds;

    /**
     * Recursively searches the container and its sub-containers for {@code Component} that is an instance of the
     * specified {@code componentClass}.
     *
     * @param container
     *         root container to start seaching from
     * @param componentClass
     *         {@code Component} must be an instance of this class
     * @param <T>
     *         the component type
     * @return very first {@code Component} that meets the search conditions as specified; {@code null} if no
     *         matching {@code Component}
     */
    public static <T extends Component> T awaitComponent(final Container container, final Class<T> componentClass) {
        return awaitComponent(container, componentClass, DEFAULT_AWAIT_TIMEOUT);
    }

    /**
     * Recursively searches the container and its sub-containers for {@code Component} that is an instance of the
     * specified {@code componentClass}.
     *
     * @param container
     *         root container to start seaching from
     * @param componentClass
     *         {@code Component} must be an instance of this class
     * @param timeout
     *         timeout for how long to await the component
     * @param <T>
     *         the component type
     * @return very first {@code Component} that meets the search conditions as specified; {@code null} if no
     *         matching {@code Component}
     */
    public static <T extends Component> T awaitComponent(final Container container, final Class<T> componentClass, final Time timeout) {
        // The message is only used if the wait times out. It is built eagerly on every call.
        return awaitComponent(container, componentClass, timeout,
                "Timeout while waiting for component of class " + componentClass.getSimpleName());
    }

    /**
     * Recursively searches the container and its sub-containers for {@code Component} that is an instance of the
     * specified {@code componentClass}.
     *
     * @param container
     *         root container to start seaching from
     * @param componentClass
     *         {@code Component} must be an instance of this class
     * @param timeout
     *         timeout for how long to await the component
     * @param message
     *         error message shown if timeout occurs
     * @param <T>
     *         the component type
     * @return very first {@code Component} that meets the search conditions as specified; {@code null} if no
     *         matching {@code Component}
     */
    public static <T extends Component> T awaitComponent(final Container container, final Class<T> componentClass, final Time timeout,
                                                         final String message) {
        // The lookup is wrapped in a lambda so it can be re-evaluated on every poll until the
        // component appears.
        return awaitComponentOrErrorDialog(container, () -> getComponent(container, componentClass), timeout, message);
    }

    public static <T extends Component> T getComponent(final Container container, final Class<T> componentClass) {
        final List<? extends Component> components = RippedSwingTestUtil.getComponents(container, componentClass);
        // The first element of the list is taken, so the list's order decides which of several
        // matching components is returned. An empty list gives null.
        return components.size() > 0 ? (T) components.get(0) : null;
    }

    /**
     * Recursively searches the container and its sub-containers for {@code Component} that satisfies the search
     * conditions specified by {@code name} and {@code componentClass}.
     * <p>
     *
     * @param container
     *         root container to start seaching from
     * @param name
     *         {@code Component}'s name must have the specified name
     * @param componentClass
     *         {@code Component} must be an instance of this class
     * @param <T>
     *         the component type
     * @return very first {@code Component} that meets the search conditions as specified; {@code null} if no
     *         matching {@code Component}
     */
    public static <T extends Component> T awaitComponent(final Container container, final String name, final Class<T> componentClass) {
        return awaitComponent(container, name, componentClass, DEFAULT_AWAIT_TIMEOUT);
    }

    /**
     * Recursively searches the container and its sub-containers for {@code Component} that satisfies the search
     * conditions specified by {@code name} and {@code componentClass}.
     * <p>
     *
     * @param container
     *         root container to start seaching from
     * @param name
     *         {@code Component}'s name must have the specified name
     * @param timeout
     *         timeout for how long to await the component
     * @param componentClass
     *         {@code Component} must be an instance of this class
     * @param <T>
     *         the component type
     * @return very first {@code Component} that meets the search conditions as specified; {@code null} if no
     *         matching {@code Component}
     */
    public static <T extends Component> T awaitComponent(final Container container, final String name, final Class<T> componentClass,
                                                         final Time timeout) {
        return awaitComponent(container, name, componentClass, timeout,
                "timeout waiting for component with name: " + name + " and class " + componentClass.getSimpleName());
    }

    /**
     * Recursively searches the container and its sub-containers for {@code Component} that satisfies the search
     * conditions specified by {@code name} and {@code componentClass}.
     * <p>
     *
     * @param container
     *         root container to start seaching from
     * @param name
     *         {@code Component}'s name must have the specified name
     * @param timeout
     *         timeout for how long to await the component
     * @param componentClass
     *         {@code Component} must be an instance of this class
     * @param message
     *         error message if timeout occurs
     * @param <T>
     *         the component type
     * @return very first {@code Component} that meets the search conditions as specified; {@code null} if no
     *         matching {@code Component}
     */
    public static <T extends Component> T awaitComponent(final Container container, final String name, final Class<T> componentClass,
                                                         final Time timeout, final String message) {
        // The named lookup goes through the filter-based walk, not through RippedSwingTestUtil, so
        // its search order is that of the walk.
        return awaitComponentOrErrorDialog(container, () -> getComponent(container, name, componentClass), timeout, message);
    }

    /**
     * Same as {@code awaitComponent(container, name, componentClass)} only that it waits for component to also be shown
     * (calling isShowing()).
     */
    public static <T extends Component> T awaitShownComponent(final Container container, final String name, final Class<T> componentClass,
                                                              final Time timeout) {
        // isShowing is true only when the component and all of its ancestors are visible and
        // displayable. A component that exists but is hidden keeps the wait going.
        return awaitComponentOrErrorDialog(container, () -> {
            final T component = getComponent(container, name, componentClass);
            // If a named match exists but is not showing, the poll returns null. The error-dialog
            // check and the next poll then run.
            return component != null && component.isShowing() ? component : null;
        }, timeout, "Timeout while waiting for SHOWN component of class " + componentClass.getSimpleName()
                + " with name " + name);
    }

    public static <T extends Component> T getComponent(final Container container, final String name, final Class<T> componentClass) {
        // name must not be null or this throws NullPointerException. A component whose own name is
        // null simply does not match.
        return getComponent(container, component -> componentClass.isInstance(component) && name.equals(component.getName()), componentClass);
    }

    /**
     * Recursively searches the container and its sub-containers for {@code Component} that satisfies the search
     * conditions specified by {@code componentFilter}. Waits for timeout specified by
     *
     * @param container
     *         root container to start seaching from
     * @param componentFilter
     *         search class search filter implementation
     * @param componentClass
     *         class to wait for
     * @param <T>
     *         the component type
     * @return very first {@code Component} that meets the search conditions as specified; {@code null} if no
     *         matching {@code Component}
     * @see {@link #DEFAULT_AWAIT_TIMEOUT}
     */
    public static <T extends Component> T awaitComponent(final Container container, final GuiComponentFinder.ComponentFilter componentFilter,
                                                         final Class<T> componentClass) {
        return awaitComponent(container, componentFilter, componentClass, DEFAULT_AWAIT_TIMEOUT);
    }

    /**
     * Recursively searches the container and its sub-containers for {@code Component} that satisfies the search
     * conditions specified by {@code componentFilter}. Waits for the specified timeout.
     *
     * @param container
     *         root container to start seaching from
     * @param componentFilter
     *         search class search filter implementation
     * @param componentClass
     *         class to wait for
     * @param timeout
     *         timeout for how long to await the component
     * @param <T>
     *         the component type
     * @return very first {@code Component} that meets the search conditions as specified; {@code null} if no
     *         matching {@code Component}
     */
    public static <T extends Component> T awaitComponent(final Container container, final GuiComponentFinder.ComponentFilter componentFilter,
                                                         final Class<T> componentClass,
                                                         final Time timeout) {
        // The class name is not in this message because the filter is arbitrary.
        return awaitComponentOrErrorDialog(container, () -> getComponent(container, componentFilter, componentClass), timeout,
                "Timeout while waiting for component with custom filter");
    }

    /**
     * This is a depth-first, pre-order walk. A container that matches is returned before any of
     * its children are looked at, and earlier siblings win over later ones. componentClass is used
     * only for the unchecked cast, so the filter itself must guarantee the type. Otherwise the
     * ClassCastException shows up at the caller's assignment, not here.
     */
    public static <T extends Component> T getComponent(Container container, ComponentFilter componentFilter, Class<T> componentClass) {
        for (Component component : container.getComponents()) {
            if (componentFilter.filter(component)) {
                return (T) component;
            }
            // The recursion also goes into components that failed the filter, so a non-matching
            // panel still has its children searched.
            if (component instanceof Container) {
                final Component subComponent = getComponent((Container) component, componentFilter, componentClass);
                if (subComponent != null) {
                    return (T) subComponent;
                }
            }
        }
        return null;
    }

    /**
     * Shortcut method for awaiting a {@code BreezeButton}. Same behaviour as
     * {@code awaitComponent(container, name, BreezeButton.class)}.
     *
     * @param container
     *         root container to start seaching from
     * @param name
     *         {@code BreezeButton}'s name must have the specified name
     * @return very first {@code BreezeButton} that meets the search conditions as specified; {@code null} if no
     *         matching {@code BreezeButton}
     */
    public static BreezeButton awaitButton(Container container, String name) {
        // The name must match exactly, case included, and the component must be an instance of
        // BreezeButton. A plain JButton with the same name is skipped.
        return awaitComponent(container, name, BreezeButton.class);
    }

    /**
     * Shortcut method for awaiting a {@code BreezeToggleButton}. Same behaviour as
     * {@code awaitComponent(container, name, BreezeToggleButton.class)}.
     *
     * @param container
     *         root container to start seaching from
     * @param name
     *         {@code BreezeToggleButton}'s name must have the specified name
     * @return very first {@code BreezeToggleButton} that meets the search conditions as specified; {@code null} if no
     *         matching {@code BreezeToggleButton}
     */
    public static BreezeToggleButton awaitToggleButton(final Container container, final String name) {
        return awaitComponent(container, name, BreezeToggleButton.class);
    }

    /**
     * Shortcut method for awaiting a {@code JButton}. Same behaviour as
     * {@code awaitComponent(container, name, JButton.class)}.
     *
     * @param container
     *         root container to start seaching from
     * @param name
     *         {@code JButton}'s name must have the specified name
     * @return very first {@code JButton} that meets the search conditions as specified; {@code null} if no
     *         matching {@code JButton}
     */
    public static JButton awaitJButton(final Container container, final String name) {
        // A BreezeButton that is also a JButton subclass would match here too, so the first one in
        // tree order wins.
        return awaitComponent(container, name, JButton.class);
    }

    /**
     * Recursively searches the container and its sub-containers for a {@code javax.swing.JLabel} or
     * {@code javax.swing.text.JTextComponent} which has the text specified in {@code texts}.
     *
     * @param container
     *         the starting container
     * @param texts
     *         text to await must contain
     * @return {@code true} once a matching component that meets the search conditions as specified was found within
     * timeout
     */
    public static boolean awaitComponentTreeContainsText(final Container container, final String... texts) {
        // With no texts given, this waits only for any label or text component with non-null text.
        return awaitComponentTreeContainsText(container, DEFAULT_AWAIT_TIMEOUT, texts);
    }

    /**
     * Recursively searches the container and its sub-containers for a {@code javax.swing.JLabel} or
     * {@code javax.swing.text.JTextComponent} which has the text specified in {@code texts}.
     *
     * @param container
     *         the starting container
     * @param timeout
     *         how long to await the search
     * @param texts
     *         text to await must contain
     * @return {@code true} once a matching component that meets the search conditions as specified was found within
     * timeout
     */
    public static boolean awaitComponentTreeContainsText(final Container container, final Time timeout,
                                                         final String... texts) {
        // The result of the wait is discarded. A timeout surfaces from the wait itself, so this
        // method either returns true or does not return.
        awaitComponentOrErrorDialog(container, () -> getComponentContainingText(container, texts), timeout,
                "Timeout while waiting for component contains text " + Arrays.toString(texts));
        return true;
    }

    /**
     * JLabel is checked before JTextComponent. Any other component counts as non-matching but is
     * still descended into by getComponent.
     */
    public static Component getComponentContainingText(final Container container, final String... texts) {
        return getComponent(container, component -> {
            if (component instanceof JLabel) {
                return labelContainsText((JLabel) component, texts);
            } else if (component instanceof JTextComponent) {
                return textComponentContainsText((JTextComponent) component, texts);
            } else {
                return false;
            }
        }, Component.class);
    }

    /**
     * Checks if {@code javax.swing.JLabel} has the text specified in {@code texts}.
     *
     * @param jLabel
     *         the label to be inspected
     * @param texts
     *         the texts to be searched for in the {@code javax.swing.JLabel}
     * @return {@code true} if {@code javax.swing.JLabel} has the text specified in {@code texts}; otherwise {@code
     * false}
     */
    public static boolean labelContainsText(final JLabel jLabel, final String... texts) {
        final String text = jLabel.getText();
        // getText may return null, and this is treated as no match rather than letting contains
        // throw.
        if (text == null) {
            return false;
        }
        return stringContainsAllStrings(text, texts);
    }

    /**
     * Checks if {@code javax.swing.text.JTextComponent} has the text specified in {@code texts}.
     *
     * @param textComponent
     *         the text component to be inspected
     * @param texts
     *         the texts to be searched for in the {@code javax.swing.text.JTextComponent}
     * @return {@code true} if {@code javax.swing.text.JTextComponent} has the text specified in {@code texts};
     * otherwise {@code false}
     */
    public static boolean textComponentContainsText(final JTextComponent textComponent, final String... texts) {
        final String text = textComponent.getText();
        // This is the same null guard as for labels.
        if (text == null) {
            return false;
        }
        return stringContainsAllStrings(text, texts);
    }

    /**
     * With no substrings this returns true, so calling the text methods with no texts matches any
     * label or text component whose text is non-null. An empty substring is contained in every
     * string. Every substring has to be present, in any order, and they may overlap.
     */
    private static boolean stringContainsAllStrings(String string, String... substrings) {
        for (String substring : substrings) {
            if (!string.contains(substring)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This wraps every awaitComponent variant. Each poll first tries the real lookup. Only when
     * that finds nothing does it look for a showing "Error" dialog, so a test fails at once with
     * the dialog's text instead of waiting out the whole timeout.
     */
    private static <T extends Component> T awaitComponentOrErrorDialog(final Container container,
                                                                       final GuiComponentFinder.FindComponentCallback<T> callback,
                                                                       final Time timeout,
                                                                       final String message) {
        return genericComponentWait(() -> {
            final T component = callback.callback();
            if (component != null) {
                return component;
            }
            // The dialog is searched only inside the given container. A dialog attached elsewhere
            // in the window hierarchy will not be seen, and the wait then runs to its timeout. The
            // title comparison ignores case, so "ERROR" and "error" both match.
            final BreezeOptionDialog breezeOptionDialog = getComponent(container,
                    c -> c instanceof BreezeOptionDialog
                            && ((BreezeOptionDialog) c).isShowing()
                            && "Error".equalsIgnoreCase(((BreezeOptionDialog) c).getTitle()),
                    BreezeOptionDialog.class);
            if (breezeOptionDialog != null) {
                // The AssertionError escapes from inside the polling callback. Whether the wait
                // loop passes it through unchanged depends on ThreadUtil.awaitOrThrow.
                throw new AssertionError("Unexpected error dialog: " + breezeOptionDialog.getTitle() + "\n" + breezeOptionDialog.getText());
            }


            return null;
        }, timeout, message);
    }

    /**
     * Default interface for recurisve {@code Component} filtering.
     *
     * @see {@link GuiComponentFinder#awaitComponent(Container, ComponentFilter, Class, Time)}
     */
    public interface ComponentFilter {
        /**
         * Checks if {@code Component} meets the search condition.
         *
         * @param component
         *         the {@code Component} to be inspected
         * @return {@code true} if {@code Component} meets the search condition; otherwise {@code false}
         */
        boolean filter(Component component);
    }

    /**
     * Awaits a certain custom gui state
     *
     * @param guiStateCallback
     *         gui state await implentation
     * @throws AssertionError
     *         if the gui state could not be satisfied within timeout
     * @see {@link #DEFAULT_AWAIT_TIMEOUT}
     */
    public static void waitForGuiState(GuiStateCallback guiStateCallback) {
        // The default message is used when the caller gives none.
        waitForGuiState(guiStateCallback, "timeout waiting for custom gui state callback");
    }

    /**
     * Awaits a certain custom gui state
     *
     * @param guiStateCallback
     *         gui state await implementation
     * @param timeoutMessage
     *         message to assert with if timeout occurs
     * @throws AssertionError
     *         if the gui state could not be satisfied within timeout
     * @see {@link #DEFAULT_AWAIT_TIMEOUT}
     */
    public static void waitForGuiState(GuiStateCallback guiStateCallback, String timeoutMessage) {
        waitForGuiState(guiStateCallback, DEFAULT_AWAIT_TIMEOUT, timeoutMessage);
    }

    /**
     * Awaits a certain custom gui state
     *
     * @param guiStateCallback
     *         gui state await implentation
     * @param timeout
     *         timeout for how long to await the gui state
     * @throws AssertionError
     *         if the gui state could not be satisfied within timeout
     */
    public static void waitForGuiState(GuiStateCallback guiStateCallback, Time timeout) {
        waitForGuiState(guiStateCallback, timeout, "timeout waiting for custom gui state callback");
    }

    /**
     * Awaits a certain custom gui state
     *
     * @param guiStateCallback
     *         gui state await implentation
     * @param timeout
     *         timeout for how long to await the gui state
     * @param timeoutMessage
     *         optional message to assert with if timeout occurs
     * @throws AssertionError
     *         if the gui state could not be satisfied within timeout
     */
    public static void waitForGuiState(GuiStateCallback guiStateCallback, Time timeout, String timeoutMessage) {
        // The state callback is evaluated repeatedly by ThreadUtil until it returns true or the
        // timeout passes. It should not block.
        ThreadUtil.awaitOrThrow(() -> guiStateCallback.guiIsInState(), timeout, timeoutMessage);
    }

    public interface FindComponentCallback<T extends Component> {
        T callback();
    }

    /**
     * The callback runs once per poll and then once more after the wait, so it must be side-effect
     * free and cheap. The final lookup can return null if the component went away between the last
     * successful poll and this call. It can also throw if an error dialog appeared in that gap.
     */
    public static <T extends Component> T genericComponentWait(final GuiComponentFinder.FindComponentCallback<T> callback, Time timeout, String message) {
        waitForGuiState(() -> callback.callback() != null, timeout, message);
        // This is a fresh lookup, not the instance seen during polling. Re-querying means the
        // caller gets the component as it is now.
        return callback.callback();
    }

    public interface GuiStateCallback {
        boolean guiIsInState();
    }
}
