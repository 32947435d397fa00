/*
 * Builds the PLS-DA classification wizard, which adds five pages in order to the base model
 * wizard: category variables, samples, wavelengths, outlier exclusion and evaluation. All five
 * share the model that the base constructor created. The nested Info class describes the
 * Classification card, and its getTypes lists which classification methods to offer for a given
 * workflow.
 */
package se.telsatia.breeze.frontend.wizard.model;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ClassificationModel;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.util.PPModelInfo;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.wizard.model.panel.EvaluatePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.ExcludeOutlierPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectSamplePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectVariablePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;

public class ClassificationModelWizard extends AbstractModelWizard {

	public ClassificationModelWizard(BreezeProgress progress, BreezeMainPanel mainPanel, PPViewClass ppClass,
			Analyse currentAnalyse, OnFinishWizardCallback onFinishCallback) {
		super(progress, mainPanel, BreezeType.Analyse, ppClass, currentAnalyse, onFinishCallback);
		// The ClassificationModel casts hold when createModel built a ClassificationModel, which
		// it does for ClassificationPlsDa and SimcaClassification.
		addWizardStep(new SelectVariablePanelStep(this, currentAnalyse, (ClassificationModel) model, "Categories"));
		addWizardStep(new SelectSamplePanelStep(this, currentAnalyse, (Model.ModelWithSample) model));
		addWizardStep(new SelectWavelengthPanelStep(this, currentAnalyse, model));
		addWizardStep(new ExcludeOutlierPanelStep(this, currentAnalyse, true, ppclass, (ClassificationModel) model));
		addWizardStep(new EvaluatePanelStep(this, currentAnalyse, ppclass, (ClassificationModel) model));
	}

	/**
	 * Card metadata for the Classification group. Its default method is ClassificationPlsDa.
	 */
	public static class Info extends PPModelInfo {
		@Override
		public String getImageIcon() {
			return "classification.png";
		}

		@Override
		public String getHelp() {
			return "";
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Classification;
		}

		@Override
		public String getShortDescription() {
			return "PLS-DA Classification";
		}

		@Override
		public String getDescription() {
			return "Create classification model (PLS-DA)";
		}

		@Override
		public String getName() {
			return "Classification";
		}

		@Override
		public BasicAnalyse.ModelMethod getModelMethod() {
			return BasicAnalyse.ModelMethod.ClassificationPlsDa;
		}

		@Override
		public List<BasicAnalyse.ModelMethod> getTypes(Workflow workflow) {
			List<BasicAnalyse.ModelMethod> methods = new ArrayList<>();
			if (workflow != null) {
				Measurement measurement = workflow.getFirstMeasurementWithData();
				if (measurement != null) {
					BandCount bc = measurement.getBandCount();
					if (bc != null && bc.value == 2) {
						methods.add(BasicAnalyse.ModelMethod.ClassificationCurveSeparation);
					}
				}
			}
			// These three are always offered, in this order, whatever the workflow.
			methods.add(BasicAnalyse.ModelMethod.ClassificationPlsDa);
			methods.add(BasicAnalyse.ModelMethod.SimcaClassification);
			methods.add(BasicAnalyse.ModelMethod.ClassificationRuntime);
			// ClassificationANN is appended last, and only when the custom neural network feature
			// is on.
			if (BreezeFrame.isCustomNeuralNetworkFeature()) {
				methods.add(BasicAnalyse.ModelMethod.ClassificationANN);
			}
			return methods;
		}

		@Override
		public AbstractModelWizard createWizard(BreezeProgress progress, BreezeMainPanel mainPanel, PPViewClass ppClass, Analyse currentAnalyse,
												OnFinishWizardCallback onFinishCallback) {
			return new ClassificationModelWizard(progress, mainPanel, ppClass, currentAnalyse, onFinishCallback);
		}
	}
}
