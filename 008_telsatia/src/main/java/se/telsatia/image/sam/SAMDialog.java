/*
 * Modal dialog that lets the user pick a reference spectrum for an axis plot, then builds a
 * spectral angle map matrix from the plot's data. `showModal` blocks until the dialog is disposed.
 * Only the OK button sets `result`, so Cancel or closing the window leaves it false and nothing is
 * created. On OK, the new matrix is added to the input's case and optionally shown in new 2D
 * and/or 3D contour windows.
 */
package se.telsatia.image.sam;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2D;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2DInfo;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.Contour3D;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.Contour3DInfo;

public class SAMDialog extends JDialog
{
	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[])
	{
		EventQueue.invokeLater(new Runnable()
		{
		    public void run()
			{
		    	// Standalone launcher that opens the dialog under a fresh frame with no axis plot.
		    	SAMDialog samDialog = new SAMDialog(new JFrame(), null, true);
		        samDialog.pack();
		        samDialog.setVisible(true);
		    }
		});
	}
    private final SAMselectionPanel samSelectionPanel;
    private boolean result = false;
	private final AbstractAxisPlot axisPlot;
    private JButton cancelButton;
    private JButton createButton;
    private JPanel jPanel1;
    /** Creates new form SAMDialog */
    public SAMDialog(JFrame parent, AbstractAxisPlot axisPlot, boolean modal)
    {
        super(parent, modal);
        this.axisPlot = axisPlot;
        initComponents();

        // The selection panel is built from the plot's layout, cast to a plot base window, and
        // fills the centre while the buttons sit in the south.
        samSelectionPanel = new SAMselectionPanel((AbstractPlotBaseWindow)axisPlot.getPlotLayout());
        samSelectionPanel.setCreatePanel();
        getContentPane().add(samSelectionPanel, BorderLayout.CENTER);
        setTitle("Create Spectral Angle Map");
    }
    public DataTreeInterface showModal()
    {
    	// Because the dialog is modal, `setVisible(true)` returns only after one of the button
    	// handlers or the close action disposes it.
    	setModal(true);
        setVisible(true);
        if(result)
        {
        	// A null reference from the panel means nothing was selected, so no matrix is created
        	// even after OK.
        	DenseVector m = samSelectionPanel.getReference();
        	if(m != null)
        	{
        		AbstractDataMatrix input = (AbstractDataMatrix)axisPlot.getPlotInit().getDataTreeInterface();
        		// A fold view is unwrapped to its root referenced matrix, so the SAM is computed
        		// on the full underlying data rather than the currently shown fold.
        		if(input instanceof FoldMatrix)
        			input = ((FoldMatrix)input).getRootReferencedMatrix();
        		AbstractDataMatrix out = SamAlgorithm.createSamMatrix(input, m);
	
        		Case case1 = input.getCase();
        		// The name is made unique within the input's case before the matrix is added to
        		// it.
        		out.setName(case1.getUniqueName("SAM matrix"));
        		case1.addData(out);

        		// The 2D and 3D checks are independent, so either, both or neither contour window
        		// may open. Each window is built with `dofold` set and has its combo box of type 9
        		// hidden.
        		if(samSelectionPanel.isContour2D())
        		{
        			Contour2DInfo contour2DInfo = new Contour2DInfo();
        			PlotInit plotInit = (PlotInit)contour2DInfo.getInit(out);
        			plotInit.dofold = true;
        			Contour2D contour2D = (Contour2D)contour2DInfo.createWindow(axisPlot.getPlotGui(), plotInit);
        			axisPlot.getPlotGui().addWindow(contour2D, false, true);
        			contour2D.getAxisPlot().hideComboBoxOfType((byte)9);
        		}
        		if(samSelectionPanel.isContour3D())
        		{
        			Contour3DInfo contour3DInfo = new Contour3DInfo();
        			PlotInit plotInit = (PlotInit)contour3DInfo.getInit(out);
        			plotInit.dofold = true;
        			Contour3D contour3D = (Contour3D)contour3DInfo.createWindow(axisPlot.getPlotGui(), plotInit);
        			axisPlot.getPlotGui().addWindow(contour3D, false, true);
        			contour3D.getAxisPlot().hideComboBoxOfType((byte)9);
        		}
        	}
        }
        // The caller always gets null; the created matrix is reached only through the case it was
        // added to.
        return null;
    }
    private void cancelButtonActionPerformed(ActionEvent evt)
    {
        dispose();
    }
    private void createButtonActionPerformed(ActionEvent evt)
    {
    	// `result` is set before `dispose`, so `showModal` sees it once the modal wait ends.
    	result = true;
    	dispose();
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {

        jPanel1 = new JPanel();
        createButton = new JButton();
        cancelButton = new JButton();

        // Closing the window disposes the dialog just as Cancel does, leaving `result` false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanel1.setLayout(new GridBagLayout());

        createButton.setText("OK");
        createButton.setMinimumSize(new Dimension(81, 26));
        createButton.setPreferredSize(new Dimension(81, 26));
        createButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                createButtonActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        // The OK button alone takes the extra horizontal weight, which with its east anchor pushes
        // both buttons to the right edge. Cancel gets a right inset as well.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 12, 0);
        jPanel1.add(createButton, gridBagConstraints);

        cancelButton.setText("Cancel");
        cancelButton.setMinimumSize(new Dimension(81, 26));
        cancelButton.setPreferredSize(new Dimension(81, 26));
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(12, 12, 12, 12);
        jPanel1.add(cancelButton, gridBagConstraints);

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        pack();
    }                    
}
