/*
 * Radio-button panel that lets the user plot a matrix by columns, by rows or folded, writing the
 * choice into a PlotInit. setPlotInit has to run before any button changes, because the listener
 * writes into plotInit. setPlotInit shows or hides the fold and row options from the init and its
 * first matrix, then preselects a button. Each selection updates plotType and dofold, dims the
 * icons of unselected options, sets the description text, and hands the init to the owning
 * AxisChooseWizard page.
 */
package se.telsatia.map.plot.plotgenerator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AxisChooseWizard;

/**
 * The panel for choosing plottype.
 * 
 *  
 */
public class PlotTypePanel extends JPanel {

	/**
	 * When the buttons are switched, disable the correct images.
	 */
	private class DisableImageListener implements ItemListener {
		/**
		 * when the checkboxes are switched, see which is selected and
		 * enable or disable images and text.
		 * 
		 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
		 */
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Deselection events are ignored, so each switch is handled once, by the newly
            // selected button. A null event also runs the refresh.
            if (e==null ||  e.getStateChange() == ItemEvent.SELECTED) {
    			// getType gives 1 for Columns or Fold and 2 for Rows; dofold is true only when
    			// Fold is selected.
    			plotInit.plotType = PlotTypePanel.this.getType();
    			plotInit.dofold = typeFoldRadioButton.isSelected();
    			typeColumnsLabel.setEnabled(typeColumnsRadioButton.isSelected());
    			typeRowsLabel.setEnabled(typeRowsRadioButton.isSelected());
    			typeFoldLabel.setEnabled((typeFoldRadioButton.isSelected()));
    			// Passes the updated init to the wizard page so it can refresh its data to match
    			// the new type.
    			wizardPage.setWithData(plotInit);
    			if (typeColumnsRadioButton.isSelected())
    				descriptionArea.setText("Plotting the matrix by column will effectively display one variable for each plot axis.\nThis is equivalent of plotting all observations for the selected variable.");
    			else if (typeRowsRadioButton.isSelected()) {
    				descriptionArea.setText("Plotting the matrix by row will effectively display one observation for each plot axis.\nThis is equivalent of plotting all variables for the selected observation.");
    			}else if (typeFoldRadioButton.isSelected()) {
    				descriptionArea.setText("N/A");
    			}
    		}
        }
	}

	private final JRadioButton typeColumnsRadioButton = new JRadioButton("Columns");
	private final JLabel typeColumnsLabel = new JLabel(new ImageIcon(PlotTypePanel.class.getResource("image/typecolumns.gif")));
	private final JRadioButton typeRowsRadioButton = new JRadioButton("Rows");
	private final JLabel typeRowsLabel = new JLabel(new ImageIcon(PlotTypePanel.class.getResource("image/typerows.gif")));
	private final JRadioButton typeFoldRadioButton = new JRadioButton("Fold");
	private final JLabel typeFoldLabel = new JLabel(new ImageIcon(PlotTypePanel.class.getResource("image/typefold.gif")));
	private final JTextArea descriptionArea = new JTextArea();
	private final DisableImageListener disableImageListener;
	/**
	 * Set by setPlotInit and shared with the listener, which both reads and writes it.
	 */
	private PlotInit plotInit = null;
	private final AxisChooseWizard wizardPage;
	

	/**
	 * Initializes the plottype panel.
	 * @param wizard 
	 */
	public PlotTypePanel(AxisChooseWizard wizard) {
		super(new GridBagLayout());
		this.wizardPage = wizard;
		disableImageListener = new DisableImageListener();
		// All three buttons share one ButtonGroup and one listener, so selecting one deselects the
		// others and triggers a single refresh.
		ButtonGroup typeGroup = new ButtonGroup();
		typeColumnsRadioButton.addItemListener(disableImageListener);
		typeGroup.add(typeColumnsRadioButton);
		typeRowsRadioButton.addItemListener(disableImageListener);
		typeGroup.add(typeRowsRadioButton);
		typeFoldRadioButton.addItemListener(disableImageListener);
		typeGroup.add(typeFoldRadioButton);

		setBorder(EvinceBorderFactory.createEvinceBorder("Plot type"));

		// Row 0 holds icon and button pairs in grid columns 0 to 5, and the description in row 1
		// spans all six columns.
		this.add(typeColumnsLabel, new GridBagConstraints(0, 0,1,1, 0.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,new Insets(6,6,0,0), 0,0));
		this.add(typeColumnsRadioButton, new GridBagConstraints(1, 0,1,1, 0.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,new Insets(6,6,6,0), 0,0));
		this.add(typeRowsLabel, new GridBagConstraints(2, 0,1,1, 0.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,new Insets(6,12,6,0), 0,0));
		this.add(typeRowsRadioButton, new GridBagConstraints(3, 0,1,1, 0.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,new Insets(6,6,6,0), 0,0));
		this.add(typeFoldLabel, new GridBagConstraints(4, 0,1,1, 0.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,new Insets(6,12,6,0), 0,0));
		this.add(typeFoldRadioButton, new GridBagConstraints(5, 0,1,1, 0.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,new Insets(6,6,6,0), 0,0));

		descriptionArea.setBorder(EvinceBorderFactory.createEvinceBorder("Description"));
		descriptionArea.setBackground(this.getBackground());
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		descriptionArea.setFont(typeFoldLabel.getFont());

		this.add(descriptionArea, new GridBagConstraints(0, 1,6,1, 1.0, 1.0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0), 0,0));
	}
	

	/**
	 * Sets the plotinit, what plottype is allowed,
	 * 
	 * @param plotInit
	 */
	public void setPlotInit(PlotInit plotInit) {
		this.plotInit = plotInit;
		// The fold icon and button are shown only for foldable inits.
		typeFoldLabel.setVisible(plotInit.isFoldable());
		typeFoldRadioButton.setVisible(plotInit.isFoldable());
		// Fold is preselected when the init asks for folding and can fold. Otherwise Columns is
		// chosen if bit 1 of plotType is set, else Rows. A selection that changes the button's
		// state fires the listener, which writes plotType and dofold back into the init.
		if (plotInit.doFold() && plotInit.isFoldable()) {
			typeFoldRadioButton.setSelected(true);
		}
		else {
			if (isRowPrimary())
				typeColumnsRadioButton.setSelected(true);
			else
				typeRowsRadioButton.setSelected(true);
		}	
		AbstractDataMatrix matrix = plotInit.getMatrix(0);
		// both the row and the column bits of the matrix tag must be set
		if (matrix == null || (matrix.getMatrixTag() & 3)!=3) {
			// If the matrix lacks those bits, a foldable init only loses the Rows option, while
			// any other init hides the whole panel.
			if (plotInit.isFoldable()) {
				typeRowsLabel.setVisible(false);
				typeRowsRadioButton.setVisible(false);
			}
			else
				setVisible(false);
		}
	}
	
	/**
	 * Returns the selected type.
	 * 
	 * @return
	 */
	private byte getType() {
		// Example: with Fold selected this gives 1, the same as Columns, so isRowPrimary treats a
		// folded plot like a column plot.
		return (byte)(typeColumnsRadioButton.isSelected() || typeFoldRadioButton.isSelected() ? 1 : 2);
	}

	/**
	 * Returns true if the plot is a column plot.
	 */
	private boolean isRowPrimary() {
		// Tests only the lowest bit, so plotType 1 or 3 selects Columns in setPlotInit and 2
		// selects Rows.
		return (plotInit.plotType & 1)==1;
	}

}
