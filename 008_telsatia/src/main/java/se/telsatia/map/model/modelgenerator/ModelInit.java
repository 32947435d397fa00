/*
 * Holds the settings for building a model: category names, single-Y and cross-validation choices,
 * group count, random seed and several calculation flags. The data tree it refers to is limited to
 * an AbstractModel or a DataSet, and getDataSet reduces either one to a DataSet. copyInitTo copies
 * the settings, and cloneCurrent builds a new init on the same data tree before copying into it.
 * dataContainer, windowVector, containerWindow, modelName and modelType are not copied, so a clone
 * starts with them unset.
 */
package se.telsatia.map.model.modelgenerator;

import java.io.IOException;
import java.util.Vector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelContainerWindow;

public class ModelInit extends AbstractInit {
	public String categoryName = null;
	public String yCategoryName = null;
	public boolean singleY = false;
	public byte crossvalidationType;
	/**
	 * Default group count of 7, copied as-is by copyInitTo.
	 */
	public int nr_groups = 7;
	public boolean calc_ci = false;
	public boolean typeisfull = false;
	public String cvCategoryName = null;
	public Long randomSeed = null;
	public boolean rethrowExceptions = false;

	private DataContainer dataContainer;
	private Vector windowVector;
	private AbstractModelContainerWindow containerWindow;
	private String modelName;
	private String modelType;
	private boolean equalsize = false;
	private InnerColumnClass icClass;

	private boolean confidenceInterval = true;

	public boolean removeZeroVariance = true;
	public boolean calcDmodx = true;

	public ModelInit(DataTreeInterface dataTree) {
		super("ModelInit", dataTree);
		// Routes the tree through this class's setDataTreeInterface, which accepts only an
		// AbstractModel or a DataSet.
		setDataTreeInterface(dataTree);
	}

	public ModelInit(RandomInputStream ris, MapProperty ver) throws IOException {
		// Reads state through the superclass stream constructor and never calls
		// setDataTreeInterface.
		super(ris, ver);
	}

	@Override
	public AbstractInit cloneCurrent() {
		ModelInit modelInit = new ModelInit(dataTreeInterface);
		copyInitTo(modelInit);

		return modelInit;
	}

	@Override
	public void copyInitTo(AbstractInit abInit) {
		super.copyInitTo(abInit);
		ModelInit modelInit = (ModelInit) abInit;
		modelInit.categoryName = categoryName;
		modelInit.yCategoryName = yCategoryName;
		modelInit.singleY = singleY;
		modelInit.crossvalidationType = crossvalidationType;
		modelInit.nr_groups = nr_groups;
		modelInit.calc_ci = calc_ci;
		modelInit.randomSeed = randomSeed;
		modelInit.typeisfull = typeisfull;
		modelInit.cvCategoryName = cvCategoryName;
		modelInit.confidenceInterval = confidenceInterval;
		modelInit.equalsize = equalsize;
		modelInit.icClass = icClass;
		modelInit.removeZeroVariance = removeZeroVariance;
		modelInit.calcDmodx = calcDmodx;
		modelInit.rethrowExceptions = rethrowExceptions;
	}

	/**
	 * Finds the class column named className in the data set behind the data tree. It first looks
	 * in the observation transformation node and uses the result when it is an InnerColumnClass.
	 * Otherwise it falls back to the prediction-classes group column. It returns null when the
	 * tree yields no data set.
	 */
	public InnerColumnClass getClassColumn(String className) {
		DataSet dataSet = null;
		if (dataTreeInterface instanceof DataSet)
			dataSet = (DataSet) dataTreeInterface;
		else if (dataTreeInterface instanceof AbstractModel)
			dataSet = ((AbstractModel) dataTreeInterface).getDataSet();
		if (dataSet != null) {
			AbstractDataInfo obsDataInfo = dataSet.getObsDataInfo();
			AbstractInnerColumn innerColumn = obsDataInfo.getTransformationNode().getInnerColumnByName(className);
			if (innerColumn instanceof InnerColumnClass)
				return (InnerColumnClass) innerColumn;
			else {
				PredictionClasses predClasses = (PredictionClasses) obsDataInfo
						.getGroupColumnByType(11);
				return predClasses.getPredictionClass(null, className);
			}
		}
		return null;
	}

	public AbstractModelContainerWindow getContainerWindow() {
		return containerWindow;
	}

	/**
	 * Gets the dataContainer attribute of the ModelInit object
	 * 
	 * @return The dataContainer value
	 */
	public DataContainer getDataContainer() {
		return dataContainer;
	}

	public DataSet getDataSet() {
		// A model resolves to its data set. Anything else is cast to DataSet, so a null tree gives
		// null.
		if (getDataTreeInterface() instanceof AbstractModel) {
			return ((AbstractModel) getDataTreeInterface()).getDataSet();
		} else {
			return (DataSet) getDataTreeInterface();
		}
	}

	/**
	 * Gets the data set container of the case the data set belongs to
	 * 
	 * @return The data set container, or null if there is none
	 */
	public DataContainer getDataSetContainer() {
		DataSet parentWindow = getDataSet();
		// Returns null when there is no data set or the data set has no case.
		if (parentWindow != null && parentWindow.getCase() != null) {
			return parentWindow.getCase().getDsContainer();
		}
		return null;
	}

	public InnerColumnClass getIcClass() {
		return icClass;
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelType() {
		return modelType;
	}

	public Vector getWindowVector() {
		return windowVector;
	}

	public boolean hasConfidenceInterval() {
		return confidenceInterval;
	}

	public boolean isEqualsize() {
		return equalsize;
	}

	/**
	 * Returns true if a category is set or a single Y is used
	 * 
	 * @return The modelContainer value
	 */
	public boolean isModelContainer() {
		// For example, a null categoryName with singleY false gives false, while setting either
		// one gives true.
		return categoryName != null || singleY;
	}

	public void setConfidenceInterval(boolean calcConfidenceInterval) {
		confidenceInterval = calcConfidenceInterval;
	}

	public void setContainerWindow(AbstractModelContainerWindow modelContainerWindow) {
		containerWindow = modelContainerWindow;
	}

	/**
	 * Sets the dataContainer attribute of the ModelInit object
	 * 
	 * @param modelContainer
	 *            The new dataContainer value
	 */
	public void setDataContainer(DataContainer modelContainer) {
		dataContainer = modelContainer;
	}

	/**
	 * Declared final so subclasses cannot widen the accepted types. Any other value, including
	 * null, is ignored and leaves the current tree unchanged.
	 */
	@Override
	public final void setDataTreeInterface(DataTreeInterface dataTree) {
		if (dataTree instanceof AbstractModel || dataTree instanceof DataSet)
			super.setDataTreeInterface(dataTree);
	}

	public void setEqualsize(boolean eqsize) {
		equalsize = eqsize;
	}

	public void setIcClass(InnerColumnClass icClass) {
		this.icClass = icClass;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public void setWindowVector(Vector windowVector) {
		this.windowVector = windowVector;
	}
}
