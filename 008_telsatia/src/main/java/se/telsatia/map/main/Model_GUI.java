/*
 * Manages a project's model area: a list of model container windows that hold the models built
 * from data sets. Models are made with ModelGeneratorWizard, started from the toolbar button, from
 * the "New Model" menu built by getModelMenu, or by dropping a data set. Once the wizard is
 * accepted and checkModel passes, a ProgressManagerImpl job runs createModel, adds the window if
 * it is new, refreshes the data tree and marks the project changed. createModelWindows binds the
 * pca and pls model infos to hidden per-type containers in the Case. Save writes nothing, and the
 * stream constructor reads nothing.
 */
package se.telsatia.map.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.wizard.WizardInfoInterface;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelContainerWindow;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.model.modelgenerator.ModelGeneratorWizard;

public class Model_GUI extends AbstractWindow_GUI {

  public Model_GUI(Project_GUI project_GUI, CMenu borderWindowMenu) {
    super(project_GUI, "Model_GUI", borderWindowMenu);
    // Registers this area with the project before the toolbar is built.
    project_GUI.setModel_GUI(this);

    JFlatButton jb = new JFlatButton();
    jb.setToolTipText("Start Model Wizard");
    jb.setIcon(AbstractPaint.createIcon(3));
    // With null input and null info, the wizard opens with no data set or model type chosen; false
    // means the wizard dialog is actually shown.
    jb.addActionListener(e -> createWindowFromWizard(null, (WizardInfoInterface) null, false));

    northTitle.setText("Model - [No Model]");
    windowToolbar.add(jb);

    setAutoMode((byte) 2);
  }

  /**
   * Ignores the stream and the progress manager; since Save writes nothing, restoring is the same
   * as building a new area.
   */
  public Model_GUI(RandomInputStream in, Project_GUI project_GUI, ProgressManager progress, CMenu borderWindowMenu) throws IOException {
    this(project_GUI, borderWindowMenu);
  }

  /**
   * Each model container window adds its own entries for the given data set.
   */
  public void addToPopupMenu(JMenu popupMenu, DataSet data) {
    for (int i = 0; i < windowContainer.size(); i++) {
      AbstractModelContainerWindow window = (AbstractModelContainerWindow) windowContainer.getTreeNodeAt(i);
      window.addToPopupMenu(popupMenu, data);
    }
  }

  /**
   * Can be called repeatedly: containers and windows are reused when they already exist, and the
   * first window ends up selected.
   */
  public void createModelWindows(Case project) {
    // Process external models
    List<AbstractModelInfo> modelInfo
      = (List<AbstractModelInfo>) (List) ExtClassLoader.getAbstractInfoFromType(AbstractInfo.MODEL_INFO.byteValue());
    for (AbstractModelInfo info : modelInfo) {
      String type = info.getType();
      // Only the "pca" and "pls" types get container windows here; other external model types are
      // skipped.
      if (!type.equals("pca") && !type.equals("pls")) {
        continue;
      }
      // Example: "pca" becomes "PCA-Models", and the same name is used for the data container and
      // for the window lookup, so the two stay paired.
      String containerName = type.toUpperCase() + "-Models";
      DataContainer dataContainer = (DataContainer) project.getNodeByName(containerName);
      // The container is created hidden from the tree on first use and found by name afterwards,
      // so repeated calls do not duplicate it.
      if (dataContainer == null) {
        dataContainer = new DataContainer(containerName, (byte) 1);
        dataContainer.setVisibleInTree(false);
        project.addTreeNode(dataContainer);
      }
      AbstractModelContainerWindow modelWindow = (AbstractModelContainerWindow) getWindowByName(containerName);
      // An existing window is rebound to the container rather than recreated.
      if (modelWindow != null) {
        modelWindow.setInformationContainer(dataContainer, null);
      } else {
        addWindow(info.createModelContainerWindow(project, dataContainer), false, true);
      }
    }
    if (windowContainer.size() > 0) {
      selectWindow((AbstractModelContainerWindow) windowContainer.getTreeNodeAt(0));
    }
  }

  @Override
  public DataContainer createWindowContainer() {
    return new DataContainer("Models", (byte) 4);
  }

  /**
   * Builds a model derived from baseModel; baseModel must be non-null, because getInfo is called
   * on it.
   */
  public AbstractWindow createWindowFromWizard(DataTreeInterface gridInterface, AbstractModel baseModel) {
    return createWindowFromWizard(gridInterface, baseModel, false);
  }

  public AbstractWindow createWindowFromWizard(DataTreeInterface inputInterface, AbstractModel baseModel, boolean bStartup) {
    AbstractWindow newWindow = null;
    AbstractModelInfo modelInfo = (AbstractModelInfo) baseModel.getInfo();
    if (modelInfo != null) {
      // Giving the info its base model lets the wizard start from the existing model's settings.
      modelInfo.setBaseModel(baseModel);
    }

    ModelGeneratorWizard wizard = new ModelGeneratorWizard(this, windowContainer, inputInterface, modelInfo);
    // Short-circuit: with bStartup true the wizard dialog is skipped and checkModel(true) is the
    // only gate; otherwise the user must finish the wizard, which returns 1. wizard.cleanUp runs
    // on every path that reaches the end of the method.
    if ((bStartup || wizard.executeWizard() == 1) && wizard.checkModel(bStartup)) {
      // The wizard is passed in as the job's argument, and doWork reads it back from arguments[0].
      ProgressManager manager = new ProgressManagerImpl(new Object[]{wizard}) {
        @Override
        public Object doWork() {
          Project_GUI parent = Model_GUI.this.project_GUI;
          AbstractWindow newWindow = null;

          try {
            newWindow = ((ModelGeneratorWizard) arguments[0]).createModel(this, baseModel);
            // createModel may return a window that is already registered; it is added, and the
            // tree refreshed, only when it is new.
            if (!Model_GUI.this.hasWindow(newWindow)) {
              Model_GUI.this.addWindow(newWindow, false);
              parent.updateDataTree(null);
            }
            parent.setProjectChanged();
          } catch (Exception e) {
            // An exception is reported in a dialog and the job returns null, since newWindow was
            // not assigned.
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
          }
          return newWindow;
        }
      };
      manager.invokeNow();
      // The created window, or null, is read from the manager after invokeNow returns.
      newWindow = (AbstractWindow) manager.getResult();
    }
    // Cleanup the wizard
    wizard.cleanUp();
    return newWindow;
  }

  @Override
  public AbstractWindow createWindowFromWizard(DataTreeInterface input, WizardInfoInterface info) {
    return createWindowFromWizard(input, info, false);
  }

  /**
   * Allows one model of a type per data set: if one already exists, the user may clone the data
   * set and build the new model on the clone instead.
   */
  public AbstractWindow createWindowFromWizard(DataTreeInterface input, WizardInfoInterface info, boolean bExtern) {
    AbstractWindow newWindow = null;
    if (info != null) {
      // input is cast to DataSet only when info is non-null; with null info the duplicate check is
      // skipped entirely.
      DataSet dataSet = (DataSet) input;
      if (getModelByType(dataSet, info.toString()) != null) {
        String text = "A model of this type already exists. Press OK to clone dataset and create new model";
        // Cancel aborts and returns null, and no wizard is created.
        if (JOptionPane.showConfirmDialog(IniManager.getMainFrame(), text, "Model already exists", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
          return null;
        }
        // A null clone also aborts, so the wizard never runs on a missing data set.
        input = dataSet.cloneAndShowDataSet(ProgressManager.createEmpty(), project_GUI);
        if (input == null) {
          return null;
        }
      }
    }

    ModelGeneratorWizard wizard = new ModelGeneratorWizard(this, windowContainer, input, (AbstractModelInfo) info);
    // Same gate as in the base-model variant: bExtern skips the wizard dialog, and checkModel must
    // always pass.
    if ((bExtern || wizard.executeWizard() == 1) && wizard.checkModel(bExtern)) {
      ProgressManager manager = new ProgressManagerImpl(new Object[]{wizard}) {
        @Override
        public Object doWork() {
          Project_GUI parent = Model_GUI.this.project_GUI;
          AbstractWindow newWindow = null;

          try {
            newWindow = ((ModelGeneratorWizard) arguments[0]).createModel(this);
            // Selects the newest model so the window opens showing it.
            if (newWindow instanceof AbstractModelContainerWindow) {
              ((AbstractModelContainerWindow) newWindow).selectLastModel();
            }
            if (newWindow != null && !Model_GUI.this.hasWindow(newWindow)) {
              Model_GUI.this.addWindow(newWindow, false);
              parent.updateDataTree(null);
            }
            parent.setProjectChanged();
          } catch (Exception e) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
          }
          return newWindow;
        }
      };
      manager.invokeNow();
      newWindow = (AbstractWindow) manager.getResult();
    }
    // Cleanup the wizard
    wizard.cleanUp();
    return newWindow;
  }

  /**
   * Matches only the first three letters: a name starting "PLS" matches any model whose name
   * starts "pls", regardless of case. A name shorter than three characters throws
   * StringIndexOutOfBoundsException.
   */
  private AbstractModel getModelByType(DataSet dataSet, String name) {
    name = name.substring(0, 3).toLowerCase();
    for (int i = 0; i < dataSet.getTreeNodeCount(); i++) {
      if (dataSet.getTreeNodeAt(i) instanceof AbstractModel) {
        AbstractModel model = (AbstractModel) dataSet.getTreeNodeAt(i);
        if (model.getModelName().substring(0, 3).toLowerCase().startsWith(name)) {
          return model;
        }
      }
    }
    return null;
  }

  @Override
  public Object[] createWindowList() {
    // Lists models instead of windows: the direct AbstractModel children of each window's data
    // container, in window order.
    Object[] models = super.createWindowList();
    ArrayList<Object> list = new ArrayList<Object>();

    for (Object model : models) {
      DataContainer dataCont = ((AbstractModelContainerWindow) model).getDataContainer();
      for (int j = 0; j < dataCont.getTreeNodeCount(); j++) {
        DataTreeInterface treeIf = dataCont.getTreeNodeAt(j);
        if (treeIf instanceof AbstractModel) {
          list.add((AbstractModel) treeIf);
        }
      }
    }
    return list.toArray();
  }

  @Override
  public void dataDropped(DataTreeInterface dataInterface, int operations) {
    // A drop only acts on a data set while a model window is current; that window's model info
    // sets the type, and the usual duplicate check applies.
    AbstractModelContainerWindow containerWindow = (AbstractModelContainerWindow) getCurrentWindow();
    if ((dataInterface instanceof DataSet) && (containerWindow != null)) {
      AbstractModelInfo info = containerWindow.createModelInfo();
      createWindowFromWizard(dataInterface, info);
    }
  }

  @Override
  public void DataTreeSelected(DataTreeInterface dataInterface) {
    // Do nothing, model is not interested
  }

  @Override
  public String getAreaName() {
    return "Model area";
  }

  public AbstractModelContainerWindow getContainerWindow(AbstractModel model) {
    if (model == null) {
      return null;
    }
    // Containers hold root models, so a sub-model is located through its root.
    AbstractModel rootModel = model.getRootModel();

    for (int i = 0; i < windowContainer.size(); i++) {
      AbstractModelContainerWindow modelWindow = (AbstractModelContainerWindow) windowContainer.getTreeNodeAt(i);
      DataContainer modelContainer = modelWindow.getDataContainer();
      if (modelContainer.contains(rootModel)) {
        return modelWindow;
      }
    }
    return null;
  }

  @Override
  public String getGUI_Name() {
    return "Model";
  }

  /**
   * No supported model infos gives one disabled item; more than one adds a general Wizard entry
   * and a separator; each info gets its own item.
   */
  public CMenu getModelMenu(DataTreeInterface dataInterface) {
    CMenu newModel = new CMenu("New Model", false);
    newModel.setIcon(AbstractModel.modelIcon);
    Vector vec = new Vector<>();

    ModelGeneratorWizard.addExternModels(this, vec, dataInterface, false);
    if (vec.isEmpty()) {
      JMenuItem item = new JMenuItem("Matrix Contains No Data");
      item.setEnabled(false);
      newModel.add(item);

    } else {
      if (vec.size() > 1) {
        CMenuItem item = new CMenuItem(dataInterface);
        item.setText("Wizard");
        item.addActionListener(event -> {
          // Each item carries its data interface, which is read back from the item when it is
          // clicked.
          DataTreeInterface input = (DataTreeInterface) ((CMenuItem) event.getSource()).getObject();
          createWindowFromWizard(input, (WizardInfoInterface) null);
        });
        newModel.add(item);
        newModel.addSeparator();
      }
      for (int i = 0; i < vec.size(); i++) {
        final AbstractModelInfo info = (AbstractModelInfo) vec.elementAt(i);
        CMenuItem item = new CMenuItem(info, dataInterface);
        item.addActionListener(event -> {
          CMenuItem menuItem = (CMenuItem) event.getSource();
          AbstractModelInfo info1 = (AbstractModelInfo) menuItem.getObject();
          createWindowFromWizard((DataTreeInterface) menuItem.getObject2(), info1);
        });
        // An item stays visible but disabled when its model type cannot use this data.
        item.setEnabled(info.supportData(dataInterface));
        newModel.add(item);
      }
    }
    return newModel;
  }

  /**
   * Returns the first window whose supportInfo accepts the info, so window order decides between
   * several matches.
   */
  public AbstractModelContainerWindow getModelWindow(AbstractModelInfo info) {
    for (int i = 0; i < windowContainer.size(); i++) {
      AbstractModelContainerWindow modelWindow = (AbstractModelContainerWindow) windowContainer.getTreeNodeAt(i);
      if (modelWindow.supportInfo(info)) {
        return modelWindow;
      }
    }
    return null;
  }

  @Override
  public String getTitle(AbstractWindow window) {
    if (window != null) {
      return "Model - [" + window.getGUI_Name() + "]";
    }
    return "Model - [No Model]";
  }

  @Override
  public ImageIcon getWindowIcon() {
    return AbstractModel.modelViewIcon;
  }

  @Override
  public void guiSelected() {
    // Only model container windows are reported to the project as selected; anything else clears
    // the selection.
    AbstractWindow window = getCurrentWindow();
    if (window instanceof AbstractModelContainerWindow) {
      project_GUI.setSelectedWindow(window);

    } else {
      project_GUI.setSelectedWindow(null);
    }
  }

  /**
   * Posts the global purge signal.
   */
  public void PurgeSignal() {
    PostGlobalMessage((byte) 0, (byte) 0);
  }

  @Override
  public void Save(RandomOutputStream out) throws IOException {
    // Nothing to save
  }

  public void selectModel( AbstractModel model) {
    for (int i = 0; i < windowContainer.size(); i++) {
      AbstractModelContainerWindow modelWindow = (AbstractModelContainerWindow) windowContainer.getTreeNodeAt(i);
      DataContainer modelContainer = modelWindow.getDataContainer();
      // A null model clears the selection in every window; otherwise each window that directly
      // contains the model is selected and shows it.
      if (model == null) {
        modelWindow.selectInformation(null);

      } else if (modelContainer.contains(model)) {
        selectWindow(modelWindow);
        modelWindow.selectInformation(model);
      }
    }
  }

  @Override
  public void setWindowProperties(JPanel newPanel, boolean creation) {
    //_This_ will not create a new window based on its properties
  }

  /**
   * Returns true if a model window supports the given model info.
   *
   * @param info the info to check against
   * @return true if the info is supported, otherwise false.
   */
  public boolean supportModel(AbstractModelInfo info) {
    return getModelWindow(info) != null;
  }

  @Override
  public boolean supportVersion(long version) {
    // Accepts every stored version, since nothing is read back.
    return true;
  }
}
