/*
 * Keeps an include/exclude flag for each row in a boolean primary column and writes the rows that
 * differ from the column default as script calls. The stream constructor restores a stored count
 * under "ats", and SavePropertyLocal writes the same key back. getScript groups neighbouring rows
 * that differ from the default into 1-based closed ranges. updateReferences recounts the rows that
 * are true both here and in a given column, and passes the original row count on when the primary
 * column is an InnerColumnBooleanIncExc.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class IncExclude extends DataGroupValues<InnerColumnBoolean> {

	/**
	 * Rows that are true in both the primary column and the column last passed to
	 * updateReferences; it is persisted as "ats".
	 */
	private int activeTrueSize;

	public IncExclude(int rows) {
		super(rows, true);
	}

	public IncExclude(RandomInputStream file, MapProperty property) throws IOException {
		super(file, property);
		activeTrueSize = property.getPropertyInt("ats");
	}

	@Override
	public void addValue(InnerColumnBoolean inner, int arrayIndex, String value, boolean decimalSign) {
	}

	@Override
	public InnerColumnBoolean createInnerColumn(String name,
			CellIdentifierModel cellModel, int javaType) {
		return new InnerColumnBooleanIncExc(name, this, cellModel, javaType);
	}

	public int getActiveTrueSize() {
		return activeTrueSize;
	}

	@Override
	public String getScript(String datasetVariable, String selected) {
		StringBuilder sb = new StringBuilder();
		int startIndex = -1;
		int rows = getRows();
		boolean defaultValue = getPrimaryColumn().defaultValue;
		String excludeString = datasetVariable + "." + getScriptPrefix();
		// Only an exact IncExclude passes the selected string as the first argument; subclasses
		// emit the prefix with the range alone.
		if (getClass() == IncExclude.class) {
			excludeString += "\"" + selected + "\", ";
		}
		// Example with default true and rows T F F T F: the run at indices 1..2 closes at i=3 as
		// "[2, 3]", and the last row opens and closes at once as "[5, 5]".
		for (int i = 0; i < rows; i++) {
			// the last row closes any open range and belongs to it only if it differs
			boolean lastDiffers = i == rows - 1 && isIncluded(i) != defaultValue;
			if (lastDiffers && startIndex == -1) {
				startIndex = i;
			}
			if (isIncluded(i) == defaultValue || i == rows - 1) {
				if (startIndex != -1) {
					int endIndex = i;
					// A differing last row is inside the run, so the end moves one past it to stay
					// 1-based and inclusive.
					if (lastDiffers) {
						endIndex = i + 1;
					}
					sb.append(excludeString);
					sb.append("[");
					sb.append(startIndex + 1);
					sb.append(", ");
					sb.append(endIndex);
					sb.append("]);");
					startIndex = -1;
				}
			} else if (startIndex == -1) {
				startIndex = i;
			}
		}
		return sb.toString();
	}



	@Override
	public byte getTreeType() {
		return 1;
	}

	public boolean isIncluded(int index) {
		InnerColumnBoolean inner = getPrimaryColumn();
		if (inner != null) {
			return inner.getValueBool(index);
		}
		return false;
	}

	public void setIncluded(int index, boolean included) {
		InnerColumnBoolean inner = getPrimaryColumn();

		// Indices at or beyond the column size are ignored.
		if (index < inner.getSize()) {
			inner.setValueBool(index, included);
		}
	}

	@Override
	public String toString() {
		return "Inc/Exc";
	}

	public void updateReferences(InnerColumnBoolean inner) {
		activeTrueSize = 0;
		InnerColumnBoolean inner2 = getPrimaryColumn();

		if (inner2 != null && inner != null) {
			if (inner2 instanceof InnerColumnBooleanIncExc) {
				((InnerColumnBooleanIncExc) inner2)
						.setOrignalRows(getOriginalRows());
			}
			// Rows where either column is false do not count, so the total can only be as large as
			// the smaller of the two true counts.
			for (int i = 0; i < rows; i++) {
				if (inner2.getValueBool(i) && inner.getValueBool(i)) {
					activeTrueSize++;
				}
			}
		}
	}

	@Override
	protected DataGroupValues<InnerColumnBoolean> cloneThis() {
		// Builds a group with the same row count through the rows constructor.
		IncExclude group = new IncExclude(getRows());
		return group;

	}

	protected String getScriptPrefix() {
		return "exclude(";
	}

	@Override
	protected void SavePropertyLocal(RandomOutputStream file) throws IOException {
		super.SavePropertyLocal(file);
		file.writePropertyInt("ats", activeTrueSize);
	}
}
