/*
 * Static helpers that drive the Swing GUI from a non-event thread, such as a test thread: each one
 * finds a component under a container through GuiComponentFinder and then clicks it, selects in it
 * or sets a value on it. Most actions run through SwingUtilities.invokeAndWait, so the caller
 * blocks until the event dispatch thread has run them, and checked exceptions come back wrapped in
 * RuntimeException. Several helpers then poll with waitForGuiState until the GUI shows the
 * expected result. awaitProgress pairs an action with BreezeProgressDialog's finish callback. The
 * Robot helpers move the real mouse instead of calling component methods.
 */
package se.telsatia.breeze.util.automation;

import static se.telsatia.breeze.util.automation.GuiComponentFinder.DEFAULT_AWAIT_TIMEOUT;
import static se.telsatia.breeze.util.automation.GuiComponentFinder.awaitComponent;
import static se.telsatia.breeze.util.automation.GuiComponentFinder.awaitShownComponent;
import static se.telsatia.breeze.util.automation.GuiComponentFinder.waitForGuiState;

import java.awt.AWTException;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BoolHolder;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.cache.StudyList;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PostProcessingPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeButtonInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeTogglePanel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewList;
import se.telsatia.breeze.frontend.main.MainPanel;
import se.telsatia.map.common.NiceDataFormat;

/**
 * Raw types are used on purpose for JComboBox and the other generic Swing components, whose item
 * types differ from field to field.
 */
@SuppressWarnings("rawtypes")
public class GuiNavigationHelper {

    public static void awaitAndClickDialogOk(Container guiComponent) {
        // The dialog button is looked up by its component name "ok" and must become available
        // within DEFAULT_AWAIT_TIMEOUT.
        awaitAndClickDialog(guiComponent, "ok", DEFAULT_AWAIT_TIMEOUT);
    }

    public static void awaitAndClickDialogOkAwaitProgress(final Container guiComponent) {
        // Wrapping the click in awaitProgress means this returns only after the progress dialog
        // reports that its next action has finished, not just after the click.
        awaitProgress(() -> {
            awaitAndClickDialogOk(guiComponent);
        });
    }

    public static void awaitAndClickDialogCancel(Container guiComponent) {
        awaitAndClickDialog(guiComponent, "cancel", DEFAULT_AWAIT_TIMEOUT);
    }

    public static void awaitAndClickDialog(Container guiComponent, String buttonName, Time timeout) {
        // This uses awaitComponent and not awaitShownComponent, unlike awaitAndClickButton, so the
        // lookup here does not go through the shown-component variant.
        BreezeButton okButton = awaitComponent(guiComponent, buttonName, BreezeButton.class, timeout);
        try {
            // invokeAndWait blocks until doClick has run on the event thread; calling this from
            // the event thread itself makes invokeAndWait throw an Error.
            SwingUtilities.invokeAndWait(okButton::doClick);
        } catch (InvocationTargetException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void mainScreenGotoStudies(BreezeFrame frame) {
        mainScreenGoto(frame, BreezeType.Project);
    }

    public static void mainScreenGotoModels(BreezeFrame frame) {
        // The master cache singleton is cleared before the panel opens, so the getDefaultContext
        // call inside mainScreenGoto runs after the clear.
        BreezeMasterCache.clearInstance();
        mainScreenGoto(frame, BreezeType.Analyse);
    }

    public static void mainScreenGotoModelsChooseStudyContext(BreezeFrame frame) {
        MainPanel mainPanel = awaitComponent(frame, MainPanel.class);
        // Instead of opening the Analyse panel directly with a default context as mainScreenGoto
        // does, MainPanel is asked to let a study context be chosen first.
        mainPanel.chooseStudyContextBeforeOpen(BreezeType.Analyse);
    }

    public static void mainScreenGotoPlays(BreezeFrame frame) {
        mainScreenGoto(frame, BreezeType.Workflow);
    }

    public static void mainScreenGotoPlaysChooseStudyContext(BreezeFrame frame) {
        MainPanel mainPanel = awaitComponent(frame, MainPanel.class);
        mainPanel.chooseStudyContextBeforeOpen(BreezeType.Workflow);
    }

    public static void mainScreenGotoSettings(BreezeFrame frame) {
        mainScreenGoto(frame, BreezeType.Settings);
    }

    public static void mainScreenGotoConnect(BreezeFrame frame) {
        mainScreenGoto(frame, BreezeType.Connect);
    }

    public static void mainScreenGoto(BreezeFrame frame, BreezeType breezeType) {
        MainPanel mainPanel = awaitComponent(frame, MainPanel.class);
        // openPanel is called on the calling thread, not through invokeAndWait; the context comes
        // from getDefaultContext and may be null.
        mainPanel.openPanel(breezeType, getDefaultContext(), null);
    }

    /**
     * Returns the first study of the master cache cast to Workflow. It returns null when no master
     * cache instance exists, when the study list is empty, or when any exception is thrown,
     * including a ClassCastException from the cast. For example, with three studies cached it
     * returns element 0.
     */
    private static Workflow getDefaultContext() {
        try {
            if (!BreezeMasterCache.isInstanceMasterCache()) {
                return null;
            }
            StudyList studies = BreezeMasterCache.getInstance().getStudyList();
            if (studies.size() > 0) {
                return (Workflow) studies.get(0);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public static void awaitModelChooserSelectTabAndClickOk(BreezeFrame frame, String tabName) {
        awaitModelChooserSelectTabAndClickOk(frame, tabName, null);
    }

    public static void awaitModelChooserSelectTabAndClickOk(BreezeFrame frame, String tabName, String represName) {
        // The tab is clicked directly on the calling thread; the optional representation is set
        // after the tab switch, and the dialog's "ok" button is clicked last.
        awaitComponent(frame, tabName, BreezeTogglePanel.TogglePanel.class).doClick();
        if (represName != null) {
            awaitComponent(frame, BreezeTogglePanel.class).setSelectedType(represName);
        }
        awaitAndClickDialogOk(frame);
    }

    public static void awaitAndClickButton(Container guiComponent, String buttonName) {
        awaitAndClickButton(guiComponent, buttonName, DEFAULT_AWAIT_TIMEOUT);
    }

    public static CollapsePanel awaitAndClickCollapsablePanel(Container guiComponent, String buttonName) {
        CollapsePanel collPanel = awaitComponent(guiComponent, buttonName, CollapsePanel.class);
        JButton expandButton = collPanel.getExpandButton();
        // The expand button is clicked on the event thread; the panel is returned so the caller
        // can look up components in the expanded content.
        doClick(expandButton);
        return collPanel;
    }

    public static void awaitAndClickButton(Container guiComponent, String buttonName, Time timeout) {
        // Waits through awaitShownComponent up to the given timeout, then clicks on the event
        // thread.
        BreezeButton button = awaitShownComponent(guiComponent, buttonName, BreezeButton.class, timeout);
        doClick(button);
    }

    public static void awaitAndClickDescriptionButton(Container guiComponent, String buttonName) {
        BreezeDescriptionButton button = awaitComponent(guiComponent, buttonName, BreezeDescriptionButton.class);
        doClick(button);
    }

    /**
     * A null button is ignored without error. Any failure of invokeAndWait, including
     * interruption, is rethrown wrapped in RuntimeException.
     */
    public static void doClick(BreezeButtonInterface button) {
        if (button != null) {
            try {
                SwingUtilities.invokeAndWait(() -> button.doClick());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same as the BreezeButtonInterface overload, for plain Swing buttons such as a CollapsePanel
     * expand button.
     */
    public static void doClick(JButton button) {
        if (button != null) {
            try {
                SwingUtilities.invokeAndWait(() -> button.doClick());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void awaitApplyChanges(final BreezeMainPanel entryViewPanel) {
        // Clicks the "applychanges" button and then waits for the progress dialog to finish its
        // next action.
        awaitProgress(() -> {
            awaitAndClickButton(entryViewPanel, "applychanges");
        });
    }

    /**
     * The finish callback is registered before the action runs, so a progress action that finishes
     * while run() is still executing still sets the flag. The action runs once, and then the
     * calling thread waits through ThreadUtil.awaitOrThrow, up to DEFAULT_AWAIT_TIMEOUT, for the
     * flag.
     */
    private static void awaitProgress(final Runnable periodicAction) {
        final BoolHolder dialogIsShowing = new BoolHolder(false);
        BreezeProgressDialog.onNextActionFinish(() -> {
            dialogIsShowing.setTrue();
        });
        periodicAction.run();
        ThreadUtil.awaitOrThrow(() -> dialogIsShowing.getValue(), DEFAULT_AWAIT_TIMEOUT, "waiting for progress to run");
    }

    public static void awaitEnabledButtonAndClickAwaitFinish(BreezeMainPanel entryViewPanel, BreezeButton button) {
        awaitEnabledButtonAndClickAwaitFinish(entryViewPanel, button, DEFAULT_AWAIT_TIMEOUT);
    }

    public static void awaitEnabledButtonAndClickAwaitFinish(BreezeMainPanel entryViewPanel,
            BreezeButton button,
            Time timeout) {
        // Each of the two waits gets the full timeout, so the whole call can take up to about
        // twice the timeout.
        awaitEnabledButtonAndClick(button, timeout);
        awaitFinished(entryViewPanel, timeout);
    }

    /**
     * The panel counts as finished once its frame no longer holds it as a page, which is how a
     * completed entry panel is detected here.
     */
    public static void awaitFinished(final BreezeMainPanel entryViewPanel, Time timeout) {
        waitForGuiState(() -> {
            return !entryViewPanel.getFrame().hasPage(entryViewPanel);
        }, timeout, "timeout waiting for panel (name = " + getName(entryViewPanel) + ") to finish");
    }

    public static void awaitEnabledButtonAndClick(BreezeButton applyCommentButton) {
        awaitEnabledButtonAndClick(applyCommentButton, DEFAULT_AWAIT_TIMEOUT);
    }

    public static void awaitEnabledButtonAndClick(BreezeButton button, Time timeout) {
        awaitEnabledButton(button, timeout);
        doClick(button);
    }

    public static void awaitEnabledButtonAndClick(BreezeToggleButton button, Time timeout) {
        awaitEnabledButton(button, timeout);
        doClick(button);
    }

    /**
     * Polls isEnabled through waitForGuiState; the timeout message names the button through
     * getName.
     */
    public static void awaitEnabledButton(final JComponent button, Time timeout) {
        waitForGuiState(() -> {
            return button.isEnabled();
        }, timeout, "timeout waiting for button (name = " + getName(button) + ") to enable again");
    }

    /**
     * Builds a label for timeout messages. A component named "ok" of class BreezeButton gives
     * "ok:BreezeButton"; a null or empty name gives only "BreezeButton".
     */
    private static String getName(JComponent component) {
        String name = component.getName();
        String cln = component.getClass().getSimpleName();
        if (name != null && name.length() > 0) {
            return name + ":" + cln;
        } else {
            return cln;
        }
    }

    public static void awaitEnabledButtonAndClick(JButton button) {
        awaitEnabledButtonAndClick(button, DEFAULT_AWAIT_TIMEOUT);
    }

    public static void awaitEnabledButtonAndClick(JButton button, Time timeout) {
        awaitEnabledButton(button, timeout);
        doClick(button);
    }

    /**
     * The whole click runs later on the event thread through invokeLater, so this returns before
     * the click happens. The pointer is placed 5 pixels right of and below the component's
     * top-left screen corner. Ctrl is pressed before and released after the click, which gives a
     * ctrl-click for multi-selection.
     */
    public static void clickComponent_Robot(JComponent component, boolean ctrl) {
        SwingUtilities.invokeLater(() -> {
            try {
                Robot robot = new Robot();
                // getLocationOnScreen needs the component to be showing on screen, otherwise Swing
                // throws IllegalComponentStateException on the event thread.
                Point locationOnScreen = component.getLocationOnScreen();
                robot.mouseMove(locationOnScreen.x + 5, locationOnScreen.y + 5);
                if (ctrl) {
                    robot.keyPress(KeyEvent.VK_CONTROL);
                }
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                if (ctrl) {
                    robot.keyRelease(KeyEvent.VK_CONTROL);
                }
            } catch (AWTException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static AbstractViewPanel selectViewAndWait(final EntryMainPanel entryMainPanel, final String viewName) {
        // The index is resolved once, before polling, and a name that is not in the list fails at
        // once instead of timing out.
        final ViewList list = awaitComponent(entryMainPanel, "viewList", ViewList.class);
        final int indexOf = list.getIndexOf(viewName);
        if (indexOf < 0) {
            throw new RuntimeException(String.format("No view found with name '%s' in panel '%s", viewName, entryMainPanel));
        }
        // Each poll selects the item again and swallows any exception from the selection, then
        // checks by identity (==) whether the panel's current view class is that item, so the
        // selection is retried until the panel has switched.
        waitForGuiState(() -> {
            Object itemAt = list.getList().getItemAt(indexOf);
            try {
                list.setSelectedValue(itemAt, true);
            } catch (Exception e) {
                // ignore
            }
            return itemAt == entryMainPanel.getViewClass();
        }, "timeout waiting for view list to switch to view with name: " + viewName);
        // Returns the panel of the view that is now active, read after the wait has succeeded.
        return entryMainPanel.getViewClass().getPanel();
    }

    public static void awaitListAndSelect(Container guiComponent, String listName, String entryName) {
        BreezeList list = awaitComponent(guiComponent, listName, BreezeList.class);
        try {
            // The index is looked up and set in the same event-thread task, so the list cannot
            // change between the lookup and the selection.
            SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(list.getIndexOf(entryName)));
        } catch (InvocationTargetException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void awaitPostProcessingButtonAndSelect(Container guiComponent, String postProcessingButtonName) {
        try {
            // Post-processing buttons are found by the given name with the prefix "pp"; for
            // example "Export" is looked up as "ppExport".
            PostProcessingPanel.PostProcessingButton ppButton = awaitComponent(guiComponent, "pp" + postProcessingButtonName,
                    PostProcessingPanel.PostProcessingButton.class);
            SwingUtilities.invokeAndWait(ppButton::open);
        } catch (Throwable e) {
            // Any failure, including checked InvocationTargetException and InterruptedException,
            // is rethrown as is instead of wrapped, through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    public static void awaitAndSetTextFieldValue(Container guiComponent, String textFieldName, double value) {
        BreezeTextField textField = awaitComponent(guiComponent, textFieldName, BreezeTextField.class);
        // The double is formatted with NiceDataFormat.toString before being set; unlike the
        // input-field variants this runs on the calling thread.
        textField.setTextAndTrigger(NiceDataFormat.toString(value));
    }

    public static void awaitAndSetTextFieldValue(Container guiComponent, String textFieldName, String value) {
        BreezeTextField textField = awaitComponent(guiComponent, textFieldName, BreezeTextField.class);
        textField.setTextAndTrigger(value);
    }

    public static void awaitAndSetEditableComboBoxValue(Container guiComponent, String textFieldName, Object value) {
        JComboBox textField = awaitComponent(guiComponent, textFieldName, JComboBox.class);
        // Only the editor's item is set; the combo box's selected item and its action listeners
        // are left untouched.
        textField.getEditor().setItem(value);
    }

    public static void awaitAndSetInputFieldValueAndClickEnter(Container guiComponent, String textFieldName, double value) {
        BreezeInputField textField = awaitComponent(guiComponent, textFieldName, BreezeInputField.class);
        try {
            SwingUtilities.invokeAndWait(() -> {
                // Runs on the event thread, so setTextAndTrigger and any listeners it fires finish
                // before this method returns.
                textField.setTextAndTrigger(NiceDataFormat.toString(value));
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public static void awaitAndSetSpinnerInputFieldValueAndClickEnter(Container guiComponent, String textFieldName, double value) {
        BreezeSpinnerInputPanel spinner = awaitComponent(guiComponent, textFieldName, BreezeSpinnerInputPanel.class);
        try {
            SwingUtilities.invokeAndWait(() -> {
                // The spinner value is set on the event thread and this blocks until that is done.
                spinner.setValue(value);
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public static void awaitAndSetInputFieldValueAndClickEnter(Container guiComponent, String textFieldName, String value) {
        BreezeInputField textField = awaitComponent(guiComponent, textFieldName, BreezeInputField.class);
        try {
            SwingUtilities.invokeAndWait(() -> {
                textField.setTextAndTrigger(value);
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void awaitAndSelectValue(Container guiComponent, String comboBoxName, Object name) {
        JComboBox comboBox = awaitComponent(guiComponent, comboBoxName, JComboBox.class);
        // The value is matched by its text, not by equality; see setComboBoxItemByText.
        selectValueInComboBox(comboBox, name);
    }

    public static void selectValueInComboBox(final JComboBox comboBox, final Object name) {
        // Retries until an item with matching text exists, which covers combo boxes whose items
        // arrive later. A null name throws NullPointerException inside the poll.
        waitForGuiState(() -> {
            return setComboBoxItemByText(comboBox, name.toString());
        }, "timeout waiting for selecting item + " + name + " in combobox");
    }

    /**
     * Compares texts with spaces removed and case ignored, so "Mean Value" matches an item shown
     * as "meanvalue". The first match wins and is selected on the event thread. A BreezeComboBox
     * is selected with setSelectedIndexAndTrigger and any other combo box with setSelectedIndex.
     * It returns false when nothing matches so the caller's poll tries again.
     */
    private static boolean setComboBoxItemByText(final JComboBox comboBox, final String s) {
        String name = StringHelper.removeSpace(s);
        // sometimes the differences are in space and case
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            // Items are read from the calling thread while the combo box belongs to the event
            // thread.
            Object object = comboBox.getItemAt(i);
            String currentName = StringHelper.removeSpace(object.toString());
            if (currentName.equalsIgnoreCase(name)) {
                final int index = i;
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        if (comboBox instanceof BreezeComboBox) {
                            BreezeComboBox cb = (BreezeComboBox)comboBox;
                            cb.setSelectedIndexAndTrigger(index);
                        } else {
                            comboBox.setSelectedIndex(index);
                        }
                    });
                } catch (InvocationTargetException | InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return true;
            }
        }
        return false;
    }

    public static void awaitAndSelectTree(Container guiComponent, String comboBoxName, String entryName) {
        // The lookup is for a BreezeTree under the given name, whatever the parameter is called.
        BreezeTree tree = awaitComponent(guiComponent, comboBoxName, BreezeTree.class);
        selectTree(tree, entryName);
    }

    public static void selectEntry(EntryMainPanel entryViewPanel, String name) {
        // Uses the entry panel's own entry tree directly, with no waiting for it to appear.
        BreezeTree breezeTree = entryViewPanel.getEntryList();
        selectTree(breezeTree, name);
    }

    private static void selectTree(final BreezeTree tree, final String name) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                // Selection is by entry name, done on the event thread with the caller blocked
                // until it finishes.
                tree.setSelectedValueByName(name);
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void awaitAndCheckBox(Container guiComponent, String checkBoxName, boolean select) {
        JCheckBox checkBox = awaitComponent(guiComponent, checkBoxName, JCheckBox.class);
        // Set on the calling thread; setSelected changes the state without the action events a
        // real click would fire.
        checkBox.setSelected(select);
    }

    public static void awaitAndComboBox(Container guiComponent, String comboBoxName, Object select) {
        JComboBox comboBox = awaitComponent(guiComponent, comboBoxName, JComboBox.class);
        // setSelectedItem is called on the calling thread with the object itself, so it relies on
        // the combo box's own comparison of items, unlike selectValueInComboBox.
        comboBox.setSelectedItem(select);
    }

    public static void awaitAndBreezeComboBox(Container guiComponent, String comboBoxName, String select) {
        BreezeComboBox comboBox = awaitComponent(guiComponent, comboBoxName, BreezeComboBox.class);
        // The string is passed to BreezeComboBox's own setSelectedString, without the space and
        // case tolerant matching of setComboBoxItemByText.
        comboBox.setSelectedString(select);
    }

    public static void awaitAndBreezeComboBoxInputField(Container guiComponent, String comboBoxName, String select) {
        BreezeComboBoxInputField comboBox = awaitComponent(guiComponent, comboBoxName, BreezeComboBoxInputField.class);
        comboBox.setSelectedString(select);
    }

    public static void awaitAndRadioButton(Container guiComponent, String buttonName, boolean select) {
        JRadioButton button = awaitComponent(guiComponent, buttonName, JRadioButton.class);
        // Set on the calling thread, like awaitAndCheckBox.
        button.setSelected(select);
    }

    public static void awaitAndChangeSlider(Container guiComponent, String sliderName, int value) {
        // The lookup waits on the calling thread, so the event thread stays free to add the slider.
        JSlider slider = awaitComponent(guiComponent, sliderName, JSlider.class);
        try {
            // The value is set on the event thread after the lookup has returned, and this blocks
            // until it is done.
            SwingUtilities.invokeAndWait(() -> {
                slider.setValue(value);
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The coordinates are screen coordinates. The button goes down at the start, stays down for 50
     * ms, the pointer jumps straight to the target with no steps in between, and the button is
     * released there. The final 50 ms pause gives the GUI time to handle the release before the
     * next step.
     */
    public static void dragMouse_Robot(Robot robot, int start_x, int start_y, int dest_x, int dest_y) {
        robot.mouseMove(start_x, start_y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        ThreadUtil.sleep(50L);
        robot.mouseMove(dest_x, dest_y);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        ThreadUtil.sleep(50L);
    }

    public static void awaitAndSetFileInFileChooser(final FileChooserPanel panel, File sourceFile) {
        // Wraps the single file in an array and waits like the multi-file overload.
        awaitAndSetFileInFileChooser(panel, new File[] {sourceFile});
    }

    public static void awaitAndSetFileInFileChooser(final FileChooserPanel panel, final File[] files) {
        try {
            // The files are set on the event thread first; the poll below then waits for the panel
            // to report them.
            SwingUtilities.invokeAndWait(() -> {
                panel.setSelectedFiles(files);
            });
        } catch (InvocationTargetException | InterruptedException e) {
            throw new RuntimeException(e);
        }
        waitForGuiState(() -> {
            List<File> filesInPanel = panel.getSelectedFiles();
            // The check passes when the panel holds as many files as were requested and the first
            // requested file is among them. For example, requesting {a, b} while the panel shows
            // [b, a] passes because a is present. With an empty array the loop never runs, so the
            // check stays false until the timeout.
            if (filesInPanel.size() == files.length) {
                for (File f : filesInPanel) {
                    if (files[0].equals(f)) {
                        return true;
                    }
                }
            }
            return false;
        }, "timeout waiting for file selection panel to select file");
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and not checked at runtime, and T is inferred as
        // RuntimeException at the call site, so callers need no throws clause. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)"; the method
        // always throws and never returns.
        throw (T) thrown;
    }

}
