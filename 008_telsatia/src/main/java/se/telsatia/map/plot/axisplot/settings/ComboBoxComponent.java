/*
 * Keeps two linked component selectors in step, and lets one of them pick from entries that depend
 * on a separate y-axis selector. A selection on either box is mirrored to its partner. The
 * isUpdating flag on each box stops the mirror from bouncing back, and shouldRefresh is switched
 * off during the mirrored call and restored afterwards. Changes on the y-axis box are pushed to
 * the partner, and then the current item is reselected so that the remapped entry applies. Only
 * the box marked major reacts to changeItem.
 */
package se.telsatia.map.plot.axisplot.settings;

import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.main.layer.AbstractSettingsBox;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;

public class ComboBoxComponent extends ComboBoxAxis {
	protected class ComponentSettingsBoxModel extends AbstractSettingsBox.SettingsBoxModel {
		protected ComponentSettingsBoxModel() {
		}

		@Override
		public Object getElementAt(int index) {
			// Entries before nrpc come straight from the base model. Later entries are picked from
			// groups of nrm items, offset by the chosen y entry.
			int nrpc = getSize() - indexSize;

			if (index < nrpc) {
				return super.getElementAt(index);
			} else {
				int nrm = yAxisComboBox.getNumberOfY();
				int ind = yAxisComboBox.getSelectedIndex() - FILLERCOUNT;

				// Example: with nrm 3, y-axis selected index 3 (ind 1) and nrpc 2, index 3 gives
				// pos 2 + 1 + 1 * 3 = 6. Negative results are clamped to 0 below.
				int pos = FILLERCOUNT + ind + (index - nrpc) * nrm;

				if (pos < 0)
					pos = 0; 

				ComboItem cmi = (ComboItem) super.getElementAt(pos);

				// - 2 because we have inserted 2 fillers
				cmi.setIndex(index - FILLERCOUNT);

				return cmi;
			}
		}

		@Override
		public void setIndexSize(int size) {

			int nrm = yAxisComboBox.getNumberOfY();

			// Zero or negative counts fall back to 1 so the division below cannot divide by zero.
			// Otherwise a size of 12 with nrm 3 becomes 4, one index per group.
			if (nrm <= 0)
				nrm = 1;

			super.setIndexSize(size / nrm);
		}
	}

	/*
	 * Number of filler items at the start of the list.
	 */
	private static int FILLERCOUNT = 2;

	private ComboBoxAxisModel yAxisComboBox;

	/**
	 * Partner box kept in step with this one; null leaves the box unlinked.
	 */
	private ComboBoxComponent otherBox;

	public boolean isUpdating = false;

	public boolean shouldRefresh = true;

	private boolean ismajor;

	public ComboBoxComponent(AbstractAxisLayer layer, byte axis) {
		super(layer, axis);
	}

	@Override
	public void changeItem(boolean isCtrlDown, boolean isShiftDown) {
		if (ismajor)
			super.changeItem(isCtrlDown, isShiftDown);
	}

	public void setOtherComponentBox(ComboBoxComponent otherBox, boolean ismajor) {
		this.otherBox = otherBox;
		this.ismajor = ismajor;
	}

	@Override
	public void setSelected(int type, int index) {

		var tmpShould = shouldRefresh;

		var tmpIsUpdating = isUpdating;

		// Skipped when this box is already mirroring, so a call coming back from the partner only
		// runs the local selection.
		if (!isUpdating) {
			isUpdating = true; 
			if (otherBox != null && !otherBox.isUpdating) {
				shouldRefresh = false;

				var tmpOtherShould = otherBox.shouldRefresh;

				otherBox.shouldRefresh = false;

				otherBox.setSelected(type, index);

				otherBox.shouldRefresh = tmpOtherShould;

				shouldRefresh = tmpShould;
			}

			isUpdating = tmpIsUpdating;
		}

		super.setSelected(type, index);
	}

	@Override
	public void setSelected(int type, int index, boolean force) {
		// Unlike the two-argument form, isUpdating stays set through the super call, and the
		// partner is told not to force.
		var tmpShould = shouldRefresh;

		var tmpIsUpdating = isUpdating;
		isUpdating = true;
		if (otherBox != null && !otherBox.isUpdating) {
			shouldRefresh = false;
			otherBox.setSelected(type, index, false);
			shouldRefresh = tmpShould;
		}

		super.setSelected(type, index, force);

		isUpdating = tmpIsUpdating;
	}

	public void setYAxisComboBox(final ComboBoxAxisModel yAxisComboBox) {
		this.yAxisComboBox = yAxisComboBox;
		this.yAxisComboBox.addItemListener((e) -> {
			// Ignored until the box is created, since the selected item read below is needed.
			if (!isCreated())
				return;
			boolean oldisUpdating = isUpdating;
			if (!isUpdating && this.yAxisComboBox != null && otherBox != null) {
				boolean tmpShould = otherBox.shouldRefresh;

				isUpdating = true;

				otherBox.shouldRefresh = false;
				otherBox.updateYAxisBox(this.yAxisComboBox.getSelectedIndex() - FILLERCOUNT);
				otherBox.shouldRefresh = tmpShould;

				isUpdating = oldisUpdating;
			}

			ComboItem i = (ComboItem) this.getSelectedItem();
			setSelected(getType(), i.getIndex());

		});
	}

	public void updateYAxisBox(int index) {
		// Sets the y-axis box with force on and refresh off, then reselects the current item's
		// index so the model maps it to the new y entry. Does nothing while already updating or
		// when there is no y-axis box.
		if (!isUpdating && yAxisComboBox != null) {
			boolean tmpShould = shouldRefresh;
			boolean tmpUpdating = isUpdating;

			isUpdating = true;
			shouldRefresh = false;
			yAxisComboBox.setSelected(yAxisComboBox.getSelectedComboItem().getType(), index, true);
			shouldRefresh = tmpShould;
			setSelected(getType(), ((ComboItem) getSelectedItem()).getIndex());
			isUpdating = tmpUpdating;
		}
	}

	@Override
	protected SettingsBoxModel createSettingsBoxModel() {
		return new ComponentSettingsBoxModel();
	}

	@Override
	protected void matrixEventFinished(int mode) {
		// Guards against reentry. The number of components from the y-axis box is stored in the
		// plot settings for this axis before both boxes are rebuilt.
		if (isUpdating)
			return;
		var tmpUpdating = isUpdating;
		isUpdating = true;
		getPlotInit().axisPos[axis] = yAxisComboBox.getNumberOfComponents();

		forceUpdate();
		yAxisComboBox.forceUpdate();

		super.matrixEventFinished(mode);
		isUpdating = tmpUpdating;
	}
}
