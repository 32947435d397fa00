/*
 * Toolbar of toggle buttons that show or hide a project's layouts, each button tied to one bit of
 * a byte mask: 2 graph, 4 table, 8 plot, 64 model, and 32 history. The fifth button exists only
 * under the development license. A click fires updateLayout, which rebuilds the mask from the
 * buttons and pushes it to ProjectLayout. updateProjectTypes and setSelectedIndex go the other
 * way, setting the buttons from a mask. The doupdate flag is cleared while buttons are set from
 * code, so their item events don't feed back into the mask, and checkEnabled keeps the last
 * selected button from being switched off.
 */
package se.telsatia.map.main;

import java.awt.event.ItemEvent;

import javax.swing.ImageIcon;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.register.RegisterKeyManager;

public class ProjectToolbar extends CleanUpToolBar implements GlobalMessageInterface {
	private static final int BUTTONSIZE = 24;

	/**
	 * Holds four entries, or five under the development license; index 4 is read only behind the
	 * same license check.
	 */
	private JFlatToggleButton[] buttonLayout;
	/**
	 * False while buttons are being set from a mask, so the updateLayout calls made by the item
	 * listeners do nothing.
	 */
	private boolean doupdate = true;
	private ProjectLayout projectLayout;
	/**
	 * Starts with all bits set. updateProjectTypes acts only when the incoming mask differs from
	 * the stored one.
	 */
	private byte projectTypes = (byte) 255;

	public ProjectToolbar(ProjectLayout projectLayout, byte projectTypes) {
		super();
		this.projectLayout = projectLayout;
		setBorder(null);
		setFloatable(false);
		setOpaque(false);

		// Layout Buttons
		if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
			buttonLayout = new JFlatToggleButton[5];
		} else {
			buttonLayout = new JFlatToggleButton[4];
		}

		// Every button's listener calls updateLayout, so any toggle recomputes the whole mask.
		for (int i = 0; i < buttonLayout.length; i++) {
			buttonLayout[i] = new JFlatToggleButton(32, 32, false);
			buttonLayout[i].addItemListener((ItemEvent e) -> {
				updateLayout();
			});

			ProjectToolbar.this.add(buttonLayout[i]);
		}
		buttonLayout[0].setToolTipText("Show/Hide Graph Layout");
		AbstractPaint.createIcon(13, BUTTONSIZE);
		ImageIcon icon = new ImageIcon(Main_GUI.class.getResource("gif/graph_layout_button.png"));
		buttonLayout[0].setIcon(icon);
		buttonLayout[0].setMenuIcon(AbstractPaint.createIcon(13));

		buttonLayout[1].setToolTipText("Show/Hide Table Layout");
		AbstractPaint.createIcon(9, BUTTONSIZE);
		icon = new ImageIcon(Main_GUI.class.getResource("gif/table_layout_button.png"));
		buttonLayout[1].setIcon(icon);
		buttonLayout[1].setMenuIcon(AbstractPaint.createIcon(9));

		buttonLayout[2].setToolTipText("Show/Hide Plot Layout");
		AbstractPaint.createIcon(6, BUTTONSIZE);
		icon = new ImageIcon(Main_GUI.class.getResource("gif/plot_layout_button.png"));
		buttonLayout[2].setIcon(icon);
		buttonLayout[2].setMenuIcon(AbstractPaint.createIcon(6));

		buttonLayout[3].setToolTipText("Show/Hide Model Layout");
		AbstractPaint.createIcon(3, BUTTONSIZE);
		icon = new ImageIcon(Main_GUI.class.getResource("gif/model_layout_button.png"));
		buttonLayout[3].setIcon(icon);
		buttonLayout[3].setMenuIcon(AbstractPaint.createIcon(3));

		if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
			buttonLayout[4].setToolTipText("Show/Hide History Layout");
			buttonLayout[4].setIcon(AbstractPaint.createIcon(11));
		}
		// Syncs the buttons from the caller's mask. ProjectLayout is not told, since
		// updateProjectTypes never calls it.
		updateProjectTypes(projectTypes);
	}

	/**
	 * Unlike updateProjectTypes, this passes the result on. Buttons are set from the int's bits
	 * with events suppressed, then updateLayout writes them into projectTypes and notifies
	 * ProjectLayout. Example: 0x06 selects graph and table and deselects plot and model.
	 */
	public void setSelectedIndex(int projectTypes) {
		doupdate = false;
		buttonLayout[0].setSelected((projectTypes & 2) > 0);
		buttonLayout[1].setSelected((projectTypes & 4) > 0);
		buttonLayout[2].setSelected((projectTypes & 8) > 0);
		buttonLayout[3].setSelected((projectTypes & 0x40) > 0);
		if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
			buttonLayout[4].setSelected((projectTypes & 0x20) > 0);
		}
		checkEnabled();
		doupdate = true;
		updateLayout();
	}

	/**
	 * Skipped while doupdate is false, or after cleanUpChild has cleared projectLayout. Each
	 * button's state is written to its bit through ProjectLayout.setTypeSelected, then the enabled
	 * states are rechecked before the new mask is sent.
	 */
	public void updateLayout() {
		if (doupdate && projectLayout != null) {
			setTypeSelected((byte) 2, buttonLayout[0].isSelected());
			setTypeSelected((byte) 4, buttonLayout[1].isSelected());
			setTypeSelected((byte) 8, buttonLayout[2].isSelected());
			setTypeSelected((byte) 64, buttonLayout[3].isSelected());
			if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
				setTypeSelected((byte) 32, buttonLayout[4].isSelected());
			}
			checkEnabled();
			projectLayout.updateProjectTypes(projectTypes);
		}
	}

	public void updateMenu(CMenu menu) {
		menu.removeAll();
		menu.add(buttonLayout[0].createMenuItem("Show Graph"));
		menu.add(buttonLayout[1].createMenuItem("Show Tables"));
		menu.add(buttonLayout[2].createMenuItem("Show Plots"));
		menu.add(buttonLayout[3].createMenuItem("Show Models"));
		if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
			menu.add(buttonLayout[4].createMenuItem("Show History"));
		}
	}

	public final void updateProjectTypes(byte projectTypes) {
		// An equal mask returns early, leaving both the buttons and their enabled states
		// untouched.
		if (this.projectTypes != projectTypes) {
			this.projectTypes = projectTypes;
			doupdate = false;
			buttonLayout[0].setSelected(isTypeSelected((byte) 2));
			buttonLayout[1].setSelected(isTypeSelected((byte) 4));
			buttonLayout[2].setSelected(isTypeSelected((byte) 8));
			buttonLayout[3].setSelected(isTypeSelected((byte) 64));
			if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
				buttonLayout[4].setSelected(isTypeSelected((byte) 32));
			}
			checkEnabled();
			doupdate = true;
		}
	}

	@Override
	protected void cleanUpChild() {
		// Clearing the reference turns any later updateLayout call into a no-op.
		projectLayout = null;

	}

	/**
	 * Re-enables every button, then disables the selected one if exactly one is selected, so the
	 * user can't hide the last layout. With graph alone selected, graph is disabled; with graph
	 * and table selected, or with none, every button stays enabled.
	 */
	private void checkEnabled() {
		int count = 0;
		JFlatToggleButton button = null;
		for (JFlatToggleButton button2 : buttonLayout) {
			if (!button2.isEnabled()) {
				button2.setEnabled(true);
			}
			if (button2.isSelected()) {
				count++;
				button = button2;
			}
		}
		if (count == 1) {
			button.setEnabled(false);
		}
	}

	private boolean isTypeSelected(byte projectType) {
		return ProjectLayout.isTypeSelected(projectTypes, projectType);
	}

	private void setTypeSelected(byte projectType, boolean selected) {
		projectTypes = ProjectLayout.setTypeSelected(projectTypes, projectType, selected);
	}
}
