package se.telsatia.map.model.modelgenerator;

import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.ConfirmCheckBoxPanel;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Model_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowInfo;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelContainerWindow;

public abstract class AbstractModelInfo extends AbstractWindowInfo {

    protected AbstractModel baseModel;
    
    /**
     *  Constructs an AbstractModelInfo object.
     */
    public AbstractModelInfo() {
        super();
    }

    public void beginWizard(AbstractInit initObj) {
    }

    @Override
    public void beginWizard(DataTreeInterface data) {
        // Resolves the init for the data and forwards to the overload that subclasses override.
        beginWizard(getInit(data));
    }

    public boolean checkCurrentDataSet(DataSet dataSet) {
        // The prompt appears only while window flag 2 is enabled and the data set exists and is
        // unlocked; in every case the method returns true, so declining never blocks model
        // creation.
        if (IniManager.showWindow((byte) 2, false) && dataSet != null && !dataSet.isProtected()) {
            ConfirmCheckBoxPanel panel = new ConfirmCheckBoxPanel("The Current DataSet is not locked, do you want to lock it?");
            int response = JOptionPane.showConfirmDialog(IniManager.getMainFrame(), panel, "DataSet not locked", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
            if (response == JOptionPane.YES_OPTION) {
                // The data set is passed through the arguments array and locked inside doWork with
                // this progress manager.
                new ProgressManagerImpl(new Object[] { dataSet }) {
                    @Override
                    public Object doWork() {
                        ((DataSet) arguments[0]).setProtected(true, this);
                        return null;
                    }
                }.invokeNow();
            }
            // Ticking the checkbox turns flag 2 off, so the question is not asked again.
            IniManager.setWindow((byte) 2, !panel.isChecked());
        }
        return true;
    }

    public abstract boolean checkModel(ModelInit modelInit);

    /**
     *  Create a model of the data.
     *
     *@param  dataSet   The data on which the model is to be created
     *@return           The model created
     */
    public abstract AbstractModel createModel(ProgressManager progressManager, DataSet dataSet, int numberOfSolutions, Properties properties);

    /**
     *  Create a model of the data.
     *
     *@param  modelInit   The settings of the model
     *@return             The model created
     */
    public abstract AbstractWindow createModel(ProgressManager progressManager, ModelInit modelInit);

    public abstract AbstractModelContainerWindow createModelContainerWindow(Case cases, DataContainer modelContainer);

    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit initObj) {
        return null;
    }

    /**
     *  Create a wizard.
     *
     *@return        A vector containing the JPanels to be used in the wizard.
     */
    public Vector<JComponent> createWizard() {
        return null;
    }

    public Vector<AbstractModelContainerWindow> getSupportedModelWindows(DataContainer projectWindow) {
        Vector<AbstractModelContainerWindow> supportedWindows = new Vector<AbstractModelContainerWindow>();
        // A null container yields an empty vector, never null.
        if (projectWindow != null) {
            for (DataTreeInterface paModelWindow : projectWindow) {
                // Every child of the project container is assumed to be a model container window;
                // any other node type causes a ClassCastException.
                AbstractModelContainerWindow dModelWindow = (AbstractModelContainerWindow) paModelWindow;
                if (dModelWindow.supportInfo(this)) {
                    supportedWindows.addElement(dModelWindow);
                }
            }
        }
        return supportedWindows;
    }

    /**
     *  Returns the name of the model represented, it should be the same as the type of the model in ModelManager.
     *
     *@return       The name as a String.
     */
    public abstract String getType();

    /**
     *  Returns false for PCA models, which need no Y data.
     */
    public boolean needsDataY() {
        String modelSpecialType = getType();
        // Only the exact lowercase type "pca" skips Y data; any other type, including "PCA", needs
        // it.
        if (modelSpecialType.equals("pca")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean supportData(DataTreeInterface data) {
        // Only data sets and existing models can be the starting point for a new model.
        return data instanceof DataSet || data instanceof AbstractModel;
    }

    /* (non-Javadoc)
     * @see se.telsatia.map.main.extclass.AbstractInfo#createInit(se.telsatia.map.datasetcontainer.DataTreeInterface)
     */
    protected AbstractInit createInit(DataTreeInterface data) {
        // A model is reduced to the data set it was built on, so both inputs give an init based on
        // a data set; anything else gives an init with no data.
        if (data instanceof DataSet) {
            return new ModelInit(data);
        } else if (data instanceof AbstractModel) {
            return new ModelInit(((AbstractModel) data).getDataSet());
        }
        return new ModelInit(null);
    }

    /**
     * @param baseModel the baseModel to set
     */
    public void setBaseModel(AbstractModel baseModel) {
        this.baseModel = baseModel;
    }

    public boolean supportGUI(Model_GUI model_gui) {
        return model_gui.supportModel(this);
    }

}
