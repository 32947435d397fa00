/*
 * Include/exclude column for rows of type 12 or 13: a row with no distinct originating row reads
 * false. Otherwise the row uses its own stored value or its type default, and does not read the
 * origin's value. The type defaults make type 12 true and type 13 false, and hand every other type
 * to the parent rule.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnBooleanXY extends InnerColumnBooleanIncExc {

	public InnerColumnBooleanXY(String name, DataGroupValues parent,
			CellIdentifierModel id, int javaType) {
		super(name, parent, id, javaType);
	}

	@Override
	public boolean getValueBool(int index) {
		int type = getType(index);
		if (type == 12 || type == 13) {
			int originatingID = getOriginatingRow(index);

			// Only rows with a valid, different origin fall through to the stored or default
			// value.
			if (originatingID == index || originatingID < 0) {
				return false;
			}
		}

		return super.getValueBool(index);
	}

	@Override
	protected AbstractInnerColumn<Boolean> createNew(String name,
			DataGroupValues parent, AbstractDataSource newParent, int javaType) {
		return new InnerColumnBooleanXY(name, parent, newParent, javaType);
	}

	@Override
	protected boolean getTypeDefaultValue(int index) {
		int type = getType(index);
		switch (type) {
		case 12:
			return true;
		case 13:
			return false;
		default:
			return super.getTypeDefaultValue(index);
		}
	}
}
