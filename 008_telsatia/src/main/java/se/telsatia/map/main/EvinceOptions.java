/*
 * Modal options dialog with three tabs: automatic updates with a proxy button, 3D acceleration,
 * and a template directory. The constructor builds the widgets in jbInit, packs the dialog and
 * centres it on the main window. showModal blocks until OK, Cancel or a window close disposes the
 * dialog. It then saves the auto-update choice only if OK set modalResult. The 3D checkbox and the
 * template Add button write their settings at once, so Cancel does not undo them.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.main.script.ScriptManager;

/**
 * Options dialog
 * Note: this class is a subclass of CleanUpDialog to make sure that all references are removed so that
 * the component can be garbage collected at the correct time
 */
public class EvinceOptions extends CleanUpDialog {
	/**
	 * Result codes kept in modalResult and compared in showModal after the dialog closes.
	 */
	public static final int MODAL_OK = 0;
	public static final int MODAL_ABORT = 1;
	/**
	 * Written by the OK and Cancel listeners and read by showModal once setVisible returns.
	 */
	private int modalResult;
	
	private final JCheckBox checkAutoUpdate = new JCheckBox("Check for new updates every time Evince starts");
	private final JCheckBox check3DAccelerated = new JCheckBox("Use 3D Acceleration");

	/**
	 * Shows the dialog and persists only the auto-update checkbox, and only when the dialog closed
	 * through OK.
	 */
	public void showModal() {
		// most likely the dialog was closed by the user without choosing Ok
		modalResult = MODAL_ABORT;
		// Blocks here because the constructor passes true for modal, and returns once a button
		// listener calls dispose.
		super.setVisible(true);
		
		if (modalResult == MODAL_OK) {
			if (checkAutoUpdate.isSelected()) {
				// Stores the checkbox state as the text TRUE or FALSE under setting 6, and keeps
				// the status bar label in step with it.
				IniManager.setProxySettings((byte) 6, "TRUE");
				Main_GUI.getStatusBar().setUpdateInfo("Update: Automatic");
			} else {
				IniManager.setProxySettings((byte) 6, "FALSE");
				Main_GUI.getStatusBar().setUpdateInfo("Update: Manual");
			}
		}
	}

	/**
	 * Not relavent here, no child objects are used
	 */
	@Override
    protected void cleanUpChild() {
		// do nothing
	}

	public EvinceOptions() {
		// The third argument makes the dialog modal, which showModal relies on to wait for the
		// user.
		super(Main_GUI.get(), "Evince Options",true);
		jbInit();
		pack();
		setLocationRelativeTo(Main_GUI.get());
	}

	private void jbInit() {
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setMinimumSize(new Dimension(548, 383));

		setResizable(false);

		JTabbedPane tabPanel = new JTabbedPane();
		contentPanel.add(tabPanel, BorderLayout.CENTER);

		JButton helpButton = new JButton("Help");
		helpButton.setMinimumSize(new Dimension(75, 27));
		helpButton.setMnemonic('H');

		JButton ok_Button = new JButton("OK");
		ok_Button.setMinimumSize(new Dimension(75, 27));
		ok_Button.setMnemonic('O');
		// Sets the result before dispose so that showModal, resuming after setVisible, sees
		// MODAL_OK.
		ok_Button.addActionListener(e -> {modalResult = MODAL_OK; dispose();});

		JButton defaultButton = new JButton("Default");
		defaultButton.setMinimumSize(new Dimension(75, 27));
		defaultButton.setMnemonic('D');
		// The listener ignores its event, so calling it with null below loads the stored
		// auto-update value into the checkbox; Default later reloads that stored value and drops
		// unsaved clicks.
		ActionListener al = e -> checkAutoUpdate.setSelected(IniManager.hasAutoupdate());
		al.actionPerformed(null);
		defaultButton.addActionListener(al);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMinimumSize(new Dimension(75, 27));
		cancelButton.setMnemonic('C');
		// Gives the same result as closing the window, so the auto-update checkbox is not saved.
		cancelButton.addActionListener(e -> {modalResult = MODAL_ABORT; dispose();});

		JPanel southPanel = new JPanel(new BorderLayout());
		contentPanel.add(southPanel, BorderLayout.SOUTH);

		JPanel eastBottomPanelPanel = new JPanel();
		southPanel.add(eastBottomPanelPanel, BorderLayout.EAST);
		eastBottomPanelPanel.add(ok_Button, null);
		eastBottomPanelPanel.add(defaultButton, null);
		eastBottomPanelPanel.add(cancelButton, null);
		ok_Button.requestFocus();

		// do it before we add tabs and mainPanel
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		// setup of the update tabpanel
		JPanel updatePanel = new JPanel(new GridBagLayout());
		tabPanel.add(updatePanel, "Auto Update");
		JButton proxyButton = new JButton("Proxy");
		proxyButton.addActionListener(e -> ProxyDialog.RunProxySettings());
		
		// The checkbox spans both grid columns, and the label and Proxy button share the row below
		// it.
		updatePanel.add(checkAutoUpdate,
				new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 12, 0, 12), 0, 0));
		updatePanel.add(new JLabel("Setup Proxy settings"),
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
						new Insets(6, 18, 12, 0), 0, 0));
		// A vertical weight of 1.0 on the last row takes the spare height, so the rows stay at the
		// top of the tab.
		updatePanel.add(proxyButton,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(6, 6, 12, 12), 0, 0));

		// 3d settings tabpanel
		JPanel settingsPanel = new JPanel(new GridBagLayout());
		tabPanel.add(settingsPanel, "3D Settings");
		check3DAccelerated.setSelected(IniManager.is3dAccelerated());
		// Each click flips the stored flag by negating the value read back from IniManager rather
		// than the checkbox state, and it applies at once regardless of OK or Cancel.
		check3DAccelerated.addActionListener(e -> IniManager.set3dAccelerated(!IniManager.is3dAccelerated()));

		settingsPanel.add(check3DAccelerated,
				new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 12, 0, 12), 0, 0));

		// template dir
		JPanel templatePanelDir = new JPanel(new GridBagLayout());
		tabPanel.add(templatePanelDir, "Template directory");

		JTextField templatePanelDirTextField = new JTextField(30);
		JButton templatePanelDirAddButton = new JButton("Add");
		// Saves the typed path as directory setting 8 and then clears the script file cache. Any
		// exception is shown as an error message, and the dialog stays open.
		templatePanelDirAddButton.addActionListener(e -> {
			try {
				IniManager.setWorkDir((byte) 8, new File(templatePanelDirTextField.getText()));
				ScriptManager.clearScriptFileCache();
			} catch (Exception exception) {
				JOptionPane.showConfirmDialog(this,
											  exception.getMessage(),
											  "Error",
											  JOptionPane.DEFAULT_OPTION,
											  JOptionPane.ERROR_MESSAGE);
			}
		});

		templatePanelDir.add(templatePanelDirTextField,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 12, 0, 12), 0, 0));
		templatePanelDir.add(templatePanelDirAddButton,
				new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 12, 0, 12), 0, 0));
	}
}
