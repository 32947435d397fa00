/*
 * Base class for panels shown in the main view. It keeps the owning main panel, optional left and
 * right settings components, a segmentation node and a per-instance id taken from a static
 * counter. Most methods are defaults that subclasses override: content checks, leave handling,
 * data refresh and toolbar buttons. Colour changes walk the Swing component tree recursively, and
 * disabling progress bars recurses through container views. onContentReady hands a readiness test
 * built on contentReady() and the caller's callback to ThreadUtil.runAfterConditionIsMet.
 */
package se.telsatia.breeze.frontend.common.view;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezePanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.visualization.AbstractVisualizationPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.main.Project_GUI;

public abstract class AbstractViewPanel extends CleanUpPanel implements BreezeFrame.IFrameColor {

	/**
	 * Shared by every instance; each constructor takes the current value and increments it, so the
	 * first panel gets 0, the next 1, and so on.
	 */
	private static int globalViewId = 0;

	@Setter
	protected BreezeMainPanel mainpanel = null;
	private final int viewId;
	private final List<ActionListener> listenerList;
	@Setter
	@Getter
	private EntrySettingsPanel.SettingsComponent leftSettingsPanel;
	@Setter
	@Getter
	private EntrySettingsPanel.SettingsComponent rightSettingsPanel;
	@Setter
	@Getter
	protected FunctionTreeNode segmentationNode = null;

	public interface OnContentReadyCallback {
		void contentReady();
	}

	public AbstractViewPanel() {
		// With this constructor mainpanel stays null until the setter is called, and getFrame then
		// returns null.
		this(null);
	}

	public AbstractViewPanel(BreezeMainPanel mainpanel) {
		super();
		listenerList = new ArrayList<ActionListener>();
		// getTypeId joins this id to getType(); for example a third panel whose type is "Settings"
		// yields "Settings2".
		viewId = globalViewId++;
		this.mainpanel = mainpanel;
	}

	public void addActionListener(ActionListener listener) {
		// A listener already in the list, by equals, is not added again, so one remove call drops
		// it.
		if (!listenerList.contains(listener))
			listenerList.add(listener);
	}

	/**
	 * Method to add buttons or components to the breeze frame main panel
	 */
	public void addComponent(BreezeMainPanel breezeMainPanel) {

	}

	/**
	 * Can be overrided to implement a check if the data or validity in the panel
	 * are ok for saving to what ever.
	 */
	public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback callback) {
		return WizardStep.LeaveResult.Ok;
	}

	@Override
	public BreezeFrame getFrame() {
		if (mainpanel != null)
			return mainpanel.getFrame();
		else
			return null;
	}

	public Project_GUI getOrCreateEvinceProject() {
		// Unlike getFrame there is no null check here, so mainpanel must be set before this is
		// called; the same holds for getPageColor.
		return mainpanel.getOrCreateEvinceProject();
	}

	public boolean showLeftSettingsPanel() {
		return true;
	}

	public BreezeMainPanel getMainPanel() {
		return mainpanel;
	}

	@Override
	public Color getPageColor() {
		return mainpanel.getPageColor();
	}

	/**
	 * The settings panel argument is ignored; the value from the setter is returned.
	 */
	public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel p) {
		return rightSettingsPanel;
	}

	public boolean showRightSettingsPanel() {
		return false;
	}

	public abstract String getType();

	public String getTypeId() {
		return getType() + viewId;
	}

	public boolean hasActionListener() {
		return !listenerList.isEmpty();
	}

	public void removeActionListener(ActionListener listener) {
		listenerList.remove(listener);
	}

	/**
	 * Asked before the entry is left. By default the panel is left at once, after leaveEntry().
	 */
	public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback callback) {
		// The default calls the no-argument leaveEntry first, so a subclass that overrides only
		// that method is still run when this callback form is used.
		leaveEntry();
		return WizardStep.LeaveResult.Ok;
	}

	/**
	 * Called when the entry shown is left; a panel stops here what runs while it is shown.
	 */
	public void leaveEntry() {
	}

	public void beginUpdate() {

	}

	public void endUpdate() {

	}

	public void setBgColor(Color col) {
		setBackground(col);
		// With changePanels false, only BreezePanel children are recoloured and descended into;
		// plain JPanels and everything inside them keep their colours.
		setComponentChild(this, col, false);
	}

	public void setData(boolean clearCache) {

	}

	public abstract void showEntry(Object entry, Object object);

	public void settingsToggled(boolean left, boolean right) {

	}

	public boolean showNextButton() {
		return true;
	}

	protected void cleanUpChild() {
	}

	protected void setComponentChild(JComponent comp, Color col, boolean changePanels) {
		BreezeTheme theme = BreezeTheme.getInstance();
		// Labels and text areas get the diffuse label foreground, text areas also the new
		// background, input fields the plain label foreground; panels and scroll panes are walked
		// recursively.
		for (int ii = 0; ii < comp.getComponentCount(); ii++) {
			JComponent c = ((JComponent) comp.getComponent(ii));
			if (c instanceof JLabel) {
				((JLabel) c).setForeground(theme.getLabelForegroundDifuse());
			} else if (c instanceof JTextArea) {
				((JTextArea) c).setBackground(col);
				((JTextArea) c).setForeground(theme.getLabelForegroundDifuse());
			} else if (c instanceof BreezeInputField) {
				((BreezeInputField) c).setLabelForeground(theme.getLabelForeground());
			} else if (c instanceof JPanel) {
				if (changePanels || c instanceof BreezePanel) {
					c.setBackground(col);
					setComponentChild(c, col, changePanels);
				}
			} else if (c instanceof JScrollPane) {
				JScrollPane scroll = (JScrollPane) c;
				// The parent of the scrolled view is the viewport, so the recursion visits the
				// view itself as a child and applies the same rules to it.
				setComponentChild((JComponent) scroll.getViewport().getView().getParent(), col, changePanels);
			}
		}

	}

	public boolean contentReady() {
		return true;
	}

	public void onContentReady(final OnContentReadyCallback onContentReady) {
		ThreadUtil.runAfterConditionIsMet(new ThreadUtil.RunAfterConditionIsMetCallback() {

			@Override
			public boolean conditionIsMet() {
				// The default contentReady() returns true, so for panels that do not override it
				// the condition is already met.
				return AbstractViewPanel.this.contentReady();
			}

			@Override
			public void actionToRun() {
				onContentReady.contentReady();
			}

		});
	}

	public MainViewPanel getMainViewPanel() {
		// Returns null when this panel is not inside a MainViewPanel; showEntrySettings below
		// checks for that case.
		return (MainViewPanel) SwingUtilities.getAncestorOfClass(MainViewPanel.class, this);
	}

	public void showEntrySettings(Object entry, ViewClass node) {
		MainViewPanel viewpanel = (MainViewPanel) SwingUtilities.getAncestorOfClass(MainViewPanel.class, this);
		if (viewpanel != null)
			viewpanel.showEntrySettings(entry, node);
	}

	/**
	 * Method to disable the progressbar in all views.
	 */
	public void disableProgressBar() {
		// Visualization panels turn off their own bar; containers then recurse into each child
		// view, or into the panel of each tab in each group.
		if (this instanceof AbstractVisualizationPanel) {
			((AbstractVisualizationPanel) this).setShowProgressBar(false);
		}

		if (this instanceof ViewContainer) {
			for (int ii = 0; ii < ((ViewContainer) this).getViewPanelCount(); ii++) {
				((ViewContainer) this).getViewPanelAt(ii).disableProgressBar();
			}
		} else if (this instanceof TabViewContainer) {
			for (int group = 0; group < ((TabViewContainer) this).getGroups(); group++) {
				for (int tvc = 0; tvc < ((TabViewContainer) this).getTabs(group); tvc++) {
					((TabViewContainer) this).getTabAt(group, tvc).getPanel().disableProgressBar();
				}
			}
		}
	}

	public String getTitle() {
		return null;
	}

	public void applyChangesOnPanel(BreezeProgressManager manager) {

	}

	public int getSegmentationLevel() {
		// Defaults for panels without segmentation: level 0 and no hash id.
		return 0;
	}

	public String getSegmentationHashId() {
		return null;
	}
}
