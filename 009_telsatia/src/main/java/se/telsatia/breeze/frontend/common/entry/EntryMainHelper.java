/*
 * Static helpers shared by the entry screens: GridBag placement of components in one row or one
 * column, factories for styled BreezeButton variants, and navigation that opens edit, settings and
 * measurement pages. The button overloads fill in defaults and end in createButton or
 * createColorButton, and their click callbacks lead into the navigation methods here. Navigation
 * to a measurement runs from a plot selection to a Sample, then to its Measurement and parent
 * Group, and opens a new frame page with that measurement selected. Name checks compare list items
 * case-insensitively, using getName for ThingWithName items and toString otherwise.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.ThingWithName;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.main.model.edit.EditModelPanel;
import se.telsatia.breeze.frontend.main.play.edit.EditWorkflowPanel;
import se.telsatia.breeze.frontend.main.record.RecordGroupPanel;
import se.telsatia.breeze.frontend.main.record.edit.EditGroupPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.AbstractEditEntryMainPanel;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;

public class EntryMainHelper {
  /**
   * Gap in pixels used by the addComponent overloads that take no space argument; it is not final,
   * so assigning it changes the gap for every later call.
   */
  public static int DEFAULT_SPACE = 12;

  public static void addComponent(final JPanel panel, final JComponent component) {
    addComponent(panel, component, false);
  }

  /**
   * The column defaults to the current component count, so each call lands in the next free
   * column: with three components already added, gridx becomes 3.
   */
  public static void addComponent(final JPanel panel, final JComponent component,
      final boolean insert) {
    addComponent(panel, component, insert, panel.getComponentCount());
  }

  public static void addComponent(final JPanel panel, final JComponent component,
      final boolean insert, final int xpos) {
    addComponent(panel, component, insert, xpos, DEFAULT_SPACE);
  }

  public static void addComponent(final JPanel panel, final JComponent component,
      final boolean insert, final int xpos, final int space) {
    addComponent(panel, component, insert, xpos, space, 0, 0);
  }

  /**
   * Places the component in row 0 at column xpos. Padding depends on the panel being empty and on
   * insert. A non-insert call always gets a left gap of space. An insert into an empty panel gets
   * the gap on both sides. An insert into a non-empty panel gets no side gap. With space 12 on an
   * empty panel and insert true, the insets are (0, 12, 0, 12). The int weights become doubles in
   * the constraints.
   */
  public static void addComponent(final JPanel panel, final JComponent component,
      final boolean insert, final int xpos, final int space, final int weightx, final int weighty) {
    int left = space;
    int right = 0;
    // The emptiness check runs before panel.add, so it reflects the panel state from before this
    // component is added.
    if (panel.getComponentCount() == 0) {
      if (insert) {
        right = space;
      }
    } else {
      if (insert) {
        left = 0;
      }
    }
    // A new constraints object on each call keeps settings from leaking between components added
    // by separate calls.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = xpos;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = weightx;
    gridBagConstraints.weighty = weighty;
    gridBagConstraints.fill = GridBagConstraints.BOTH; // this will take care all empty spaces
    gridBagConstraints.insets = new Insets(0, left, 0, right); // left and right padding
    panel.add(component, gridBagConstraints);
  }

  public static void addComponentVertical(final JPanel panel, final JComponent component,
      final boolean insert, final int ypos, final int space) {
    addComponentVertical(panel, component, insert, ypos, space, 0, 0);
  }

  /**
   * Column counterpart of addComponent. It puts the component in column 0 at row ypos, and the
   * same empty-panel and insert rules decide the top and bottom gaps instead of the left and right
   * ones.
   */
  public static void addComponentVertical(final JPanel panel, final JComponent component,
      final boolean insert, final int ypos, final int space, final int weightx, final int weighty) {
    int top = space;
    int bottom = 0;
    if (panel.getComponentCount() == 0) {
      if (insert) {
        bottom = space;
      }
    } else {
      if (insert) {
        top = 0;
      }
    }
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = ypos;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = weightx;
    gridBagConstraints.weighty = weighty;
    // HORIZONTAL fill stretches each component to the column width but keeps its own height,
    // unlike the BOTH fill of the row variant.
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(top, 0, bottom, 0); // top and bottom padding
    panel.add(component, gridBagConstraints);
  }

  public static void showEditPanel(final BreezeMainPanel mainPanel, final boolean editWorkflow) {
    showEditPanel(mainPanel, editWorkflow, null);
  }

  /**
   * Builds the edit page inside a progress dialog titled "Opening...". The panel type depends on
   * the entry. With editWorkflow set, the workflow of the selected entry is used. A
   * RecordGroupPanel uses the study context from the frame's view stack. Any other panel uses the
   * selected entry as is. Workflow and Analyse are checked before Group.getGroup, so those entries
   * get their own edit panels rather than a group editor.
   */
  public static void showEditPanel(final BreezeMainPanel mainPanel, final boolean editWorkflow,
      final Object item) {
    BreezeProgressDialog.startProgress(mainPanel.getFrame(),
        new OpenEntryProgressAction.OpenEntryDialogProgressAction(mainPanel.getFrame()) {
          @Override
          protected EntryMainPanel createOpenPanel() throws Exception {
            Object entry = mainPanel.getSelectedEntry();
            if (editWorkflow) {
              entry = Workflow.getWorkflow(entry);

            } else if (mainPanel instanceof RecordGroupPanel) {
              entry = mainPanel.getFrame().getViewStack().getStudyContext();
            }
            if (entry instanceof Workflow workflow) {
              return new EditWorkflowPanel(getProgressManager(), mainPanel.getFrame(),
                  mainPanel.getPageType(),
                  workflow, editWorkflow);
            } else if (entry instanceof Analyse analyse) {
              return new EditModelPanel(getProgressManager(), mainPanel.getFrame(),
                  mainPanel.getPageType(),
                  analyse);
            }
            Group group = Group.getGroup(entry);
            // No group could be derived from the entry, so opening fails with an exception
            // carrying the panel's entry name; the main panel is cast to EntryMainPanel to read
            // that name.
            if (group == null) {
              throw new EntryMainPanel.NoEntrySelectedException(((EntryMainPanel) mainPanel).getEntryName());
            }
            return new EditGroupPanel(mainPanel.getFrame(),
                mainPanel.getPageType(),
                group);
          }

          // The base completion runs first. After that, when an item was given, the opened panel
          // is treated as an AbstractEditEntryMainPanel: its tree is collapsed to the Minimum mode
          // and the item is selected.
          @Override
          public void actionComplete() {
            super.actionComplete();
            if (item != null) {
              AbstractEditEntryMainPanel panel = (AbstractEditEntryMainPanel) getOpenPanel();
              panel.toggleTreePanel.toggleTree(EntryComponents.ToggleTreePanel.ToggleMode.Minimum);
              panel.setSelectedValue(item);
            }
          }
        }, "Opening...");
  }

  /**
   * Opens the MaintenancePanel through the same progress-dialog path as the edit pages.
   */
  public static void showSettingsPanel(final BreezeFrame frame) {
    BreezeProgressDialog.startProgress(frame, new OpenEntryProgressAction.OpenEntryDialogProgressAction(frame) {
      @Override
      protected EntryMainPanel createOpenPanel() throws Exception {
        return new MaintenancePanel(getProgressManager(), frame);
      }
    }, "Opening...");
  }

  public static BreezeButton createTextButton(final String text,
      final ClickCallBack clickCallBack) {
    return createTextButton(text, null, clickCallBack);
  }

  /**
   * Built through createButton with an empty description and icon name, then given visible text.
   * The name may be null, as in the two-argument overload. Preferred and minimum size are both
   * 80x25, so the layout cannot shrink the button below that.
   */
  public static BreezeButton createTextButton(final String text, final String name,
      final ClickCallBack clickCallBack) {
    BreezeButton button = createButton(name, "", "", clickCallBack);
    button.setText(text);
    button.setTextFont(new Font("Tahoma", Font.PLAIN, 14));
    button.setPreferredSize(new Dimension(80, 25));
    button.setMinimumSize(new Dimension(80, 25));
    return button;
  }

  public static BreezeButton createSmallTextButton(final String text,
      final ClickCallBack clickCallBack) {
    // Starts from the standard text button, then overrides its font to 12 points and its size to
    // 65x22.
    BreezeButton button = createTextButton(text, clickCallBack);
    button.setTextFont(new Font("Tahoma", Font.PLAIN, 12));
    button.setPreferredSize(new Dimension(65, 22));
    button.setMinimumSize(new Dimension(65, 22));
    return button;
  }

  /**
   * A text button with square corners, as wide as a settings section allows.
   */
  public static BreezeButton createSquareButton(final String text, final ClickCallBack clickCallBack) {
    BreezeButton.BreezeRectangleButton button = new BreezeButton.BreezeRectangleButton();
    button.setText(text);
    button.setTextFont(new Font("Tahoma", Font.PLAIN, 14));
    button.setBackground(BreezeTheme.getInstance().getPanelBackground150());
    // Preferred and minimum size are both set to 100x30. The background is read from the theme
    // once, when the button is created.
    button.setPreferredAndMinimumSize(100, 30);
    button.addClickCallBack(clickCallBack);
    return button;
  }

  public static BreezeButton createColorButton(final String text, final BreezeType type,
      final ClickCallBack clickCallBack) {
    // The icon name and the color both come from the BreezeType.
    return createColorButton(text, type.getIcon(), clickCallBack, type.getColor());
  }

  /**
   * Builds a filled button in the given color. The icon is brightened for the theme. On hover, the
   * transparent parts of the icon are filled with a darker shade, and the background switches
   * between the color and that shade as the mouse enters and leaves.
   */
  public static BreezeButton createColorButton(final String text, final String iconName,
      final ClickCallBack clickCallBack, final Color color) {
    // Computed once and captured by the hover-icon override, so every hover icon uses the same
    // darker shade.
    Color selectedColor = color.darker();
    BreezeButton button = new BreezeButton() {
      @Override
      protected ImageIcon adaptIconToTheme(final ImageIcon icon) {
        return ImageHelper.changeGrayBrightness(icon, 100);
      }

      @Override
      protected ImageIcon createHoverIcon(final ImageIcon icon) {
        return ImageHelper.replaceTransparentBackgroundWithColor(icon, selectedColor);
      }

      @Override
      protected void mouseEnteredLocal() {
        super.mouseEnteredLocal();
        super.setBackground(color.darker());
      }

      @Override
      protected void mouseExitedLocal() {
        super.mouseExitedLocal();
        super.setBackground(color);
      }
    };
    button.setDescForegroundReal(Color.white);
    // The component name is the lowercased text, so "Next" becomes "next". The text must therefore
    // not be null.
    button.setName(text.toLowerCase());
    button.setDesc(text);
    button.setResourceIcon(iconName);

    button.setPreferredAndMinimumSize(55, 50);
    button.setBackground(color);
    button.setBorder(new BreezeButton.RoundedBorder(button, color, 1, 15));
    // A null callback leaves the button without a click action.
    if (clickCallBack != null) {
      button.addClickCallBack(clickCallBack);
    }
    return button;
  }

  public static BreezeButton createColorNextButton(final String text, final BreezeType type,
      final ClickCallBack clickCallBack) {
    return createColorNextButton(text, type.getIcon(), clickCallBack, type.getColor());
  }

  public static BreezeButton createColorNextButton(final String text, final String iconName,
      final ClickCallBack clickCallBack, final Color color) {
    // Same look as a color button but 100 wide. Its name is always "next", whatever the text is.
    BreezeButton nextButton = createColorButton(text, iconName, clickCallBack, color);
    nextButton.setPreferredAndMinimumSize(100, 50);
    nextButton.setName("next");
    return nextButton;
  }

  public static BreezeButton createButton(final String text, final String iconName,
      final ClickCallBack clickCallBack) {
    return createButton(null, text, iconName, clickCallBack);
  }

  public static BreezeButton createButton(final String text, final String iconName,
      final ClickCallBack clickCallBack, final boolean forceWhite) {
    return createButton(null, text, iconName, clickCallBack, forceWhite);
  }

  public static BreezeButton createButton(final String name, final String text,
      final String iconName,
      final ClickCallBack clickCallBack) {
    return createButton(name, text, iconName, clickCallBack, false);
  }

  /**
   * With forceWhite, the text is white and the icon is loaded and brightened directly, instead of
   * going through setResourceIcon.
   */
  public static BreezeButton createButton(final String name, final String text,
      final String iconName,
      final ClickCallBack clickCallBack, final boolean forceWhite) {
    BreezeButton button = new BreezeButton();
    button.setName(name);
    button.setDesc(text);
    if (forceWhite) {
      button.setDescForegroundReal(BreezeTheme.WHITE_TEXT);
      button.setIcon(ImageHelper.changeGrayBrightness(ImageHelper.getResourceIcon(iconName), 100));
    } else {
      button.setResourceIcon(iconName);
    }
    if (clickCallBack != null) {
      button.addClickCallBack(clickCallBack);
    }
    return button;
  }

  public static BreezeButton createApplyButton(final EntryMainPanelInterface mainPanel,
      final ProgressAction progressAction) {
    // The button is created without a callback and given one afterwards, because the lambda needs
    // the button variable to read its click event.
    BreezeButton button = createButton("applychanges", "Apply Changes", "applychanges", null);
    button.addClickCallBack(() -> {
      // The click event is handed to the action before the cancellable progress dialog titled
      // "Applying changes" starts, so runAction can see how the button was clicked.
      progressAction.setClickEvent(button.getClickEvent());
      BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), progressAction,
          "Applying changes");
    });
    return button;
  }

  public static BreezeButton createApplyButton(final EntryMainPanelInterface panel) {
    // Default apply action. It applies changes to the measurements among the panel's selected
    // entries, then marks the panel dirty and repaints its entry list. The panel is cast to
    // EntryMainPanel to read the selection.
    return createApplyButton(panel, new ProgressAction() {
      @Override
      public void runAction() throws Exception {
        ApplyChanges.applyChanges(getProgressManager(),
            Measurement.getMeasurements(((EntryMainPanel) panel).getSelectedEntries()));
        panel.setDirty(true);
        panel.repaintEntryList();
      }
    });
  }

  public static BreezeButton createEditButton(final EntryMainPanel mainPanel,
      final boolean editWorkflow) {
    // The label follows the mode: true gives "Project options", false gives "Model options".
    return createButton("editEntry",
        (editWorkflow ? "Project" : "Model") + " options", "explore/edit",
        () -> showEditPanel(mainPanel, editWorkflow));
  }

  public static BreezeButton createSettingsButton(final BreezeFrame frame) {
    return createSettingsButton(frame, false);
  }

  public static BreezeButton createSettingsButton(final BreezeFrame frame,
      final boolean forceWhite) {
    BreezeButton button = createButton("settings", "Settings", "material/settings",
        () -> showSettingsPanel(frame));
    // Repeats the forceWhite styling from createButton on a button built without it, with white
    // text and the brightened settings icon.
    if (forceWhite) {
      button.setDescForegroundReal(BreezeTheme.WHITE_TEXT);
      button.setIcon(ImageHelper.changeGrayBrightness(ImageHelper.getResourceIcon("material/settings"), 100));
    }
    return button;
  }

  public static BreezeButton createEvinceButton(final EntryMainPanel mainPanel) {
    // Default Evince options: both closewithhide and showdataset are set to "true".
    Properties properties = new Properties();
    properties.setProperty("closewithhide", "true");
    properties.setProperty("showdataset", "true");
    return createEvinceButton(mainPanel, properties);
  }

  public static BreezeButton createEvinceButton(final EntryMainPanel mainPanel,
      final Properties properties) {
    // The three-argument createButton sets the description "Evince" and the icon "evince" and
    // leaves the name null. Exceptions from the show call are logged and reported inside the click
    // handler, so they do not propagate further.
    return createButton("Evince", "evince", () -> {
      try {
        EvinceScriptCommands.show(null, properties);
      } catch (Exception ex) {
        ErrorHandler.logAndReportException(ex);
      }
    });
  }

  public static BreezeButton createOpenMeasurementFromPlotButton(final BreezeMainPanel mainPanel,
      final PlotViewPanel viewPanel) {
    // The plot's main window is cast to AbstractAxisPlot. A null sample from the lookup ends in a
    // "No sample selected" dialog instead of navigation.
    return createButton("Go to measurement", "explore/tab_move", () -> {
      Sample selectedSample = getSelectedSample(
          (AbstractAxisPlot) viewPanel.getVisualization().getMainWindow());
      showMeasurementPanel(mainPanel, selectedSample);
    });
  }

  /**
   * Reads interaction array 1 of the plot and uses only its first set index. That index is mapped
   * to a Sample through the MeasurementDataSource behind the dataset's case. A missing array, no
   * set index, or any exception along the way (such as a data source of another type) gives null.
   */
  private static Sample getSelectedSample(final AbstractAxisPlot axisPlot) {
    try {
      BooleanArray selectedArray = axisPlot.getInteractionArray(1);
      if (selectedArray == null) {
        return null;
      }
      int index = selectedArray.getFirstSet(); // Only handle one sample
      if (index < 0) {
        return null;
      }
      DataSet dataSet = axisPlot.getDataSet();
      Case c = dataSet.getCase();
      MeasurementDataSource source = (MeasurementDataSource) c.getDataSource();
      return source.getSampleAt(index);
    } catch (Exception ex) {
      Logg.error("Cannot get selected sample", ex);
      return null;
    }
  }

  public static void showMeasurementPanel(final BreezeMainPanel mainPanel, final Sample sample) {
    if (sample != null) {
      showMeasurementPanel(mainPanel, sample.measurement());
    } else {
      BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
          "Information",
          "No sample selected");
    }
  }

  /**
   * Two routes lead to a new page. If a Group is selected or the panel is a RecordGroupPanel, the
   * parent group is selected here and a group page opens with the measurement selected. If a
   * Workflow is selected, a workflow page is opened with the group selected, and then a group
   * page. With any other selection and a non-null measurement, nothing happens.
   */
  public static void showMeasurementPanel(final BreezeMainPanel mainPanel,
      final Measurement measurement) {
    Object selectedEntry = mainPanel.getSelectedEntry();
    if (measurement != null) {
      if (selectedEntry instanceof Group || mainPanel instanceof RecordGroupPanel) {
        mainPanel.selectEntry(measurement.getParent());
        openAndSelect(mainPanel, measurement, measurement.getParent());

      } else if (selectedEntry instanceof Workflow) {
        Group group = measurement.getParent();

        // The panel is cast to EntryMainItemPanel so that it can create an open panel for the
        // workflow entry.
        BreezeMainPanel workflowPanel = ((EntryMainItemPanel) mainPanel)
            .createOpenPanelPublic(null,
                selectedEntry);
        // Default select group
        workflowPanel.selectEntry(group);
        mainPanel.getFrame().addPage(workflowPanel);

        // Then open and select measurement after
        openAndSelect(workflowPanel, measurement, group);
      }
    } else {
      BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
          "Information",
          "No measurement selected");
    }
  }

  /**
   * Creates a page for the group from the given panel, selects the measurement in it, and then
   * adds it to the frame. Selecting first means the page is shown with the measurement already
   * chosen.
   */
  private static void openAndSelect(final EntryMainPanelInterface mainPanel,
      final Measurement measurement,
      final Group group) {
    // Open a group and display the measurement next
    BreezeMainPanel panel = ((EntryMainItemPanel) mainPanel)
        .createOpenPanelPublic(null,
            group);
    // Select entry after open in a new page
    panel.selectItem(measurement, false);
    mainPanel.getFrame().addPage(panel);
  }

  /**
   * Exposes every GridBag constraint that the row and column helpers fix, for layouts that need
   * spans, double weights, custom anchors or custom fill.
   */
  public static void addComponentToPanel(final JPanel panel, final JComponent component,
      final int gridx,
      final int gridy, final int gridwidth, final int gridheight, final double weightx,
      final double weighty,
      final int anchor, final Insets insets, final int fill) {
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = gridx;
    gridBagConstraints.gridy = gridy;
    gridBagConstraints.gridwidth = gridwidth;
    gridBagConstraints.gridheight = gridheight;
    gridBagConstraints.weightx = weightx;
    gridBagConstraints.weighty = weighty;
    gridBagConstraints.fill = fill;
    gridBagConstraints.anchor = anchor;
    gridBagConstraints.insets = insets;
    panel.add(component, gridBagConstraints);
  }

  /**
   * Returns the name unchanged when no item matches it. Otherwise, a trailing "(n)" with a numeric
   * n is stripped and the lowest free suffix is found by counting up from 1. With "Run" and "Run
   * (1)" taken, "Run" gives "Run (2)". "Run (1)" also gives "Run (2)", because its base is "Run".
   */
  public static String getUniqueName(final String name, final List<?> existingNames) {
    if (!contains(existingNames, name)) {
      return name;
    }

    String baseName = name;
    int startIndex = name.lastIndexOf("(");
    int endIndex = name.lastIndexOf(")");
    // startIndex must be above 0, so a name that starts with "(" keeps its bracket. lastIndexOf
    // means only the last bracket pair is considered: "A (x) (3)" has the base "A (x)".
    if (startIndex > 0 && endIndex > startIndex) {
      String numberString = name.substring(startIndex + 1, endIndex);
      if (RtDataFormat.isNumber(numberString)) {
        baseName = name.substring(0, startIndex).trim();
      }
    }
    int count = 1;
    String uniqueName = baseName + " (" + count + ")";
    while (contains(existingNames, uniqueName)) {
      count++;
      uniqueName = baseName + " (" + count + ")";
    }
    return uniqueName;
  }

  /**
   * Case-insensitive match. ThingWithName items are compared by getName and other items by
   * toString. An item whose name is null never matches.
   */
  private static boolean contains(final List<?> existingNames, final String name) {
    for (Object item : existingNames) {
      String nodeName = item.toString();
      if (item instanceof ThingWithName thingWithName) {
        nodeName = thingWithName.getName();
      }
      if (nodeName != null && nodeName.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the same case-insensitive rule as getUniqueName and reports a clash as an information
   * message exception.
   */
  public static void checkAndThrowIfExist(final List<?> existingNames, final String name) {
    if (contains(existingNames, name)) {
      throw new ErrorHandler.InformationMessageException("File name (" + name + ") already exists");
    }
  }

  /**
   * Only direct children are checked, not nested ones. A component with no children gives false.
   */
  public static boolean hasVisibleComponents(final JComponent component) {
    for (int i = 0; i < component.getComponentCount(); i++) {
      if (component.getComponent(i).isVisible()) {
        return true;
      }
    }
    return false;
  }

  public static void registerKeyAction(final JComponent component,
      final KeyStroke keyStroke,
      final Runnable action) {
    // The runnable fires only when the current focus owner is the component itself or lies inside
    // it. When no component has focus, isDescendingFrom returns false and nothing runs.
    registerKeyAction(component, keyStroke,
        new AbstractAction() {
          @Override
          public void actionPerformed(final ActionEvent e) {
            if (SwingUtilities
                .isDescendingFrom(KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .getFocusOwner(), component)) {
              action.run();
            }
          }
        });
  }

  public static void registerKeyAction(final JComponent component,
      final KeyStroke keyStroke,
      final Action action) {
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the binding active while focus is anywhere inside
    // the component.
    InputMap inputMap = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    // The key is built from the keystroke, so each keystroke gets its own key.
    // Re-registering the same keystroke replaces its action in the action map.
    Object actionKeyMap = "Input_" + keyStroke;
    // Both maps are needed: the input map turns the keystroke into the key, and the action map
    // turns the key into the action.
    inputMap.put(keyStroke, actionKeyMap);
    component.getActionMap().put(actionKeyMap, action);
  }

  public static boolean isSingleMeasurementSelected(BreezeMainPanel panel) {
    // True only for exactly one selected entry that is not the EmptyMeasurement placeholder.
    return panel.getSelectedEntries().size() == 1 && !isEmptyMeasurementSelected(panel);
  }

  public static boolean isEmptyMeasurementSelected(BreezeMainPanel panel) {
    // Only the first selected entry is checked. An empty selection gives false, and the isEmpty
    // check runs before getFirst, so getFirst never sees an empty list.
    return !panel.getSelectedEntries().isEmpty() && (panel.getSelectedEntries().getFirst() instanceof EntryMeasurementPanel.EmptyMeasurement);
  }

  /**
   * Callback with no arguments that the button factories register as a click action.
   */
  public interface ClickCallBack {

    void doClick();
  }

}
