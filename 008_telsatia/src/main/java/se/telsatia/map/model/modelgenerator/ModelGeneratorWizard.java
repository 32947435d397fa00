/*
 * Drives the model-creation wizard on top of AbstractWindowWizard. The type-select page offers
 * model infos gathered by addExternModels from the loaded model extensions, filtered by GUI and
 * data support. The chosen AbstractModelInfo turns initdti into a ModelInit through getInit, and
 * that init is then used by checkModel and createModel. After each page change the init is handed
 * the wizard's data container, and Next stays disabled while that container is empty.
 */
package se.telsatia.map.model.modelgenerator;

import java.awt.Dimension;
import java.awt.Image;
import java.util.List;

import javax.swing.ImageIcon;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.common.wizard.ComponentBaner;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Model_GUI;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowWizard;
import se.telsatia.map.model.AbstractModel;

public class ModelGeneratorWizard extends AbstractWindowWizard {
	/**
	 * Adds each loaded model info that passes two filters. A null gui skips the GUI check. Data
	 * support is tested only when checkSupport is true and data is non-null. The lower-bounded
	 * list type lets addExtern pass its list of AbstractWizardInfo.
	 */
	static public void addExternModels(Model_GUI gui, List<? super AbstractModelInfo> extraWizards, DataTreeInterface data,
			boolean checkSupport) {
		for (AbstractInfo info : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.MODEL_INFO.byteValue())) {
			// The cast assumes every info registered under the model type is an AbstractModelInfo;
			// any other class makes it throw ClassCastException.
			AbstractModelInfo modelInfo = (AbstractModelInfo) info;
			if ((gui == null || modelInfo.supportGUI(gui))
					&& (!checkSupport || data == null || info.supportData(data)))
				extraWizards.add(modelInfo);
		}
	}

	private final DataContainer dataContainer;
	
	public ModelGeneratorWizard(Model_GUI gui, DataContainer daContainer, DataTreeInterface data, AbstractModelInfo baseModel) {
		// Whether data is null is passed to the base wizard, and only in that case are the
		// data-select page filters set.
		super(gui, data, data == null, false);
		if (data == null) {
			dataSelectPage.setFilter((byte) 9);
			dataSelectPage.setTagFilter(16);
		}
		dataContainer = daContainer;
		// A given model info preselects the matching wizard on the type page and passes on its
		// baseModel. A non-null curWizard later makes executeWizard open at page 1 instead of page
		// 0.
		if (baseModel != null) {
			curWizard = typeSelectPage.setCurWizardFromName(baseModel);
			if (curWizard != null)
				((AbstractModelInfo) curWizard).setBaseModel(baseModel.baseModel);
		}
	}

	@Override
	public void addExtern(List<AbstractWizardInfo> vector, DataTreeInterface data, String context) {
		addExternModels((Model_GUI) window_gui, vector, data, true);
	}

	/**
	 * Returns true if all requirements are fulfilled.
	 * 
	 * @return true if all requirements are fulfilled.
	 */
	@Override
	public boolean canNext() {
		// dataContainer is stored unchecked by the constructor, so it must be non-null here.
		return super.canNext() && dataContainer.getTreeNodeCount() > 0;
	}

	/**
	 * With toWizard true, the wizard pages are built and started on the init before the model's
	 * own check runs. The result is false when no type has been chosen.
	 */
	public boolean checkModel(boolean toWizard) {
		AbstractModelInfo modelInfo = (AbstractModelInfo) typeSelectPage.getWizardInfo();
		if (modelInfo != null) {
			ModelInit modelInit = (ModelInit) modelInfo.getInit(initdti);
			if (toWizard) {
				modelInfo.createWizard();
				modelInfo.beginWizard(modelInit);
			}
			return modelInfo.checkModel(modelInit);
		}
		return false;
	}

	public AbstractWindow createModel(ProgressManager progressManager) throws Exception {
		AbstractModelInfo modelInfo = (AbstractModelInfo) typeSelectPage.getWizardInfo();
		if (modelInfo != null) {
			ModelInit modelInit = (ModelInit) modelInfo.getInit(initdti);
			return modelInfo.createModel(progressManager, modelInit);
		}
		return null;
	}

	public AbstractWindow createModel(ProgressManager pManager, AbstractModel baseModel) throws Exception {
		AbstractModelInfo modelInfo = (AbstractModelInfo) typeSelectPage.getWizardInfo();
		if (modelInfo != null) {
			ModelInit modelInit;
			// A given baseModel takes the place of initdti as the source of the init.
			if (baseModel != null)
				modelInit = (ModelInit) modelInfo.getInit(baseModel);
			else
				modelInit = (ModelInit) modelInfo.getInit(initdti);
			return modelInfo.createModel(pManager, modelInit);
		}
		return null;
	}

	/**
	 * Displays the wizard.
	 * 
	 * @return the result of the wizard dialog.
	 */
	@Override
	public int executeWizard() {
		setPreferredSize(new java.awt.Dimension(400, 440));
		wizardWindow = new WizardDialog("Model Wizard", this, true, true, false);
		return wizardWindow.executeWizard(curWizard == null ? 0 : 1);
	}

	@Override
	public Image getBanner() {
		// The banner is built on first use and reused on every later call.
		if (banner == null)
			banner = new ComponentBaner(150, 300, -1);
		return banner;
	}

	public String getContext() {
		return "ModelArea";
	}

	public String getDescription() {
		return "Model";
	}

	@Override
	public ImageIcon getIcon() {
		return AbstractModel.modelIcon;
	}

	@Override
	public int getPaintType() {
		return 3;
	}

	@Override
	protected String getHelpID() {
		return "Model Settings";
	}
	
	protected void pageChangedLocal(WizardPageClass newPage, int pageIndex) {
		super.pageChangedLocal(newPage, pageIndex);
		if (typeSelectPage != null) {
			// Keeps the current type's init pointing at this wizard's data container whenever the
			// page changes.
			if (typeSelectPage.getWizardInfo() instanceof AbstractModelInfo modelInfo) {
				ModelInit modelInit = (ModelInit) modelInfo.getInit(initdti);
				modelInit.setDataContainer(dataContainer);
			}
		}

	}
}
