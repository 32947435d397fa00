/*
 * Chooses the comment text shown for a zone leaf of an axis plot. Type 1 uses a custom string,
 * saved under com, and prompts for it when it is empty. Types 7, 19 and 101 look up the leaf's
 * entry in the class column and render it as the column's string form plus a type description.
 * getScript emits a setComment call with the one-based index.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.Comment.CommentAdvanceFrame;

public class ComboBoxComment extends AbstractPlotSettingsBox {
	
	/**
	 * Free text used by type 1; null until set or loaded.
	 */
	private String customComment = null;

	public ComboBoxComment(AbstractDataMatrix matrix, AbstractAxisLayer layer) {
		super(matrix, layer);
	}

	@Override
	public void Calculate() {
		// Blir ingen calculation
	}

	public String getComment(ZoneLeaf zoneLeaf) {
		String str = null;
		// Types not listed leave str null, meaning no comment.
		switch (curType) {
		case 1:
			str = customComment;
			break;
		case 7:
		case 19:
			if (zoneLeaf instanceof ZoneArray) {
				// Folded matrices address cells as primary * foldN + secondary, with the primary
				// taken from the array's first tagged entry; foldN 8, primary 2 and secondary 3
				// give index 19.
				if (matrix.getFoldN() > 0) {
					ZoneArray za = (ZoneArray)zoneLeaf;
					str = getClass(za.getPrimaryIndex(za.getFirstTagged())
								* matrix.getFoldN() + za.getSecondaryIndex());
				} else {
					ZoneArray za = (ZoneArray)zoneLeaf;
					str = getClass(za.getPrimaryIndex(za.getFirstTagged()));
				}
			} else
				str = getClass(zoneLeaf.getPrimaryIndex());
			break;
		case 101:
			// Type 101 handles only array leaves; any other leaf gets null.
			if (zoneLeaf instanceof ZoneArray) {
				if (matrix.getFoldN() > 0) {
					ZoneArray za = (ZoneArray)zoneLeaf;
					int indx = za.getPrimaryIndex(za.getFirstTagged())
								* matrix.getFoldN() + za.getSecondaryIndex();
					str = getClass(indx);
				} else
					str = getClass(zoneLeaf.getSecondaryIndex());
			}
			break;
		}
		return str;
	}

	public String getCustomComment() {
		return customComment;
	}

	@Override
	public String getScript(boolean showScript) {
		// Ignores showScript; type name X with axisIndex 0 gives setComment("X", 1);.
		StringBuilder sb = new StringBuilder();

        sb.append("setComment(\"");
        sb.append(getTypeName());
        sb.append("\", ");
        sb.append(axisIndex + 1);
        sb.append(");");
        return sb.toString();
	}

	@Override
	public byte getType() {
		return 10;
	}

	@Override
	public boolean hasMultiUpdate() {
		return false;
	}
	
	@Override
	public void LoadProperty(RandomInputStream in, MapProperty mapProperty)
			throws IOException {
		super.LoadProperty(in, mapProperty);
		// customComment keeps its current value when com is absent.
		if (mapProperty.hasProperty("com"))
			customComment = mapProperty.getLVStringUTF();
	}
	
	@Override
	public void SaveProperty(RandomOutputStream out)
			throws IOException {
		super.SaveProperty(out);
		out.writePropertyStringUTF("com", customComment);
	}
	
	/**
	 * @param customComment The customComment to set.
	 */
	public void setCustomComment(String customComment) {
		this.customComment = customComment;
	}

	@Override
	public String toString() {
		return "Comment";
	}

	@Override
	public void updateCalculation(boolean looksSelected) {
	}

	@Override
	protected AbstractAdvancedFrame createAdvanceSettings(MapProperty mapProperty) throws IOException {
		return new CommentAdvanceFrame(this, getPlotInit());
	}

	@Override
	protected boolean setComboItems(boolean newVector, boolean isFinish, boolean dispatchEvent) {
		setComboBoxWithData();
		return false;
	}
	
	@Override
    protected void setSelectedChild() {
        // Choosing the custom type with no text opens the advanced frame modally so the text can
        // be entered.
        if (curType == 1 && (customComment == null || customComment.length() == 0))
        	getAdvanceSettings().showModal();
    }

	/**
	 * Reads the class value at the index and turns it into a type description. An Integer is used
	 * as is and a String is parsed, throwing NumberFormatException if it is not numeric. Any other
	 * value, including null, gives "column: ?", and with no class column the result is null.
	 */
	private String getClass(int secondA) {
		InnerColumnClass icc = getClassColumn();
		String str = null;
		if (icc != null) {
			ClassTypes ct = icc.getObject();
			Object objectAt = icc.getValue(secondA);
			int i = 0;
			if (objectAt instanceof Integer)
				i = ((Integer) objectAt).intValue();
			else if (objectAt instanceof String)
				i = Integer.parseInt((String) objectAt);
			else
				return icc + ": ?";
			str = icc + ": " + ct.getTypeDescription(i);
		}
		return str;
	}

}
