/*
 * Modal dialog that lists databases and returns the chosen position or -1. showDialog builds it
 * over the main frame. showModal blocks in setVisible until a button disposes the dialog, then
 * returns selindex.
 */
package se.telsatia.map.datasetcontainer.database;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.main.IniManager;

public class SelectDatabaseDialog extends CleanUpDialog
{
	public static int showDialog(Vector pv)
	{
		SelectDatabaseDialog sp = new SelectDatabaseDialog(IniManager.getMainFrame(), pv);
		// Being modal, this returns only after the dialog closes.
		return sp.showModal();
	}

	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	TitledBorder titledBorder1;
	JScrollPane jScrollPane1 = new JScrollPane();
	BorderLayout borderLayout1 = new BorderLayout();
	JList databaseList = new JList();
	JButton buttonClose = new JButton();
	JButton buttonSelect = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	/**
	 * Stays -1 if the window is closed without either button.
	 */
	int selindex = -1;
	BorderLayout borderLayout2 = new BorderLayout();

	public SelectDatabaseDialog(Frame parent, Vector db)
	{
		super(parent, "Select Database", true);
		try
		{
			jbInit();
			pack();

			setLocationRelativeTo(parent);

			databaseList.setListData(db);
			// The first entry is preselected so Select returns 0 at once. With an empty list
			// getSelectedIndex gives -1.
			if(!db.isEmpty()) databaseList.setSelectedIndex(0);
		}
		catch(final Exception ex)
		{
			// Setup errors are logged and reported, and the dialog can still be shown.
			ErrorHandler.logAndReportException(ex);
		}
	}
	public int showModal()
	{
		super.setVisible(true);
		return selindex;
	}

	@Override
	protected void cleanUpChild()
	{
	}
	void buttonClose_actionPerformed(ActionEvent e)
	{
		selindex = -1;
		dispose();
	}
	void buttonSelect_actionPerformed(ActionEvent e)
	{
		selindex = databaseList.getSelectedIndex();
		dispose();
	}
	private void jbInit() throws Exception
	{
		titledBorder1 = new TitledBorder(EvinceBorderFactory.createEvinceBorder(),"Databases");
		getContentPane().setLayout(borderLayout2);
		jPanel1.setBorder(titledBorder1);
		jPanel1.setLayout(borderLayout1);

		buttonClose.setText("Close");
		buttonClose.addActionListener(new SelectDatabaseDialog_buttonClose_actionAdapter(this));
		buttonSelect.setText("Select");
		buttonSelect.addActionListener(new SelectDatabaseDialog_buttonSelect_actionAdapter(this));
		// Single selection keeps the result to one index.
		databaseList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		jPanel2.setLayout(flowLayout1);
		getContentPane().add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(databaseList, null);
		getContentPane().add(jPanel2, BorderLayout.SOUTH);
		jPanel2.add(buttonSelect, null);
		jPanel2.add(buttonClose, null);
	}
}
