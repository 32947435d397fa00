/*
 * Turns mouse input into selection and zoom for an axis plot. Toolbars are built after
 * construction whenever a plot layout is present. Mouse moves set the cursor for the active tool.
 * A finished rubberband on a left-button release becomes either a change to the selection list or
 * a change to the axis ranges. The tool state lives in panview, zoomType and selectionType
 * together with the inherited rubberband. setSelection and setZooming broadcast the chosen tool
 * through PostGlobalMessage, and SendGlobalMessage routes incoming messages of type 1 to the zoom
 * toolbar and type 2 to the selection toolbar. Subclasses supply leaf collection, coordinate
 * translation and tooltips.
 */
package se.telsatia.map.plot.axisplot;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandEllipse;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandFreehand;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandLine;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandNormal;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandRectangle;

/**
 * 
 * A plot with rubberband and zooming capabilities
 * 
 */
public abstract class AxisPlotRubberband extends AbstractAxisPlot {
	/**
	 * The toolbars are created by init only when plot is non-null. cleanUpChild cleans them up and
	 * sets them to null.
	 */
	protected PlotZoomToolbar zoomToolbar;
	/**
	 * Only built when Evince.touchscreen is set, hence the null checks in getToolbars and
	 * cleanUpChild.
	 */
	protected ActionToolbar actionToolbar;
	protected PlotSelectionToolbar plotSelectionToolbar;

	protected boolean panview = false; // pan view
	protected byte zoomType = -1; // -1: No zoom
	protected byte selectionType = 0; // 0: normal selection, 1, 2, 5, 6:
										// shaped selection, 8: pan

	public AxisPlotRubberband(AbstractPlotBaseWindow mainWindow, PlotInit plotInit, double aX, double aY, double aWidth, double aHeight) {
		super(mainWindow, plotInit, aX, aY, aWidth, aHeight);
		// init relies on the plot field being set by the superclass constructor.
		init();
	}

	public AxisPlotRubberband(RandomInputStream stream, MapProperty globalDefaults) throws IOException {
		super(stream, globalDefaults);
		init();
	}

	@Override
	public void getToolbars(Vector<JToolBar> toolbars) {
		// The inherited toolbars come first, then selection, zoom and, if present, action.
		super.getToolbars(toolbars);
		toolbars.add(plotSelectionToolbar);
		toolbars.add(zoomToolbar);
		if (actionToolbar != null) {
			toolbars.add(actionToolbar);
		}
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		// Besides returning the tooltip, this fires doQuickInteraction for the leaf under the
		// pointer. A null return when no leaf is hit shows no tooltip.
		if (event != null) {
			ZoneLeaf leaf = getLeafAt(event.getPoint());
			if (leaf != null) {
				doQuickInteraction(leaf);
				return getToolTip(leaf);
			}
		}
		return null;
	}

	// Whether the screen position is over the plot area; true by default.
	public boolean isOverPlot(int aX, int aY) {
		return true;
	}

	@Override
	public void mouseExited(MouseEvent event) {
		super.mouseExited(event);
		// A null leaf makes doQuickInteraction send -1 for both indices.
		doQuickInteraction(null);
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		super.mouseMoved(event);
		setCursorBasedOnMouse(event);
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		super.mouseReleased(event);
		// Only an unconsumed left-button release is handled. The rubberband is acted on and
		// cleared only when isReady, and the event is consumed so later handlers skip it.
		if ((SwingUtilities.isLeftMouseButton(event)) && (event.isConsumed() == false)) {
			if (rubberband != null) {
				if (rubberband.isReady()) {
					rubberbandEnded(rubberband, event.getModifiersEx());
					rubberband.clear();
				}
			}
			setCursorBasedOnMouse(event);
			event.consume();
		}
	}

	public void rubberbandEnded(AbstractRubberband aRubber, int aModifier) {
		Rectangle rec = aRubber.getBoundingBox();
		LinkedList<ZoneLeaf> rectL;
		ZoneLeaf leaf;
		int[] pos = new int[3];
		int[] mpos = new int[3];
		double[] plotPos;
		double[] plotMpos;
		int x, y;
		int index;
		Iterator<ZoneLeaf> it;
		boolean inside;
		double t1, t2;
		double h;

		// Both flags are read from extended modifiers, so the masks must be the *_DOWN_MASK
		// constants.
		boolean shift = (aModifier & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK;
		boolean control = (aModifier & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK;

		if (aRubber.getType() == AbstractRubberband.RubberAction.Selection) {
			if (control == false && shift == false) {
				// With neither Ctrl nor Shift, the current list is passed to selectedItems with
				// both flags false before new leaves are gathered.
				selectedItems(selectionList, false, false);
			}
			rectL = this.collectRectangleFromScreen(rec.x, rec.y, rec.width, rec.height, false, aRubber.getRubberType());
			it = rectL.iterator();
			// When true, a leaf counts only if its screen point passes aRubber.isInside; otherwise
			// every leaf collected from the bounding box counts.
			inside = mustBeBoundedInSelection(); // rubberband must be inside to
													// be added
			while (it.hasNext()) {
				leaf = it.next();
				translateToScreenInt(leaf, pos, 0);
				if (inside == false || aRubber.isInside(pos[0], pos[1])) {
					// Ctrl on an already selected leaf removes it only if Shift is also held; Ctrl
					// alone leaves it as is.
					if (control && leaf.isSelected()) {
						if (shift) {
							leaf.setSelected(false);
							selectionList.remove(leaf);
						}
					} else {
						// Unselected visible leaves are added unless Ctrl and Shift are both held.
						if ((control == false || shift == false) && (leaf.isSelected() == false && leaf.isVisible())) {
							if (aRubber.multipleSelection() || selectionList.isEmpty()) {
								selectionList.add(leaf);
							} else {
								// A single-selection rubberband keeps only the leaf nearest the
								// box centre by |dx|+|dy|. For example, a box at 10,20 of size
								// 40×20 has centre 30,30. A kept leaf at 35,30 scores 5, a new one
								// at 28,31 scores 3, so the new one replaces it.
								x = rec.x + rec.width / 2;
								y = rec.y + rec.height / 2;
								translateToScreenInt(selectionList.get(0), mpos, 0);
								t1 = (Math.abs(mpos[0] - x) + Math.abs(mpos[1] - y));
								t2 = (Math.abs(pos[0] - x) + Math.abs(pos[1] - y));
								if (t2 < t1) {
									selectionList.set(0, leaf);
								}
							}
						}
					}
				}
			}
			// The rebuilt list is applied with both flags true, then the plot is repainted with
			// code 2.
			selectedItems(selectionList, true, true);
			repaintPlot((byte) 2);
		} else if (aRubber.getType() == AbstractRubberband.RubberAction.Zoom) {
			if (aRubber instanceof RubberbandNormal) {
				RubberbandNormal temp = (RubberbandNormal) aRubber;
				// The step sign comes from the rubberband's BWidth: -3 when it is zero, 3
				// otherwise.
				h = temp.getBWidth() == 0 ? -3.0 : 3.0;
				plotPos = translateToPlot(rec.x, rec.y, getPlotUnderCoords(rec.x, rec.y));
				ZoomContinues(plotPos[0], plotPos[1], h, getPlotUnderCoords(rec.x, rec.y));
			} else {
				index = getPlotUnderCoords(rec.x, rec.y);
				// The corners used are rec.y + rec.height paired with rec.x, and rec.y paired with
				// rec.x + rec.width, so plotPos and plotMpos become the min and max passed to
				// setMinMax.
				plotPos = translateToPlot(rec.x, rec.y + rec.height, index);
				plotMpos = translateToPlot(rec.x + rec.width, rec.y, index);
				// A box that maps to the same value on either axis (for example a plain click)
				// cannot define a range. It falls back to a stepwise zoom at the point, with -3
				// when no modifier is held and 3 otherwise.
				if (Double.compare(plotPos[0], plotMpos[0]) != 0 && Double.compare(plotPos[1], plotMpos[1]) != 0) {
					getRange(0, 0).setMinMax(plotPos[0], plotMpos[0]);
					getRange(1, 0).setMinMax(plotPos[1], plotMpos[1]);
					// The x range is clamped into its data range, while the y range is only
					// shifted back inside.
					getRange(0, 0).adjust(true);
					getRange(1, 0).adjust(false);
				} else {
					h = shift == false && control == false ? -3.0 : 3.0;
					plotPos = translateToPlot(rec.x, rec.y, index);
					ZoomContinues(plotPos[0], plotPos[1], h, index);
				}
			}
			calculateAndRepaintSetAxis(true, false);
		}
		// Reached for every rubberband type, so any finished drag marks the project changed.
		DataTreeManager dt = getDataTreeManager();
		if (dt != null) {
			dt.setProjectChanged();
		}
	}

	@Override
	public byte SendGlobalMessage(byte aType, byte aMessage) {
		byte res;
		// Type codes match the posts made by setPanview and setZooming (1) and setSelection (2).
		switch (aType) {
		case 1:
			res = zoomToolbar.sendGlobalMessage(aMessage);
			break;
		case 2:
			res = plotSelectionToolbar.sendGlobalMessage(aMessage);
			break;
		default:
			res = super.SendGlobalMessage(aType, aMessage);
			break;
		}
		return res;
	}

	@Override
	public void setPanview(boolean aPan) {
		setPanview(aPan, true);
	}

	/**
	 * With sendGlobal false the state and cursor change but nothing is posted. Pan is announced as
	 * zoom message 5, the same code used for the pan cursor.
	 */
	public void setPanview(boolean aPan, boolean sendGlobal) {
		panview = aPan;
		if (aPan) {
			setCursor(zoomToolbar.getCursor((byte) 5));
			if (sendGlobal) {
				PostGlobalMessage((byte) 1, (byte) 5);
			}
		} else {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	public void setSelection(byte aType) {
		// Code 8 removes the rubberband and returns early, so it is never posted.
		if (aType == 8) {
			selectionType = 8;
			setRubberband(null);
			return;
		}

		if ((aType == 0)) {
			setRubberband(new RubberbandNormal(this, getHandWidth(), AbstractRubberband.RubberAction.Selection));
		} else if ((aType == 1)) {
			setRubberband(new RubberbandRectangle(this, AbstractRubberband.RubberAction.Selection));
		} else if ((aType == 2)) {
			setRubberband(new RubberbandEllipse(this));
		} else if ((aType == 5)) {
			setRubberband(new RubberbandFreehand(this));
		} else if (aType == 6) {
			setRubberband(new RubberbandLine(this));
		}
		// Posting only on a change keeps repeated calls, such as those from setCursorBasedOnMouse,
		// from re-broadcasting. A code outside 0, 1, 2, 5 and 6 keeps the old rubberband but is
		// still stored and posted.
		if (selectionType != aType) {
			selectionType = aType;
			PostGlobalMessage((byte) 2, aType);
		}
	}

	@Override
	public void setSelectionTool(String toolName) {
		plotSelectionToolbar.setSelectionTool(toolName);
	}

	@Override
	public void setZooming(byte aType) {
		zoomType = aType;
		// Only -1 touches the rubberband here; other codes are stored and posted.
		if (aType == -1) {
			setRubberband(null);
		} else {
			PostGlobalMessage((byte) 1, aType);
		}
	}

	/**
	 * Returns the squared distance from pos to the rectangle centre. For example, pos 10,10 and a
	 * rectangle at 0,0 of size 10×10 give 5²+5² = 50.
	 */
	protected double calcDistance(int[] pos, int x, int y, int width, int height) {
		double xPos, yPos;
		xPos = pos[0] - (x + width * 0.5);
		yPos = pos[1] - (y + height * 0.5);
		return xPos * xPos + yPos * yPos;

	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		if (plotSelectionToolbar != null) {
			plotSelectionToolbar.cleanUp();
			plotSelectionToolbar = null;
		}
		if (zoomToolbar != null) {
			zoomToolbar.cleanUp();
			zoomToolbar = null;
		}
		if (actionToolbar != null) {
			actionToolbar.cleanUp();
			actionToolbar = null;
		}
	}

	protected abstract LinkedList<ZoneLeaf> collectRectangleFromScreen(int aX, int aY, int aWidth, int aHeight, boolean full,
			AbstractRubberband.RubberType aType);

	protected void doQuickInteraction(ZoneLeaf leaf) {
		// With no Project_GUI nothing is sent, though both tags are still read.
		int primaryTag = getPrimaryMatrixTag();
		int secondaryTag = getSecondaryMatrixTag();
		Project_GUI gui = plot.getPlot_GUI().getProject_GUI();
		if (gui != null) {
			if (leaf != null) {
				gui.doQuickInteraction(this, primaryTag, leaf.getPrimaryIndex(), secondaryTag, leaf.getSecondaryIndex());
			} else {
				gui.doQuickInteraction(this, primaryTag, -1, secondaryTag, -1);
			}
		}
	}

	protected abstract String getToolTip(ZoneLeaf leaf);

	protected abstract boolean mustBeBoundedInSelection();

	protected double[] translateToPlot(double x, double y) {
		// The plot index is chosen from the same coordinates being translated.
		return translateToPlot(x, y, getPlotUnderCoords(x, y));
	}

	protected abstract double[] translateToPlot(double x, double y, int index);

	protected abstract void translateToScreenInt(ZoneLeaf leaf, int[] pos, int i);

	private void init() {
		if (plot != null) {
			zoomToolbar = new PlotZoomToolbar(this, plot.getButtonGroup());
			if (Evince.touchscreen) {
				actionToolbar = new ActionToolbar(this, plot.getButtonGroup());
			}
			plotSelectionToolbar = new PlotSelectionToolbar(this, plot.getButtonGroup());
		}
	}

	private void setCursorBasedOnMouse(MouseEvent event) {
		// Only change cursor when we pan, zoom or use a shaped selection tool.
		if ((panview || zoomType != -1) || (selectionType != 8 && selectionType != 0)) {
			if (isOverPlot(event.getX(), event.getY())) {
				if (panview) {
					setCursor(zoomToolbar.getCursor((byte) 5));
				} else {
					if (selectionType != 8) {
						// The rubberband is dropped when the pointer leaves the plot, so it is
						// rebuilt lazily here from the stored code.
						if (rubberband == null) {
							setSelection(selectionType);
						}
						setCursor(rubberband.getCursor());
					} else if (zoomType != -1) {
						if (this instanceof FloatWindowPlot2D) {
							if (rubberband == null) {
								setZooming(zoomType);
							}
							setCursor(rubberband.getCursor());
						} else {
							setCursor(zoomToolbar.getCursor(zoomType));
						}
					}
				}
			} else {
				// Leaving the plot area drops the rubberband, and the next move back inside
				// rebuilds it.
				setRubberband(null);
				setCursor(Cursor.getDefaultCursor());
			}
		}
	}

}
