/*
 * Builds runtime model setups (RtModel objects with forward, main and reverse module lists) from
 * trained models and registers them through the RtModelParameters base. The constructors accept a
 * model file, a single model, a model list, or an analysis with its workflow. The analysis
 * constructor picks a path from the object method or the model method. Model lists go through
 * addModels, which takes variable count, index and names from the first model and then builds a
 * PCA, PLS/PLS-DA or SIMCA setup, or a tree of PLS setups linked by replace model. Each builder
 * first appends preprocessing modules taken from the transform children of the model's "Xres" or
 * "Yres" matrix, then the model and outlier modules.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse.ModelMethod;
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
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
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
	 * Forward reads transforms under "Xres" and appends modules with add; Reverse reads "Yres",
	 * keeps only center and uv, and places modules with insert instead of add.
	 */
	public static enum Type {
		Forward,
		Reverse
	}

	public EvinceModelParameters(File pathname) {

		this(BreezeProgressManager.createEmpty(), pathname);
	}

	public EvinceModelParameters(BreezeProgressManager progress, File pathname) {

		// Loads the models stored at the file's absolute path and hands them to the list
		// constructor, which throws when the list is empty.
		this(EvinceScriptCommands.loadModelList(progress, pathname.getAbsolutePath()));
	}

	public EvinceModelParameters(AbstractModel model) {

		this(Collections.singletonList(model));
	}

	public EvinceModelParameters(BreezeProgress progress, Workflow workflow, BasicAnalyse analyse) {

		ModelMethod method = analyse.getModelMethod();
		// An object-based members setting wins over every model method; its own runtime model is
		// used as is.
		if (analyse.getObjectMethod() instanceof MembersSetting mobject) {
			RtModel model = mobject.createRtModel(workflow, true);
			addModel(model);
		} else if (method == ModelMethod.ClassificationUsgs
				|| method == ModelMethod.QuantificationExpression
				|| method == ModelMethod.ClassificationExpression
				|| method == ModelMethod.QuantificationSaturation
				|| method == ModelMethod.QuantificationMwl
				|| method == ModelMethod.ClassificationObject
				|| method == ModelMethod.QuantificationPca
				|| method == ModelMethod.ClassificationCluster
				|| method == ModelMethod.ClassificationRgb
				|| method == ModelMethod.ClassificationDataSlicing
				|| method == ModelMethod.ClassificationPython
				|| method == ModelMethod.QuantificationRgb) {

			// These methods build their own runtime parameters through the analysis; only the
			// resulting model is kept.
			RtModel model = analyse.getModelParameters(progress, workflow).getModel();
			addModel(model);
		} else if (method == ModelMethod.ClassificationCurveSeparation) {

            // The casts require the analysis to be an Analyse and the progress to be a
            // BreezeProgressManager; only the first model is used.
            AbstractModel model = ((Analyse) analyse)
                    .getModels((BreezeProgressManager) progress)
                    .get(0);

            RtModel rtmodel = new CurveSeparationModel(progress, (Analyse) analyse, model).createRtModel();
            addModel(rtmodel);
        } else if (method == ModelMethod.ClassificationRuntime ||
				method == ModelMethod.QuantificationRuntime ||
				method == ModelMethod.ClassificationANN ||
				method == ModelMethod.SampleRuntime) {

			Analyse canalyse = (Analyse) analyse;
			AbstractModel model = canalyse.getModels((BreezeProgressManager) progress).get(0);
			// The cutoff defaults to the model's low cutoff, and SampleRuntime replaces it with
			// DcritX. ANN reads the model data file while the other runtime methods read the ONNX
			// file.
			double cutoff = model.getCutOffLow();
			File file;
			if (method == ModelMethod.ClassificationANN) {
				file = canalyse.getModelDataFile();
			} else {
				file = canalyse.getOnnxFile();
				if (method == ModelMethod.SampleRuntime) {
					cutoff = model.getDcritX();
				}
			}
			// With a confidence node, a confidence property factor is added only when the list is
			// empty; ClassificationRuntime without one clears the factors. This happens before
			// createRtModel, which receives the analysis.
			DescriptorTreeNode confidenceNode = getStoreConfidenceNode(workflow, analyse);
			if (confidenceNode != null) {
				if (analyse.getPropertyFactors().size() == 0) {
					analyse.getPropertyFactors().add(PropertyFactor.createConfidence());
				}
			} else if (method == ModelMethod.ClassificationRuntime) {
				analyse.getPropertyFactors().clear();
			}
			RtModel rtmodel = AbstractRuntimeModel.createRtModel(analyse, file, cutoff, confidenceNode != null);
			// Variable info and forward preprocessing come from the first model, and the
			// preprocessing is appended to the runtime model's forward list.
			setVariableInfo(model);
			addModules(model, rtmodel.getForward(),Type.Forward);
			addModel(rtmodel);
		} else if (analyse instanceof Analyse) {
			Analyse canalyse = (Analyse) analyse;
			DescriptorTreeNode confidenceNode = getStoreConfidenceNode(workflow, analyse);
			if (confidenceNode != null) {
				// Records the offending node id on the workflow before throwing, because
				// confidence output is refused for these models.
				workflow.functionErrorId = confidenceNode.getUid();
				throw new ErrorHandler.InformationMessageException("Confidence is only available for ML models");
			}
			List<AbstractModel> models = canalyse.getModels((BreezeProgressManager) progress);
			addModels(models);
		}
	}

	/**
	 * Walks every function in the analysis tree and matches a PlsPredClassificationDescriptor on a
	 * DescriptorTreeNode with index 1 whose analysis uid equals the given one. A later match
	 * overwrites an earlier one, and the result is null when nothing matches.
	 */
	public static DescriptorTreeNode getStoreConfidenceNode(Workflow workflow, BasicAnalyse analyse) {

		ObjectHolder<DescriptorTreeNode> holder = new ObjectHolder<>(null);
		workflow.getAnalyseTree().forEveryFunction((node, fun) -> {
			if (fun instanceof PlsPredClassificationDescriptor && node instanceof DescriptorTreeNode trNode && trNode.getIndex() == 1) {
				BasicAnalyse cAnalyse = fun.getAnalyse();
				if (cAnalyse != null && cAnalyse.getUid().equals(analyse.getUid())) {
					holder.set(trNode);
				}
			}
		});
		return holder.getValue();
	}

	public EvinceModelParameters(List<AbstractModel> models) {

		addModels(models);
	}

	private void addModels(List<AbstractModel> models) {

		// An empty list cannot be turned into a setup, so it fails immediately.
		if (models.isEmpty()) {
			throw new RuntimeException("No models");
		}

		AbstractModel rootModel = models.get(0);
		setVariableInfo(rootModel);

		// Several models form one tree of PLS setups. A single model is dispatched on its model
		// name, and names other than PCA, PLS, PLS-DA and SIMCA add nothing.
		if (models.size() > 1) {
			AbstractModel topModel = getRootModel(models);
			RtModel rtmodel = parseModels(topModel, models, null);
			addModel(rtmodel);
		} else {
			String modelName = rootModel.getModelName();
			if (modelName.equals("PCA")) {
				addModel(addPCA(rootModel,false));
			} else if (modelName.equals("PLS") ||
					modelName.equals("PLS-DA")) {
				addModel(addPLS(rootModel));
			} else if (modelName.equals("SIMCA")) {
				// SIMCA adds one PCA setup per direct child model, with the outlier modules forced
				// on.
				for (AbstractModel model : getModels(rootModel)) {
					addModel(addPCA(model,true));
				}
			}
		}
	}

	private void setVariableInfo(AbstractModel model) {

		setVariableCount(model.getDatatypeNIRCount());
		setVariableIndex(model.createIncludedIndexArray());
		setVariableNames(model.createIncDescriptionArray());
	}

	private AbstractModel getRootModel(List<AbstractModel> allSubModels) {

		return allSubModels.get(0);
	}

	/**
	 * Each model becomes a PLS setup, and its sub-models are those whose replace model equals it.
	 * The recursion nests their setups under it in sorted order.
	 */
	private RtModel parseModels(AbstractModel model, List<AbstractModel> allSubModels, CategoryFactor modelFactor) {

		RtModel pmodel = addPLS(model);
		for (AbstractModel subModel : getSortedSubModels(model, allSubModels)) {
			RtModel cModel = parseModels(subModel, allSubModels, modelFactor);
			pmodel.add(cModel);
		}
		return pmodel;
	}

	/**
	 * Sorted by the position of each sub-model's replace class name in the parent's class
	 * descriptions. For example, with descriptions A, B, C, sub-models replacing C and A end up in
	 * the order A, C.
	 */
	private List<AbstractModel> getSortedSubModels(AbstractModel model, List<AbstractModel> allSubModels) {

		List<AbstractModel> subModels = new ArrayList<>();
		for (AbstractModel cModel : allSubModels) {
			if (model.equals(cModel.getReplaceModel())) {
				subModels.add(cModel);
			}
		}
		subModels.sort((AbstractModel m1, AbstractModel m2) -> {
			int i1 = getReplaceIndex(model, m1);
			int i2 =  getReplaceIndex(model, m2);
			return Integer.compare(i1, i2);
		});
		return subModels;
	}

	private int getReplaceIndex(AbstractModel model, AbstractModel subModel) {
		
		return model.getClassByName(model.getClassName()).getObject().getTypeDescriptionIndex(subModel.getReplaceClassName());
	}

	/**
	 * PCA setup: forward preprocessing, then the outlier modules in the main list using the "S0"
	 * matrix.
	 */
	private RtModel addPCA(AbstractModel model, boolean addOutlier) {

		RtModel pmodel = new RtModel(model.getName());
		addModules(model,pmodel.getForward(),Type.Forward);
		RtModuleSetupList reverse = pmodel.getModules();
		addOutlier(model,reverse,"S0",addOutlier);
		return pmodel;
	}

	/**
	 * Module order: forward preprocessing, Pls, optional PlsDA, outlier modules using "S0X", then
	 * reverse transforms that map predictions back.
	 */
	private RtModel addPLS(AbstractModel model) {

		RtModel pmodel = new RtModel(model.getName());
		RtModuleSetupList forward = pmodel.getForward();
		addModules(model, forward,Type.Forward);
		RtModuleSetup pls = new RtModuleSetup("Pls");
		// bprim is only computed when the model has at least one component.
		if (model.getComponentsInt() > 0) {
			pls.add(new RtParameterMatrix("bprim", calculateBprim(model)));
		}
		pls.add(new RtParameterStringArray("variables", model.getVariableArray()));
		// The first output tree node is expected to be an OutputClass; its Y min and max vectors
		// go with the Pls module.
		OutputClass outclass = (OutputClass) model.getOutputContainer().getTreeNodeAt(0);
		pls.add(new RtParameterVector("min", outclass.getYmin()));
		pls.add(new RtParameterVector("max", outclass.getYmax()));
		pmodel.getModules().add(pls);
		if (model.getModelName().equals("PLS-DA")) {
			RtModuleSetup plsDa = new RtModuleSetup("PlsDA");
			plsDa.add(new RtParameterScalar("cutofflow", model.getCutOffLow()));
			plsDa.add(new RtParameterScalar("cutoffhigh", model.getCutOffHigh()));
			plsDa.add(new RtParameterStringArray("classes", model.getClassNames()));
			plsDa.add(new RtParameterString("class", model.getReplaceClassName()));
			pmodel.getModules().add(plsDa);
		}
		RtModuleSetupList reverse = pmodel.getModules();
		addOutlier(model,reverse,"S0X",false);
		addModules(model,pmodel.getReverse(),Type.Reverse);
		return pmodel;
	}

	private void addOutlier(AbstractModel model, RtModuleSetupList list, String s0x, boolean addOutlier) {

		// DmodX and Dcrit are added when the model uses the critical distance or the caller forces
		// them, as SIMCA and PCA do.
		if (model.isUseDcrit() || addOutlier) {
			RtModuleSetup dmod = new RtModuleSetup("DmodX");
			dmod.add(new RtParameterMatrix("p", getModelData(model, "P")));
			// The "w" parameter is optional: if reading W throws, DmodX is built with p and s0
			// only.
			try {
				dmod.add(new RtParameterMatrix("w", getModelData(model, "W")));
			} catch (Exception e) {
				
			}
			dmod.add(new RtParameterMatrix("s0",getModelData(model,s0x)));
			list.add(dmod);

			RtModuleSetup dcrit = new RtModuleSetup("Dcrit");
			dcrit.add(new RtParameterScalar("dcrit",model.getDcritX()));
			list.add(dcrit);
		}

		// Hotelling output adds a Tpred module, followed by a Hotelling module that uses R2X and
		// the T2 limit.
		if (model.isUseHotelling()) {
			RtModuleSetup tpred = new RtModuleSetup("Tpred");
			tpred.add(new RtParameterMatrix("p", getModelData(model, "P")));
			tpred.add(new RtParameterScalar("components", model.getComponentsInt()));
			list.add(tpred);

			RtModuleSetup hotelling = new RtModuleSetup("Hotelling");
			hotelling.add(new RtParameterMatrix("r2x", getModelData(model.getR2X())));
			hotelling.add(new RtParameterScalar("hotellingt2",model.getHotellingt2()));
			list.add(hotelling);
		}
	}
	
	/**
	 * Computes (W·pinv(PᵀW)·Cᵀ)ᵀ, the PLS regression coefficients, using a pseudo-inverse so that
	 * a singular PᵀW does not fail. If P and W are K×A and C is M×A, the result is M×K.
	 */
	public static FloatMatrix calculateBprim(AbstractModel pls) {

		FloatMatrix p = getModelData(pls, "P");
		FloatMatrix w = getModelData(pls, "W");
		FloatMatrix c = getModelData(pls, "C");
		FloatMatrix ptw = p.transpose().mmul(w);
		FloatMatrix ptwinv = org.jblas.Solve.pinv(ptw);
		return w.mmul(ptwinv.mmul(c.transpose())).transpose();
	}

	/**
	 * The stored matrix must be a ModelMatrix; its float data is wrapped in a FloatMatrix.
	 */
	public static FloatMatrix getModelData(AbstractModel model, String type) {
		
		AbstractDataMatrix m = model.get(type);
		return getModelData((ModelMatrix) m);
	}
	
	public static FloatMatrix getModelData(ModelMatrix m) {

		return new FloatMatrix(m.getFloatData());
	}

	private static void addModules(AbstractModel model, RtModuleSetupList list, Type type) {

		AbstractDataMatrix parent = model.getMatrixByName(type.equals(Type.Reverse) ? "Yres" : "Xres");
		// Only enabled AbstractTransform children are converted, in tree order, so the module
		// order follows the transform order.
		for (int i = 0; i < parent.getTreeNodeCount(); i++) {
			if (parent.getTreeNodeAt(i) instanceof AbstractTransform) {
				AbstractTransform transform = (AbstractTransform) parent.getTreeNodeAt(i);
				if (transform.isTransformationEnabled()) {
					String shortName = transform.getShortName();
					if (type.equals(Type.Reverse)) {
						if (shortName.equalsIgnoreCase("center") || shortName.equalsIgnoreCase("uv")) {
							double[] vector = transform.getIntermediateData();
							createModule(list,vector,shortName,type);
						}
					} else if (transformationImplicesToVariables(transform, model.getDataSet(), true)) {
						if (shortName.equalsIgnoreCase("snv") ||
								shortName.equalsIgnoreCase("center") ||
								shortName.equalsIgnoreCase("uv") ||
								shortName.equalsIgnoreCase("derivative") ||
								shortName.equalsIgnoreCase("log")) {

							double[] vector = transform.getIntermediateData();
							RtModuleSetup module = createModule(list,vector,shortName,type);
							// The derivative type is added because the vector alone does not
							// describe which derivative is applied.
							if (shortName.equalsIgnoreCase("derivative")) {
								Derivative der = (Derivative) transform;
								module.add(new RtParameterScalar("type", der.getUsedType()));
							}
						}
						// Savitzky-Golay takes its vector from createVector instead of the
						// intermediate data, plus its left, right and version settings.
						if (shortName.equalsIgnoreCase("savitzky-golay")) {
							Savitzky sg = (Savitzky) transform;
							RtModuleSetup module = createModule(list,sg.createVector(),shortName,type);
							module.add(new RtParameterScalar("left", sg.getUsedLeft()));
							module.add(new RtParameterScalar("right", sg.getUsedRight()));
							module.add(new RtParameterScalar("version", sg.getUsedVersion()));
						}
						if (shortName.equalsIgnoreCase("continuumremoval")) {
							ContinuumRemovalTransform cr = (ContinuumRemovalTransform) transform;
							double[] vector = transform.getIntermediateData();
							RtModuleSetup module = createModule(list,vector,shortName,type);
							module.add(new RtParameterScalar("leftoffset", cr.getLeftOffset()));
							module.add(new RtParameterScalar("rightoffset", cr.getRightOffset()));
						}
					}
				}
			}
		}
	}

	/**
	 * Without a dataset every transform counts. Otherwise the result is true if some variable has
	 * a column-type-3 flag equal to altValue and is flagged in the transform. For example, flags
	 * [false, true] against the transform's [true, false] with altValue true give false.
	 */
	private static boolean transformationImplicesToVariables(AbstractTransform transform, DataSet dataSet, boolean altValue) {

		if (dataSet != null) {
			InnerColumnBoolean variables = (InnerColumnBoolean) dataSet.getVarDataInfo().getPrimaryColumnByType(3);
			InnerColumnBoolean tramsformation = (InnerColumnBoolean) transform.getInnerColumn();
			for (int i = 0; i < variables.getSize(); i++) {
				if (variables.getValueBool(i) == altValue && tramsformation.getValueBool(i)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * A null vector yields a module without a "vector" parameter. Forward modules are appended,
	 * and Reverse modules go through insert.
	 */
	private static RtModuleSetup createModule(RtModuleSetupList list, double[] vector, String name, Type type) {

		RtModuleSetup mod = new RtModuleSetup(name);
		if (vector != null) {
			mod.add(new RtParameterVector("vector", vector));
		}
		if (type.equals(Type.Forward)) {
			list.add(mod);
		} else {
			list.insert(mod);
		}
		return mod;
	}

	/**
	 * Collects only the direct AbstractModel children of the node, without recursing.
	 */
	public static List<AbstractModel> getModels(AbstractModel node) {

		List<AbstractModel> models = new ArrayList<>();
		for (int i = 0; i < node.getTreeNodeCount(); i++) {
			if (node.getTreeNodeAt(i) instanceof AbstractModel) {
				AbstractModel model = (AbstractModel) node.getTreeNodeAt(i);
				models.add(model);
			}
		}
		return models;
	}
}
