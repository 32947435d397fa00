/*
 * A ZoneLeaf that stands for many elements, one per entry in its layer's primary index array.
 * Per-element size, color, flags, shape type and layer are kept in parallel arrays. Each array
 * stays null until one element needs its own value, and getters fall back to the leaf-wide
 * superclass value while it is null. Whole-leaf setters for size and color drop their array, while
 * those for selected, visible and missing also rewrite every flags entry. The stream constructor
 * and Save read and write the arrays in the same order.
 */
package se.telsatia.map.plot.axisplot;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.plot.ColorCache;

public class ZoneArray extends ZoneLeaf {

	private byte[] sizeArray = null;
	private int[] colorArray = null;
	private byte[] flagsArray = null;
	private byte[] shapeTypeArray = null;

	private AbstractAxisLayer[] layerArray = null;

	/**
	 * The element count is not stored; it always comes from the layer's primary index array.
	 */
	public ZoneArray(AbstractAxisLayer layer, int secondaryIndex) {
		super(Color.red, (byte) 0, 0, secondaryIndex, layer);
	}

	/**
	 * Reads size, color, flags and shape type, then layer IDs from save version 67 on; Save writes
	 * them in the same order.
	 */
	public ZoneArray(AbstractAxisLayer layer, RandomInputStream is) throws IOException {
		super(layer, is);

		sizeArray = is.ReadBlockByteArray();
		colorArray = is.ReadBlockIntArray();
		flagsArray = is.ReadBlockByteArray();

		if (flagsArray != null) {
			// Each saved flag has its visibility bit inverted, so an entry that read as visible
			// becomes not visible, and vice versa.
			if (is.getSaveVersion() < 98) {
				for (int i = 0; i < flagsArray.length; ++i) {
					// byt 'skuggad' och 'osynlig' när minor-version < 98
					final boolean isShaded = !isVisible(flagsArray[i]);
					flagsArray[i] = setVisible(flagsArray[i], isShaded);
				}
			}
		}

		// move data from old array to new array
		if (flagsArray != null) {
			if (flagsArray.length > 0) {
				// A shorter saved flags array is padded with zero bytes up to the current child
				// count, keeping the old entries at the front. Longer or empty arrays are left
				// unchanged.
				if (flagsArray.length < getNoChildren()) {
					final byte[] tmpFlagsArray = flagsArray;
					flagsArray = new byte[getNoChildren()];
					System.arraycopy(tmpFlagsArray, 0, flagsArray, 0, tmpFlagsArray.length);
				}
			}
		}
		shapeTypeArray = is.ReadBlockByteArray();

		if (is.getSaveVersion() >= 67) {
			final int noLayers = is.ReadBlockInt();
			// A count of 0 leaves layerArray null, meaning every element belongs to getLayer().
			// Each stored ID is resolved through the data tree manager.
			if (noLayers > 0) {
				layerArray = new AbstractAxisLayer[noLayers];
			}
			for (int idx = 0; idx < noLayers; ++idx) {
				layerArray[idx] = (AbstractAxisLayer) is.getDataTreeManager()
						.getDataTreeInterface(is.ReadBlockInt());
			}
		}
	}

	public boolean belongsToMultipleLayers() {
		return layerArray != null;
	}

	/**
	 * Collapses layerArray back into a single layer when every entry is the same top-level layer.
	 * For example, [A, A, A] with top-level A calls setLayer(A) and clears the array. [A, B]
	 * returns unchanged, and so does [S, S] when S is a sub-layer. A one-entry array always
	 * collapses.
	 */
	public final void checkLayerArray() {
		if (layerArray == null) {
			return;
		}
		AbstractAxisLayer primLayer = null;
		for (final AbstractAxisLayer layer : layerArray) {
			// sub layers can't be part of top-level layer group
			if (primLayer == null || (!primLayer.isSubLayer() && primLayer == layer)) {
				primLayer = layer;
			} else {
				return;
			}
		}

		setLayer(primLayer);
		layerArray = null;
	}

	/**
	 * Needs the primary index array sorted ascending. It returns the position of the match, or
	 * Arrays.binarySearch's negative insertion point when there is none.
	 */
	public int getChildWithIndex(int searchIndex) {
		return Arrays.binarySearch(getLayer().getPrimaryIndexArray(), searchIndex);
	}

	@Override
	public final Color getColor(int index) {
		if (colorArray == null) {
			return super.getColor();
		}
		return ColorCache.getColor(colorArray[index]);
	}

	public int getColorRGB(int index) {
		if (colorArray == null) {
			return getRGB();
		}
		return colorArray[index];
	}

	/**
	 * Starting from -1 makes the scan begin at element 0; a result of -1 means nothing is tagged.
	 */
	public int getFirstTagged() {
		return getNextTagged(-1);
	}

	@Override
	public AbstractAxisLayer getLayer(int index) {
		if (layerArray == null) {
			return getLayer();
		}
		return layerArray[index];
	}

	/**
	 * A linear scan after index that returns the first tagged element, or -1 if there is none.
	 */
	public int getNextTagged(int index) {
		final int size = getNoChildren();
		for (int counter = index + 1; counter < size; ++counter) {
			if (isTagged(counter)) {
				return counter;
			}
		}
		return -1;
	}

	@Override
	public int getNoChildren() {
		final int[] primIndex = getLayer().getPrimaryIndexArray();
		if (primIndex == null) {
			return 0;
		}
		return primIndex.length;
	}

	/**
	 * NB: If idx is >= 0, idx should be the zone array index. If idx < 0, it is
	 * returned as is.
	 */
	@Override
	public int getPrimaryIndex(int idx) {
		if (idx >= 0) {
			return getLayer().getPrimaryIndexArray()[idx];
		}
		return idx;
	}

	public int[] getPrimaryIndexArray() {
		return getLayer().getPrimaryIndexArray();
	}

	/**
	 * Counts only per-element flags, so the result is 0 without a flags array even if the leaf
	 * itself is selected.
	 */
	public int getSelectedChildCount() {
		if (flagsArray == null) {
			return 0;
		}

		int retValue = 0;

		for (final byte flags : flagsArray) {
			if (isSelected(flags)) {
				retValue++;
			}
		}

		return retValue;
	}

	public final byte getSize(int index) {
		if (sizeArray == null) {
			return super.getSize();
		}

		return sizeArray[index];
	}

	@Override
	public byte getType() {
		return 1;
	}

	@Override
	public double getValue(int index, byte dataID) {
		// A dataID of 0 gives the element's 1-based position, so index 4 yields 5.0. Other IDs
		// read the layer's range value at the element's primary index and this zone's secondary
		// index.
		if (dataID == 0) {
			return index + 1;
		}

		return getLayer().getRangeValue(dataID, getPrimaryIndex(index), getSecondaryIndex(), 0);
	}

	@Override
	public double getValue(int secondaryIndex, int primIndex, int comIndex, byte dataID) {
		if (dataID == 0) {
			// In this overload, dataID 0 gives secondaryIndex + 1 rather than a position.
			return secondaryIndex + 1;
		}

		return getLayer().getRangeValue(dataID, primIndex, comIndex, 0);
	}

	public double getValueFromDataIndex(int index, int parNum, byte dataID) {
		if (dataID == 0) {
			return index + 1;
		}

		return getLayer().getRangeValueFromDataIndex(dataID, index, parNum, 0);
	}

	@Override
	public boolean isMissing(int index) {
		// An index past the flags array falls back to the leaf-wide missing state.
		if (flagsArray == null || index >= flagsArray.length) {
			return isMissing();
		}

		return isMissing(flagsArray[index]);
	}

	public boolean isMissing(int secondaryIndex, int primaryIndex, int paramIndex, byte dataID) {
		if (dataID == 0) {
			return false;
		}
		return getLayer().isRangeMissing(dataID, primaryIndex, paramIndex, 0);
	}

	@Override
	public boolean isSelected() {
		// True if any element is selected; the leaf flag is consulted only when there is no flags
		// array.
		if (flagsArray != null) {
			for (final byte flags : flagsArray) {
				if (isSelected(flags)) {
					return true;
				}
			}
			return false;
		}
		return super.isSelected();
	}

	public boolean isSelected(int index) {
		if (flagsArray == null || index >= flagsArray.length) {
			return super.isSelected();
		}

		return isSelected(flagsArray[index]);
	}

	/**
	 * When a flags array exists, index must lie inside it, because there is no length fallback
	 * here.
	 */
	public boolean isTagged(int index) {
		if (flagsArray == null) {
			return super.isTagged();
		}

		return isTagged(flagsArray[index]);
	}

	@Override
	public boolean isVisible() {
		// A hidden layer overrides every element flag.
		if (!getLayer().isLayerVisible()) {
			return false;
		}

		if (flagsArray == null) {
			return super.isVisible();
		}

		for (final byte flags : flagsArray) {
			if (isVisible(flags)) {
				return true;
			}
		}

		return false;
	}

	public final boolean isVisible(int index) {
		if (!getLayer().isLayerVisible()) {
			return false;
		}

		if (flagsArray == null || index >= flagsArray.length) {
			return super.isVisible();
		}

		return isVisible(flagsArray[index]);
	}

	@Override
	public boolean isVisibleAndNotMissing(int index) {
		if (flagsArray == null || index >= flagsArray.length) {
			return isVisibleAndNotMissing();
		}

		return isVisibleAndNotMissing(flagsArray[index]);
	}

	@Override
	public void Save(RandomOutputStream os) throws IOException {
		super.Save(os);

		// Must match the read order in the stream constructor; null arrays are written as whatever
		// WriteBlock*Array uses for null.
		os.WriteBlockByteArray(sizeArray);
		os.WriteBlockIntArray(colorArray);
		os.WriteBlockByteArray(flagsArray);

		os.WriteBlockByteArray(shapeTypeArray);

		// A count of 0 stands for a null layerArray, and the reader turns it back into null.
		if (layerArray == null) {
			os.WriteBlockInt(0);
		} else {
			os.WriteBlockInt(layerArray.length);
			for (final AbstractAxisLayer layer : layerArray) {
				os.WriteBlockInt(layer.getID());
			}
		}
	}

	/**
	 * Makes each element visible exactly when it is selected. The first setVisible call creates a
	 * zeroed flags array.
	 */
	public void selectSelectedToVisible() {
		final int size = getNoChildren();
		for (int idx = 0; idx < size; ++idx) {
			setVisible(idx, isSelected(idx));
		}
	}

	public void selectTagged() {
		final int size = getNoChildren();
		for (int idx = 0; idx < size; ++idx) {
			setSelected(idx, isTagged(idx));
		}
	}

	public void selectTagged(boolean select) {
		final int size = getNoChildren();
		for (int idx = 0; idx < size; ++idx) {
			if (isTagged(idx)) {
				setSelected(idx, select);
			}
		}
	}

	public void selectVisibleToSelected() {
		final int size = getNoChildren();
		for (int idx = 0; idx < size; ++idx) {
			setSelected(idx, isVisible(idx));
		}
	}

	@Override
	public void setColor(Color color) {
		super.setColor(color);
		// A leaf-wide color discards all per-element colors.
		colorArray = null;
	}

	@Override
	public void setColor(int rgb) {
		super.setColor(rgb);
		colorArray = null;
	}

	public void setColor(int index, Color color) {
		// The first per-element color fills the whole array with the current leaf RGB. For
		// example, with three children and a red leaf, setColor(1, blue) gives [red, blue, red]. A
		// null color still creates the array but leaves the entry unchanged.
		if (colorArray == null) {
			final int size = getNoChildren();
			colorArray = new int[size];
			for (int i = 0; i < size; ++i) {
				colorArray[i] = getRGB();
			}
		}

		if (color != null) {
			colorArray[index] = color.getRGB();
		}
	}

	public void setLayer(int idx, AbstractAxisLayer layer2) {

		// The first call copies getLayer() into every slot, after which belongsToMultipleLayers is
		// true until checkLayerArray collapses the array.
		if (layerArray == null) {
			layerArray = new AbstractAxisLayer[getNoChildren()];
			for (int i = 0; i < layerArray.length; ++i) {
				layerArray[i] = getLayer();
			}
		}

		layerArray[idx] = layer2;
	}

	@Override
	public void setMissing(byte dataID, boolean isMissing) {
		super.setMissing(dataID, isMissing);

		if (flagsArray == null) {
			return;
		}

		for (int i = 0; i < flagsArray.length; ++i) {
			flagsArray[i] = setMissing(flagsArray[i], dataID, isMissing);
		}
	}

	public void setMissing(int index, byte dataID, boolean isSet) {
		if (flagsArray == null) {
			flagsArray = new byte[getNoChildren()];
		}
		flagsArray[index] = setMissing(flagsArray[index], dataID, isSet);
	}

	@Override
	public void setSelected(AbstractAxisLayer layer, boolean isSelected) {
		// Changes only elements whose layerArray entry is this exact layer, so layerArray must be
		// at least as long as flagsArray.
		if (layerArray == null) {
			super.setSelected(layer, isSelected);
			return;
		}

		if (flagsArray == null) {
			flagsArray = new byte[getNoChildren()];
		}

		for (int i = 0; i < flagsArray.length; ++i) {
			if (layerArray[i] == layer) {
				flagsArray[i] = setSelected(flagsArray[i], isSelected);
			}
		}
	}

	@Override
	public void setSelected(boolean isSelected) {
		// Sets the leaf flag and every element flag.
		super.setSelected(isSelected);

		if (flagsArray == null) {
			return;
		}

		for (int i = 0; i < flagsArray.length; ++i) {
			flagsArray[i] = setSelected(flagsArray[i], isSelected);
		}
	}

	public void setSelected(int index, boolean isSelected) {
		if (flagsArray == null) {
			flagsArray = new byte[getNoChildren()];
		}
		// An index beyond the flags array is ignored.
		if (index < flagsArray.length) {
			flagsArray[index] = setSelected(flagsArray[index], isSelected);
		}
	}

	@Override
	public void setSize(byte size) {
		super.setSize(size);
		sizeArray = null;
	}

	public void setSize(int index, byte size) {
		// Like per-element color, the first call seeds every slot with the current leaf size.
		if (sizeArray == null) {
			final int childCount = getNoChildren();
			sizeArray = new byte[childCount];
			for (int i = 0; i < childCount; ++i) {
				sizeArray[i] = getSize();
			}
		}

		sizeArray[index] = size;
	}

	@Override
	public void setTagged(boolean isSelected) {

		// When flags exist, only the element flags change and the leaf flag is left as it was.
		if (flagsArray == null) {
			super.setTagged(isSelected);
		} else {
			for (int i = 0; i < flagsArray.length; ++i) {
				flagsArray[i] = setTagged(flagsArray[i], isSelected);
			}
		}
	}

	@Override
	public void setTagged(int index, boolean isSelected) {

		if (flagsArray == null) {
			// Clearing a tag when no array exists returns without allocating one.
			if (!isSelected) {
				return;
			}
			flagsArray = new byte[getNoChildren()];
		}
		flagsArray[index] = setTagged(flagsArray[index], isSelected);
	}

	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);

		if (flagsArray == null) {
			return;
		}

		for (int i = 0; i < flagsArray.length; ++i) {
			flagsArray[i] = setVisible(flagsArray[i], isVisible);
		}
	}

	public void setVisible(int index, boolean isVisible) {
		if (flagsArray == null) {
			flagsArray = new byte[getNoChildren()];
		}
		flagsArray[index] = setVisible(flagsArray[index], isVisible);
	}

	@Override
	public void tagByLayer(AbstractAxisLayer layer2) {
		// Tags elements whose layer is layer2 and untags all the others.
		if (layerArray == null) {
			super.tagByLayer(layer2);
			return;
		}

		final int size = getNoChildren();
		for (int counter = 0; counter < size; ++counter) {
			setTagged(counter, getLayer(counter) == layer2);
		}
	}

	/**
	 * Tags exactly the elements whose primary index equals primIndex and untags the rest.
	 */
	public void tagByPrimaryIndex(int primIndex) {
		final int size = getNoChildren();
		for (int counter = 0; counter < size; ++counter) {
			setTagged(counter, primIndex == getPrimaryIndex(counter));
		}
	}

	public void tagSelected() {
		final int size = getNoChildren();
		for (int counter = 0; counter < size; ++counter) {
			setTagged(counter, isSelected(counter));
		}
	}

	public void tagVisible() {
		final int size = getNoChildren();
		for (int counter = 0; counter < size; ++counter) {
			setTagged(counter, isVisible(counter));
		}
	}

	public final boolean[] updateVisibleArray(boolean isShaded, boolean[] vis) {
		// With no flags array, every entry is true and the superclass flags are not consulted.
		// Otherwise, an entry is true when it is visible and not missing, or, if isShaded, when it
		// is visible even though missing. vis must not be longer than flagsArray.
		if (!getLayer().isLayerVisible()) {
			Arrays.fill(vis, false);
		} else if (flagsArray == null) {
			Arrays.fill(vis, true);
		} else {
			for (int i = 0; i < vis.length; ++i) {
				vis[i] = (isShaded && isVisible(flagsArray[i])) || (isVisibleAndNotMissing(i));
			}
		}
		return vis;
	}

}
