package se.telsatia.map.datasetcontainer.dataset.type;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.data.AbstractSimpleTable;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.GroupMatrix;
import se.telsatia.map.register.RegisterKeyManager;

public class DataSetGroup extends DataSet {
	public static final ImageIcon icon = AbstractPaint.createIcon(20);

	public static int TYPE_AVERAGE = 0;
	public static int TYPE_MEDIAN = 1;
	public static int TYPE_RANDOM = 2;
	protected DataSet referenceDataSet;
	protected AbstractDataMatrix transformMatrixGroup;

	public DataSetGroup(RandomInputStream in, MapProperty group)
			throws IOException {
		super(in, group);
		// Load order must match SavePropertyLocal, which writes "tmg" then "refds".
		transformMatrixGroup = (AbstractDataMatrix) group.resolveNodeFromName(
				in, "tmg");
		referenceDataSet = (DataSet) group.resolveNodeFromName(in, "refds");

	}

	public DataSetGroup(String name) {
		setName(name);
	}

	public void addToPopupInternal(final AbstractSimpleTable table,
			final Point point, JPopupMenu popup, boolean obs) {

		// Group and ungroup entries are added only under this license check; without it the popup
		// is left unchanged.
		if (RegisterKeyManager.isTelsatiaLicense()) {
			CMenuItem item;

			item = new CMenuItem("Group selected rows", true);
			item.addActionListener((ActionEvent arg0) -> {
                groupLocal(table.getSelectedOrigIndex(true));
            });
			popup.add(item);

			item = new CMenuItem("Un-group selected rows", true);
			item.addActionListener((ActionEvent arg0) -> {
				ungroupLocal(table.getSelectedOrigIndex(true));
			});
			popup.add(item);

			popup.addSeparator();
		}

	}

	/**
	 * Get special values from this DataSet.
	 * <ul>
	 * <li>REFDATASET= Get the referenceDataSet</li>
	 * <li>ORIGINALMATRIX= Get the grouped DataMatrix</li>
	 * </ul>
	 * 
	 * @param subValue
	 *            the name of the value, compared ignoring case
	 */
    public Object get(String subValue) {
		// Name lookup ignores case; any other name falls through to DataSet.get.
		if (subValue.equalsIgnoreCase("refdataset"))
			return referenceDataSet;
		if (subValue.equalsIgnoreCase("originalmatrix"))
			return transformMatrixGroup;

		return super.get(subValue);
	}

	/**
	 * 
	 * @param subValues
	 *            sample indices of the group
	 * @return samples indices of the samples contained in this group
	 */
	public Double[] get(String subValue, Double[] subValues) {
		// This cast requires the group matrix to be a GroupMatrix; any other matrix throws
		// ClassCastException.
		GroupMatrix gm = (GroupMatrix) transformMatrixGroup;
		List<Double> list = new ArrayList<Double>();
		for (Double d : subValues) {
			// Values are 1-based sample numbers; they are shifted to 0-based before getGroup and
			// back to 1-based in the result.
			int[] group = gm.getGroup((int) (double) d - 1);
			for (int g : group) {
				list.add(g + 1.0);
			}
		}
		Double[] arr = new Double[list.size()];
		for (int i = 0; i < list.size(); i++) {
			arr[i] = list.get(i);
		}
		return arr;
	}

	/**
	 * 
	 * @return ID of this group
	 */
	public int getGroupID() {
		return transformMatrixGroup.getGroupID();
	}

	/**
	 * Get the icon of this DataSetGroup
	 */
	public ImageIcon getIcon(byte type) {
		return icon;
	}

	@Override
	public AbstractDataMatrix getParentMatrix() {
		return transformMatrixGroup;
	}

	@Override
	public byte getTreeType() {
		return 6;
	}

	/**
	 * @return whether this DataSet allows different size of X and Y or not
	 */
	public boolean isMultiLayer() {
		return false;
	}

	/**
	 * Method from extending the mapproperty
	 * 
	 * @param out
	 *            the RandomOutputStream to save information in
	 */
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);

		// Save the matrices
		out.writePropertyNode("tmg", transformMatrixGroup);
		// Names must match those read back by the stream constructor.
		out.writePropertyNode("refds", referenceDataSet);

	}

	/**
	 * Hook for updating the values of the group matrix; empty here.
	 */
	public void updateAverages() {
	}

	@Override
	protected DataSet cloneThisDataSet() {
		AbstractDataInfo[] info = new AbstractDataInfo[] {
				(AbstractDataInfo) getObsDataInfo().clone(),
				(AbstractDataInfo) getVarDataInfo().clone() };

		DataSetGroup ds=new DataSetGroup("Cloned DataSet");
		// The clone shares the reference DataSet and group matrix with this one; only the
		// observation and variable info are cloned.
		ds.initiateDataSet(referenceDataSet, info, transformMatrixGroup);
		return ds;
	}

	/**
	 * Method to group the rows specified using the indMatrix
	 * 
	 * @param indMatrix
	 *            with the indices that is grouped
	 */
	protected void groupLocal(int[] indMatrix) {

	}

	/**
	 * Method to initialize the parameter to this class.
	 * 
	 * @param referenceDataSet
	 *            parent DataSet
	 * @param info
	 *            array with initialize observation and variable information
	 * @param transformMatrixGroup
	 *            DataMatrix with reference to the referenceDataSet
	 */
	protected void initiateDataSet(DataSet referenceDataSet,
			final AbstractDataInfo[] info, AbstractDataMatrix transformMatrixGroup) {

		this.referenceDataSet = referenceDataSet;
		this.transformMatrixGroup = transformMatrixGroup;
		
		// With a null reference the fields are set but no case is initiated and nothing is marked
		// as created.
		if (referenceDataSet != null) {
			final Case c = referenceDataSet.getCase();
			initiate(c, info);
			setCreated(c.getProject_GUI(), false);
		}
	}

	protected void ungroupLocal(int[] indMatrix) {

	}

}
