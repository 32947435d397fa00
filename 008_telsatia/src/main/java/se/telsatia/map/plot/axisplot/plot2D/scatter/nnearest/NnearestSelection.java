/*
 * Selection page with a label and a numeric up/down field for N. When a selection is triggered,
 * doSelection passes the clicked index and N to the plot's selectNnearest. The plot then decides
 * which neighbours become selected.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter.nnearest;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.selection.AbstractSelectionPage;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;

public class NnearestSelection extends AbstractSelectionPage {
	 
	private final AbstractAxisPlot			axisPlot;
	private final JTextFieldButtonUppDown	nSelectPanel;
	
	
	/**
	 * @param win
	 * 		Window using selection
	 * @param fw
	 * 		plot using selection
	 */
	public NnearestSelection(AbstractWindow win, AbstractAxisPlot fw) {
		super(win);
		// The field starts at 1, so selecting before any edit asks for the single nearest object.
		nSelectPanel = new JTextFieldButtonUppDown(false);
		nSelectPanel.setNumber(1.0);
		axisPlot = fw; // So that we know if FloatWindow2D or 3D
		
		this.setLayout(new GridBagLayout());
		
		// Create component		
		this.add(new JLabel("Selection N nearest"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));						
		// Only this column has weightx 1.0, so extra width goes to the number field and the label
		// stays at its natural size.
		this.add(nSelectPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));		
	}	
	
	@Override
	protected void doSelection(int indexInClass) {
		// The field holds a double and the cast truncates it, so an entered 2.7 requests 2
		// neighbours.
		axisPlot.selectNnearest(indexInClass, (int)nSelectPanel.getNumber());
	}
}
