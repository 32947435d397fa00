/*
 * Keeps a table of rows for one data set as an ordered list of child group nodes. Each group holds
 * inner columns, and the row count is tracked alongside. Callers reach a column through one flat
 * index that runs across the tableble groups in child order; getAllInnerColumn turns that index
 * into a group and a local column, and value access, filling, removal and include flags all go
 * through it. Groups are found by tree type with a linear scan. Listeners get DataInfoEvents and
 * are dropped once they return false. After loading, setCreated must run: it turns held-back
 * Classes nodes into transformations and prunes transforms that fail to initialise.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.Classes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.TransformMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.Data_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.layer.LayerContainer;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public abstract class AbstractDataInfo extends DataTreeClass implements DataInfoListener 
{
	public abstract int[] getRef(boolean all);
	public abstract void createDataFromModel(CellIdentifierModel dataModel, ProgressManager manager, int startRow, int refSize);
	/**
	 * Code elsewhere branches on this result: 0 picks the "obs" script tag, the "Variables"
	 * sibling and event code 11, and any other value picks "var", "Observations" and 12.
	 */
	public abstract int getDataType();
	
	/**
	 * The synchronized list is iterated by triggerEvent under its own lock. cleanUpChild sets it
	 * to null, which is why every listener method checks for null first.
	 */
	private List<DataInfoListener> listeners = Collections.synchronizedList(new ArrayList<DataInfoListener>());
	/**
	 * Kept in step with the groups by addDescription, clearAddedDescriptions and setRowCount, and
	 * saved as the property "rows".
	 */
	private int rows;
	/**
	 * Holds Classes nodes that addTreeNode keeps out of the child list; setCreated consumes them
	 * and then resets this to null.
	 */
	private ArrayList<Classes> oldClasses = null;
	/**
	 * Nonzero marks a group info; getTransformationNode then redirects globalAdd requests to
	 * localAdd.
	 */
	private int groupID = 0;
	
	public AbstractDataInfo(int r, boolean useGroup, int gID)
	{
		super("AbstractDataInfo");
		rows = r;
		groupID = gID;
		
		// Only this path builds the default groups; with useGroup false the info starts with no
		// children.
		if(useGroup)
		{
			createGroupValues(r);

			// Looks up the group of tree type 1, which the rest of the class casts to IncExclude.
			addColumn("Inc/Exc", 1);
		}
	}
	
	public AbstractDataInfo(RandomInputStream raf, AbstractDataInfo ref) throws IOException
	{
		super("AbstractDataInfo");
		
        DataGroupValues dgReference;
        
		rows = raf.ReadBlockInt();
		// The second int is read only to move past it; its value is not used and groupID stays 0.
		raf.ReadBlockInt();
		
		// The default groups are built before loading so that each one can read its saved state at
		// the same index.
		createGroupValues(rows);
		
		int objectSize = getGroupSize();

		for (int i = 0; i < objectSize; i++) 
		{
			dgReference = null;
			
			if(ref != null)
				dgReference = ref.getGroupColumnByIndex(i);
			
			// When ref is given, each group loads against ref's group at the same child index, so
			// both infos must share the same group order.
			getGroupColumnByIndex(i).load(raf, dgReference);
		}
	}
	
	/**
	 * Children come from the superclass reader, and rows and groupID from the property map; no
	 * default groups are created here.
	 */
	public AbstractDataInfo(RandomInputStream raf, MapProperty map) throws IOException {
		super(raf, map);

		rows = map.getPropertyInt("rows");
		groupID = map.getPropertyInt("groupID");
	}
	
	
	@Override
	protected void SavePropertyLocal(RandomOutputStream roas) throws IOException
	{
		// These property names must match the ones read in the MapProperty constructor.
		roas.writePropertyInt("rows", rows);
		roas.writePropertyInt("groupID", groupID);		
	}
	
	public AbstractInnerColumn addColumn(String headline, int columnType)
	{
		DataGroupValues dg = getGroupColumnByType(columnType);
		// A missing group type yields null rather than an exception.
		if(dg == null)
			return null;
		
		return dg.addColumn(headline);
	}
	
	public void addDescription(String[] s, boolean hackStringNull)
	{
		DataGroupValues dgv;
		int size = getGroupSize();
		
		for (int i = 0; i < size; i++) 
		{
			dgv = getGroupColumnByIndex(i);
			dgv.addDescription(s, hackStringNull);
		}
		
		// For example, with 10 rows and 3 new strings, every group gets the 3 descriptions and
		// rows becomes 13.
		rows += s.length;
	}

	public void addListener(DataInfoListener d)
	{
		// Registering itself would make triggerEvent call back into this object without end.
		if(d == this)
			return;
		
		if(listeners != null && !listeners.contains(d))
			listeners.add(d);
	}
	
	public void addTreeNode(DataTreeInterface dti)
	{
		// The exact class is compared, so subclasses of Classes become normal children, while
		// plain Classes wait for setCreated.
		if(dti.getClass().equals(Classes.class))
		{
			if(oldClasses == null)
				oldClasses = new ArrayList<Classes>();
			
			oldClasses.add((Classes)dti);
		}
		else
			super.addTreeNode(dti);
	}
	
	public void clearAddedDescriptions(int rows)
	{
		DataGroupValues dgv;
		int limit = getGroupSize();
		
		for (int i = 0; i < limit; i++) {
			dgv = getGroupColumnByIndex(i);
			dgv.clearAddedDescriptions(rows);
		}
		
		// Every group is truncated first, so the field ends up matching what the groups hold.
		this.rows = rows;
	}
	
	@Override
	protected void cleanUpChild()
	{
		super.cleanUpChild();
		// From now on addListener, removeListener and triggerEvent do nothing, and
		// containsListener returns false.
		listeners = null;
	}
	
	protected final DataGroupValues[] cloneDataGroupValues()
	{
		DataGroupValues[] res = new DataGroupValues[getGroupSize()];
		
		int objectSize = getGroupSize();
		
		for (int i = 0; i < objectSize; i++)
			res[i] = getGroupColumnByIndex(i).cloneThis(null);
		
		return res;
	}
	
	public boolean containsListener(DataInfoListener d)
	{
		if(listeners != null)
			return listeners.contains(d);
		
		return false;
	}
	
	protected void createGroupValues(int rows)
	{
		// Description is added first and IncExclude second; the stream constructor relies on this
		// same order in ref.
		addTreeNode(new Description(rows));
		addTreeNode(new IncExclude(rows));
	}

	@Override
	public boolean dataInfoEvent(DataInfoEvent e) 
	{
		// Returning false makes the source's triggerEvent drop this listener. Otherwise the event
		// is passed on, so events chain from an original info to the derived infos that setCreated
		// registered with it.
		if(isCleaned())
			return false;
		
		triggerEvent(e);
		return true;
	}
	
	/**
	 * Only boolean columns are filled. When the column belongs to Transformations, the fill is
	 * delegated and false is still returned, so true means a direct fill only.
	 */
	public boolean fillColumn(int column, boolean b)
	{
		AbstractInnerColumn ic = getAllInnerColumn(column);
		
		if(ic instanceof InnerColumnBoolean)
		{
			InnerColumnBoolean icB = (InnerColumnBoolean)ic;
			DataGroupValues codeRef = ic.getParent();
			if(!(codeRef instanceof Transformations))
			{
				icB.fillColumn(b);
				return true;
			}
			
			((Transformations)codeRef).fillColumn(icB, b);
		}
		
		return false;
	}
	
	protected AbstractInnerColumn createInnerColumn(int type, boolean isPrimary, String s, CellIdentifierModel cim, int size, boolean formatDecimal)
	{
		Description d = (Description) getGroupColumnByType(0);
		Category cat;
		
		// An empty headline is treated like no headline, so types 0 and 1 get null and type 3
		// falls back to "Classes".
		if(s != null && s.length() == 0)
			s = null;
		
		// Types 0 and 1 become string columns in Description (group type 0). Type 3 becomes a
		// Category under the globalAdd container. Types 5, 6, 14 and 15 go to groups 8, 9, 12 and
		// 13. Any other type returns null.
		switch(type)
		{
		case 0:
		case 1:
			InnerColumnString cS = d.addColumn(s, cim, size, formatDecimal);
			if(isPrimary)
				d.setPrimaryColumn(cS);
			return cS;
		case 3:
			if(s == null)
				s = "Classes";
			
			cat = new Category(this, s, this instanceof ObservationInfo);
			cat.setLayerVisible(true);
			getTransformationNode(AbstractTransform.Type.globalAdd).addTreeNode(cat);
			return cat.getInnerColumn(getTransformationNode());
		case 5:
			return getGroupColumnByType(8).addColumn(s, cim, size, formatDecimal);
		case 6:
			return getGroupColumnByType(9).addColumn(s, cim, size, formatDecimal);
		case 14:
			return getGroupColumnByType(12).addColumn(s, cim, size, formatDecimal);
		case 15:
			return getGroupColumnByType(13).addColumn(s, cim, size, formatDecimal);
		}
		return null;
	}

	public int getActiveTrueSize(int type)
	{
		DataGroupValues ie = getGroupColumnByType(type);
		
		// Returns 0 when the group is missing or is not an IncExclude.
		return ie instanceof IncExclude ? ((IncExclude)ie).getActiveTrueSize() : 0;
	}
	
	/**
	 * Counts columns in all groups, including non-tableble ones, unlike getTableColumnCount.
	 */
	public int getAllColumnCount()
	{
		DataGroupValues dgv; 
		int size = getGroupSize(); 
        int columnP = 0; 
		for (int i = 0; i < size; i++) 
		{
			dgv = getGroupColumnByIndex(i);
			columnP += dgv.getColumnCount();
		}
		return columnP;
	}
	
	public AbstractInnerColumn getAllInnerColumn(int column)
	{
		AbstractInnerColumn ic;
        int columnCount;
        DataGroupValues dgv;
        int size = getGroupSize(); 
		for (int i = 0; i < size; i++) 
		{
			dgv = getGroupColumnByIndex(i);
			// Non-tableble groups use up no flat indices. For example, with tableble groups of 2
			// and 3 columns, column 4 skips the first group (4-2=2) and returns local column 2 of
			// the second; index 5 or more returns null.
			if(!dgv.isTableble())
				continue;

			columnCount = dgv.getColumnCount();
			if(column < columnCount)
			{	
				ic = dgv.getInnerColumn(column);
				return ic;
			}
			
			column -= columnCount;
		}
		
		return null;
	}

	public InnerColumnClass getClassByNameOrIndex(String name, int classIndex)
	{
		Transformations t = (Transformations)getGroupColumnByType(10);
		
		if(t != null)
		{
			int size = t.getColumnCount();
			int thisIndex = 0;
			int type; 
			
			for (int i = 0; i < size; i++) {
				type = t.getColumnType(i);
				
				// thisIndex counts only type-4 columns. For types [4,2,4] and classIndex 1, the
				// match is at i=2 unless an earlier class's name matched first, because the first
				// match wins.
				if(type == 4)
				{
					if((name != null && t.getInnerColumn(i).toString().equals(name)) || thisIndex == classIndex)
					{
						return ((InnerColumnClass)t.getInnerColumn(i));  
					}
					
					thisIndex++;
				}
			}
		}
		
		return null;
	}
	
	public String getColumnName(int column)
	{
		return getAllInnerColumn(column).toString();
	}
	
	public DataSet getDataSet()
	{
		// Returns null when this info has no DataSet as its parent.
		if(getTreeParent() instanceof DataSet)
			return (DataSet)getTreeParent();
			
		return null;
	}
	
	public FastDecimal getDoubleAt(int x, int y, FastDecimal d)
	{
		AbstractInnerColumn ic;
	    ic = getAllInnerColumn(y);
		
		if(ic == null)
			return null;
		
		return ic.getDoubleAt(x, d);
	}

	public int getGroupID()
	{
		return groupID;
	}
	
	public DataGroupValues getGroupColumnByIndex(int index)
	{
		DataTreeInterface dti = getTreeNodeAt(index);
		
		// A child that is not a group yields null, which loops such as setRowCount check for.
		if(dti instanceof DataGroupValues)
			return (DataGroupValues)dti;
		
		return null;
	}
	
	public DataGroupValues getGroupColumnByType(int type)
	{
		int index = getGroupIndex(type);
		
		if(index == -1)
			return null;
		
		return getGroupColumnByIndex(index);
	}
	
	private int getGroupIndex(int type)
	{
		DataGroupValues dgv;
        int size = getGroupSize(); 
		for (int i = 0; i < size; i++) 
		{
			dgv = getGroupColumnByIndex(i);
			// The first group with a matching tree type wins.
			if(dgv.getTreeType() == type)
				return i;
		}
		
		return -1;
	}
	
	public int getGroupSize()
	{
		return getTreeNodeCount();
	}

	@Override
	public byte getNodeType() {
		return 8;
	}
	
	public int getOriginalSize()
	{
		// Without a parent the size is 0; otherwise the parent is cast to DataSet and asked for
		// the size of this data type.
		if(getTreeParent() == null)
			return 0;
		
		return ((DataSet)getTreeParent()).getOriginalSize(getDataType());
	}
	
	public AbstractDataInfo getOtherDataInfo()
	{
		AbstractDataInfo inf = null;
		int type = getDataType();
		
		if(getTreeParent() instanceof DataTreeClass)
		{
			DataTreeClass p = (DataTreeClass)getTreeParent();
			// Type 0 looks up the "Variables" sibling, and any other type looks up "Observations".
			if(type == 0)
				inf = (AbstractDataInfo)p.getNodeByName("Variables");
			else
				inf = (AbstractDataInfo)p.getNodeByName("Observations");
		}
		
		return inf;
	}
	
	public AbstractInnerColumn getPrimaryColumnByType(int type)
	{
		DataGroupValues dgv = getGroupColumnByType(type); 
		
		if(dgv != null)
		{
			return dgv.getPrimaryColumn();
		}
		
		return null;
	}
	
	
	public int getRowCount()
	{
		return rows;
	}
	
	public String getScript(String name)
	{
		StringBuilder build = new StringBuilder();
		
		String t = getDataType() == 0 ? "obs" : "var";
		
		// Groups are visited in reverse child order, so the last child's script comes first.
		for (int i = getGroupSize()-1; i >= 0; i--) 
		{
			build.append(getGroupColumnByIndex(i).getScript(name,t));
		}
		
		return build.toString();
	}
	
	public int getTableColumnCount()
	{
		DataGroupValues dgv; 
		int size = getGroupSize(); 
        int columnP = 0; 
		for (int i = 0; i < size; i++) 
		{
			dgv = getGroupColumnByIndex(i);
			// Counts exactly the range of flat indices that getAllInnerColumn accepts.
			if(dgv != null && dgv.isTableble())
				columnP += dgv.getColumnCount();
		}
		return columnP;
	}

	public AbstractTransform getTransformation(AbstractInnerColumn ic)
	{
		Transformations t = (Transformations)getGroupColumnByType(10);

		if(t == null)
			return null;
		
		int size = t.getColumnCount();

		for (int i = 0; i < size; i++) 
		{
			AbstractTransform current = t.getTransform(i);
			// Matches on the transform's inner column; returns null when there is no
			// Transformations group or no match.
			if(current.getInnerColumn().equals(ic))
				return current;
		}
		
		
		return null;
	}

	private AbstractTransform getTransformation(int type, String name)
	{
		Transformations t = (Transformations)getGroupColumnByType(10);
		
		if(t == null)
			return null;
		
		int size = t.getColumnCount();
		
		for (int i = 0; i < size; i++) 
		{
			AbstractTransform current = t.getTransform(i);
			
			// Matches both tree type and name, ignoring case; setByClass uses it with type 4 to
			// find class columns.
			if(current.getTreeType() == type && current.toString().equalsIgnoreCase(name))
				return current;
		}
		
		
		return null;
	}
	
	public Transformations getTransformationNode()
	{
		// The node is found by the name "Modifications". When it is absent, one is created with
		// the current row count and added, so callers always receive a node.
		Transformations t = (Transformations) getNodeByName("Modifications");
		if(t == null)
		{
			t = new Transformations(rows);
			addTreeNode(t);
		}
		
		return t;
	}
	
	public DataTreeInterface getTransformationNode(AbstractTransform.Type type)
	{
		if(isGroup() && type == AbstractTransform.Type.globalAdd)
			type = AbstractTransform.Type.localAdd;
		
		DataTreeClass transformNode = getTransformationNode();
		DataTreeInterface dti;
		
		LayerContainer ret = null;

        int treeNodeCount = transformNode.getTreeNodeCount();
		for (int i = 0; i < treeNodeCount; i++) 
		{
			dti = transformNode.getTreeNodeAt(i);
			
			if(dti instanceof LayerContainer)
			{
				// If several containers match, the loop keeps the last one.
				if(((LayerContainer)dti).getTransformationType() == type)
					ret = (LayerContainer)dti;
			}
		}
		
		if(ret == null)
		{
			AbstractDataInfo adi;
			
			// a global container of a derived data set copies the one of the original data set
			if(type == AbstractTransform.Type.globalAdd && (adi = getOriginalDataInfo()) != null && adi != this)
			{
				ret = (LayerContainer)adi.getTransformationNode(type);
				transformNode.addTreeNode(ret = new LayerContainer(ret));
			}
			else
				transformNode.addTreeNode(ret = new LayerContainer(type));
		}
		
		return ret;
	}
	
	public TransformMatrix getTransformMatrix()
	{
		DataSet dSet = getDataSet();
		
		// Returns null outside a DataSet.
		if(dSet != null)
			return dSet.getResultMatrix();
		
		return null;
	}
	
	public boolean isGroup()
	{
		return groupID != 0;
	}
	
	public boolean isIncluded(int row)
	{
		// Assumes group type 1 exists; the constructors that build default groups guarantee this.
		return ((IncExclude)getGroupColumnByType(1)).isIncluded(row);
	}
	
	public boolean isIncluded(int row, int column)
	{
		AbstractInnerColumn ic;
		
		ic = getAllInnerColumn(column);
		
		if(ic instanceof InnerColumnBoolean)
		{
			// A boolean column without a parent group counts as not included.
			if(ic.getParent() == null)
				return false;
			
			return ((InnerColumnBoolean)ic).getValueBool(row);
		}
		
		return false;
	}
	
	
	@Override
	public boolean isVisibleInTree()
	{
		return false;
	}
	
	public Object getValueAt(int x, int y)
	{
		AbstractInnerColumn ic;
		ic = getAllInnerColumn(y);
		
		if(ic == null)
			return null;
		
		return ic.getValue(x);
	}
	
	public void insertData(int indexes, int fillValue, boolean insertToEnd)
	{
        int columnCount;
        DataGroupValues dgv;
        AbstractInnerColumn ic;
        int size = getGroupSize();
		for (int i = 0; i < size; i++) 
		{
			dgv = getGroupColumnByIndex(i);
			
			// Reference groups are skipped; only groups holding their own data are resized.
			if(dgv.isReference())
				continue;
			
			columnCount = dgv.getColumnCount();
			
			for (int k = 0; k < columnCount; k++) 
			{
				// Columns of type 4 are left alone unless insertToEnd is true.
				if(insertToEnd || dgv.getColumnType(k) != 4)
				{
					ic = dgv.getInnerColumn(k);
					// Each insert is bracketed by beginUpdate and endUpdate.
					ic.beginUpdate();

					if(ic != null)
						ic.insert(indexes, fillValue);
					
					ic.endUpdate();				
				}
			}
		}		
	}
	
	public int removeDataColumn(AbstractInnerColumn ic)
	{
		AbstractInnerColumn icc;
        // The loop bound counts only tableble groups, as getAllInnerColumn does.
        // The returned i is the flat table index used by getAllInnerColumn.
        int size = getTableColumnCount();
		for (int i = 0; i < size; i++) 
		{
			icc = getAllInnerColumn(i);
			
			if(icc.equals(ic))
			{
				DataGroupValues dgv = icc.getParent();
				
				if(dgv != null)
				{
					dgv.removeColumn(ic);
					// The column is removed from its own group, and its flat index is returned; -1
					// means it was not found or had no parent.
					return i;
				}
			}
		}
		
		return -1;
	}
	
	public void removeIndex(int[] indexes, boolean createOnDelete)
	{
        int columnCount;
        DataGroupValues dgv;
        AbstractInnerColumn currentColumn;
        int size = getGroupSize();
		for (int i = 0; i < size; i++) 
		{
			dgv = getGroupColumnByIndex(i);
			
			if(dgv.isReference())
				continue;
			
			columnCount = dgv.getColumnCount();
			
			for (int k = 0; k < columnCount; k++) 
			{
				// Follows the same rules as insertData: reference groups are skipped, and type-4
				// columns are touched only when createOnDelete is true.
				if(createOnDelete || dgv.getColumnType(k) != 4)
				{
					currentColumn = dgv.getInnerColumn(k);
					currentColumn.beginUpdate();

					if(currentColumn != null)
						currentColumn.removeIndex(indexes);
					
					currentColumn.endUpdate();				
				}
			}
		}
	}
	
	public void removeListener(DataInfoListener d)
	{
		if(listeners != null)
			listeners.remove(d);
	}
	
	public void setByClass(byte type, AbstractModel am, String nameOfClass, String desc, int classID, boolean fullChange)
	{
		AbstractTransform transform = getTransformation(4, nameOfClass);
		InnerColumnClass ic = null;
		
		// The class column is first looked up among type-4 transforms by name. Otherwise the
		// prediction-classes group (type 11) is asked for the model's class, and if neither finds
		// one, nothing happens.
		if(transform != null)
			ic = (InnerColumnClass) transform.getInnerColumn();
		else 
		{
			PredictionClasses pc = (PredictionClasses)getGroupColumnByType(11);
			if(pc != null)
				ic = pc.getPredictionClass(am, nameOfClass);
		}

		if(ic != null)
		{
			setByClass(type, ic, desc, classID, fullChange);
		}
	}
	
	public void setByClass(byte type, InnerColumnClass ic, String desc, int classID, boolean fullChange)
	{
		if(desc != null)
		{
			// A description, when given, replaces classID with that description's index in the
			// class's type.
			classID = ic.getObject().getTypeDescriptionIndex(desc);
		}
		
		IncExclude incExc = (IncExclude)getGroupColumnByType(1);
		InnerColumnBoolean primaryInc = incExc.getPrimaryColumn();
		IncExclude columnIE = (IncExclude) getGroupColumnByType(type);
		InnerColumnBoolean icb = columnIE.getPrimaryColumn();
		
        short shortValue;
		for (int i = 0; i < ic.getSize(); i++) 
		{
			shortValue = ic.getValueShort(i);
			// For each row whose class value equals classID, the primary column of group type gets
			// fullChange. The main include column is set true only when fullChange is true or type
			// is 3. Example: with fullChange false and type 4, the row's flag in group 4 is
			// cleared and its main inclusion is left unchanged.
			if(shortValue == classID)
			{
				if(fullChange || type == 3)
					primaryInc.setValueBool(i, true);
				
				icb.setValueBool(i, fullChange);
			}
		}
	}
	
	public void setCreated(Project_GUI p)
	{
		AbstractDataInfo inf = getOriginalDataInfo();

		// A derived info listens to the original of its data type, so events on the original reach
		// it through dataInfoEvent.
		if(inf != null && inf != this)
			inf.addListener(this);
		
		if(oldClasses != null)
		{
			// Held-back Classes are turned into transformations only on the original info; on
			// derived infos they are discarded.
			if(inf == this)
			{
				for (Classes cls : oldClasses) 
				{
					cls.makeTransformations(this);
					cls.cleanUp();
				}
			}
			
			oldClasses.clear();
			oldClasses = null;
		}
		
		DataTreeInterface dti;
		int size = getTreeNodeCount();
		DataTreeInterface dti2;
		DataTreeInterface dti3;
		for (int i = 0; i < size; i++) 
		{
			dti = getTreeNodeAt(i);
			
			if(dti instanceof  Transformations)
			{
				for (int j = 0; j < dti.getTreeNodeCount(); j++) 
				{
					dti2 = dti.getTreeNodeAt(j);
					
					// Iterating backwards means a removal does not shift the transforms that are
					// still to be visited.
					for (int k = dti2.getTreeNodeCount()-1; k >= 0; k--) 
					{
						dti3 = dti2.getTreeNodeAt(k);
						
						if(dti3 instanceof AbstractTransform)
						{
							// A transform whose setCreated returns false is removed from its
							// container.
							if((((AbstractTransform)dti3).setCreated(p,this)) == false)
							{
								dti2.removeTreeNode(dti3);
							}
						}
					}
				}
			}
		}
	}
	
	public void setIncluded(BooleanArray mark, boolean fillWithThis, boolean notMarked)
	{
		DataSet dSet = getDataSet();

        IncExclude icIE = (IncExclude)getGroupColumnByType(1);
        IncExclude obsPrediction = (IncExclude)getGroupColumnByType(4);
        IncExclude obsCV = (IncExclude)getGroupColumnByType(5);

		for (int i = 0; i < mark.size(); i++) 
		{
			// A row is considered when there is no prediction group (type 4), or when the
			// prediction group or the CV group (type 5) includes it. Example: with fillWithThis
			// true and notMarked true, marked rows are included and unmarked rows excluded.
			if(obsPrediction == null || obsPrediction.isIncluded(i) || (obsCV != null && obsCV.isIncluded(i)))
			{
				if(mark.get(i))
					icIE.setIncluded(i, fillWithThis);
				else if(notMarked)
					icIE.setIncluded(i, !fillWithThis);
			}
		}
		
		Data_GUI gui = dataTreeManager.getProject().getData_GUI();
		
		DataSetTable table = gui == null ? null : gui.getTableForDataSet(dSet);
		
		// Without a GUI or an open table for the set, the DataSet's references are updated
		// directly; otherwise the table refreshes itself and repaints.
		if(table == null)
			dSet.updateReferences();
		else
		{
			table.updateInformation();
			table.getCurrentTable().repaint();
		}
		
		// The event is sent after the flags change, so listeners see the new state.
		triggerObsVarIncExc();		
	}
	
	public void setIncluded(int indexes[], boolean fillWithThis)
	{
        IncExclude icIE = (IncExclude)getGroupColumnByType(1);

        // Writes go to the primary column of group type 1; null indexes fill the whole column.
        InnerColumnBoolean ic = icIE.getPrimaryColumn();
        
        if(indexes != null)
        {
        	int currentRows = 0;
        	for (int i = 0; i < indexes.length; i++) 
        	{
				// Integer.MAX_VALUE marks that all rows from the last index onwards are set
				if(indexes[i] == Integer.MAX_VALUE)
				{
					// The fill starts at the last explicit index, or at 0 if the marker comes
					// first. For example, [2,5,MAX] with 8 rows sets row 2, then rows 5 to 7.
					for (int j = currentRows; j < icIE.getRows(); j++) 
					{
						ic.setValueBool(j, fillWithThis);
					}
					
					break;
				}
				else
				{
					currentRows = indexes[i];
					ic.setValueBool(currentRows, fillWithThis);
				}
			}
        }
        else
        	ic.fillColumn(fillWithThis);
		
	}
	
	public void setIncluded(int row, int column, boolean fillWithThis, boolean triggerEvent)
	{
		AbstractInnerColumn ic;
		
		ic = getAllInnerColumn(column);
		
		if(ic instanceof InnerColumnBoolean)
		{
			// Boolean columns without a parent are ignored, and non-boolean columns are ignored
			// entirely.
			if(ic.getParent() == null)
				return;
			
			((InnerColumnBoolean)ic).setValueBool(row, fillWithThis);
			
			// Only Transformations columns fire an event, and only when the looked-up transform is
			// an AbstractDataTransform.
			if(triggerEvent && ic.getParent() instanceof Transformations)
			{
				Transformations t = (Transformations) ic.getParent();
				AbstractTransform at = t.getTransform(column-3);
				
				if(at instanceof AbstractDataTransform)
				{
					AbstractDataTransform adt = (AbstractDataTransform)at;
					adt.triggerEvent();
				}
			}
		}
	}
	
	public void setRowCount(int rows)
	{
		DataGroupValues dgv;
        int size = getGroupSize();
		for (int i = 0; i < size; i++) 
		{
			dgv = getGroupColumnByIndex(i);
			// Non-group children are skipped, while the field is still updated for all.
			if(dgv == null)
				continue;
			
			dgv.setRows(rows);
		}
		
		this.rows = rows;
	}

	public void setValueAt(int x, int y, Object value)
	{
		AbstractInnerColumn ic;
		ic = getAllInnerColumn(y);
		
		ic.setValue(x, value);
	}
	
	public void triggerEvent(DataInfoEvent d)
	{
		if(listeners != null)
		{
			synchronized(listeners)
			{
				ArrayList<DataInfoListener> unused = null;
				
				for (DataInfoListener dl:listeners) 
				{
					// A listener returning false is collected and removed after the loop, so the
					// list is not changed while it is iterated; null entries are skipped but kept.
					if(dl != null && !dl.dataInfoEvent(d))
					{
						if(unused == null)
							unused = new ArrayList<DataInfoListener>();
						
						unused.add(dl);
					}
				}
				
				if(unused != null)
					listeners.removeAll(unused);
			}
		}
	}
	
	public void triggerGlobalEvent(DataInfoEvent d)
	{
		// Inside a DataSet the event goes through the set so that every info in it is notified;
		// otherwise only this info's listeners are notified.
		if(getTreeParent() instanceof DataSet)
			((DataSet)getTreeParent()).triggetDataInfoEvent(d);
		else
			triggerEvent(d);
	}
	
	public void triggerObsVarIncExc()
	{
		// Sends code 11 for data type 0 and 12 otherwise.
		triggerGlobalEvent(new DataInfoEvent(this, getDataType() == 0 ? (byte) 11 : (byte) 12));
	}
	
	public void updateReferences()
	{
		IncExclude ie = (IncExclude)getGroupColumnByType(1);
		if(ie == null)
			return;
		
		InnerColumnBoolean icBool = ie.getPrimaryColumn();
		
		DataGroupValues dgv; 
		int size = getGroupSize(); 
		for (int i = 0; i < size; i++) 
		{
			dgv = getGroupColumnByIndex(i);
			
			// Every IncExclude group gets the primary include column, including group 1 itself.
			if(dgv instanceof IncExclude)
			{
				((IncExclude)dgv).updateReferences(icBool);
			}
		}
	}
	
	private AbstractDataInfo getOriginalDataInfo()
	{
		if(getTreeParent() == null)
			return null;
		
		int myDataType = getDataType();

		// Asks the parent DataSet's case for the info of the same data type; the result is this
		// object when this info is the original.
		return ((DataSet)getTreeParent()).getCase().getDataInfo(myDataType);
	}

}
