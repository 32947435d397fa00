/*
 * Builds a new category class column over a dataset's observations from the object in param[0]. A
 * data matrix marks rows with a positive, non-missing value as class1. An interaction array labels
 * every row class1 and its selected rows class2. A DataSet copies the classes from the class
 * columns of the models collected for its case. Names come from the optional script properties
 * name, name1 and name2. All column writes happen between beginUpdate and endUpdate, followed by
 * updateClasses and a global event 6 on the data info.
 */
package se.telsatia.map.datasetcontainer.transform.category;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrixInterface;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.ModelManager;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;
import se.telsatia.map.register.RegisterKeyManager;

 public class CategoryAnalysisInfo extends AbstractAnalysisInfo { 
  public void createDialog() {
  }

  @Override
  public Object performAnalysis(ProgressManager pm, Object[] param, Properties prop) {
    DataSet set = null;
    AbstractDataInfo dataInfo = null;
    AbstractDataMatrix matrix = null;
    InteractionArray iArray = null;
    List<AbstractModel> modelArray = null;
    // These defaults apply when prop is null or lacks the matching key.
    String className = "Category";
    String name1 = "class1";
    String name2 = "class2";
    if( prop != null ) {
      if( ScriptHelper.hasKey(prop, "name") ) 
        className = ScriptHelper.getProperty(prop, "name");
      if( ScriptHelper.hasKey(prop, "name1") ) 
        name1 = ScriptHelper.getProperty(prop, "name1");
      if( ScriptHelper.hasKey(prop, "name2") ) 
        name2 = ScriptHelper.getProperty(prop, "name2");
    }
    
    // Only param[0] is inspected. Each branch locates the dataset and its observation data info,
    // and only the DataSet branch collects models.
    if( param[0] instanceof AbstractDataMatrix ) {
      matrix = (AbstractDataMatrix) param[0];
      dataInfo = matrix.getDataInfo(0);
      set = dataInfo.getDataSet();
    } else if( param[0] instanceof InteractionArray ) {
      iArray = (InteractionArray) param[0];
      set = ((Case)iArray.getRoot()).getOriginalDataSet();
      dataInfo = set.getObsDataInfo();
    } else if( param[0] instanceof DataSet ) {
      set = (DataSet) param[0];
      dataInfo = set.getObsDataInfo();
      modelArray = new ArrayList<AbstractModel>();
      ModelManager.collectModels(set.getCase(), modelArray);
    }
    
    Category category = (Category) set.createModification(pm, "obs", "category");
    // The layer name is made unique among the new category's siblings in the data tree.
    category.setLayerName(DataTreeManager.getUniqueName(category.getTreeParent(), className));
    InnerColumnClass icc = category.getInnerColumn();
    icc.beginUpdate();
    
    // The model path builds its own class types; name1 and name2 are used only on the matrix and
    // selection paths.
    if( modelArray != null ) {
      createCategoryFromModelList(modelArray, icc);
    } else {
      ClassTypes classTypes = icc.getObject();
      int class1 = classTypes.addString(name1);
      pm.setInfoText("Calculating category");
      if( matrix != null ) {
        createCategoryFromMatrix(matrix, icc, class1);
      } else {
        // Every row starts as class1 and only the selected rows between getFirstSet and
        // getLastSet are overwritten with class2.
        icc.fillColumn((short) class1);
        int class2 = classTypes.addString(name2);
        // Both bounds are inclusive, so the row at getLastSet is also checked.
        for(int i = iArray.getFirstSet();i <= iArray.getLastSet();i++) {
          if( iArray.get(i) )
            icc.setValueShort(i, (short) class2);
        }
      }
    }
    icc.endUpdate();
    category.updateClasses();
    dataInfo.triggerGlobalEvent(new DataInfoEvent(dataInfo, (byte) 6, category));
    return category;
  }

  @Override
  public void showAnalysisDialog(Project_GUI dataGUI, DataTreeInterface object) {
    // Not used
  }

  @Override
  public boolean supportParam(Object[] obsType) {  
    // Without the development license no parameters are supported; with it, everything except a
    // single FloatWindow is accepted.
    if( RegisterKeyManager.isTelsatiaDevelopmentLicense() ) {
      if( obsType.length == 1 && obsType[0] instanceof FloatWindow )
        return false;
      return true;
    }
    return false;
  }

  
  @Override
  public String toString() {
    return "Category";
  }
  
  /**
   * Writes class1 at the observation row behind every positive, non-missing cell; no other row is
   * written here. Calls to the matrix are bracketed by beginCalculations and endCalculations.
   */
  private void createCategoryFromMatrix(AbstractDataMatrix matrix, InnerColumnClass icc, int class1) {
    int fold = matrix.getFoldN();
    matrix.beginCalculations();
    boolean isFold = matrix instanceof FoldMatrixInterface;  
    int N = matrix.getN();
    int K = matrix.getK();
    int[] nref = matrix.getNref();
    int[] kref = matrix.getKref();
    for(int n = 0;n < N;n++) {
      for(int k = 0; k < K; k++) {
        if( !matrix.isMissing(n, k) && matrix.getValue(n, k) > 0.0) {
          int index;
          if( isFold ) {
            // Example with fold = 3, k = 1, n = 2: a fold matrix maps to kref[1]*3 + nref[2],
            // while any other matrix maps to nref[5].
            index = kref[k] * fold + nref[n];
          } else {
            index = nref[k * fold + n];
          }
          icc.setValueShort(index, (short) class1);
        }
      }
    }
    matrix.endCalculations();
  }
  
  /**
   * For each model that has a class name, the model's replace class is first removed from the
   * target types. Then every class except "-" is copied from the model's class column. An existing
   * type with the same name is reused; otherwise a new type is added with the model's color. Later
   * models overwrite rows written by earlier ones.
   */
  private void createCategoryFromModelList(List<AbstractModel> modelArray, InnerColumnClass icc) {
    ClassTypes types = icc.getObject();
    int size = icc.getSize();
    boolean found = false;
    for(AbstractModel model : modelArray) {
      String modelClassName = model.getClassName();      
      if( modelClassName != null ) {
        short replaceIndex = types.getTypeDescriptionIndex(model.getReplaceClassName());
        if( replaceIndex >= 0 ) {
          icc.removeClassByIndex(replaceIndex);
          types.remove(replaceIndex);
        }
        
        InnerColumnClass icc0 = model.getClassByName(modelClassName);
        if( icc0 != null ) {
          ClassTypes types0 = icc0.getObject();
          for(int c = 0;c < types0.size();c++) {
            ClassSettings cs = types0.getClassSettings(c);
            String className = cs.getName();
            if( !className.equals("-") ) {
              int index = types.getTypeDescriptionIndex(className);
              if( index < 0 ) {
                index = types.addStringNoEvent(className, cs.getColor());
              }
              // Replace cluster data
              for(int i = 0;i < size;i++) {                      
                // A source row belongs to class c when its stored short equals c's position in the
                // source types.
                if( icc0.getValueShort(i) == c ) {
                  icc.setValueShort(i, (short) index);
                }
              }
            }
          }
        }
        // found is set even when the model has no class column by that name.
        found = true;              
      }
    }
    // When no model had a class name, every row gets a single white "Sample" class.
    if( !found ) {
      int index = types.addStringNoEvent("Sample", Color.white);
      for(int i = 0;i < size;i++) {
        icc.setValueShort(i, (short) index);
      }
    }
  }
}
