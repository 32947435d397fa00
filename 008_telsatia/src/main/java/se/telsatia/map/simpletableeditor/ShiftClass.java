/*
 * Describes one structural edit to a table, a shift or delete of size lines at an anchor row and
 * column, and computes how far a cell's position moves because of it. shiftX handles the
 * horizontal types and shiftY the vertical ones. Each returns an offset and, as a side effect,
 * sets the state that getState reports, so getState must be read right after the call it belongs
 * to. A negative anchor coordinate widens the edit to a whole line. load picks PasteClass when the
 * pst flag is set, and saveProperty writes the keys the property constructor reads.
 */
package se.telsatia.map.simpletableeditor;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.dataimport.FastDecimal;

public class ShiftClass {
	public static enum State {
		NotAffected, ExactHit, Affected
	};

	public static final byte SHIFT_LEFT = 0;
	public static final byte SHIFT_RIGHT = 1;
	public static final byte SHIFT_UP = 2;
	public static final byte SHIFT_DOWN = 3;
	public static final byte SHIFT_DELETE = 4;
	public static final byte DELETE_X = 5;
	public static final byte DELETE_Y = 6;

	public static ShiftClass load(final MapProperty mainProp) {
		if (mainProp.getPropertyBoolean("pst"))
			return new PasteClass(mainProp);
		return new ShiftClass(mainProp);
	}

	private byte type;
	protected int row, column;
	protected final int size;

	private State state;

	public ShiftClass(final byte type, final int row, final int column) {
		this(type, row, column, 1);
	}

	public ShiftClass(final byte type, final int row, final int column,
			final int size) {
		this.type = type;
		this.row = row;
		this.column = column;
		this.size = size;
	}

	public ShiftClass(final MapProperty mainProp) {
		type = mainProp.getPropertyByte("ty");
		row = mainProp.getPropertyInt("row");
		column = mainProp.getPropertyInt("col");
		size = mainProp.getPropertyInt("size", 1);
	}

	public int getColumn() {
		return column;
	}

	public FastDecimal getDoubleAt(final int row, final int column,
			final FastDecimal dl) {
		// Base edits carry no values, so this reports the FastDecimal error result.
		return dl.error();
	}

	public int getRow() {
		return row;
	}

	public int getSize() {
		return size;
	}

	public State getState() {
		return state;
	}

	public byte getType() {
		return type;
	}

	public String getValue(final int row, final int column) {
		return "";
	}

	public void saveProperty(final RandomOutputStream fos) throws IOException {
		fos.writePropertyByte("ty", type);
		fos.writePropertyInt("row", row);
		fos.writePropertyInt("col", column);
		fos.writePropertyInt("size", size);
	}

	public void setValue(final Object value, final int row, final int column) {

	}

	public int shiftX(final int row, final int column) {
		// Applies to the anchor row, or to every row when the anchor row is negative and the
		// anchor column is not.
		if (row == this.row || (this.row < 0 && !(this.column < 0))) {
			switch (type) {
			case SHIFT_LEFT:
				// Cells left of the anchor column move by +size; with anchor column -1 every cell
				// in the row does.
				if (column < this.column || this.column == -1) {
					state = State.Affected;
					return size;
				}
				break;
			case SHIFT_RIGHT:
				// Example: anchor column 2, size 3: columns 2 to 4 are ExactHit with offset 0, and
				// column 5 or beyond gets -3.
				if (column >= this.column && column < this.column + size) {
					state = State.ExactHit;
					return 0;
				}
				if (column > this.column || this.column == -1) {
					state = State.Affected;
					return -size;
				}
				break;
			case DELETE_X:
				// Cells at or right of the anchor column move by +size.
				if (column >= this.column || this.column == -1) {
					state = State.Affected;
					return size;
				}
				break;
			}
			// Reached for any type whose case did not return, including the vertical ones and
			// SHIFT_DELETE: the anchor cell is an ExactHit when the anchor column is not -1 and
			// the anchor row is not negative.
			if (column == this.column && this.column != -1 && !(this.row < 0)) {
				state = State.ExactHit;
				return 0;
			}
		}
		state = State.NotAffected;
		return 0;
	}

	public int shiftY(final int row, final int column) {
		// Mirror of shiftX, with rows and columns swapped and the vertical types.
		if (column == this.column || (this.column < 0 && !(this.row < 0))) {
			switch (type) {
			case SHIFT_UP:
				if (row < this.row || this.row == -1) {
					state = State.Affected;
					return size;
				}
				break;
			case SHIFT_DOWN:
				if (row >= this.row && row < this.row + size) {
					state = State.ExactHit;
					return 0;
				}
				if (row > this.row || this.row == -1) {
					state = State.Affected;
					return -size;
				}
				break;
			case DELETE_Y:
				if (row >= this.row || this.row == -1) {
					state = State.Affected;
					return size;
				}
				break;
			}
			if (row == this.row && this.row != -1 && !(this.column < 0)) {
				state = State.ExactHit;
				return 0;
			}
		}
		state = State.NotAffected;
		return 0;
	}

	public void transpose() {
		// Each horizontal type maps to its vertical twin and back, and the anchor coordinates
		// swap, so two calls restore the edit; SHIFT_DELETE keeps its type.
		switch (type) {
		case SHIFT_LEFT:
			type = SHIFT_UP;
			break;
		case SHIFT_RIGHT:
			type = SHIFT_DOWN;
			break;
		case SHIFT_UP:
			type = SHIFT_LEFT;
			break;
		case SHIFT_DOWN:
			type = SHIFT_RIGHT;
			break;
		case DELETE_X:
			type = DELETE_Y;
			break;
		case DELETE_Y:
			type = DELETE_X;
			break;
		}
		final int temp = row;
		row = column;
		column = temp;
	}
}
