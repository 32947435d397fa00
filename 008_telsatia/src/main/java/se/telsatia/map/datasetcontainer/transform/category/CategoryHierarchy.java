/*
 * Merges the classes of a category into a new hierarchy level. The hierarchy string lists groups
 * separated by commas, with "+" joining the classes inside a group. createHierarchy proposes the
 * class names as a default, shows a dialog, and on confirmation runs apply as background progress
 * work. apply writes a new category with one class per group. It can also clone a flagged dataset
 * for each group with more than one member, and train PLS-DA models: one on the new level, plus
 * one per cloned dataset that points back to it through the replace class and model. When a
 * current model existed and a new model was built, the new model takes over the old one's replace
 * settings and the old model is deleted.
 */
package se.telsatia.map.datasetcontainer.transform.category;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractModel;

public class CategoryHierarchy {
  /**
   * Pairs a cloned dataset with the group name it was cut for, so apply can build a sub-model for
   * it later.
   */
  private static class DataSetClass {
    private final DataSet dataSet;
    private final String className;
    
    public DataSetClass(DataSet set, String className) {
      this.dataSet = set;
      this.className = className;
    }
  }
  
  public static void createHierarchy(Project_GUI projectGUI, AbstractModel model) {
    // The category is looked up on the model's dataset by the model's class name.
    createHierarchy(projectGUI, model.getDataSet(), model, model.getDataSet().getCategory(model.getClassName() ).getCategory());
  }
  
  public static void createHierarchy(final Project_GUI projectGUI, final DataSet set, final AbstractModel currentModel,
      final Category category) {
    
    String[] variables = null;
    if( currentModel != null )
      variables = currentModel.getVariableArray();
    
    ClassTypes ct = category.getClassTypes();
    StringBuilder sb = new StringBuilder();
    // Class 0 is excluded from the proposed list.
    for(int i = 1;i < ct.size();i++) {
      String name = ct.getTypeDescription(i);
      if( contains(variables, name) ) {
        if( sb.length() > 0 )
          sb.append(",");
        sb.append(name);
      }
    }
    
    final CategoryHierarchyDialog dialog = new CategoryHierarchyDialog(Main_GUI.get(), category.getName(), sb.toString());
    String result = dialog.showModal();
    if( result != null ) {
      // The captured dialog answer and flags are read inside doWork, which runs through
      // ProgressManagerImpl.invokeLater.
      new ProgressManagerImpl() {
        @Override
        public Object doWork() {
          setInfoText("Creating hierarchy");
          AbstractModel model = CategoryHierarchy.apply(this, projectGUI, set, category, result, dialog.createDataSet(), dialog.createModels());
          if( currentModel != null && model != null ) {
            if( model != null ) {
              // The new model inherits the old model's replace class and model, keeping its place
              // in any existing hierarchy before the old model is deleted.
              model.setReplaceClassName(currentModel.getReplaceClassName() );
              model.setReplaceModel(currentModel.getReplaceModel());
            }
            currentModel.delete();
          }
          set.getDataTreeManager().updateGraph();
          return null;
        }
      }.invokeLater();      
    }
  }
  
  private static boolean contains(String[] variables, String descr) {
    // With no variable list, every class name is accepted.
    if( variables == null )
      return true;
    for(String v : variables) {
      if( v.equals(descr) )
        return true;
    }
    return false;
  }
  
  private static AbstractModel apply(ProgressManager pm, Project_GUI projectGUI, DataSet set, Category category, String hierarchy, boolean createDataSets,
      boolean createModels) {
    
    InnerColumnClass innerColumn = category.getInnerColumnClass();
    ClassTypes classTypes = innerColumn.getObject();
    List<DataSetClass> dataSetClassList = new ArrayList<DataSetClass>();
    
    // Example "A+B,C": the groups are "A+B" and "C", the level name is "AB,C", and the new classes
    // are "AB" and "C". Rows of class A or B get AB's index.
    String[] hierarchyNames = hierarchy.split(",");
    Category newCategory = (Category) set.createModification(pm, "obs", "category");
    String newLevelName = hierarchy.replace("+", "");
    newCategory.setLayerName(newLevelName);
    InnerColumnClass newColumn = newCategory.getInnerColumn();
    ClassTypes newClass = newColumn.getObject();
    
    for(String hierarchyName : hierarchyNames) {
      String className = hierarchyName.replace("+", "");
      ClassSettings classSettings = classTypes.getClassSettingsByName(className);
      // The color is taken from an existing class named like the merged name ("AB"); it is null
      // when there is none.
      short classIndex = newClass.addStringNoEvent(className, classSettings!=null? classSettings.getColor() : null);
      String[] carcassNames = hierarchyName.split("\\+");
      for(String carcassName : carcassNames) {
        short dataClassIndex = classTypes.getTypeDescriptionIndex(carcassName);
        for(int i = 0;i < innerColumn.getSize();i++) {
          if( innerColumn.getValueShort(i) == dataClassIndex )
            newColumn.setValueShort(i, classIndex);
        }
      }
      if( createDataSets ) {
        // Only groups with several members get a cloned dataset, so "A+B" gets one and "C" does
        // not. This runs after the group's rows were written, so the flag column sees them.
        if( carcassNames.length > 1 ) {
          DataSet dataSet = createDataSet(pm, projectGUI, set, newColumn, className, classIndex);
          dataSetClassList.add(new DataSetClass(dataSet, className));
        }
      }
    }
    ObservationInfo info = set.getObsDataInfo();
    info.triggerGlobalEvent(new DataInfoClassEvent(info, (byte) 0, newCategory, newClass, 0));
    newCategory.updateClasses();
    
    if( createModels ) {
      pm.setInfoText("Creating hierarchy models");      
      AbstractModel model = createModel(pm, newLevelName, newLevelName, newColumn, set);
      // The source dataset is renamed after the level, for example "DataSet (AB,C)".
      set.setName("DataSet (" + newLevelName + ")");
      
      for(DataSetClass dsc : dataSetClassList) {
        // Sub-models are trained on the original category column inside the cloned dataset, whose
        // flag column selects the group's rows, so each one separates A from B.
        AbstractModel model0 = createModel(pm, category.getName(), dsc.className, innerColumn, dsc.dataSet);
        model0.setReplaceClassName(dsc.className);
        model0.setReplaceModel(model);
      }
      return model;
    }
    return null;
    
  }

  private static DataSet createDataSet(ProgressManager pm, Project_GUI projectGUI, DataSet set, InnerColumnClass column, String name, short classIndex) {
    DataSet dataSet = set.cloneDataSet(pm, null, false);
    dataSet.setName("DataSet (" + name + ")");
    dataSet.addDataSetToProject(projectGUI);
    ObservationInfo dataInfo = dataSet.getObsDataInfo();
    // Primary column type 4 is used as a boolean flag, set true exactly on rows whose new class
    // equals the group's index.
    InnerColumnBoolean flagColumn = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(4);
    for(int i = 0;i < column.getSize();i++) {
      flagColumn.setValueBool(i, column.getValueShort(i) == classIndex);
    }
    return dataSet;
  }
  
  private static AbstractModel createModel(ProgressManager pm, String categoryName, String name, InnerColumnClass category, DataSet set) {
    // The equal-size analysis runs on the column first, then a "pls-da" model is created with
    // ycategory set to the category name.
    EqualSizeAnalysisInfo.performAnalysis(pm, set, category);
    Properties props = new Properties();
    props.put("ycategory", categoryName);
    AbstractModel model = set.createModel(pm, "pls-da", props);
    model.setEnabled(true);
    model.setName("PLS-DA (" + name + ")");
    return model;
  }
}
