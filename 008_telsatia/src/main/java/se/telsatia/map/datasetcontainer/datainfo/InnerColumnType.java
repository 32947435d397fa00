/*
 * Presents a column that stores nothing and derives each row's value as a label from getType(row).
 * Its size follows getRowsLocal, and insert, remove, resize and set calls do nothing. Nothing is
 * saved. Loading only consumes the per-row strings that version 0 data still holds, so the stream
 * stays in position for the data that follows.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnType extends AbstractInnerColumn<Object> {
	public InnerColumnType(String name, DataGroupValues parent, CellIdentifierModel group, int type) {
		super(name, parent, group, type);
	}
	@Override
	protected void setSizeLocal(int len) {
		//Do nothing;
	}

	@Override
	protected int getSizeLocal() {
		return getRowsLocal();
	}

	@Override
	public void removeIndex(int[] noRemoveIndex) {
	}

	@Override
	public void setValueLocal(int idx, Object value) {
		// Do nothing;
	}
	@Override
	public Object getValueLocal(int row) {
		String s = null;
		// The label is rebuilt from getType on every call, so it changes as soon as the row's type
		// changes. Type 3 matches the case that ObservationInfo handles by building class levels.
		switch (getType(row)) {
			case 3:
				s = "Category";
				break;
			case 12:
			case 13:
				s = "Added data";
				break;
			case 16:
				s = "Descriptor";
				break;
	
			default:
				s = "Data";
				break;
		} 
		return s;
	}
	@Override
	protected void insertLocal(int idx, int pos) {
		// Do nothing
	} 
	@Override
	public void LoadLocal(RandomInputStream ris, int version) throws IOException {
		if (version == 0) {
			int rows = getRowsLocal();

			for (int r = 0; r < rows; r++) {
				// Each string is read and discarded.
				ris.ReadBlockUTF();
			}
		}
	}
	@Override
	public void SaveLocal(RandomOutputStream ros,int version) throws IOException {
		//Do not save column type to disk
	}
	@Override
	protected AbstractInnerColumn<Object> createNew(String name, DataGroupValues parent, AbstractDataSource group, int type) {
		return new InnerColumnType(name,parent,group,type);
	}
	@Override
	public Class getGenericSuperClass() {
		return Object.class;
	}

}
