/*
 * Lets the user edit the proxy host and port, plus an optional user name and password, all kept by
 * IniManager. The fields are filled from IniManager when the dialog is built, and two checkboxes
 * enable or disable them. OK writes every setting back through IniManager.setProxySettings and
 * then closes the dialog, while Cancel closes it without writing anything. The authentication
 * fields count only when the proxy checkbox is also selected, both for whether they are enabled
 * and for what OK saves.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import se.telsatia.map.common.cleanup.CleanUpDialog;

public class ProxyDialog extends CleanUpDialog {
	/**
	 * Builds a new dialog on each call, so its fields show the settings stored at that moment.
	 */
	public static void RunProxySettings() {
		ProxyDialog dialog = new ProxyDialog();
		dialog.setVisible(true);
	}
	
	private final JLabel jLabel1 = new JLabel("Host: (e.g. www.proxyhost.example)");
	private final JTextField textHost = new JTextField();
	private final JLabel jLabel2 = new JLabel("Port: (-1 default)");
	private final JTextField textPort = new JTextField();
	private final JCheckBox checkProxy = new JCheckBox("Enable Proxy");
	private final JCheckBox checkAuthentication = new JCheckBox("Use Authentication");
	private final JLabel jLabel4 = new JLabel("Username:");
	private final JTextField textUser = new JTextField();
	private final JLabel jLabel5 = new JLabel("Password:");
	private final JTextField textPassword = new JTextField();
	
	public ProxyDialog() {
		super(IniManager.getMainFrame(), true);
		jbInit();
		// Needed because item listeners fire only when setSelected changes the state; when a
		// stored setting leaves a checkbox unselected, no event runs and the fields would stay
		// enabled.
		checkProxyChanged();
		checkAuthenticationChanged();
		pack();
		setLocationRelativeTo(IniManager.getMainFrame());
	}
	
	@Override
	protected void cleanUpChild() {				
	}
	
	private void checkAuthenticationChanged() {
		// The user and password rows need both boxes, so they stay disabled with the proxy off
		// even if authentication is still checked.
		jLabel4.setEnabled(checkProxy.isSelected() && checkAuthentication.isSelected());
		textUser.setEnabled(checkProxy.isSelected() && checkAuthentication.isSelected());
		jLabel5.setEnabled(checkProxy.isSelected() && checkAuthentication.isSelected());
		textPassword.setEnabled(checkProxy.isSelected() && checkAuthentication.isSelected());
	}
	
	private void checkProxyChanged() {
		jLabel1.setEnabled(checkProxy.isSelected());
		textHost.setEnabled(checkProxy.isSelected());
		jLabel2.setEnabled(checkProxy.isSelected());
		textPort.setEnabled(checkProxy.isSelected());
		// Also refreshes the authentication fields, since their state depends on checkProxy as
		// well.
		checkAuthentication.setEnabled(checkProxy.isSelected());
		checkAuthenticationChanged();
	}
	
	private void jbInit() {
		JPanel jPanel1 = new JPanel(new BorderLayout());
		JButton buttonCancel = new JButton("Cancel");
		JButton buttonOK = new JButton("OK");
  	  
		buttonCancel.setPreferredSize(new Dimension(75, 27));
		buttonCancel.addActionListener(event -> dispose());

		buttonOK.setPreferredSize(new Dimension(75, 27));
		buttonOK.addActionListener(event -> okPressed());

		JPanel jPanel2 = new JPanel(new GridBagLayout());
		JPanel jPanel3 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		jPanel3.setBorder(BorderFactory.createEmptyBorder());
		jLabel2.setRequestFocusEnabled(true);
		jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel2.setHorizontalTextPosition(SwingConstants.TRAILING);
		textPort.setPreferredSize(new Dimension(80, 20));
		// The port is loaded whether or not the proxy is enabled, unlike the host below.
		textPort.setText(IniManager.getProxyPort());

		// The listener is added before setSelected, so a stored true fires it and enables the
		// fields at once.
		checkProxy.addItemListener(event -> {
			checkProxyChanged();	  	  	  
		});
		checkProxy.setSelected(IniManager.hasProxy());

		// The host is shown only when a proxy is stored as enabled; otherwise the field starts
		// empty.
		textHost.setText(checkProxy.isSelected() ? IniManager.getProxyHost() : "");

		setTitle("Proxy Settings");
		jPanel1.setPreferredSize(new Dimension(400, 300));

		checkAuthentication.addItemListener(event -> checkAuthenticationChanged());
		checkAuthentication.setSelected(IniManager.hasAuthentication());

		// User and password are filled only when authentication is stored as enabled.
		textUser.setText(checkAuthentication.isSelected() ? IniManager.getProxyUser() : "");
		textPassword.setText(checkAuthentication.isSelected() ? IniManager.getProxyPassword() : "");
		this.getContentPane().add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(jPanel2, BorderLayout.CENTER);
		jPanel1.add(jPanel3, BorderLayout.SOUTH);
		jPanel3.add(buttonOK, null);
		jPanel3.add(buttonCancel, null);
		// Grid rows from the top: 0 proxy checkbox, 1 and 2 host label and field, 3 port label and
		// field in columns 2 and 3, 4 a small separator for spacing, 5 authentication checkbox, 6
		// user, 7 password, and 8 a separator whose weighty of 1.0 takes the spare height and
		// keeps the rows at the top.
		jPanel2.add(jLabel1, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		jPanel2.add(textHost, new GridBagConstraints(0, 2, 4, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 10, 10), 0, 0));
		jPanel2.add(textPort, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		jPanel2.add(checkProxy, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 20, 10), 0, 0));
		jPanel2.add(jLabel2, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel2.add(new JSeparator(), new GridBagConstraints(0, 8, 4, 1, 1.0, 1.0
				,GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel2.add(new JSeparator(), new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));

		jPanel2.add(checkAuthentication, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 0), 0, 0));
		jPanel2.add(jLabel4, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 5, 0), 0, 0));
		jPanel2.add(textUser, new GridBagConstraints(1, 6, 3, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 10), 0, 0));
		jPanel2.add(jLabel5, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		jPanel2.add(textPassword, new GridBagConstraints(1, 7, 3, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
	}
	
	// Setting indices: 0 proxy enabled, 1 host, 2 port, 3 user, 4 password, 5 authentication enabled.
	private void okPressed() {
		// A disabled proxy clears the stored host and port instead of keeping the old values.
		if (checkProxy.isSelected()) {
			IniManager.setProxySettings((byte) 0, "TRUE");
			IniManager.setProxySettings((byte) 1, textHost.getText());
			IniManager.setProxySettings((byte) 2, textPort.getText());
		} else {
			IniManager.setProxySettings((byte) 0, "FALSE");
			IniManager.setProxySettings((byte) 1, "");
			IniManager.setProxySettings((byte) 2, "");
		}

		// Authentication is stored as on only when the proxy is also on; in every other case the
		// user and password are cleared.
		if (checkProxy.isSelected() && checkAuthentication.isSelected()) {
			IniManager.setProxySettings((byte) 5, "TRUE");
			IniManager.setProxySettings((byte) 3, textUser.getText());
			IniManager.setProxySettings((byte) 4, textPassword.getText());
		} else {
			IniManager.setProxySettings((byte) 5, "FALSE");
			IniManager.setProxySettings((byte) 3, "");
			IniManager.setProxySettings((byte) 4, "");
		}
		// The dialog closes only after all six settings have been written.
		dispose();
	}
}
