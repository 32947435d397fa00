/*
 * Sets up an empty dialog with one panel filling the centre and another along the top; any
 * exception during setup is logged and reported through ErrorHandler rather than thrown from the
 * constructor.
 */
package se.telsatia.map.plot.printpreview;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JPanel;

import se.telsatia.map.common.error.ErrorHandler;

public class PrintPreviewDialog extends JDialog {
	
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	
	public PrintPreviewDialog() {
		super();
		try {
			jbInit();
		}
		catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}
	
	private void jbInit() throws Exception {
		getContentPane().add(jPanel1, BorderLayout.CENTER);
		getContentPane().add(jPanel2, BorderLayout.NORTH);
	}

}
