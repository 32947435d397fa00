/*
 * Abstract map layer of node type 11 that belongs under an AbstractTable. getTable walks up the
 * tree parents to the nearest AbstractTable and gives null if there is none. Subclasses decide how
 * each table cell's background is painted.
 */
package se.telsatia.map.data;

import java.awt.Component;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.layer.AbstractLayer;

public abstract class TableLayer extends AbstractLayer {
	public TableLayer(int spec_numberhandler) {
		super(spec_numberhandler);
	}
	
	public TableLayer(RandomInputStream rs,MapProperty specProps) throws IOException {
		super(rs,specProps);
	}

	public byte getNodeType() { return(11); }
	public AbstractTable getTable() {
		DataTreeInterface dti = getTreeParent();
		while (dti != null && !(dti instanceof AbstractTable)) {
			dti = dti.getTreeParent();
		}
		return((AbstractTable)dti);
	}
	public abstract void setCellBackground(Component c,Object value, int rowIndex, int colIndex,int position,boolean isSelected);
	
}
