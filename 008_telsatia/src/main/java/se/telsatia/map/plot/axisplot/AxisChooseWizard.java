/*
 * Builds a wizard page where the user picks a data range for each plot axis, an optional class to
 * create (layer, color or shape) with its source side and category column, a plot type and a
 * script template. The constructor only lays out the widgets; beginWizard must run next, because
 * most listeners read the shared plotInit. Choices are written straight into plotInit fields
 * (axisPos, createclassby, classColumn, classColumnIndex, scriptInfo) as the combos change.
 * beginWizard calls setWithData, which calls setAxis and then setClasses to rebuild the axis and
 * category combos.
 */
package se.telsatia.map.plot.axisplot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListDataListener;

import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.swing.JComboButtonCell;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;
import se.telsatia.map.plot.plotgenerator.PlotTypePanel;

public class AxisChooseWizard extends WizardPageClass {

	/**
	 * Number of axis combos to show; zero hides the range choice and lets the user pick the class
	 * source side freely.
	 */
	private final int axisCount;
	/**
	 * Index of the first axis shown; axes startAxis to startAxis + axisCount - 1 get a combo each.
	 */
	private final int startAxis;
	
	private final JPanel axisPanel = new JPanel(new GridBagLayout());
	private PlotInit plotInit;
	private String[] axisNames = null;
	
	//Create from class
	private final static String[] names = { "Observation classes", "Variables classes" };
	
	private final JComboBox boxObsOrVar = new JComboBox();
	private final JComboBoxCell boxClassType = new JComboBoxCell();
	private final JComboBox boxClass = new JComboBox();
	
	private PlotTypePanel plotTypePanel = new PlotTypePanel(this);
	
	/**
	 * Plot type the axis combos were last built for; -1 makes sure the first setAxis call always
	 * builds them.
	 */
	private int currentType = -1;
	
	private final JComboBoxCell scriptComboBox = new JComboBoxCell();

	/**
	 * Returned by ScriptManager when the template list is filled, and reused by saveTemplate to
	 * name the settings key.
	 */
	private int maxdefaultindex = 0;
	
	
	public AxisChooseWizard(final AbstractAxisPlotInfo plotInfo, final int axisCount, final int startAxis) {
		super(new BorderLayout());
		JPanel tempPanel = new JPanel(new GridBagLayout());
		this.axisCount = axisCount;
		this.startAxis = startAxis;
		if(axisCount > 0){
			axisPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Data Range"));
		}
		
		//Create from class panel
		JPanel classPanel = new JPanel(new GridBagLayout());
		classPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Create from Class"));
		
		//Listeners
		final ComboBoxChanged comboBoxChanged = new ComboBoxChanged();
		// ComboBoxChanged is shared by this box and boxClass, so a change to either one copies all
		// class fields into plotInit again.
		boxClassType.addItemListener(comboBoxChanged);
		boxClassType.setEnabled(false);
		
		// Each item's number is what getClassBy reads as the class kind: 0 none, 1 layer, 2 color,
		// 3 shape.
		boxClass.addItem(new ComboItem("None", 0, Boolean.TRUE));
		boxClass.addItem(new ComboItem("Layer", 1, Boolean.FALSE));
		boxClass.addItem(new ComboItem("Color", 2, Boolean.TRUE));
		boxClass.addItem(new ComboItem("Shape", 3, Boolean.TRUE));
		boxClass.addItemListener(comboBoxChanged);
		// Runs after comboBoxChanged and only updates enabled states: the source box opens only
		// with no axes and more than one side offered, the category box only with more than one
		// column.
		boxClass.addItemListener(e -> {
			boolean s = boxClass.getSelectedIndex() > 0;
			boxObsOrVar.setEnabled(s && axisCount == 0 && boxObsOrVar.getItemCount() > 1);
			boxClassType.setEnabled(s && boxClassType.getItemCount() > 1);
			updateWizardButtons(false);
		});
		boxClass.setPreferredSize(new Dimension(100,20));
		
		// Switching between observation and variable side refills the category combo from that
		// side's data info.
		boxObsOrVar.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				if (plotInit.filterRoot instanceof AbstractDataNode) {
					setClasses((AbstractDataNode)plotInit.filterRoot);
					updateWizardButtons(false);
				}
			}
		});
		boxObsOrVar.setEnabled(false);
		
		// script box
		JPanel scriptBoxPanel = new JPanel(new GridBagLayout());
		scriptBoxPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Choose template"));
		scriptBoxPanel.add(new JLabel("Template:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		scriptBoxPanel.add(scriptComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 12), 0, 0));
		
		// Without script support the template combo stays disabled and gets no listener, so
		// plotInit.scriptInfo is never set from here.
		if (!plotInfo.supportScript()) {
			scriptComboBox.setEnabled(false);
		} else {
			scriptComboBox.addItemListener(e -> {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						Object item = scriptComboBox.getSelectedItem();
						if (item instanceof AbstractScriptInfo) {
							plotInit.scriptInfo = (AbstractScriptInfo) item;	
						}
					}
			});
		}

		if(axisCount > 0){
			tempPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Select Data Range(s) and Options"));
		} else {
			tempPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Options"));
		}
		
		classPanel.add(new JLabel("Create:"),new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		classPanel.add(boxClass,new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		classPanel.add(new JLabel("From:"),new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 12, 0, 0), 0, 0));
		classPanel.add(boxObsOrVar,new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0,6), 0, 0));
		classPanel.add(new JLabel("Category:"),new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 12, 6, 0), 0, 0));
		classPanel.add(boxClassType,new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		
		tempPanel.add(axisPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		tempPanel.add(classPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		tempPanel.add(plotTypePanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		tempPanel.add(scriptBoxPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The empty label takes all vertical weight so the panels above stay packed at the top.
		tempPanel.add(new JLabel(""), new GridBagConstraints(0, 4, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		this.add(tempPanel,BorderLayout.CENTER);
	}
	
	public void beginWizard(final PlotInit plotInit, String[] axisNames) {
		this.plotInit = plotInit;
		this.axisNames = axisNames;
		// plotInit must be stored before setWithData, since the listeners fired while refilling
		// the combos read the field.
		plotTypePanel.setPlotInit(plotInit);
		setWithData(plotInit);

		String plotname = EvinceScriptCommands.removeSpace(plotInit.plotName);
		// add script info to the list, finds the maxdefaultindex for this type of template
		maxdefaultindex = ScriptManager.addScriptInfoComboBox(scriptComboBox, "plot", plotname, plotInit);

	}

	@Override
	public boolean canNext() {
		// A class kind other than "None" with no category columns to pick from blocks the next
		// step.
		if(boxClass.getSelectedIndex() >= 1 &&
			boxClassType.getItemCount() == 0){
			return false;
		}
		return super.canNext();
	}

	public void saveTemplate() {
		// Writes nothing until a template has been chosen; the value is the chosen script info's
		// text.
		if (plotInit != null && plotInit.plotName != null && plotInit.scriptInfo != null) {
			String plotname = EvinceScriptCommands.removeSpace(plotInit.plotName).toUpperCase();
			String maxindex = String.valueOf(maxdefaultindex);
			String key = "SCRIPT_PLOT_" + plotname + "_DEFAULT_" + maxindex;
			IniManager.setScriptSettings(key, plotInit.scriptInfo.toString());
		}
	}
	
	@Override
	protected void cleanUpChild() {
		// After this only ComboBoxChanged guards against the null plotInit.
		plotTypePanel = null;
		plotInit = null;
	}
	
	public void setWithData(final PlotInit plotInit){
		boxObsOrVar.removeAllItems();
		final int index = plotInit.getPlotIndex();
		// Both sides are offered only when a secondary index is supported, the secondary matrix is
		// tagged as observation/variable and no folding is on; otherwise just the side matching
		// the plot index.
		if(plotInit.supportSecondaryIndex && plotInit.isSecondaryMatrixTagObsVar() && !plotInit.dofold){
			boxObsOrVar.addItem(names[0]);
			boxObsOrVar.addItem(names[1]);
		} else {
			boxObsOrVar.addItem(names[index]);	
		}
		// With axes present the side is locked to match the plot index.
		if (axisCount > 0) {
			boxObsOrVar.setEnabled(false);
			if (plotInit.getPlotIndex() == 0) {
				boxObsOrVar.setSelectedItem(names[0]);
			} else {
				boxObsOrVar.setSelectedItem(names[1]);
			}
		} else {
			boxObsOrVar.setEnabled(boxClass.getSelectedIndex() > 0);
		}
		
		setAxis();
	}
	
	private String getAxisName(final int axis){
		// Names given to beginWizard win when the index is in range; otherwise axes 0 to 2 get X,
		// Y and Z labels and any other index gets "? Axis:".
		if (axisNames != null && axis >= 0 && axis < axisNames.length) {
			return axisNames[axis];
		} else {
			switch (axis) {
			case 0:
				return "X Axis:";
			case 1:
				return "Y Axis:";
			case 2:
				return "Z Axis:";
			}
			return "? Axis:";
		}
	}
	
	private byte getClassBy() {
		byte result = (byte)((ComboItem)boxClass.getSelectedItem()).getType();
		// a layer created from the variables side gets its own type
		if (result == 1 && names[1].equals(boxObsOrVar.getSelectedItem())) {
			result = 4;
		}
		return result;
	}
	
	/**
	 * Read-only list over one matrix: item 0 is the index entry, item 1 a separator marker, and
	 * item n + 2 is row or column n of the matrix. It never notifies listeners, so its contents
	 * are only refreshed when setAxis builds new boxes.
	 */
	private class BoxModel implements ComboBoxModel {

		private final AbstractDataMatrix matrix;
		private String selected = null;
		
		public BoxModel(final AbstractDataMatrix matrix) {
			this.matrix = matrix;
		}
		
		@Override
		public void addListDataListener(ListDataListener l) {
		}

		@Override
		public Object getElementAt(int index) {
			if (index == 0) {
				return SettingsBoxInterface.INDEXSTRING;
			} else if (index == 1) {
				return "%SEPARATOR#";
			}
			index -= 2;
			String result = "N/A";
			// A model matrix always lists rows; otherwise plot type 1 lists columns and 2 lists
			// rows, and any other type shows "N/A".
			if (matrix.isModel()) {
				result = matrix.getRowDescription(index, 0);
			} else {
				final int plottype = plotInit.plotType;
				if (plottype == 1) {
					result = matrix.getColumnDescription(index, 0);
				} else if (plottype == 2) {
					result = matrix.getRowDescription(index, 0);
				}
			}
			return result;
		}

		@Override
		public void removeListDataListener(ListDataListener l) {
		}

		@Override
		public Object getSelectedItem() {
			return selected;
		}

		@Override
		public int getSize() {
			int size = 0;
			if(matrix != null){
				if (matrix.isModel()) {
					size = matrix.getN();
				} else {
					final int plottype = plotInit.plotType;
					if (plottype == 1) {
						size = matrix.getK();
					} else if (plottype == 2) {
						size = matrix.getN();
					}	
				}
			}
			// One extra for the separator when there is data, one more for the index entry; K = 5
			// gives 7 items, an empty or null matrix gives 1, so getElementAt then never reaches
			// the matrix.
			if (size > 0) {
				size++;
			}
			return ++size;
		}

		@Override
		public void setSelectedItem(Object anItem) {
			// Non-string items are ignored, leaving the previous selection.
			if (anItem instanceof String) {
				selected = (String) anItem;
			}
		}
	}
	
	private class AxisComboBox extends JComboButtonCell implements ItemListener {
		
		private final int axis;
		
		public AxisComboBox(final AbstractDataMatrix matrix,final int axis, final int i){
			super(new BoxModel(matrix));
			this.axis = axis;
			// Stored positions are offset by two, so axisPos -2 selects the index entry and 0 the
			// first data entry; the listener is added afterwards, so this first selection writes
			// nothing back.
			setSelectedIndex(i + 2);
			addItemListener(this);
			button.setVisible(false);
		}

		@Override
		public void itemStateChanged(ItemEvent itemEvent) {
			if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
				// Picking the separator jumps to the index entry; that new selection fires again
				// and stores -2.
				if (getSelectedIndex() == 1) {
					setSelectedIndex(0);
				} else {
					// Selecting list item 4, for example, stores axisPos 2, the third row or
					// column.
					plotInit.axisPos[axis] = ((JComboBox)itemEvent.getSource()).getSelectedIndex() - 2;
				}
			}
		}
	}
	
	private void setAxis() {
		// Boxes are rebuilt only on a plot type change, and the category combo is then refreshed
		// as well; the same type skips both.
		if (plotInit.plotType == currentType) {
			return;
		}
		currentType = plotInit.plotType;
		axisPanel.removeAll();
		for (int i = startAxis; i < startAxis + axisCount; ++i) {
			final AxisComboBox box = new AxisComboBox(plotInit.getMatrix(i), i, plotInit.axisPos[i]);
			// Only the last row gets a bottom inset of 6 to close the border.
			int b = i + 1 == startAxis + axisCount ? 6 : 0;
			// Each label and box pair goes on a new row below the previous one.
			axisPanel.add(new JLabel(getAxisName(i)), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, b, 6), 0, 0));
			axisPanel.add(box, new GridBagConstraints(1,GridBagConstraints.RELATIVE,1,1,1.0,0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(6, 6, b, 6), 0, 0));
		}
		axisPanel.validate();
		if (plotInit.filterRoot instanceof AbstractDataNode) {
			setClasses((AbstractDataNode)plotInit.filterRoot);
		}
	}
	
	private class ComboBoxChanged implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent event) {
			if(plotInit != null){
				plotInit.createclassby = getClassBy();
				plotInit.classColumn = (InnerColumnClass) boxClassType.getSelectedItem();
				plotInit.classColumnIndex = boxClassType.getSelectedIndex();
			}
		}
	}
	
	private void setClasses(AbstractDataNode root) {
		// A DataSet ancestor is used when present; the node's case is the fallback, and with
		// neither the category list is left unchanged.
		DataSet dataSet = (DataSet)DataTreeManager.getAncestorNull(root, DataSet.class);
		Case caseNode = root.getCase();

		if (dataSet != null || caseNode != null) {
			final String box = (String) boxObsOrVar.getSelectedItem();

			//Classes
			final Transformations transformations;
			int dataIndex = names[0].equals(box) ? 0 : 1;
			AbstractDataInfo data;
			if (dataSet != null) {
				data = dataSet.getDataInfo(dataIndex);
			} else {
				data = caseNode.getDataInfo(dataIndex);
			}
			// Transformations of group type 10 contribute only their columns of type 4; prediction
			// classes of type 11 follow after a separator when both kinds exist.
			transformations = (Transformations) data.getGroupColumnByType(10);
			// The old selected position is kept and restored only if it still fits the new list.
			final int temp = boxClassType.getSelectedIndex();
			boxClassType.removeAllItems();
			for (int i = 0, l = transformations.getColumnCount(); i < l; ++i) {
				if (transformations.getColumnType(i) == 4) {
					boxClassType.addItem(transformations.getInnerColumn(i));
				}
			}
			final PredictionClasses predClasses = (PredictionClasses) data.getGroupColumnByType(11);
			if(predClasses != null && predClasses.getColumnCount() > 0){
				if(boxClassType.getItemCount() > 0){
					boxClassType.addSeparator();
				}
				for(int i = 0; i < predClasses.getColumnCount(); i++){
					boxClassType.addItem(predClasses.getInnerColumn(i));
				}
			}
			if (temp >= 0 && temp < boxClassType.getItemCount()) {
				boxClassType.setSelectedIndex(temp);
			}
		}
		// A single category stays selected but cannot be changed.
		boolean s = boxClass.getSelectedIndex() > 0;
		boxClassType.setEnabled(s && boxClassType.getItemCount() > 1);
	}
}
