/*
 * Holds a multivariate model's result matrices, with a round counter giving how many components
 * are stored. Results are built empty from a dataset, taking observation and variable info from
 * its first two data infos. They can also be restored from a stream, where the "round" and
 * "nrmodels" properties decide which named matrices are read, and save writes those same
 * properties back. IncRound, DecRound, removeLastRow and undoRow keep the counter and the matrix
 * row counts in step. Subclasses supply component data, DModX, Hotelling T2 and the full Save.
 */
package se.telsatia.mda.model;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.model.AbstractModelResults;

public abstract class AbstractMDAResults extends AbstractModelResults
	{
	/**
	 * Orders names by their position in evOrder, ignoring case, and gives unknown names
	 * Integer.MAX_VALUE so they sort after all known ones. For example, "r2y" (index 4) comes
	 * before "Q2X" (index 9).
	 */
	private static class SortExplainedVariances implements Comparator
		{
		String[] evOrder = {"R2X", "R2X_cum", "R2X_var", "R2X_var_cum",
				"R2Y", "R2Y_cum", "R2Y_var", "R2Y_var_cum", "RMSE_var_cum",
				"Q2X", "Q2X_cum", "Q2X_var", "Q2X_var_cum",
				"Q2Y", "Q2Y_cum", "Q2Y_var", "Q2Y_var_cum"};

		public int compare(Object a, Object b) 
			{
			String aS = a.toString();
			String bS = b.toString();
			int i = getIndex(aS);
			int j = getIndex(bS);
			return Float.compare(i, j);
			}

		private int getIndex(String s) 
			{
			for (int i = 0; i < evOrder.length; i++)
				if (evOrder[i].equalsIgnoreCase(s))
					return i;
			return Integer.MAX_VALUE;
			}
		}

	protected ModelMatrix[] mr;
	protected AbstractDataInfo obs;
	protected AbstractDataInfo var;
	private int round;
	private final int nomatrix;
	/**
	 * The matrix array has noMatrix slots, all null. obs and var stay null when ds or its infos
	 * are null.
	 */
	public AbstractMDAResults(AbstractDataNode dataCont, DataSet ds, int noMatrix)
		{
		this.nomatrix = noMatrix;
		mr = new ModelMatrix[nomatrix];
		round = 0;

		if (ds == null)
			return;
		AbstractDataInfo[] infos = ds.getDataInfo();
		if (infos == null)
			return;
		obs = infos[0];
		var = infos[1];
		}

	public AbstractMDAResults(RandomInputStream in, MapProperty prop, String[] mrNames) throws IOException
		{
		round = prop.getPropertyInt("round");
		// nomatrix is capped at the number of names: nrmodels 5 with 3 names reads 3 matrices. mr
		// is sized to the name count but filled only up to nomatrix, and when nomatrix is 0 mr is
		// left null.
		nomatrix = Math.min(prop.getPropertyInt("nrmodels", 0), mrNames.length);
		if (nomatrix > 0)
			{
			mr = new ModelMatrix[mrNames.length];
			for (int i = 0; i < nomatrix; i++)
				mr[i] = (ModelMatrix) prop.resolveNodeFromName(in, mrNames[i]);
			}
		}

	public void DecRound()
		{
		round--;
		}

	public boolean firstRound()
		{
		return round == 0;
		}

	/**
	 * For every matrix named t, p, c, w or u (any case), negates component i in place in the
	 * vector returned by getRM. It then fires a DataMatrixEvent so listeners see the change.
	 */
	public void flipComponent(int i)
		{
		for (int j = mr.length - 1; j >= 0; j--)
			{
			if (mr[j] == null)
				continue;
			String mrType = mr[j].toString().toLowerCase();
			if (!mrType.equals("t") && !mrType.equals("p") && !mrType.equals("c") && !mrType.equals("w")
					&& !mrType.equals("u"))
				continue;
			DenseVector pC = mr[j].getRM(i);
			for (int k = 0; k < pC.size(); k++)
				pC.set(k, -pC.get(k));
			mr[j].triggerEvent(new DataMatrixEvent(this, mr[j]));
			}
		}

	public abstract Object[] getCompData(int comp, boolean statistics);

	/**
	 * Returns column col of the statistics row for the given component.
	 */
	public Object getCompData(int round, int col) {
		return getCompData(round, true)[col];
	}

	public abstract ModelMatrix getDModX();

	public abstract ModelMatrix getHotellingT2();

	public ModelMatrix[] getMR()
		{
		return mr;
		}

	/**
	 * An out-of-range index or an empty slot gives null instead of throwing.
	 */
	public ModelMatrix getMR(int i)
		{
		if (i < 0 || i >= mr.length || mr[i] == null)
			return null;
		return mr[i];
		}

	public int getRound()
		{
		return this.round;
		}

	public boolean hasRounds()
		{
		return this.round > 0;
		}

	public void IncRound()
		{
		round++;
		}

	/**
	* This function removes the last row of the stored results.
	*/
	public void removeLastRow() 
		{
		// Each existing matrix loses its last row, and then the counter drops by one.
		for (int i = 0; i < nomatrix; i++) 
			if (mr[i] != null)
				mr[i].removeLastRow();

		DecRound();
		}
	
	public void resetResults(AbstractDataNode dataCont, AbstractDataMatrix x, AbstractDataMatrix y)
		{
		// The counter restarts at 0 and each existing matrix is resized against x.
		round = 0;
		for (int i = mr.length - 1; i >= 0; i--)
			if (mr[i] != null)
				mr[i].resize(x);
		}

	public void save(RandomOutputStream out, String[] mrNames) throws IOException
		{
		out.writePropertyInt("round", round);
		out.writePropertyInt("nrmodels", nomatrix);
		for (int i = 0; i < nomatrix; i++) 
			if (mr[i] != null)
				out.writePropertyNode(mrNames[i], mr[i]);
		}

	public abstract void Save(RandomOutputStream out) throws IOException;

	public void setSize(int size)
		{
		}

	/**
	 * Trims only matrices holding more rows than round, which drops a row left over from an
	 * unfinished round. With round 2, a matrix with 3 rows loses one, and a matrix with 2 rows is
	 * kept.
	 */
	public void undoRow()
		{
		for (int i = 0; i < nomatrix; i++) 
			if (mr[i] != null && mr[i].getN() > round)
				mr[i].removeLastRow();
		}

	/**
	 * Cleans up each matrix and drops all references, so mr is null afterwards.
	 */
	protected void cleanUpChild()
		{
		round = 0;
		obs = null;
		var = null;
		if (mr != null)
			{
			for(int i = 0; i < nomatrix; i++)
				if (mr[i] != null)
					{
					mr[i].cleanUp();
					mr[i] = null;
					}
			mr = null;
			}
		}

	/**
	 * Gives an empty string before any round, "-" for NaN, and otherwise the formatted scalar at
	 * col.
	 */
	protected String getCompString(ModelMatrix mm, int col)
		{
		if (hasRounds() && mm != null)
			{
			double val = mm.getScalar(col);
			if (Double.isNaN(val))
				return "-";
			return NiceDataFormat.toString(val);
			}
		return "";
		}

	protected void sortExplainedVariances(DataContainer xC)
		{
		if (xC == null)
			return;
		Collections.sort(xC, new SortExplainedVariances());
		}

	/**
	 * Same as getMR(int), but also returns null when mr itself is null.
	 */
	@Override
	public ModelMatrix getMatrix(int index) 
		{
		if (mr != null && index >= 0 && index < mr.length)
			return mr[index];
		else
			return null;
		}
	}
