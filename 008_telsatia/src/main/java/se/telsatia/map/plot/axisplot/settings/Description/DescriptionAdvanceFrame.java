/*
 * Builds the "Advanced Label Settings" dialog for plot labels. One shared FixedDescriptionPanel
 * backs every label-type card (0, 2, 4, 5, 7, 19, 101), and a "Label Source" tab holds a
 * DataSearchPanel for type 0. The fixed panel edits a font and a substring window (start position
 * and length). The user sets the window either with number fields or by selecting text in a
 * read-only preview of a sample description, and a caret listener and number-change callbacks keep
 * the two in step. trimDescription cuts real descriptions to that window. applyChanges stores the
 * font and selects the type; for type 0 it first applies the searched matrix and index.
 */
package se.telsatia.map.plot.axisplot.settings.Description;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.JFontChooser;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.settings.AbstractAdvanceSettings;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Axis.DataSearchPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;

public class DescriptionAdvanceFrame extends AbstractAdvanceSettings
{
	/**
	 * Not final so cleanUpChild can null it. The getters and setters below throw
	 * NullPointerException after cleanup.
	 */
	private FixedDescriptionPanel fixedDescriptionPanel;

	private class FixedDescriptionPanel extends AbstractSettingsPanel
	{
		/**
		 * A read-only preview of a sample description. Selecting text in it sets the start and
		 * length fields.
		 */
		private final JTextField example = new JTextField();
		private final JFontChooser fontChooser = new JFontChooser(new JTextField(2));
		/**
		 * The start field is 1-based for the user. setStartPos and getStartPos convert to and from
		 * the 0-based index.
		 */
		private final JTextFieldButtonUppDown descrStartPos =
		    new JTextFieldButtonUppDown(1.0, Integer.MAX_VALUE, false);
		private final JTextFieldButtonUppDown descrLength =
		    new JTextFieldButtonUppDown(1.0, Integer.MAX_VALUE, false);

		/**
		 * Each time the card is shown, the preview is rebuilt and the controls are disabled for
		 * type 2, the "No Label" card.
		 */
		@Override
		public void pageShown(String title)
		{
			example.grabFocus();
			setExample();

			// Enable/disable components
			boolean b = settingsCardPanel.getSelected() != 2;
			descrLength.setEnabled(b);
			descrStartPos.setEnabled(b);
			fontChooser.setEnabled(b);
		}

		public void Save(RandomOutputStream out) throws IOException
		{
			// NOP
		}

		public final void setStartPos(int descrStartPos)
		{
			// Converts a 0-based index to the 1-based field: index 0 shows as 1.
			this.descrStartPos.setNumber(descrStartPos + 1);
		}

		private final void setLength(int descrLength)
		{
			this.descrLength.setNumber(descrLength);
		}

		private final int getStartPos()
		{
			// Field value 3 gives index 2. The cast truncates any fraction.
			return (int) descrStartPos.getNumber() - 1;
		}

		private final int getLength()
		{
			return (int) descrLength.getNumber();
		}

		public Font getFixedFont()
		{
			return fontChooser.getSelectedFont();
		}

		public void setFixedFont(Font labelFont)
		{
			if (fontChooser != null) {
				fontChooser.selectFont(labelFont);
			}
		}

		// ////////////////////////////////////////////////////////////////////////

		public FixedDescriptionPanel(Font labelFont)
		{
			super();

			init(labelFont);
		}

		private void init(Font font)
		{
			// Set show only plain font
			AbstractAxisLayer layer = ((AbstractPlotSettingsBox) settingsBox).getLayer();
			if (layer != null) {
				fontChooser.setShowFontStyles(!layer.is3d());
			}

			// Value changed interface
			JValidateNumberField.NumberChangedInterface nci = (field, value) -> setExample();
			// A change to either number field rebuilds the preview, so the highlighted selection
			// follows the numbers.
			descrStartPos.setNumberChangedInterface(nci);
			descrLength.setNumberChangedInterface(nci);

			// Example selector
			example.addCaretListener(new CaretListener() {
				@Override
				public void caretUpdate(CaretEvent e)
				{
					// The selection start is the smaller of dot and mark, which also handles a
					// backward drag. For example, dot 7 and mark 3 give pos 3 and length 4, shown
					// as start 4 and length 4.
					int pos = (e.getDot() < e.getMark() ? e.getDot() : e.getMark());
					int length = Math.abs(e.getMark() - e.getDot());

					// A caret with no selection counts as length 1. A click at index 5 gives start
					// 6 and length 1.
					if (length == 0) {
						length = 1;
					}

					// Set values
					if (getStartPos() != pos) {
						// Fields are written only when they differ from the selection.
						descrStartPos.setNumber(pos + 1);
					}
					if (getLength() != length) {
						descrLength.setNumber(length);
					}
				}
			});

			// Set init values
			example.setEditable(false);
			example.setBackground(Color.white);
			// The defaults are start 1 (index 0) and length 100.
			descrStartPos.setNumber(1.0);
			descrLength.setNumber(100.0);

			// Layout
			this.removeScrolling();
			this.setPreferredSize(new Dimension(380, 400));

			// Font chooser in top
			this.centerPanel.add(fontChooser, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
			        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));
			// Constraints at bottom
			JPanel constraintsPanel = new JPanel(new GridBagLayout());
			constraintsPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Label Constraints"));
			constraintsPanel.add(new JLabel("Select:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			        GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
			constraintsPanel.add(example, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			        GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
			constraintsPanel.add(new JLabel("Start position:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			        GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
			constraintsPanel.add(descrStartPos, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			        GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
			constraintsPanel.add(new JLabel("Length:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			        GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
			constraintsPanel.add(descrLength, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			        GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
			this.centerPanel.add(constraintsPanel, new GridBagConstraints(0, 1, 1, 1, 0.5, 0.0,
			        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
		}

		private void setExample()
		{
			String value;
			int type = settingsCardPanel.getSelected();

			// Gets the untrimmed sample description for the selected type; the four 0 arguments
			// are passed as they stand.
			value = ((ComboBoxDescription) settingsBox).getDescriptionNoTrim(type, 0, 0, 0, 0);

			int start = getStartPos();
			int length = getLength();
			// end is exclusive. Start index 2 and length 3 select characters 2 to 4.
			int end = start + length;

			// Disable caret listener
			CaretListener listeners[] = example.getCaretListeners();
			// The caret listeners are detached during setText and select, so the programmatic
			// selection does not fire caretUpdate and overwrite the number fields.
			for (CaretListener listener : listeners) {
				example.removeCaretListener(listener);
			}

			// Set text
			example.setText(value + "                                                     ");
			// The sample is padded with trailing spaces so that a window running past its end
			// still shows a highlight. JTextComponent.select clamps any end beyond the text
			// length.
			example.select(start, end);

			// Enable caret listener again
			for (CaretListener listener : listeners) {
				example.addCaretListener(listener);
			}
		}
	}

	/**
	 * These four methods delegate to the shared fixed panel.
	 */
	public final int getLength()
	{
		return fixedDescriptionPanel.getLength();
	}

	public final int getStartPos()
	{
		return fixedDescriptionPanel.getStartPos();
	}

	@Override
	public void Save(RandomOutputStream out) throws IOException
	{
		// NOP
	}

	public final void setLength(int descrLength)
	{
		fixedDescriptionPanel.setLength(descrLength);
	}

	public final void setStartPos(int descrStartPos)
	{
		fixedDescriptionPanel.setStartPos(descrStartPos);
	}

	@Override
	public void showModal()
	{
		// Rebuilds the preview before the dialog is shown, so it reflects the current type and
		// window.
		fixedDescriptionPanel.setExample();

		super.showModal();
	}

	@Override
	public void SyncronizeComboBox(AbstractDataMatrix matrix, int type, int fromAxis)
	{
		// Only type 0 takes its source from the data search panel, which is synchronised to the
		// matrix and index.
		if (0 == type) {
			dataSearchPanel.synchronize(matrix, fromAxis);
		}

		settingsCardPanel.setSelected(type);
		fixedDescriptionPanel.setFixedFont(((ComboBoxDescription) settingsBox).getLabelFont());
		// The preview is rebuilt after the type is set, because the sample text depends on the
		// selected type.
		fixedDescriptionPanel.setExample();
	}

	public final String trimDescription(String description)
	{
		// A null description becomes "-".
		if (description == null) {
			description = "-";
		}
		else {
			int start = this.getStartPos();
			int length = this.getLength();

			// An empty description is returned unchanged.
			if (description.length() > 0) {
				// Cuts only when the start is past 0 or the text is longer than the window. For
				// "ABCDEFG" with start 2 and length 3, useEnd is min(7, 5) = 5, giving "CDE". With
				// start 10, useEnd is 7, which is less than 10, so the result is "-".
				if (start > 0 || description.length() > length) {
					int useStart = start;
					int useEnd = Math.min(description.length(), (start + length));
					if (useStart < useEnd) {
						description = description.substring(useStart, useEnd);
					}
					else {
						description = "-";
					}
				}
			}
		}

		return description;
	}

	@Override
	protected void applyChanges()
	{
		// The font is stored for every type, including "No Label".
		int type = this.settingsCardPanel.getSelected();
		((ComboBoxDescription) this.settingsBox).setLabelFont(this.fixedDescriptionPanel.getFixedFont());
		if (0 == type) {
			// The matrix is set before the selection, so the index from the search panel refers to
			// the new matrix.
			settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
			settingsBox.setSelected(type, dataSearchPanel.getIndex());
		}
		else {
			// Types other than 0 keep the box's current axis index.
			settingsBox.setSelected(type, settingsBox.getAxisIndex());
		}
	}

	@Override
	protected void cleanUpChild()
	{
		super.cleanUpChild();

		// Both panels are checked for null before they are released, so a second call does
		// nothing.
		if (this.dataSearchPanel != null) {
			this.dataSearchPanel.cleanUp();
			this.dataSearchPanel = null;
		}

		if (this.fixedDescriptionPanel != null) {
			this.fixedDescriptionPanel.cleanUp();
			this.fixedDescriptionPanel = null;
		}
	}

	/**
	 * Creates a new DescriptionAdvanceFrame object.
	 * 
	 * @param settingsBox
	 *            AbstractPlotSettingsBox
	 * @param plotInit
	 *            PlotInit
	 * @param labelFont
	 *            Font
	 */
	public DescriptionAdvanceFrame(AbstractPlotSettingsBox settingsBox, PlotInit plotInit, Font labelFont)
	{
		super("Advanced Label Settings", settingsBox, plotInit);

		// Both panels must exist before jbInit, which adds them as a card and as a tab.
		this.fixedDescriptionPanel = new FixedDescriptionPanel(labelFont);
		this.dataSearchPanel = new DataSearchPanel(settingsBox, plotInit);

		// Exceptions from building the layout are logged and reported rather than thrown, so
		// construction still completes.
		try {
			jbInit();
		}
		catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}

	private void jbInit() throws Exception
	{
		this.settingsTabbed.addTab("Label", settingsCardPanel);

		int count = this.settingsBox.getItemCount();
		// Scans only the leading main items and stops at the first entry that is not a main
		// ComboItem.
		for (int i = 0; i < count; i++) {
			Object obj = this.settingsBox.getItemAt(i);
			if (obj instanceof ComboItem && ((ComboItem) obj).isMainitem()) {
				ComboItem item = (ComboItem) obj;

				// Every listed type shares fixedDescriptionPanel under the "Label Settings" title;
				// only type 2 uses a fixed caption. Main items with other types get no card.
				switch (item.getType()) {
					case 0:
						this.settingsCardPanel.addRadioButtonGlobal(
						    this.settingsBox.getNiceMainString(0),
						    0, fixedDescriptionPanel, "Label Settings");
						break;
					case 2:
						this.settingsCardPanel.addRadioButtonGlobal("No Label", 2,
						    fixedDescriptionPanel, "Label Settings");
						break;
					case 4:
						this.settingsCardPanel.addRadioButtonGlobal(
						    this.settingsBox.getNiceMainString(4),
						    4, fixedDescriptionPanel, "Label Settings");
						break;
					case 5:
						this.settingsCardPanel.addRadioButtonGlobal(
						    this.settingsBox.getNiceMainString(5),
						    5, fixedDescriptionPanel, "Label Settings");
						break;
					case 7:
						this.settingsCardPanel.addRadioButtonGlobal(
						    this.settingsBox.getNiceMainString(7),
						    7, fixedDescriptionPanel, "Label Settings");
						break;
					case 19:
						this.settingsCardPanel.addRadioButtonGlobal(
						    this.settingsBox.getNiceMainString(19),
						    19, fixedDescriptionPanel, "Label Settings");
						break;
					case 101:
						this.settingsCardPanel.addRadioButtonGlobal(
						    this.settingsBox.getNiceMainString(101),
						    101, fixedDescriptionPanel, "Label Settings");
						break;
				}
			}
			else {
				// Stop at first subitem
				break;
			}
		}

		// Data search
		this.settingsTabbed.addTab("Label Source", dataSearchPanel);
	}
}
