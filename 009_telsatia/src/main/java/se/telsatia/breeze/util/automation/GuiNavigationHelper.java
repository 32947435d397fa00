/*
 * Drives the Swing UI of the application from automation code: most helpers first wait through
 * GuiComponentFinder for a component found by name or type under an owner container, then click,
 * select, type or slide it. Many of the changes run on the event dispatch thread through
 * SwingUtilities.invokeAndWait, so the caller continues only after Swing has handled them, and
 * checked exceptions from that call are rethrown wrapped in RuntimeException. Some helpers then
 * poll with waitForGuiState or ThreadUtil.awaitOrThrow until the UI reaches an expected state. The
 * Robot helpers send real operating-system mouse and key events at screen coordinates instead of
 * calling component methods.
 */
package se.telsatia.breeze.util.automation;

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

import lombok.SneakyThrows;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BoolHolder;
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
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeTogglePanel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewList;
import se.telsatia.breeze.frontend.main.MainPanel;
import se.telsatia.map.common.NiceDataFormat;

/** Helper class to access components on the current screen and interact with them. */
public class GuiNavigationHelper {

  public static void awaitAndClickDialogOk(Container owner) {
    awaitAndClickDialog(owner, "ok", GuiComponentFinder.DEFAULT_AWAIT_TIMEOUT);
  }

  public static void awaitAndClickDialogCancel(Container owner) {
    awaitAndClickDialog(owner, "cancel", GuiComponentFinder.DEFAULT_AWAIT_TIMEOUT);
  }

  /**
   * The button is looked up by the given text as its name, and this waits up to the timeout for it
   * to be shown.
   */
  public static void awaitAndClickDialog(
      Container owner, String buttonText, Time timeoutBeforeException) {
    // Uses awaitShownComponent, so the button must be found and also shown within the timeout; the
    // given text is matched as the component name.
    BreezeButton optionDialogOkButton =
        GuiComponentFinder.<BreezeButton>awaitShownComponent(
            owner, buttonText, BreezeButton.class, timeoutBeforeException);
    try {
      // invokeAndWait blocks until doClick and its action listeners have finished on the event
      // dispatch thread; Swing throws an Error if this is itself called on that thread.
      SwingUtilities.invokeAndWait(optionDialogOkButton::doClick);
    } catch (InvocationTargetException | InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  // Convenience methods to go to modules
  public static void mainScreenGotoStudies(BreezeFrame breezeFrame) {
    // The studies module is opened as BreezeType.Project, models below as Analyse and plays as
    // Workflow.
    mainScreenGoto(breezeFrame, BreezeType.Project);
  }

  public static void mainScreenGotoModels(BreezeFrame breezeFrame) {
    mainScreenGoto(breezeFrame, BreezeType.Analyse);
  }

  public static void mainScreenGotoModelsChooseStudyContext(BreezeFrame breezeFrame) {
    MainPanel mainPanel = GuiComponentFinder.awaitComponent(breezeFrame, MainPanel.class);
    // Lets the main panel ask for a study context instead of passing the first study as
    // mainScreenGoto does.
    mainPanel.chooseStudyContextBeforeOpen(BreezeType.Analyse);
  }

  public static void mainScreenGotoPlays(BreezeFrame breezeFrame) {
    mainScreenGoto(breezeFrame, BreezeType.Workflow);
  }

  public static void mainScreenGotoPlaysChooseStudyContext(BreezeFrame breezeFrame) {
    MainPanel mainPanel = GuiComponentFinder.awaitComponent(breezeFrame, MainPanel.class);
    mainPanel.chooseStudyContextBeforeOpen(BreezeType.Workflow);
  }

  public static void mainScreenGotoSettings(BreezeFrame breezeFrame) {
    mainScreenGoto(breezeFrame, BreezeType.Settings);
  }

  public static void mainScreenGotoConnect(BreezeFrame breezeFrame) {
    mainScreenGoto(breezeFrame, BreezeType.Connect);
  }

  public static void mainScreenGoto(BreezeFrame breezeFrame, BreezeType type) {
    MainPanel mainPanel = GuiComponentFinder.awaitComponent(breezeFrame, MainPanel.class);
    // The context is the first study in the master cache, or null when there is none; the last
    // argument is always null here.
    mainPanel.openPanel(type, getDefaultContext(), null);
  }

  /**
   * Returns the first entry of the master cache's study list cast to Workflow, or null when no
   * master cache instance exists, the list is empty, or any exception is thrown, including a
   * ClassCastException if that entry is not a Workflow.
   */
  private static Workflow getDefaultContext() {
    try {
      if (!BreezeMasterCache.isInstanceMasterCache()) {
        return null;
      }
      StudyList studyList = BreezeMasterCache.getInstance().getStudyList();
      if (studyList.size() <= 0) {
        return null;
      }
      return (Workflow) studyList.get(0);
    } catch (Exception e) {
      return null;
    }
  }

  public static void awaitModelChooserSelectTabAndClickOk(BreezeFrame breezeFrame, String tabName) {
    awaitModelChooserSelectTabAndClickOk(breezeFrame, tabName, null);
  }

  public static void awaitModelChooserSelectTabAndClickOk(
      BreezeFrame breezeFrame, String tabName, String modelType) {
    // Selects the tab by clicking the toggle panel found under the tab name; doClick runs on the
    // calling thread here.
    GuiComponentFinder.<BreezeTogglePanel.TogglePanel>awaitComponent(
            breezeFrame, tabName, BreezeTogglePanel.TogglePanel.class)
        .doClick();
    // A null modelType leaves the toggle panel's type as it is after the tab click.
    if (modelType != null) {
      GuiComponentFinder.<BreezeTogglePanel>awaitComponent(breezeFrame, BreezeTogglePanel.class)
          .setSelectedType(modelType);
    }
    // The chooser is confirmed with the button named "ok", using the default timeout.
    awaitAndClickDialogOk(breezeFrame);
  }

  // Convenience methods to access components on the screen
  public static void awaitAndClickButton(Container owner, String buttonName) {
    awaitAndClickButton(owner, buttonName, GuiComponentFinder.DEFAULT_AWAIT_TIMEOUT);
  }

  public static void awaitAndClickButton(Container owner, String buttonName, Time timeout) {
    // Needs the button to be shown, while awaitAndClickDescriptionButton below only needs the
    // component to be found.
    doClick(
        GuiComponentFinder.<BreezeButton>awaitShownComponent(
            owner, buttonName, BreezeButton.class, timeout));
  }

  public static void awaitAndClickDescriptionButton(Container owner, String buttonName) {
    doClick(
        GuiComponentFinder.<BreezeDescriptionButton>awaitComponent(
            owner, buttonName, BreezeDescriptionButton.class));
  }

  public static void doClick(BreezeButtonInterface button) {
    // A null button is ignored without error; any failure from invokeAndWait is wrapped in
    // RuntimeException.
    if (button != null) {
      try {
        SwingUtilities.invokeAndWait(button::doClick);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static void doClick(JButton button) {
    if (button != null) {
      try {
        SwingUtilities.invokeAndWait(button::doClick);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static void awaitApplyChanges(BreezeMainPanel panel) {
    BoolHolder applyChangesRun = new BoolHolder(false);
    // The callback is registered before the click so that an action which finishes quickly still
    // sets the flag; registered after the click, its finish could be missed and the wait would run
    // to the timeout.
    BreezeProgressDialog.onNextActionFinish(() -> applyChangesRun.setTrue());

    awaitAndClickButton(panel, "applychanges");

    // Polls the flag until the progress dialog reports the action finished, failing with the given
    // message after the default timeout.
    ThreadUtil.awaitOrThrow(
        () -> applyChangesRun.getValue(),
        GuiComponentFinder.DEFAULT_AWAIT_TIMEOUT,
        "waiting for apply changes to run");
  }

  public static void awaitEnabledButtonAndClickAwaitFinish(
      BreezeMainPanel panel, BreezeButton button) {
    awaitEnabledButtonAndClick(button, GuiComponentFinder.DEFAULT_AWAIT_TIMEOUT);
    // Finished means the panel's frame no longer holds the panel as a page, so this waits for the
    // click to close it.
    GuiComponentFinder.waitForGuiState(
        () -> !panel.getFrame().hasPage(panel),
        GuiComponentFinder.DEFAULT_AWAIT_TIMEOUT,
        "timeout waiting for panel (name = " + panel.getName() + ") to finish");
  }

  public static void awaitEnabledButtonAndClick(BreezeButton button) {
    awaitEnabledButtonAndClick(button, GuiComponentFinder.DEFAULT_AWAIT_TIMEOUT);
  }

  public static void awaitEnabledButtonAndClick(
      BreezeButton button, Time timeoutBeforeException) {
    awaitEnabledButton(button, timeoutBeforeException);
    doClick(button);
  }

  public static void awaitEnabledButton(JComponent component, Time timeoutBeforeException) {
    // Polls isEnabled until it is true, or fails with the message naming the component after the
    // timeout.
    GuiComponentFinder.waitForGuiState(
        () -> component.isEnabled(),
        timeoutBeforeException,
        "timeout waiting for button (name = " + component.getName() + ") to enable again");
  }

  public static void awaitEnabledButtonAndClick(JButton button) {
    awaitEnabledButtonAndClick(button, GuiComponentFinder.DEFAULT_AWAIT_TIMEOUT);
  }

  public static void awaitEnabledButtonAndClick(
      JButton button, Time timeoutBeforeException) {
    awaitEnabledButton(button, timeoutBeforeException);
    doClick(button);
  }

  /**
   * Posted with invokeLater, so this returns before the click happens, and an AWTException from
   * creating the Robot is thrown on the event dispatch thread, not to the caller.
   */
  public static void clickComponent_Robot(JComponent component, boolean ctrlPressed) {
    SwingUtilities.invokeLater(
        () -> {
          try {
            Robot r = new Robot();
            Point p = component.getLocationOnScreen();
            // Aims 5 pixels right of and below the component's top-left screen corner; a component
            // at (100, 200) is clicked at (105, 205).
            r.mouseMove(p.x + 5, p.y + 5);
            // Control is held across press and release so the click arrives as a control-click.
            if (ctrlPressed) r.keyPress(KeyEvent.VK_CONTROL);
            r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            if (ctrlPressed) r.keyRelease(KeyEvent.VK_CONTROL);
          } catch (AWTException e) {
            throw new RuntimeException(e);
          }
        });
  }

  public static AbstractViewPanel selectViewAndWait(EntryMainPanel panel, String viewName) {
    ViewList viewList = GuiComponentFinder.awaitComponent(panel, "viewList", ViewList.class);
    // The view is found by name in the list named "viewList"; a negative index means no view has
    // that name.
    final int indexOfView = viewList.getIndexOf(viewName);
    if (indexOfView < 0) {
      throw new RuntimeException(
          String.format("No view found with name '%s' in panel '%s", viewName, panel));
    }
    // Selection is retried on every poll until the panel's current view is the very item at that
    // index, compared by identity.
    GuiComponentFinder.waitForGuiState(
        () -> {
          // The item is read again on each poll, so the list may still be changing when the wait
          // starts.
          Object viewToSelect = viewList.getList().getItemAt(indexOfView);
          try {
            viewList.setSelectedValue(viewToSelect, true);
          } catch (Exception e) {
          }
          return viewToSelect == panel.getViewClass();
        },
        "timeout waiting for view list to switch to view with name: " + viewName);
    // Returns the panel of the view that is now selected.
    return panel.getViewClass().getPanel();
  }

  public static void awaitListAndSelect(Container owner, String name, String value) {
    BreezeList breezeList =
        GuiComponentFinder.<BreezeList>awaitComponent(owner, name, BreezeList.class);
    try {
      // Both the index lookup and the selection run on the event dispatch thread in one step.
      SwingUtilities.invokeAndWait(() -> breezeList.setSelectedIndex(breezeList.getIndexOf(value)));
    } catch (InvocationTargetException | InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * SneakyThrows lets the checked exceptions of invokeAndWait leave the method unwrapped and
   * undeclared.
   */
  @SneakyThrows
  public static void awaitPostProcessingButtonAndSelect(Container owner, String name) {
    // The button name is the given name with the prefix "pp"; for name "Export" the component
    // "ppExport" is looked up.
    PostProcessingPanel.PostProcessingButton button =
        GuiComponentFinder.awaitComponent(
            owner, "pp" + name, PostProcessingPanel.PostProcessingButton.class);
    SwingUtilities.invokeAndWait(button::open);
  }

  public static void awaitAndSetTextFieldValue(Container owner, String name, double value) {
    BreezeTextField textInputPanel =
      GuiComponentFinder.awaitComponent(owner, name, BreezeTextField.class);
    // The number is formatted with NiceDataFormat, and the text is set on the calling thread,
    // unlike the input field helpers below.
    textInputPanel.setTextAndTrigger(NiceDataFormat.toString(value));
  }

  public static void awaitAndSetTextFieldValue(Container owner, String name, String value) {
    BreezeTextField textInputPanel =
        GuiComponentFinder.awaitComponent(owner, name, BreezeTextField.class);
    textInputPanel.setTextAndTrigger(value);
  }

  public static void awaitAndSetEditableComboBoxValue(
          Container owner, String name, Object value) {
    JComboBox textInputPanel = GuiComponentFinder.awaitComponent(owner, name, JComboBox.class);
    // Only sets the editor's content; the combo box's selected item is not changed here.
    textInputPanel.getEditor().setItem(value);
  }

  public static void awaitAndSetInputFieldValueAndClickEnter(
      Container owner, String name, double value) {
    BreezeInputField textInputPanel =
        GuiComponentFinder.awaitComponent(owner, name, BreezeInputField.class);
    try {
      // The value is formatted with NiceDataFormat and set on the event dispatch thread, which
      // blocks until setTextAndTrigger returns.
      SwingUtilities.invokeAndWait(() -> textInputPanel.setTextAndTrigger(NiceDataFormat.toString(value)));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void awaitAndSetSpinnerInputFieldValueAndClickEnter(
      Container owner, String name, double value) {
    BreezeSpinnerInputPanel spinnerInputPanel =
        GuiComponentFinder.awaitComponent(owner, name, BreezeSpinnerInputPanel.class);
    try {
      // Passes the number unformatted to the spinner panel, on the event dispatch thread.
      SwingUtilities.invokeAndWait(() -> spinnerInputPanel.setValue(value));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void awaitAndSetInputFieldValueAndClickEnter(
      Container owner, String name, String value) {
    BreezeInputField textInputPanel =
        GuiComponentFinder.awaitComponent(owner, name, BreezeInputField.class);
    try {
      SwingUtilities.invokeAndWait(() -> textInputPanel.setTextAndTrigger(value));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void awaitAndSelectValue(Container owner, String name, Object value) {
    JComboBox combobBox =
        GuiComponentFinder.<JComboBox>awaitComponent(owner, name, JComboBox.class);
    selectValueInComboBox(combobBox, value);
  }

  public static void selectValueInComboBox(JComboBox comboBox, Object value) {
    // Matching is by the text of value.toString(), and polling repeats the scan, so an item added
    // to the combo box after the first try is still picked up before the timeout.
    GuiComponentFinder.waitForGuiState(
        () -> setComboBoxItemByText(comboBox, value.toString()),
        "timeout waiting for selecting item + " + value + " in combobox");
  }

  /**
   * Scans items in order and selects the first whose toString equals the text, so with duplicate
   * texts the lowest index wins.
   */
  private static boolean setComboBoxItemByText(JComboBox comboBox, String value) {
    for (int i = 0; i < comboBox.getItemCount(); i++) {
      if (comboBox.getItemAt(i).toString().equals(value)) {
        final int index = i;
        try {
          // Only the selection change runs on the event dispatch thread; the scan above reads the
          // items on the calling thread.
          SwingUtilities.invokeAndWait(() -> comboBox.setSelectedIndex(index));
        } catch (InvocationTargetException | InterruptedException e) {
          throw new RuntimeException(e);
        }
        return true;
      }
    }
    // False tells waitForGuiState that no item matched yet, so it polls again.
    return false;
  }

  public static void awaitAndSelectTree(Container owner, String name, String value) {
    selectTree(GuiComponentFinder.awaitComponent(owner, name, BreezeTree.class), value);
  }

  public static void selectEntry(EntryMainPanel panel, String value) {
    // Uses the panel's own entry tree instead of looking a tree up by name.
    selectTree(panel.getEntryList(), value);
  }

  private static void selectTree(BreezeTree tree, String value) {
    // The tree node is chosen by its name, on the calling thread.
    tree.setSelectedValueByName(value);
  }

  public static void awaitAndCheckBox(Container owner, String name, boolean value) {
    JCheckBox checkbox = GuiComponentFinder.<JCheckBox>awaitComponent(owner, name, JCheckBox.class);
    // Set on the calling thread; AbstractButton.setSelected changes the state without firing an
    // action event.
    checkbox.setSelected(value);
  }

  public static void awaitAndComboBox(Container owner, String name, Object item) {
    JComboBox comboBox = GuiComponentFinder.awaitComponent(owner, name, JComboBox.class);
    // For a non-editable JComboBox, an item not in its list leaves the selection unchanged.
    comboBox.setSelectedItem(item);
  }

  public static void awaitAndRadioButton(Container owner, String name, boolean value) {
    JRadioButton checkbox =
        GuiComponentFinder.<JRadioButton>awaitComponent(owner, name, JRadioButton.class);
    checkbox.setSelected(value);
  }

  public static void awaitAndChangeSlider(Container owner, String sliderName, int sliderValue) {
    JSlider slider = GuiComponentFinder.<JSlider>awaitComponent(owner, sliderName, JSlider.class);
    try {
      SwingUtilities.invokeAndWait(
          () -> {
            // JSlider keeps its value within its minimum and maximum, so a value outside that
            // range is clamped.
            slider.setValue(sliderValue);
          });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void dragMouse_Robot(Robot robot, int x1, int y1, int x2, int y2) {
    // Press mouse down at the start coordinate.
    robot.mouseMove(x1, y1);
    // Coordinates are in screen pixels, and the calls run on the calling thread.
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // Wait
    ThreadUtil.sleep(50L);
    // Move mouse, while the button is pressed.
    robot.mouseMove(x2, y2);

    // Release the mouse button.
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    // The pause gives the release time to be handled before the caller continues.
    ThreadUtil.sleep(50L);
  }

  public static void awaitAndSetFileInFileChooser(
      FileChooserPanel fileSelectionPanel, File fileToSelect) {
    // Wraps the single file in a one-element array.
    awaitAndSetFileInFileChooser(fileSelectionPanel, new File[] {fileToSelect});
  }

  public static void awaitAndSetFileInFileChooser(
      FileChooserPanel fileSelectionPanel, final File[] filesToSelect) {
    try {
      // Files are set on the event dispatch thread; the poll below confirms the panel has taken
      // them.
      SwingUtilities.invokeAndWait(() -> fileSelectionPanel.setSelectedFiles(filesToSelect));
    } catch (InvocationTargetException | InterruptedException e) {
      throw new RuntimeException(e);
    }
    GuiComponentFinder.waitForGuiState(
        () -> {
          List<File> selectedFiles = fileSelectionPanel.getSelectedFiles();
          // Done when the panel reports as many files as were requested and one of them equals the
          // first requested file; the other requested files are not compared.
          if (selectedFiles.size() == filesToSelect.length) {
            for (File f : selectedFiles) {
              if (filesToSelect[0].equals(f)) return true;
            }
          }
          return false;
        },
        "timeout waiting for file selection panel to select file");
  }
}
