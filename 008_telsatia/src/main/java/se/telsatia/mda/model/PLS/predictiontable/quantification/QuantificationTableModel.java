/*
 * For each predicted variable of a PLS prediction, computes the mean of the last predicted Y
 * values over the samples that pass the DModX limit, and shows it with the model's scale factor
 * and offset in four columns. Values are calculated lazily on cell access while needcalculate is
 * set, then kept in the quantification array that QuantificationTable's popup actions read. Scale
 * factor and offset are read from the PLSModel on every access, so edits show up on repaint
 * without recalculating.
 */
package se.telsatia.mda.model.PLS.predictiontable.quantification;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.TransformedReferenceMatrix;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSpredictionNode;
import se.telsatia.mda.model.PLS.predictiontable.PredictionTable;
import se.telsatia.mda.model.PLS.predictiontable.PredictionTableModel;
import se.telsatia.mda.model.SIMCA.SIMCApredictionNode;

public class QuantificationTableModel extends PredictionTableModel
{


    public QuantificationTableModel(PredictionTable table,AbstractPrediction predNode)
    {
        super(table, predNode);
    }

    /**
     * Get quantification value
     */
    public double[] getQuantification()
    {
    	// Returns the live array, not a copy, so changes to it change what the table shows.
    	return quantification;
    }
    
    /**
     * Get row descs
     */
    public String getRowDescription(int row,int col)
	{
        String s = "";
		// The label is chosen by column, not by row, and indexes above 4 give an empty string.
		switch (col)
		{
        case 0: s="Mean value of Prediction";break;
        case 1: s="Scale factor";break;
        case 2: s="Offset";break;
        case 3: s="Quantification value";break;
        case 4: s="Expected Concentration";break;

		}
		
		return s;
	}

	
	
	/**
	 * Get value for specific cell. Need to calculate values?
	 */
	public Object getValueAt_Sort(int row, int col)
	{
		if (needcalculate) calculateValues();
        
        // With no computed means, every cell reads N/A.
        if (quantification == null)
        {
        	return "N/A";
        }
        
        // The cast assumes a PLS prediction node and throws ClassCastException otherwise.
        PLSModel plsmodel = (PLSModel)((PLSpredictionNode)predictionNode).getModel();
        
        double[] scalefactor = plsmodel.getScalefactor();
        double[] offset = plsmodel.getOffset();

        if (col == 0)
        {
        	return NiceDataFormat.toString(quantification[row]);
        }
        else if (col == 1)
        {
    		// A missing array means no scaling, shown as the neutral 1.
    		if (scalefactor!=null) return NiceDataFormat.toString(scalefactor[row]);
    		else return "1";
        }
        else if (col == 2)
        {
    		if (offset!=null) return NiceDataFormat.toString(offset[row]);
    		else return "0";
        }
        else
        {
        	// Column 3 shows the mean times the scale factor, without adding the offset back. For
        	// example, a mean of 2 with scale 1.5 gives 3.
        	double d = quantification[row];
            if (scalefactor!=null) d *= scalefactor[row];
	    		return NiceDataFormat.toString(d);
        }
	}
	
    protected void calculateValues() 
    {
        if (predictionNode instanceof PLSpredictionNode)
            calculateValuesFromPLSquantification();
        else if (predictionNode instanceof SIMCApredictionNode)
        {
        }
        // The flag is cleared even when nothing was computed, so a SIMCA node is not recalculated
        // on every cell access.
        needcalculate = false;
    }

    

    /**
     * Calculate values
     */
    private void calculateValuesFromPLSquantification()
    {
    	PLSpredictionNode predNode = (PLSpredictionNode)predictionNode;
		// Rows of this matrix are samples (N) and columns are variables (K), as read by
		// getValue(i, j) below.
		AbstractMVmatrix x = predNode.getYpredLastMatrix();
		//Check if quantification has been done
		if (x==null)
		{
			// With no quantification run, the table is emptied and the array keeps its previous
			// contents.
			columns = 0;
			rows = 0;
			table.fireTableStructureChanged();
			return;
		}
		boolean isScaled = predNode.isScaled();
    	this.showQuantification = true;
		int numberOfVariables = x.getK();
		int numberOfSamples = x.getN();
        	// One table row per variable, and four columns to match the cases in getValueAt_Sort.
        	rows = numberOfVariables;
        	columns = 4;
        
	    hasNonClassifiedByUser = false;
        
	    TransformedReferenceMatrix itm=null;
	    if (model.getDataSet()!=null)
	    {
	        // Calculations on the transformed matrix are opened here and closed after the loop.
	        itm = ((PLSModel)model).getTransformedMatrix((byte) 3);
	        itm.beginCalculations();
	    }
	    
	    // The DModX filter applies only when the model uses a critical distance and the node has
	    // DModX values.
	    boolean calculatelimit = model.isUseDcrit();
	    double limit = model.getDcritX();
	    DenseVector dmodx = null;
	    if (calculatelimit && predNode.getDModX()!=null)
	    {
	    	dmodx = predNode.getDModX().getLastRM();
	    }
	    
	    double[] scalefactor = ((PLSModel)model).getScalefactor();
	    double[] offset = ((PLSModel)model).getOffset();
	    
    		// A fresh zeroed array. If no sample passes the filter it stays all zeros, because the
    		// division below is skipped.
    		quantification = new double[rows];
    		int cnt = 0;
        for (int i = 0; i < numberOfSamples; i++) 
        {
		        		//Skip samples that are not below the DModX limit
		        		if (dmodx!=null && !(dmodx.get(i)<limit)) continue;
		        		// Samples whose DModX is not below the limit, NaN included, are skipped
		        		// and not counted.
		        		cnt++;
		        		for (int j=0;j<numberOfVariables;j++)
		        		{
			        		double d = x.getValue(i, j);
			        		// Scaled predictions are mapped back by subtracting the offset and
			        		// then dividing by the scale factor. For example, a value of 5 with
			        		// offset 1 and scale 2 gives 2.
			        		if (isScaled)
			        		{
				        		if (offset!=null) d -= offset[j];
				        		if (scalefactor!=null) d /= scalefactor[j];
			        		}
		        			quantification[j]+=d;
		        		}
        }
	    
	    if (cnt>0)
	    {
		    // Turns the sums into means over the kept samples. For example, adjusted values 1.5
		    // and 2.5 average to 2.
		    for (int j=0;j<numberOfVariables;j++) quantification[j]/=(double)cnt;
	    }
	    
	    // Both calculation brackets are closed before the table is told its structure changed.
	    if (itm!=null) itm.endCalculations();
	    predictionNode.endCalculations();
	    table.fireTableStructureChanged();
    }
    

}
