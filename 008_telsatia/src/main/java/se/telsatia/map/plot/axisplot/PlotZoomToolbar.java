/*
 * Builds a toolbar that lets the user choose a zoom or pan mode for an AxisPlotRubberband plot and
 * passes each choice on to that plot. Each toggle's item listener turns SELECTED into a mode
 * constant and any other state into ZOOMNONE, then calls setZooming or, for pan, setPanview. The
 * zoom toggles sit in a combo box bound to the caller's ButtonGroup. The pan toggle is added to
 * that group directly. Vertical and horizontal zoom are wired and offered only when the plot is a
 * FloatWindowPlot2D. Other code can pick a mode through sendGlobalMessage, and getCursor returns
 * the pointer to show for a mode.
 */
package se.telsatia.map.plot.axisplot;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButtonComboBox;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;

public class PlotZoomToolbar extends CleanUpToolBar implements GlobalMessageInterface {

	/**
	 * Mode codes shared by getCursor, sendGlobalMessage and the setZooming calls; ZOOMNONE is what
	 * a zoom toggle sends when it is deselected.
	 */
	public final static byte	ZOOMNONE			= -1;
	public final static byte	ZOOMAREA			= 0;
	public final static byte	ZOOMIN				= 1;
	public final static byte	ZOOMOUT				= 2;
	public final static byte	ZOOMVERTICAL		= 3;
	public final static byte	ZOOMHORIZONTAL		= 4;
	public final static byte	PANVIEW				= 5;

	/**
	 * Paints the icon at the origin of a 32x32 premultiplied ARGB image, so any part of a larger
	 * icon is clipped. It then makes a custom cursor whose hotspot is the top-left pixel.
	 */
	private static Cursor createCursor(Icon icon, String iconName) {
		final Toolkit tk = Toolkit.getDefaultToolkit();
		final BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB_PRE);
		icon.paintIcon(null, image.getGraphics(), 0, 0);
		return tk.createCustomCursor(image, new Point(0, 0), iconName);
	}

	private final JFlatToggleButtonComboBox		toggleButtonComboBox	= new JFlatToggleButtonComboBox();
	private final JFlatToggleButton				zoomArea				= new JFlatToggleButton();
	private final JFlatToggleButton				zoomIn					= new JFlatToggleButton();
	private final JFlatToggleButton				zoomOut					= new JFlatToggleButton();
	private final JFlatToggleButton				zoomVertical			= new JFlatToggleButton();
	private final JFlatToggleButton				zoomHorizontal			= new JFlatToggleButton();
	private final JFlatToggleButton				panView					= new JFlatToggleButton();
	/**
	 * Not final because cleanUpChild clears it.
	 */
	private AxisPlotRubberband			floatPlotWindow;
	/**
	 * All four cursors are built once in the constructor; the vertical and horizontal modes reuse
	 * zoomareacursor.
	 */
	private final Cursor						zoomareacursor;
	private final Cursor						zoomincursor;
	private final Cursor						zoomoutcursor;
	private final Cursor						panviewcursor;

	/**
	 * Each icon must be set before createCursor reads it back through getIcon, so the order of
	 * steps below matters.
	 */
	public PlotZoomToolbar(AxisPlotRubberband floatPlotWindow, ButtonGroup toggleButtonGroup) {
		super();
		this.floatPlotWindow = floatPlotWindow;

		final JFlatButton zoomFitButton = new JFlatButton();
		zoomFitButton.setToolTipText("Zoom to Fit All");
		zoomFitButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/zoom.png")));
		zoomFitButton.addActionListener((ev) -> {
			// A plain button rather than a toggle, so zoomAll runs without changing the selected
			// mode.
			PlotZoomToolbar.this.floatPlotWindow.zoomAll();
		});

		// zoom area
		zoomArea.setIcon(new ImageIcon(Main_GUI.class.getResource("button/zoomarea.png")));
		zoomArea.addItemListener((ev) -> {
			PlotZoomToolbar.this.zoomArea_itemStateChanged(ev);
		});
		zoomArea.setToolTipText("Zoom Area");
		// zoomarea cursor
		zoomareacursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

		// The vertical and horizontal buttons exist for every plot, but only here do they get
		// icons and listeners.
		if (this.floatPlotWindow instanceof FloatWindowPlot2D) {
			// Vertical zoom
			zoomVertical.setIcon(new ImageIcon(Main_GUI.class.getResource("button/zoomvertical.png")));
			zoomVertical.addItemListener((ev) -> {
				PlotZoomToolbar.this.zoomVertical_itemStateChanged(ev);
			});
			zoomVertical.setToolTipText("Zoom Vertical");

			// Horizontal zoom
			zoomHorizontal.setIcon(new ImageIcon(Main_GUI.class.getResource("button/zoomhorizontal.png")));
			zoomHorizontal.addItemListener((ev) -> {
				PlotZoomToolbar.this.zoomHorizontal_itemStateChanged(ev);
			});
			zoomHorizontal.setToolTipText("Zoom Horizontal");
		}
		// ZOOM IN
		zoomIn.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/zoomin.png")));
		zoomIn.addItemListener((ev) -> {
			PlotZoomToolbar.this.zoomIn_itemStateChanged(ev);
		});
		zoomIn.setToolTipText("Zoom In");

		// zoomin cursor
		zoomincursor = PlotZoomToolbar.createCursor(zoomIn.getIcon(), "Zoomin Icon");

		// ZOOM OUT
		zoomOut.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/zoomout.png")));
		zoomOut.addItemListener((ev) -> {
			PlotZoomToolbar.this.zoomOut_itemStateChanged(ev);
		});
		zoomOut.setToolTipText("Zoom Out");
		// zoomout cursor
		zoomoutcursor = PlotZoomToolbar.createCursor(zoomOut.getIcon(), "Zoomout Icon");

		// PAN VIEW
		panView.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/pan_view.png")));
		panView.addItemListener((ev) -> {
			PlotZoomToolbar.this.panView_itemStateChanged(ev);
		});
		panView.setToolTipText("Pan View");
		panviewcursor = PlotZoomToolbar.createCursor(panView.getIcon(), "Panview Icon");

		// panView is not put in the combo box; it joins the shared group directly below and sits
		// beside the combo box in the toolbar.
		toggleButtonComboBox.setButtonGroup(toggleButtonGroup);
		toggleButtonComboBox.addButton(zoomArea);
		if (this.floatPlotWindow instanceof FloatWindowPlot2D) {
			toggleButtonComboBox.addButton(zoomVertical);
			toggleButtonComboBox.addButton(zoomHorizontal);
		}
		toggleButtonComboBox.addButton(zoomIn);
		toggleButtonComboBox.addButton(zoomOut);
		toggleButtonComboBox.setToolTipText("Zoom");

		toggleButtonGroup.add(panView);

		this.setBorder(null);
		this.setFloatable(false);

		addSeparator();
		add(zoomFitButton, null);
		add(toggleButtonComboBox, null);
		add(panView, null);
	}

	/**
	 * Maps a mode to its cursor: vertical and horizontal share the area crosshair, and any other
	 * code, ZOOMNONE included, gets the default cursor.
	 */
	public Cursor getCursor(byte zoomType) {
		final Cursor cursor;
		switch (zoomType) {
		case ZOOMIN:
			cursor = zoomincursor;
			break;
		case ZOOMOUT:
			cursor = zoomoutcursor;
			break;
		case ZOOMAREA:
		case ZOOMVERTICAL:
		case ZOOMHORIZONTAL:
			cursor = zoomareacursor;
			break;
		case PANVIEW:
			cursor = panviewcursor;
			break;
		default:
			cursor = Cursor.getDefaultCursor();
		}
		return cursor;
	}

	/**
	 * @see se.telsatia.map.main.GlobalMessageInterface#sendGlobalMessage(byte)
	 */
	public byte sendGlobalMessage(byte globalMessage) {

		// The result is 1 for every message, including ones that were ignored.
		byte ret = 1;
		switch (globalMessage) {
		case ZOOMAREA:
			toggleButtonComboBox.setSelectedButtonAndClick(zoomArea);
			break;
		case ZOOMIN:
			toggleButtonComboBox.setSelectedButtonAndClick(zoomIn);
			break;
		case ZOOMOUT:
			toggleButtonComboBox.setSelectedButtonAndClick(zoomOut);
			break;
		case ZOOMVERTICAL:
			// For a plot that is not 2D, this message does nothing, because that button was never
			// added to the combo box.
			if (floatPlotWindow instanceof FloatWindowPlot2D) {
				toggleButtonComboBox.setSelectedButtonAndClick(zoomVertical);
			}
			break;
		case ZOOMHORIZONTAL:
			if (floatPlotWindow instanceof FloatWindowPlot2D) {
				toggleButtonComboBox.setSelectedButtonAndClick(zoomHorizontal);
			}
			break;
		case PANVIEW:
			// Pan has no combo box entry, so the toggle is selected directly.
			panView.setSelected(true);
			break;
		default:
			// Unknown codes fail only when assertions are enabled; otherwise they are ignored.
			assert (false) : "Strange message " + globalMessage;
		}
		return ret;
	}

	@Override
	protected void cleanUpChild() {
		floatPlotWindow = null;
	}

	/**
	 * Selecting pan turns pan mode on, and any other state change turns it off.
	 */
	private final void panView_itemStateChanged(ItemEvent ev) {
		floatPlotWindow.setPanview(ev.getStateChange() == ItemEvent.SELECTED);
	}

	/**
	 * Each zoom handler follows the same rule: SELECTED sends its own mode, and deselection sends
	 * ZOOMNONE.
	 */
	private final void zoomArea_itemStateChanged(ItemEvent ev) {
		floatPlotWindow.setZooming(ev.getStateChange() == ItemEvent.SELECTED ? ZOOMAREA
				: ZOOMNONE);
	}

	private final void zoomHorizontal_itemStateChanged(ItemEvent ev) {
		floatPlotWindow.setZooming(ev.getStateChange() == ItemEvent.SELECTED
				? ZOOMHORIZONTAL
				: ZOOMNONE);
	}

	private final void zoomIn_itemStateChanged(ItemEvent ev) {
		floatPlotWindow.setZooming(ev.getStateChange() == ItemEvent.SELECTED ? ZOOMIN
				: ZOOMNONE);
	}

	private final void zoomOut_itemStateChanged(ItemEvent ev) {
		floatPlotWindow.setZooming(ev.getStateChange() == ItemEvent.SELECTED ? ZOOMOUT
				: ZOOMNONE);
	}

	private final void zoomVertical_itemStateChanged(ItemEvent ev) {
		floatPlotWindow.setZooming(ev.getStateChange() == ItemEvent.SELECTED
				? ZOOMVERTICAL
				: ZOOMNONE);
	}
}
