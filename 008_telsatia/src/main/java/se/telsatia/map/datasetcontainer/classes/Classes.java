/*
 * Group of category columns where each column holds a ClassTypes list of its class names. The list
 * is attached when a column is added by name or, for version 0 non-reference data, when it is
 * loaded. makeTransformations turns each column into a Category under the data info's global-add
 * transformation node and announces each one with a global event.
 */
package se.telsatia.map.datasetcontainer.classes;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class Classes
extends DataGroupValues<InnerColumnClass> {

  public Classes(int usersRows) {
    super(usersRows, false);
  }

  public Classes(RandomInputStream input, MapProperty property)
  throws IOException {
    super(input, property);
    // Groups read from a stream are marked as not tableable.
    tableable	= false;
  }

  @Override
  public InnerColumnClass addColumn(String name) {
    InnerColumnClass column = super.addColumn(name);
    // Each column added by name gets its own ClassTypes, which starts with the "-" placeholder.
    column.holdObject(new ClassTypes(column));
    return column;
  }

  @Override
  public void addValue(InnerColumnClass ic, int row, String value, boolean new_category) {
    // A cell that already holds an Integer keeps it; any other cell is set to class 0, whatever
    // value and new_category say.
    if(ic.getValue(row) instanceof Integer) {
      return;
    }
    ic.setValue(row, 0);
  }

  /**
   * Classes columns are not created through this method; it always returns null.
   */
  @Override
  public InnerColumnClass createInnerColumn(String name
  , CellIdentifierModel usersCellIdentifierModel
  , int savedSize) {
    return null;
  }

  public ClassTypes getClassTypes(int column) {
    // Makes sure the group is loaded into memory before reading; a null column gives null.
    checkAndLoadIntoMemory();
    InnerColumnClass	column_object	= super.getInnerColumn(column);
    return column_object == null ? null : column_object.getObject();
  }

  @Override
  public String getScript(String scriptping
  , String dataset_id) {
    return "";
  }

  @Override
  public byte getTreeType() {
    return 2;
  }

  public void makeTransformations(AbstractDataInfo datainfo) {
    DataTreeInterface transformations	= datainfo.getTransformationNode(AbstractTransform.Type.globalAdd);
    for(int index = 0; index < getColumnCount(); index++) {
      InnerColumnClass ic	= getInnerColumn(index);
      // The Category receives a clone with no owner set, not the group's own column object.
      ic = (InnerColumnClass)ic.clone(null);
      Category category 	= new Category(datainfo, true, ic);
      category.setLayerVisible(true);
      transformations.addTreeNode(category);
      // One global event with code 0 is sent for each category created.
      datainfo.triggerGlobalEvent(new DataInfoEvent(datainfo, (byte)0, category));
    }
  }

  @Override
  public String toString() {
    return "Classes";
  }

  @Override
  protected void cleanUpChild() {
    super.cleanUpChild();
  }

  /**
   * This method produces a new DataGroupValues with the same
   * class as the called object.
   *
   * @return A new {@code DataGroupValues}
   */
  @Override
  protected DataGroupValues<InnerColumnClass> cloneThis() {
    return new Classes(getRows());
  }

  /**
   * This method provides the implementation of the loading functionality
   * for the object type.
   * <br/>
   * Version 0 data that is not a reference also stores the class types
   * of each column.
   */
  @Override
  protected void LoadDataLocal(RandomInputStream input)
  throws IOException {
    super.LoadDataLocal(input);
    // Only version 0 non-reference data carries one ClassTypes block per column, read in column
    // order after the superclass data. Version 0 is below 3, so each block holds names only.
    if(version == 0  & isReference() == false) {
      for(int index = 0; index < getColumnCount(); index++) {
        InnerColumnClass ic = getInnerColumn(index);
        ClassTypes 		 ct = new ClassTypes(ic);
        ct.LoadData(input, version);
        ic.holdObject(ct);
      }
    }
  }
}
