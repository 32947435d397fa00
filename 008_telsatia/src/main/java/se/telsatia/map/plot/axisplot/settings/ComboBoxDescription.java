/*
 * Produces axis label texts for the zone leaves of an axis plot and holds the font they are drawn
 * with. Calculate and initLeaf write a text into each leaf through getDescription. That method
 * turns leaf indices into original coordinate indices, picks the text by the current type in
 * getDescriptionNoTrim and, when advanced settings exist, trims it. Type 2 blanks every label. The
 * font size field and labelFont are kept in step by the constructor listener, setLabelFont,
 * setOption and LoadProperty, and the font is saved and loaded as three properties.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.awt.Font;
import java.io.IOException;
import java.util.Properties;

import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.Description.DescriptionAdvanceFrame;
import se.telsatia.map.plot.axisplot.settings.Description.DescriptionSettings;

public class ComboBoxDescription extends AbstractPlotSettingsBox {
	/**
	 * Font for the labels; its size mirrors boxFontSize.
	 */
	private Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 8);

	/**
	 * Size field for labelFont, changed by the user or through setOption and setFixedOption.
	 */
	private final JValidateNumberField boxFontSize = new JValidateNumberField(1D, 50D, false);

	public ComboBoxDescription(AbstractAxisLayer layer, byte axis) {
		super(layer.getPlotInit().getMatrix(axis), layer);

		// Starts at 8 to match the default labelFont size.
		boxFontSize.setNumber(8D);
		boxFontSize.setupAutoChange();

		this.axis = axis;

		// On a new size the layer is notified first. Then the font is rebuilt with the size cut to
		// an int, the combo box is synced and the plot is repainted.
		boxFontSize.setNumberChangedInterface((oldV, newV) -> {
			this.layer.SettingsBoxChangeEvent(this, true);
			labelFont = new Font(labelFont.getName(), labelFont.getStyle(), (int) newV);
			SyncronizeComboBox();
			getAxisPlot().contentPaint((byte) 7);
		});
	}

	@Override
	public void Calculate() {
		LeafList zoneList = layer.getZoneList();
		if (zoneList == null)
			return;

		// Type 2 clears every leaf's text instead of computing it.
		if (curType == 2) {
			for (int i = 0; i < zoneList.size(); i++) {
				ZoneLeaf leaf = zoneList.get(i);
				leaf.setDescription("");
			}
		} else {

			for (int i = 0; i < zoneList.size(); i++) {

				ZoneLeaf leaf = zoneList.get(i);

				leaf.setDescription(getDescription(leaf.getPrimaryIndex(), leaf.getSecondaryIndex()));

			}
		}

	}

	@Override
	public void copySettingsFrom(AbstractPlotSettingsBox other) {
		// Other box types are ignored entirely, including the base settings copied by super.
		if (other instanceof ComboBoxDescription) {
			ComboBoxDescription abb = (ComboBoxDescription) other;

			labelFont = abb.getLabelFont();
			boxFontSize.setNumberIntern(abb.getBoxFontSize().getNumber());

			// Trim length and start position are copied only when the source has built its
			// advanced settings; otherwise the target keeps its own.
			if (other.isAdvanceSettingsCreated()) {

				DescriptionAdvanceFrame dstf = (DescriptionAdvanceFrame) getAdvanceSettings();

				DescriptionAdvanceFrame sdtf = (DescriptionAdvanceFrame) other.getAdvanceSettings();
				dstf.setLength(sdtf.getLength());
				dstf.setStartPos(sdtf.getStartPos());

			}

			super.copySettingsFrom(other);
		}
	}

	@Override
	public AbstractSettings getSettings() {
		return new DescriptionSettings(this);
	}

	public JValidateNumberField getBoxFontSize() {
		return boxFontSize;
	}

	/**
	 * Return the description of the column.
	 * 
	 * @param primaryIndex      the primaryIndex to get the description
	 * @param secondaryIndex    the secondayIndex to get the description
	 * @return the description as a <code>String</code>
	 */
	public String getDescription(int primaryIndex, int secondaryIndex) {
		// Returns empty for type 2, no matrix, or a negative primary index, before any index
		// lookup.
		if (curType == 2 || matrix == null || primaryIndex < 0)
			return "";

		int origIndexPrimary = getOrigIndexPrimary(primaryIndex);
		int origIndexSecondary = getOrigIndexSecondary(secondaryIndex);

		String desc = getDescriptionNoTrim(curType, primaryIndex, secondaryIndex, origIndexPrimary, origIndexSecondary);

		// Without advanced settings the text is returned untrimmed.
		DescriptionAdvanceFrame daf = (DescriptionAdvanceFrame) getAdvanceSettings();

		if (daf != null)
			desc = daf.trimDescription(desc);

		return desc;
	}

	/**
	 * Return the description of the column witout cropping with the advance settings.
	 * 
	 * @param type              the type of description
	 * @param primaryIndex      the primaryIndex to get the description
	 * @param secondaryIndex    the secondayIndex to get the description
	 * @param primaryCoordInd   the index to the coord in the primary direction.
	 * @param secondaryCoordInd the index to the coord in the secondary direction.
	 * @return the description as a <code>String</code>
	 */
	public String getDescriptionNoTrim(int type, int primaryIndex, int secondaryIndex, int primaryCoordInd,
			int secondaryCoordInd) {
		String desc = "";

		// Type 4 only counts positions, so it is the one type allowed through with negative
		// indices.
		if (type != 4 && (primaryIndex < 0 || primaryCoordInd < 0))
			return "";

		switch (type) {
			case 0:
				int size = getCoordSizePrimary();
				// Out-of-range coordinate indices give an empty string; missing values show as MV.
				if (primaryCoordInd >= 0 && primaryCoordInd < size) {
					if (isMissingPrimary(primaryCoordInd))
						desc = "MV";
					else
						desc = NiceDataFormat.toString(getCoordPrimary(primaryCoordInd));
				}
				break;
			case 100:
				int sizeCoord = getCoordSizeSecondary();
				if (secondaryCoordInd >= 0 && secondaryCoordInd < sizeCoord) {
					if (isMissingSecondary(secondaryCoordInd))
						desc = "MV";
					else
						desc = NiceDataFormat.toString(getCoordSecondary(secondaryCoordInd));
				}
				break;

			case 4:
				// One-based position along this axis: primary index 0 on axis 0 gives "1".
				if (axis == 0)
					desc = String.valueOf(primaryIndex + 1);
				else
					desc = String.valueOf(secondaryIndex + 1);

				break;

			case 5:
				// Axis 0 looks up the description by the primary coordinate index, other axes by
				// the secondary one.
				if (axis == 0)
					desc = NiceDataFormat.tryGetNiceString(getDescriptionDescriptionItems(primaryCoordInd));
				else

					desc = NiceDataFormat.tryGetNiceString(getDescriptionDescriptionItems(secondaryCoordInd));

				break;
			// Falls through, so types 7 and 19 share the class lookup; only 19 reads the
			// prediction column.
			case 7:

			case 19:
				desc = NiceDataFormat
						.tryGetNiceString(getDescriptionClassItems(type == 19, primaryIndex));
				break;
			// Same class lookup as type 7, but indexed by the secondary index.
			case 101:
				desc = NiceDataFormat.tryGetNiceString(getDescriptionClassItems(false, secondaryIndex));
				break;
			// Unknown types give an empty string.
			default:
				break;
		}

		return desc;
	}

	public Font getLabelFont() {
		return labelFont;
	}

	@Override
	public String getScript(boolean onlyChanged) {
		StringBuilder res = new StringBuilder();

		// Example: with axisIndex 0 the script reads setLabel("<type name>", 1).
		res.append("setLabel(\"");
		res.append(getTypeName());
		res.append("\", ");
		res.append(axisIndex + 1);
		res.append(");");

		return res.toString();
	}

	@Override
	public byte getType() {
		return 6;
	}

	@Override
	public boolean hasMultiUpdate() {
		return false;
	}

	@Override
	public void initLeaf(ZoneLeaf leaf) {
		// Same rule as Calculate, applied to one leaf.
		if (curType == 2) {
			leaf.setDescription("");
		} else {
			leaf.setDescription(getDescription(leaf.getPrimaryIndex(), leaf.getSecondaryIndex()));
		}
	}

	@Override
	public void LoadProperty(final RandomInputStream x, final MapProperty prop) throws IOException {
		super.LoadProperty(x, prop);

		// extended properties
		String name = Font.SANS_SERIF;
		// Defaults for a key that is absent: the name above is sans-serif, the style plain, the
		// size 8.
		int type = Font.PLAIN;
		int size = 8;

		if (prop.hasProperty("fname"))
			name = prop.getLVStringUTF();

		if (prop.hasProperty("ftype"))
			type = prop.getLVInt();

		if (prop.hasProperty("fsize2"))
			size = prop.getLVInt();

		labelFont = new Font(name, type, size);
		// Keeps the size field equal to the loaded font size.
		boxFontSize.setNumberIntern(size);
	}

	@Override
	public void SaveProperty(final RandomOutputStream x) throws IOException {
		super.SaveProperty(x);
		// The keys written here are the ones LoadProperty checks for.
		x.writePropertyStringUTF("fname", labelFont.getName());
		x.writePropertyInt("ftype", labelFont.getStyle());
		x.writePropertyInt("fsize2", labelFont.getSize());
	}

	public void setLabelFont(Font labelFont) {
		this.labelFont = labelFont;
		boxFontSize.setNumber(this.labelFont.getSize());
	}

	@Override
	public void setOption(Object[] options, Properties propert) {
		// A three-element option array with a Double third element sets the size, truncated to an
		// int.
		if (options.length == 3 && options[2] instanceof Double) {
			int i = ((Double) options[2]).intValue();

			boxFontSize.setNumber(i);

			labelFont = new Font(labelFont.getName(), labelFont.getStyle(), i);
		}

		if (propert != null) {
			if (ScriptHelper.hasKey(propert, "size")) {
				int siz = ScriptHelper.getPropertyInt(propert, "size");
				boxFontSize.setNumber(siz);
				labelFont = new Font(labelFont.getName(), labelFont.getStyle(), siz);
			}
			// Only "bold", in any case, changes the style; other values leave it unchanged.
			if (ScriptHelper.hasKey(propert, "style")) {
				String style = ScriptHelper.getProperty(propert, "style");
				if (style.equalsIgnoreCase("bold")) {
					labelFont = new Font(labelFont.getName(), Font.BOLD, labelFont.getSize());
				}
			}
			if (ScriptHelper.hasKey(propert, "font")) {
				String fontname = ScriptHelper.getProperty(propert, "font");
				labelFont = new Font(fontname, labelFont.getStyle(), labelFont.getSize());
			}
		}
		// Properties are applied in the order size, style, font, before the base options.
		super.setOption(options, propert);
	}

	@Override
	public void setSelectedChild() {
		Calculate();
	}

	@Override
	public String toString() {
		return "Description";
	}

	@Override
	public void updateCalculation(boolean useCache) {
		// With useCache false, nothing is recalculated here.
		if (useCache) {
			setSelectedChild();
		}
	}

	@Override
	protected AbstractAdvancedFrame createAdvanceSettings(MapProperty prop) throws IOException {
		return new DescriptionAdvanceFrame(this, getPlotInit(), labelFont);
	}

	@Override
	protected boolean setComboItems(boolean removeCategory, boolean removeRegression, boolean removeMisc) {
		setComboBoxWithData();
		PlotInit init = getPlotInit();
		// When the plot's description setting is 5 and categories are kept, the third item is
		// selected. Returns false in every case.
		if (!removeCategory && init != null && init.description == 5)
			this.setSelectedIndex(2);

		return false;
	}

	@Override
	protected void setFixedOption(Object option) {
		// A Double array uses its first element. Any other object is parsed from its text, so
		// non-numeric text throws NumberFormatException.
		if (option instanceof Double) {
			boxFontSize.setNumber(((Double) option).doubleValue());
		} else if (option instanceof Double[]) {
			double siz = ((Double[]) option)[0].doubleValue();
			boxFontSize.setNumber(siz);
		} else {
			boxFontSize.setNumber(Double.parseDouble(option.toString()));
		}
	}

	protected void ShowSettings() {

	}

	private String getDescriptionClassItems(boolean isRegression, int primaryIndex) {
		AbstractDataInfo dataInfo = getDataInfoFromAxis(axis);

		if (dataInfo == null)
			return "";

		InnerColumnClass inc = null;
		ClassTypes t = null;

		// Prediction data is read from the prediction column; otherwise from the group column of
		// type 10, when it has columns.
		if (isRegression) {
			PredictionClasses regData = getPredictionColumn();
			if (regData != null)
				inc = regData.getInnerColumn(axisIndex);
		} else {

			Transformations transData = (Transformations) dataInfo.getGroupColumnByType(10);

			if (transData != null && transData.getColumnCount() > 0) {
				inc = (InnerColumnClass) transData.getInnerColumn(axisIndex, 4);
			}

		}
		if (inc != null) {
			t = inc.getObject();

			// The class value at the index is turned into its type text. With no column, no type
			// object or an index out of range the result is "[NONE]", while missing data info
			// gives "".
			if (t != null && primaryIndex >= 0 && primaryIndex < inc.getSize()) {
				short s = inc.getValueShort(primaryIndex);
				return t.getTypeDescription(s);
			}
		}

		return "[NONE]";
	}

	private String getDescriptionDescriptionItems(int descriptionIndex) {
		// Axis 0 reads secondary descriptions and other axes primary ones, both for this
		// axisIndex.
		if (axis == 0)
			return getDescriptionSecondary(descriptionIndex, axisIndex);
		else
			return getDescriptionPrimary(descriptionIndex, axisIndex);

	}
}
