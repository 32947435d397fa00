/*
 * Forwards Close clicks to SelectDatabaseDialog.buttonClose_actionPerformed, which sets the result
 * to -1 and disposes the dialog.
 */
package se.telsatia.map.datasetcontainer.database;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectDatabaseDialog_buttonClose_actionAdapter implements ActionListener
{
	SelectDatabaseDialog adaptee;

	SelectDatabaseDialog_buttonClose_actionAdapter(SelectDatabaseDialog adaptee)
	{
		this.adaptee = adaptee;
	}
	@Override
	public void actionPerformed(ActionEvent e)
	{
		adaptee.buttonClose_actionPerformed(e);
	}
}
