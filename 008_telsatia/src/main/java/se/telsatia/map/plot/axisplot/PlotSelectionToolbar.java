/*
 * Lets the user pick how a plot window selects data: toggle buttons sit in one combo box, and each
 * button's item events are turned into a selection-mode byte sent to the window. The constructor
 * builds the buttons, adds some only for certain window types or licenses, and selects a default.
 * sendGlobalMessage clicks the button for a mode byte. setSelectionTool picks a mode by name or by
 * action-command prefix. After cleanUpChild clears the window reference, the shared setSelection
 * helper stops forwarding button changes.
 */
package se.telsatia.map.plot.axisplot;

import java.awt.event.ItemEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;

import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButtonComboBox;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.FloatWindowContour2D;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * ToolBar window for the plot window to allow for choosing differents
 * selection modes.
 *
 */
public class PlotSelectionToolbar extends CleanUpToolBar implements GlobalMessageInterface {

	/**
	 * Mode codes passed to the window's setSelection and accepted by sendGlobalMessage;
	 * NOSELECTION is sent when a button is deselected, so a window always gets either a mode or
	 * "none".
	 */
	public static final byte NORMSELECTION = 0;
	public static final byte RECTSELECTION = 1;
	public static final byte ELLIPSSELECTION = 2;
	public static final byte VERTICALSELECTION = 3;
	public static final byte HORIZONTALSELECTION = 4;
	public static final byte FRIHANDSELECTION = 5;
	public static final byte LINESELECTION = 6;
	public static final byte SIMILARSELECTION = 7;
	public static final byte NOSELECTION = 8;

	/**
	 * Holds every toggle button added below and is tied to the caller's ButtonGroup, so only one
	 * button is on at a time.
	 */
	private final JFlatToggleButtonComboBox toggleButtonComboBox = new JFlatToggleButtonComboBox();

	private final JFlatToggleButton normSelection = new JFlatToggleButton();
	private final JFlatToggleButton rectSelection = new JFlatToggleButton();
	private final JFlatToggleButton ellipsSelection = new JFlatToggleButton();
	private final JFlatToggleButton verticalSelection = new JFlatToggleButton();
	private final JFlatToggleButton horizontalSelection = new JFlatToggleButton();
	private final JFlatToggleButton frihandSelection = new JFlatToggleButton();
	private final JFlatToggleButton lineSelection = new JFlatToggleButton();
	private final JFlatToggleButton similarSelection = new JFlatToggleButton();

	private AxisPlotRubberband floatPlotWindow;

	/**
	 * Creates a new object.
	 *
	 * @param floatPlotWindow the plot window
	 * @param group           the group
	 */
	public PlotSelectionToolbar(AxisPlotRubberband floatPlotWindow, ButtonGroup group) {
		this.floatPlotWindow = floatPlotWindow;

		normSelection.setToolTipText("Point Selection");
		normSelection.setActionCommand("norm");
		normSelection.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/selection/hand.png")));

		// Item listeners fire both when a button is turned on and when it is turned off;
		// setSelection sends the mode for the first and NOSELECTION for the second.
		normSelection.addItemListener(e -> {
			setSelection(e, NORMSELECTION);
		});

		rectSelection.setToolTipText("Rectangle Selection");
		rectSelection.setActionCommand("rect");
		rectSelection.setIcon(new ImageIcon(Main_GUI.class.getResource("button/selrec.png")));

		rectSelection.addItemListener(e -> {
			setSelection(e, RECTSELECTION);
		});

		ellipsSelection.setIcon(new ImageIcon(Main_GUI.class.getResource("button/selellips.png")));
		ellipsSelection.addItemListener(e -> {
			setSelection(e, ELLIPSSELECTION);
		});
		ellipsSelection.setToolTipText("Elliptical Selection");
		ellipsSelection.setActionCommand("ellipse");

		frihandSelection.setActionCommand("frihand");
		frihandSelection.setToolTipText("Freehand Selection");
		frihandSelection.setIcon(new ImageIcon(Main_GUI.class.getResource("button/frihand.png")));

		frihandSelection.addItemListener(e -> {
			setSelection(e, FRIHANDSELECTION);
		});

		lineSelection.setActionCommand("line");
		lineSelection.setToolTipText("Line Selection");
		lineSelection.setIcon(new ImageIcon(Main_GUI.class.getResource("button/line.gif")));

		lineSelection.addItemListener(e -> {
			setSelection(e, LINESELECTION);
		});

		// The listeners are already attached and the window field is set, so this setSelected
		// already sends FRIHANDSELECTION or NORMSELECTION to the window during construction.
		// Freehand is the default only when the init's data node is an original matrix layer;
		// otherwise point selection is.
		if (floatPlotWindow.getPlotInit() != null
				&& DataTreeManager.isOrigMatrixLayer(floatPlotWindow.getPlotInit().getDataTreeInterface())) {
			frihandSelection.setSelected(true);
		} else {
			normSelection.setSelected(true);
		}

		toggleButtonComboBox.setButtonGroup(group);
		toggleButtonComboBox.addButton(normSelection);
		toggleButtonComboBox.addButton(rectSelection);
		toggleButtonComboBox.addButton(ellipsSelection);
		toggleButtonComboBox.addButton(frihandSelection);
		// The line button is only added to the combo box under a development license, though it is
		// built above in every case.
		if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
			toggleButtonComboBox.addButton(lineSelection);
		}
		// Vertical and horizontal modes exist only for 2D plot windows; sendGlobalMessage checks
		// the same type before clicking these buttons.
		if (this.floatPlotWindow instanceof FloatWindowPlot2D) {

			verticalSelection.setIcon(new ImageIcon(Main_GUI.class.getResource("button/selvertical.png")));

			verticalSelection.addItemListener(e -> {
				setSelection(e, VERTICALSELECTION);
			});
			verticalSelection.setToolTipText("Vertical Selection");
			verticalSelection.setActionCommand("vertical");

			horizontalSelection.setIcon(new ImageIcon(Main_GUI.class.getResource("button/selhorizontal.png")));

			horizontalSelection.addItemListener(e -> {
				setSelection(e, HORIZONTALSELECTION);
			});
			horizontalSelection.setToolTipText("Horizontal Selection");
			horizontalSelection.setActionCommand("horizontal");

			toggleButtonComboBox.addButton(verticalSelection);
			toggleButtonComboBox.addButton(horizontalSelection);

		}

		if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
			if (this.floatPlotWindow instanceof FloatWindowContour2D) {
				similarSelection.setActionCommand("similar");
				similarSelection.setToolTipText("Similar Selection");
				similarSelection.setIcon(new ImageIcon(Main_GUI.class.getResource("button/similar.gif")));

				similarSelection.addItemListener(e -> {
					// Same on/off mapping as setSelection, but written inline.
					this.floatPlotWindow.setSelection(e.getStateChange() == ItemEvent.SELECTED ? SIMILARSELECTION : NOSELECTION);
				});
				toggleButtonComboBox.addButton(similarSelection);
			}
		}

		toggleButtonComboBox.setToolTipText("Selections");
		setBorder(null);
		setFloatable(false);
		addSeparator();
		add(toggleButtonComboBox, null);

	}

	/**
	 * Clicks the matching button, so the mode reaches the window through that button's item
	 * listener. For example, RECTSELECTION turns on the rectangle button and the window gets
	 * RECTSELECTION. An unknown byte only fails the assertion when assertions are enabled. Each
	 * call returns 1.
	 */
	public byte sendGlobalMessage(byte message) {
		switch (message) {
			case PlotSelectionToolbar.NORMSELECTION:
				toggleButtonComboBox.setSelectedButtonAndClick(normSelection);
				break;
			case PlotSelectionToolbar.RECTSELECTION:
				toggleButtonComboBox.setSelectedButtonAndClick(rectSelection);
				break;
			case PlotSelectionToolbar.ELLIPSSELECTION:
				toggleButtonComboBox.setSelectedButtonAndClick(ellipsSelection);
				break;
			case PlotSelectionToolbar.VERTICALSELECTION:
				if (floatPlotWindow instanceof FloatWindowPlot2D) {
					toggleButtonComboBox.setSelectedButtonAndClick(verticalSelection);
				}
				break;
			case PlotSelectionToolbar.HORIZONTALSELECTION:
				if (floatPlotWindow instanceof FloatWindowPlot2D) {
					toggleButtonComboBox.setSelectedButtonAndClick(horizontalSelection);
				}
				break;
			case PlotSelectionToolbar.FRIHANDSELECTION:
				toggleButtonComboBox.setSelectedButtonAndClick(frihandSelection);
				break;
			case PlotSelectionToolbar.LINESELECTION:
				toggleButtonComboBox.setSelectedButtonAndClick(lineSelection);
				break;
			case PlotSelectionToolbar.SIMILARSELECTION:
				if (floatPlotWindow instanceof FloatWindowContour2D) {
					toggleButtonComboBox.setSelectedButtonAndClick(similarSelection);
				}
				break;
			default:
				assert false : "Strange message " + message;
		}
		return 1;
	}

	/**
	 * Sets the selection tool instead of using the button.
	 *
	 * @param sel the selection
	 */
	public void setSelectionTool(String sel) {
		// The five fixed words set the mode on the window directly, without changing which button
		// is selected.
		String frihet = sel.toLowerCase();

		if (frihet.equals("none")) {
			floatPlotWindow.setSelection(NOSELECTION);
		} else if (frihet.equals("normal")) {
			floatPlotWindow.setSelection(NORMSELECTION);
		} else if (frihet.equals("freehand")) {
			floatPlotWindow.setSelection(FRIHANDSELECTION);
		} else if (frihet.equals("ellipse")) {
			floatPlotWindow.setSelection(ELLIPSSELECTION);
		} else if (frihet.equals("rectangle")) {
			floatPlotWindow.setSelection(RECTSELECTION);
		} else {
			// Other words pick the first button whose action command starts with them, so a short
			// prefix may match more than one.
			for (int i = 0; i < toggleButtonComboBox.getButtonCount(); i++) {
				AbstractButton button = toggleButtonComboBox.getButtonAt(i);
				if (button.getActionCommand().toLowerCase().startsWith(frihet)) {
					button.doClick();
					break;
				}
			}
		}
	}

	@Override
	protected void cleanUpChild() {
		// With the reference gone, setSelection ignores later button events.
		floatPlotWindow = null;
	}

	/**
	 * Turns a button's item event into a mode: SELECTED sends selToSet, and any other state change
	 * sends NOSELECTION. Nothing is sent once cleanUpChild has run.
	 */
	private void setSelection(ItemEvent e, byte selToSet) {
		if (floatPlotWindow != null) {

			int state = e.getStateChange();
			if (state == ItemEvent.SELECTED) {
				floatPlotWindow.setSelection(selToSet);
			} else {
				floatPlotWindow.setSelection(NOSELECTION);
			}
		}

	}
}
