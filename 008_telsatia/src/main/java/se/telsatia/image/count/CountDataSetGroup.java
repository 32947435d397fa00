/*
 * Turns the objects of an IdentifiedObjectListWithSummary into a data set group with spec_object
 * rows per object. Each row holds nine shape columns followed by per-object values of the
 * reference data set's variables, taken from getMeanValues. The script constructor reads sampling
 * settings, then initiateDataSetGroup sizes the matrix, names the columns, fills the rows through
 * setRowData and adds column modifications. Grouping and ungrouping rearrange the object tree and
 * the matrix rows, then updateAverageLocal rewrites every row in createObjectList order.
 */
package se.telsatia.image.count;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.image.count.algorithm.IdentifiedObjectDataClass;
import se.telsatia.image.count.algorithm.IdentifiedObjectListWithSummary;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.dataimport.breeze.image.count.IdentifiedObject;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataImage;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnImageResource;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.type.DataSetGroup;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.GroupMatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.ScriptHelper;

public class CountDataSetGroup extends DataSetGroup implements DataTreeExtLibInterface {

	private final IdentifiedObjectListWithSummary countDataClass;
	/**
	 * Number of fixed shape columns at the start of each row; the reference data set's variables
	 * start at this column offset.
	 */
	private final int infoColumnCount = 9;
	
	/**
	 * Rows written per object; it also sets the observation count reserved in
	 * initiateDataSetGroup.
	 */
	private int spec_object = 1;
	private double spec_factor = 1;
	/**
	 * The script constructor sets this to a position in the order average, median, random, so
	 * "median" gives 1; an unknown name keeps the default.
	 */
	private int spec_type = TYPE_AVERAGE;
	private double random_factor = 0.9;
	
	/**
	 * Builds no matrix or data info; callers such as cloneThisDataSet must initiate the data set
	 * themselves.
	 */
	public CountDataSetGroup(IdentifiedObjectListWithSummary countDataClass) {
		super("DataSet (Object Identification)");
		
		this.countDataClass = countDataClass;
		addTreeNode(countDataClass);
	}
	
	/**
	 * Script
	 * 
	 */
	public CountDataSetGroup(DataSet referenceDataSet, IdentifiedObjectListWithSummary countDataClass, Properties prop) {
		this(countDataClass);
	
		// Must be set before initiateDataSetGroup, which reads the column count, group ids and
		// class columns from it.
		this.referenceDataSet = referenceDataSet;
		
		if (prop != null) {
			
			if (ScriptHelper.hasKey(prop, "spectrum_per_object"))
				this.spec_object = ScriptHelper.getPropertyInt(prop, "spectrum_per_object");
			
			if (ScriptHelper.hasKey(prop, "spectrum_factor"))
				this.spec_factor = ScriptHelper.getPropertyDouble(prop, "spectrum_factor");
				
			if (ScriptHelper.hasKey(prop, "spectrum_type")) {
				String spectrum_type = ScriptHelper.getProperty(prop, "spectrum_type");
				
				String[] PROP_TYPES = {"average", "median", "random"};
				
				for (int i = 0; i < PROP_TYPES.length; i++) {
					// The match ignores case, so "Random" selects 2.
					if (spectrum_type.equalsIgnoreCase(PROP_TYPES[i])) {
						this.spec_type = i;
						break;
					}
				}
			}
	
			if (ScriptHelper.hasKey(prop, "random_factor"))
				this.random_factor = ScriptHelper.getPropertyDouble(prop, "random_factor");
		}
		
		// Runs after the properties are read so that spec_object already sets the row count.
		this.initiateDataSetGroup();
	}
	
	public CountDataSetGroup(RandomInputStream inp, MapProperty prop) throws IOException {
		super(inp, prop);
		
		// Restores only the list saved under "cdc" by SavePropertyLocal; the sampling fields keep
		// their defaults.
		this.countDataClass = (IdentifiedObjectListWithSummary) prop.resolveNodeFromName(inp, "cdc");
	}
	
	public IdentifiedObjectListWithSummary getCountDataClass() {
		return countDataClass;
	}
	
	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}
	
	@Override
	public byte getNodeType() {
		return 5;
	}
	
	@Override
	public byte getTreeType() {
		return 14;
	}
	
	@Override
	public Object[] list(String listValue) {
		// The "objects" key ignores case and returns the objects as an array in createObjectList
		// order; other keys go to the superclass.
		if (listValue.equalsIgnoreCase("objects")) {
			List<IdentifiedObjectDataClass> list = countDataClass.createObjectList();
			
			IdentifiedObjectDataClass[] retList = new IdentifiedObjectDataClass[list.size()];
			
			for (int i = 0; i < list.size(); i++) {
				retList[i] = list.get(i);
			}
			
			return retList;
		}
		
		return super.list(listValue);
	}
	
	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);
		
		// The key must match the name read back by the stream constructor.
		out.writePropertyNode("cdc", countDataClass);
	}
	
	/**
	 * Refills every row in object order, spec_object rows per object. Like initiateDataSetGroup
	 * it writes rows only for objects whose createDataValues succeeded.
	 */
	public void updateAverageLocal() {
		// rowCount keeps counting across objects, so a failed object shifts later ones up: with
		// spec_object 2 and the first object failing, the second fills rows 0 and 1.
		int rowCount = 0;
		
		GroupMatrix gm = (GroupMatrix) getParentMatrix();
		
		for (IdentifiedObjectDataClass o : countDataClass.createObjectList()) {
			if (!o.createDataValues(referenceDataSet, spec_object, spec_factor, spec_type, random_factor))
				continue;
			
			for (int r = 0; r < spec_object; r++) {
				setRowData(gm, getObsDataInfo(), getVarDataInfo(), o, rowCount, r);
				
				rowCount++;
			}
		}
	}
	
	@Override
	public void updateAverages() {
		updateAverageLocal();
		
		// Listeners are notified only after every row has been rewritten.
		setChanged();
	}
	
	@Override
	protected DataSet cloneThisDataSet() {
		AbstractDataInfo[] infoArray = new AbstractDataInfo[] {
			(AbstractDataInfo) getObsDataInfo().clone(),
			(AbstractDataInfo) getVarDataInfo().clone()
		};
		
		IdentifiedObjectListWithSummary countDataClassClone = (IdentifiedObjectListWithSummary) countDataClass.clone();
		
		// The clone uses the single-argument constructor, so the sampling settings are copied over.
		CountDataSetGroup retVal = new CountDataSetGroup(countDataClassClone);
		retVal.spec_object = spec_object;
		retVal.spec_factor = spec_factor;
		retVal.spec_type = spec_type;
		retVal.random_factor = random_factor;

		// Uses the cloned info and the existing transformMatrixGroup instead of
		// initiateDataSetGroup, so columns and modifications are not rebuilt.
		retVal.initiateDataSet(referenceDataSet, infoArray, transformMatrixGroup);
		
		return retVal;
	}
	
	@Override
	protected void groupLocal(int[] groupComponents) {
		
		// Move all objects in the group under one node
		
		List<IdentifiedObjectDataClass> objectList = countDataClass.createObjectList();
		
		// Ends up as the tree parent of the last member processed; the group node is attached
		// there.
		DataTreeInterface tp = null;
		
		int totalNodeCount = 0;
		
		// The group owns a new object holding the pixels of all members, so its image and center
		// cover the whole group, and cleaning it up on ungroup leaves the members intact.
		IdentifiedObjectDataClass groupNode = new IdentifiedObjectDataClass("Group", new IdentifiedObject(objectList.get(groupComponents[0]).getId()));
		
		// Each member's identified object is merged into the group object and the member itself
		// becomes a child of the group node.
		for (int i : groupComponents) {
			IdentifiedObjectDataClass o = objectList.get(i);
			
			groupNode.getIdentifiedObject().add(o.getIdentifiedObject());
			
			totalNodeCount += o.getInteractionArray().length;
			
			tp = o.getTreeParent();
			
			tp.removeTreeNode(o);
			groupNode.addTreeNode(o);
		}
		
		// The members' interaction arrays are joined in groupComponents order: arrays of length 2
		// and 3 give 5 entries, the second at positions 2 to 4.
		int[] newInteractionArray = new int[totalNodeCount];
		
		int pos = 0;
		
		for (int i : groupComponents) {
			int[] j = objectList.get(i).getInteractionArray();
			
			System.arraycopy(j, 0, newInteractionArray, pos, j.length);
			
			pos += j.length;
		}
		
		groupNode.setInteractionArray(newInteractionArray);
		
		// A DataTreeClass parent gets the group at the first member's index; any other parent
		// appends it at the end.
		if (tp instanceof DataTreeClass) {
			((DataTreeClass) tp).insertTreeNode(groupComponents[0], groupNode);
		} else {
			tp.addTreeNode(groupNode);
		}
		
		try {
			GroupMatrix rowDesp = (GroupMatrix) getParentMatrix();
			
			// The matrix and the data set drop the rows of the grouped indices before every
			// remaining row is refilled from the new object list.
			int[] index = Case.createIndex(groupComponents, rowDesp.getN(), 1);
			
			rowDesp.deleteData(index, null);
			removeIndex(index, null, false);
			
			updateAverageLocal();
		} catch (Exception e) {
			// A failure here is logged and reported, but the tree changes above are kept.
			ErrorHandler.logAndReportException(e);
		}
		
		
	}
	
	@Override
	protected void ungroupLocal(int[] ungroupComponents) {
		List<IdentifiedObjectDataClass> objectList = countDataClass.createObjectList();
		
		int addItemCount = 0;
		
		// Walking the indices backwards keeps the lower ones valid while removing from objectList,
		// as long as they are ascending.
		for (int i = ungroupComponents.length - 1; i >= 0; i--) {
			IdentifiedObjectDataClass groupItem = objectList.remove(ungroupComponents[i]);
			
			DataTreeInterface parent = groupItem.getTreeParent();
			
			// Children are moved to the group's parent in reverse order and appended to
			// objectList, so they reach the end of the object order.
			for (int j = groupItem.getTreeNodeCount() - 1; j >= 0; j--) {
				IdentifiedObjectDataClass subObject = (IdentifiedObjectDataClass) groupItem.getTreeNodeAt(j);
				
				groupItem.removeTreeNode(subObject);
				parent.addTreeNode(subObject);
				
				objectList.add(subObject);
				
				addItemCount++;
			}
			
			groupItem.cleanUp();
		}
		
		// Each ungrouped node loses its own row and gains one per child: one group of 3 adds 2
		// rows.
		addItemCount -= ungroupComponents.length;
		
		((GroupMatrix) getParentMatrix()).addData(addItemCount, 0);
		// The matrix and the data set are enlarged before the refill so that the extra rows exist.
		this.addData(0, addItemCount, 0, 0, true);
		
		updateAverageLocal();
	}
	
	/**
	 * Gives the 1-based positions start+1 to end as Doubles: (0, 9) gives 1 to 9, the shape
	 * columns.
	 */
	private Double[] createArray(int start, int end) {
		Double[] ds = new Double[end-start];

		int pos = 0;
		
		for (int i = start; i < end; i++) {
			ds[pos++] = (double) (i+1);
		}
		
		return ds;
	}
	
	/**
	 * A DataSetGroup answers with its own id without searching its children; a node with no
	 * children and no group id gives 0.
	 */
	private int getMaxGroupID(DataTreeInterface node) {
		if (node instanceof DataSetGroup)
			return ((DataSetGroup) node).getGroupID();
		
		int max = 0;
		
		for (int i = 0; i < node.getTreeNodeCount(); i++) {
			int g = getMaxGroupID(node.getTreeNodeAt(i));
			
			if (g > max)
				max = g;
		}
		
		return max;
	}

	private void initiateDataSetGroup() {
		
		List<IdentifiedObjectDataClass> objectList = countDataClass.createObjectList();
		
		int observationsCount = objectList.size() * spec_object;
		// Nine shape columns plus one per column of the reference original matrix.
		int variablesCount = infoColumnCount + referenceDataSet.getOriginalMatrix().getK();
		
		// Find maximum value for group
		int groupId = getMaxGroupID(referenceDataSet.getCase()) + 1;
			
		ObservationInfo obsInfo = new ObservationInfo(observationsCount, groupId);
		
		VariablesInfo varInfo = new VariablesInfo(variablesCount, groupId);
		
		Description obsDescription = (Description) obsInfo.getGroupColumnByType(0);
		obsDescription.addColumn("Name");
		
		DataImage dataImage = (DataImage) obsInfo.getGroupColumnByType(12);
		
		InnerColumnImageResource imageColumn = dataImage.addColumn("Object");

		// The image resource node becomes a child of this group so the object images live in the
		// tree.
		addTreeNode(imageColumn.getResourceNode());
		
		Description varDescription = (Description) varInfo.getGroupColumnByType(0);
		
		InnerColumnString varNameColumn = varDescription.addColumn("Name");
		
		String[] INFO_COLUMN_NAME = {
				"Area",
				"D1",
				"D2",
				"Circumference",
				"Regularity",
				"Roundness",
				"Orientation",
				"X",
				"Y"
		};
		
		for (int i = 0; i < INFO_COLUMN_NAME.length; i++) {
			varNameColumn.setValueLocal(i, INFO_COLUMN_NAME[i]);
		}
		
		GroupMatrix groupMatrix = (GroupMatrix) getParentMatrix();
		
		// An existing parent matrix is resized and reused; otherwise a new one is created.
		if (groupMatrix == null) {
			groupMatrix = new GroupMatrix(observationsCount, variablesCount, groupId);
		} else {
			groupMatrix.resize(observationsCount, variablesCount);
		}
		
		groupMatrix.setName("Object Matrix");
		
		groupMatrix.setRowDescription(obsDescription);
		groupMatrix.setColumnDescription(varDescription);
		
		addTreeNode(groupMatrix);
		
		initiateDataSet(referenceDataSet, new AbstractDataInfo[] { obsInfo, varInfo }, groupMatrix);
		
		AbstractDataMatrix om = referenceDataSet.getOriginalMatrix();
		
		int rowCount = 0;
		
		for (IdentifiedObjectDataClass o : objectList) {
			boolean success = o.createDataValues(referenceDataSet, spec_object, spec_factor, spec_type, random_factor);
			
			if (success) {
			
				for (int r = 0; r < spec_object; r++) {
					setRowData(groupMatrix, obsInfo, varInfo, o, rowCount, r);
					
					// The reference column names are copied into the variable names only while the
					// first row is written, one per entry of mean[0].
					if (rowCount == 0) {
						double[][] mean = o.getMeanValues();
						
						for (int col = 0; col < mean[0].length; col++) {
							varNameColumn.setValueLocal(col + infoColumnCount, om.getColumnDescription(col, 0));
						}
					}
					
					rowCount++;
				}
			}
		}
		
		// A class event is fired for each class column so that its category picks up the values
		// written by setRowData.
		for (int i = 0; i < obsInfo.getAllColumnCount(); i++) {
			Object mapColumn = obsInfo.getAllInnerColumn(i);
		
			if (mapColumn instanceof InnerColumnClass) {
				InnerColumnClass cc = (InnerColumnClass) mapColumn;			
				obsInfo.triggerGlobalEvent(new DataInfoClassEvent(obsInfo, (byte) 0, cc.getCategory(), cc.getObject(), 0));
			}
		}
		
		try {
			// Every variable is centered, uvscale is applied to columns 1 to 9 and snv to columns
			// 10 to K.
			createModification(null, "var", "center");
			
			createModification(null, "var", "uvscale", createArray(0, infoColumnCount));
			
			Double[] snv = createArray(infoColumnCount, groupMatrix.getK());
			
			createModification(null, "var", "snv", snv);
		
			ArrayList<Integer> selectedIndex = new ArrayList<>();
			
			InnerColumnBoolean includeVar = (InnerColumnBoolean) referenceDataSet.getVarDataInfo().getPrimaryColumnByType(1);
			
			// Apply only selected
			for (int i = 0; i < includeVar.getSize(); i++) {
				if (includeVar.getValueBool(i)) {
					selectedIndex.add(i);
				}
			}
			
			// Each included reference variable becomes its 1-based position shifted past the shape
			// columns: reference variable 0 gives 10.
			Double[] exclude = new Double[selectedIndex.size()];
			
			for (int i = 0; i < selectedIndex.size(); i++) {
				exclude[i] = ((double) selectedIndex.get(i) + 1.0) + infoColumnCount;
			}
			
			includeOnly("var", exclude);
			
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}

	}

	private void setRowData(GroupMatrix groupMatrix, ObservationInfo obsInfo, VariablesInfo varInfo, IdentifiedObjectDataClass o, int row, int subRow) {
		IdentifiedObject object = o.getIdentifiedObject();
			
		int dataCount = 0;
	
		// The write order must match INFO_COLUMN_NAME in initiateDataSetGroup.
		groupMatrix.setValue(row, dataCount++, object.getArea());
		groupMatrix.setValue(row, dataCount++, object.getD1());
		groupMatrix.setValue(row, dataCount++, object.getD2());
        groupMatrix.setValue(row, dataCount++, object.getCircumference());
        groupMatrix.setValue(row, dataCount++, object.getRegularity());
        groupMatrix.setValue(row, dataCount++, object.getRoundness());
        groupMatrix.setValue(row, dataCount++, object.getOrientation());
        groupMatrix.setValue(row, dataCount++, object.getCenterPoint2().x);
        groupMatrix.setValue(row, dataCount++, object.getCenterPoint2().y);
		
        double[][] mean = o.getMeanValues();
        
        // subRow selects which row of the object's values fills this matrix row.
        for (int col = 0; col < mean[subRow].length; col++) {
        	groupMatrix.setValue(row, col + infoColumnCount, mean[subRow][col]);
        }
        
        // The interaction array is stored as the row's group and read back below as row indices
        // into the reference class columns.
        groupMatrix.setGroup(row, o.getInteractionArray());

        groupMatrix.getRowDescription().getInnerColumnByName("name").setValueLocal(row, o.getName());
        
        ObservationInfo obsDataInfo = referenceDataSet.getObsDataInfo();
     
		// For each class column of the reference observations, a class column of the same name is
		// found here or created as a new category.
		for (int j = 0; j < obsDataInfo.getAllColumnCount(); j++) {
			Object mapColumn = obsDataInfo.getAllInnerColumn(j);
		
			if (mapColumn instanceof InnerColumnClass) {
				InnerColumnClass cc = (InnerColumnClass) mapColumn;
				
				String classname = cc.toString();
				
				InnerColumnClass classByName = obsInfo.getClassByNameOrIndex(cc.toString(), -1);
				
				if (classByName == null) {
					// Add category
					try {
						Category createModification = (Category) this.createModification(null, "obs", "category");
						
						createModification.setName(cc.toString());

						classByName = createModification.getInnerColumn();
					} catch (Exception e) {
						ErrorHandler.logAndReportException(e);
					}
				}
				
				if (classByName != null) {
					// Set correct values	
					ClassTypes classType = cc.getObject();
					
					int[] group = groupMatrix.getGroup(row);
					
					int[] obj = new int[classType.size()];
					
					// Majority vote over the group's reference rows: counts [2, 3, 3] choose class
					// 1, because only a strictly larger count replaces the leader; an empty group
					// chooses class 0.
					for (int g = 0; g < group.length; g++) {
						int objPos = cc.getValueShort(group[g]);
						
						obj[objPos]++;
					}
					
					int maxPos = 0;
					int maxValue = 0;
					
					for (int g = 0; g < obj.length; g++) {
						if (obj[g] > maxValue) {
							maxPos = g;
							maxValue = obj[g];
						}
					}
					
					ClassSettings classSettings = classType.getClassSettings(maxPos);
					
					ClassTypes destinationClassType = classByName.getObject();
					
					// The winning class is looked up by name in the destination, added if missing,
					// and given the source colour.
					ClassSettings newClassSettings = destinationClassType.getClassSettingsByName(classSettings.getName());
					
					if (newClassSettings == null) {
						newClassSettings = destinationClassType.getClassSettings(destinationClassType.addString(classSettings.getName()));
					}
					
					newClassSettings.setColor(classSettings.getColor());
					
					// Set position, force one class in obsInfoClass								
					classByName.setValueShort(row, (short) (byte) newClassSettings.getRefindex());
					Category category = classByName.getCategory();
							
					// The category is refreshed so it shows the class just set for this row.
					if (category != null) {
						category.updateClasses();
					}
			
				}
			}
		}
		
		((DataImage) obsInfo.getGroupColumnByType(12)).getPrimaryColumn().setValue(row, new ImageResource(o.getObjectImage(), o.getName()));
		
	}
	
}
