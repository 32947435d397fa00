/*
 * Wizard step that builds a SELECT over one table of an already open connection. The constructor
 * lists the tables, and the user enters the column list and picks a table. nextPressed runs the
 * query to count rows and columns. getTableModel then passes the query, both counts and the
 * connection details to DatabaseTableModel, so it depends on nextPressed having run first.
 */
package se.telsatia.map.dataimport.database;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class DatabaseImportPanel extends AbstractImportPanel {

	private final JComboBox tableSelection = new JComboBox();
	private final JTextField what = new JTextField("*", 30);
	private final Connection connection;
	private final String connectionString;
	private final String user;

	private int rows = 0;
	private int columns = 0;

	private String query = null;

	public DatabaseImportPanel(Connection connection, String connectionString, String user) {
		super(null);
		this.connection = connection;
		this.connectionString = connectionString;
		this.user = user;

		// A metadata error is swallowed and leaves the table list empty, which keeps canNext
		// false.
		try {
			DatabaseMetaData md = connection.getMetaData();
			ResultSet rs = md.getTables(null, null, null, null);
			while (rs.next()) {
				tableSelection.addItem(rs.getString("TABLE_NAME"));
			}
		} catch (SQLException e) {
		}

		setLayout(new BorderLayout());
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(EvinceBorderFactory.createEvinceBorder("Database Query"));
		add(panel, BorderLayout.CENTER);

		panel.add(new JLabel("SELECT"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));
		panel.add(what, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));
		panel.add(new JLabel("FROM"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));
		panel.add(tableSelection, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));

	}

	@Override
	public boolean canFinish() {
		return false;
	}

	@Override
	public boolean canNext() {
		return (tableSelection.getItemCount() > 0 && what.getText().length() > 0);
	}

	public int getColumns() {
		return columns;
	}

	@Override
	public String getFilename() {
		return tableSelection.getSelectedItem().toString();
	}

	/**
	 * Also stores the query text in query and its column count in columns; only text before the
	 * first ';' is used, e.g. "name;x" with table cities gives SELECT name FROM cities. Rows are
	 * counted by reading the whole result, and an SQL error yields 0.
	 */
	public int getRows() {
		int rows = 0;
		try {
			query = "SELECT " + what.getText().split(";")[0] + " FROM " + tableSelection.getSelectedItem();
			PreparedStatement s = connection.prepareStatement(query);
			columns = s.getMetaData().getColumnCount();

			ResultSet rs = s.executeQuery();
			rows = 0;
			while (rs.next()) {
				rows++;
			}
		} catch (SQLException e) {
		}
		return rows;
	}

	@Override
	public String getType() {
		return "Database";
	}

	@Override
	public boolean hasSettings() {
		return true;
	}

	/**
	 * The step advances only when the query returned at least one row; an empty table or a failing
	 * query keeps the wizard here.
	 */
	@Override
	public boolean nextPressed(AbstractWizard.WizardControlCallback callback) {
		rows = getRows();
		return rows > 0;
	}

	@Override
	protected CellIdentifierModel getTableModel(ProgressManager progressManager, boolean transferClasses) {
		return new DatabaseTableModel(connection, connectionString, user, query, rows, columns);

	}
}
