/*
 * Manages one data set inside a case: a tree node that owns an observation info and a variable
 * info (dataInfo[0] and dataInfo[1]), four control matrices for X/Y training and test, a hidden
 * TransformMatrix holding applied transformations, and containers for transformed and statistic
 * matrices. Script-facing methods such as include, exclude, setTest, setTrain, setX, setY and
 * createModification change the inclusion, train/test and X/Y flag columns of the data infos and
 * then call updateReferences. updateReferences refreshes the result matrix, resizes both infos to
 * its N and K and recalculates every DataSetMatrix. Transformations are read from the infos'
 * transformation nodes into currentResult, and transformationsChanged points the control matrices
 * either at that result or at the original matrix. Nothing is recalculated until setCreated has
 * set iscreated, and the state is written by SavePropertyLocal and read back by the stream
 * constructor under the same property names.
 */
package se.telsatia.map.datasetcontainer.dataset;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.propagation.PropagationDataNode;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.datasettable.AbstractSettings;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.MVframe;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.datainfo.varinfo.XYclass;
import se.telsatia.map.datasetcontainer.dataset.event.DataSetEvent;
import se.telsatia.map.datasetcontainer.dataset.event.DataSetListener;
import se.telsatia.map.datasetcontainer.dataset.selection.AbstractSelectionInfo;
import se.telsatia.map.datasetcontainer.dataset.type.DataSetGroup;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.matrix.TransformedReferenceMatrix;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixListener;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransformInfo;
import se.telsatia.map.datasetcontainer.transform.TransformMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.datasetcontainer.transform.category.CategoryInfo;
import se.telsatia.map.datasetcontainer.transform.reduce.ReduceInfo;
import se.telsatia.map.datasetcontainer.transform.wizard.TransformationWizard;
import se.telsatia.map.main.Data_GUI;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.ProjectProperties;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.PropertiesElement;
import se.telsatia.map.main.StatusBar;
import se.telsatia.map.main.layer.LayerContainer;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.FileDataClass;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.script.StringDataClass;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelContainerWindow;
import se.telsatia.map.model.ModelManager;
import se.telsatia.map.model.ModelWrapper;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.model.modelgenerator.ModelGeneratorWizard;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.statistic.AbstractStatistic;

/**
 * Registered as a listener on the original matrix in initDataSet and removed in cleanUpChild, so
 * that changes there reach matrixChanged and recompute all references.
 */
public class DataSet extends PropagationDataNode implements Cloneable, DataMatrixListener {

  /**
   * Indices into controlMatrix and TYPENAME, also passed as matrix types to getMatrix,
   * getTransformedMatrix and createTransformed; per TYPENAME they stand for X training, X test, Y
   * training and Y test.
   */
  public static final byte XTR = 0;
  public static final byte XTE = 1;
  public static final byte YTR = 2;
  public static final byte YTE = 3;

  /**
   * Display names for the control matrices, indexed by XTR to YTE, so their order must stay in
   * step with those four constants.
   */
  private static final String[] TYPENAME = new String[] {"X Training", "X Test", "Y Training",
      "Y Test"};

  /**
   * One icon shared by every instance; getIcon returns it whatever tree type is asked for.
   */
  public static final ImageIcon icon = AbstractPaint.createIcon(1);
  /**
   * The "X and Y" node that holds the four control matrices and, once createTransformContainer has
   * run, the transformed container as well; get and changeSolidState look up or replace matrices
   * inside it.
   */
  private DataContainer controlContainer;
  /**
   * Holds four transformed matrices in the order X training, X test, Y training, Y test, so
   * getTransformedMatrix can index it with XTR and YTR.
   */
  protected DataContainer transformedContainer;
  private DataContainer statisticContainer;
  /**
   * Owning case; getCase prefers it over the tree parent, and the original matrix, sub-models and
   * data infos are all reached through it.
   */
  private Case dataSetContainer;

  /**
   * Turns 1-based script indices into 0-based ints, skipping the first offset entries; infinite
   * values become Integer.MAX_VALUE. For {1.0, 3.0} with offset 0 the result is {0, 2}; with
   * offset 1 it is {2}.
   */
  private static int[] createArray(Double[] array, int offset) {
    int[] data = new int[array.length - offset];
    for (int i = offset; i < array.length; i++) {
      // Infinity is checked before intValue because the cast of an infinite double would give a
      // clamped value rather than a marker.
      if (Double.isInfinite(array[i])) {
        data[i - offset] = Integer.MAX_VALUE;
      } else {
        data[i - offset] = array[i].intValue() - 1;
      }
    }
    return data;
  }

  /**
   * Index 0 must hold an ObservationInfo and index 1 a VariablesInfo, because getObsDataInfo and
   * getVarDataInfo cast by these positions; the no-arg constructor leaves both slots null.
   */
  private AbstractDataInfo[] dataInfo = new AbstractDataInfo[2];

  /**
   * Entries are DataSetMatrix objects while the set is live, or plain matrices after
   * changeSolidState, so most loops act only on the DataSetMatrix entries.
   */
  private final AbstractDataMatrix[] controlMatrix = new AbstractDataMatrix[4];

  /**
   * Hidden result of the applied transformations, created lazily by createResultMatrix and also
   * written out as the "result" node.
   */
  private TransformMatrix currentResult = null;
  /**
   * Gate for updateReferences; it stays false until setCreated runs, so earlier edits change the
   * flag columns without recalculating any matrix.
   */
  private boolean iscreated = false;
  /**
   * Chooses in doUpdateLocal between fully recomputing the transformed matrices and only copying
   * descriptions into them; setUpdateLocalTransformation also ties the transformed container's
   * visibility to it.
   */
  private boolean updatelocaltransformation;
  /**
   * Read and written only through setReload and isReload.
   */
  private boolean reload;
  /**
   * Set back to null in cleanUpChild.
   */
  public BitSet originalObs;

  /**
   * Builds a bare node with no case, infos or control matrices; getObsDataInfo returns null until
   * initiate is called.
   */
  public DataSet() {
    super("DataSet", true);
  }

  /**
   * Passes the info array returned by the case's getDataInfo straight to initiate.
   */
  public DataSet(Case dataSetContainer) {
    this(dataSetContainer, dataSetContainer.getDataInfo());
  }

  /**
   * Creates new observation and variable infos sized noObs and noVar before initiating.
   */
  public DataSet(Case dataSetContainer, int noObs, int noVar) {
    this(dataSetContainer, new AbstractDataInfo[] {new ObservationInfo(noObs), new VariablesInfo(noVar)});
  }

  /**
   * Restores a saved data set by resolving named nodes in the order SavePropertyLocal writes them:
   * parent case, control container, four control matrices, transformed and statistic containers,
   * infos, result.
   */
  public DataSet(RandomInputStream in, MapProperty mapProperty) throws IOException {
    super(in, mapProperty);
    dataSetContainer = (Case) mapProperty.resolveNodeFromName(in, "parent");
    controlContainer = (DataContainer) mapProperty.resolveNodeFromName(in, "cc");
    for (int i = 0; i < 4; i++) {
      controlMatrix[i] = (AbstractDataMatrix) mapProperty.resolveNodeFromName(in, "cm" + i);
    }
    // When no control container was stored, a new "X and Y" container is built around the restored
    // matrices so getNodeByName and replaceNode still find them.
    if (controlContainer == null) {
      controlContainer = new DataContainer("X and Y", (byte) -1);
      for (int i = 0; i < 4; i++) {
        controlContainer.addTreeNode(controlMatrix[i]);
      }
      addTreeNode(controlContainer);
    }

    transformedContainer = (DataContainer) mapProperty.resolveNodeFromName(in, "tc");
    statisticContainer = (DataContainer) mapProperty.resolveNodeFromName(in, "sc");

    // Infos are resolved as named nodes only when the "support" flag is present and true;
    // otherwise they are read from an inline DataInfo block built against the case's infos and
    // added as tree nodes here.
    boolean support = false;
    if (mapProperty.hasProperty("support")) {
      support = mapProperty.getLVBoolean();
    }
    // Without a parent case the infos stay null, so nothing that reaches getObsDataInfo or
    // getVarDataInfo can work on such a set.
    if (dataSetContainer != null) {
      initDataSet(dataSetContainer);

      if (support) {
        dataInfo[0] = (AbstractDataInfo) mapProperty.resolveNodeFromName(in, "obsinfo");
        dataInfo[1] = (AbstractDataInfo) mapProperty.resolveNodeFromName(in, "varinfo");
      } else {
        in.beginDataBlock("DataInfo", false);
        dataInfo[0] = new ObservationInfo(in, dataSetContainer.getDataInfo(0));
        dataInfo[1] = new VariablesInfo(in, dataSetContainer.getDataInfo(1));
        in.endDataBlock();

        this.addTreeNode(dataInfo[0]);
        this.addTreeNode(dataInfo[1]);
      }
    }
    // The result matrix is restored last because createResultMatrix would otherwise make a new one
    // on first use.
    currentResult = (TransformMatrix) mapProperty.resolveNodeFromName(in, "result");

    // Defaults to false when the "ult" property is absent.
    updatelocaltransformation = mapProperty.getPropertyBoolean("ult", false);
  }

  /**
   * Used by cloneThisDataSet with cloned infos; initiate builds all containers and matrices around
   * them.
   */
  private DataSet(Case dataSetContainer, AbstractDataInfo[] dataInfo) {
    super("DataSet", true);
    initiate(dataSetContainer, dataInfo);
  }

  /**
   * Inserts rows into the observation info and columns into the variable info; counts of zero or
   * less skip that side, and references are refreshed in every case.
   */
  public void addData(int anRow, int noRowAdd, int aColumn, int noColumnAdd, boolean doRemove) {
    if (noRowAdd > 0) {
      getObsDataInfo().insertData(anRow, noRowAdd, doRemove);
    }
    if (noColumnAdd > 0) {
      getVarDataInfo().insertData(aColumn, noColumnAdd, doRemove);
    }
    updateReferences();
  }

  /**
   * isVariable picks the variable info (index 1), otherwise the observation info; the protection
   * state is passed on with the descriptions.
   */
  public void addDescription(String[] obsDescription, boolean isVariable) {
    dataInfo[isVariable ? 1 : 0].addDescription(obsDescription, isProtected());
  }

  /**
   * Fills the data set's context menu with model, statistic and table menus, templates, clone,
   * apply, delete, rename and prediction items; with no project GUI nothing is added.
   */
  public void addToPopupMenu(Project_GUI pGUI, JPopupMenu popupMenu) {
    if (pGUI == null) {
      return;
    }
    popupMenu.add(pGUI.getModel_GUI().getModelMenu(this));
    CMenu statMenu = AbstractStatistic.getStatisticMenu(this);
    if (statMenu != null) {
      popupMenu.add(statMenu);
    }
    popupMenu.add(pGUI.getData_GUI().getTableMenu(this));
    popupMenu.addSeparator();
    CMenu appTemplate = new CMenu("Apply Template", true);
    ScriptManager.addScriptToMenu(appTemplate, this, this, "table", "dataset");
    popupMenu.add(appTemplate);
    popupMenu.addSeparator();


    // Cloning goes through cloneAndShowDataSet, which asks for a name and then opens a table for
    // the copy.
    CMenuItem cloneDataItem = new CMenuItem(pGUI.getData_GUI(), true);
    cloneDataItem.setText("Clone DataSet");
    cloneDataItem.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/clone.png")));
    cloneDataItem.addActionListener(e -> cloneAndShowDataSet(pGUI));
    popupMenu.add(cloneDataItem);

    // The hierarchy item appears only under the license check and calls createHierarchyDataSet.
    if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
      CMenuItem hierarchyDataItem = new CMenuItem(pGUI.getData_GUI(), true);
      hierarchyDataItem.setText("Hierarchy DataSet");
      hierarchyDataItem.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/clone.png")));
      hierarchyDataItem.addActionListener(e -> createHierarchyDataSet());
      popupMenu.add(hierarchyDataItem);
    }

    // Enabled only when hasChanged reports pending changes; doUpdate runs without a progress
    // manager.
    CMenuItem applyChanges = new CMenuItem("Apply Changes", true) {
      @Override
      public void actionPerformed(ActionEvent e) {
        DataSet.this.doUpdate(null);
      }
    };

    applyChanges.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/update.png")));
    applyChanges.setEnabled(hasChanged());
    popupMenu.add(applyChanges);

    // Deletion asks for OK first; any other answer, including closing the dialog, leaves the set
    // untouched.
    CMenuItem deleteAll = new CMenuItem(pGUI, true);
    deleteAll.setText("Delete");
    deleteAll.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/delete.png")));
    deleteAll.addActionListener(e -> {
      int ret = JOptionPane.showConfirmDialog(IniManager.getMainFrame(),
          "Really delete selected data set?", "Really delete?", JOptionPane.OK_CANCEL_OPTION);
      if (ret != JOptionPane.OK_OPTION) {
        return;
      }
      // The project is captured before cleanUp runs, so purgeSignal is still sent to it
      // afterwards.
      Project_GUI proj = getProject_GUI();
      DataSet.this.cleanUp();
      if (proj != null) {
        proj.purgeSignal();
      }
    });

    popupMenu.add(deleteAll);

    // A cancelled input dialog returns null and keeps the old name.
    CMenuItem rename = new CMenuItem("Rename", true);
    rename.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/rename.png")));
    rename.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent arg0) {
            String newname = JOptionPane.showInputDialog(IniManager.getMainFrame(),
                "Enter the new name for " + name, name);
            if (newname != null) {
              setName(newname);
              // setName already fires a DataTreeEvent with this data set as source; this second
              // event carries the listener as source.
              triggerPropertyEvent(new DataTreeEvent(this, DataSet.this, newname));
            }
          }
        });
    popupMenu.add(rename);
    popupMenu.addSeparator();

    // Predicts this data set with a model chosen from a file; the work runs inside a progress
    // manager, and any exception is logged and shown rather than thrown.
    CMenuItem predictDataSet = new CMenuItem("Predict DataSet from Model", true);
    predictDataSet.addActionListener(e -> {
      final jopensaveDialog modeldialog = ImportHelper.createModelDialog("Choose calibration model",
          null, true);
      modeldialog.setPreview(null, true);
      modeldialog.setMultiSelectionEnabled(false);
      if (modeldialog.openshow()) {
        ProgressManager pm = new ProgressManagerImpl() {
          @Override
          public Object doWork() {
            try {
              File modelfile = modeldialog.getSelectedFile();
              List<AbstractModel> models = new ArrayList<>();

              // A project file can hold several models, so the user picks one or the first entry,
              // which selects all of them; a plain model file yields exactly one model.
              boolean isProjectFile = LoadHelper.isProjectFile(modelfile.getName());
              if (isProjectFile) {
                List<AbstractModel> list = new ArrayList<>();
                ModelManager.collectModels(this, modelfile, list);
                // input[0] is the "all models" choice and input[i + 1] holds list.get(i), so two
                // models give a three-entry choice list.
                Object[] input = new Object[list.size() + 1];
                input[0] = "All connect models";
                for (int i = 0; i < list.size(); i++) {
                  input[i + 1] = list.get(i);
                }

                Object selection = JOptionPane.showInputDialog(this.getWindow(),
                    "Select model from list", "Select model in project",
                    JOptionPane.INFORMATION_MESSAGE, null, input, null);
                // A cancelled choice stops the work without predicting.
                if (selection == null) {
                  return null;
                }
                if (selection instanceof AbstractModel) {
                  models.add((AbstractModel) selection);
                } else {
                  models = list;
                }
              } else {
                models.add(ModelManager.loadModelIntoProject(this, modelfile));
              }

              // One model goes through the prediction dialog; several models are predicted
              // together by predictWithModelList without a dialog.
              if (models.isEmpty()) {
                return null;
              } else if (models.size() == 1) {
                // The model, or its case when it has one, is hidden in the tree while the dialog
                // is open and is shown again only after a successful script.
                AbstractModel model = models.get(0);
                if (model.getCase() != null) {
                  model.getCase().setVisibleInTree(false);
                } else {
                  model.setVisibleInTree(false);
                }

                JComboBoxCell tempcm = new JComboBoxCell();
                ScriptManager.addScriptInfoComboBox(tempcm, "prediction",
                    new Object[] {DataSet.this, model});

                List<AbstractScriptInfo> transformList = new ArrayList<>();
                for (int i = 0; i < tempcm.getItemCount(); i++) {
                  if (tempcm.getItemAt(i) instanceof AbstractScriptInfo) {
                    transformList.add((AbstractScriptInfo) tempcm.getItemAt(i));
                  }
                }

                // The dialog decides between a new prediction (plain or script-based) and adding a
                // prediction to an existing category and class.
                DataSetPredictionDialog dialog = new DataSetPredictionDialog(this.getWindow(),
                    DataSet.this, model);
                boolean doPrediction = dialog.showModel();
                if (doPrediction) {
                  if (dialog.isNewPrediction()) {
                    AbstractScriptInfo selection = dialog.getScriptTemplate();
                    // Without a script template the model builds the prediction itself; with one,
                    // a ScriptManager evaluates the template with "dataset" and "calibrationmodel"
                    // bound.
                    if (selection == null) {
                      model.createPrediction(this, DataSet.this);
                    } else {
                      ScriptManager sm = new ScriptManager(pGUI);
                      sm.addVariable(DataSet.this, "dataset");
                      sm.addVariable(model, "calibrationmodel");
                      // A failed script evaluation cleans up the model or its case instead of
                      // showing it again.
                      if (sm.evaluteScript(this, selection.getScript(), false, true)) {
                        if (model.getCase() != null) {
                          model.getCase().setVisibleInTree(true);
                        } else {
                          model.setVisibleInTree(true);
                        }
                      } else if (model.getCase() != null) {
                        model.getCase().cleanUp();
                      } else {
                        model.cleanUp();
                      }
                    }
                  } else {
                    // Reuses the category and class picked in the dialog.
                    model.addPrediction(this, DataSet.this, dialog.getPredCategory(),
                        dialog.getPredClass());
                  }
                }
              } else {
                ModelManager.predictWithModelList(this, models, DataSet.this, null);
              }

              // Models taken from a project file are added under this data set's case once
              // prediction has run.
              if (isProjectFile) {
                Case dataTree = DataSet.this.getCase();
                for (DataTreeInterface model : models) {
                  dataTree.addTreeNode(model);
                }
              }
            } catch (Exception ex) {
              ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
            }
            return null;
          }
        };
        // The chosen directory is remembered before the work starts.
        IniManager.setWorkDir((byte) 5, modeldialog.getCurrentDirectory());
        pm.invokeNow();
      }
    });
    popupMenu.add(predictDataSet);
  }


  /**
   * Runs doUpdate with the current deciseconds setting.
   */
  public void applyChanges(ProgressManager pm) {
    applyChanges(pm, null);
  }

  /**
   * A "deciseconds" entry in rows overrides the setting only for this doUpdate; the previous value
   * is restored afterwards.
   */
  public void applyChanges(ProgressManager pm, Properties rows) {
    int deciseconds = getDeciseconds();
    if (ScriptHelper.hasKey(rows, "deciseconds")) {
      setDeciseconds(ScriptHelper.getPropertyInt(rows, "deciseconds"));
    }
    doUpdate(pm);
    setDeciseconds(deciseconds);
  }

  /**
   * Calls doUpdate only when no child model reports that its data set changed; if any model has
   * the flag set, nothing happens.
   */
  public void checkApplyChangesNeeded() {
    boolean hasChanged = false;
    for (int i = 0; i < getTreeNodeCount(); i++) {
      if (getTreeNodeAt(i) instanceof AbstractModel) {
        if (((AbstractModel) getTreeNodeAt(i)).getDatasetchanged()) {
          hasChanged = true;
        }
      }
    }
    if (!hasChanged) {
      doUpdate(null);
    }
  }

  /**
   * Only a live DataSetMatrix is checked for missing values; a plain matrix left by
   * changeSolidState is skipped, and references are refreshed only after a check.
   */
  public void checkMVmatrix(ProgressManager pi, byte matrixtype, int defaultValue,
      String defaultString, int rows) {
    if (controlMatrix[matrixtype] instanceof DataSetMatrix) {
      checkMVmatrix(pi, (DataSetMatrix) controlMatrix[matrixtype], defaultValue, defaultString,
          rows);
      this.updateReferences();
    }
  }

  /**
   * Clones with a name dialog, then adds and selects the copy; returns null when the dialog is
   * cancelled.
   */
  public DataSet cloneAndShowDataSet(Project_GUI pGUI) {
    return cloneAndShowDataSet(null, pGUI);
  }

  /**
   * pGUI is also the parent of the name dialog; the copy is added to the project and selected only
   * when pGUI is not null.
   */
  public DataSet cloneAndShowDataSet(ProgressManager pm, Project_GUI pGUI) {
    DataSet dataSet = cloneDataSet(pm, pGUI);
    if (dataSet != null) {
      if (pGUI != null) {
        dataSet.addDataSetToProject(pGUI);
        pGUI.selectDataTree(dataSet);
      }
    }
    return dataSet;
  }

  /**
   * setCreated with includedagain false builds the transformation results before the table is
   * created from the data set.
   */
  public void addDataSetToProject(Project_GUI pGUI) {
    setCreated(pGUI, false);
    Data_GUI data_GUI = pGUI.getData_GUI();

    DataInit di = new DataInit(this);
    DataSetTable dst = new DataSetTable(di);
    // If a table for this data set is already open, the new table copies whether the observation
    // table is showing.
    DataSetTable old = data_GUI.getTableForDataSet(this);
    if (old != null) {
      dst.showControlTable(old.isObservationTableVisible());
    }

    data_GUI.addWindow(dst, false, true);
  }

  /**
   * Clones without a dialog and adds the copy to the case's data set container under a unique
   * name.
   */
  public DataSet cloneDataSet() {
    return cloneDataSet(true);
  }

  /**
   * Unlike the dialog-based clone, this path calls setCreated on the copy and does not run
   * doUpdateLocal.
   */
  public DataSet cloneDataSet(boolean updateDataTree) {
    DataTreeManager datatreeManager = getDataTreeManager();
    Project_GUI pGUI = datatreeManager != null ? datatreeManager.getProject() : null;
    DataSet dataSet = cloneThisDataSet();
    dataSet.setCreated(pGUI, false);
    // With updateDataTree false the copy is not placed in any container but gets this set's tree
    // manager, so project lookups still work.
    if (updateDataTree) {
      DataContainer datasetContainer = dataSetContainer.getDsContainer();
      dataSet.setName(datasetContainer.getUniqueName(this.toString()));
      datasetContainer.addTreeNode(dataSet);
    } else {
      dataSet.setDataTreeManager(datatreeManager, false);
    }
    return dataSet;
  }

  public DataSet cloneDataSet(Component parent) {
    return cloneDataSet(null, parent);
  }

  public DataSet cloneDataSet(ProgressManager pm, Component parent) {
    return cloneDataSet(pm, parent, true);
  }

  /**
   * The unique name is offered as the default; with showDialog false it is used directly.
   */
  public DataSet cloneDataSet(ProgressManager pm, Component parent, boolean showDialog) {
    DataContainer datasetContainer = dataSetContainer.getDsContainer();
    String uniqueName = datasetContainer.getUniqueName(this.toString());
    if (showDialog) {
      uniqueName = JOptionPane.showInputDialog(parent,
          "Enter the name for the new dataset", uniqueName);
    }
    // A cancelled dialog returns null and nothing is cloned.
    if (uniqueName != null) {
      final DataSet dataSet = cloneThisDataSet();
      dataSet.setName(uniqueName);
      datasetContainer.addTreeNode(dataSet);
      // With a progress manager the local update runs now; otherwise it is scheduled with
      // invokeLater and the copy is returned before its transformed matrices are filled.
      if (pm != null) {
        dataSet.doUpdateLocal(pm);
      } else {
        new ProgressManagerImpl() {
          @Override
          public Object doWork() {
            dataSet.doUpdateLocal(this);
            return null;
          }
        }.invokeLater();
      }
      return dataSet;
    }
    return null;
  }

  /**
   * Purges and cleans up the whole owning case, not only this data set, and clears the project
   * properties.
   */
  public void close() {
    Project_GUI pGUI = getProject_GUI();
    Case dataTree = getCase();
    if (dataTree != null) {
      dataTree.purge();
      dataTree.cleanUp();
    }
    if (pGUI != null) {
      pGUI.getProperties().clearProperties();
      pGUI.purgeSignal();
    }
  }

  /**
   * Copies the variable-side transformations of one type into another data set; each
   * AbstractDataTransform child is cloned, other child nodes are skipped.
   */
  public void copyTransformations(DataSet other, AbstractTransform.Type type) {
    VariablesInfo vi1 = getVarDataInfo();
    VariablesInfo vi2 = other.getVarDataInfo();
    DataTreeInterface treenode1 = vi1.getTransformationNode(type);
    DataTreeInterface treenode2 = vi2.getTransformationNode(type);
    for (int i = 0; i < treenode1.getTreeNodeCount(); i++) {
      if (treenode1.getTreeNodeAt(i) instanceof AbstractDataTransform) {
        AbstractDataTransform adt = (AbstractDataTransform) treenode1.getTreeNodeAt(i);
        treenode2.addTreeNode(adt.cloneThis());
      }
    }
  }

  /**
   * Overloads pass null for the order and the extra properties.
   */
  public AbstractModel createModel(ProgressManager pi, String type) {
    return createModel(pi, type, null, null);
  }

  public AbstractModel createModel(ProgressManager pi, String type, Double order) {
    return createModel(pi, type, order, null);
  }

  public AbstractModel createModel(ProgressManager pi, String type, Properties rows) {
    return createModel(pi, type, null, rows);
  }

  /**
   * Looks up a model generator by type and lets it build a model on this data set, returning null
   * when there is no tree manager and throwing when no generator matches.
   */
  public AbstractModel createModel(ProgressManager pi, String type, Double order,
      Properties rows) {
    // References are refreshed first so the model sees the current inclusion and X/Y flags.
    updateReferences(pi, true);
    String types = EvinceScriptCommands.removeSpace(type);
    int ord = -1;
    if (order != null) {
      ord = order.intValue();
    }
    // rows is created when null because defaults are written into it below.
    if (rows == null) {
      rows = new Properties();
    }
    // Cross-validation over the full set is switched on by default unless the caller set
    // "crossvalidation" or the original data is a LayerMatrix.
    if (!ScriptHelper.hasKey(rows, "crossvalidation")
        && !(getOriginalMatrix() instanceof LayerMatrix)) {
      rows.put("crossvalidation", "true");
      rows.put("cvfull", "true");
    }

    // Types are compared with spaces removed and case ignored, so a type "A B" matches a generator
    // reporting "ab".
    Vector<AbstractModelInfo> modelStorage = new Vector<>();
    ModelGeneratorWizard.addExternModels(null, modelStorage, null, true);
    for (int i = 0; i < modelStorage.size(); i++) {
      AbstractModelInfo modelInfo = modelStorage.elementAt(i);
      if (EvinceScriptCommands.removeSpace(modelInfo.getType()).equalsIgnoreCase(types)) {
        DataTreeManager dm = getDataTreeManager();
        if (dm == null) {
          return null;
        }
        Project_GUI proj = dm.getProject();
        modelInfo.beginWizard();
        AbstractModel m = modelInfo.createModel(pi, this, ord, rows);
        // When the model window exists a shortcut to the new model is added to its container.
        AbstractModelContainerWindow window = proj.getModel_GUI().getModelWindow(modelInfo);
        if (window != null) {
          window.getDataContainer().addShortcut(m);
        }
        return m;
      }
    }
    throw new RuntimeException("Model " + types + " not found");
  }

  /**
   * Overloads cast null to Double[] to select the array-taking variant.
   */
  public AbstractTransform createModification(ProgressManager pi, String aDirection, String type) {
    return createModification(pi, aDirection, type, (Double[]) null);
  }

  public AbstractTransform createModification(ProgressManager pi, String aDirection, String type,
      Double arg) {
    return createModification(pi, aDirection, type, new Double[] {arg}, null);
  }

  public AbstractTransform createModification(ProgressManager pi, String type, String mod,
      Double[] arg) {
    return createModification(pi, type, mod, arg, null);
  }

  /**
   * Finds a transformation by name, builds and configures it for the chosen side, inserts it into
   * the transformation tree, applies it and returns it; it throws on an unknown side or name.
   */
  public AbstractTransform createModification(ProgressManager pi, String type, String mod,
      Double[] arg, Properties rows) {
    boolean isObservation;
    AbstractDataInfo aDataInfo;
    AbstractDataInfo otherDataInfo;
    int direction = 1;
    // obs, obsdescr and obsid select the observation info; var, vardescr and varid the variable
    // info.
    if (type.equalsIgnoreCase("obs") || type.equalsIgnoreCase("obsdescr")
        || type.equalsIgnoreCase("obsid")) {
      // isObservation is false for the observation side and true for the variable side; it is
      // passed as-is to addExternTransforms and negated for createTransform.
      isObservation = false;
      aDataInfo = getObsDataInfo();
      otherDataInfo = getVarDataInfo();
      // The descr and id variants set direction 0 and the plain forms 1; direction only reaches
      // CategoryInfo.setCreateFrom.
      if (type.equalsIgnoreCase("obsdescr") || type.equalsIgnoreCase("obsid")) {
        direction = 0;
      }
    } else if (type.equalsIgnoreCase("var") || type.equalsIgnoreCase("vardescr")
        || type.equalsIgnoreCase("varid")) {
      isObservation = true;
      aDataInfo = getVarDataInfo();
      otherDataInfo = getObsDataInfo();
      if (type.equalsIgnoreCase("vardescr") || type.equalsIgnoreCase("varid")) {
        direction = 0;
      }
    } else {
      throw new RuntimeException("Direction " + type + " is invalid");
    }

    // Spaces are removed from the name before isType compares it.
    mod = EvinceScriptCommands.removeSpace(mod);

    AbstractDataMatrix originalMatrix = getOriginalMatrix();
    Vector<AbstractTransformInfo> miVec = new Vector<>();
    TransformationWizard.addExternTransforms(isObservation, miVec, this, originalMatrix);

    for (int i = 0; i < miVec.size(); i++) {
      AbstractTransformInfo modelInfo = miVec.elementAt(i);
      if (modelInfo.isType(mod)) {
        // Category and reduce transformations need both infos to build their wizard; other kinds
        // use the no-argument wizard.
        if (modelInfo instanceof CategoryInfo) {
          CategoryInfo ci = (CategoryInfo) modelInfo;
          ci.createWizard(this, aDataInfo, otherDataInfo);
          // With arguments the category is built from them; without, the settings panel is turned
          // off so no dialog is shown.
          if (arg != null && arg.length > 0) {
            ci.setCreateFrom(direction, arg);
          } else {
            ci.setUsesettingspanel(false);
          }
        } else if (modelInfo instanceof ReduceInfo) {
          ((ReduceInfo) modelInfo).createWizard(this, aDataInfo, otherDataInfo);
        } else {
          modelInfo.createWizard();
        }

        // Extra properties are handed to data transformations before the transform is created, and
        // again to the transform itself below.
        if (modelInfo instanceof AbstractDataTransformInfo) {
          ((AbstractDataTransformInfo) modelInfo).setProperties(rows);
        }

        AbstractTransform mi = modelInfo.createTransform(originalMatrix, !isObservation, aDataInfo);
        if (rows != null) {
          mi.setExtraArgument(rows);
        }
        // The transform is inserted by priority under the node for its own transformation type.
        LayerContainer modificationRoot = (LayerContainer) aDataInfo
            .getTransformationNode(mi.getTransformationType());
        mi.setCreated(getProject_GUI(), aDataInfo);
        mi.setLayerVisible(true);
        mi.getInnerColumn(aDataInfo.getTransformationNode());
        AbstractSettings.addSortedToPriority(modificationRoot, mi);
        // Script arguments also pick the entries the data transformation applies to.
        if (arg != null && mi instanceof AbstractDataTransform) {
          ((AbstractDataTransform) mi).includeFromScript(arg);
        }
        // Applied before references are refreshed, so updateReferences sees the new
        // transformation; workDone and the info event come last.
        doTransformation(mi, pi);
        updateReferences(pi, true);
        mi.workDone(null);
        aDataInfo.triggerEvent(new DataInfoEvent(aDataInfo, (byte) 0, mi));
        return mi;
      }
    }
    // Reached when no available transformation reports the requested type.
    throw new RuntimeException("No such modification: " + mod);
  }

  public DataTreeInterface createModification(ProgressManager pi, String aDirection,
      String modification, Properties args) {
    return createModification(pi, aDirection, modification, (Double[]) null, args);
  }

  public DataTreeInterface createModification(ProgressManager pi, String aDirection, String model,
      String args) {
    return createModification(pi, aDirection, model, args, null);
  }

  /**
   * When args is null, the indices of all included observations are passed as 1-based arguments;
   * an include column [true, false, true] gives {1.0, 3.0}.
   */
  public DataTreeInterface createModification(ProgressManager pi, String aDirection, String model,
      String args, Properties props) {
    Double[] arg = null;
    if (args == null) {
      IncExclude incExclude = (IncExclude) getObsDataInfo().getGroupColumnByType(1);
      InnerColumnBoolean innerColumn = incExclude.getPrimaryColumn();
      // The array is sized by the count of true values, which must match the number of true
      // entries met in the loop.
      arg = new Double[innerColumn.getNumber(true)];
      int count = 0;
      for (int i = 0; i < innerColumn.getSize(); i++) {
        if (innerColumn.getValueBool(i)) {
          arg[count++] = (double) (i + 1);
        }
      }
    }
    return createModification(pi, aDirection, model, arg, props);
  }

  /**
   * Creates the hidden result matrix on the parent matrix the first time; later calls with saveit
   * re-point the existing one at the parent matrix, and both paths refresh it.
   */
  public void createResultMatrix(boolean saveit) {
    if (currentResult == null) {
      currentResult = new TransformMatrix(getParentMatrix());
      currentResult.setName("Transformed matrix");
      this.addTreeNode(currentResult);
      currentResult.setVisibleInTree(false);
    } else if (saveit) {
      currentResult.setReferenceMatrix(null, getParentMatrix());
    }
    currentResult.updateReferences(true);
  }

  public TransformedReferenceMatrix createTransformed(byte mtype, AbstractDataMatrix trMatrix) {
    return createTransformed(mtype, getMatrix(mtype), trMatrix);
  }

  /**
   * With no main matrix the transformed matrix serves as both the main and the transformed matrix.
   */
  public TransformedReferenceMatrix createTransformed(byte refMatrix, AbstractDataMatrix mainMatrix,
      AbstractDataMatrix trMatrix) {
    if (mainMatrix == null) {
      return new TransformedReferenceMatrix(getMatrix(refMatrix), trMatrix, trMatrix);
    } else {
      return new TransformedReferenceMatrix(getMatrix(refMatrix), mainMatrix, trMatrix);
    }
  }

  /**
   * The project is fetched before cleanUp so purgeSignal can still reach it.
   */
  public void delete() {
    Project_GUI pGUI = getProject_GUI();
    this.cleanUp();
    if (pGUI != null) {
      pGUI.purgeSignal();
    }
  }

  public void deleteModification(String aDirection, AbstractTransform model) {
    deleteModification(aDirection, null, model);
  }

  public void deleteModification(String aDirection, String model) {
    deleteModification(aDirection, model, null);
  }

  public boolean doTransformation(AbstractTransform model) {
    return doTransformation(model, null);
  }

  /**
   * Do Transformation on model.
   *
   * @param model abstract transformation to perform.
   * @param pm current progress manger.
   */
  public boolean doTransformation(AbstractTransform model, ProgressManager pm) {
    // Null or cleaned transforms are refused with false and nothing is applied.
    if (model == null || model.isCleaned()) {
      return false;
    }
    // localUpdate transforms are only registered on the result matrix and not applied here, so
    // currentResult must already exist.
    if (model.getTransformationType() == AbstractTransform.Type.localUpdate) {
      currentResult.addTransformation(model);
    } else {
      // Without a progress manager a temporary one runs the work at once and the outcome is true
      // only when it finished with an ok result.
      if (pm == null) {
        ProgressManager tempPm = new ProgressManagerImpl() {
          @Override
          public Object doWork() {
            DataSet.this.doTransformationLocal(model, this);
            return null;
          }
        };
        tempPm.invokeNow();
        return tempPm.getModalResults() == ProgressManager.Result.ok;
      } else {
        doTransformationLocal(model, pm);
      }
    }
    return true;
  }

  public void doTransformations() {
    doTransformations(null);
  }

  /**
   * Rebuilds the result matrix from scratch and applies every transformation of every type on both
   * infos, then repoints the control matrices.
   */
  public void doTransformations(ProgressManager pm) {
    if (this.getOriginalMatrix() == null) {
      return;
    }
    // Does nothing without an original matrix, since the result matrix and the description reset
    // need its N and K.
    createResultMatrix(true);
    DataTreeInterface treenode;

    AbstractDataInfo[] adi = getDataInfo();

    // Descriptions added by earlier transformations are cleared so reapplying them does not add
    // duplicates.
    clearAddedDescriptions();

    // Counts transformations that reported success; any success makes transformationsChanged use
    // the result matrix instead of the original.
    int callTrans = 0;
    for (int a = 0; a < adi.length; a++) {
      for (AbstractTransform.Type type : AbstractTransform.Type.values()) {
        treenode = adi[a].getTransformationNode(type);

        for (int i = 0; i < treenode.getTreeNodeCount(); i++) {
          if (treenode.getTreeNodeAt(i) instanceof AbstractTransform) {
            if (doTransformation((AbstractTransform) treenode.getTreeNodeAt(i), pm)) {
              callTrans++;
            }
          }
        }
      }
    }
    // workDone is called only after every transformation has been applied, in a second pass over
    // the same nodes.
    for (int a = 0; a < adi.length; a++) {
      for (AbstractTransform.Type type : AbstractTransform.Type.values()) {
        treenode = adi[a].getTransformationNode(type);
        for (int i = 0; i < treenode.getTreeNodeCount(); i++) {
          if (treenode.getTreeNodeAt(i) instanceof AbstractTransform) {
            ((AbstractTransform) treenode.getTreeNodeAt(i)).workDone(null);
          }
        }
      }
    }

    // callTrans > 0 chooses the result matrix as the control matrices' reference; zero keeps the
    // original matrix.
    transformationsChanged(pm, callTrans > 0);
  }

  /**
   * Tree events reaching this node need no handling.
   */
  @Override
  public void eventFinished(DataTreeEvent dTE) {
    //  Do nothing
  }

  /**
   * Excludes the observations marked in the interaction array; references are not refreshed here.
   */
  public void exclude(InteractionArray ia) {
    getDataInfo("obs").setIncluded(ia, false, false);
  }

  public void exclude(ProgressManager pi, String direction) {
    exclude(pi, direction, (Double[]) null);
  }

  /**
   * arg holds 1-based indices; null or empty passes null to setIncluded, leaving the meaning of
   * "no list" to the data info.
   */
  public void exclude(ProgressManager pi, String direction, Double[] arg) {
    if (arg != null && arg.length > 0) {
      AbstractDataInfo adi = getDataInfo(direction);
      adi.setIncluded(createArray(arg, 0), false);
    } else {
      AbstractDataInfo adi = getDataInfo(direction);
      adi.setIncluded(null, false);
    }
    updateReferences(pi, true);
  }

  /**
   * Excludes X variables whose values change fewer than min_variance times; "min_variance_percent"
   * overrides "min_variance" as a percentage of the original row count, truncated, so 5 percent of
   * 250 rows gives 12.
   */
  public void exclude(ProgressManager pi, String direction, String fileName, Properties args) {
    int min_variance = 1;
    if (ScriptHelper.hasKey(args, "min_variance")) {
      min_variance = ScriptHelper.getPropertyInt(args, "min_variance");
    }

    if (ScriptHelper.hasKey(args, "min_variance_percent")) {
      min_variance = (int) (ScriptHelper.getPropertyDouble(args, "min_variance_percent")
          / 100.0 * getOriginalMatrix().getN());
    }
    // Y variables are never checked here because y is false.
    excludeNonVarying(pi, false, min_variance);
  }

  /**
   * The by-class exclusions use keepState false and defer to setByClass, which refreshes
   * references afterwards.
   */
  public void exclude(String direction, AbstractModel am, Double data) {
    exclude(direction, am, new Double[] {data});
  }

  public void exclude(String aDirection, AbstractModel model, Double[] data) {
    setByClass((byte) 1, false, aDirection, model, null, null, data);
  }

  public void exclude(String direction, AbstractModel am, String catName) {
    setByClass((byte) 1, false, direction, am, null, catName, null);
  }

  public void exclude(String aDirection, Category catValue, String aValue) {
    // Works on the category's inner column directly, with -1 in place of an index.
    AbstractDataInfo adi = getDataInfo(aDirection);
    adi.setByClass((byte) 1, catValue.getInnerColumn(), aValue, -1, false);
    updateReferences();
  }

  public void exclude(String aDirection, String category, Double value) {
    exclude(aDirection, category, new Double[] {value});
  }

  /**
   * value is converted to 0-based indices by setByClass and then passed back 1-based to the data
   * info.
   */
  public void exclude(String aDirection, String category, Double[] value) {
    setByClass((byte) 1, false, aDirection, category, null, value);
  }

  public void exclude(String aDirection, String category, String value) {
    setByClass((byte) 1, false, aDirection, category, value, null);
  }

  /**
   * Excludes X training rows with many missing or repeated cells, most affected first; "no_min"
   * caps the exclusions at N minus that number and "min_ratio" is the percentage a row must
   * exceed.
   */
  public void excludeMissing(ProgressManager pi, String direction, Properties args) {
    int maxNoMissingRemoved = 0;
    double minmissing = 0;
    if (args != null) {
      if (ScriptHelper.hasKey(args, "no_min")) {
        maxNoMissingRemoved = ScriptHelper.getPropertyInt(args, "no_min");
      }
      if (ScriptHelper.hasKey(args, "min_ratio")) {
        minmissing = ScriptHelper.getPropertyDouble(args, "min_ratio");
      }
    }
    // Reads the X training matrix, index 0.
    AbstractDataMatrix adm = getMatrix(0);
    int N = adm.getN();
    double K = adm.getK();
    ArrayList<int[]> list = new ArrayList<>(N);

    // K is a double so the percentage below is a floating division.
    for (int i = 0; i < N; i++) {
      int no = 0;
      for (int j = 0; j < K; j++) {
        // A cell counts when it is missing or, from the second column on, equals the value just
        // left of it; for row [5, 5, 5, 7] the count is 2.
        if (adm.isMissing(i, j)) {
          no++;
        } else if (j > 0) {
          if (adm.getValue(i, j - 1) == adm.getValue(i, j)) {
            no++;
          }
        }
      }
      // With the default minmissing of 0, any row with at least one counted cell qualifies; the
      // row above gives 2 / 4 * 100 = 50.
      if (no / K * 100 > minmissing) {
        int[] arr = new int[2];
        arr[0] = i;
        arr[1] = no;
        list.add(arr);
      }
    }
    if (list.size() > 0) {
      // Sorted by count, highest first, so the worst rows are excluded before the cap is reached.
      Collections.sort(list, (o1, o2) -> Float.compare(o2[1], o1[1]));

      InnerColumnBoolean icb = ((IncExclude) getObsDataInfo().getGroupColumnByType(1))
          .getPrimaryColumn();

      // With N = 10 and no_min = 3, at most 7 rows are excluded even when more qualify.
      int maxcount = Math.min(list.size(), N - maxNoMissingRemoved);
      for (int i = 0; i < maxcount; i++) {
        icb.setValueLocal(list.get(i)[0], Boolean.FALSE);
      }
      updateReferences(pi, true);
    }
  }

  /**
   * Excludes variables with no change at all (min_var 1).
   */
  public void excludeNonVarying(ProgressManager pi, boolean y) {
    excludeNonVarying(pi, y, 1);
  }

  /**
   * Checks X training columns, and with y also Y training columns and Y rows with every cell
   * missing, then recalculates the control matrices and posts a status warning naming what was
   * excluded.
   */
  public void excludeNonVarying(ProgressManager pi, boolean y, int var) {
    boolean xe = false;
    if (excludeNonVarying(controlMatrix[XTR], var)) {
      xe = true;
    }
    if (y && excludeNonVarying(controlMatrix[YTR], var)) {
      xe = true;
    }
    // Evaluated after the variable exclusions, only when y is true.
    boolean ye = y && excludeMissingObservations(controlMatrix[YTR]);


    // Only the DataSetMatrix entries are recalculated here; the result matrix and infos are not
    // refreshed.
    if (xe || ye) {
      for (byte b = 0; b < 4; b++) {
        if (controlMatrix[b] instanceof DataSetMatrix) {
          ((DataSetMatrix) controlMatrix[b]).updateReferences(pi, true);
        }
      }
      if (xe && ye) {
        Main_GUI.setStatusMessage(StatusBar.MessageType.WARNING,
            "Variables without variance and observations with missing Y-values were"
                + " automatically excluded from the dataset", 7);
      } else if (ye) {
        Main_GUI.setStatusMessage(StatusBar.MessageType.WARNING,
            "Observations with missing Y-values were automatically excluded from the dataset", 7);
      } else {
        Main_GUI.setStatusMessage(StatusBar.MessageType.WARNING,
            "Variables without variance were automatically excluded from the dataset", 7);
      }
    }
  }

  /**
   * Script accessor keyed by a case-insensitive name; numeric answers come back as double and
   * indices as 1-based doubles, and unknown names fall back to node lookup by name.
   */
  public Object get(String proc) {
    String lproc = proc.toLowerCase();
    if (lproc.equalsIgnoreCase("file")) {
      // Throws when the case has no data source or the source has no file.
      AbstractDataSource ads = this.getCase().getDataSource();
      if (ads != null) {
        File f = ads.getDataSourceFile();
        if (f != null) {
          return new FileDataClass(f);
        }
      }
      throw new RuntimeException("Filepath is not accessible");
    } else if (lproc.equalsIgnoreCase("name")) {
      return this.toString();
    } else if (lproc.equalsIgnoreCase("originalmatrix")) {
      return getOriginalMatrix();
    } else if (lproc.equalsIgnoreCase("case")) {
      return this.getCase();
    } else if (lproc.equalsIgnoreCase("type")) {
      if (this instanceof DataSetGroup) {
        return "Group";
      }
      return "Standard";
    } else if (lproc.equalsIgnoreCase("darkref")
        || lproc.equalsIgnoreCase("whiteref")) {
      // Looks up the case's data source child named "Reference (0%)" for darkref or "Reference
      // (100%)" for whiteref; a missing child gives null.
      DataTreeInterface ref = DataTreeManager.getChildByName(this.getCase().getDataSource(),
          "Reference (" + (lproc.equalsIgnoreCase("darkref") ? "0" : "100") + "%)");
      return ref;
    } else if (lproc.equalsIgnoreCase("observations")) {
      // observations and variables report the size of each side's type-1 group column.
      return (double) ((IncExclude) getObsDataInfo().getGroupColumnByType(1)).size();
    } else if (lproc.equalsIgnoreCase("variables")) {
      return (double) ((IncExclude) getVarDataInfo().getGroupColumnByType(1)).size();
    } else if (lproc.equalsIgnoreCase("included")
        || lproc.equalsIgnoreCase("noincluded")) {
      // Lists observations that are both included and in training; the array is sized by the
      // training group's active true count.
      IncExclude inc = (IncExclude) getObsDataInfo().getGroupColumnByType(1);
      IncExclude tri = (IncExclude) getObsDataInfo().getGroupColumnByType(4);
      int count = tri.getActiveTrueSize();

      if (lproc.equalsIgnoreCase("noincluded")) {
        return (double) count;
      } else {
        double[] set = new double[count];
        InnerColumnBoolean innerColumn = inc.getPrimaryColumn();
        InnerColumnBoolean trainColumn = tri.getPrimaryColumn();
        count = 0;
        for (int i = 0; i < innerColumn.getSize(); i++) {
          if (innerColumn.getValueBool(i) && trainColumn.getValueBool(i)) {
            set[count++] = i + 1;
          }
        }
        return set;
      }
    } else if (lproc.equalsIgnoreCase("yindex")) {
      // Returns 1-based indices of included variables that are not flagged in the type-3 column,
      // the one getInformation counts as X; the array is sized as included count minus X count.
      VariablesInfo vi = getVarDataInfo();
      IncExclude inc = (IncExclude) vi.getGroupColumnByType(1);
      IncExclude xy = (IncExclude) vi.getGroupColumnByType(3);
      int count = vi.getActiveTrueSize(1) - getVarDataInfo().getActiveTrueSize(3);
      double[] set = new double[count];
      InnerColumnBoolean innerColumn = inc.getPrimaryColumn();
      InnerColumnBoolean xyColumn = xy.getPrimaryColumn();
      count = 0;
      for (int i = 0; i < xyColumn.getSize(); i++) {
        if (innerColumn.getValueBool(i) && !xyColumn.getValueBool(i)) {
          set[count++] = i + 1;
        }
      }
      return set;
    } else if (lproc.equalsIgnoreCase("selection")) {
      return getProject_GUI().getInteractionArray(1, 0);
    } else if (lproc.equalsIgnoreCase("projectproperties")) {
      return (getProject_GUI()).getProperties().getProjectPropertiesAll();
    } else if (lproc.startsWith("obsindex_")) {
      // "obsindex_name" returns the 1-based position of the first observation whose primary
      // description equals name ignoring case, or null when none matches.
      String index = lproc.substring("obsindex_".length());
      InnerColumnString columns = (InnerColumnString) getObsDataInfo()
          .getPrimaryColumnByType(0);
      for (int i = 0; i < columns.getSize(); i++) {
        if (columns.getValueLocal(i).equalsIgnoreCase(index)) {
          return (double) i + 1;
        }
      }
      return null;
    } else {
      // Other names are searched first among the control container's children and then among this
      // node's children; not finding them throws.
      DataTreeInterface dti = controlContainer.getNodeByName(lproc);
      if (dti == null) {
        dti = this.getNodeByName(lproc);
      }
      if (dti != null) {
        return dti;
      }
      throw new RuntimeException("No such data matrix: " + lproc);
    }
  }

  /**
   * Falls back to the tree parent's case only when no owning case is set.
   */
  @Override
  public Case getCase() {
    if (this.dataSetContainer != null) {
      return dataSetContainer;
    }
    return super.getCase();
  }

  /**
   * Collects the columns of the type-10 transformations group whose column type is 4; an info
   * without that group gives an empty list.
   */
  public List<InnerColumnClass> getCategories(AbstractDataInfo adi) {
    List<InnerColumnClass> storage = new ArrayList<>();
    Transformations transformation = (Transformations) adi.getGroupColumnByType(10);
    if (transformation != null) {
      for (int i = 0; i < transformation.getColumnCount(); i++) {
        if (transformation.getColumnType(i) == 4) {
          storage.add((InnerColumnClass) transformation.getInnerColumn(i));
        }
      }
    }
    return storage;
  }

  /**
   * Matches the categories first and then the prediction classes by their text ignoring case; it
   * throws NoSuchCategoryException instead of returning null.
   */
  public InnerColumnClass getCategory(AbstractDataInfo dataInfo, String name) {
    List<InnerColumnClass> categories = getCategories(dataInfo);
    for (InnerColumnClass category : categories) {
      if (category.toString().equalsIgnoreCase(name)) {
        return category;
      }
    }
    PredictionClasses predictionclasses = (PredictionClasses) dataInfo
        .getGroupColumnByType(11);
    if (predictionclasses != null) {
      if (predictionclasses.getColumnCount() > 0) {
        for (int i = 0; i < predictionclasses.getColumnCount(); i++) {
          if (predictionclasses.getInnerColumn(i).toString().equalsIgnoreCase(name)) {
            return predictionclasses.getInnerColumn(i);
          }
        }
      }
    }
    throw new NoSuchCategoryException("No such category: " + name);
  }

  public InnerColumnClass getCategory(String category) {
    return getCategory(getObsDataInfo(), category);
  }

  /**
   * Finds the prediction class named "Pred. " followed by the model's name.
   */
  public InnerColumnClass getCategroy(AbstractModel model) {
    PredictionClasses predictionclasses = (PredictionClasses) getObsDataInfo()
        .getGroupColumnByType(11);
    return predictionclasses.getPredictionClass(model, "Pred. " + model.toString());
  }

  /**
   * @return returns the datainfos of this data set.
   */
  public AbstractDataInfo[] getDataInfo() {
    return dataInfo;
  }

  /**
   * Index 0 is the observation info and 1 the variable info.
   */
  public AbstractDataInfo getDataInfo(int aDirection) {
    if (dataInfo == null) {
      return null;
    }
    return dataInfo[aDirection];
  }

  /**
   * howManyToReturn 1 gives variable descriptions and any other value observation descriptions;
   * the result matrix's description is used only when it has no matrix children, otherwise the
   * info's type-0 group.
   */
  public Description getDescription(int howManyToReturn) {
    Description descr = null;
    TransformMatrix tr = getResultMatrix();
    if (tr != null) {
      // getResultMatrix may create the result matrix as a side effect.
      if (!tr.hasMatrixChildren()) {
        if (howManyToReturn == 1) {
          descr = tr.getColumnDescription();
        } else {
          descr = tr.getRowDescription();
        }
      }
    }
    if (descr != null) {
      return descr;
    }
    // The int also indexes dataInfo here, so 1 and 0 select the same side as above.
    return (Description) getDataInfo(howManyToReturn).getGroupColumnByType(0);
  }

  /**
   * Looks up an ENV property of the case through getPropertyIgnoreCase; returns null without a
   * case.
   */
  public StringDataClass getEnv(String identifier) {
    Case dataTree = getCase();
    if (dataTree != null) {
      Properties p = dataTree.getEnvProperties();
      return new StringDataClass(getPropertyIgnoreCase(p, identifier, "ENV"));
    }
    return null;
  }

  @Override
  public ImageIcon getIcon(byte treeType) {
    return icon;
  }

  /**
   * Builds an HTML summary with row counts and included, test and train observation counts, plus
   * variable counts split into X and Y.
   */
  @Override
  public String getInformation() {
    StringBuilder info = new StringBuilder(500);
    info.append("<HTML><BODY><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
    info.append("<TR><TD>Original Data:</TD><TD>");
    info.append(getOriginalMatrix() == null ? "None" : getOriginalMatrix().toString())
        .append("</TD></TR>");
    info.append("<TR><TD>Protection:</TD><TD>").append(isProtected() ? "Protected" : "Unprotected")
        .append("</TD></TR>");
    ObservationInfo adi = getObsDataInfo();
    if (adi != null) {
      info.append("<TR><TD><B>Observations:</B></TD></TR>");
      info.append("<TR><TD>No:</TD><TD>").append(adi.getRowCount()).append("</TD></TR>");
      info.append("<TR><TD>Included:</TD><TD>");
      info.append(adi.getActiveTrueSize(1)).append("</TD></TR>");
      info.append("<TR><TD>Test:</TD><TD>");
      info.append(adi.getActiveTrueSize(5)).append("</TD></TR>");
      info.append("<TR><TD>Train:</TD><TD>");
      info.append(adi.getActiveTrueSize(4)).append("</TD></TR>");
    }
    VariablesInfo vi = getVarDataInfo();
    if (vi != null) {
      int var = vi.getRowCount();
      int inc = vi.getActiveTrueSize(1);
      int trvar = vi.getActiveTrueSize(3);
      info.append("<TR><TD><B>Variables:</B></TD></TR>");
      info.append("<TR><TD>No:</TD><TD>").append(var).append("</TD></TR>");
      info.append("<TR><TD>Included:</TD><TD>").append(inc).append("</TD></TR>");
      info.append("<TR><TD>X:</TD><TD>").append(trvar).append("</TD></TR>");
      // Y is derived as included minus X, so 10 included variables with 7 X flags shows 3.
      info.append("<TR><TD>Y:</TD><TD>").append(inc - trvar).append("</TD></TR>");
    }
    return info.toString();
  }

  /**
   * type is XTR, XTE, YTR or YTE.
   */
  public AbstractDataMatrix getMatrix(int type) {
    if (controlMatrix != null) {
      return controlMatrix[type];
    }
    return null;
  }

  public StringDataClass getMeta(String identifier) {
    Case dataTree = getCase();
    if (dataTree != null) {
      Properties p = dataTree.getMetaProperties();
      return new StringDataClass(getPropertyIgnoreCase(p, identifier, "META"));
    }
    return null;
  }

  /**
   * Delegates to the owning case, which must be set.
   */
  public int getNrSubModels() {
    return dataSetContainer.getNrOfSubModels();
  }

  public ObservationInfo getObsDataInfo() {
    return (ObservationInfo) getDataInfo(0);
  }

  public AbstractDataMatrix getOriginalMatrix() {
    if (dataSetContainer != null) {
      return dataSetContainer.getOriginalMatrix();
    }
    return null;
  }

  /**
   * direction 1 gives the column count K and any other value the row count N; 0 when there is no
   * parent matrix.
   */
  public int getOriginalSize(int direction) {
    AbstractDataMatrix mainMatrix = getParentMatrix();
    if (mainMatrix == null) {
      return 0;
    } else if (direction == 1) {
      return mainMatrix.getK();
    }
    return mainMatrix.getN();
  }

  /**
   * Every internal use of the parent matrix goes through this method, which returns the original
   * matrix.
   */
  public AbstractDataMatrix getParentMatrix() {
    return this.getOriginalMatrix();
  }

  public String getProperty(String name) {
    return getProperty(name, "");
  }

  /**
   * Returns the project property value when the project and property exist, otherwise
   * defaultValue.
   */
  public String getProperty(String name, String defaultValue) {
    Project_GUI pGUI = this.getProject_GUI();
    if (pGUI != null) {
      ProjectProperties projectprops = pGUI.getProperties();
      if (projectprops != null) {
        PropertiesElement property = projectprops.getProperty(name);
        if (property != null) {
          return property.value;
        }
      }
    }
    return defaultValue;
  }

  public StringDataClass getRef(String identifier) {
    Case dataTree = getCase();
    if (dataTree != null) {
      Properties p = dataTree.getRefProperties();
      return new StringDataClass(getPropertyIgnoreCase(p, identifier, "REF"));
    }
    return null;
  }

  /**
   * Creates the result matrix on first access without re-pointing it.
   */
  public TransformMatrix getResultMatrix() {
    if (currentResult == null) {
      createResultMatrix(false);
    }
    return currentResult;
  }

  /**
   * Emits a script that clones the current data set, renames the clone and replays both infos'
   * scripts; for unique name "ds1" it starts "ds1 = dataset.cloneDataSet();ds1.setName(...)".
   */
  @Override
  public String getScript() {
    String dataSetname = getUniqueName();
    StringBuilder script = new StringBuilder();
    script.append(dataSetname).append(" = ")
        .append("dataset.cloneDataSet();");
    script.append(dataSetname).append(".setName(\"").append(this.toString()).append("\");");
    script.append(dataInfo[0].getScript(dataSetname));
    script.append(dataInfo[1].getScript(dataSetname));
    return script.toString();
  }

  @Override
  public String getScriptName() {
    return "dataset";
  }

  /**
   * Fixed at four, the number of control matrices.
   */
  public int getSize() {
    return 4;
  }

  public DataContainer getStatisticContainer() {
    return statisticContainer;
  }

  public ModelWrapper getSubModelAt(int index) {
    return dataSetContainer.getSubModelAt(index);
  }

  /**
   * Retrieves the transformed matrixes in this case.
   *
   * @param type the type (X or Y) on the matrix
   * @return the transformed matrixes in this case
   */
  public AbstractDataMatrix getTransformedMatrix(byte type) {
    // type indexes the children added by createTransformContainer, so XTR reaches X training
    // (transformed) and YTR Y training (transformed).
    if ((transformedContainer != null) && (type <= transformedContainer.getTreeNodeCount())) {
      return (AbstractDataMatrix) transformedContainer.getTreeNodeAt(type);
    }
    return null;
  }

  @Override
  public byte getTreeType() {
    return 1;
  }

  @Override
  public byte getType() {
    return 9;
  }

  public VariablesInfo getVarDataInfo() {
    return (VariablesInfo) getDataInfo(1);
  }

  /**
   * True when any direct child is a model.
   */
  public boolean hasModels() {
    for (int i = 0; i < getTreeNodeCount(); i++) {
      if (getTreeNodeAt(i) instanceof AbstractModel) {
        return true;
      }
    }
    return false;
  }

  /**
   * 1.0 or 0.0 so scripts get a number.
   */
  public Double hasModification(String aDirection, String model) {
    return hasModificationBool(aDirection, model) ? 1.0 : 0.0;
  }

  public boolean hasModificationBool(String aDirection, String model) {
    return getModification(aDirection, model) != null;
  }

  /**
   * Compares transform names case-sensitively and returns the first exact match, or null.
   */
  public AbstractTransform getModification(String aDirection, String model) {
    AbstractDataInfo adi = getDataInfoByDirection(aDirection);
    Transformations transformationNode = adi.getTransformationNode();
    if (transformationNode != null) {
      for (int i = 0; i < transformationNode.getColumnCount(); i++) {
        AbstractTransform transform = transformationNode.getTransform(i);
        if (transform.getName().equals(model)) {
          return transform;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first transform of the given tree type that applies to at least one variable
   * flagged in the info's type-3 column.
   */
  public AbstractTransform getModificationByTreeType(String aDirection, int treeType) {
    AbstractDataInfo adi = getDataInfoByDirection(aDirection);
    InnerColumnBoolean innerColumn = ((InnerColumnBoolean) adi
        .getPrimaryColumnByType(3));
    Transformations transformationNode = adi.getTransformationNode();
    if (transformationNode != null) {
      for (int i = 0; i < transformationNode.getColumnCount(); i++) {
        AbstractTransform transform = transformationNode.getTransform(i);
        // appliedToX treats every transform as matching when the info has no type-3 column.
        if (transform.getTreeType() == treeType && appliedToX(innerColumn, transform)) {
          return transform;
        }
      }
    }
    return null;
  }

  /**
   * True when any index is set in both the transform's boolean column and the given column; the
   * loop runs over the transform's column size.
   */
  private boolean appliedToX(InnerColumnBoolean innerColumn, AbstractTransform transform) {
    if (innerColumn != null) {
      InnerColumnBoolean move = (InnerColumnBoolean) transform.getInnerColumn();
      for (int i = 0; i < move.getSize(); i++) {
        if (move.getValueBool(i) && innerColumn.getValueBool(i)) {
          return true;
        }
      }
      return false;
    }
    // A null column means nothing restricts the match.
    return true;
  }

  /**
   * Searches the result matrix's child nodes, not the infos' transformation trees.
   */
  public AbstractTransform getModificationByTreeTypeFromResult(int treeType) {
    AbstractDataMatrix matrix = getResultMatrix();
    for (int i = 0; i < matrix.getTreeNodeCount(); i++) {
      if (matrix.getTreeNodeAt(i) instanceof AbstractTransform) {
        AbstractTransform transform = (AbstractTransform) matrix.getTreeNodeAt(i);
        if (transform.getTreeType() == treeType) {
          return transform;
        }
      }
    }
    return null;
  }

  /**
   * Any exception is reported as 0.0 rather than thrown.
   */
  public Double hasX() {
    try {
      return hasX(null);
    } catch (Exception e) {
      return 0.0;
    }
  }

  public Double hasX(Properties props) {
    return hasX(props, 0);
  }

  /**
   * Returns 1.0 when X training has more than min rows and columns and at least one column changes
   * value at least min_variance times; a single-row matrix passes without the variance check.
   */
  public Double hasX(Properties props, int min) {
    AbstractDataMatrix adm = getMatrix(0);
    if (adm != null && adm.getN() > min && adm.getK() > min) {
      if (adm.getN() > 1) {
        int min_var = getMinVariance(adm, props, 1);
        ArrayList<Integer> list = getVarianceList(adm, min_var);
        // list holds the columns that vary too little, so with K = 3 and two constant columns, 2 <
        // 3 gives 1.0.
        if (list.size() < adm.getK()) {
          return 1.0;
        }
        return 0.0;
      }
      return 1.0;
    }
    return 0.0;
  }

  public Double hasY() {
    try {
      return hasY(null);
    } catch (Exception e) {
      return 0.0;
    }
  }

  /**
   * 1.0 only when no Y training column falls below the minimum number of value changes; exceptions
   * such as a missing matrix surface through hasY().
   */
  public Double hasY(Properties props) {
    AbstractDataMatrix adm = getMatrix(2);
    int min_var = getMinVariance(adm, props, 1);
    ArrayList<Integer> list = getVarianceList(adm, min_var);
    if (list.size() == 0) {
      return 1.0;
    }
    return 0.0;
  }

  /**
   * Includes the marked observations; references are not refreshed here.
   */
  public void include(InteractionArray ia) {
    getDataInfo("obs").setIncluded(ia, true, false);

  }

  /**
   * values must not be null; an empty array leaves inclusion unchanged but references are still
   * refreshed.
   */
  public void include(ProgressManager pi, String aDirection, Double[] values) {
    if (values.length > 0) {
      AbstractDataInfo adi = getDataInfo(aDirection);
      adi.setIncluded(createArray(values, 0), true);
    }
    updateReferences(pi, true);
  }

  public void include(String direction, String category, Double[] value) {
    setByClass((byte) 1, true, direction, category, null, value);
  }

  public void include(String direction, String category, String stringarg) {
    setByClass((byte) 1, true, direction, category, stringarg, null);
  }

  /**
   * Works on the observation side and marks changes.
   */
  public void includeOnly(int[][] sets, int[] noEleemnts) {
    includeOnly("obs", sets, noEleemnts, null);
  }

  /**
   * Turns the set bits of the interaction array into one 0-based index set sized by getSetCount.
   */
  public void includeOnly(InteractionArray ia) {
    int[][] sets = new int[1][];
    int[] setsize = new int[1];
    setsize[0] = ia.getSetCount();
    sets[0] = new int[setsize[0]];
    int counter = 0;
    // Only indices from the first to the last set bit are scanned.
    for (int i = ia.getFirstSet(); i <= ia.getLastSet(); i++) {
      if (ia.get(i)) {
        sets[0][counter++] = i;
      }
    }
    includeOnly("obs", sets, setsize, null);
  }

  public void includeOnly(ProgressManager pi, String direction, AbstractModel m, String fileName,
      Double v) {
    includeOnly(pi, direction, m, fileName, v, null);
  }

  /**
   * "dcrit" excludes observations farther than the model's critical X distance times v; any other
   * name runs a selection algorithm and includes only the indices it returns.
   */
  public void includeOnly(ProgressManager pi, String direction, AbstractModel m, String fileName,
      Double v, Properties r) {
    int[][] sets;
    // With dcrit 2.0 and v 1.5 every observation whose distance in row 0 of "ObsDMX" exceeds 3.0
    // is excluded and applyChanges runs.
    if (fileName.equals("dcrit")) {
      double dist = m.getDcritX() * v;
      // kref maps the distance matrix's columns to observation indices; adding 1.0 makes them
      // 1-based for exclude.
      ModelMatrix distmatrix = (ModelMatrix) m.getMatrixByName("ObsDMX");
      int[] index = distmatrix.getKref();
      ArrayList<Double> list = new ArrayList<>();
      for (int i = 0; i < distmatrix.getK(); i++) {
        if (distmatrix.getValue(0, i) > dist) {
          list.add(index[i] + 1.0);
        }
      }
      if (list.size() > 0) {
        Double[] inarr = new Double[list.size()];
        for (int i = 0; i < list.size(); i++) {
          inarr[i] = list.get(i);
        }
        // Changes are applied only when at least one observation was over the limit.
        exclude(pi, "obs", inarr);
        applyChanges(pi);
      }
    } else {
      // v is converted with intValue inside, so the selection path needs a non-null v.
      sets = getIndexBySelectionAlgorithm(pi, m, fileName, v, r);
      if (sets == null) {
        throw new RuntimeException("No such selection algorithm: " + fileName);
      }
      includeOnly(sets, null);
    }
  }

  public void includeOnly(String aDirection, Category category, String value) {
    includeOnly(aDirection, category.toString(), value, null);
  }

  public void includeOnly(String aDirection, AbstractModel model, String value) {
    includeOnly(aDirection, model, value, null);
  }

  public void includeOnly(String aDirection, Category category, String value, Properties r) {
    includeOnly(aDirection, category.toString(), value, r);
  }

  /**
   * 1-based script indices become one 0-based set; {2.0, 5.0} gives {1, 4}.
   */
  public void includeOnly(String aDirection, Double[] arg) {
    int[][] sets = new int[1][];
    sets[0] = new int[arg.length];
    for (int i = 0; i < arg.length; i++) {
      sets[0][i] = arg[i].intValue() - 1;
    }
    includeOnly(aDirection, sets, new int[] {arg.length}, null);
  }

  /**
   * Input a set sets and size list to include only this sets to be active.
   */
  public void includeOnly(String aDirection, int[][] sets, int[] noElement, Properties r) {
    // Observations: clears the training column (type 4) and the include column (type 1) and sets
    // both for the listed indices; variables: clears inclusion only for those flagged in the
    // type-3 column and includes the listed ones.
    int counter;
    IncExclude inc;
    AbstractDataInfo adi;
    InnerColumnBoolean xy = null;

    if (aDirection.equalsIgnoreCase("obs")) {
      adi = getObsDataInfo();
      inc = (IncExclude) adi.getGroupColumnByType(4);
      xy = ((IncExclude) adi.getGroupColumnByType(1)).getPrimaryColumn();
    } else {
      adi = getVarDataInfo();
      inc = (IncExclude) adi.getGroupColumnByType(1);
    }

    InnerColumnBoolean icb = inc.getPrimaryColumn();

    // Variables not flagged in the type-3 column keep their inclusion state.
    if (aDirection.equalsIgnoreCase("obs")) {
      icb.fillColumn(false);
      xy.fillColumn(false);
    } else {
      InnerColumnBoolean yIcb = ((IncExclude) adi.getGroupColumnByType(3))
          .getPrimaryColumn();
      for (int i = 0; i < icb.getSize(); i++) {
        if (yIcb.getValueBool(i)) {
          icb.setValueBool(i, false);
        }
      }
    }

    for (int a = 0; a < sets.length; a++) {
      int len = sets[a].length;
      // noElement limits each set to its first noElement[a] entries; null uses each whole set.
      if (noElement != null) {
        len = noElement[a];
      }
      for (counter = 0; counter < len; counter++) {
        icb.setValueBool(sets[a][counter], true);
        if (xy != null) {
          xy.setValueBool(sets[a][counter], true);
        }
      }
    }
    // The "setchanged" property can suppress marking the set as changed.
    boolean setChanged = true;
    if (r != null && ScriptHelper.hasKey(r, "setchanged")) {
      setChanged = ScriptHelper.getPropertyBool(r, "setchanged");
    }
    updateReferences(setChanged);
  }

  /**
   * Among the currently included entries, keeps only those whose description prefix before the
   * first underscore equals one of arg; excluded entries stay excluded.
   */
  public void includeOnly(String aDirection, String[] arg) {
    AbstractDataInfo adi = getDataInfo(aDirection);
    InnerColumnString ics = (InnerColumnString) adi.getPrimaryColumnByType(0);
    InnerColumnBoolean icb = (InnerColumnBoolean) adi.getPrimaryColumnByType(1);
    int size = ics.getSize();
    for (int i = 0; i < size; i++) {
      if (icb.getValueBool(i)) {
        icb.setValueBool(i, false);
        // "A_01" and "A_02" both give prefix "A", so arg {"A"} keeps both.
        String val = ics.getValueLocal(i).split("_")[0];
        for (String nval : arg) {
          if (val.equals(nval)) {
            icb.setValueBool(i, true);
            break;
          }
        }
      }
    }
  }

  public void includeOnly(String aDirection, String value, String stringarg) {
    includeOnly(aDirection, value, stringarg, null);
  }

  /**
   * Clears the include column and includes the entries of the model's class value; with
   * "intersect" the indices from getIndex(false), read before clearing, are set back to false.
   */
  public void includeOnly(String aDirection, AbstractModel model, String value, Properties r) {
    boolean intersect = false;
    if (r != null && ScriptHelper.hasKey(r, "intersect")) {
      intersect = ScriptHelper.getPropertyBool(r, "intersect");
    }
    AbstractDataInfo adi = null;
    if (aDirection.equalsIgnoreCase("obs")) {
      adi = getObsDataInfo();
    } else if (aDirection.equalsIgnoreCase("var")) {
      adi = getVarDataInfo();
    }

    InnerColumnBoolean icb = ((IncExclude) adi.getGroupColumnByType(1)).getPrimaryColumn();

    int index[] = null;
    // The index list must be captured before fillColumn wipes the column.
    if (intersect) {
      index = icb.getIndex(false);
    }
    icb.fillColumn(false);
    setByClass((byte) 1, true, aDirection, model, null, value, null);
    // setByClass has already refreshed references; a second refresh follows the intersect pass.
    if (intersect) {
      for (int i : index) {
        icb.setValueBool(i, false);
      }
      updateReferences();
    }
  }

  /**
   * Same flow as the model variant, with a named category instead of a model.
   */
  public void includeOnly(String aDirection, String category, String stringarg, Properties r) {
    boolean intersect = false;
    if (r != null && ScriptHelper.hasKey(r, "intersect")) {
      intersect = ScriptHelper.getPropertyBool(r, "intersect");
    }
    AbstractDataInfo adi = null;
    if (aDirection.equalsIgnoreCase("obs")) {
      adi = getObsDataInfo();
    } else if (aDirection.equalsIgnoreCase("var")) {
      adi = getVarDataInfo();
    }

    InnerColumnBoolean icb = ((IncExclude) adi.getGroupColumnByType(1)).getPrimaryColumn();

    int index[] = null;
    if (intersect) {
      index = icb.getIndex(false);
    }
    icb.fillColumn(false);
    setByClass((byte) 1, true, aDirection, category, stringarg, null);
    if (intersect) {
      for (int i : index) {
        icb.setValueBool(i, false);
      }
      updateReferences();
    }
  }

  public double[] index(ProgressManager pi, AbstractModel m, String fileName, Double v) {
    return index(pi, m, fileName, v, null);
  }

  /**
   * Flattens the selection algorithm's index sets into one array of 0-based doubles; {{2, 5}, {7}}
   * gives {2.0, 5.0, 7.0}.
   */
  public double[] index(ProgressManager pi, AbstractModel m, String fileName, Double v,
      Properties r) {
    int[][] arr = getIndexBySelectionAlgorithm(pi, m, fileName, v, r);
    int size = 0;
    for (int[] element : arr) {
      size += element.length;
    }
    double[] outarray = new double[size];
    int counter = 0;
    for (int[] element : arr) {
      for (int i = 0; i < element.length; i++) {
        outarray[counter++] = element[i];
      }
    }
    return outarray;
  }

  /**
   * Returns the 1-based position of each argument's first case-insensitive match in the primary
   * description; an unmatched argument leaves 0.0.
   */
  public double[] index(String direction, Object[] arg) {
    boolean isx = direction.equalsIgnoreCase("obs");
    Description desc = (Description) getDataInfo(isx ? 0 : 1).getGroupColumnByType(0);
    InnerColumnString ic = desc.getPrimaryColumn();
    double[] outarr = new double[arg.length];
    for (int i = 0; i < arg.length; i++) {
      String value = arg[i].toString();
      for (int a = 0; a < ic.getSize(); a++) {
        if (value.equalsIgnoreCase(ic.getValueLocal(a))) {
          // Position 0 becomes 1.0, so 0.0 cannot mean a real match.
          outarr[i] = a + 1;
          break;
        }
      }
    }
    return outarr;
  }

  public double[] index(String direction, String arg) {
    return index(direction, new Object[] {arg});
  }

  /**
   * bounds is a bracketed list of four numbers; getBounds yields null for any other count.
   */
  public Double[] index(String aDirection, String col, String bounds) {
    return getOriginalMatrix().index(aDirection, col, getBounds(bounds));
  }

  /**
   * Strips the first and last characters and splits on commas; "(0.5,1,2,3)" gives {0.5, 1.0, 2.0,
   * 3.0} and "(1,2)" gives null.
   */
  private Double[] getBounds(String data) {
    String[] split = data.substring(1, data.length() - 1).split(",");
    Double[] values = new Double[split.length];
    // The count is checked before parsing, so a wrong count returns null without parsing any
    // value.
    if (values.length != 4) {
      return null;
    }
    for (int i = 0; i < split.length; i++) {
      values[i] = Double.valueOf(split[i]);
    }
    return values;
  }

  /**
   * Filters directly on the original matrix.
   */
  public Double[] index(String aDirection, String col, Double[] filter) {
    AbstractDataMatrix src = getOriginalMatrix();
    return src.index(aDirection, col, filter);
  }

  /**
   * Asks the owning case; false without one.
   */
  public boolean isExternal() {
    Case dataTree = getCase();
    if (dataTree != null) {
      return dataTree.isExternal();
    }
    return false;
  }

  /**
   * A foldable parent matrix counts as multi-layer.
   */
  public boolean isMultiLayer() {
    AbstractDataMatrix adm = getParentMatrix();
    if (adm != null) {
      return adm.isFoldable();
    }
    return false;
  }

  public boolean isUpdateLocalTransformation() {
    return updatelocaltransformation;
  }

  public Object[] list(String category) {
    return list(null, category);
  }

  /**
   * Lists categories, child models, included or excluded observations, or by default the
   * descriptions of original columns not flagged in the variable type-3 column.
   */
  public Object[] list(String aDirection, String category) {
    if (category.equalsIgnoreCase("categories")) {
      if (aDirection == null) {
        throw new RuntimeException("Type (" + category + ") + required direction parameter");
      }
      boolean obs = aDirection.equalsIgnoreCase("obs");
      AbstractDataInfo dataInfo = getDataInfo(obs ? 0 : 1);
      Transformations transformation = (Transformations) dataInfo
          .getGroupColumnByType(10);
      if (transformation != null) {
        ArrayList<InnerColumnClass> storage = new ArrayList<>();
        for (int i = 0; i < transformation.getColumnCount(); i++) {
          // Type-4 transformation columns come first, followed by the prediction classes.
          if (transformation.getColumnType(i) == 4) {
            storage.add((InnerColumnClass) transformation.getInnerColumn(i));
          }
        }

        PredictionClasses previousPredictions = (PredictionClasses) dataInfo
            .getGroupColumnByType(11);
        if (previousPredictions != null) {
          if (previousPredictions.getColumnCount() > 0) {
            for (int i = 0; i < previousPredictions.getColumnCount(); i++) {
              storage.add(previousPredictions.getInnerColumn(i));
            }
          }
        }

        InnerColumnClass[] carray = new InnerColumnClass[storage.size()];
        for (int i = 0; i < storage.size(); i++) {
          carray[i] = storage.get(i);
        }
        return carray;
      }
    } else if (category.equalsIgnoreCase("model")) {
      // Child models in tree order.
      List<AbstractModel> modelstor = new ArrayList<>();
      for (int i = 0; i < getTreeNodeCount(); i++) {
        if (getTreeNodeAt(i) instanceof AbstractModel) {
          modelstor.add((AbstractModel) getTreeNodeAt(i));
        }
      }
      return modelstor.toArray();
    } else if (category.equalsIgnoreCase("included")
        || category.equalsIgnoreCase("included_obs")
        || category.equalsIgnoreCase("excluded")) {
      IncExclude inc = (IncExclude) getObsDataInfo().getGroupColumnByType(1);
      IncExclude tri = (IncExclude) getObsDataInfo().getGroupColumnByType(4);
      // "excluded" lists observations that are not included yet still flagged for training; the
      // included forms list every included observation.
      boolean inclusive = !category.equalsIgnoreCase("excluded");

      List<Double> storage = new ArrayList<>();
      InnerColumnBoolean innerColumn = inc.getPrimaryColumn();
      InnerColumnBoolean trainColumn = tri.getPrimaryColumn();
      for (int i = 0; i < innerColumn.getSize(); i++) {
        if ((innerColumn.getValueBool(i) == inclusive)
            && (inclusive || trainColumn.getValueBool(i))) {
          storage.add((double) (i + 1));
        }
      }

      // "included_obs" maps the 1-based indices back to observation descriptions.
      if (category.equalsIgnoreCase("included_obs")) {
        InnerColumnString ics = (InnerColumnString) getObsDataInfo()
            .getPrimaryColumnByType(0);
        String[] carray = new String[storage.size()];
        for (int i = 0; i < storage.size(); i++) {
          carray[i] = ics.getValueLocal(storage.get(i).intValue() - 1);
        }
        return carray;
      } else {
        Double[] carray = new Double[storage.size()];
        for (int i = 0; i < storage.size(); i++) {
          carray[i] = storage.get(i).doubleValue();
        }
        return carray;
      }
    }

    // Default listing: columns whose type-3 flag is false, limited to the original matrix's K
    // columns.
    InnerColumnBoolean icb = ((IncExclude) getVarDataInfo().getGroupColumnByType(3))
        .getPrimaryColumn();
    List<Object> arr = new LinkedList<>();

    AbstractDataMatrix adm = this.getOriginalMatrix();
    for (int i = 0; i < icb.getSize(); i++) {
      if (i < adm.getK()) {
        if (!icb.getValueBool(i)) {
          arr.add(adm.getColumnDescription(i, 0));
        }
      }
    }
    return arr.toArray();
  }

  /**
   * A change in the original matrix recalculates everything and marks the set changed.
   */
  @Override
  public void matrixChanged(DataMatrixEvent de) {
    updateReferences(de.getProgressManager(), true);
  }

  @Override
  public void nodeReplaced(DataTreeEvent dTE) {
  }

  @Override
  public void propertyChanged(DataTreeEvent dTE) {
  }

  /**
   * Removes both infos from the tree and replaces them with empty ones, so later index lookups see
   * zero rows and columns.
   */
  public void removeDataInfo() {
    if (dataInfo != null) {
      if (dataInfo[0] != null) {
        this.removeTreeNode(dataInfo[0]);
      }
      if (dataInfo[1] != null) {
        this.removeTreeNode(dataInfo[1]);
      }
    }
    dataInfo = new AbstractDataInfo[] {new ObservationInfo(0), new VariablesInfo(0)};
  }

  /**
   * Removes observations and variables by index.
   *
   * @param obs used to remove observations in dataset
   * @param vari used to remove variables in the dataset
   */
  public void removeIndex(int[] obs, int[] vari, boolean massremoval) {
    // Either array may be null to leave that side untouched; massremoval is passed on to the
    // infos.
    if (obs != null) {
      getObsDataInfo().removeIndex(obs, massremoval);
    }
    if (vari != null) {
      getVarDataInfo().removeIndex(vari, massremoval);
    }
    updateReferences();
  }

  /**
   * Property names must match those the stream constructor resolves.
   */
  @Override
  public void SavePropertyLocal(RandomOutputStream out) throws IOException {
    super.SavePropertyLocal(out);
    out.writePropertyStringUTF("name", toString());
    out.writePropertyNode("parent", dataSetContainer);
    out.writePropertyNode("cc", controlContainer);
    out.writePropertyNode("tc", transformedContainer);
    out.writePropertyNode("sc", statisticContainer);
    for (int i = 0; i < 4; i++) {
      out.writePropertyNode("cm" + i, controlMatrix[i]);
    }
    // Always written as true, so a saved set is reloaded through the named-node path for its
    // infos.
    out.writePropertyBoolean("support", true);
    out.writePropertyNode("obsinfo", dataInfo[0]);
    out.writePropertyNode("varinfo", dataInfo[1]);
    out.writePropertyNode("result", currentResult);
    out.writePropertyBoolean("ult", updatelocaltransformation);
  }

  /**
   * Builds an observation interaction array sized to the original N, marks the 1-based indices and
   * pushes it as a selection.
   */
  public void select(Double[] ind) {
    Project_GUI pGUI = this.getProject_GUI();
    InteractionArray ia = pGUI.getInteractionArray(this, 1, getOriginalMatrix().getN(), 0);
    for (Double element : ind) {
      // 1.0 marks index 0.
      ia.set((int) (element.doubleValue() - 1.0));
    }
    doInteractionOnly(pGUI, ia);
  }

  /**
   * Copies each bit of ia into a fresh array sized to the original N, then pushes it as a
   * selection.
   */
  public void select(InteractionArray ia) {
    Project_GUI pGUI = this.getProject_GUI();
    InteractionArray ia2 = pGUI.getInteractionArray(this, 1, getOriginalMatrix().getN(), 0);

    for (int i = 0; i < ia.size(); i++) {
      ia2.set(i, ia.get(i));
    }
    doInteractionOnly(pGUI, ia2);
  }

  /**
   * Wraps the array in an InteractionInterface whose only active member returns it for any type;
   * every other callback does nothing.
   */
  private static void doInteractionOnly(Project_GUI pGUI, final InteractionArray ia) {
    pGUI.doInteractionOnly(new InteractionInterface() {
      @Override
      public boolean doInteraction(InteractionInterface iI) {
        return false;
      }

      @Override
      public void doQuickInteraction(InteractionInterface iI, int setStart, int varStart, int varEnd, int type) {}

      @Override
      public void finishInteraction() {}

      public InteractionArray getInteractionArray(int type) {
        return ia;
      }

      @Override
      public void prepareInteraction() {}

      @Override
      public void setInteractionFlag(byte flags) {}
    });
  }

  /**
   * The result matrix gives a start and end index for the category; each variable in [start, end)
   * is included and gets value as its X flag.
   */
  public void setByXY(int type, String category, boolean value) {
    int[] indecies = this.getResultMatrix().getIndecies(type, category);
    if (indecies == null) {
      throw new RuntimeException("No such category name: " + category);
    }
    XYclass xy = (XYclass) getVarDataInfo().getGroupColumnByType(3);
    IncExclude inc = (IncExclude) getVarDataInfo().getGroupColumnByType(1);
    InnerColumnBoolean xycol = xy.getPrimaryColumn();
    InnerColumnBoolean inccol = inc.getPrimaryColumn();
    // indecies[1] is exclusive, so {4, 7} touches variables 4, 5 and 6.
    for (int a = indecies[0]; a < indecies[1]; a++) {
      inccol.setValueBool(a, true);
      xycol.setValueBool(a, value);
    }
    this.updateReferences();
  }

  /**
   * After marking itself changed, flags every child model's data set as changed unless a
   * propagation is in progress.
   */
  @Override
  public void setChanged(ProgressManager pi) {
    super.setChanged(pi);
    if (!isPropagating()) {
      for (int i = 0; i < getTreeNodeCount(); i++) {
        if (getTreeNodeAt(i) instanceof AbstractModel) {
          ((AbstractModel) getTreeNodeAt(i)).setDatasetchanged(true);
        }
      }
    }
  }

  /**
   * Asks to apply only when the set is in manual mode and has models; otherwise it just marks the
   * change.
   */
  public void setChangedAskApplyChanges() {
    setChanged();
    if (isManual()) {
      if (hasModels()) {
        boolean apply = JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
            IniManager.getMainFrame(),
            "Do you want to apply changes in order for update to take effect?",
            "Apply changes?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (apply) {
          doUpdate(null);
        }
      }
    }
  }

  /**
   * Completes setup for a project: includedagain true refreshes an existing set; false rebuilds
   * the transformation results first.
   */
  public void setCreated(Project_GUI pGUI, boolean includedagain) {
    if (includedagain) {
      // Control matrices are dropped from this node's direct children since they belong in the
      // control container.
      for (int i = 0; i < 4; i++) {
        this.removeTreeNode(controlMatrix[i]);
      }
    }
    getObsDataInfo().setCreated(pGUI);
    getVarDataInfo().setCreated(pGUI);
    // Runs while iscreated is still false on a first call, so the updateReferences inside
    // transformationsChanged does nothing and setReferenceMatrix receives false.
    if (!includedagain) {
      setTransformationResults();
      transformationsChanged(null, true);
    }
    // Set before the refresh below so updateReferences performs its work.
    iscreated = true;
    if (includedagain) {
      this.updateDataInfoReferences();
      // A restored set may lack a transformed container; one is created and local transformation
      // is enabled when the data holds fewer than 100000 values.
      if (transformedContainer == null) {
        createTransformContainer();
        this.setUpdateLocalTransformation(
            this.dataSetContainer.getOriginalMatrix().getDataSize() < 100000);
      }
    } else {
      // Refreshes without marking the set changed, since only derived state was rebuilt.
      updateReferences(false);
      this.setUpdateLocalTransformation(
          this.dataSetContainer.getOriginalMatrix().getDataSize() < 100000);
    }
  }

  /**
   * No container or listener bookkeeping is done for the new matrix.
   */
  public void setMatrix(int type, AbstractDataMatrix adm) {
    controlMatrix[type] = adm;
  }

  /**
   * Every rename notifies tree listeners with the new name.
   */
  @Override
  public void setName(String name) {
    super.setName(name);
    triggerPropertyEvent(new DataTreeEvent(this, this, name));
  }

  public void setProtected(ProgressManager pm) {
    setProtected(pm, null);
  }

  /**
   * Protects the set; the "solid" property also turns the control matrices into plain matrices.
   */
  public void setProtected(ProgressManager pm, Properties r) {
    boolean solid = false;
    if (r != null && ScriptHelper.hasKey(r, "solid")) {
      solid = ScriptHelper.getPropertyBool(r, "solid");
    }
    setProtected(true, pm);
    if (solid) {
      changeSolidState(pm, true);
    }
  }

  /**
   * Puts the observations produced by the given transformation into the test set; nothing happens
   * without a result matrix.
   */
  public void setTest(AbstractTransform nt) {
    if (currentResult != null) {
      getObsDataInfo().setTest(
          createArray(currentResult.getIndexForTransformationDouble(true, nt), 0), true);
      updateReferences();
    }
  }

  public void setTest(Double value) {
    setTest(value, (Double[]) null, null);
  }

  public void setTest(Double value, Double[] inarr) {
    setTest(value, inarr, null);
  }

  /**
   * Values above 0.5 mean test, so 1.0 puts the indices in test and 0.0 takes them out; null inarr
   * applies to no explicit list.
   */
  public void setTest(Double value, Double[] inarr, Properties r) {
    boolean isTest = (0.5 < value);
    if (inarr != null) {
      setTestLocal(isTest, createArray(inarr, 0), r);
    } else {
      setTestLocal(isTest, null, r);
    }
  }

  /**
   * Train and test flags are set to opposite states: value 1.0 clears training and sets test for
   * the class entries.
   */
  public void setTest(Double value, String category, Double[] arg) {
    setByClass((byte) 4, 0.5 >= value, "obs", category, null, arg);
    setByClass((byte) 5, 0.5 < value, "obs", category, null, arg);
  }

  public void setTest(Double value, String category, String value2) {
    setByClass((byte) 4, 0.5 >= value, "obs", category, value2, null);
    setByClass((byte) 5, 0.5 < value, "obs", category, value2, null);
  }

  public void setTest(String field, Double[] data) {
    setTest(field, data, null);
  }

  /**
   * Only the string "true", case ignored, means test.
   */
  public void setTest(String field, Double[] data, Properties r) {
    boolean isTest = field.equalsIgnoreCase("true");
    setTestLocal(isTest, createArray(data, 0), r);
  }

  /**
   * field is passed as the category name and category as its string value, both marked as test.
   */
  public void setTest(String field, String category) {
    setTest(Double.valueOf(1.0), field, category);
  }

  public void setTrain(AbstractTransform nt) {
    if (currentResult != null) {
      getObsDataInfo().setTrain(
          createArray(currentResult.getIndexForTransformationDouble(true, nt), 0), true);
      updateReferences();
    }
  }

  public void setTrain(Double field) {
    setTrain(field, null);
  }

  /**
   * Values above 0.5 set the training flag; isTest holds that flag despite its name.
   */
  public void setTrain(Double field, Double[] data) {
    boolean isTest = (0.5 < field);
    if (data != null) {
      getObsDataInfo().setTrain(createArray(data, 0), isTest);
    } else {
      getObsDataInfo().setTrain(null, isTest);
    }
    updateReferences();
  }

  public void setTrain(Double field, String category, Double[] arg) {
    setByClass((byte) 4, 0.5 < field, "obs", category, null, arg);
  }

  public void setTrain(Double field, String category, String stringarg) {
    setByClass((byte) 4, 0.5 < field, "obs", category, stringarg, null);
  }

  /**
   * Rebuilds the result matrix like doTransformations but only registers each transform on it
   * without applying anything.
   */
  public void setTransformationResults() {
    createResultMatrix(true);
    DataTreeInterface treenode;

    AbstractDataInfo[] adi = getDataInfo();

    clearAddedDescriptions();

    for (int a = 0; a < adi.length; a++) {
      for (AbstractTransform.Type type : AbstractTransform.Type.values()) {
        treenode = adi[a].getTransformationNode(type);
        for (int i = 0; i < treenode.getTreeNodeCount(); i++)
          if (treenode.getTreeNodeAt(i) instanceof AbstractTransform) {
            AbstractTransform model = (AbstractTransform) treenode.getTreeNodeAt(i);

            // localUpdate transforms are added as transformations, all others to the matrix on
            // their own observation side.
            if (model.getTransformationType() == AbstractTransform.Type.localUpdate) {
              currentResult.addTransformation(model);
            } else {
              currentResult.addToMatrix(model, model.isObservation());
            }
          }
      }
    }
    this.updateReferences();
  }

  /**
   * The transformed container must exist, since its visibility follows the flag.
   */
  public void setUpdateLocalTransformation(boolean toBe) {
    updatelocaltransformation = toBe;
    transformedContainer.setVisibleInTree(toBe);
  }

  /**
   * 1-based indices flagged as X; an empty array changes nothing but still refreshes.
   */
  public void setX(Double[] inarr) {
    if (inarr.length > 0) {
      getVarDataInfo().setXY(createArray(inarr, 0), true);
    }
    updateReferences();
  }

  public void setX(String category) {
    setByXY(4, category, true);
  }

  /**
   * dir names a variable category and category one of its class values; variables in that class
   * are flagged as X.
   */
  public void setX(String dir, String category) {
    // getIndexFromCategoryClass returns 1-based indices, which createArray turns back to 0-based.
    Double[] output = getIndexFromCategoryClass(dir, category);
    if (output != null) {
      if (output.length > 0) {
        getVarDataInfo().setXY(createArray(output, 0), true);
      }
      updateReferences();
    }
  }

  /**
   * 1-based indices flagged as Y.
   */
  public void setY(Double[] inarr) {
    if (inarr.length > 0) {
      getVarDataInfo().setXY(createArray(inarr, 0), false);
    }
    updateReferences();
  }

  public void setY(String category) {
    setByXY(4, category, false);
  }

  /**
   * Like setX(dir, category) but flags the class as Y.
   */
  public void setY(String dir, String category) {
    Double[] output = getIndexFromCategoryClass(dir, category);
    if (output != null) {
      if (output.length > 0) {
        getVarDataInfo().setXY(createArray(output, 0), false);
      }
      updateReferences();
    }
  }

  /**
   * Points each live control matrix at the result matrix when transformations ran, otherwise at
   * the original matrix, then refreshes references.
   */
  public void transformationsChanged(ProgressManager pi, boolean calledTrans) {
    for (AbstractDataMatrix controlMatrix2 : controlMatrix) {
      if (controlMatrix2 instanceof DataSetMatrix) {
        if (calledTrans) {
          ((DataSetMatrix) controlMatrix2).setReferenceMatrix(pi, currentResult, iscreated);
        } else {
          ((DataSetMatrix) controlMatrix2).setReferenceMatrix(pi, getOriginalMatrix(), iscreated);
        }
      }
    }
    this.updateReferences();
  }

  /**
   * Forwards the event to the case's data info of the same type.
   */
  public void triggetDataInfoEvent(DataInfoEvent die) {
    dataSetContainer.getDataInfo(die.getSource().getDataType()).triggerEvent(die);
  }

  /**
   * Fires a matrix event on each live control matrix so listeners pick up new descriptions.
   */
  public void updateDescription() {
    if (controlMatrix != null) {
      for (AbstractDataMatrix controlMatrix1 : controlMatrix) {
        if (controlMatrix1 instanceof DataSetMatrix) {
          ((DataSetMatrix) controlMatrix1).triggerEvent(new DataMatrixEvent(this, (DataSetMatrix) controlMatrix1));
        }
      }
    }
  }

  public void updateReferences() {
    updateReferences(null, true);
  }

  /**
   * Refreshes derived state in order: infos, result matrix, info row counts, then each live
   * control matrix; it does nothing before setCreated or without infos.
   */
  public void updateReferences(ProgressManager pi, boolean setchange) {
    if (iscreated && dataInfo != null) {
      this.updateDataInfoReferences();
      getResultMatrix().updateReferences(true);
      // Infos take their sizes from the result matrix, so added or removed rows and columns from
      // transformations show up in them.
      dataInfo[0].setRowCount(currentResult.getN());
      dataInfo[1].setRowCount(currentResult.getK());
      for (AbstractDataMatrix control : controlMatrix) {
        if (control instanceof DataSetMatrix) {
          DataSetMatrix dsm = (DataSetMatrix) control;
          // Each matrix is recalculated inside begin/end calculations and then reattached to the
          // owning case.
          dsm.beginCalculations();
          dsm.updateReferences(pi, false);
          dsm.endCalculations();
          dsm.setMatrixDataSetContainer(dataSetContainer);
        }
      }
      // setchange false refreshes without marking child models as changed.
      if (setchange) {
        setChanged(pi);
      }
    }
  }

  /**
   * Propagates description changes through the result matrix and may ask to apply changes.
   */
  public void updateResultMatrix() {
    if (currentResult != null) {
      currentResult.obsDescriptionUpdated();
      currentResult.varDescriptionUpdated();
      setChangedAskApplyChanges();
    }
  }

  /**
   * Unregisters from the original matrix, the counterpart of the listener added in initDataSet,
   * and cleans up both infos and the result matrix.
   */
  @Override
  protected void cleanUpChild() {
    super.cleanUpChild();
    if (dataSetContainer != null) {
      AbstractDataMatrix adm = dataSetContainer.getOriginalMatrix();
      if (adm != null) {
        adm.removeDataTreeChangeListener(this);
      }
    }
    if (dataInfo != null) {
      if (dataInfo[0] != null) {
        dataInfo[0].cleanUp();
      }
      if (dataInfo[1] != null) {
        dataInfo[1].cleanUp();
      }
    }
    if (currentResult != null) {
      currentResult.cleanUp();
    }
    originalObs = null;
  }

  /**
   * Clones both infos and builds a new data set on the same case; initiate creates fresh matrices
   * and containers for it.
   */
  protected DataSet cloneThisDataSet() {
    AbstractDataInfo[] adi = {
        (AbstractDataInfo) ((AbstractDataInfo) getObsDataInfo()).clone(),
        (AbstractDataInfo) ((AbstractDataInfo) getVarDataInfo()).clone()
    };

    return new DataSet(getCase(), adi);
  }

  /**
   * Recomputes the X and Y training transformed matrices, notifies DataSetListeners with the
   * progress manager attached, then purges.
   */
  @Override
  protected void doUpdateLocal(ProgressManager pi) {
    DataSetEvent dse = new DataSetEvent(this, this);
    dse.setProgressManager(pi);
    // updatelocaltransformation decides between full recomputation and a description copy for
    // both.
    updateLocalTransformation(pi, XTR, updatelocaltransformation);
    updateLocalTransformation(pi, YTR, updatelocaltransformation);
    triggerEvent(dse);
    this.purgeSignal();
  }

  /**
   * Wires a new data set: infos, listener, control matrices, transformed and statistic containers,
   * then applies the globalAdd transforms.
   */
  protected void initiate(Case dataSetContainer, AbstractDataInfo[] dataInfo) {
    this.dataSetContainer = dataSetContainer;
    this.dataInfo = dataInfo;
    // Each info is refreshed before being added to the tree.
    dataInfo[0].updateReferences();
    this.addTreeNode(dataInfo[0]);
    dataInfo[1].updateReferences();
    this.addTreeNode(dataInfo[1]);

    this.initDataSet(dataSetContainer);
    // Must precede createTransformContainer, which adds its container to controlContainer and
    // reads the X and Y test matrices.
    createReferenceMatrixes();

    createTransformContainer();
    createStatisticContainer();

    // globalAdd transforms of both infos are applied at once, with no result matrix or progress
    // manager.
    DataTreeInterface vt = dataInfo[0].getTransformationNode(AbstractTransform.Type.globalAdd);
    DataTreeInterface st = dataInfo[1].getTransformationNode(AbstractTransform.Type.globalAdd);

    for (int i = 0; i < vt.getTreeNodeCount(); i++) {
      ((AbstractTransform) vt.getTreeNodeAt(i)).applyTransformation(null, null);
    }
    for (int i = 0; i < st.getTreeNodeCount(); i++) {
      ((AbstractTransform) st.getTreeNodeAt(i)).applyTransformation(null, null);
    }
    // Records elapsed time since the node's timestamp.
    setDuration(System.currentTimeMillis() - getTimestamp());
  }

  /**
   * Protecting refreshes references; unprotecting a solid set turns its matrices back into live
   * DataSetMatrix objects, with errors logged rather than thrown.
   */
  @Override
  protected void setProtectedLocal(ProgressManager pm, boolean isProtected) {
    if (isProtected) {
      updateReferences();
    }
    if (!isProtected && isSolidState()) {
      try {
        changeSolidState(pm, isProtected);
      } catch (Exception e) {
        ErrorHandler.logAndReportException(e);
      }
    }
  }

  protected void triggerEvent(DataSetEvent dse) {
    if (listenerList != null) {
      for (DataTreeListener listener : listenerList) {
        if (listener instanceof DataSetListener) {
          ((DataSetListener) listener).dataSetChanged(dse);
        }
      }
    }
    dse.cleanUp();
  }

  /**
   * Changes the solid state of the data set. I.e. matrix types are changed from/to datatype.
   */
  private void changeSolidState(ProgressManager pi, boolean isSolid) {
    // Solid: each live matrix is copied into a plain matrix of the model data type; non-solid:
    // each plain MV matrix is replaced by a new DataSetMatrix. Both keep the TYPENAME name and
    // replace the node in the control container.
    for (byte i = 0; i < controlMatrix.length; i++) {
      if (isSolid) {
        if (controlMatrix[i] instanceof DataSetMatrix) {
          DataSetMatrix mvm = (DataSetMatrix) controlMatrix[i];
          mvm.beginCalculations();
          // The snapshot is taken inside begin/end calculations on the live matrix.
          AbstractDataMatrix adm = mvm.subMatrix(pi, null, null, null,
              IniManager.getModelDataType());
          adm.setName(TYPENAME[i]);
          mvm.endCalculations();

          // The container node and the array slot are replaced before the old matrix is cleaned
          // up.
          controlContainer.replaceNode(mvm, adm);
          controlMatrix[i] = adm;
          mvm.cleanUp();
        }
      } else if (controlMatrix[i] instanceof AbstractMVmatrix) {
        // i is the matrix type passed to the new DataSetMatrix, so slot 2 becomes a Y training
        // matrix again.
        AbstractMVmatrix mvm = (AbstractMVmatrix) controlMatrix[i];
        // The new matrix is calculated immediately so it holds data before it replaces the plain
        // one.
        DataSetMatrix dsm = new DataSetMatrix(this, i, true);
        dsm.setName(TYPENAME[i]);
        dsm.setMatrixDataSetContainer(dataSetContainer);
        dsm.beginCalculations();
        dsm.updateReferences(pi, false);
        dsm.endCalculations();
        controlContainer.replaceNode(mvm, dsm);
        controlMatrix[i] = dsm;
        mvm.cleanUp();
      }
    }
  }

  /**
   * Opens the missing-value dialog only when the matrix has missing values; answer 0 applies the
   * exclusions and recalculates the matrix.
   */
  private void checkMVmatrix(ProgressManager pm, DataSetMatrix mv, int defaultValue,
      String defaultString, int rows) {
    if (mv.hasMissing()) {
      MVframe mvf = new MVframe(IniManager.getMainFrame(), "MV check", true, dataSetContainer);
      int res = mvf.showModal(mv, mv + " " + defaultString, defaultValue, rows);
      if (res == 0) {
        // defaultValue also selects the data info receiving the exclusions: 0 for observations, 1
        // for variables.
        setExcludeOnDataInfo(defaultValue, mvf.generateRemove());
        mv.updateReferences(pm, true);
      }
    }
  }

  /**
   * Resets added descriptions to the parent matrix sizes: K for variables, N for observations.
   */
  private void clearAddedDescriptions() {
    dataInfo[1].clearAddedDescriptions(getParentMatrix().getK());
    dataInfo[0].clearAddedDescriptions(getParentMatrix().getN());
  }

  private void createHierarchyDataSet() {
  }

  /**
   * Creates the four control matrices named by TYPENAME, attaches them to the case and collects
   * them under a new "X and Y" container.
   */
  private void createReferenceMatrixes() {
    controlContainer = new DataContainer("X and Y", (byte) -1);
    for (byte i = 0; i < 4; i++) {
      controlMatrix[i] = new DataSetMatrix(this, i, true);
      controlMatrix[i].setName(TYPENAME[i]);
      ((DataSetMatrix) controlMatrix[i]).setMatrixDataSetContainer(dataSetContainer);
      controlContainer.addTreeNode(controlMatrix[i]);
    }
    this.addTreeNode(controlContainer);
  }

  /**
   * The statistic container starts empty.
   */
  private void createStatisticContainer() {
    statisticContainer = new DataContainer("Statistics", (byte) 15, false);
    this.addTreeNode(statisticContainer);
  }

  /**
   * Builds X training and Y training transformed matrices and pairs each with a transformed
   * reference for its test matrix, in the order getTransformedMatrix indexes.
   */
  private void createTransformContainer() {
    transformedContainer = new DataContainer("Transformed", (byte) 6, false);
    MVmatrix transformX = new MVmatrix("X Training (transformed)");
    transformedContainer.addTreeNode(transformX);
    // The test matrix references the training MV matrix as both main and transformed matrix.
    transformedContainer.addTreeNode(createTransformed(XTE, transformX));
    MVmatrix transformY = new MVmatrix("Y Training (transformed)");
    transformedContainer.addTreeNode(transformY);
    transformedContainer.addTreeNode(createTransformed(YTE, transformY));
    // Placed inside the control container, not directly under the data set.
    controlContainer.addTreeNode(transformedContainer);
  }

  /**
   * A given transform is deleted directly; otherwise the name is looked up in the side's
   * transformation columns, and an unknown name throws.
   */
  private void deleteModification(String aDirection, String model, AbstractTransform mi) {
    AbstractDataInfo adi = getDataInfoByDirection(aDirection);
    if (mi != null) {
      mi.delete();
    } else {
      Transformations root = adi.getTransformationNode();
      if (root != null) {
        AbstractInnerColumn ic = root.getInnerColumnByName(model);
        if (ic == null) {
          throw new RuntimeException("No such modification: " + model);
        }
        // Class columns are removed through their category; other columns through their transform,
        // or removed as plain data columns when no transform owns them.
        if (ic instanceof InnerColumnClass) {
          ((InnerColumnClass) ic).getCategory().remove();
        } else {
          AbstractTransform transform = root.getTransform(ic);
          if (transform != null) {
            transform.delete();
          } else {
            adi.removeDataColumn(ic);
            ic.cleanUp();
          }
        }
      }
    }
  }

  /**
   * Applies the transform against the result matrix, adds it to that matrix when one exists and
   * then reports the work done.
   */
  private void doTransformationLocal(AbstractTransform model, ProgressManager pm) {
    model.applyTransformation(currentResult, pm);
    if (currentResult != null) {
      currentResult.addToMatrix(model, model.isObservation());
    }
    model.workDone(pm);
  }

  /**
   * Excludes observations whose X values do not vary.
   */
  public void excludeZeroObservationVariances() {
    // Excludes X training rows whose non-missing values never change, removing them from
    // inclusion, training and test.
    ArrayList<Integer> removeList = new ArrayList<>();
    AbstractDataMatrix mat = this.controlMatrix[DataSet.XTR];
    int N = mat.getN();
    int K = mat.getK();
    // nref maps matrix rows to observation indices; without it rows are used as indices directly.
    int[] nref = mat.getNref();

    for (int r = 0; r < N; r++) {
      boolean first = true;
      int changes = 0;
      double prev = 0;
      for (int c = 0; c < K; c++) {
        double val = 0.0;
        // Missing cells are skipped, so [3, 3, missing, 3] counts as constant.
        if (!mat.isMissing(r, c)) {
          val = mat.getValue(r, c);
          if (first) {
            first = false;
            prev = val;
          } else if (Double.compare(val, prev) != 0) {
            ++changes;

            // One change is enough to keep the row, so the scan stops at the first differing
            // value.
            if (changes >= 1) {
              break;
            }

            prev = val;
          }
        }
      }
      // Rows with no non-missing value also have zero changes and are excluded.
      if (changes < 1) {
        if (nref == null) {
          removeList.add(r);
        } else {
          removeList.add(nref[r]);
        }
      }
    }

    // References are refreshed only when something was excluded.
    if (removeList.size() > 0) {
      AbstractDataInfo adi = dataInfo[0];
      InnerColumnBoolean icb = (InnerColumnBoolean) adi
          .getPrimaryColumnByType(1);
      InnerColumnBoolean trn = (InnerColumnBoolean) adi
          .getPrimaryColumnByType(4);
      InnerColumnBoolean tst = (InnerColumnBoolean) adi
          .getPrimaryColumnByType(5);
      for (Integer i : removeList) {
        icb.setValueBool(i, false);
        trn.setValueBool(i, false);
        tst.setValueBool(i, false);
      }
      this.updateReferences();
    }
  }

  /**
   * Excludes rows in which every cell is missing; only the observation include flags change and
   * references are not refreshed here.
   */
  private boolean excludeMissingObservations(AbstractDataMatrix mat) {
    if (!mat.hasMissing()) {
      return false;
    }
    ArrayList<Integer> removeList = new ArrayList<>();
    int N = mat.getN();
    int K = mat.getK();
    int[] nref = mat.getNref();

    for (int r = 0; r < N; r++) {
      int changes = 0;
      // The scan stops at the first present cell, so changes reaches K only when the whole row is
      // missing.
      for (int c = 0; c < K; c++) {
        if (mat.isMissing(r, c)) {
          ++changes;
        } else {
          break;
        }
      }
      if (changes == K) {
        if (nref == null) {
          removeList.add(r);
        } else {
          removeList.add(nref[r]);
        }
      }
    }
    // Index 0 targets the observation info.
    setExcludeOnDataInfo(0, removeList);
    return !removeList.isEmpty();
  }

  /**
   * Excludes the low-variance columns in the variable info and reports whether any were found.
   */
  private boolean excludeNonVarying(AbstractDataMatrix mat, int min_var) {
    ArrayList<Integer> list = getVarianceList(mat, min_var);
    setExcludeOnDataInfo(1, list);
    return !list.isEmpty();
  }

  /**
   * Accepts only "obs" and "var"; anything else throws.
   */
  private AbstractDataInfo getDataInfo(String dataType) {
    if ("obs".equalsIgnoreCase(dataType)) {
      return getObsDataInfo();
    } else if ("var".equalsIgnoreCase(dataType)) {
      return getVarDataInfo();
    }
    throw new RuntimeException("Illegal parameter: " + dataType);
  }

  /**
   * Also accepts the descr and id variants used by createModification.
   */
  private AbstractDataInfo getDataInfoByDirection(String aDirection) {
    if (aDirection.equalsIgnoreCase("obs")
        || aDirection.equalsIgnoreCase("obsdescr")
        || aDirection.equalsIgnoreCase("obsid")) {
      return getObsDataInfo();
    } else if (aDirection.equalsIgnoreCase("var")
        || aDirection.equalsIgnoreCase("vardescr")
        || aDirection.equalsIgnoreCase("varid")) {
      return getVarDataInfo();
    } else {
      throw new RuntimeException("Direction " + aDirection + " is invalid");
    }
  }

  /**
   * This algorithm supports only one group of indecies.
   *
   * @param pi a progress manager.
   * @param m Model in question.
   * @param fileName name of selection algorithm.
   * @param v used null if algorithm will not use an input.
   *
   * @return a set of int[][] of the index. If the algorithm does not exists null is returned. Index
   * is 0 based.
   */
  private int[][] getIndexBySelectionAlgorithm(ProgressManager pi, AbstractModel m, String fileName,
      Double v, Properties r) {
    // The algorithm name is matched with spaces removed and case ignored; null means no match, and
    // v is converted with intValue.
    Vector<AbstractSelectionInfo> vector = new Vector<>();
    AbstractSelectionInfo.addExternSelection(vector, null);

    fileName = EvinceScriptCommands.removeSpace(fileName);

    for (AbstractSelectionInfo info : vector) {
      if (fileName.equalsIgnoreCase(EvinceScriptCommands
          .removeSpace(info.toString()))) {
        return info.getGroup(pi, this, m, v.intValue(), r);
      }
    }
    return null;
  }

  /**
   * aDirection names a variable category and category one of its type descriptions; returns
   * 1-based indices of variables whose class matches.
   */
  private Double[] getIndexFromCategoryClass(String aDirection, String category) {
    InnerColumnClass categoryClass = getCategory(getVarDataInfo(), aDirection);
    if (categoryClass != null) {
      ArrayList<Double> list = new ArrayList<>();
      // Class values are stored as shorts and compared against the description's index.
      short index = categoryClass.getObject().getTypeDescriptionIndex(category);
      for (int i = 0; i < categoryClass.getSize(); i++) {
        if (categoryClass.getValueShort(i) == index) {
          list.add(i + 1.0);
        }
      }
      Double[] arr = new Double[list.size()];
      for (int i = 0; i < list.size(); i++) {
        arr[i] = list.get(i);
      }
      return arr;
    }
    return null;
  }

  /**
   * "min_variance" wins over "min_variance_percent"; the percent is of the matrix rows and
   * truncated, so 10 percent of 45 rows gives 4.
   */
  private int getMinVariance(AbstractDataMatrix adm, Properties props, int min_variance) {
    if (props != null) {
      if (ScriptHelper.hasKey(props, "min_variance")) {
        min_variance = ScriptHelper.getPropertyInt(props, "min_variance");
      } else if (ScriptHelper.hasKey(props, "min_variance_percent")) {
        min_variance = (int) (ScriptHelper.getPropertyDouble(props, "min_variance_percent")
            / 100.0 * adm.getN());
      }
    }
    return min_variance;
  }

  /**
   * This method returns the value for <code>key</code> ignoring case.
   *
   * @param p the key is searched in this properties.
   * @param key the identifier searched for.
   * @param tag if "all_type" is used then this tag is input to the returned string.
   * @return returns an empty string if key + type is not found.
   */
  private String getPropertyIgnoreCase(Properties p, String key, String tag) {
    // Special keys build a semicolon-prefixed list over all entries: all_header the keys, all_type
    // the tag once per entry, all_data the values; two entries with tag "ENV" give ";ENV;ENV".
    StringBuilder res = new StringBuilder();
    if (p != null) {
      for (Map.Entry<Object, Object> objectObjectEntry : p.entrySet()) {
        if (key.equalsIgnoreCase("all_header")) {
          res.append(";").append(objectObjectEntry.getKey().toString());
        } else if (key.equalsIgnoreCase("all_type")) {
          res.append(";").append(tag);
        } else if (key.equalsIgnoreCase("all_data")) {
          res.append(";").append((objectObjectEntry.getValue()).toString());
        } else if (((objectObjectEntry.getKey()).toString()).equalsIgnoreCase(key)) {
          return ((objectObjectEntry.getValue()).toString());
        }
      }
    }
    // List order follows the Properties entry iteration.
    return res.toString();
  }

  /**
   * Returns the columns whose non-missing values change fewer than min_var times from one row to
   * the next, mapped through kref when present.
   */
  private ArrayList<Integer> getVarianceList(AbstractDataMatrix adm, int min_var) {
    ArrayList<Integer> list = new ArrayList<>();
    int K = adm.getK();
    int N = adm.getN();
    int[] kref = adm.getKref();
    boolean first;
    int no;
    double prev;
    // All reads are bracketed by begin/end calculations on the matrix.
    adm.beginCalculations();
    for (int c = 0; c < K; c++) {
      first = true;
      no = 0;
      prev = 0;
      for (int r = 0; r < N; r++) {
        double val;
        // Missing cells are skipped, so they neither count as changes nor reset the previous
        // value.
        if (adm.isMissing(r, c)) {
          continue;
        } else {
          val = adm.getValue(r, c);
        }
        if (first) {
          first = false;
          prev = val;
        } else if (Double.compare(val, prev) != 0) {
          ++no;
          // Counting stops once the column is known to vary enough.
          if (no >= min_var) {
            break;
          }
          prev = val;
        }
      }
      // With min_var 1, [2, 2, missing, 2] has no change and is listed; with min_var 2, [1, 1, 2,
      // 2] has one change and is listed.
      if (no < min_var) {
        if (kref == null) {
          list.add(c);
        } else {
          list.add(kref[c]);
        }
      }
    }
    adm.endCalculations();
    return list;
  }

  /**
   * Stores the case and subscribes to its original matrix so matrixChanged fires on edits.
   */
  private void initDataSet(Case dataSetContainer) {
    this.dataSetContainer = dataSetContainer;

    AbstractDataMatrix adm = getParentMatrix();
    if (adm != null) {
      adm.addDataTreeChangeListener(this);
    }
  }

  /**
   * Solid means the X training slot holds a plain MV matrix instead of a live DataSetMatrix.
   */
  private boolean isSolidState() {
    return (getMatrix(XTR) instanceof AbstractMVmatrix);
  }

  /**
   * With a string value the info sets flags by class once with index -1; otherwise once per listed
   * index, then references are refreshed.
   */
  private void setByClass(byte operation, boolean keepState, String aDirection,
      AbstractModel model, String categoryType, String value, Double[] arg) {
    AbstractDataInfo adi = this.getDataInfo(aDirection);
    if (value != null) {
      adi.setByClass(operation, model, categoryType, value, -1, keepState);
    } else {
      // arg is required when value is null; createArray makes {3.0} into {2} and arg1 + 1 hands 3
      // back as a 1-based index.
      int[] data = createArray(arg, 0);
      for (int arg1 : data) {
        adi.setByClass(operation, model, categoryType, null, arg1 + 1, keepState);
      }
    }
    updateReferences();
  }

  private void setByClass(byte type, boolean setState, String aDirection, String category,
      String stringarg,
      Double[] arg) {
    setByClass(type, setState, aDirection, null, category, stringarg, arg);
  }

  /**
   * Clears only the include flags of the listed indices in info type 0 or 1; an empty list changes
   * nothing.
   */
  private void setExcludeOnDataInfo(int type, ArrayList<Integer> removeList) {
    if (removeList.size() > 0) {
      AbstractDataInfo adi = dataInfo[type];
      InnerColumnBoolean icb = ((IncExclude) adi.getGroupColumnByType(1))
          .getPrimaryColumn();
      for (Integer i : removeList) {
        icb.setValueBool(i, false);
      }
    }
  }

  /**
   * Sets test flags; "excludeTrain" (default true) also sets the training flags to the opposite
   * state, and "forceInclude" (default true) is passed to both.
   */
  private void setTestLocal(boolean isTest, int[] returnSet, Properties r) {
    boolean excludeTrain = true;
    boolean forceInclude = true;
    if (r != null) {
      if (ScriptHelper.hasKey(r, "excludeTrain")) {
        excludeTrain = ScriptHelper.getPropertyBool(r, "excludeTrain");
      }
      if (ScriptHelper.hasKey(r, "forceInclude")) {
        forceInclude = ScriptHelper.getPropertyBool(r, "forceInclude");
      }
    }
    ObservationInfo obsInfo = getObsDataInfo();
    if (returnSet != null && returnSet.length > 0) {
      // With isTest true the listed observations leave training and join test.
      if (excludeTrain) {
        obsInfo.setTrain(returnSet, !isTest, forceInclude);
      }
      obsInfo.setTest(returnSet, isTest, forceInclude);
    } else {
      // With no explicit indices only the test call runs, with a null list.
      obsInfo.setTest(null, isTest, forceInclude);
    }
    updateReferences();
  }

  /**
   * Refreshes both infos when present.
   */
  private void updateDataInfoReferences() {
    if (dataInfo != null) {
      dataInfo[0].updateReferences();
      dataInfo[1].updateReferences();
    }
  }

  /**
   * Updates one transformed matrix from its control matrix; errors are reported rather than thrown
   * so the other matrix type still runs.
   */
  private void updateLocalTransformation(ProgressManager pm, byte type,
      boolean updateThis) {
    try {
      AbstractDataMatrix orig = getMatrix(type);
      AbstractMVmatrix tranform = (AbstractMVmatrix) getTransformedMatrix(type);
      tranform.beginUpdate();
      // Full recomputation copies the control matrix into the transformed one with the model data
      // type, then reapplies the transformations on it.
      if (updateThis) {
        tranform.beginCalculations();
        // subMatrix may return a matrix other than the one passed in, so the result is reassigned
        // before use.
        tranform = orig.subMatrix(pm, tranform, null, null,
            IniManager.getModelDataType());
        orig.applyTransformations(tranform, pm);
        tranform.endCalculations();
      } else {
        // Without recomputation the matrix is stripped and only row and column descriptions are
        // carried over.
        tranform.removeIdentifiersAndTransformations();
        tranform.setRowDescription(orig.getRowDescription());
        tranform.setColumnDescription(orig.getColumnDescription());
      }
      // endUpdate runs on both paths.
      tranform.endUpdate(true, true);
    } catch (Exception e) {
      // An exception skips endUpdate but does not propagate.
      ErrorHandler.logAndReportException(e);
    }
  }

  /**
   * Refreshes without a progress manager.
   */
  private void updateReferences(boolean setChanged) {
    updateReferences(null, setChanged);
  }

  /**
   * Only stored here; readers go through isReload.
   */
  public void setReload(boolean reload) {
    this.reload = reload;
  }

  public boolean isReload() {
    return reload;
  }

  /**
   * Unchecked exception thrown by getCategory when neither a category nor a prediction class has
   * the requested name.
   */
  public static class NoSuchCategoryException extends RuntimeException {

    public NoSuchCategoryException(String string) {
      super(string);
    }
  }
}
