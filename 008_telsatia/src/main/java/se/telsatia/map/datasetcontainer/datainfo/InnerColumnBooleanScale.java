/*
 * Boolean column in which rows typed 12 or 13 mirror the value of their originating row, and rows
 * of type 3 read false while skipClasses is set. Every other row uses the base sparse storage.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnBooleanScale extends InnerColumnBoolean {

	private final boolean skipClasses; // skips rows of type 3

	public InnerColumnBooleanScale(String name, DataGroupValues parent,
			CellIdentifierModel id, int javaType) {
		super(name, parent, id, javaType);
		skipClasses = true;
	}

	public InnerColumnBooleanScale(String name, DataGroupValues parent,
			CellIdentifierModel id, int javaType, boolean skipSplit) {
		super(name, parent, id, javaType);
		skipClasses = skipSplit;
	}

	@Override
	public boolean getValueBool(int index) {

		int type = getType(index);
		if (skipClasses && type == 3) {
			return false;
		}
		if (type == 12 || type == 13) {
			int originatingID = getOriginatingRow(index);

			// A missing or self-referencing origin gives false; otherwise the recursion follows
			// chains of origins that are themselves of type 12 or 13.
			if (originatingID != index && originatingID >= 0) {
				return getValueBool(originatingID);
			}
			return false;
		}
		return super.getValueBool(index);
	}

	@Override
	protected AbstractInnerColumn<Boolean> createNew(String name,
			DataGroupValues parent, AbstractDataSource newParent, int javaType) {
		return new InnerColumnBooleanScale(name, parent, newParent, javaType);
	}
}
