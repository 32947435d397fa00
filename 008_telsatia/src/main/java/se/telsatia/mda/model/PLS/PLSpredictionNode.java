package se.telsatia.mda.model.PLS;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.jama.MatrixExtensions;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.ModelWrapper;
import se.telsatia.map.model.output.OutputClass;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.AbstractMDAResults;
import se.telsatia.mda.model.AnalysPredictionNode;
import se.telsatia.mda.model.PCA.PCAModel;
import se.telsatia.mda.model.PCA.PCApredictionNode;
import se.telsatia.mda.model.PLSDA.PLSDAModel;

public class PLSpredictionNode extends AnalysPredictionNode
{

	private MVmatrix ssxp_var_orig;
	private MVmatrix ssyp_var_orig;

	/**
	 * Holds the prediction data and results.
	 */
	public class PLSpredictions extends AbstractMDAResults
	{

		public MatrixContainer Ypred;

		/**
		 * Creates a new PLSpredictions model result container.
		 * 
		 * @param c
		 *            the DataSet case
		 * @param node
		 *            the parent node
		 * @param xMatrix
		 *            the xMatrix data
		 * @param yMatrix
		 *            the Y matrix
		 * @param cMatrix
		 *            the C (Y loadings) matrix of the model
		 */
		public PLSpredictions(Case c, AbstractDataNode node, AbstractDataMatrix xMatrix, AbstractDataMatrix yMatrix,
				AbstractDataMatrix cMatrix)
		{
			super(node, PLSpredictionNode.this.dataSet, resultNames.length);

			Ypred = new MatrixContainer("Ypred", c, obs, xMatrix, var, cMatrix, false); //$NON-NLS-1$ 
			Ypred.setHtmlName("<html><b>Y</b>pred</html>"); //$NON-NLS-1$ 

			// Rows 0 to 2 and 6 are per-observation results sized like X. Rows 3 to 5, 7 and 9 are
			// per-Y-variable results. Row 8 is per X variable. These indices must match
			// resultNames.
			for (int i = 0; i < 3; i++)
			{
				mr[i] = new ModelMatrix(obs, xMatrix);
			}

			mr[3] = new ModelMatrix(var, yMatrix);
			mr[7] = new ModelMatrix(var, yMatrix);
			mr[8] = new ModelMatrix(var, xMatrix);
			mr[9] = new ModelMatrix(var, yMatrix);
			mr[4] = new ModelMatrix(var, yMatrix);
			mr[5] = new ModelMatrix(var, yMatrix);
			mr[6] = new ModelMatrix(obs, xMatrix);

			for (int i = 0; i < mr.length; i++)
			{
				initMatrix(node, i);
			}

			if (node != null)
			{
				node.addTreeNode(Ypred);
			}
		}

		/**
		 * Sets the matrix name and table info.
		 * 
		 * @param node
		 *            the tree node
		 * @param i
		 *            the index of the matrix
		 */
		private void initMatrix(AbstractDataNode node, int i)
		{
			// setup definitions for matrices and their columns
			mr[i].setName(resultNames[i]);
			mr[i].setHtmlName(htmlResultNames[i]);
			mr[i].setMatrixInfo(resultInfo[i]);

			// Only Tpred, index 0, keeps the vector flag.
			if (i > 0)
			{
				mr[i].setVector(false);
			}

			node.addTreeNode(mr[i]);
		}

		/**
		 * Restores the PLS prediction results from a storage, calls the super
		 * class for common restore parsing.
		 * 
		 * @param stream
		 *            the source to read from
		 * @param property
		 *            the tree node parser
		 * @throws IOException
		 *             if parsing fails
		 */
		public PLSpredictions(RandomInputStream stream, MapProperty property) throws IOException
		{
			super(stream, property, loadResultNames);
			Ypred = (MatrixContainer) property.resolveNodeFromName(stream, "Ypred"); //$NON-NLS-1$ 
		}

		@Override
		public Object[] getCompData(int index, boolean beforeReduction)
		{
			return null;
		}

		@Override
		public ModelMatrix getDModX()
		{
			return null;
		}

		@Override
		public ModelMatrix getHotellingT2()
		{
			return null;
		}

		public String getModelName()
		{
			return null;
		}

		public MatrixContainer getYpred()
		{
			return Ypred;
		}

		@Override
		public void removeLastRow()
		{
			// Ypred is shortened together with the model matrices, so its matrix count keeps equal
			// to the round.
			Ypred.removeLastMatrix();
			super.removeLastRow();
		}

		@Override
		public void resetResults(AbstractDataNode node, AbstractDataMatrix xMatrix, AbstractDataMatrix yMatrix)
		{
			super.resetResults(node, xMatrix, yMatrix);

			// R2XP_var_cum, index 8, is resized to the X matrix it was created from.
			mr[3].resize(yMatrix);

			if (mr[7] != null)
			{
				mr[7].resize(yMatrix);
			}
			else
			{
				mr[7] = new ModelMatrix(var, yMatrix);
				initMatrix(node, 7);
			}

			if (mr[8] != null)
			{
				mr[8].resize(xMatrix);
			}
			else
			{
				mr[8] = new ModelMatrix(var, xMatrix);
				initMatrix(node, 8);
			}

			if (mr[9] != null)
			{
				mr[9].resize(yMatrix);
			}
			else
			{
				mr[9] = new ModelMatrix(var, yMatrix);
				initMatrix(node, 9);
			}

			mr[4].resize(yMatrix);
			mr[5].resize(yMatrix);

			Ypred.resize(xMatrix, PLSpredictionNode.this.getCMatrix());
		}

		/**
		 * Save PLS predictions data to a storage, calls the super class for
		 * common saving.
		 * 
		 * @param stream
		 *            the destination to write to
		 * @throws IOException
		 *             if writing fails
		 */
		@Override
		public void Save(RandomOutputStream stream) throws IOException
		{
			save(stream, resultNames);
			stream.writePropertyNode("Ypred", Ypred); //$NON-NLS-1$ 
		}

		@Override
		public void setSize(int size)
		{
			Ypred.setSize(size);
			super.setSize(size);
		}

	}

	private static final String[] resultNames = { "Tpred", "ObsDMXpred", "ObsDMYpred", "RMSEP_var", "SEP_var", "bias", "Hotelling T2 pred", //$NON-NLS-1$
			"RPDP_var", "R2XP_var_cum", "R2YP_var_cum" }; // $NON-NLS-9$
	/**
	 * Result names used by saves older than version 102
	 */
	private static final String[] pre102ResultNames = { "Tpred", "DModXpred", "DModYpred", "RMSEP_var", "SEP_var", "bias", "Hotelling T2 pred", //$NON-NLS-1$
			"RPDP_var", "R2P_var_cum", "R2P_var_cum" }; // $NON-NLS-9$

	/**
	 * HTML versions of the prediction result matrices.
	 */
	private static final String[] htmlResultNames = { "<html><b>T</b>pred</html>", "<html>ObsDM<b>X</b>pred</html>", //$NON-NLS-1$
			"<html>ObsDM<b>Y</b>pred</html>", "RMSEP_var", "SEP_var", "bias", "Hotelling T2 pred", "RPDP_var", "R2XP_var_cum", "R2YP_var_cum" }; // $NON-NLS-9$

	private static final String[] resultInfo = { "Predicted Scores in <b>X</b>", //$NON-NLS-1$
			"Predicted Observation Distance to Model in <b>X</b>", "Predicted Observation Distance to Model in <b>Y</b>", "RMSEP_var", "SEP_var", "bias", //$NON-NLS-1$
			"Hotelling T2 pred", "RPDP_var", "R2XP_var_cum", "R2YP_var_cum" }; // $NON-NLS-9$

	/**
	 * The actual set of prediction result names used during loading. It is set
	 * to the pre-102 names when loading older saves.
	 */
	private static String[] loadResultNames = resultNames;

	// Row indices of the quantification summary
	private static final byte MEAN = 0, MIN = 1, MAX = 2, COUNT = 3, SD = 4;

	private PLSpredictions pred;

	/**
	 * The predX matrix that stores the spectra to predict
	 */
	private AbstractMVmatrix predX;

	/**
	 * The predY matrix that stores the reference data to predict
	 */
	private AbstractMVmatrix predY;

	/**
	 * The yTe matrix prior to any transformations
	 */
	private AbstractMVmatrix yTeOrig;

	/**
	 * Flag indicating if prediction is concentration data (scale) and can/has
	 * been transformed.
	 */
	private boolean scaled = false;

	/**
	 * Creates a new PLS prediction node without script properties.
	 * <p>
	 * This calls the other constructor with <code>properties</code> set to
	 * <code>null</code>.
	 * 
	 * @param pb
	 *            the ProgressManager for the calculation
	 * @param model
	 *            the PLS model
	 * @param analysisData
	 *            the data set to predict
	 * @throws Exception
	 *             if calculating predicting fails
	 * 
	 * @see #PLSpredictionNode(ProgressManager, AbstractMDAModel, DataSet,
	 *      Properties)
	 */
	public PLSpredictionNode(ProgressManager pb, AbstractMDAModel model, DataSet analysisData) throws Exception
	{
		this(pb, model, analysisData, null);
	}

	/**
	 * Creates a new PLS prediction node.
	 * <p>
	 * @param pb
	 *            the ProgressManager for the calculation
	 * @param model
	 *            the PLS model
	 * @param testData
	 *            the test set
	 * @param properties
	 *            the script properties
	 */
	public PLSpredictionNode(ProgressManager pb, AbstractMDAModel model, DataSet testData, Properties properties)
	{
		super(model, testData, properties, true);

		if (properties != null)
		{
			if (properties.containsKey("scalefactor")) //$NON-NLS-1$
			{
				// There is one scale factor per Y column of the C loadings. Indices missing from
				// the script default to 1, and missing offsets default to 0, so a partial list
				// leaves the other columns unchanged.
				double[] sf = new double[((AbstractDataMatrix) model.get("C")).getK()]; //$NON-NLS-1$
				for (int i = 0; i < sf.length; i++)
				{
					if (properties.containsKey("sf" + (i + 1))) //$NON-NLS-1$
					{
						sf[i] = ScriptHelper.getPropertyDouble(properties, "sf" + (i + 1)); //$NON-NLS-1$
					}
					else
					{
						// If one scalefactor is set but not another
						sf[i] = 1;
					}
				}
				((PLSModel) model).setScalefactor(sf);
			}

			if (properties.containsKey("offset")) //$NON-NLS-1$
			{
				double[] offset = new double[((AbstractDataMatrix) model.get("C")).getK()]; //$NON-NLS-1$
				for (int i = 0; i < offset.length; i++)
				{
					if (properties.containsKey("offset" + (i + 1))) //$NON-NLS-1$
					{
						offset[i] = ScriptHelper.getPropertyDouble(properties, "offset" + (i + 1)); //$NON-NLS-1$
					}
					else
					{
						// If one offset is set but not another
						offset[i] = 0;
					}
				}
				((PLSModel) model).setOffset(offset);
			}

			if (ScriptHelper.hasKey(properties, "keep_predclass")) //$NON-NLS-1$
			{
				keep_predclass = ScriptHelper.getPropertyBool(properties, "keep_predclass"); //$NON-NLS-1$
			}

		}

		// resetPrediction must run before predX and predY are used. It creates them from the data
		// set.
		resetPrediction();

		predX.setName("Xres Test"); //$NON-NLS-1$
		predX.setHtmlName("<html><b>X</b>res Test</html>"); //$NON-NLS-1$
		addTreeNode(predX, model);

		predY.setName("Yres Test"); //$NON-NLS-1$
		predY.setHtmlName("<html><b>Y</b>res Test</html>"); //$NON-NLS-1$
		addTreeNode(predY, model);

		pred = new PLSpredictions(testData.getCase(), this, predX, predY, getCMatrix());
		predMR = pred.getMR();

		// All components are predicted at construction, after pred and predMR are set up.
		calcAllPredictions(pb);
	}

	/**
	 * Restores the PLS prediction node from a storage, calls the super class
	 * for common restore parsing.
	 * 
	 * @param stream
	 *            the source to read from
	 * @param property
	 *            the tree node parser
	 * @throws IOException
	 *             if parsing fails
	 */
	public PLSpredictionNode(RandomInputStream stream, MapProperty property) throws IOException
	{
		super(stream, property);

		// loadResultNames is static, so it is set from the save version on every load.
		if (stream.getSaveVersion() < 102)
		{
			loadResultNames = pre102ResultNames;
		}
		else
		{
			loadResultNames = resultNames;
		}
		predX = (AbstractMVmatrix) property.resolveNodeFromName(stream, "xTe"); //$NON-NLS-1$ 
		predY = (AbstractMVmatrix) property.resolveNodeFromName(stream, "yTe"); //$NON-NLS-1$ 
		yTeOrig = (AbstractMVmatrix) property.resolveNodeFromName(stream, "yTeOrig"); //$NON-NLS-1$ 
		ssxp_var_orig = (MVmatrix) property.resolveNodeFromName(stream, "ssxp_var_orig"); //$NON-NLS-1$ 
		ssyp_var_orig = (MVmatrix) property.resolveNodeFromName(stream, "ssyp_var_orig"); //$NON-NLS-1$ 
		scaled = property.getPropertyBoolean("scaled"); //$NON-NLS-1$
		pred = new PLSpredictions(stream, property);
		predMR = pred.getMR();
	}

	@Override
	public boolean canCalculate()
	{
		if (predX != null && yTeOrig != null)
		{
			// A prediction is possible only once both predX and yTeOrig exist, and predX is
			// non-empty. yTeOrig may itself be empty.
			return predX.getMatrixSize() > 0;
		}
		return false;
	}

	/**
	 * Cleans up <code>this</code>.
	 */
	@Override
	public void cleanUpChild()
	{
		super.cleanUpChild();
		if (pred != null)
		{
			pred.cleanUp();
			pred = null;
		}

		predX = null;
		predY = null;
		yTeOrig = null;
	}

	public void createPredictionClasses()
	{
		AbstractMVmatrix ypredLastMatrix = getYpredLastMatrix();

		if (!(model instanceof PLSDAModel))
		{
			// Only create classes for PLS-DA
			return;
		}

		PLSDAModel plsda = (PLSDAModel) model;
		if (ypredLastMatrix == null)
		{
			return;
		}
		ypredLastMatrix.beginCalculations();

		AbstractDataInfo dataInfo = dataSet.getObsDataInfo();

		// Get the prediction class group or create it if needed
		PredictionClasses predictionClasses = (PredictionClasses) dataInfo.getGroupColumnByType(11);
		if (predictionClasses == null)
		{
			// Create a new group and register it
			predictionClasses = new PredictionClasses(dataInfo.getRowCount());
			dataInfo.addTreeNode(predictionClasses);
		}
		String name = "Pred. " + model.toString(); //$NON-NLS-1$

		InnerColumnClass classNames = predictionClasses.getPredictionClass(model, name);
		OutputClass output = model.getOutput();

		classNames.beginUpdate();

		// Classify each sample by its highest value in Ypred
		int k = ypredLastMatrix.getK();
		int n = ypredLastMatrix.getN();
		short nClasses = (short) k;

		ClassTypes typename = new ClassTypes(classNames);

		String shortname;
		Color color;
		for (int i = 0; i < nClasses; i++)
		{
			shortname = ypredLastMatrix.getColumnDescription(i, 0);
			// The class short name is the column description taken from two characters after the
			// first ':' up to the last '.'. A description without a '.' makes substring throw.
			shortname = shortname.substring(shortname.indexOf(":") + 2); //$NON-NLS-1$
			shortname = shortname.substring(0, shortname.lastIndexOf(".")); //$NON-NLS-1$
			color = null;
			// No output if regression model
			if (output != null)
			{
				color = output.getColor(i);
			}
			if (output != null && color != null)
			{
				typename.add(new ClassSettings(shortname, i, color));
			}
			else
			{
				typename.addStringNoEvent(shortname);
			}
		}
		classNames.holdObject(typename);

		// Observations outside the DModX or Hotelling T2 limits are unknown
		double dcritX = plsda.getDcritX();
		DenseVector plsdaDModX = null;
		if (plsda.isUseDcrit() && predMR[1] != null)
		{
			plsdaDModX = predMR[1].getLastRM();
		}

		double hotellingCrit = plsda.getHotellingt2();
		DenseVector hotellingt2 = null;
		if (plsda.isUseHotelling() && predMR[6] != null)
		{
			hotellingt2 = predMR[6].getLastRM();
		}

		double cutOffLow = plsda.getCutOffLow();
		double cutOffHigh = plsda.getCutOffHigh();

		// Row references into the data set, if any
		int[] ddmxRef = predX.getNref();

		for (int i = 0; i < n; i++)
		{
			short bestClass = 0;
			// An observation outside the DModX or Hotelling T2 limit gets class 0, meaning
			// unknown, whatever its Ypred values.
			if ((plsdaDModX != null && plsdaDModX.get(i) > dcritX)
					|| (hotellingt2 != null && hotellingt2.get(i) > hotellingCrit))
			{
				// When predX has row references, the class is written to the referenced data-set
				// row; otherwise it is written to row i.
				classNames.setValueShort(ddmxRef != null ? ddmxRef[i] : i, bestClass); // Unknown
			}
			else
			{
				// Iterate through all the columns for the highest value
				// between the cut-off limits
				double best = cutOffLow;
				for (short j = 0; j < nClasses; j++)
				{
					double value = ypredLastMatrix.getValue(i, j);
					if (value > best && value < cutOffHigh)
					{
						best = value;
						bestClass = (short) (j + 1);
					}
				}
				classNames.setValueShort(ddmxRef != null ? ddmxRef[i] : i, bestClass);
			}
		}
		ypredLastMatrix.endCalculations();
		classNames.endUpdate();

		dataInfo.triggerGlobalEvent(new DataInfoClassEvent(dataInfo, (byte) 7, null, typename, 3));
	}

	@Override
	public void finishPrediction(ProgressManager pb)
	{
		if (predClasses)
		{
			createPredictionClasses();
		}
	}

	@Override
	public BasicTreeInterface get(String command)
	{
		if (command.equalsIgnoreCase("quantification")) //$NON-NLS-1$
		{
			AbstractMVmatrix ypred = getYpredLastMatrix();
			ypred.beginCalculations();

			int k = ypred.getK();
			int n = ypred.getN();

			int nb_classes = k;

			boolean sqModel = model.isUseDcrit();
			double dcritX = model.getDcritX();

			DenseVector dd = null;
			if (sqModel && getDModX() != null)
			{
				dd = getDModX().getLastRM();
			}

			double[][] results = new double[5][nb_classes];

			// mean, min, max, count, sd

			for (int j = 0; j < nb_classes; j++)
			{
				// The min and max start values are the int limits rather than the double limits. A
				// prediction beyond plus or minus 2^31 - 1 would never replace them.
				results[MIN][j] = Integer.MAX_VALUE;
				results[MAX][j] = -Integer.MAX_VALUE;
			}

			for (int i = 0; i < n; i++)
			{
				// When the DModX limit is used, observations at or above dcritX are left out of
				// every statistic.
				if (dd == null || dd.get(i) < dcritX)
				{
					for (int j = 0; j < nb_classes; j++)
					{
						double value = ypred.getValue(i, j);
						results[MEAN][j] += value;
						if (results[MIN][j] > value)
						{
							results[MIN][j] = value;
						}

						if (results[MAX][j] < value)
						{
							results[MAX][j] = value;
						}

						results[COUNT][j]++;
					}
				}
			}

			for (int j = 0; j < nb_classes; j++)
			{
				if (results[COUNT][j] > 0)
				{
					results[MEAN][j] /= results[COUNT][j];
				}
			}

			for (int i = 0; i < n; i++)
			{
				if (dd == null || dd.get(i) < dcritX)
				{
					for (int j = 0; j < nb_classes; j++)
					{
						double value = ypred.getValue(i, j);
						value -= results[MEAN][j];
						results[SD][j] += value * value;
					}
				}
			}

			for (int j = 0; j < nb_classes; j++)
			{
				if (results[COUNT][j] > 0)
				{
					// SD uses n - 1, so a class with a single counted observation gets 0/0, which
					// is NaN.
					results[SD][j] = Math.sqrt(results[SD][j] / (results[COUNT][j] - 1));
				}
			}
			ypred.endCalculations();

			// The result has 5 rows, in the order mean, min, max, count, sd, and one column per Y
			// column.
			return new MVmatrix(results, 3, results.length);
		}
		else if (command.equalsIgnoreCase("classification")) //$NON-NLS-1$
		{
			AbstractDataInfo dataInfo = dataSet.getObsDataInfo();
			PredictionClasses predictionClasses = (PredictionClasses) dataInfo.getGroupColumnByType(11);
			if (predictionClasses == null)
			{
				throw new RuntimeException("Classification is not available"); //$NON-NLS-1$
			}

			String name = "Pred. " + model.toString(); //$NON-NLS-1$

			InnerColumnClass predictionClass = predictionClasses.getPredictionClass(model, name);

			InnerColumnBoolean refColumn = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(1);
			ClassTypes classTypes = predictionClass.getObject();
			int unknownNr = -1;

			for (int i = 0; i < classTypes.size(); i++)
			{
				String name2 = classTypes.getTypeDescription(i);
				if (name2.equals("-")) //$NON-NLS-1$
				{
					unknownNr = i;
					break;
				}
			}

			int unknownFound = 0;

			int[] classProb = new int[classTypes.size()];

			int numPlot = 0;
			int n = predictionClass.getSize();
			for (int i = 0; i < n; i++)
			{
				if (refColumn.getValueBool(i)) // value to use in plot
				{
					short classNr = predictionClass.getValueShort(i);
					// numPlot counts the distinct classes that occur among the rows marked in the
					// reference column.
					if (classProb[classNr] == 0)
					{
						numPlot++;
						if (classNr == unknownNr)
							unknownFound = 1;
					}
					classProb[classNr]++;
				}
			}

			// The unknown class is always shown, so one slot is added for it when no row was
			// assigned to it.
			if (unknownFound == 0)
				numPlot++;

			List colorTransforms = Plot_GUI.getColorScales();
			PlotContinuousColor plotContinousColors = new PlotContinuousColor("Classification"); //$NON-NLS-1$
			colorTransforms.remove(plotContinousColors);
			colorTransforms.add(plotContinousColors);

			// create a new classification matrix if we don't have one
			String name2 = "Classification"; //$NON-NLS-1$
			MVmatrix yPred = (MVmatrix) getMatrixByName(name2);
			if (yPred != null)
			{
				yPred.resize(1, numPlot);
			}
			else
			{
				yPred = new MVmatrix(1, numPlot, name2);
			}

			yPred.setRowType(16);
			yPred.setColumnType(16);

			Description desc = new Description(1);
			desc.addColumn("Number"); //$NON-NLS-1$
			desc.setValue(0, 0, "Number"); //$NON-NLS-1$
			yPred.setRowDescription(desc);

			desc = new Description(numPlot);
			desc.addColumn("Class"); //$NON-NLS-1$
			yPred.setColumnDescription(desc);

			// Colour the classes by frequency, most common first, leaving the
			// unknown class as it is
			int cntC = 1;
			int[] classProbCopy = classProb.clone(); // get a copy to modify
			// Classes are coloured in order of falling frequency, with palette index starting at
			// 1. The unknown class keeps its colour but still uses up a rank. Ties go to the
			// lowest index.
			for (int i = 0; i < classProbCopy.length; i++)
			{
				int max = 0;
				int maxId = 0;
				for (int j = 0; j < classProbCopy.length; j++)
				{
					if (classProbCopy[j] > max)
					{
						max = classProbCopy[j];
						maxId = j;
					}
				}

				if (max <= 0)
					break;

				if (maxId != unknownNr)
					classTypes.getClassSettings(maxId).setColor(PerfectSpread.generateColor(cntC++));

				// set the count to 0 in the copy (otherwise max will not change
				// and the same class will be handled again)
				classProbCopy[maxId] = 0;
			}
			int n2 = 0;
			for (int i = 0; i < classProb.length; i++)
			{
				ClassSettings classSetting = classTypes.getClassSettings(i);
				// The unknown class '-' is listed even with a count of 0, which matches the extra
				// slot reserved in numPlot.
				if (classProb[i] > 0 || classSetting.getName().equals("-")) //$NON-NLS-1$
				{
					plotContinousColors.addColor(classSetting.getColor());
					String colorname = classSetting.getName();
					if (i == unknownNr)
						colorname = "Ok\u00e4nd"; //$NON-NLS-1$
					desc.setValue(n2, 0, colorname);
					yPred.setValue(0, n2++, classProb[i]);
				}
			}

			addTreeNode(yPred);
			return yPred;
		}
		else if (command.equalsIgnoreCase("classification_column")) //$NON-NLS-1$
		{
			AbstractDataInfo dataInfo = dataSet.getObsDataInfo();
			PredictionClasses predictionClasses = (PredictionClasses) dataInfo.getGroupColumnByType(11);
			if (predictionClasses != null)
			{
				String name = "Pred. " + model.toString(); //$NON-NLS-1$

				InnerColumnClass predictionClass = predictionClasses.getPredictionClass(model, name);
				return predictionClass;
			}
			return null;
		}
		else
		{
			return super.get(command);
		}
	}

	@Override
	public ModelMatrix getDModX()
	{
		return getPredMR(1);
	}

	@Override
	public ModelMatrix getHotellingT2()
	{
		return getPredMR(6);
	}

	@Override
	public PLSpredictions getPredictions()
	{
		return pred;
	}

	@Override
	public byte getTreeType()
	{
		return 3;
	}

	/**
	 * Returns the X-matrix used for prediction.
	 * 
	 * @return the X-matrix
	 */
	@Override
	public AbstractMVmatrix getXMatrix()
	{
		return predX;
	}

	/**
	 * Returns the Y-matrix used for prediction.
	 * 
	 * @return the Y-matrix
	 */
	@Override
	public AbstractMVmatrix getYMatrix()
	{
		return predY;
	}

	public AbstractMVmatrix getYpredLastMatrix()
	{
		if (pred == null)
		{
			return null;
		}
		MatrixContainer ypred = pred.getYpred();

		if (ypred == null)
		{
			return null;
		}

		return (MVmatrix) ypred.getLastAbstractMatrix();
	}

	public boolean isPlsDaModel()
	{
		return model instanceof PLSDAModel;
	}

	public boolean isScaled()
	{
		return scaled;
	}

	/**
	 * Saves the PLS prediction node to a storage , calls the super class for
	 * common saving.
	 * 
	 * @param stream
	 *            the destination to write to
	 * @throws IOException
	 *             if saving fails
	 * 
	 * @see AnalysPredictionNode#SavePropertyLocal
	 */
	@Override
	public void SavePropertyLocal(RandomOutputStream stream) throws IOException
	{
		super.SavePropertyLocal(stream);
		stream.writePropertyNode("xTe", predX); //$NON-NLS-1$ 
		stream.writePropertyNode("yTe", predY); //$NON-NLS-1$ 
		stream.writePropertyNode("yTeOrig", yTeOrig); //$NON-NLS-1$ 
		stream.writePropertyNode("ssxp_var_orig", ssxp_var_orig); //$NON-NLS-1$ 
		stream.writePropertyNode("ssyp_var_orig", ssyp_var_orig); //$NON-NLS-1$ 
		stream.writePropertyBoolean("scaled", scaled); //$NON-NLS-1$
		pred.Save(stream);
	}

	@Override
	protected AbstractMDAResults calcOnePrediction(ProgressManager pb)
	{
		beginCalculations();

		AbstractMDAResults results = (AbstractMDAResults) model.getResults();
		int round = pred.getRound();

		// get this round's model vectors
		DenseVector rmWeights = results.getMR()[3].getRM(round);
		DenseVector rmXLoad = results.getMR()[1].getRM(round);
		DenseVector rmYLoad = results.getMR()[2].getRM(round);

		// The inner product of this round's X loading and weight is the normaliser for the scores.
		// Zero is turned into NaN, so the scores become NaN instead of infinite.
		double ooNormsX = rmXLoad.dot(rmWeights);
		if (Double.compare(ooNormsX, .0) == 0)
		{
			ooNormsX = Double.NaN;
		}

		// get xScores
		DenseVector scaledWeights = rmWeights.copy();
		scaledWeights.scale(1 / ooNormsX);
		DenseVector xScores = predX.times(scaledWeights);

		// handle missing variables
		if (predX.hasMissing())
		{
			AbstractMDAModel.nipalsRowMv(predX, scaledWeights, xScores);
		}

		// calculate prediction of Y from this and all earlier components
		DenseMatrix yProjected = MatrixExtensions.timesTransposeOf(xScores, rmYLoad);
		// Ypred is cumulative. The current component's contribution is added to those of all
		// earlier rounds, taken from the stored prediction scores, so round r predicts Y from r +
		// 1 components.
		for (int i = pred.getRound() - 1; i >= 0; i--)
		{
			// predMR[0] must already hold the score rows of rounds 0 to round - 1. This only works
			// if rounds are added and removed strictly in order.
			yProjected.add(MatrixExtensions.timesTransposeOf(predMR[0].getRM(i), results.getMR()[2].getRM(i)));
		}

		// Inverse Scale / Remove preprocessed dimensions
		int[] krefY = yTeOrig.getKref();
		if (krefY == null)
		{
			krefY = new int[yProjected.numColumns()];
			for (int i = 0; i < krefY.length; i++)
			{
				krefY[i] = i;
			}
		}
		// The last flag tells the reverse transformation whether Ypred already holds a matrix,
		// meaning this is not the first round.
		model.reverseTransformationsY(yProjected, krefY, pred.Ypred.getLastMatrix() != null);

		PLSModel plsModel = (PLSModel) model;
		boolean isConcentration = plsModel.isConcentration();
		double[] sf = plsModel.getScalefactor();
		double[] offset = plsModel.getOffset();

		// Scale factors and offsets are applied only to concentration models, and only after the
		// reverse transformations, so they act in the original Y units. Each column i becomes
		// value * sf[i] + offset[i].
		if (isConcentration && sf != null)
		{
			int numColumns = yProjected.numColumns();
			int numRows = yProjected.numRows();

			for (int i = 0; i < numColumns; i++)
			{
				for (int j = 0; j < numRows; j++)
				{
					double value = yProjected.get(j, i);
					if (sf != null)
					{
						value *= sf[i];
					}

					if (offset != null)
					{
						value += offset[i];

					}
					yProjected.set(j, i, value);
				}
			}
			scaled = sf != null;
		}
		else
		{
			scaled = false;
		}

		pred.Ypred.addMatrix(yProjected);

		// remove this component from the residuals
		MatrixExtensions.minusEqualsTimesTransposeOf(predX, xScores, rmXLoad);
		if (predY != null)
		{
			MatrixExtensions.minusEqualsTimesTransposeOf(predY, xScores, rmYLoad);
		}

		// store prediction results
		predMR[0].addRow(xScores);

		// Calculate DModX, if necessary
		if (calcDModXY && (!optimize || round == results.getRound() - 1))
		{
			ModelMatrix scalingMr = results.getMR(20);
			double scalar = 1.0;
			if (scalingMr != null)
				scalar = scalingMr.getScalar(round);
			// Get DModX
			predMR[1].addRow(model.predictDModXY(predX, round + 1, scalar));

			// Get DModY
			if (predY != null)
			{
				scalingMr = results.getMR(21);
				scalar = 1.0;
				if (scalingMr != null)
					scalar = scalingMr.getScalar(round);

				// Passing 0 as the component count makes the Y distance use the residuals as they
				// stand.
				predMR[2].addRow(model.predictDModXY(predY, 0, scalar));
			}

			model.calculateHotellingT2(predMR[6], predMR[0], model.getResults().getMatrix(15));
		}

		predMR[1].setVisibleInTree(calcDModXY);
		predMR[2].setVisibleInTree(calcDModXY);

		// Update info matrices if we have a (valid) predY
		if (yTeOrig.getMatrixSize() > 0)
		{

			if (ssxp_var_orig != null)
			{
				MVmatrix ssxVar = predX.SumSQ();
				// R2 per variable is (SS_orig - SS_residual) / SS_orig, element by element.
				// Example: an original SS of 10 and a residual of 2 give 0.8.
				predMR[8].addRow(new DenseVector(MatrixExtensions.arrayRightDivide(ssxp_var_orig.minus(ssxVar),
						ssxp_var_orig.getDoubleMatrix()).getData(), false));
			}

			if (ssyp_var_orig != null)
			{
				MVmatrix ssyVar = predY.SumSQ();
				predMR[9].addRow(new DenseVector(MatrixExtensions.arrayRightDivide(ssyp_var_orig.minus(ssyVar),
						ssyp_var_orig.getDoubleMatrix()).getData(), false));
			}

			DenseMatrix yPredRes = new DenseMatrix(yProjected);
			if (yTeOrig.getMatrixSize() > 0)
			{
				yPredRes.add(-1, yTeOrig.getMatrix());
			}

			MVmatrix rmssep = new MVmatrix(yTeOrig.getK(), 1);
			MVmatrix yTeOrigSD = yTeOrig.getVariableStandardDeviation(pb, null);
			MVmatrix RPD = new MVmatrix(yTeOrig.getK(), 1);
			MVmatrix sep = new MVmatrix(yTeOrig.getK(), 1);
			MVmatrix bias = new MVmatrix(yTeOrig.getK(), 1);
			for (int j = 0; j < yTeOrig.getK(); j++)
			{
				double sum = 0.0;
				double count = 0.0;
				for (int i = 0; i < yTeOrig.getN(); i++)
				{
					if (!yTeOrig.isMissing(i, j))
					{
						sum += yPredRes.get(i, j);
						count += 1.0;
					}
				}
				// Missing reference values are skipped; a column where every value is missing has
				// count 0, and its bias becomes NaN.
				double mean = sum / count;
				bias.setValue(j, 0, mean);

				double sumSq = 0;
				for (int i = 0; i < yTeOrig.getN(); i++)
				{
					if (!yTeOrig.isMissing(i, j))
					{
						double diff = yPredRes.get(i, j) - mean;
						sumSq += diff * diff;
					}
				}

				// SEP uses count - 1, so a column with a single non-missing reference value gives
				// 0/0 and stores NaN.
				sep.setValue(j, 0, Math.sqrt(sumSq / (count - 1)));

				// RMSEP is built from the bias and the spread: sqrt(sumSq/count + mean^2) equals
				// the root mean square of the residuals. Example: residuals 1 and 3 give mean 2,
				// sumSq 2, so sqrt(2/2 + 4) = sqrt(5), the same as sqrt((1 + 9) / 2).
				double value = Math.sqrt(sumSq / count + mean * mean);
				rmssep.setValue(j, 0, value);
				// RPD is left unset when RMSEP is zero, so a perfect prediction never divides by
				// zero here.
				if (value > 0)
				{
					RPD.setValue(j, 0, yTeOrigSD.getValue(j, 0) / value);
				}
			}

			predMR[3].addRow(new DenseVector(rmssep.getDoubleMatrix().getData(), false));
			predMR[4].addRow(new DenseVector(sep.getDoubleMatrix().getData(), false));
			predMR[5].addRow(new DenseVector(bias.getDoubleMatrix().getData(), false));
			if (predMR[7] != null)
			{
				predMR[7].addRow(new DenseVector(RPD.getDoubleMatrix().getData(), false));
			}
		}

		predMR[3].setVisibleInTree(yTeOrig.getMatrixSize() > 0);
		predMR[4].setVisibleInTree(yTeOrig.getMatrixSize() > 0);
		predMR[5].setVisibleInTree(yTeOrig.getMatrixSize() > 0);
		if (predMR[7] != null)
		{
			predMR[7].setVisibleInTree(yTeOrig.getMatrixSize() > 0);
		}
		if (predMR[8] != null)
		{
			predMR[8].setVisibleInTree(yTeOrig.getMatrixSize() > 0);
			// R2XP_var_cum is always hidden here; this second call overrides the one above it.
			predMR[8].setVisibleInTree(false);
		}
		if (predMR[9] != null)
		{
			predMR[9].setVisibleInTree(yTeOrig.getMatrixSize() > 0);
		}

		pred.IncRound();

		endCalculations();
		return pred;
	}

	@Override
	protected void removeOnePrediction() throws Exception
	{
		beginCalculations();

		AbstractMDAResults results = (AbstractMDAResults) model.getResults();
		// This undoes one calcOnePrediction step. It adds the last score times the last loadings
		// back into the residuals, then drops that round's rows. It relies on the model's last
		// loadings belonging to the last predicted round.
		DenseVector scores = predMR[0].getLastRM();
		DenseVector loadingsX = results.getMR()[1].getLastRM();
		DenseVector loadingsY = results.getMR()[2].getLastRM();

		// add the last component back to the residuals
		predX.plusEqualsMV(MatrixExtensions.timesTransposeOf(scores, loadingsX));
		if (predY != null)
		{
			predY.plusEqualsMV(MatrixExtensions.timesTransposeOf(scores, loadingsY));
		}

		// drop the last component's results
		pred.removeLastRow();

		endCalculations();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void resetPrediction()
	{
		checkDimensions();

		AbstractDataMatrix predictionMatrixX = getDataSetMatrixToPredictInX(); // Use
		// the
		// current
		// X-data
		AbstractDataMatrix predictionMatrixY = getDataSetMatrixToPredictInY(); // Use
		// the
		// current
		// Y-data

		AbstractMVmatrix oldYTeOrig = yTeOrig;

		predX = predictionMatrixX.subMatrix(predX, null, null, IniManager.getPredictionDataType());
		// Reference Y is only kept when predicting the training data of a local, unreduced model.
		// In every other case predY and yTeOrig are empty 0x0 matrices, and the statistics that
		// need reference values are skipped.
		if ((dataSet.isExternal() || model.isReduced() || model.isExternal()) || !equalDataSet())
		{
			predY = new MVmatrix(0, 0, "none"); //$NON-NLS-1$ 
		}
		else
		{
			predY = predictionMatrixY.subMatrix(predY, null, model.getYindx(), IniManager.getPredictionDataType());
		}

		if (yTeOrig != null && yTeOrig.getMatrixSize() == 0)
		{
			yTeOrig = null;
		}
		// Reserve result matrix if test is equal to training & not reduced
		if ((dataSet.isExternal() || model.isReduced() || model.isExternal()) || !equalDataSet())
		{
			yTeOrig = new MVmatrix(0, 0, "none"); //$NON-NLS-1$ 
		}
		else
		{
			yTeOrig = predictionMatrixY.subMatrix(yTeOrig, null, model.getYindx(), IniManager.getPredictionDataType());
		}

		predX.beginCalculations();
		predY.beginCalculations();
		yTeOrig.beginCalculations();

		if (yTeOrig.getMatrixSize() > 0)
		{
			double stdVal = 0;
			double tmpVal = 0;
			double sum;

			int matrixSize = yTeOrig.getMatrixSize();
			sum = 0;
			for (int j = 0; j < yTeOrig.getK(); j++)
			{
				for (int i = 0; i < yTeOrig.getN(); i++)
				{
					tmpVal = yTeOrig.getValue(i, j);
					sum += tmpVal;
				}
			}

			double mean = sum / matrixSize;

			for (int j = 0; j < yTeOrig.getK(); j++)
			{
				for (int i = 0; i < yTeOrig.getN(); i++)
				{
					tmpVal = yTeOrig.getValue(i, j);
					sum = tmpVal - mean;
					stdVal += sum * sum;
				}
			}

			// A square root is never negative, so this branch never replaces yTeOrig. The mean and
			// sd computed above have no other effect.
			double sd = Math.sqrt(stdVal / (matrixSize - 1));
			if (sd < .0)
			{
				yTeOrig = new MVmatrix(0, 0, "yTeOrig"); //$NON-NLS-1$ 
			}
		}

		// The tree node is swapped only when subMatrix returned a different object than before.
		if (oldYTeOrig != yTeOrig)
		{
			replaceNode(oldYTeOrig, yTeOrig);
		}

		yTeOrig.setVisibleInTree(false);

		// Fill in the X columns that come from PCA sub models with their
		// predicted scores

		Case dataSetCase = dataSet.getCase();
		for (int i = 0; i < dataSetCase.getNrOfSubModels(); i++)
		{
			ModelWrapper subModelWrapper = dataSetCase.getSubModelAt(i);

			int startIndex = subModelWrapper.getStartIndex();
			int endIndex = subModelWrapper.getEndIndex();

			PCAModel pcaModel = (PCAModel) subModelWrapper.getModelInterface();

			for (int j = 0; j < pcaModel.getTreeNodeCount(); j++)
			{
				DataTreeInterface treeNode = pcaModel.getTreeNodeAt(j);
				if (treeNode.isNode())
				{
					PCApredictionNode pcaPredictionNode = (PCApredictionNode) treeNode;
					ModelMatrix predictionScores = pcaPredictionNode.getPredictions().getMR()[0];
					// We have a matching model
					if (predictionScores != null)
					{
						int[] xKref = predX.getNref();
						// Rows startIndex to endIndex - 1 of this sub model line up with PCA
						// prediction rows counted from 0. A row with a negative original index was
						// not predicted, so it is skipped.
						for (int row = startIndex, predRow = 0; row < endIndex; row++, predRow++)
						{
							int rowKref = predX.getKrefOrig(row);

							// Row was not found and therefore not predicted in
							// PCA
							if (rowKref < 0)
								continue;

							for (int col = 0; col < predX.getN(); col++)
							{
								int colKref = predictionScores.getKrefOrig(xKref[col]);
								if (colKref >= 0)
								{
									predX.setValue(col, rowKref, predictionScores.getValue(predRow, colKref),
											predictionScores.isMissing(predRow, colKref));
								}
								else
								// Column not found in predictable PCA
								{
									// X columns that have no match in the PCA scores are set to 0
									// and marked as missing.
									predX.setValue(col, rowKref, .0, true);
								}
							}
						}
					}
				}
			}

		}

		// Tranform all data and replace previous test-data
		model.applyTransformationX(predX);
		model.applyTransformationY(predY);

		// The sums of squares of the transformed data before any deflation are the baseline for
		// the R2 rows of each round.
		ssxp_var_orig = predX.SumSQ(ssxp_var_orig);
		addHiddenNode(ssxp_var_orig);
		if (predY != null)
		{
			ssyp_var_orig = predY.SumSQ(ssyp_var_orig);
			addHiddenNode(ssyp_var_orig);
		}

		// Reset predictions
		if (pred != null)
		{
			pred.resetResults(this, predX, predY);
		}

		predX.endCalculations();
		predY.endCalculations();
		yTeOrig.endCalculations();
	}

	private AbstractDataMatrix getCMatrix()
	{
		return ((AbstractMDAResults) model.getResults()).getMR()[2];
	}

	/**
	 * The original sums of squares are kept as hidden child nodes, so they are saved with this
	 * node and found again on load.
	 */
	private void addHiddenNode(MVmatrix matrix)
	{
		if (indexOfTreeNode(matrix) < 0)
		{
			matrix.setVisibleInTree(false);
			addTreeNode(matrix);
		}
	}

}
