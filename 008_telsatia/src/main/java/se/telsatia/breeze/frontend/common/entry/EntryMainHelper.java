/*
 * Static helpers for the Swing entry screens. They place components in GridBag layouts with edge
 * padding, build buttons wired to click callbacks and gated by user access rights, and open edit,
 * settings and measurement pages. They also produce unique names and bind keystrokes that fire
 * only while focus is inside a component. The layout overloads each fill in a default and pass on
 * to the longest form, which computes the insets. Page opening runs panel creation inside
 * BreezeProgressDialog actions. Measurement navigation goes through openAndSelect, which creates a
 * page, selects the target and adds the page to the frame.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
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
import se.telsatia.breeze.frontend.common.swing.BreezeSplitButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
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
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;

/**
 * Helper functions for creating and controlling the Entry components.
 *
 */
public class EntryMainHelper {

   /**
    * Gap in pixels that the addComponent overloads without a space argument pass on as the inset
    * before each component.
    */
   public static int DEFAULT_SPACE = 12;

   /**
    * Add a horizontal component to the parent
    *
    * @param parent    The parent
    * @param component The component
    */
   public static void addComponent(JPanel parent, JComponent component) {
      addComponent(parent, component, false);
   }

   /**
    * Add a horizontal component to the parent
    *
    * @param parent    The parent
    * @param component The component
    * @param ends      True if end padding is to be added
    */
   public static void addComponent(JPanel parent, JComponent component, boolean ends) {
      // The column defaults to the current child count, so repeated calls append left to right.
      // For example, a parent that already holds three children puts the new one at gridx 3.
      addComponent(parent, component, ends, parent.getComponentCount());
   }

   /**
    * Add a horizontal component to the parent
    *
    * @param parent    The parent
    * @param component The component
    * @param ends      True if end padding is to be added
    * @param column    The column
    */
   public static void addComponent(JPanel parent, JComponent component, boolean ends, int column) {
      addComponent(parent, component, ends, column, DEFAULT_SPACE);
   }

   /**
    * Add a horizontal component to the parent
    *
    * @param parent    The parent
    * @param component The component
    * @param ends      True if end padding is to be added
    * @param column    The column
    * @param space     The space
    */
   public static void addComponent(JPanel parent, JComponent component, boolean ends, int column, int space) {
      addComponent(parent, component, ends, column, space, 0, 0);
   }

   /**
    * Add a horizontal component to the parent
    *
    * @param parent    The parent
    * @param component The component
    * @param ends      True if end padding is to be added
    * @param column    The column
    * @param space     The space
    */
   public static void addComponent(JPanel parent, JComponent component, boolean ends, int column, int space,
                                   int weightx, int weighty) {
      // Worked insets with space 12: the first child gets left 12 and right 0, or right 12 when
      // ends is true. Every later child gets left 12, or left 0 when ends is true. Whether a child
      // counts as first is decided by the parent's child count, not by the column argument.
      int left = space;
      int right = 0;
      if (parent.getComponentCount() == 0) {
         if (ends) {
            right = space;
         }
      } else {
         if (ends) {
            left = 0;
         }
      }
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = column;
      gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weightx = weightx;
      gbc.weighty = weighty;
      // Stretches the component to the row height but keeps its preferred width. All components
      // share row 0.
      gbc.fill = GridBagConstraints.VERTICAL;
      gbc.insets = new Insets(0, left, 0, right);
      parent.add(component, gbc);
   }

   /**
    * Add the component vertically at the end of the panel
    *
    * @param parent    The parent
    * @param component The component
    * @param ends      True if end padding is to be added
    * @param row       The row
    * @param space     The space
    */
   public static void addComponentVertical(JPanel parent, JComponent component, boolean ends, int row, int space) {
      addComponentVertical(parent, component, ends, row, space, 0, 0);
   }

   /**
    * Add the component vertically at the end of the panel
    *
    * @param parent    The parent
    * @param component The component
    * @param ends      True if end padding is to be added
    * @param row       The row
    * @param space     The space
    */
   public static void addComponentVertical(JPanel parent, JComponent component, boolean ends, int row, int space,
                                           int weightx, int weighty) {
      // Vertical mirror of addComponent: the first child gets top space and, with ends, bottom
      // space; later children get top space, or none with ends. The parent's child count again
      // decides which case applies.
      int top = space;
      int bottom = 0;
      if (parent.getComponentCount() == 0) {
         if (ends) {
            bottom = space;
         }
      } else {
         if (ends) {
            top = 0;
         }
      }
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = row;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weightx = weightx;
      gbc.weighty = weighty;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(top, 0, bottom, 0);
      // REMAINDER makes each component span the rest of its row, so successive calls stack as
      // full-width rows in column 0.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      parent.add(component, gbc);
   }

   public static void showEditPanel(final BreezeMainPanel owner, final boolean isPlay) {
      showEditPanel(owner, isPlay, null);
   }

   /**
    * Creates the edit panel inside a progress action. In play mode the owner's selected entry is
    * mapped through Workflow.getWorkflow. A RecordGroupPanel owner uses the study context from the
    * frame's view stack instead of its selection. A Workflow opens EditWorkflowPanel and an
    * Analyse opens EditModelPanel. Anything else is resolved to a Group, and a null group raises
    * NoEntrySelectedException.
    */
   public static void showEditPanel(final BreezeMainPanel owner, final boolean isPlay, final Object item) {

      BreezeProgressDialog.startProgress(owner.getFrame(),
            new OpenEntryProgressAction.OpenEntryDialogProgressAction(owner.getFrame()) {
               @SuppressWarnings({"rawtypes"})
               @Override
               protected EntryMainPanel createOpenPanel() {
                  Object entry = owner.getSelectedEntry();
                  if (isPlay) {
                     entry = Workflow.getWorkflow(entry);
                  } else if (owner instanceof RecordGroupPanel) {
                     entry = owner.getFrame().getViewStack().getStudyContext();
                  }

                  if (entry instanceof Workflow) {
                     return new EditWorkflowPanel(getProgressManager(), owner.getFrame(), owner.getPageType(),
                           (Workflow) entry, isPlay);
                  } else if (entry instanceof Analyse) {
                     return new EditModelPanel(getProgressManager(), owner.getFrame(), owner.getPageType(),
                           (Analyse) entry);
                  } else {
                     Group group = Group.getGroup(entry);
                     if (group == null) {
                        // The exception message comes from casting the owner to EntryMainPanel, so
                        // this path relies on the owner being one.
                        throw new EntryMainPanel.NoEntrySelectedException(
                              ((EntryMainPanel) owner).getEntryName());
                     }
                     return new EditGroupPanel(owner.getFrame(), owner.getPageType(), group);
                  }
               }

               @Override
               public void actionComplete() {
                  // After the base completion step, a non-null item narrows the tree to its
                  // minimum mode and selects that item. The cast requires the opened panel to be
                  // an AbstractEditEntryMainPanel.
                  super.actionComplete();

                  if (item != null) {
                     AbstractEditEntryMainPanel<?, ?> editPanel = (AbstractEditEntryMainPanel<?, ?>) getOpenPanel();
                     editPanel.toggleTreePanel.toggleTree(EntryComponents.ToggleTreePanel.ToggleMode.Minimum);
                     editPanel.setSelectedValue(item);
                  }
               }
            }, "Opening...");
   }

   public static void showSettingsPanel(final BreezeFrame frame) {
      BreezeProgressDialog.startProgress(frame,
            new OpenEntryProgressAction.OpenEntryDialogProgressAction(frame) {
               @Override
               protected EntryMainPanel createOpenPanel() {
                  // Settings always open a MaintenancePanel, created with the dialog's progress
                  // manager so creation can report progress.
                  return new MaintenancePanel(getProgressManager(), frame);
               }
            }, "Opening...");
   }

   public static BreezeButton createTextButton(final String desc, final ClickCallBack callBack) {
      return createTextButton(desc, null, callBack);
   }

   public static BreezeButton createTextButton(final String desc, final String resourceIcon, final ClickCallBack callBack) {
      // The four-argument createButton takes name, desc and resourceIcon in that order. The label
      // shown comes from setText rather than desc.
      BreezeButton btn = createButton(resourceIcon, "", "", callBack);
      btn.setText(desc);
      btn.setTextFont(new Font("Tahoma", Font.PLAIN, 14));
      // Fixed 80x25 preferred and minimum size, so a longer label keeps the same button footprint.
      btn.setPreferredSize(new Dimension(80, 25));
      btn.setMinimumSize(new Dimension(80, 25));
      return btn;
   }

   public static BreezeButton createSmallTextButton(final String desc, final ClickCallBack callBack) {
      BreezeButton btn = createTextButton(desc, callBack);
      // Built on createTextButton and then shrunk: the font size and the fixed size are
      // overwritten after construction.
      btn.setTextFont(new Font("Tahoma", Font.PLAIN, 12));
      btn.setPreferredSize(new Dimension(65, 22));
      btn.setMinimumSize(new Dimension(65, 22));
      return btn;
   }

   public static BreezeButton createColorButton(final String desc, BreezeType type, final ClickCallBack callBack) {
      // Icon and background colour both come from the BreezeType, so buttons of one type look
      // alike.
      return createColorButton(desc, type.getIcon(), callBack, type.getColor());
   }

   public static BreezeButton createColorButton(final String desc, final String resourceIcon, final ClickCallBack callBack,
                                                Color color) {

      // The hover colour is computed once and used as the fill behind the icon's transparent areas
      // in the hover icon.
      final Color selectedColor = color.darker();
      BreezeButton btn = new BreezeButton() {

         @Override
         protected ImageIcon adaptIconToTheme(ImageIcon icon) {
            // Icons are brightened by a fixed amount whatever the theme, so they stay light
            // against the coloured background.
            return ImageHelper.changeGrayBrightness(icon, 100);
         }

         @Override
         protected ImageIcon createHoverIcon(ImageIcon icon) {
            return ImageHelper.replaceTransparentBackgroundWithColor(icon, selectedColor);
         }

         @Override
         protected void mouseEnteredLocal() {
            super.mouseEnteredLocal();
            // Hover darkens the background and leaving restores the original colour. Both calls go
            // to super.setBackground, so no override in this subclass runs.
            super.setBackground(color.darker());
         }

         @Override
         protected void mouseExitedLocal() {
            super.mouseExitedLocal();
            super.setBackground(color);
         }

      };

      btn.setDescForegroundReal(Color.white);

      // The component name is the lower-cased description, so desc must not be null here.
      btn.setName(desc.toLowerCase());
      btn.setDesc(desc);
      btn.setResourceIcon(resourceIcon);
      btn.setPreferredAndMinimumSize(55, 50);
      btn.setBackground(color);
      btn.setBorder(new BreezeButton.RoundedBorder(btn, color, 1, 15));

      // A null callback is allowed; the button is then built without a click handler.
      if (callBack != null) {
         btn.addClickCallBack(callBack);
      }
      return btn;
   }

   public static BreezeButton createColorNextButton(final String desc, BreezeType type, final ClickCallBack callBack) {
      return createColorNextButton(desc, type.getIcon(), callBack, type.getColor());
   }

   public static BreezeButton createColorNextButton(final String desc, final String resourceIcon, final ClickCallBack callBack,
                                                    Color color) {
      BreezeButton btn = createColorButton(desc, resourceIcon, callBack, color);
      // Same look as a colour button, but wider, and its name is replaced by "next", overriding
      // the lower-cased description.
      btn.setPreferredAndMinimumSize(100, 50);
      btn.setName("next");
      return btn;
   }

   public static BreezeButton createButton(final String desc, final String resourceIcon,
                                           final ClickCallBack callBack) {
      return createButton(null, desc, resourceIcon, callBack);
   }

   public static BreezeButton createButton(final String desc, final String resourceIcon,
                                           final ClickCallBack callBack, boolean lightText) {
      return createButton(null, desc, resourceIcon, callBack, lightText);
   }

   public static BreezeButton createButton(final String name, final String desc, final String resourceIcon,
                                           final ClickCallBack callBack) {
      return createButton(name, desc, resourceIcon, callBack, false);
   }

   /**
    * All createButton overloads end here, with null name or false lightText as defaults. Light
    * text switches the description to the theme's white and loads an icon brightened by a fixed
    * amount. The normal path hands the resource name to the button to resolve.
    */
   public static BreezeButton createButton(final String name, final String desc, final String resourceIcon,
                                           final ClickCallBack callBack, boolean lightText) {
      final BreezeButton button = new BreezeButton();
      button.setName(name);
      button.setDesc(desc);
      if (lightText) {
         button.setDescForegroundReal(BreezeTheme.WHITE_TEXT);
         button.setIcon(ImageHelper.changeGrayBrightness(ImageHelper.getResourceIcon(resourceIcon), 100));
      } else {
         button.setResourceIcon(resourceIcon);
      }
      if (callBack != null) {
         button.addClickCallBack(callBack);
      }
      return button;
   }

   @SuppressWarnings({"rawtypes", "unchecked"})
   public static JComponent createApplyButton(final EntryMainPanelInterface panel,
                                              final ProgressAction applySelectedAction) {

      // The button is built without a callback and the callback is added afterwards, because the
      // callback has to read this button's click event.
      BreezeButton button = createButton("applychanges", "Apply Changes", "applychanges", null);
      ClickCallBack callBack = new ClickCallBack() {

         @Override
         public void doClick() {
            // Copies the click event into the action before it starts, so the action can inspect
            // how the click was made, such as which modifier keys were held.
            applySelectedAction.setClickEvent(button.getClickEvent());
            BreezeProgressDialog.startProgressWithCancel(panel.getFrame(), applySelectedAction, "Applying changes");
         }
      };
      button.addClickCallBack(callBack);

      // Users with the AnalyseTree right get a split button whose menu adds a recalculate-all
      // entry. Everyone else gets the plain button, disabled.
      if (BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree)) {
         List menubuttons = new ArrayList<>();

         // This menu entry reuses the same action and changes only the click event handed to it.
         BreezeButton applyAllButton = createButton("Apply Changes (Recalculate All)", "applychanges", null);
         applyAllButton.setDescPreferredSize(300, 20);
         applyAllButton.addClickCallBack(new ClickCallBack() {
            @Override
            public void doClick() {
               // Simulate a click with shift + ctrl held to recalculate all measurements
               applySelectedAction.setClickEvent(new MouseEvent(new JPanel(), 500, System.currentTimeMillis(),
                     java.awt.event.InputEvent.SHIFT_DOWN_MASK | java.awt.event.InputEvent.CTRL_DOWN_MASK, 0, 0, 1,
                     false, 1));
               // Both entries run the same action object through a cancellable progress dialog, so
               // a run keeps whatever click event was set last.
               BreezeProgressDialog.startProgressWithCancel(panel.getFrame(), applySelectedAction, "Applying changes");
            }
         });
         menubuttons.add(applyAllButton);

         return new BreezeSplitButton(button, menubuttons);
      } else {
         button.setEnabled(false);
         return button;
      }
   }

   public static JComponent createApplyButton(final EntryMainPanelInterface panel) {

      // Default apply action: collects the measurements behind the panel's selected entries,
      // applies changes with the dialog's progress manager, then marks the panel dirty and
      // repaints its entry list. It casts the panel to EntryMainPanel.
      return createApplyButton(panel, new ProgressAction() {

         @Override
         public void runAction() {
            ApplyChanges.applyChanges(getProgressManager(), Measurement.getMeasurements(((EntryMainPanel) panel).getSelectedEntries()));
            panel.setDirty(true);
            panel.repaintEntryList();
         }
      });
   }

   public static BreezeButton createEditButton(final EntryMainPanel panel, final boolean isPlay) {

      // The label reads "Project options" in play mode and "Model options" otherwise. The click
      // opens showEditPanel with the same mode.
      BreezeButton button = EntryMainHelper.createButton("editEntry",
            (isPlay ? "Project" : "Model") + " options",
            "explore/edit", () -> showEditPanel(panel, isPlay));

      // The button is created for every user but only enabled with the AnalyseTree access right.
      button.setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree));
      return button;
   }

   public static BreezeButton createSettingsButton(final BreezeFrame frame) {
      return createSettingsButton(frame, false);
   }


   public static BreezeButton createSettingsButton(final BreezeFrame frame, boolean white) {

      BreezeButton button = EntryMainHelper.createButton("settings", "Settings",
            "material/settings",
            () -> showSettingsPanel(frame));

      // The white variant repeats createButton's light-text styling: the theme's white text plus a
      // brightened settings icon.
      if (white) {
         button.setDescForegroundReal(BreezeTheme.WHITE_TEXT);
         button.setIcon(ImageHelper.changeGrayBrightness(ImageHelper.getResourceIcon("material/settings"), 100));
      }

      // Without the Settings right the button stays visible but disabled.
      if (!BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.Settings)) {
         button.setEnabled(false);
      }

      return button;
   }

   public static BreezeButton createEvinceButton(final EntryMainPanel panel) {
      // Default options for the Evince view: closewithhide and showdataset, both set to "true".
      Properties properties = new Properties();
      properties.setProperty("closewithhide", "true");
      properties.setProperty("showdataset", "true");
      return createEvinceButton(panel, properties);
   }

   public static BreezeButton createEvinceButton(final EntryMainPanel panel, final Properties properties) {

      // Any exception from showing the view is logged and reported inside the click handler, so it
      // does not propagate out of the click.
      BreezeButton button = EntryMainHelper.createButton("Evince",
            "evince", () -> {
               try {
                  EvinceScriptCommands.show(null, properties);
               } catch (Exception e) {
                  ErrorHandler.logAndReportException(e);
               }
            });

      return button;
   }

   public static BreezeButton createOpenMeasurementFromPlotButton(final BreezeMainPanel owner,
                                                                  final PlotViewPanel panel) {

      // The selected sample is read from the plot when the button is clicked, not when it is
      // created. The double cast throws ClassCastException if the main window is not an
      // AbstractAxisPlot.
      return EntryMainHelper.createButton("Go to measurement",
            "explore/tab_move", () -> showMeasurementPanel(owner,
                  getSelectedSample((AbstractAxisPlot) (Object) panel.getVisualization().getMainWindow())));
   }

   /**
    * Reads selection from interaction array 1 of the plot and maps the index from getFirstSet to a
    * sample through the case's MeasurementDataSource. A missing array or a negative index gives
    * null. Any exception, such as a different data source type, is logged and also gives null,
    * which the caller shows as "No sample selected".
    */
   private static Sample getSelectedSample(AbstractAxisPlot plot) {
      try {
         BooleanArray selectedArray = plot.getInteractionArray(1);
         if (selectedArray == null) return null;
         int idx = selectedArray.getFirstSet();
         if (idx < 0) return null;
         MeasurementDataSource dataSourceInfo = (MeasurementDataSource) plot.getDataSet().getCase().getDataSource();
         return dataSourceInfo.getSampleAt(idx);
      } catch (Exception e) {
         Logg.error("Cannot get selected sample", e);
         return null;
      }
   }

   /**
    * A null sample leads to an information dialog in the owner's page colour instead of any
    * navigation.
    */
   public static void showMeasurementPanel(BreezeMainPanel owner, Sample sample) {
      if (sample != null) {
         showMeasurementPanel(owner, sample.measurement());
      } else {
         BreezeOptionDialog.showDialog(owner, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
               .setTitle("Information").setColor(owner.getPageColor()).setHeight(150).setText("No sample selected"));
      }
   }

   /**
    * Routing depends on the owner's current selection. A selected Group, or a RecordGroupPanel
    * owner, selects the measurement's parent group in place and opens the measurement in a new
    * page. A selected Workflow first opens a page for the workflow with the group selected, then a
    * second page for the group with the measurement selected. Any other selection opens nothing.
    */
   public static void showMeasurementPanel(BreezeMainPanel owner, Measurement measurement) {
      Object entry = owner.getSelectedEntry();
      if (measurement != null) {
         if ((entry instanceof Group) || (owner instanceof RecordGroupPanel)) {
            owner.selectEntry(measurement.getParent());
            openAndSelect(owner, measurement, measurement.getParent());
         } else if (entry instanceof Workflow) {
            // Open the group of the measurement, then the measurement itself
            Group group = measurement.getParent();
            // Both this path and openAndSelect require the owner to be an EntryMainItemPanel.
            EntryMainItemPanel item = (EntryMainItemPanel) owner;
            BreezeMainPanel panel = item.createOpenPanelPublic(null, entry);
            panel.selectEntry(group);
            owner.getFrame().addPage(panel);
            openAndSelect(panel, measurement, group);
         }
      } else {
         BreezeOptionDialog.showDialog(owner, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
               .setTitle("Information").setColor(owner.getPageColor()).setHeight(150).setText("No measurement selected"));
      }
   }

   /**
    * Creates an open panel for the group, selects the measurement in it, then adds it to the
    * owner's frame. The selection is made before the page is added, so it is in place when the
    * page appears.
    */
   private static void openAndSelect(final EntryMainPanelInterface owner, final Measurement measurement, Group group) {
      EntryMainItemPanel item = (EntryMainItemPanel) owner;
      BreezeMainPanel panel = item.createOpenPanelPublic(null, group);
      panel.selectEntry(measurement);
      owner.getFrame().addPage(panel);
   }

   /**
    * Add the component to the panel
    *
    * @param panel       The panel to add to
    * @param component   The component to add
    * @param x           The gridx
    * @param y           The gridy
    * @param gridwidth   The grid width
    * @param gridheight  The grid height
    * @param weightx     The weightx
    * @param weighty     The weighty
    * @param anchor      The anchor
    * @param insets      The insets
    * @param fillingMode GridBagConstraints.HORIZONTAL etc
    */
   public static void addComponentToPanel(JPanel panel, JComponent component,
                                          int x, int y, int gridwidth, int gridheight,
                                          double weightx, double weighty, int anchor, Insets insets, int fillingMode) {

      // Unlike the addComponent helpers, every constraint comes from the arguments and no padding
      // is derived from the child count.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = x;
      gbc.gridy = y;
      gbc.gridwidth = gridwidth;
      gbc.gridheight = gridheight;
      gbc.weightx = weightx;
      gbc.weighty = weighty;
      gbc.fill = fillingMode;
      gbc.anchor = anchor;
      gbc.insets = insets;
      panel.add(component, gbc);
   }

   /**
    * Returns the name unchanged if no existing entry matches it, ignoring case. Otherwise it
    * appends " (n)" using the lowest free n starting from 1. With existing "Run" and "Run (1)",
    * the name "Run" gives "Run (2)".
    */
   public static String getUniqueName(final String name, final List<?> existingNames) {

      if (!contains(existingNames, name)) {
         return name;
      }

      // Find which counter number to use to create new unique name
      int counter = 1;
      String baseName = name;

      // Modify name if already has counter in name 'file(3)'
      int start = name.lastIndexOf("(");
      int end = name.lastIndexOf(")");
      if ((start > 0) && (end > start)) {
         if (RtDataFormat.isNumber(name.substring(start + 1, end))) {
            baseName = name.substring(0, start).trim();
         }
      }

      // Find which counter number to use
      String unique = baseName + " (" + counter + ")";
      // Each candidate is checked against the whole list, so the loop ends at the first counter no
      // entry uses.
      while (contains(existingNames, unique)) {
         counter++;
         unique = baseName + " (" + counter + ")";
      }

      return unique;
   }

   /**
    * Compares ignoring case, using getName for ThingWithName items and toString for the rest.
    * Items whose name is null never match.
    */
   private static boolean contains(List<?> list, String name) {

      for (Object item : list) {
         String itemName = item.toString();
         if (item instanceof ThingWithName) {
            itemName = ((ThingWithName) item).getName();
         }
         if (itemName != null && itemName.equalsIgnoreCase(name)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Uses the same case-insensitive match, so "Data.csv" counts as existing when "data.csv" is in
    * the list.
    */
   public static void checkAndThrowIfExist(List<?> list, String path) {

      if (contains(list, path)) {
         throw new ErrorHandler.InformationMessageException("File name (" + path + ") already exists");
      }
   }

   /**
    * Only direct children are checked. A component with no children, or only hidden ones, gives
    * false.
    */
   public static boolean hasVisibleComponents(JComponent comp) {

      for (int i = 0; i < comp.getComponentCount(); i++) {
         if (comp.getComponent(i).isVisible()) {
            return true;
         }
      }
      return false;
   }

   /**
    * The focus check runs each time the key fires, so the runnable only runs while the focus owner
    * is comp itself or one of its descendants.
    */
   public static void registerKeyAction(JComponent comp, KeyStroke stroke, final Runnable action) {

      registerKeyAction(comp, stroke, new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Only do this if some component in 'comp' has focus
            Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (c != null && (c == comp || SwingUtilities.isDescendingFrom(c, comp))) {
               action.run();
            }
         }
      });
   }

   public static void registerKeyAction(JComponent comp, KeyStroke stroke, Action action) {

      // Panels and layered panes bind in the ancestor-of-focused map, so the key works while any
      // child has focus. Other components only react while they hold focus themselves. The
      // keystroke serves as its own action key, so binding the same keystroke again replaces the
      // earlier action.
      comp.getInputMap((!(comp instanceof JPanel) && !(comp instanceof JLayeredPane)) ? JComponent.WHEN_FOCUSED : JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(stroke, stroke);
      comp.getActionMap().put(stroke, action);
   }

   public static boolean isSingleMeasurementSelected(BreezeMainPanel panel) {
      // True only for exactly one selected entry that is not the EmptyMeasurement placeholder.
      return panel.getSelectedEntries().size() == 1 && !isEmptyMeasurementSelected(panel);
   }

   public static boolean isEmptyMeasurementSelected(BreezeMainPanel panel) {
      // The isEmpty check runs first, since getFirst throws on an empty list.
      return !panel.getSelectedEntries().isEmpty() && (panel.getSelectedEntries().getFirst() instanceof EntryMeasurementPanel.EmptyMeasurement);
   }

   /**
    * Single-method callback, so every button factory accepts a lambda or method reference as its
    * click handler.
    */
   public interface ClickCallBack {
      void doClick();
   }

}
