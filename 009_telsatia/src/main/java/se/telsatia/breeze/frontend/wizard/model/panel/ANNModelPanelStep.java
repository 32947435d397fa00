/*
 * Wizard step that trains a neural-network classification model and hands the resulting file to
 * the wizard when the user moves forward. The Train button disables the wizard's next control and
 * runs trainModel inside a cancellable progress dialog. trainModel writes training and test data
 * to temporary workspace files and asks the TcpManager singleton to train into a third temporary
 * file. The training action stores that file in tempModelFile and then re-enables the control.
 * leaveStep refuses forward navigation until tempModelFile exists and is non-empty, so Train must
 * have run first.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.RuntimeClassificationModel;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.RuntimeModelWizard;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class ANNModelPanelStep extends ViewContainer implements WizardStep {
	private final WizardStep.WizardControlCallback nextButtonCallback;
	private final ViewClass viewClass;

	/**
	 * Assigned only by the training action; it stays null until Train has run, which leaveStep
	 * treats as "no model".
	 */
	private File tempModelFile;
	/**
	 * The analysis's existing model data file; here it only picks the "re-trained" or "trained"
	 * wording of the warning in leaveStep.
	 */
	private final File modelFile;
	private final RuntimeModelWizard.CallBack callBack;

	public ANNModelPanelStep(BreezeMainPanel mainPanel, Analyse analyse, PPClass ppclass, RuntimeClassificationModel model, WizardStep.WizardControlCallback nextButtonCallback, RuntimeModelWizard.CallBack callBack) {
		super(mainPanel, false);

		this.nextButtonCallback = nextButtonCallback;
		viewClass = new ViewClass("Model", "Train neural network", this, ppclass);
		modelFile = analyse.getModelDataFile();
		this.callBack = callBack;

		setLayout(new GridBagLayout());
		final JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 5));
		toolBarPanel.setOpaque(false);
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = getComponentCount();
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		add(toolBarPanel, gridBagConstraints);

		toolBarPanel.add(EntryMainHelper.createButton("trainButton", "Train", "applychanges", () -> trainANN(mainPanel, model, nextButtonCallback)));
		toolBarPanel.add(new BreezeSeparator(SwingConstants.VERTICAL, 4, 60));
		// Export reuses the static helper of RuntimeModelPanelStep with the same model.
		toolBarPanel.add(EntryMainHelper.createButton("Export Training Data", "file_save", () -> RuntimeModelPanelStep.exportTrainingData(getFrame(), mainPanel, model)));
	}

	private void trainANN(BreezeMainPanel mainPanel, RuntimeClassificationModel model, WizardStep.WizardControlCallback nextButtonCallback) {
		// Next stays disabled while training runs, and is re-enabled only inside runAction after
		// trainModel has returned.
		nextButtonCallback.setEnabled(false);
		BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
			public void runAction() {
				tempModelFile = trainModel(getProgressManager(), model);
				nextButtonCallback.setEnabled(true);
			}
		}, "Training");
	}

	/**
	 * Data files are written before training starts. The model file path is returned without
	 * checking its contents, so callers such as leaveStep must check that it exists and is
	 * non-empty.
	 */
	public static File trainModel(final BreezeProgressManager pManager, RuntimeClassificationModel model) {
		final File trainingFile = FileHelper.createTempFileInWorkspace("train.csv");
		model.saveTrainingData(pManager, trainingFile, false);
		final File testFile = FileHelper.createTempFileInWorkspace("test.csv");
		model.saveTestData(pManager, testFile, false);
		final File tempModelFile = FileHelper.createTempFileInWorkspace("model.data");
		pManager.setInfoText("Training neural network");
		// One less than the number of classes in the model's factor, for example 4 classes gives
		// 3.
		final int numberOfClasses = model.getFactor().getClasses().size() - 1;
		// The 10 and the three-element array of 32s are fixed arguments passed unchanged on every
		// run.
		TcpManager.getInstance().trainANN(pManager, trainingFile, testFile, tempModelFile, 10, numberOfClasses, new int[]{32,32,32});
		return tempModelFile;
	}

	public void enterStep() {
		// The label stays "Finish" while this step is shown; leaveStep restores it with resetText
		// when the user goes back.
		nextButtonCallback.setNextText("Finish");
	}

	public LeaveResult leaveStep(WizardStep.WizardControlCallback control, boolean forward) {
		if (forward) {
			// Forward navigation is blocked if Train never ran or produced a missing or empty
			// file; the step then stays open with Failed.
			if (tempModelFile==null || !tempModelFile.exists() || tempModelFile.length() == 0) {
				BreezeOptionDialog.showDialog(mainpanel.getFrame(), BreezeType.Analyse.getColor(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Model", "No model has been "+(modelFile.exists()?"re-trained":"trained")+" or imported\n\nPress Train to generate a Machine learning model or import externally trained model");
				return LeaveResult.Failed;
			}
			// Reached only with a non-empty file, which is the one handed to the wizard callback.
			callBack.OnDone(tempModelFile);
		} else {
			nextButtonCallback.resetText();
		}
		return LeaveResult.Ok;
	}

	@Override
	public ViewClass getViewClass() {
		return viewClass;
	}

}
