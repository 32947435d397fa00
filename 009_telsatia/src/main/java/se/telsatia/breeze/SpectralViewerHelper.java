/*
 * Static helpers for the spectral viewer's Swing menus and for editing a measurement's workflow.
 * They enable, recolor and resync menu items, and add or remove descriptor nodes in the workflow's
 * function tree. Tree lookups and tree edits both go through getPortOrRoot, so they always act on
 * the same parent node. applyChanges exports the workflow to a temporary XML file and sends it
 * with the measurement's raw file through TcpManager. It then bumps the measurement's change
 * counter and clears the prediction cache before calling back.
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
	 * Sets the selection of exclude and gives every other item in the menu tree the same enabled
	 * state, recursing into submenus with the same exclude. The enabled state of exclude itself is
	 * never changed here.
	 */
	public static void enableMenuItems(JMenu menu, boolean selected, JMenuItem exclude) {
		exclude.setSelected(selected);
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			// getItem returns null for entries that are not JMenuItems, such as separators, so
			// those are skipped.
			if (item != null && item != exclude) {
				item.setEnabled(selected);
				if (item instanceof JMenu) {
					enableMenuItems((JMenu) item, selected, exclude);
				}
			}
		}
	}

	/**
	 * Colors the bar, each top-level menu and its popup contents. Components must be opaque for
	 * setBackground to paint in Swing, which is why setOpaque(true) comes before each color
	 * change.
	 */
	public static void applyMenuTheme(JMenuBar menuBar, Color background, Color foreground) {
		menuBar.setOpaque(true);
		menuBar.setBackground(background);
		menuBar.setForeground(foreground);

		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			JMenu menu = menuBar.getMenu(i);
			if (menu != null) {
				applyMenuThemeToMenu(menu, background, foreground);
			}
		}

		// revalidate and repaint make the new colors show at once instead of on the next layout.
		menuBar.revalidate();
		menuBar.repaint();
	}

	/**
	 * Walks the popup's own components rather than getItem, so separators and other non-item
	 * children also get the colors. Nested JMenus recurse into their own popups.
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

			if (component instanceof JMenuItem item) {
				item.setOpaque(true);

				if (item instanceof JMenu nestedMenu) {
					applyMenuThemeToMenu(nestedMenu, background, foreground);
				}
			}
		}
	}
	
	/**
	 * Only direct children are synced; StateCheckBoxMenuItems inside submenus are not visited.
	 */
	public static void updateStates(JMenu menu) {
		for(int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if(item instanceof StateCheckBoxMenuItem s) {
				s.updateState();
			}
		}
	}
	
	/**
	 * A null measurement yields false, because getInfo returns null for it.
	 */
	public static boolean hasInfo(Measurement measurement, AbstractDescriptorInfo info) {
		return getInfo(measurement, info) != null;
	}
	
	/**
	 * Looks up the descriptor node under the same parent that updateAnalysisTree edits, so a node
	 * added there is found here.
	 */
	public static FunctionTreeNode getInfo(Measurement measurement, AbstractDescriptorInfo info) {
		if(measurement == null) return null;
		Workflow workflow = measurement.getWorkflow();
		FunctionTreeNode portOrRoot = getPortOrRoot(workflow);
		return portOrRoot.getNodeByInfo(info);
	}

	/**
	 * Any existing node for info is removed first, so selecting again replaces the node instead of
	 * adding a duplicate. The change index is raised before save so the saved workflow counts as
	 * changed.
	 */
	public static FunctionTreeNode updateAnalysisTree(BreezeFrame frame, Measurement measurement, AbstractDescriptorInfo info, boolean selected) {
		Workflow workflow = measurement.getWorkflow();
		FunctionTreeNode portOrRoot = getPortOrRoot(workflow);
		FunctionTreeNode existingNode = portOrRoot.getNodeByInfo(info);
		portOrRoot.removeChild(existingNode);
		// Returns the removed node when not selected, otherwise the newly added one
		FunctionTreeNode resultNode = existingNode;
		if (selected) {
			resultNode = FunctionHelper.createNew(info);
			portOrRoot.addChild(resultNode);
		}
		workflow.increaseChangeIndex();
		workflow.save();
		return resultNode;
	}

	/**
	 * Uses the segmentation nodes of the workflow's current level. If at least one exists, the
	 * first node's default port is the parent; with none, the workflow root is used.
	 */
	private static FunctionTreeNode getPortOrRoot(Workflow workflow) {
		SegmentationNodeList segmentationNodeList = workflow.getSegmentationNodes(workflow.getSegmentationLevel());
		FunctionTreeNode portOrRoot;
		if (segmentationNodeList.size() > 0) {
			portOrRoot = segmentationNodeList.get(0).getDefaultPort();
		} else {
			portOrRoot = workflow.getRoot();
		}
		return portOrRoot;
	}
	
	/**
	 * Convenience menu item with a click listener; the second constructor loads its icon from the
	 * "material/" resource folder, e.g. icon "save.png" becomes "material/save.png".
	 */
	public static class MenuItem extends JMenuItem {
		public MenuItem(String text, ActionListener actionListener) {
			super(text);
			addActionListener(actionListener);
		}
		
		public MenuItem(String text, String icon, ActionListener actionListener) {
			this(text, actionListener);
			setIcon(ImageHelper.getResourceIcon("material/" + icon));
		}
	}
	
	/**
	 * Check box item whose selection mirrors a state supplier. The supplier is read once at
	 * construction and again on each updateState call.
	 */
	public static class StateCheckBoxMenuItem extends CheckBoxMenuItem {
		
		private CheckBoxMenuItemState state;
		
		public StateCheckBoxMenuItem(String text, CheckBoxMenuItemState state, CheckBoxMenuItemCallback selectedHandler) {
			super(text, state.isSelected(), selectedHandler);
			this.state = state;
		}
		
		public void updateState() {
			setSelected(state.isSelected());
		}

		public interface CheckBoxMenuItemState {	
			boolean isSelected();		
		}
	}

	/**
	 * JCheckBoxMenuItem toggles its selection before firing the action, so the callback receives
	 * the new state along with the item itself.
	 */
	public static class CheckBoxMenuItem extends JCheckBoxMenuItem {
		public CheckBoxMenuItem(String text, boolean selected, CheckBoxMenuItemCallback selectedHandler) {
			super(text);
			setSelected(selected);
			addActionListener(e -> selectedHandler.selected(this, isSelected()));
		}

		public interface CheckBoxMenuItemCallback {
			void selected(JMenuItem item, boolean selected);
		}
	}

	/**
	 * Runs the progress-manager overload inside a cancellable progress dialog titled "Applying
	 * changes", passing the dialog's progress manager through.
	 */
	public static void applyChanges(BreezeFrame frame, Measurement measurement, ApplyMeasurementCallback done) {
		BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
			@Override
			public void runAction() {
				SpectralViewerHelper.applyChanges(getProgressManager(), measurement, done);
			}
		}, "Applying changes");
	}

	/**
	 * Order matters. The workflow is exported first, then the export file and the raw file are
	 * sent together. The change counter is increased and cached prediction data dropped
	 * afterwards, so later reads do not use results from before the change. done is reached only
	 * if no step throws.
	 */
	public static void applyChanges(BreezeProgress progressManager, Measurement measurement, ApplyMeasurementCallback done) {
		Workflow workflow = measurement.getWorkflow();
		File tempWorkflowFile = FileHelper.createTempFileInWorkspace("xml");
		// The workflow is exported to a new temporary XML file in the workspace. It uses RGB
		// prediction mode and the workflow's own segmentation level, parallel-segmentation flag
		// and child-object flag.
		PPExportBreezeRuntime.export(progressManager, workflow, workflow.getName(), "", tempWorkflowFile,
			new RtPredictionMode(RtPredictionMode.PredictionMode.Rgb), workflow.getSegmentationLevel(),
			workflow.isParallelMeasurementSegmentation().boolValue(), workflow.isIncludeChildObjects(), false, null, true,
			false, null);
		TcpManager.getInstance().applyChangesFiles(progressManager, tempWorkflowFile, Arrays.asList(measurement.rawFile()
			.file()), null, true, false);
		measurement.increaseChanged();
		PredictionDataCache.clearCache();
		done.done();
	}

	public interface ApplyMeasurementCallback {
		void done();
	}
	
	
}
