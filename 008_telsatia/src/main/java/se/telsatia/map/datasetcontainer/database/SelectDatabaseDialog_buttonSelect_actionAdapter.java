/*
 * Forwards Select clicks to SelectDatabaseDialog.buttonSelect_actionPerformed, which stores the
 * list's selected index as the result and disposes the dialog.
 */
package se.telsatia.map.datasetcontainer.database;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectDatabaseDialog_buttonSelect_actionAdapter implements ActionListener
{
	SelectDatabaseDialog adaptee;

	SelectDatabaseDialog_buttonSelect_actionAdapter(SelectDatabaseDialog adaptee)
	{
		this.adaptee = adaptee;
	}
	@Override
	public void actionPerformed(ActionEvent e)
	{
		adaptee.buttonSelect_actionPerformed(e);
	}
}
