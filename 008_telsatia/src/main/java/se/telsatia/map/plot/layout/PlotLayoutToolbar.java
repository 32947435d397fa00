/*
 * A toolbar that switches a plot layout between layout-editing mode and the creation of new
 * floating items. Each toggle's item listener forwards its new state to baseWindow, through
 * setLayoutEnable or createWindow, and on selection posts a mode code as a global message.
 * sendGlobalMessage goes the other way and selects the button for an incoming code. The toolbar
 * shows a restore-layout button, the layout toggle and a combo box that groups the creation
 * toggles.
 */
package se.telsatia.map.plot.layout;

import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;

import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButtonComboBox;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.statistic.AbstractStatistic;

public class PlotLayoutToolbar extends CleanUpToolBar implements
		GlobalMessageInterface {

	/**
	 * Mode codes posted by the listeners and mapped back to buttons in sendGlobalMessage.
	 */
	private static final byte FLOATWINDOWS = 0;
	private static final byte TEXTBOX = 1;
	private static final byte SHAPERECT = 2;
	private static final byte SHAPEELLIPSE = 3;
	private static final byte SHAPELINE = 4;
	private static final byte LEGEND = 5;
	private static final byte IMAGE = 6;

	private final JFlatToggleButton floatWindows = new JFlatToggleButton();
	private final JFlatToggleButton floatTextBox = new JFlatToggleButton();
	private final JFlatToggleButton floatLegendBox = new JFlatToggleButton();
	private final JFlatToggleButton floatShapeRectTextBox = new JFlatToggleButton();
	private final JFlatToggleButton floatShapeEllipseTextBox = new JFlatToggleButton();
	private final JFlatToggleButton floatShapeLineTextBox = new JFlatToggleButton();
	private final JFlatToggleButton floatImageTextBox = new JFlatToggleButton();
	/**
	 * Set to null by cleanUpChild, after which postGlobalMessage does nothing.
	 */
	private AbstractPlotLayout baseWindow = null;

	public PlotLayoutToolbar(AbstractPlotLayout baseWindow, ButtonGroup group) {

		this.baseWindow = baseWindow;

		floatWindows.setToolTipText("Plot Layout");
		floatWindows.setIcon(new ImageIcon(Main_GUI.class
				.getResource("icons/other/layout.png")));
		floatWindows.addItemListener(e -> setLayoutMode(e));

		floatTextBox.setToolTipText("Text Box");
		floatTextBox.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/textbox.png")));
		// The first byte is the window kind passed to createWindow and the second is the posted
		// mode code; for example, the text box passes kind 0 with code 1.
		floatTextBox.addItemListener(e -> setCreateBoxMode(e, (byte) 0, TEXTBOX));

		floatLegendBox.setToolTipText("Legend");
		floatLegendBox.addItemListener(e -> setCreateBoxMode(e, LEGEND, LEGEND));

		floatShapeRectTextBox.setToolTipText("Rectangle Shape");
		floatShapeRectTextBox.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/rectangle.png")));
		// The rectangle button creates kind 1 and posts code 2; the ellipse and line buttons
		// follow with 2/3 and 3/4.
		floatShapeRectTextBox.addItemListener(e -> setCreateBoxMode(e,
				(byte) 1, SHAPERECT));

		floatShapeEllipseTextBox.setToolTipText("Ellipse Shape");
		floatShapeEllipseTextBox.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/ellipse.png")));
		floatShapeEllipseTextBox.addItemListener(e -> setCreateBoxMode(e,
				(byte) 2, SHAPEELLIPSE));

		floatShapeLineTextBox.setToolTipText("Line Shape");
		floatShapeLineTextBox.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/line.gif")));
		floatShapeLineTextBox.addItemListener(e -> setCreateBoxMode(e,
				(byte) 3, SHAPELINE));
		floatImageTextBox.setToolTipText("Image");
		floatImageTextBox.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/image.png")));
		floatImageTextBox.addItemListener(e -> setCreateBoxMode(e, IMAGE, IMAGE));

		JFlatButton flatButton = new JFlatButton();
		flatButton.setToolTipText("Restore Plot Layout");
		flatButton.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/autolayout.png")));
		// The restore button asks the layout to redo its automatic arrangement.
		flatButton.addActionListener(e -> this.baseWindow.autoLayout());

		JFlatToggleButtonComboBox destroyButtonComboBox = new JFlatToggleButtonComboBox();
		destroyButtonComboBox.setToolTipText("New Plot Field");
		destroyButtonComboBox.setButtonGroup(group);
		// The layout toggle joins the same ButtonGroup that is handed to the creation combo box.
		group.add(floatWindows);

		destroyButtonComboBox.addButton(floatTextBox);
		destroyButtonComboBox.addButton(floatShapeRectTextBox);
		destroyButtonComboBox.addButton(floatShapeEllipseTextBox);
		destroyButtonComboBox.addButton(floatShapeLineTextBox);
		destroyButtonComboBox.addButton(floatImageTextBox);

		JFlatToggleButtonComboBox showButtonComboBox = new JFlatToggleButtonComboBox();
		showButtonComboBox.setToolTipText("Show Statistics");
		showButtonComboBox.setButtonGroup(group);
		final JFlatToggleButton labelButton = new JFlatToggleButton();
		labelButton.setToolTipText("Label");
		showButtonComboBox.addButton(labelButton);
		labelButton.setIcon(AbstractStatistic.statisticsIcon);
		final JFlatToggleButton descButton = new JFlatToggleButton();
		descButton.setToolTipText("Description");
		showButtonComboBox.addButton(descButton);
		descButton.setIcon(AbstractStatistic.statisticsIcon);

		setBorder(null);
		setFloatable(false);
		addSeparator();
		add(flatButton);
		add(floatWindows, null);
		add(destroyButtonComboBox);

	}

	/**
	 * Forwards the code to the layout with message type 3.
	 */
	public void postGlobalMessage(byte i) {
		if (baseWindow != null) {
			baseWindow.PostGlobalMessage((byte) 3, i);
		}
	}

	/**
	 * Selecting a toggle programmatically fires its item listener when the state changes, so this
	 * also calls createWindow or setLayoutEnable and posts the code again. Unknown codes only trip
	 * the assertion when assertions are enabled, and the method returns 1 in every case.
	 */
	public byte sendGlobalMessage(byte i) {

		switch (i) {
		case FLOATWINDOWS:
			floatWindows.setSelected(true);
			break;
		case TEXTBOX:
			floatTextBox.setSelected(true);
			break;
		case LEGEND:
			floatLegendBox.setSelected(true);
			break;
		case SHAPERECT:
			floatShapeRectTextBox.setSelected(true);
			break;
		case SHAPEELLIPSE:
			floatShapeEllipseTextBox.setSelected(true);
			break;
		case SHAPELINE:
			floatShapeLineTextBox.setSelected(true);
			break;
		case IMAGE:
			floatImageTextBox.setSelected(true);
			break;
		default:
			assert false : "Strange message " + i;
			break;
		}
		return 1;
	}

	@Override
	protected void cleanUpChild() {
		baseWindow = null;

	}

	/**
	 * On deselection, -1 is passed to createWindow in place of a window kind.
	 */
	private void setCreateBoxMode(ItemEvent e, byte floatwindow, byte global) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			baseWindow.createWindow(floatwindow);
			postGlobalMessage(global);
		} else
			baseWindow.createWindow((byte) -1);
	}

	private void setLayoutMode(ItemEvent e) {
		// The layout mode follows the toggle state, and only selection posts FLOATWINDOWS.
		baseWindow.setLayoutEnable(e.getStateChange() == ItemEvent.SELECTED);
		if (e.getStateChange() == ItemEvent.SELECTED)
			postGlobalMessage(FLOATWINDOWS);
	}

}
