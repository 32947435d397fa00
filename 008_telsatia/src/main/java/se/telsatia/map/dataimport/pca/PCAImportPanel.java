/*
 * Builds the settings panel for PCA import. The panel lists the chosen file names above an empty
 * sheet table. Its constructor hands the importer's files to the superclass and then lays out the
 * components in jbInit. The table-model and cell-identifier methods return null, and canFinish
 * reports false.
 */
package se.telsatia.map.dataimport.pca;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifier;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Import panel for PCA files.
 *
 */
public class PCAImportPanel extends AbstractImportPanel {
	private final JTable sheetTable = new JTable();

	/**
	 * Constructor
	 * @param importer
	 * @throws Exception
	 */
	public PCAImportPanel(ImportInterface importer) throws Exception {
		// The superclass call must come first, so the filenames array that jbInit reads is set up
		// before layout.
		super(new BorderLayout(), importer.getFiles());
		jbInit();
	}

	@Override
	public boolean canFinish() {
		return false;
	}

	public CellIdentifier getCellIdentifier() {
		return null;
	}

	@Override
	public CellIdentifierModel getTableModel(ProgressManager pq, boolean preview) {
		return null;
	}

	@Override
	public String getType() {
		return "PCA";
	}

	@Override
	public boolean hasSettings() {
		return true;
	}

	@Override
	protected void cleanUpChild() {
		
	}

	protected boolean preLoadData() {
		return false;
	}
	
	private void jbInit() {
		// Any change of sheet selection clears the cached ciModel, so a model built for the
		// earlier selection is not reused.
		sheetTable.getSelectionModel().addListSelectionListener(evt -> ciModel = null);

		// Uses the plural label when more than one file was chosen.
		JLabel fileLabel = new JLabel(filenames.length > 1 ? "File Names:" : "File Name:");
		fileLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

		JPanel contentPanel = new JPanel(new GridBagLayout());
		JLabel sheetLabel = new JLabel("Select Sheet");
		sheetLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

		contentPanel.setBorder(null);
		setLayout(new BorderLayout());
		add(contentPanel, BorderLayout.CENTER);
		
		contentPanel.add(fileLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(6, 12, 0, 0), 0, 0));
		
		// Needs at least one file, because an empty array makes this index throw. For example,
		// a.pca and b.pca produce "a.pca, b.pca".
		StringBuilder sb = new StringBuilder(filenames[0].getName());
		for (int i = 1; i < filenames.length; i++) {
			sb.append(", ").append(filenames[i].getName());
		}
		
		contentPanel.add(new JLabel(sb.toString()), new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(6, 18, 0, 0), 0, 0));
		
		// Spans two grid columns, although the other rows use one.
		contentPanel.add(sheetLabel, new GridBagConstraints(0, 2, 2, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 12, 0, 0), 0, 0));
		
		// Only the table's scroll pane has weights of 1.0, so it takes up all extra space when the
		// panel is resized.
		contentPanel.add(new JScrollPane(sheetTable), new GridBagConstraints(0, 3, 1, 1,
				1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
				new Insets(6, 18, 12, 12), 0, 0));

	}

	

}
