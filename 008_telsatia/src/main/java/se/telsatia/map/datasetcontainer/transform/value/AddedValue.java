/*
 * Holds an editable numeric column, one value per observation or per variable, as a transform
 * whose result copies that column. Values change through the popup menu, the panel's fill button,
 * setBySelection or set; the menu, button and setBySelection paths act only on rows in the current
 * interaction selection. When built by the wizard, setSettingsPanel stores the panel and matrix,
 * and setCreated later fills the selected rows from the panel, reads the X/Y choice and then drops
 * both references. The X/Y flag is saved as property "yv" and picks the column type.
 */
package se.telsatia.map.datasetcontainer.transform.value;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.value.InnerColumnValue;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptHelper;

public class AddedValue extends AbstractTransform<FastDecimal> {

	/**
	 * Value field behind the fill button in this transform's own panel; initiateGUILocal turns its
	 * rounding off.
	 */
	private final JValidateNumberField valueTextfield = new JValidateNumberField(true);

	/**
	 * Set only between setSettingsPanel and setCreated, which clears this field and the matrix.
	 */
	private AddedValueSettingsPanel panel;
	/**
	 * Saved as "yv"; getColumnType returns 13 when set and 12 otherwise.
	 */
	private boolean defaultYvalue;
	private AbstractDataMatrix matrix;

	public AddedValue(AbstractDataInfo parent, boolean isObs, AbstractInnerColumn<FastDecimal> ic) {
		super(parent, isObs);
		this.ic = ic;
		// ic is assigned first, so the layer name comes from the column's own name rather than the
		// "Values" fallback.
		this.setLayerName(getName());
	}

	public AddedValue(AbstractDataInfo parent, String name, boolean isObs) {
		super(parent, isObs, name);
	}

	public AddedValue(RandomInputStream in, MapProperty properties) throws IOException {
		super(in, properties);
		// A stream without "yv" loads as true.
		defaultYvalue = properties.getPropertyBoolean("yv", true);
	}

	/**
	 * Only the base state is copied here; cloneThis copies the flag and the column values.
	 */
	public AddedValue(Transformations parent, AddedValue clone) {
		super(parent, clone);
	}

	/**
	 * "Set value" uses setNewValue: NaN (from "mv") clears selected rows to missing, -1.0 marks a
	 * cancelled or rejected entry and writes nothing, and any other number is written to the
	 * selected rows.
	 */
	public void addSetSelectedMenuItems(CMenu setSelectedToMenu) {
		setSelectedToMenu.add(new AbstractAction("Set value") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				double ret = setNewValue(Main_GUI.get(), false);
				if (Double.isNaN(ret)) {
					setValue(0.0, true);
				} else {
					if (ret != -1.0) {
						setValue(ret, false);
					}
				}
			}
		});
		// Marks every selected row missing, storing 0.0 as its value.
		setSelectedToMenu.add(new AbstractAction("Clear value") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				setValue(0.0, true);
			}
		});
	}

	@Override
	public AbstractDataMatrix applyTransformation(AbstractDataMatrix inMat, ProgressManager pm, boolean back) {
		// Observation side gives an N-by-1 result and variable side a 1-by-N result; a 5-row
		// column on the observation side yields 5 by 1.
		if (isObs) {
			createResults(ic.getSize(), 1);
		} else {
			createResults(1, ic.getSize());
		}
		String desc[] = new String[] { toString() };
		results.beginCalculations();
		InnerColumnValue icv = (InnerColumnValue) ic;

		// Copies each value together with its missing flag, so missing rows stay missing in the
		// result.
		for (int row = 0; row < ic.getSize(); row++) {
			double d = icv.getDoubleLocal(row);
			boolean mv = icv.isMissingLocal(row);
			if (isObs) {
				results.setValue(row, 0, d, mv);
			} else {
				results.setValue(0, row, d, mv);
			}
		}

		if (isObs) {
			setVarDescription(results, desc);
		} else {
			setObsDescription(results, desc);
		}

		// Progress is 2·K·N of the input matrix, for example 60 steps when K is 3 and N is 10.
		if (pm != null) {
			pm.incStep(2 * inMat.getK() * inMat.getN());
		}
		results.endCalculations();

		return results;
	}

	@Override
	public AbstractTransform<FastDecimal> cloneThis(Transformations parent) {
		AddedValue av = new AddedValue(parent, this);
		av.defaultYvalue = defaultYvalue;

		InnerColumnValue icv = (InnerColumnValue) ic;
		InnerColumnValue avIc = (InnerColumnValue) av.ic;
		avIc.beginUpdate();
		for (int i = 0; i < av.ic.getSize(); i++) {
			avIc.setDoubleLocal(i, icv.getDoubleLocal(i), icv.isMissingLocal(i));
		}
		avIc.endUpdate();
		return av;
	}

	@Override
	public AbstractInnerColumn<FastDecimal> createInnerColumn(String name, Transformations parent) {
		return new InnerColumnValue(name, parent, null, -1);
	}

	/**
	 * Resets every row to missing with 0.0 in one update batch.
	 */
	public void fillColumn(AbstractDataInfo parentDataInfo, AbstractDataMatrix sourceMatrix, int colcopy3, int colcopy2, int colcopy1,
			int colcopy0) {
		ic.beginUpdate();
		InnerColumnValue icv = (InnerColumnValue) ic;
		for (int row = 0; row < ic.getSize(); row++) {
			icv.setDoubleLocal(row, 0.0, true);
		}
		ic.endUpdate();
	}

	@Override
	public byte getColumnType(int column) {
		if (defaultYvalue) {
			return 13;
		} else {
			return 12;
		}
	}

	@Override
	public String getName() {
		if (ic != null) {
			return ic.toString();
		} else {
			return "Values";
		}
	}

	@Override
	public byte getRowType(int row) {
		return 12;
	}

	@Override
	public String getShortName() {
		return getName();
	}

	@Override
	public Type getTransformationType() {
		return AbstractTransform.Type.localAdd;
	}

	@Override
	public byte getTreeType() {
		return 13;
	}

	@Override
	public void LoadData(RandomInputStream in) throws IOException {
		in.beginDataBlock("Loading transformations into memory", false);
		boolean hadInnerColumn = in.ReadBlockInt() > 0;

		if (hadInnerColumn && this.getTreeParent().getTreeParent() instanceof Transformations transformations) {
			if (ic == null) {
				ic = new InnerColumnValue(null, transformations, null, -1);
			}
			ic.Load(in, transformations.getSaveVersion());
		}

		loadDataLocal(in);
		in.endDataBlock();
	}

	@Override
	public void reverseTransformation(AbstractDataMatrix mat, boolean obsAndVarTransf) {
	}

	@Override
	public void SaveProperty(RandomOutputStream stream) throws IOException {
		// Base properties are written first, then "yv", which the stream constructor reads back
		// through its properties.
		super.SaveProperty(stream);
		stream.writePropertyBoolean("yv", defaultYvalue);
	}

	/**
	 * key is 1-based: key 1.0 writes row 0; the value is always stored as not missing.
	 */
	public void set(Double key, Double value) {
		InnerColumnValue icv = (InnerColumnValue) ic;
		icv.setDoubleLocal(key.intValue() - 1, value, false);
	}

	/**
	 * No-op without a selection array; the loop stops at the shorter of the selection and the
	 * column.
	 */
	public void setBySelection(double value) {
		BooleanArray selection = getInteractionArray(isObservation() ? 1 : 2);

		if (selection != null) {
			InnerColumnValue icv = (InnerColumnValue) ic;
			icv.beginUpdate();

			for (int i = 0; i < selection.size() && i < ic.getSize(); i++) {
				if (selection.get(i)) {
					icv.setDoubleLocal(i, value, false);
				}
			}

			dataInfo.triggerEvent(new DataInfoEvent(dataInfo, (byte) 9, this));
			icv.endUpdate();
		}
	}

	@Override
	public boolean setCreated(Project_GUI parent, AbstractDataInfo parentDataInfo) {
		if (!super.setCreated(parent, parentDataInfo)) {
			return false;
		}
		if (panel != null) {
			panel.fillColumn(this.matrix, this);
			defaultYvalue = panel.isYValue();
			panel = null;
			this.matrix = null;
		}
		return true;
	}

	/**
	 * Keeps the panel's radio buttons in step while a panel is still held.
	 */
	public void setDefaultYvalue(boolean yValue) {
		defaultYvalue = yValue;
		if (panel != null) {
			panel.setYValue(yValue);
		}
	}

	@Override
	public void setExtraArgument(Properties p) {
		if (p != null && ScriptHelper.hasKey(p, "yvalue")) {
			setDefaultYvalue(ScriptHelper.getPropertyBool(p, "yvalue"));
		}
	}

	public void setSettingsPanel(AddedValueSettingsPanel p, AbstractDataMatrix sourceMatrix) {
		panel = p;
		matrix = sourceMatrix;
	}

	@Override
	protected boolean addToPopup(DataTreeInterface selection, CMenu popup) {
		CMenu setSelectedToMenu = new CMenu("Set selected to...", false);
		popup.add(setSelectedToMenu);
		addSetSelectedMenuItems(setSelectedToMenu);
		super.addToPopup(selection, popup);
		return true;
	}

	@Override
	protected void initiateGUILocal() {
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		JFlatButton fillData = new JFlatButton(new ImageIcon(Main_GUI.class.getResource("gifother/left.gif")));
		fillData.setPreferredSize(new Dimension(27, 21));
		fillData.setToolTipText("Set Selected Rows to value");

		valueTextfield.setRoundDoubles(false);

		fillData.addActionListener(ev-> {
				valueTextfield.forceValidateInput();
				setValue(valueTextfield.getNumber(), false);
		});
		JPanel buttomPanel = new JPanel(new GridBagLayout());

		mainPanel.add(buttomPanel);
		buttomPanel.add(fillData, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		buttomPanel.add(valueTextfield, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
	}

	/**
	 * Accepts a comma as decimal mark ("2,5" gives 2.5) and "mv" in any case as NaN; cancel or
	 * unparsable input returns -1.0. The shown caller passes false for fillSelection.
	 */
	private double setNewValue(Component parent, boolean fillSelection) {
		String val = JOptionPane.showInputDialog(parent, "Choose value (mv = missing):", "0");
		if (val != null) {
			if (fillSelection) {
				dataInfo.triggerGlobalEvent(new DataInfoEvent(dataInfo, (byte) 9, this));
			}
			try {
				if (val.equalsIgnoreCase("mv")) {
					return Double.NaN;
				} else {
					return Double.parseDouble(val.replace(',', '.'));
				}
			} catch (NumberFormatException nfe) {
				JOptionPane.showConfirmDialog(this, "Not a valid number", "Invalid input", JOptionPane.DEFAULT_OPTION,
						JOptionPane.INFORMATION_MESSAGE);
				return -1.0;
			}
		} else {
			return -1.0;
		}
	}

	/**
	 * Writes value and missing flag to every selected row in one batch, then fires a global event;
	 * nothing happens without a selection.
	 */
	private void setValue(double value, boolean missing) {
		BooleanArray selection = getInteractionArray(isObs ? 1 : 2);
		if (selection != null) {
			ic.beginUpdate();
			InnerColumnValue icv = (InnerColumnValue) ic;
			for (int i = 0; i < selection.size() && i < ic.getSize(); i++) {
				if (selection.get(i)) {
					icv.setDoubleLocal(i, value, missing);
				}
			}
			ic.endUpdate();
			dataInfo.triggerGlobalEvent(new DataInfoEvent(dataInfo, (byte) 7, this));
		}
	}

}
