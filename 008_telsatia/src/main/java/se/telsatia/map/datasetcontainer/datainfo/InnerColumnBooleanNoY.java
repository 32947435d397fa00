/*
 * Boolean column in which rows of type 3, and rows where isY is true, always read false; every
 * other row reads through the base sparse logic.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnBooleanNoY extends InnerColumnBoolean {

	public InnerColumnBooleanNoY(String name, DataGroupValues parent,
			CellIdentifierModel id, int javaType) {
		super(name, parent, id, javaType);
	}

	@Override
	public boolean getValueBool(int index) {
		// Only reads are filtered, so a value written to such a row is stored but still reads back
		// as false.
		if (getType(index) == 3 || isY(index)) {
			return false;
		}
		return super.getValueBool(index);
	}

	@Override
	protected AbstractInnerColumn<Boolean> createNew(String name,
			DataGroupValues parent, AbstractDataSource newParent, int javaType) {
		return new InnerColumnBooleanNoY(name, parent, newParent, javaType);
	}

}
