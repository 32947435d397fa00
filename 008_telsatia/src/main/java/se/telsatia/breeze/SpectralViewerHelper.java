/*
 * Swing helpers for menus, plus helpers that edit a measurement's workflow and push those edits
 * out. enableMenuItems and applyMenuTheme walk menus recursively into submenus.
 * StateCheckBoxMenuItem reads its checked state from a callback, and updateStates refreshes such
 * items after that state changes. hasInfo, getInfo and updateAnalysisTree all find the same parent
 * node through getPortOrRoot, so reads and writes act on one place. applyChanges saves the
 * workflow, exports it to a temporary XML file, sends that file with the measurement's raw file
 * through TcpManager, then drops cached prediction data and calls back.
 */
package se.telsatia.breeze;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.PredictionDataCache;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class SpectralViewerHelper {

  /**
   * Marks source as selected and gives every other item, including items in submenus, the same
   * enabled flag. Source itself is never disabled, so it can switch the group back on.
   */
  public static void enableMenuItems(JMenu menu, boolean enable, JMenuItem source) {
    source.setSelected(enable);
    for (int i = 0; i < menu.getItemCount(); i++) {
      JMenuItem menuItem = menu.getItem(i);
      if (menuItem != null && menuItem != source) {
        menuItem.setEnabled(enable);
        if (menuItem instanceof JMenu menuSubMenu) {
          enableMenuItems(menuSubMenu, enable, source);
        }
      }
    }
  }

  /**
   * Colours the bar, each top-level menu and, through applyMenuThemeToMenu, their popup contents.
   * The revalidate and repaint at the end make the change visible without waiting for another
   * layout pass.
   */
  public static void applyMenuTheme(JMenuBar menuBar, Color background, Color foreground) {
    // A Swing component that is not opaque does not paint its background, so the colour would not
    // show without this.
    menuBar.setOpaque(true);
    menuBar.setBackground(background);
    menuBar.setForeground(foreground);

    for (int i = 0; i < menuBar.getMenuCount(); i++) {
      JMenu menu = menuBar.getMenu(i);
      if (menu != null) {
        applyMenuThemeToMenu(menu, background, foreground);
      }
    }

    menuBar.revalidate();
    menuBar.repaint();
  }

  /**
   * The popup is themed as well as the menu header because the items live in the popup. Separators
   * and other non-item components get colours but are not made opaque.
   */
  private static void applyMenuThemeToMenu(JMenu menu, Color background, Color foreground) {
    menu.setOpaque(true);
    menu.setBackground(background);
    menu.setForeground(foreground);

    JPopupMenu popupMenu = menu.getPopupMenu();
    popupMenu.setOpaque(true);
    popupMenu.setBackground(background);

    for (Component component : popupMenu.getComponents()) {
      component.setBackground(background);
      component.setForeground(foreground);
      if (component instanceof JMenuItem menuItem) {
        menuItem.setOpaque(true);
        if (menuItem instanceof JMenu childMenu) {
          applyMenuThemeToMenu(childMenu, background, foreground);
        }
      }
    }
  }

  /**
   * Only direct items of toolsMenu are refreshed; state items inside submenus are not reached.
   */
  public static void updateStates(JMenu toolsMenu) {
    for (int i = 0; i < toolsMenu.getItemCount(); i++) {
      if (toolsMenu.getItem(i) instanceof StateCheckBoxMenuItem menuItem) {
        menuItem.updateState();
      }
    }
  }

  public static boolean hasInfo(Measurement measurement, AbstractDescriptorInfo info) {
    return getInfo(measurement, info) != null;
  }

  /**
   * Returns null for a null measurement, otherwise whatever the parent node finds for info.
   */
  public static FunctionTreeNode getInfo(Measurement measurement, AbstractDescriptorInfo info) {
    if (measurement == null) {
      return null;
    }
    FunctionTreeNode parent = getPortOrRoot(measurement.getWorkflow());
    return parent.getNodeByInfo(info);
  }

  /**
   * Any existing node for info under the common parent is removed, and when set is true a newly
   * created one is added in its place, so its settings start fresh. It returns the new node when
   * set is true, and the node that was looked up otherwise. Every call raises the change index and
   * saves the workflow.
   */
  public static FunctionTreeNode updateAnalysisTree(
      BreezeFrame frame, Measurement measurement, AbstractDescriptorInfo info, boolean set) {
    Workflow workflow = measurement.getWorkflow();
    FunctionTreeNode parent = getPortOrRoot(workflow);
    FunctionTreeNode node = parent.getNodeByInfo(info);
    parent.removeChild(node);
    if (set) {
      node = FunctionHelper.createNew(info);
      parent.addChild(node);
    }
    workflow.increaseChangeIndex();
    workflow.save();
    return node;
  }

  // Default port of the first segmentation node, or the workflow root when there is none
  private static FunctionTreeNode getPortOrRoot(Workflow workflow) {
    SegmentationNodeList nodes = workflow.getSegmentationNodes(workflow.getSegmentationLevel());
    return (nodes.size() > 0) ? nodes.get(0).getDefaultPort() : workflow.getRoot();
  }

  public interface ApplyMeasurementCallback {
    void done();
  }

  /**
   * Runs the blocking overload below inside a cancellable progress dialog, passing the dialog's
   * progress manager so that export and transfer report into it.
   */
  public static void applyChanges(
      BreezeFrame frame, Measurement measurement, ApplyMeasurementCallback callback) {
    BreezeProgressDialog.startProgressWithCancel(
        frame,
        new ProgressAction() {
          @Override
          public void runAction() {
            applyChanges(getProgressManager(), measurement, callback);
          }
        },
        "Applying changes");
  }

  public static void applyChanges(
      BreezeProgress progress, Measurement measurement, ApplyMeasurementCallback callback) {
    // Saving first puts the workflow on disk before it is exported.
    Workflow workflow = measurement.getWorkflow();
    workflow.save();
    // A new temporary XML file in the workspace receives the exported runtime definition.
    File file = FileHelper.createTempFileInWorkspace("xml");
    PPExportBreezeRuntime.export(
        progress,
        workflow,
        workflow.getName(),
        "",
        file,
        new RtPredictionMode(RtPredictionMode.PredictionMode.Rgb),
        workflow.getSegmentationLevel(),
        workflow.isParallelMeasurementSegmentation(),
        workflow.isIncludeChildObjects(),
        false,
        null,
        true,
        false,
        null);
    // Sends the exported file together with this measurement's single raw data file.
    TcpManager.getInstance()
        .applyChangesFiles(
            progress,
            file,
            Arrays.asList(measurement.rawFile().file()),
            null,
            true,
            false);
    // Bumping the change counter and clearing the prediction cache keep prediction data cached
    // before the change from being reused.
    measurement.increaseChanged();
    PredictionDataCache.clearCache();
    callback.done();
  }

  /**
   * A menu item built with its listener already attached; the three-argument form also loads an
   * icon from the material resource folder.
   */
  public static class MenuItem extends JMenuItem {
    public MenuItem(String text, ActionListener listener) {
      super(text);
      this.addActionListener(listener);
    }

    public MenuItem(String text, String iconName, ActionListener listener) {
      this(text, listener);
      this.setIcon(ImageHelper.getResourceIcon("material/" + iconName));
    }
  }

  public static class CheckBoxMenuItem extends JCheckBoxMenuItem {
    public interface CheckBoxMenuItemCallback {

      void selected(JMenuItem menuItem, boolean value);
    }

    /**
     * The callback gets this item and its checked state as read when the action fires after a
     * click.
     */
    public CheckBoxMenuItem(String text, boolean value, CheckBoxMenuItemCallback callback) {
      super(text);
      this.setSelected(value);
      addActionListener(ev -> callback.selected(this, isSelected()));
    }
  }

  public static class StateCheckBoxMenuItem extends CheckBoxMenuItem {

    public interface CheckBoxMenuItemState {
      public boolean isSelected();
    }

    private final CheckBoxMenuItemState state;

    /**
     * The initial check state is read from state once here; updateState, or updateStates on the
     * menu, syncs it again later.
     */
    public StateCheckBoxMenuItem(
        String text, CheckBoxMenuItemState state, CheckBoxMenuItemCallback callback) {
      super(text, state.isSelected(), callback);
      this.state = state;
    }

    public void updateState() {
      this.setSelected(state.isSelected());
    }
  }
}
