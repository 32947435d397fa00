/*
 * Manages the observation side of a dataset as a set of group nodes and inner columns, which
 * include the Train and Test flags. createDataFromModel turns each column of a CellIdentifierModel
 * into an inner column and fills it from the model's data rows only, packed from index 0. getRef
 * and the setTrain/setTest methods read and write the Train or Test flags together with the type-1
 * include column, which getRef also requires to be set. clone rebuilds the object from copies of
 * its group values.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.obsinfo.ProjectLink;
import se.telsatia.map.datasetcontainer.datainfo.obsinfo.Test;
import se.telsatia.map.datasetcontainer.datainfo.obsinfo.Train;
import se.telsatia.map.datasetcontainer.nodecase.ProjectDataSource;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class ObservationInfo extends AbstractDataInfo {

	public ObservationInfo(int rows) {
		this(rows, true, 0);
	}

	public ObservationInfo(int rows, int pid) {
		this(rows, true, pid);
	}
	public ObservationInfo(RandomInputStream ris,AbstractDataInfo node) throws IOException {
		super(ris,node);
	}
	public ObservationInfo(RandomInputStream ris, MapProperty mp) throws IOException {
		super(ris,mp);
	}
	/**
	 * Only the row-count constructors pass true, which adds the Train (type 4) and Test (type 5)
	 * columns.
	 */
	private ObservationInfo(int rows, boolean setcol, int pid) {
		super(rows, setcol, pid);
		if (setcol) {
			addColumn("Train", 4);
			addColumn("Test", 5);
		}
	}
	
	/**
	 * Passes false so that addColumn is skipped; the copied group values are attached instead.
	 */
	public Object clone() {
		ObservationInfo newobject=new ObservationInfo(getRowCount(),false,getGroupID());
		DataGroupValues[] newTemplates=this.cloneDataGroupValues();
		for(DataGroupValues dgv:newTemplates){
			newobject.addTreeNode(dgv);
		}
		return newobject;
	}

	@Override
	public void createDataFromModel(CellIdentifierModel model,ProgressManager pm,int update, int predictionIndex) {
		int cols = model.getColumnCount();
		for (int col = 0; col < cols; col++) {
			int coltype = model.getColumnType(col);
			AbstractInnerColumn dcol;
			pm.incStep();
			String s = null;
			// When update is not -1, that model row supplies the column's text, which is passed on
			// as s.
			if (update != -1) s = (String)model.getValueAt(update, col);
			// A column for which createInnerColumn returns null gets no values. The flag is true
			// only for the column at predictionIndex.
			if ((dcol = createInnerColumn(coltype,predictionIndex == col,s,model,col,true))!=null) {
				if (coltype == 3) {
					createClasses(model, dcol, col,s);
				}else if (coltype == 14){
					createImages(model, dcol, col, s);
				}else if (!model.isDataSource()){
					// Columns of other types get their raw text only when the model is not a data
					// source.
					createDescriptions(model, (InnerColumnString) dcol, col, coltype==1);
				}
			}
		}
		// A ProjectDataSource also gets a type-15 column that holds each data row's project link.
		if (model instanceof ProjectDataSource){
			createProjectLink(model, createInnerColumn(15, true, "Project Link", model, 0,true), "Project Link");
		}
	}

	@Override
	public int getDataType() {
		return 0;
	}

	@Override
	public int[] getRef(boolean train) {
		InnerColumnBooleanIncExc incexc = (InnerColumnBooleanIncExc) getPrimaryColumnByType(train ? 4 : 5);
		InnerColumnBooleanIncExc include = (InnerColumnBooleanIncExc) getPrimaryColumnByType(1);
		if (incexc == null || include == null)
			return null;
		// For example, include [T,T,F,T] and Train [T,F,T,T] give a count of 2 and a ref of [0,3].
		// If every row qualifies the result is 0..rows-1. If no row qualifies, or either column is
		// missing, the result is null.
		int rows = include.getSize();
		int count = 0;
		for (int r = 0; r < rows; r++) {
			if (include.getValueBool(r) && (incexc.getValueBool(r)))
				count++;
		}
		if (count > 0) {
			int[] ref = new int[count];
			if (count < rows) {
				int pos = 0;
				for (int r = 0; r < rows; r++) {
					if (include.getValueBool(r) && (incexc.getValueBool(r)))
						ref[pos++] = r;
				}
			} else { // All rows are selected, so return every observation
				for (int r = 0; r < rows; r++) {
					ref[r] = r;
				}
			}
			return ref;
		} else {
			return null;
		}
	}

	@Override
	public byte getTreeType() {
		return 0;
	}
	
	public boolean isTest(int row) {
		return ((Test)getGroupColumnByType(5)).isIncluded(row);
	}

	public boolean isTrain(int row) {
		return ((Train)getGroupColumnByType(4)).isIncluded(row);
	}
	

	public void setTest(int[] ref, boolean inverse) {
		setTest(ref, inverse,true);
	}

	public void setTest(int[] ref, boolean inverse, boolean clear) {
		setInclude(ref, (byte) 5, inverse,clear);
	}

	public void setTrain(int[] ref, boolean inverse) {
		setTrain(ref, inverse,true);
	}

	public void setTrain(int[] ref, boolean inverse, boolean clear) {
		setInclude(ref, (byte) 4, inverse,clear);
	}
	
	public void setTrainTest(int[] ref, boolean train, boolean test) {
		Test incexc_test = (Test) getGroupColumnByType(5);
		Train incexc_train = (Train) getGroupColumnByType(4);
		// Each listed row gets both flags set independently, and rows not in ref are left
		// unchanged.
		for(int pos:ref){
			incexc_train.setIncluded(pos, train);
			incexc_test.setIncluded(pos, test);
		}
	}

	public String toString() {
		return "Observations";
	}
	
	@Override
	protected void createGroupValues(int rows) {
		super.createGroupValues(rows);
		addTreeNode(new Train(rows));
		addTreeNode(new Test(rows));
		addTreeNode(new Smiles(rows));
		addTreeNode(new DNAclass(rows));
		addTreeNode(new DataImage(rows));
		addTreeNode(new ProjectLink(rows));
	}
	private void createClasses(CellIdentifierModel model, AbstractInnerColumn column, int col, String s) {
		int rows = model.getRowCount();
		
		
		// Alongside the class indices, a type-1 string column keeps each data row's raw text,
		// filled only when the model is not a data source.
		InnerColumnString column_desc = (InnerColumnString)createInnerColumn(1,false, s,model,col,true);
		if (!model.isDataSource()) {
			int desc_id = 0;
			for (int row = 0; row < rows; row++) {
				if (model.isRowTypeData(row)) {
					Object o = model.getValueAt(row, col);
					column_desc.setValue(desc_id++, o.toString());
				}
			}
		}
		
		
		

		InnerColumnClass columncl = (InnerColumnClass) column;
		ClassTypes classtypes = columncl.getObject(); 
		int ref_id=-1;

		// If a reference category's name equals the column name, it fixes the class levels and
		// their order. Otherwise the levels come from the data through addSorted.
		if (model.getReferenceCategorys() > 0) {
			for (int ref = 0; ref < model.getReferenceCategorys(); ref++) {
				if (model.getReferenceCategory(ref).equals(columncl.getName())) {
					ref_id=ref;
					break;
				}
			}
		}

		if (ref_id>=0) {
			classtypes.clear();
			String[] classlevels = model.getReferenceCategoryClasses(ref_id);
			String[] classcolor = model.getReferenceCategoryColor(ref_id);
			
			for (int i = 0; i < classlevels.length; i++){
				Color c = null;
				if (classcolor != null && i < classcolor.length) {
					// A color string that fails to parse leaves that level with a null color.
					try {
						c = PerfectSpread.getColorFromString(classcolor[i]);
					} catch (Exception e) {
					}
				}
				classtypes.addStringNoEvent(classlevels[i],c);
			}
		}else{
			for (int row = 0; row < rows; row++) {
				if (model.isRowTypeData(row)) {
					String sval = (String) model.getValueAt(row, col);
					classtypes.addSorted(sval);
				}
			}
		}
		columncl = (InnerColumnClass) column;
		int target_id = 0;
		// Each data row stores the index of its level as a short. target_id counts only data rows,
		// so model rows [non-data, a, b] fill positions 0 and 1.
		for (int row = 0; row < rows; row++) {
			if (model.isRowTypeData(row)) {
				String sval = (String) model.getValueAt(row, col);
				columncl.setValueShort(target_id++, classtypes.getTypeDescriptionIndex(sval));
			}
		}
		return;
	}

	private void createDescriptions(CellIdentifierModel model, InnerColumnString column_desc, int col,boolean data) {
		int rows = model.getRowCount();
		int target=0;
			for (int row = 0; row < rows; row++) {
				if (model.isRowTypeData(row)) {
					Object o = model.getValueAt(row, col);
					// String.valueOf writes "null" for a null cell instead of failing.
					column_desc.setValue(target++, String.valueOf(o));
				}
			}
		return;
	}
	private void createImages(CellIdentifierModel model, AbstractInnerColumn columncl, int col, String s) {
		int rows = model.getRowCount();
		InnerColumnImageResource imgcl = (InnerColumnImageResource)columncl;
		DataImage dataimage=(DataImage)imgcl.getParent();
		// The image column's resource node is attached to its DataImage parent before any paths
		// are resolved against the model's root folder.
		dataimage.addTreeNode(imgcl.getResourceNode());
		int target_id = 0;
		File root=model.getRootFolder();
		for (int row = 0; row < rows; row++) {
			if (model.isRowTypeData(row)) {
				String sval = (String) model.getValueAt(row, col);
				imgcl.setValueFromPath(root,target_id++, sval);
			}
		}
	}
	private void createProjectLink(CellIdentifierModel model, AbstractInnerColumn columncl, String s) {
		int rows = model.getRowCount();
		InnerColumnString imgcl = (InnerColumnString)columncl;
		int target_id = 0;
		ProjectDataSource pds=(ProjectDataSource)model;
		for (int row = 0; row < rows; row++) {
			if (model.isRowTypeData(row)) {
				String projLink = pds.getProjectLink(row);
				imgcl.setValue(target_id++, projLink);
			}
		}
	}
	/**
	 * A null ref means every row, with the row count taken from include.getRowsLocal.
	 */
	private void setInclude(int[] ref, byte treetype, boolean inverse, boolean clear) {
		InnerColumnBoolean incexc = (InnerColumnBoolean) getPrimaryColumnByType(treetype);
		InnerColumnBoolean include = (InnerColumnBoolean) getPrimaryColumnByType(1);
		int rows = include.getRowsLocal();
		// When clear is set, the target rows are first marked as included in the type-1 column;
		// otherwise the existing include flags are kept.
		if (clear){
			if (ref != null) {
				for (int pos : ref) {
					include.setValueBool(pos, true);
				}
			} else {
				for (int r = 0; r < rows; r++) {
					include.setValueBool(r, true);
				}
			}
		}
		// The Train or Test flag of each target row is then set to the value of inverse itself, so
		// passing false clears the flag.
		if (ref != null) {
			for (int pos : ref) {
				incexc.setValueBool(pos, inverse);
			}
		} else {
			for (int r = 0; r < rows; r++) {
				incexc.setValueBool(r, inverse);
			}
		}
	}

}
