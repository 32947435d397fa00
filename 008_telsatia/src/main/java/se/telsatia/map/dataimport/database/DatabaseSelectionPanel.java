/*
 * Wizard step that opens a JDBC connection from a typed address, user and password. The button
 * handler builds the connection string, connects, moves the address to the front of the recent
 * list, saves the settings and asks the wizard to refresh its buttons. Once a connection is held,
 * canNext turns true and the getters hand the connection, string and user on.
 */
package se.telsatia.map.dataimport.database;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.main.IniManager;

public class DatabaseSelectionPanel extends CleanUpPanel {

	/**
	 * Combo entry that shows text, while object holds the URL prefix the connect handler puts
	 * before the address.
	 */
	private static class ComboItem {

		public String object;

		private final String text;

		public ComboItem(String text, String o) {
			this.text = text;
			this.object = o;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private static String[] drivers = { "org.gjt.mm.mysql.Driver", "sun.jdbc.odbc.JdbcOdbcDriver" };

	/**
	 * Loads each listed driver class by name so DriverManager can find it; absent classes are
	 * skipped silently.
	 */
	public static void addDrivers() {
		for (String implClassName : drivers) {
			addDriver(implClassName);
		}
	}

	private static void addDriver(String className) {
		try {
			Class.forName(className);
		} catch (ClassNotFoundException e) {

		}
	}

	private Connection connection = null;
	private final JComboBox typeSelection = new JComboBox();
	private final JComboBox dbUrl = new JComboBox();
	private final JTextField dbUser = new JTextField(20);
	private final JPasswordField dbPass = new JPasswordField(20);
	private final JTextArea status = new JTextArea("Waiting for input", 20, 5);

	private String connectionString;
	private final AbstractWizard wizard;

	public DatabaseSelectionPanel(AbstractWizard wizard) {
		this(new GridBagLayout(), wizard);
	}

	public DatabaseSelectionPanel(LayoutManager layout, AbstractWizard wizard) {
		super(layout);
		this.wizard = wizard;
		addDrivers();

		// Editable so a new address can be typed; stored recent addresses come first, and the
		// default is added only when none exist.
		dbUrl.setEditable(true);
		List<String> recents = IniManager.getRecentDatabase();
		for (String recent : recents) {
			dbUrl.addItem(recent);
		}
		if (dbUrl.getItemCount() <= 0) {
			dbUrl.addItem("//localhost/database");
		}

		status.setLineWrap(true);
		status.setBackground(this.getBackground());

		typeSelection.addItem(new ComboItem("MySQL", "jdbc:mysql"));

		JButton connect = new JButton("Try to connect");
		connect.addActionListener((ActionEvent actionEvent) -> {
			JButton source = (JButton) actionEvent.getSource();
			status.setForeground(Color.black);
			status.setText("Trying to connect...");
			connectionString = ((ComboItem) typeSelection.getSelectedItem()).object + ':' + dbUrl.getSelectedItem();
			char[] password = dbPass.getPassword();
			String string = new String(password);
			// Clear the password characters once copied
			for (int i = 0; i < password.length; i++) {
				password[i] = (char) 0;
			}
			// The button stays disabled while the attempt runs on the event thread and is enabled
			// again whatever the outcome.
			source.setEnabled(false);
			try {
				connection = DriverManager.getConnection(connectionString, dbUser.getText(), string);
				status.setText("Connected");
				// Removing before inserting at index 0 moves a reused address to the front instead
				// of adding it again.
				List<String> recents1 = IniManager.getRecentDatabase();
				recents1.remove(dbUrl.getSelectedItem());
				recents1.add(0, dbUrl.getSelectedItem().toString());
				IniManager.SaveIni();
			} catch (SQLException ex) {
				// A failed attempt shows the driver's message in red, and connection keeps
				// whatever an earlier successful attempt set.
				status.setText(ex.getMessage());
				status.setForeground(Color.red);
			}
			// Lets the wizard re-check canNext after every attempt.
			DatabaseSelectionPanel.this.wizard.updateButtons();
			source.setEnabled(true);
			string = null;
		});

		status.setBorder(EvinceBorderFactory.createEvinceBorder("Status"));

		this.add(typeSelection, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 0), 8, 0));
		this.add(dbUrl, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 6, 0, 12), 8, 0));
		this.add(new JLabel("Database user:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0), 8, 0));
		this.add(dbUser, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 8, 0));
		this.add(new JLabel("Password:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0), 8, 0));
		this.add(dbPass, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 8, 0));
		this.add(connect, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 0), 8, 0));
		this.add(status, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 8, 0));

	}

	public boolean canNext() {
		return connection != null;
	}

	public Connection getDatabaseConnection() {
		return connection;
	}

	public String getDatabaseConnectionString() {
		return connectionString;
	}

	public String getDatabaseUser() {
		return dbUser.getText();
	}

	@Override
	protected void cleanUpChild() {
		connection = null;		
	}
}
