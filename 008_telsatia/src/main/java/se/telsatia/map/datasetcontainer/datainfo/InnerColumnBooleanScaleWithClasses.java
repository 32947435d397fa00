/*
 * Scale column built with type 3 skipping turned off, so rows of type 3 read their stored or
 * default value; createNew keeps this subclass for new copies.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnBooleanScaleWithClasses extends InnerColumnBooleanScale {

	public InnerColumnBooleanScaleWithClasses(String name,
			DataGroupValues parent, CellIdentifierModel id, int javaType) {
		super(name, parent, id, javaType, false);
	}

	@Override
	protected AbstractInnerColumn<Boolean> createNew(String name,
			DataGroupValues parent, AbstractDataSource newParent, int javaType) {
		return new InnerColumnBooleanScaleWithClasses(name, parent, newParent,
				javaType);
	}
}
