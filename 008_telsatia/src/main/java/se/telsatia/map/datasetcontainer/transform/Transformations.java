/*
 * Presents the transforms held in this tree as table columns. Direct children are LayerContainer
 * nodes, and each holds AbstractTransform nodes one level below it. Columns are numbered by
 * walking the containers in tree order and counting visible transforms, optionally only those of
 * one tree type. getColumnCount, getTransform, getColumnName, getColumnType and getInnerColumn all
 * share this numbering. Cloning rebuilds the containers and re-parents the cloned transforms to
 * the new tree, and getScript emits one creation call per transform.
 */
package se.telsatia.map.datasetcontainer.transform;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.main.layer.AbstractLayer;
import se.telsatia.map.main.layer.LayerContainer;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class Transformations extends DataGroupValues<AbstractInnerColumn>
{
  /**
   * Returns the number of visible layers directly below the transformation container dtf.
   * 
   * @param dtf The transformation container
   * @return The number of columns
   */
  public static int getColumns(DataTreeInterface dtf)
  {
    int columnCount = 0;
    for (int i = 0; i < dtf.getTreeNodeCount(); i++)
    {
      DataTreeInterface child = dtf.getTreeNodeAt(i);
      if (child instanceof AbstractLayer && ((AbstractLayer) child).isLayerVisible())
        columnCount++;
    }
    return columnCount;
  }

  /**
   * Returns the number of modifications contained in dtf with treeType
   * 
   * @param dtf The transformation container
   * @param treeType The filtering modification type
   * @return The number of columns
   */
  public static int getColumns(DataTreeInterface dtf, int treeType)
  {
    // Unlike getTransform(int, int), this count includes transforms whether or not they are
    // visible.
    int columnCount = 0;
    for (int i = 0; i < dtf.getTreeNodeCount(); i++)
    {
      DataTreeInterface child = dtf.getTreeNodeAt(i);
      if (child instanceof AbstractTransform && ((AbstractTransform) child).getTreeType() == treeType)
        columnCount++;
    }
    return columnCount;
  }

  public Transformations(int dummy)
  {
    super(dummy, true);
    setName("Modifications");
  }

  public Transformations(RandomInputStream in, MapProperty prop) throws IOException
  {
    super(in, prop);
    setName("Modifications");
  }

  /**
   * Deliberately a no-op: columns here come from the transforms in the tree, not from added
   * values.
   */
  @Override
  public void addValue(AbstractInnerColumn dataGroupValue, int datatype, String dataName, boolean isEmpty)
  {
    // A modification column should not be added this way
  }

  @Override
  public DataGroupValues<AbstractInnerColumn> cloneThis(DataGroupValues<AbstractInnerColumn> reference)
  {
    // Deep-copies through cloneThis(); only when this instance is a reference is the copy then
    // linked to the given reference.
    DataGroupValues<AbstractInnerColumn> p = cloneThis();
    if (isReference())
      p.makeReference(reference);
    return p;
  }

  @Override
  public AbstractInnerColumn createInnerColumn(String id, CellIdentifierModel identificationModel, int row)
  {
    // Every inner column created here is boolean.
    return new InnerColumnBoolean(id, this, identificationModel, row);
  }

  /**
   * Finds the transform whose inner column is the same instance as ic (identity, not equals) and
   * delegates to it. It stops after the first match, and nothing happens if there is none.
   */
  public void fillColumn(InnerColumnBoolean ic, boolean includeColumn)
  {
    for (int i = 0; i < this.getTreeNodeCount(); i++)
    {
      DataTreeInterface child = this.getTreeNodeAt(i);
      if (child instanceof LayerContainer)
        for (int p = 0; p < child.getTreeNodeCount(); p++)
          if (child.getTreeNodeAt(p) instanceof AbstractTransform
              && ((AbstractTransform) child.getTreeNodeAt(p)).getInnerColumn() == ic)
          {
            ((AbstractTransform) child.getTreeNodeAt(p)).fillColumn(includeColumn);
            return;
          }
    }
  }

  @Override
  public int getColumnCount()
  {
    // Sums the visible layers directly inside each container, and non-container children are
    // skipped. For example, containers with 2 and 1 visible transforms give 3 columns.
    int count = 0;
    for (int i = 0; i < this.getTreeNodeCount(); i++)
    {
      DataTreeInterface child = this.getTreeNodeAt(i);
      if (child instanceof LayerContainer)
        count += getColumns(child);
    }
    return count;
  }

  @Override
  public String getColumnName(int column)
  {
    AbstractTransform node = getTransform(column);
    if (node != null)
      return node.getName();
    // An index with no visible transform yields an empty name rather than null.
    return "";
  }

  /**
   * Gets the number of columns in Transformations tree with the type specified by type.
   * 
   * @param type The type of columns we want number of
   * @return The number of columns in the Transformations tree that has type type
   */
  public int getColumns(int type)
  {
    int count = 0;
    for (int i = 0; i < this.getTreeNodeCount(); i++)
    {
      DataTreeInterface child = this.getTreeNodeAt(i);
      if (child instanceof LayerContainer)
        count += getColumns(child, type); // This will only work for one step deep columns!
    }
    return count;
  }

  @Override
  public int getColumnType(int column)
  {
    AbstractTransform node = getTransform(column);
    if (node != null)
      return node.getTreeType();
    // -1 signals that no visible transform exists at this column.
    return -1;
  }

  @Override
  public AbstractInnerColumn getInnerColumn(int column)
  {
    // Type -1 means no type filter.
    return getInnerColumn(column, -1);
  }

  public AbstractInnerColumn getInnerColumn(int column, int type)
  {
    // The column index is counted only among visible transforms of the requested type.
    AbstractTransform mod = getTransform(column, type);
    if (mod != null)
      return mod.getInnerColumn(this);
    return null;
  }

  @Override
  public String getScript(String matrixName, String datasetName)
  {
    // Emits one createModification call per transform, visible or not. The name is the transform's
    // toString with spaces removed and lower-cased. For example, with matrix "m", dataset "d" and
    // a transform shown as "Row Center", the output is m.createModification("d", "rowcenter");
    StringBuilder script = new StringBuilder();
    for (int j = 0; j < getTreeNodeCount(); j++)
    {
      DataTreeInterface container = getTreeNodeAt(j);
      if (container instanceof LayerContainer)
        for (int k = 0; k < container.getTreeNodeCount(); k++)
        {
          DataTreeInterface node = container.getTreeNodeAt(k);
          if (node instanceof AbstractTransform)
          {
            AbstractTransform transform = (AbstractTransform) node;
            // Replace spaces and things
            String name = transform.toString().replace(" ", "").toLowerCase();
            script.append(matrixName).append(".createModification(\"").append(datasetName).append("\", \"").append(name)
                .append("\");");
          }
        }
    }
    return script.toString();
  }

  public AbstractTransform getTransform(AbstractInnerColumn ic)
  {
    // Returns null whenever no visible column exists, even if a hidden transform holds ic.
    if (ic == null || getColumnCount() <= 0)
      return null;

    for (int i = 0; i < this.getTreeNodeCount(); i++)
    {
      DataTreeInterface child = this.getTreeNodeAt(i);
      if (child instanceof LayerContainer)
        for (int p = 0; p < child.getTreeNodeCount(); p++)
          if (child.getTreeNodeAt(p) instanceof AbstractTransform
              && ic.equals(((AbstractTransform) child.getTreeNodeAt(p)).getInnerColumn()))
            return (AbstractTransform) child.getTreeNodeAt(p);
    }
    return null;
  }

  /**
   * Returns the Transform at column index. Only visible modifications are counted.
   * 
   * @param column The real column index
   * @return The modification, null if no modification exist at this position
   */
  public AbstractTransform getTransform(int column)
  {
    return getTransform(column, -1);
  }

  public AbstractTransform getTransform(int column, int type)
  {
    if (column < 0 || getColumnCount() <= 0)
      return null;

    // pos starts at -1 so the first matching visible transform is column 0. For example, with
    // container A holding visible t1, hidden t2 and visible t3, and container B holding visible
    // t4, column 2 returns t4.
    int pos = -1;
    for (int i = 0; i < this.getTreeNodeCount(); i++)
    {
      DataTreeInterface child = this.getTreeNodeAt(i);
      if (child instanceof LayerContainer)
        for (int p = 0; p < child.getTreeNodeCount(); p++)
          if (child.getTreeNodeAt(p) instanceof AbstractTransform)
          {
            AbstractTransform trans = (AbstractTransform) child.getTreeNodeAt(p);
            if (trans.isLayerVisible() && (type == -1 || trans.getTreeType() == type))
            {
              pos++;
              if (pos == column)
                return trans;
            }
          }
    }
    return null;
  }

  public LayerContainer getTransformationContainer(AbstractTransform.Type transformType)
  {
    // Returns the first container whose transformation type matches, or null if none does.
    int transformationContainers = getTreeNodeCount();
    for (int i = 0; i < transformationContainers; i++)
    {
      DataTreeInterface container = getTreeNodeAt(i);
      if (container instanceof LayerContainer
          && ((LayerContainer) container).getTransformationType() == transformType)
        return (LayerContainer) container;
    }
    return null;
  }

  @Override
  public byte getTreeType()
  {
    return 10;
  }

  @Override
  public boolean isVisibleInTree()
  {
    return true;
  }

  @Override
  protected DataGroupValues<AbstractInnerColumn> cloneThis()
  {
    // The new tree gets the same row count as this one.
    Transformations t = new Transformations(rows);

    for (int i = 0; i < getTreeNodeCount(); i++)
    {
      // Every direct child is assumed to be a LayerContainer, and any other child type throws
      // ClassCastException.
      LayerContainer tc = (LayerContainer) getTreeNodeAt(i);
      // globalAdd containers are copied whole. Other containers are rebuilt empty, and each
      // transform is cloned against t so the clones belong to the new tree.
      if (tc.getTransformationType() == AbstractTransform.Type.globalAdd)
        t.addTreeNode(new LayerContainer(tc));
      else
      {
        LayerContainer tcc = new LayerContainer(tc.getTransformationType());
        t.addTreeNode(tcc);
        for (int j = 0; j < tc.getTreeNodeCount(); j++)
          tcc.addTreeNode(((AbstractTransform) tc.getTreeNodeAt(j)).cloneThis(t));
      }
    }
    return t;
  }
}
