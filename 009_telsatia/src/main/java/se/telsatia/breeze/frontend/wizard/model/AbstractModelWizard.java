/*
 * Serves as the base for model-building wizards. The constructor titles the window from the
 * preprocessing description and the analysis name, and wraps the preprocessing class. It then
 * makes sure the analysis is fully parsed, builds the model that matches the analysis's model
 * method, and drops record groups that have no group. Subclasses add pages that share the
 * protected model. Cancelling closes that model, while finishing saves it in a fixed order under a
 * cancellable progress dialog and then fires the optional callback.
 */
package se.telsatia.breeze.frontend.wizard.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.analyse.model.ClassificationModel;
import se.telsatia.breeze.entry.analyse.model.CurveSeparationModel;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.QuantificationModel;
import se.telsatia.breeze.entry.analyse.model.RuntimeClassificationModel;
import se.telsatia.breeze.entry.analyse.model.RuntimeQuantificationModel;
import se.telsatia.breeze.entry.analyse.model.RuntimeSampleModel;
import se.telsatia.breeze.entry.analyse.model.SampleModel;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.util.ModelVersionHelper;
import se.telsatia.map.main.script.EvinceScriptCommands;

public abstract class AbstractModelWizard extends AbstractWizardPanel {
	@Getter
	protected Analyse currentAnalyse;
	protected final PPClass ppclass;
	protected final Model model;
	private final OnFinishWizardCallback onFinishCallback;

	public AbstractModelWizard(BreezeProgress progress, BreezeMainPanel mainPanel, BreezeType analyse,
			PPViewClass ppClass, Analyse currentAnalyse, OnFinishWizardCallback onFinishCallback) {
		super(mainPanel, analyse,
				ppClass.getPpInfo().getDescription() + " - [" + currentAnalyse.getName() + "]", currentAnalyse, true);
		this.currentAnalyse = currentAnalyse;
		this.onFinishCallback = onFinishCallback;
		// The wrapped class gets a script-style name: the view class name lower-cased, then passed
		// through EvinceScriptCommands.removeSpace.
		this.ppclass = new PPClass(this, EvinceScriptCommands.removeSpace(ppClass.getName().toLowerCase()), ppClass);

		// Called before createModel, which reads the analysis's model method and data.
		currentAnalyse.checkFullyParsed();
		// A null factor list is passed, so the model constructors decide which factors to use.
		this.model = createModel(progress, currentAnalyse, null);

		AnalyseSpectralGroup.AnalyseSpectralGroups group = currentAnalyse.getRecordGroupHolder().getGroups();
		// Loops over a copy so that groups can be removed from the live collection inside the
		// loop. Each removal shows a toast naming the group.
		for (AnalyseSpectralGroup gr : new ArrayList<>(group)) {
			if (!gr.hasGroup()) {
				ToastHandler.getInstance().showToast(mainPanel.getFrame(), "Group (" + gr.getGroupName() + ") removed");
				group.remove(gr);
			}
		}
	}

	/**
	 * Maps each model method to a model class. ClassificationRuntime and ClassificationANN share
	 * RuntimeClassificationModel, and ClassificationPlsDa and SimcaClassification share
	 * ClassificationModel. A method with no case throws the RuntimeException below, and a null
	 * method throws NullPointerException at the switch.
	 */
	public static Model createModel(BreezeProgress progress, Analyse analyse, List<FactorOrDescriptor> type) {
		BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
		switch (modelMethod) {
			case SamplePca:
				return new SampleModel(analyse);
			case SampleRuntime:
				return new RuntimeSampleModel(analyse);
			case QuantificationPls:
				return new QuantificationModel(progress, analyse, type);
			case ClassificationPlsDa:
				return new ClassificationModel(progress, analyse, type);
			case ClassificationCurveSeparation:
				return new CurveSeparationModel(progress, analyse, type);
			case ClassificationRuntime:
			case ClassificationANN:
				return new RuntimeClassificationModel(progress, analyse, type);
			case QuantificationRuntime:
				return new RuntimeQuantificationModel(progress, analyse, type);
			case SimcaClassification:
				return new ClassificationModel(progress, analyse, type);
		}
		throw new RuntimeException("Unsupported model type: " + modelMethod);
	}

	@Override
	public VisualisationNode.ColorScale getColorScale() {
		Workflow workflow = currentAnalyse.getWorkflow();
		if (workflow != null) {
			return workflow.getColorScale();
		}
		return null;
	}

	@Override
	public Object getInData(BreezeProgressManager progressManager, UpdateVisualizationJob job, String cmdMatrix) {
		return model.getEvinceMatrix(progressManager, cmdMatrix);
	}

	@Override
	protected void cancelWizard() {
		// Closes the model before the base cancel runs.
		model.close();
		super.cancelWizard();
	}

	@Override
	public void finishWizard() {
		// The order matters: existing model files are archived first, then the model is saved,
		// then the subclass hook runs. After that the correctly-classified figures are computed,
		// this analysis's cache is cleared before the reload, and the callback fires last, only if
		// one was given.
		BreezeProgressDialog.startProgressWithCancel(getFrame(), new WizardProgressAction(this) {
			@Override
			public void runAction() {
				setInfoText("Saving model");
				ModelVersionHelper.archiveModelFiles(getCurrentAnalyse(), getProgressManager());
				model.finishAndSave(getProgressManager());
				AbstractModelWizard.this.finishLocal(getProgressManager());
				currentAnalyse.calculateAndSaveCorrectlyClassified(getProgressManager());
				DataSetCache.clear(currentAnalyse);
				currentAnalyse.reload();

				if (onFinishCallback != null) {
					onFinishCallback.onFinish();
				}
			}
		}, "Finish");
	}

	/**
	 * A no-op hook that subclasses can override. It runs after the model is saved and before the
	 * classification figures are computed.
	 */
	protected void finishLocal(BreezeProgress progressManager) {

	}

	@Override
	protected String getEntryName(Object workingEntry) {
		if (currentAnalyse != null) {
			return super.getEntryName(workingEntry) + " - " + currentAnalyse.toString();
		}
		return super.getEntryName(workingEntry);
	}

	public interface OnFinishWizardCallback {
		void onFinish();
	}
}
