/*
 * Turns models built in the analysis tool into setups for the runtime engine: each RtModel holds a
 * forward list of preprocessing modules and a list of scoring and outlier modules, and PLS models
 * also get a reverse list built from the Y centering and UV-scaling transforms. Constructors load
 * models from a file, wrap given models, or pick a path from an analyse's model method, and all of
 * them end in addModels or addModel. addModels records the variable count, index and names first,
 * then dispatches on the model name, or builds a tree of PLS models when several are loaded.
 * Static helpers read named matrices from a model and compute the PLS coefficient matrix.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jblas.FloatMatrix;
import org.jblas.Solve;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.ObjectHolder;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.cr.ContinuumRemovalTransform;
import se.telsatia.map.datasetcontainer.transform.derivative.Derivative;
import se.telsatia.map.datasetcontainer.transform.savitzky.Savitzky;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.output.OutputClass;

public class EvinceModelParameters extends RtModelParameters {

	/**
	 * Selects which residual matrix addModules reads (Xres for Forward, Yres for Reverse) and
	 * whether createModule appends or inserts each module.
	 */
	public enum Type {
		Forward,
		Reverse
	}

	/**
	 * Uses an empty progress manager in place of one supplied by the caller.
	 */
	public EvinceModelParameters(File breezeFile) {
		this(BreezeProgressManager.createEmpty(), breezeFile);
	}

	public EvinceModelParameters(BreezeProgressManager pManager, File breezeFile) {
		// Loads the models stored at the file's absolute path and passes the list on; an empty
		// list makes addModels throw.
		this(EvinceScriptCommands.loadModelList(pManager, breezeFile.getAbsolutePath()));
	}

	/**
	 * Wraps the single model so that it takes the single-model branch of addModels.
	 */
	public EvinceModelParameters(AbstractModel model) {
		this(Collections.singletonList(model));
	}

	/**
	 * The object method is checked before the model method, so a MembersSetting wins over any
	 * model method. An analyse that matches no branch and is not an Analyse adds no model.
	 * Branches that cast pManager need it to be a BreezeProgressManager, and analyse to be an
	 * Analyse, or the cast throws.
	 */
	public EvinceModelParameters(BreezeProgress pManager, Workflow workflow, BasicAnalyse analyse) {
		BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
		if (analyse.getObjectMethod() instanceof MembersSetting) {
			addModel(((MembersSetting) analyse.getObjectMethod()).createRtModel(workflow, true));
		} else if (modelMethod == BasicAnalyse.ModelMethod.ClassificationUsgs || 
			modelMethod == BasicAnalyse.ModelMethod.QuantificationExpression ||
			modelMethod == BasicAnalyse.ModelMethod.ClassificationExpression ||
			modelMethod == BasicAnalyse.ModelMethod.QuantificationSaturation ||
			modelMethod == BasicAnalyse.ModelMethod.QuantificationMwl ||
			modelMethod == BasicAnalyse.ModelMethod.ClassificationObject ||
			modelMethod == BasicAnalyse.ModelMethod.QuantificationPca ||
			modelMethod == BasicAnalyse.ModelMethod.ClassificationCluster ||
			modelMethod == BasicAnalyse.ModelMethod.ClassificationRgb ||
			modelMethod == BasicAnalyse.ModelMethod.ClassificationDataSlicing) {
			// These methods build their own model parameters, so only the model they produce is
			// taken.
			addModel(analyse.getModelParameters(pManager, workflow).getModel());
		} else if (modelMethod == BasicAnalyse.ModelMethod.ClassificationCurveSeparation) {
			List<AbstractModel> models = ((Analyse) analyse).getModels(((BreezeProgressManager) pManager));
			// Only the first model of the analyse feeds the curve separation model; an empty model
			// list makes get(0) throw.
			addModel(new CurveSeparationModel(pManager, (Analyse) analyse, models.get(0)).createRtModel());
		} else if (modelMethod == BasicAnalyse.ModelMethod.ClassificationRuntime || modelMethod == BasicAnalyse.ModelMethod.QuantificationRuntime ||
			modelMethod == BasicAnalyse.ModelMethod.ClassificationANN ||
			modelMethod == BasicAnalyse.ModelMethod.SampleRuntime) {
			Analyse analyseWithModels = (Analyse) analyse;
			List<AbstractModel> models = analyseWithModels.getModels(((BreezeProgressManager) pManager));
			AbstractModel model = models.get(0);
			// The minimum score defaults to the model's low cutoff; SampleRuntime replaces it
			// below with the model's Dcrit X value.
			double minimumScoreValue = model.getCutOffLow();
			File modelFile;
			// ANN reads the analyse's model data file; the other runtime methods read its ONNX
			// file.
			if (modelMethod == BasicAnalyse.ModelMethod.ClassificationANN) {
				modelFile = analyseWithModels.getModelDataFile();
			} else {
				modelFile = analyseWithModels.getOnnxFile();
				if (modelMethod == BasicAnalyse.ModelMethod.SampleRuntime) {
					minimumScoreValue = model.getDcritX();
				}
			}
			// When the workflow has a confidence node, a confidence property factor is added, but
			// only if the list is empty. Without such a node, ClassificationRuntime clears all
			// property factors.
			DescriptorTreeNode storeConfidenceNode = getStoreConfidenceNode(workflow, analyse);
			if (storeConfidenceNode != null) {
				if (analyse.getPropertyFactors().size() == 0) {
					analyse.getPropertyFactors().add(PropertyFactor.createConfidence());
				}
			} else if (modelMethod == BasicAnalyse.ModelMethod.ClassificationRuntime){
				analyse.getPropertyFactors().clear();
			}
			// Variable info and the forward preprocessing modules come from the first loaded model
			// and are set on the runtime model before it is added.
			RtModel rtModel = AbstractRuntimeModel.createRtModel(analyse, modelFile, minimumScoreValue, storeConfidenceNode != null);
			setVariableInfo(model);
			addModules(model, rtModel.getForward(), Type.Forward);
			addModel(rtModel);
		} else if (analyse instanceof Analyse) {
			// Confidence is refused for these models: the node's uid is stored on the workflow
			// before the message exception is thrown.
			DescriptorTreeNode storeConfidenceNode = getStoreConfidenceNode(workflow, analyse);
			if (storeConfidenceNode != null) {
				workflow.functionErrorId = storeConfidenceNode.getUid();
				throw new ErrorHandler.InformationMessageException("Confidence is only available for ML models");
			}
			addModels(((Analyse) analyse).getModels((BreezeProgressManager) pManager));
		}
	}

	/**
	 * Walks every function in the workflow's analyse tree and keeps a
	 * PlsPredClassificationDescriptor sitting at a DescriptorTreeNode of index 1 whose analyse has
	 * the same uid. If several match, the last one visited wins; null means none matched. The
	 * holder is needed because the lambda cannot assign a local variable.
	 */
	public static DescriptorTreeNode getStoreConfidenceNode(Workflow workflow, BasicAnalyse analyse) {
		final ObjectHolder<DescriptorTreeNode> holder = new ObjectHolder<>(null);
		workflow.getAnalyseTree().forEveryFunction((node, function) -> {
			if (function instanceof PlsPredClassificationDescriptor && node instanceof DescriptorTreeNode && ((DescriptorTreeNode) node).getIndex() == 1) {
				BasicAnalyse functionAnalyse = function.getAnalyse();
				if (functionAnalyse != null && functionAnalyse.getUid().equals(analyse.getUid())) {
					holder.set((DescriptorTreeNode) node);
				}
			}
		});
		return holder.getValue();
	}

	public EvinceModelParameters(List<AbstractModel> model) {
		addModels(model);
	}

	/**
	 * Throws on an empty list. With several models, the first is the root of a PLS tree; with one,
	 * the name picks the build: PCA, PLS or PLS-DA, or SIMCA, which adds one PCA setup per child
	 * model with Dcrit forced on. Any other name adds nothing, though the variable info is still
	 * set.
	 */
	private void addModels(List<AbstractModel> models) {
		if (models.isEmpty()) {
			throw new RuntimeException("No models");
		} else {
			AbstractModel model = models.get(0);
			setVariableInfo(model);
			if (models.size() > 1) {
				addModel(parseModels(getRootModel(models), models, null));
			} else {
				String modelName = model.getModelName();
				if (modelName.equals("PCA")) {
					addModel(addPCA(model, false));
				} else if (modelName.equals("PLS") || (modelName.equals("PLS-DA"))) {
					addModel(addPLS(model));
				} else if (modelName.equals("SIMCA")) {
					for (AbstractModel submodel : getModels(model)) {
						addModel(addPCA(submodel, true));
					}
				}
			}
		}
	}

	/**
	 * Variable info comes from the model passed in, which addModels takes as the first model, the
	 * same one parseModels treats as the root.
	 */
	private void setVariableInfo(AbstractModel model) {
		setVariableCount(model.getDatatypeNIRCount());
		setVariableIndex(model.createIncludedIndexArray());
		setVariableNames(model.createIncDescriptionArray());
	}

	private AbstractModel getRootModel(List<AbstractModel> models) {
		return models.get(0);
	}

	/**
	 * Builds a PLS setup for this model, then recursively attaches, in class order, every loaded
	 * model that names it as its replace model; factor is passed down unchanged.
	 */
	private RtModel parseModels(AbstractModel model, List<AbstractModel> loadedModels, CategoryFactor factor) {
		RtModel rtModel = addPLS(model);
		for (AbstractModel subModel : getSortedSubModels(model, loadedModels)) {
			RtModel rtSubModel = parseModels(subModel, loadedModels, factor);
			rtModel.add(rtSubModel);
		}
		return rtModel;
	}

	/**
	 * Collects the loaded models whose replace model equals this one and sorts them by the
	 * position of their replace class name in this model's class types. For classes [A, B, C],
	 * children replacing C and A come out as A (0) then C (2).
	 */
	private List<AbstractModel> getSortedSubModels(AbstractModel model, List<AbstractModel> loadedModels) {
		List<AbstractModel> subModels = new ArrayList<>();
		for (AbstractModel cm : loadedModels) {
			if (model.equals(cm.getReplaceModel())) {
				subModels.add(cm);
			}
		}
		subModels.sort((o1, o2) -> Integer.compare(getReplaceIndex(model, o1), getReplaceIndex(model, o2)));
		return subModels;
	}

	/**
	 * Looks up the class types of the model's own class and returns the position of the
	 * sub-model's replace class name among them.
	 */
	private int getReplaceIndex(AbstractModel model, AbstractModel subModel) {
		ClassTypes types = model.getClassByName(model.getClassName()).getObject();
		return types.getTypeDescriptionIndex(subModel.getReplaceClassName());
	}

	/**
	 * forceDcrit is set for SIMCA submodels, so their DmodX and Dcrit modules are added even when
	 * the model has Dcrit turned off.
	 */
	private RtModel addPCA(AbstractModel model, boolean forceDcrit) {
		RtModel rtModel = new RtModel(model.getName());
		addModules(model, rtModel.getForward(), Type.Forward);
		addOutlier(model, rtModel.getModules(), "S0", forceDcrit);
		return rtModel;
	}

	private RtModel addPLS(AbstractModel model) {
		RtModel rtModel = new RtModel(model.getName());
		addModules(model, rtModel.getForward(), Type.Forward);
		
		// bprim is added only when the model has at least one component. The variables and the Y
		// min and max from the first output class node are always added.
		RtModuleSetup rtModelModule = new RtModuleSetup("Pls");
		if (model.getComponentsInt() > 0) {
			rtModelModule.add(new RtParameterMatrix("bprim", calculateBprim(model)));
		}
		rtModelModule.add(new RtParameterStringArray("variables", model.getVariableArray()));
		DataContainer outputContainer = model.getOutputContainer();
		OutputClass outputClass = ((OutputClass) outputContainer.getTreeNodeAt(0));
		rtModelModule.add(new RtParameterVector("min", outputClass.getYmin()));
		rtModelModule.add(new RtParameterVector("max", outputClass.getYmax()));
		rtModel.getModules().add(rtModelModule);

		// PLS-DA adds its low and high cutoffs, the class names and the replaced class name after
		// the Pls module.
		if (model.getModelName().equals("PLS-DA")) {
			RtModuleSetup rtPlsDaModule = new RtModuleSetup("PlsDA");
			rtPlsDaModule.add(new RtParameterScalar("cutofflow", model.getCutOffLow()));
			rtPlsDaModule.add(new RtParameterScalar("cutoffhigh", model.getCutOffHigh()));
			rtPlsDaModule.add(new RtParameterStringArray("classes", model.getClassNames()));
			rtPlsDaModule.add(new RtParameterString("class", model.getReplaceClassName()));
			rtModel.getModules().add(rtPlsDaModule);
		}

		// PLS takes the s0 matrix named S0X, while PCA takes the one named S0.
		addOutlier(model, rtModel.getModules(), "S0X", false);
		// Reverse modules come from the Yres transforms, and addModules keeps only center and UV
		// among them.
		addModules(model, rtModel.getReverse(), Type.Reverse);
		return rtModel;
	}

	private void addOutlier(AbstractModel model, RtModuleSetupList setupList, String s0, boolean forceDcrit) {
		// DmodX and Dcrit are added together when the model uses Dcrit or the caller forces it.
		// Only the W lookup is guarded, so an exception from it just leaves w out.
		if (model.isUseDcrit() || forceDcrit) {
			RtModuleSetup rtDmodXModule = new RtModuleSetup("DmodX");
			rtDmodXModule.add(new RtParameterMatrix("p", getModelData(model, "P")));
			try {
				rtDmodXModule.add(new RtParameterMatrix("w", getModelData(model, "W")));
			} catch (Exception e) { // Ignore exception if W does not exist
			}
			rtDmodXModule.add(new RtParameterMatrix("s0", getModelData(model, s0)));
			setupList.add(rtDmodXModule);

			RtModuleSetup rtDcritModule = new RtModuleSetup("Dcrit");
			rtDcritModule.add(new RtParameterScalar("dcrit", model.getDcritX()));
			setupList.add(rtDcritModule);
		}

		// Hotelling adds a Tpred module with P and the component count, followed by a Hotelling
		// module with R2X and the Hotelling T2 value.
		if (model.isUseHotelling()) {
			RtModuleSetup rtTpredModule = new RtModuleSetup("Tpred");
			rtTpredModule.add(new RtParameterMatrix("p", getModelData(model, "P")));
			rtTpredModule.add(new RtParameterScalar("components", model.getComponentsInt()));
			setupList.add(rtTpredModule);

			RtModuleSetup rtHotellingModule = new RtModuleSetup("Hotelling");
			rtHotellingModule.add(new RtParameterMatrix("r2x", getModelData(model.getR2X())));
			rtHotellingModule.add(new RtParameterScalar("hotellingt2", model.getHotellingt2()));
			setupList.add(rtHotellingModule);
		}
	}

	/**
	 * Computes the PLS regression coefficients B = W (P^T W)^+ C^T and returns them transposed;
	 * the pseudo-inverse still gives a result when P^T W is singular. With P and W of size
	 * variables × components and C of size responses × components, the result is responses ×
	 * variables.
	 */
	public static FloatMatrix calculateBprim(AbstractModel model) {
		// Gather data required for calculation
		FloatMatrix P = getModelData(model, "P");
		FloatMatrix W = getModelData(model, "W");
		FloatMatrix C = getModelData(model, "C");
		return W.mmul(Solve.pinv(P.transpose().mmul(W)).mmul(C.transpose())).transpose();
	}

	/**
	 * Casts the named entry to ModelMatrix, so a name that maps to another type throws
	 * ClassCastException.
	 */
	public static FloatMatrix getModelData(AbstractModel model, String name) {
		return getModelData((ModelMatrix) model.get(name));
	}

	public static FloatMatrix getModelData(ModelMatrix matrix) {
		return new FloatMatrix(matrix.getFloatData());
	}

	private static void addModules(AbstractModel model, RtModuleSetupList setupList, Type type) {
		// Tree order is kept: forward modules are appended in that order, while reverse ones go
		// through insert.
		AbstractDataMatrix residualMatrix = model.getMatrixByName(type.equals(Type.Reverse) ? "Yres" : "Xres"); // Get preprocessed vector
		for (int i = 0; i < residualMatrix.getTreeNodeCount(); i++) { // Iterate over transforms (ex: 0: Center, 1: Sav, 2: Deriv)
			if (residualMatrix.getTreeNodeAt(i) instanceof AbstractTransform) {
				AbstractTransform transform = (AbstractTransform)residualMatrix.getTreeNodeAt(i);
				if (transform.isTransformationEnabled()) { // Check whether this transform is enabled or not.
					String shortName = transform.getShortName();
					// Reverse keeps only center and UV, with no X-variable check.
					if (type.equals(Type.Reverse)) {
						if (shortName.equalsIgnoreCase("center") || shortName.equalsIgnoreCase("uv")) {
							createModule(setupList, transform.getIntermediateData(), shortName, type);
						}
					} else if (transformationImplicesToVariables(transform, model.getDataSet(), true)) {
						// These five use the transform's intermediate data as their vector;
						// derivative also records the type it used.
						if (shortName.equalsIgnoreCase("snv") || shortName.equalsIgnoreCase("center") || shortName.equalsIgnoreCase("uv") || shortName.equalsIgnoreCase("derivative") || shortName.equalsIgnoreCase("log")) {
							RtModuleSetup rtModule = createModule(setupList, transform.getIntermediateData(), shortName, type);
							if (shortName.equalsIgnoreCase("derivative")) {
								rtModule.add(new RtParameterScalar("type", ((Derivative) transform).getUsedType()));
							}
						}
						// Savitzky-Golay builds its own vector and records the left and right
						// widths and the version it used.
						if (shortName.equalsIgnoreCase("savitzky-golay")) {
							Savitzky savitzky = (Savitzky)transform;
							double[] vector = savitzky.createVector();
							RtModuleSetup rtModule = createModule(setupList, vector, shortName, type);
							rtModule.add(new RtParameterScalar("left", savitzky.getUsedLeft()));
							rtModule.add(new RtParameterScalar("right", savitzky.getUsedRight()));
							rtModule.add(new RtParameterScalar("version", savitzky.getUsedVersion()));
						}
						// Any other enabled short name produces no module.
						if (shortName.equalsIgnoreCase("continuumremoval")) {
							ContinuumRemovalTransform continuumRemoval = (ContinuumRemovalTransform)transform;
							double[] vector = continuumRemoval.getIntermediateData();
							RtModuleSetup rtModule = createModule(setupList, vector, shortName, type);
							rtModule.add(new RtParameterScalar("leftoffset", continuumRemoval.getLeftOffset()));
							rtModule.add(new RtParameterScalar("rightoffset", continuumRemoval.getRightOffset()));
						}
					}
				}
			}
		}
	}

	/**
	 * Without a data set, every transform counts. Otherwise the method returns true at the first
	 * variable where the primary boolean column equals isX and the transform's inner column is
	 * set. With flags [true, false], inner [false, true] and isX true, neither index matches, so
	 * the result is false.
	 */
	private static boolean transformationImplicesToVariables(AbstractTransform transform, DataSet dataSet, boolean isX) {
		if (dataSet != null) {
			VariablesInfo varDataInfo = dataSet.getVarDataInfo();
			InnerColumnBoolean xyColumn = (InnerColumnBoolean)varDataInfo.getPrimaryColumnByType(3);
			InnerColumnBoolean innerColumn = (InnerColumnBoolean)transform.getInnerColumn();
			for (int i = 0; i < xyColumn.getSize(); i++) {
				if (xyColumn.getValueBool(i) == isX && innerColumn.getValueBool(i)) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * A null vector leaves out the vector parameter. Forward modules go through add and Reverse
	 * ones through insert.
	 */
	private static RtModuleSetup createModule(RtModuleSetupList setupList, double[] vector, String shortName, Type type) {
		RtModuleSetup rtModule = new RtModuleSetup(shortName);
		if (vector != null) {
			rtModule.add(new RtParameterVector("vector", vector));
		}
		if (type.equals(Type.Forward)) {
			setupList.add(rtModule);
		} else {
			setupList.insert(rtModule);
		}
		return rtModule;
	}

	/**
	 * Returns only the direct children that are AbstractModel, in tree order; deeper descendants
	 * and other node types are skipped.
	 */
	public static List<AbstractModel> getModels(AbstractModel model) {
		List<AbstractModel> modelList = new ArrayList<>();
		for (int i = 0; i < model.getTreeNodeCount(); i++) {
			if (model.getTreeNodeAt(i) instanceof AbstractModel) {
				modelList.add((AbstractModel) model.getTreeNodeAt(i));
			}
		}
		return modelList;
	}
}
