/*
 * Builds a window GUI's toolbar: four arrange buttons grouped in a combo that set the desktop's
 * auto-layout mode, a switch combo, and, for plot or data GUIs only, a print button and a
 * license-gated toggle that ties window visibility to the selected model. The constructor stores
 * the desktop and GUI before calling jbInit, because jbInit's layout choice reads the GUI and the
 * button listeners read both fields when clicked. registerShortcuts routes keys to the same
 * buttons, setAutoMode mirrors a mode back into the combo, and updateWindow shows or enables print
 * for the active window.
 */
package se.telsatia.map.main.window;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatButtonComboBox;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.common.swing.scrollabledesktop.JScrollableDesktopPane;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.main.Data_GUI;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.model.AbstractModelContainerWindow;
import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.register.RegisterKeyManager;

public class WindowToolbar extends CleanUpToolBar implements GlobalMessageInterface {

	private final JFlatButtonComboBox buttonComboBox = new JFlatButtonComboBox();
	private final JFlatToggleButton buttonSyncTree = new JFlatToggleButton();

	private final JFlatButton buttonPrint = new JFlatButton();
	private final JFlatButton maximizePlots = new JFlatButton();
	private final JFlatButton tilehorPlots = new JFlatButton();
	private final JFlatButton tileverPlots = new JFlatButton();
	private final JFlatButton cascadePlots = new JFlatButton();

	private final JFlatToggleSwitchButtonComboBox switchButtonComboBox;

	private JScrollableDesktopPane desktop;
	private AbstractWindow_GUI window_GUI;

	public WindowToolbar(final JScrollableDesktopPane desktop, AbstractWindow_GUI window_GUI) {
		super();

		this.desktop = desktop;
		this.window_GUI = window_GUI;

		// Created in the constructor because it needs the GUI argument; it must exist before
		// jbInit adds it to the toolbar.
		switchButtonComboBox = new JFlatToggleSwitchButtonComboBox(window_GUI);
		jbInit();
	}

	public void registerShortcuts(AbstractWindow window) {
		// Each shortcut calls doClick, so the same listener runs as for a mouse click; Ctrl+2
		// reaches mode 3 and Ctrl+3 reaches mode 0 through their buttons.
		AbstractAction printAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				buttonPrint.doClick();
			}
		};
		window.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK), printAction);

		AbstractAction maximizeAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				maximizePlots.doClick();
			}
		};
		window.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_1, KeyEvent.CTRL_MASK), maximizeAction);

		AbstractAction tileverAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				tileverPlots.doClick();
			}
		};
		window.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_2, KeyEvent.CTRL_MASK), tileverAction);

		AbstractAction tilehorAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				tilehorPlots.doClick();
			}
		};
		window.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.CTRL_MASK), tilehorAction);

		AbstractAction cascadeAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				cascadePlots.doClick();
			}
		};
		window.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_4, KeyEvent.CTRL_MASK), cascadeAction);
	}

	// Auto modes: 0 tile horizontal, 1 cascade, 2 maximize, 3 tile vertical
	public void setAutoMode(byte autoMode) {
		// Only moves the combo's selection to the matching button; any value outside 0 to 3 leaves
		// the selection unchanged.
		switch (autoMode) {
			case 2:
				buttonComboBox.setSelectedButton(maximizePlots);
				break;
			case 0:
				buttonComboBox.setSelectedButton(tilehorPlots);
				break;
			case 3:
				buttonComboBox.setSelectedButton(tileverPlots);
				break;
			case 1:
				buttonComboBox.setSelectedButton(cascadePlots);
				break;
		}
	}

	public void updateWindow(AbstractWindow window) {
		// Example: null gives enabled false, so print is hidden and disabled; an EmptyWindow gives
		// enabled true but enabled2 false, so print shows but is greyed out; a table or
		// model-container window hides it.
		boolean enabled = !(window instanceof AbstractTable)
				&& !(window instanceof AbstractModelContainerWindow) && window != null;
		boolean enabled2 = enabled && !(window instanceof EmptyWindow);

		buttonPrint.setEnabled(enabled2);

		buttonPrint.setVisible(enabled);
	}

	@Override
	protected void cleanUpChild() {
		// The button listeners read these fields when clicked, so after clean-up the buttons and
		// shortcuts must no longer fire.
		desktop = null;
		window_GUI = null;
	}

	private void jbInit() {
		maximizePlots.setToolTipText("Maximize Windows");
		maximizePlots.setIcon(new ImageIcon(Main_GUI.class.getResource("button/maximize.png")));
		// Each arrange button sends its own mode byte to the desktop: maximize 2, tilehor 0,
		// tilever 3, cascade 1, matching the cases in setAutoMode.
		maximizePlots.addActionListener(ev -> desktop.setAutoMode((byte) 2));
		tilehorPlots.setToolTipText("Tile Windows Vertically");
		tilehorPlots.setIcon(new ImageIcon(Main_GUI.class.getResource("button/tilehor.png")));
		tilehorPlots.addActionListener(ev -> desktop.setAutoMode((byte) 0));
		tileverPlots.setToolTipText("Tile Windows Horizontally");
		tileverPlots.setIcon(new ImageIcon(Main_GUI.class.getResource("button/tilever.png")));
		tileverPlots.addActionListener(ev -> desktop.setAutoMode((byte) 3));
		cascadePlots.setToolTipText("Cascade Windows");
		cascadePlots.setIcon(new ImageIcon(Main_GUI.class.getResource("button/cascade.png")));
		cascadePlots.addActionListener(ev -> desktop.setAutoMode((byte) 1));

		buttonComboBox.addButton(maximizePlots);
		buttonComboBox.addButton(tilehorPlots);
		buttonComboBox.addButton(tileverPlots);
		buttonComboBox.addButton(cascadePlots);
		buttonComboBox.setToolTipText("Arrange");

		buttonPrint.setIcon(new ImageIcon(AbstractPlot.class.getResource("image/printer.png")));

		buttonPrint.setActionCommand("print");
		buttonPrint.setToolTipText("Print");
		buttonPrint.addActionListener(ev -> desktop.printSelectedWindow());

		buttonSyncTree.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/syncronize.png")));
		buttonSyncTree.setActionCommand("sync");
		buttonSyncTree.setToolTipText("Only show windows related to selected Model");
		// Passes the toggle's new selected state, so deselecting turns syncing off again.
		buttonSyncTree.addActionListener(ev -> window_GUI.setEnabledSyncTree(buttonSyncTree.isSelected()));

		this.setBorder(null);
		this.setFloatable(false);

		this.add(buttonComboBox, null);
		this.add(switchButtonComboBox, null);
		// Print and sync exist only for plot or data GUIs; for other GUIs the button is never
		// added, though updateWindow still sets its state.
		if (window_GUI instanceof Plot_GUI || window_GUI instanceof Data_GUI) {
			this.add(buttonPrint, null);
			if (RegisterKeyManager.isTelsatiaLicense()) {
				this.add(buttonSyncTree);
			}
		}
		// Starts with no active window, so print begins hidden until updateWindow receives a
		// printable window.
		updateWindow(null);
	}
}
