/*
 * Modal dialog that lists a Y matrix's columns in a read-only table and takes a permutation count.
 * showModal blocks until OK or Cancel disposes it, and reports which was pressed. getYindex and
 * getNrPerm then return the selected rows and the typed count. CustomTableModel reads its headers
 * and cells from a group description in Y's data info, and cleanUpChild releases both the table
 * and the model's references.
 */
package se.telsatia.mda.model.PLS;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.simpletableeditor.ExtendScrollTable;

public class ValidatePLSDialog extends CleanUpDialog {

	private ExtendScrollTable jTable1;
	private CustomTableModel customTableModel;

	/**
	 * One table row per Y column; the headers are the description's inner columns.
	 */
	static class CustomTableModel extends DefaultTableModel {
		private DataGroupValues description;
		private AbstractMVmatrix Y;

		public CustomTableModel(AbstractMVmatrix Y) {
			this.Y = Y;
			description = Y.getDataInfo(1).getGroupColumnByType(0);
		}

		public void cleanUp() {
			description = null;
			Y = null;
		}

		@Override
		public int getColumnCount() {
			// After cleanUp, the column and row counts report zero.
			if (description == null)
				return 0;

			return description.getColumnCount();
		}

		@Override
		public String getColumnName(int arg0) {
			if (description == null)
				return null;

			return description.getInnerColumn(arg0).toString();
		}

		@Override
		public int getRowCount() {
			if (Y == null)
				return 0;

			return Y.getK();
		}

		@Override
		public Object getValueAt(int row, int col) {
            // The row is mapped through Y.getKref() before the description lookup.
            return description.getValue(Y.getKref()[row], col);
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {

		}

	}

	private final JTextField textPermutations = new JTextField("50");

	private AbstractMVmatrix Y;
	/**
	 * Only OK sets this true, and it starts false, so any other way of closing reports a cancel.
	 */
	private boolean modelResults = false;

	public ValidatePLSDialog(AbstractMVmatrix Y) {
		super(IniManager.getMainFrame(), "Validate PLS", true);
		this.Y = Y;
		try {
			jbInit();
			pack();
			setLocationRelativeTo(null);
		} catch (Exception e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}

    public int getNrPerm() {
        String txt = textPermutations.getText();
        // Non-integer text makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(txt);
    }

	public int[] getYindex() {
		// These are view row indexes, which the worker uses as response column indexes; column
		// selection is off.
		return jTable1.getSelectedRows();
	}

	public boolean showModal() {
		// Because the dialog is modal, setVisible returns only after a button handler disposes it.
		setVisible(true);
		return modelResults;
	}

	@Override
	protected void cleanUpChild() {
		if (jTable1 != null) {
			jTable1.cleanUp();
			jTable1 = null;
		}

		if (customTableModel != null) {
			customTableModel.cleanUp();
			customTableModel = null;
		}

		Y = null;
	}

	private void jbInit() throws Exception {

		customTableModel = new CustomTableModel(Y);

		JScrollPane jScrollPane1 = new JScrollPane();
		jTable1 = new ExtendScrollTable(jScrollPane1, false, false, true, true) {
			@Override
			public void cleanUpChild() {
			}

			@Override
			public String getToolTipText(MouseEvent e) {
				return null;
			}
		};

		jTable1.setColumnSelectionAllowed(false);
		jTable1.setModel(customTableModel);
		// With no Y columns nothing is selected, and getSelectedRows returns an empty array.
		if (jTable1.getRowCount() > 0)
			jTable1.setRowSelectionInterval(0, 0);

		JButton ok = new JButton("OK");
		ok.setPreferredSize(new Dimension(76, 27));
		ok.addActionListener(e -> {
			modelResults = true;
			dispose();
		});

        JButton cancel = new JButton("Cancel");
        cancel.setPreferredSize(new Dimension(76, 27));
        cancel.addActionListener(e -> {
            modelResults = false;
            dispose();
        });

		// ------------ LAYOUT PANEL -------------
		JPanel panelInExtDialog = new JPanel(new BorderLayout());

		JPanel panel1 = new JPanel(new GridBagLayout());
		JPanel southPanel = new JPanel();
		panel1.setBorder(BorderFactory.createRaisedBevelBorder());

		jScrollPane1.setPreferredSize(new Dimension(300, 200));

		this.getContentPane().add(panelInExtDialog, BorderLayout.CENTER);
		panelInExtDialog.add(panel1, BorderLayout.CENTER);
		panelInExtDialog.add(southPanel, BorderLayout.SOUTH);
		southPanel.add(ok, null);
		southPanel.add(cancel, null);

		// Grid row 0 holds the prompt, row 1 the table (which takes the spare space), and row 2
		// the permutation label and field.
		panel1.add(jScrollPane1,									new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));

		panel1.add(new JLabel("Select response for validation"),    new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,   GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		panel1.add(new JLabel("Number of permutations"),            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,   GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		panel1.add(textPermutations,								new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,   GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 100, 0));


		jScrollPane1.getViewport().add(jTable1, null);

	}

}
