/*
 * Draws spectra as polylines in a Swing plot window. Each spectrum is a ZoneArray over the bands
 * of one observation of the data matrix, with the band index (or a numeric band description) on x
 * and the matrix value on y. Other views drive it through doInteraction, which fills the main
 * QuickSpectralLayer's zone list from their selection (thinned, optionally averaged), and through
 * doQuickInteraction, which sets one dashed hover spectrum. getMinmax sizes the axes from the
 * listed spectra, and PlotSpectral paints them and hit-tests rubberbands. Mouse handlers drag the
 * band markers of linked contour layers, and selectionArray, indexed by primary index, is saved
 * together with the matrix node.
 */
package se.telsatia.map.plot.axisplot.plot2D.quickspectral;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.color.ContinuousColorInterface;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.tools2d.LineTools;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.data.datasettable.table.AbstractControlTable;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.FloatWindowContour2D;
import se.telsatia.map.plot.axisplot.plot3D.MatrixFuncs;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.FloatWindowContour3D;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescriptionSpectral;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRange;
import se.telsatia.map.plot.axisplot.settings.Lines.LineStyle;
import se.telsatia.map.plot.axisplot.windows.FloatMainWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class FloatWindowQuickSpectral extends FloatWindowPlot2D {
	/**
	 * Two-pixel round-capped stroke used only for the vertical band markers of interaction layers
	 * in PlotSpectral.paint.
	 */
	private final static BasicStroke selStroke = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER,
			10.0f);
	protected boolean isObservation = false;
	/**
	 * Screen coordinates of the lower-left plot corner, refreshed by each paint call and passed to
	 * LineTools as the clip bounds.
	 */
	private final double sMin[] = new double[2];// min range
	/**
	 * Screen coordinates of the upper-right plot corner; because screen y grows downward, sMax[1]
	 * is smaller than sMin[1].
	 */
	private final double sMax[] = new double[2];// max range
	/*
	 * observation matrix
	 */
	private AbstractDataMatrix matrix;
	/**
	 * Contour layers whose band index is shown as a vertical marker. setInteractionLayer rebuilds
	 * this list, and paint removes layers that have been cleaned; null means no markers.
	 */
	private ArrayList<AbstractAxisLayer> interactionLayer = null;
	/**
	 * Marker layer caught by the last mouse press; while it is non-null, dragging moves that
	 * layer's band instead of the rubberband. mouseReleased clears it.
	 */
	private AbstractAxisLayer selectedLayer = null;
	/**
	 * Start from the matrix layer range, then getMinmax overwrites both from the layer; -1 for
	 * both means the y range is computed from the data.
	 */
	private double yAxisMax = -1;
	private double yAxisMin = -1;
	/**
	 * Source of the most recent interaction; getDescColumnFromLastInteraction reads row
	 * descriptions from its data set.
	 */
	private InteractionInterface lastInteraction;
	private ComboBoxDescriptionSpectral descriptionBox;
	/**
	 * Single spectrum under the mouse in another view, painted dashed during the interaction pass
	 * and included in the y range; null when nothing is hovered.
	 */
	private QuickZoneArray quickZoneArray = null;
	/**
	 * Plain ZoneArray subtype that adds nothing; instances of it hold the hover spectrum.
	 */
	private static class QuickZoneArray extends ZoneArray {

		public QuickZoneArray(AbstractAxisLayer _layer, int nref) {
			super(_layer, nref);

		}

	}

	public FloatWindowQuickSpectral(AbstractPlotBaseWindow parent, PlotInit plotInit, double w, double h, double xGap,
			double yGap) {
		super(parent, plotInit, w, h, xGap, yGap);
		// The first matrix of the plot init is the observation matrix that every index lookup
		// below goes through.
		matrix = plotInit.getMatrix(0);
		yAxisMin = matrix.getLayerMinMax()[0];
		yAxisMax = matrix.getLayerMinMax()[1];

		// One selection flag per original index along the primary axis.
		selectionArray = new BooleanArray(getOriginalSize(isRowPrimary()));
		getRange(0, 0).setDoublePrecition(false);
	}

	public FloatWindowQuickSpectral(RandomInputStream in, MapProperty props) throws IOException {
		super(in, props);

		// Resolved by the node name "mat", which must match the key SaveProperty writes; the super
		// call must read its part of the stream first.
		matrix = (AbstractDataMatrix) props.resolveNodeFromName(in, "mat");

		yAxisMin = matrix.getLayerMinMax()[0];
		yAxisMax = matrix.getLayerMinMax()[1];

		// Restores the flags saved under "selArr" by SaveProperty.
		selectionArray = new BooleanArray(props.getPropertyBooleanArray("selArr"));

		getRange(0, 0).setDoublePrecition(false);
	}

	private boolean sourcePixelExplore = false;

	public void setSourcePixelExplore(boolean sourcePixelExplore) {
		this.sourcePixelExplore = sourcePixelExplore;
	}

	/**
	 * Adds a menu item for saving the spectral data
	 */
	@Override
	public boolean addToPopup(Project_GUI pj, DataTreeInterface dti, Point mousePoint, JPopupMenu popup,
			boolean hasPlot) {
		// Item is added before the base class adds its own, so the export entry comes first in the
		// popup.
		CMenuItem copy = new CMenuItem("Save spectral data", true) {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportSpectra();
			}
		};
		copy.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/saveFile.png")));
		popup.add(copy);

		return super.addToPopup(pj, dti, mousePoint, popup, hasPlot);
	}

	public void beginCalculations() {
		matrix.beginCalculations();
	};

	@Override
	public boolean dataInfoEvent(final DataInfoEvent e) {
		// A cleaned window no longer has layers or a matrix, so the event is neither handled nor
		// passed to the base class.
		if (isCleaned()) {
			return false;
		}
		if (e.getType() == 12) {

			// For this event type, the primary index array is rebuilt from the current matrix
			// references before both axes are recomputed.
			updatePrimaryIndexArray((QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0));

			calculateAndRepaintSetAxis(true, true);
		}
		return super.dataInfoEvent(e);
	}

	@Override
	public boolean doInteraction(final InteractionInterface source) {
		// Every method of the window works on main layer 0, which is always built by createLayer
		// as a QuickSpectralLayer.
		QuickSpectralLayer layer = (QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0);
		if (layer == null) {
			return false;
		}
		// Bracketed by endCalculations below; both selection passes run between the two calls.
		layer.beginCalculations();
		// The array is indexed by secondary view index; each set flag becomes one spectrum, mapped
		// first to the original matrix index and then through the matrix reference array to the
		// root index the ZoneArray needs.
		final BooleanArray arr = getInteractionArray(getPrimaryMatrixTag());
		if (arr != null) {
			ArrayList<ZoneArray> foundList = new ArrayList<ZoneArray>();

			boolean[] _arr = arr.getInternalArray();

			for (int i = 0; i < _arr.length; i++) {
				if (_arr[i]) {
					int _nref = this.getOrigIndexSecondary(i);// index in orig
																// Matrix
					if (_nref >= 0) {
						int cref = this.getReferenceIndexSecondary(_nref);// index in
																			// rootmatrix
						foundList.add(new ZoneArray(layer, cref));
					}
				}
			}
			// The zone list is reused when present, so its old content must be cleared before the
			// new spectra go in.
			LeafList selectList = layer.getZoneList();
			if (selectList == null) {
				selectList = new LeafList();
				layer.setZoneList(selectList);
			} else {
				selectList.clear();
			}
			// In average mode the full found list is used once to compute the average spectrum,
			// then emptied, so the thinned spectra added next are drawn on top of the average.
			if (layer.showAverageSpectra()) {
				selectList.addAll(foundList);
				layer.getComboBox((byte) 3).Calculate();
				layer.addAverageSpectra();
				selectList.clear();
			}
			// at most about 50 spectra are drawn
			int jump = Math.max(1, foundList.size() / 50);

			// Example: 230 found spectra give jump 4, so indices 0, 4, ..., 228 are added, which
			// is 58 spectra; 40 found give jump 1 and all are kept.
			for (int i = 0; i < foundList.size(); i += jump) {
				selectList.add(foundList.get(i));
			}

			if (!layer.showAverageSpectra()) {
				layer.getComboBox((byte) 3).Calculate();
			}
			// With nothing listed, the hover spectrum is dropped too, so the y range and paint no
			// longer include it.
			if (selectList.size() == 0) {
				quickZoneArray = null;
			}
		}
		final BooleanArray selectionInteraction = getInteractionArray(this.getSecondaryMatrixTag());
		if (selectionInteraction != null) {
			// Only indices that appear in the layer's primary index array are copied, so selection
			// flags for indices outside it keep their earlier values.
			int[] pArr = layer.getPrimaryIndexArray();// one value for each
														// primary column/row
			for (int j : pArr) {
				selectionArray.set(j, selectionInteraction.get(j));// sets only
																	// visible
																	// indices
			}
		}

		layer.endCalculations();
		// Called last so the marker layers and the description box follow this source.
		setInteractionLayer(source);
		return true;
	}

	@Override
	public void doQuickInteraction(final InteractionInterface source, final int primaryTag1, final int primaryIndex1,
			final int primaryTag2, final int primaryIndex2) {

		QuickSpectralLayer layer = (QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0);

		int interactionInded = -1;
		// Exactly one of the two tag/index pairs is read for each role: tag 1 gives the spectrum
		// index, tag 2 the band index to select; -1 means that role is absent.
		if (primaryTag1 == 1) { // Row matrix should be secondary
			interactionInded = primaryIndex1;
		} else if (primaryTag2 == 1) {
			interactionInded = primaryIndex2;
		}
		int primayIndex = -1;
		if (primaryTag1 == 2) {
			primayIndex = primaryIndex1;
		} else if (primaryTag2 == 2) {
			primayIndex = primaryIndex2;
		}

		// Calls whose source is this window, such as those sent by the protected overload below,
		// end here after the indices are read but before any state changes.
		if (source == this || layer == null) {
			return;
		}

		if (interactionInded >= 0) {
			final int _nref = this.getOrigIndexSecondary(interactionInded);// index
																			// in
																			// orig
																			// Matrix
			if (_nref >= 0) {
				int cref = this.getReferenceIndexSecondary(_nref);// index in
																	// rootmatrix
				quickZoneArray = new QuickZoneArray(layer, cref);
			} else {
				quickZoneArray = null;
			}
		} else {
			quickZoneArray = null;
		}

		if (primayIndex >= 0) {
			// A hovered band replaces the whole selection with that single primary index.
			selectionArray.reset();
			selectionArray.set(primayIndex, true);
		}
		// With no listed spectra, the hover spectrum alone decides the axis ranges, so they are
		// recomputed; otherwise a repaint suffices.
		if (layer.getSpectraSize() == 0) {
			calculateAndRepaintSetAxis(true, true);
		} else {
			repaint();
		}
		setInteractionLayer(source);
	}

	/**
	 * Calculations have ended
	 */
	public void endCalculations() {
		matrix.endCalculations();
	}

	/**
	 * Copies the listed spectra into a new MVmatrix with one row per spectrum and one column per
	 * band, named from the layer descriptions; returns null when the layer lists no spectra.
	 */
	public AbstractDataMatrix getSpectralMatrix() {
		QuickSpectralLayer layer = ((QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0));

		int actualRows = 0;
		Iterator<ZoneArray> iter = layer.getSpectraIterator();
		Description rowDescription = new Description(layer.getSpectraSize());
		rowDescription.addStringColumn("RowDescr");
		// Created lazily from the first spectrum, whose child count sets the column count for
		// every row; this local hides the matrix field.
		AbstractDataMatrix matrix = null;
		while (iter.hasNext()) {
			ZoneArray zoneArray = iter.next();
			int cref = zoneArray.getSecondaryIndex();
			if (layer.showAverageSpectra()) {
				rowDescription.setValue(actualRows, 0, zoneArray.getDescription());
			} else {
				// Row names are 1-based root indices, so the spectrum with root index 0 is named
				// "Spectra 1".
				rowDescription.setValue(actualRows, 0, "Spectra " + (cref + 1));
			}

			if (matrix == null) {
				matrix = new MVmatrix(layer.getSpectraSize(), zoneArray.getNoChildren());
				matrix.setName("Spectral data" + (layer.showAverageSpectra() ? " (average)" : ""));
				Description columnDescription = new Description(zoneArray.getNoChildren());
				columnDescription.addStringColumn("ColDescr");
				for (int i = 0; i < zoneArray.getNoChildren(); i++) {
					String descValue = getDescription(i);
					columnDescription.setValue(i, 0, descValue);
				}
				matrix.setColumnDescription(columnDescription);
			}
			for (int i = 0; i < zoneArray.getNoChildren(); i++) {
				int fi = zoneArray.getPrimaryIndex(i);
				double r = zoneArray.getValue(i, fi, cref, (byte) 1);
				matrix.setValue(actualRows, i, r);
			}
			actualRows++;
		}

		if (matrix != null) {
			matrix.setRowDescription(rowDescription);
		}

		return matrix;

	}

	public void exportSpectra() {

		// Without listed spectra nothing is exported and no dialog is shown.
		AbstractDataMatrix matrix = getSpectralMatrix();
		if (matrix != null) {
			AbstractExportInfo.ExportDataNow(matrix.createTableModel(true), false);
		}

	}

	@Override
	public void finishInteraction() {
		calculateAndRepaintSetAxis(true, true);
	}

	/**
	 * Resolves the data set of the last interaction source: a plot window or axis plot gives the
	 * data set of its plot, and a control table gives the data set of its table. Any other source,
	 * or a table without a data set table, yields null.
	 */
	public Description getDescColumnFromLastInteraction(int columnIndex) {
		Description desc = null;
		if (lastInteraction != null) {
			DataSet dataSet = null;
			AbstractAxisPlot plot = null;
			if (lastInteraction instanceof AbstractPlotBaseWindow) {
				plot = ((AbstractPlotBaseWindow) lastInteraction).getAxisPlot();
			} else if (lastInteraction instanceof AbstractAxisPlot) {
				plot = (AbstractAxisPlot) lastInteraction;
			} else if (lastInteraction instanceof AbstractControlTable) {
				DataSetTable dataSetTable = ((AbstractControlTable) lastInteraction).getDataSetTable();
				if (dataSetTable == null) {
					return null;
				}
				dataSet = dataSetTable.getDataSet();
			}
			if (plot != null) {
				dataSet = plot.getDataSet();
			}
			if (dataSet != null) {
				desc = dataSet.getDescription(columnIndex);
			}
		}
		return desc;

	}

	@Override
	public int getHandWidth() {
		return 3;
	}

	public LineStyle getLineStyle() {
		return ((QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0)).getDrawLineStyle();
	}

	@Override
	public void calculateAxisTicks(int axisType, boolean forceUpdate, boolean doRepaint) {

		// Ticks are built first, then every pinned average spectrum recomputes its values so it
		// matches the new axes.
		super.calculateAxisTicks(axisType, forceUpdate, doRepaint);

		QuickSpectralLayer qslayer = ((QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0));

		if (qslayer != null) {
			List<QuickSpectralLayer.AverageSpectra> pinnedList = qslayer.getPinnedList();
			for (QuickSpectralLayer.AverageSpectra spectra : pinnedList) {
				spectra.update();
			}
		}
	}

	/**
	 * Returns maximum and minimum coordinate values (for a column or row)
	 */
	@Override
	public double[] getMinmax(int axisType, int layerIndex) {
		double[] minmax = new double[2];
		final QuickSpectralLayer qm = (QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0);
		if (qm == null) {
			return minmax;
		}

		// Primary x axis: the range spans the indices of the primary index array, e.g. 120 bands
		// give 0..119.
		if (axisType == 0) { // Primary axis

			int[] pArr = qm.getPrimaryIndexArray();// one value for each primary
													// column/row
			if (pArr != null) {

				// A primary index array whose length differs from the matrix column count is left
				// over from an earlier matrix and is rebuilt before use.
				if (pArr.length != matrix.getK()) {
					updatePrimaryIndexArray(qm);
					pArr = qm.getPrimaryIndexArray();
				}

				int si = 0;
				int ei = pArr.length - 1;

				minmax[0] = si;
				minmax[1] = ei;

				// This sets useEquidistantOnX, which mouseDragged, getLayerAt, preparePaint and
				// PlotSpectral all read, so the x range must be computed before they run. When the
				// descriptions are ordered numbers, the range becomes their first and last values,
				// e.g. 400..1000 instead of 0..119.
				if (sourcePixelExplore) {
					if (ei > 0) {
						useEquidistantOnX = isDescriptionConsequtiveNumbers();
						if (useEquidistantOnX) {
							minmax[0] = NiceDataFormat.toNumber(qm.getDescription(0));
							minmax[1] = NiceDataFormat.toNumber(qm.getDescription(ei));
						}
					}
				}
			}

		} else if (axisType == 1) {

			// Y axis: min and max stay 0 when no point is found, so an empty plot gets the range
			// 0..0.
			double min = 0, max = 0;
			boolean firstHit = true;

			qm.beginCalculations();
			Iterator<ZoneArray> iter = qm.getSpectraIterator();
			yAxisMin = qm.getYAxisMin();
			yAxisMax = qm.getYAxisMax();
			// The layer's fixed range is used unless both bounds are -1 or the layer forces
			// dynamic scaling; only then are all spectra scanned.
			if ((yAxisMin == -1 && yAxisMax == -1) || qm.forceDynamicX()) {// y
																			// axis
																			// min
																			// max
																			// values
																			// (for
																			// one
																			// sub
																			// range)
																			// (syntax
																			// :ymin
																			// ymax)

				boolean interactionDraw = false;
				// Walks every listed spectrum and, after the iterator is spent, the hover spectrum
				// once if the layer shows it; interactionDraw stops it from being taken a second
				// time.
				while (true) {
					ZoneArray zoneArray = null;
					if (iter.hasNext()) {
						zoneArray = iter.next();
					} else {
						if (qm.showInteractionSpectra() && !interactionDraw && quickZoneArray != null) {
							zoneArray = quickZoneArray;
							interactionDraw = true;
						} else {
							break;
						}
					}
					if (zoneArray != null) {
						int cref = zoneArray.getSecondaryIndex();
						int noChildren = zoneArray.getNoChildren();
						for (int i = 0; i < noChildren; i++) {
							int fi = zoneArray.getPrimaryIndex(i);

							double r = 0;
							// Average spectra hold their own values, so they are read from the
							// zone; other spectra read the matrix through getRangeValue, and
							// missing cells are skipped so they do not widen the range.
							if (qm.showAverageSpectra()) {
								r = zoneArray.getValue(i, fi, cref, (byte) 1);
							} else {
								if (isMissing((byte) 1, fi, cref)) {
									continue;
								}
								r = getRangeValue((byte) 1, fi, cref);
							}

							// The first value found seeds both bounds, so the range does not
							// depend on the initial 0.
							if (firstHit) {
								firstHit = false;
								min = max = r;
							}

							if (r < min) {
								min = r;
							}
							if (r > max) {
								max = r;
							}
						}
					}
				}
				// Both branches end the calculation bracket opened above.
				qm.endCalculations();
				minmax[0] = min;
				minmax[1] = max;

			} else {
				qm.endCalculations();
				minmax[0] = yAxisMin;
				minmax[1] = yAxisMax;
			}
		}
		return minmax;
	}

	/**
	 * With showRowVector 1 this is the matrix value at the original primary index and the original
	 * secondary index of coord; otherwise it is the 1-based original primary index, e.g. original
	 * index 4 returns 5.
	 */
	public final double getRangeValue(byte showRowVector, int primaryIndex, int coord) {
		int oi = this.getOrigIndexPrimary(primaryIndex);
		if (showRowVector == 1) {
			return getCoord(oi, getOrigIndexSecondary(coord));
		}
		return oi + 1;
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		// Row descriptions come from the data set behind the last interaction and may be null.
		Description desc = getDescColumnFromLastInteraction(1);// 1 is row

		// Check if it is is layer name
		AbstractAxisLayer layer = getLayerAt(event.getX());// check if we are
															// close to some
															// other layer
		if (layer != null) {

			ComboBoxRange cbr = ((ComboBoxRange) layer.getSettingsBoxMap().get((byte) 9));
			StringBuilder sb = new StringBuilder();

			sb.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
			sb.append("<tr><th colspan=\"2\">").append(layer.getAxisPlot().getPlotLayout().toString()).append("</th></tr>");

			// Column descriptions first
			if (desc != null) {
				ZoneLeaf selectedLeaf = this.getLeafAt(event.getPoint());
				if (selectedLeaf instanceof ZoneArray) {
					int fi = ((ZoneArray) selectedLeaf).getFirstTagged();
					// The leaf value read with flag 0, minus one, is used as a row index; it is
					// bounds-checked against the index array before use.
					int _obsIndex = (int) ((ZoneArray) selectedLeaf).getValue(fi, (byte) 0) - 1;
					for (int p = 0; p < desc.getColumnCount(); p++) {
						InnerColumnString icd = desc.getInnerColumn(p);
						String title = icd + ":&nbsp;";
						sb.append(title).append("<td>");

						// For a fold matrix, the row index goes through the column reference array
						// of the matrix it folds; otherwise through the plot layer's primary index
						// array.
						if (cbr.getMatrix() instanceof FoldMatrix) {
							AbstractDataMatrix m = ((FoldMatrix) cbr.getMatrix()).getReferencedMatrix();
							if (m != null) {
								int[] pArr = m.getKref();
								if (pArr != null && _obsIndex >= 0 && _obsIndex < pArr.length) {
									sb.append(icd.getValueLocal(pArr[_obsIndex]));
								}
							}
						} else {
							int[] pArr = layer.getPrimaryIndexArray();
							if (_obsIndex >= 0 && _obsIndex < pArr.length) {
								sb.append(icd.getValueLocal(pArr[_obsIndex]));
							}
						}

						sb.append("</td></tr>");
					}
				}
			}

			sb.append("<tr><td>").append("Range:").append("</td>");
			sb.append("<td>").append(layer).append("</td></tr>");
			sb.append("<tr><td>").append("Band:").append("</td>");
			// The band is shown 1-based, e.g. data index 9 is shown as band 10.
			sb.append("<td>").append(cbr.getDataIndex() + 1).append("</td></tr>");
			sb.append("</table></html>");
			return sb.toString();
		} else if (desc != null) {
			ZoneLeaf selectedLeaf = this.getLeafAt(event.getPoint());
			if (selectedLeaf != null) {
				// Hovering a spectrum also sends a quick interaction, so other views follow the
				// mouse while the tooltip is built.
				doQuickInteraction(selectedLeaf);
				return getToolTip(selectedLeaf, desc);
			}
		}
		return super.getToolTipText(event);
	}

	@Override
	public byte getTreeType() {
		return 14;
	}

	/**
	 * Is point missing?
	 * 
	 * @param showRowVector
	 *            1 when the value is read from the matrix
	 * @param primaryIndex
	 *            Primary index
	 * @param coord
	 *            Secondary index
	 */
	public final boolean isMissing(byte showRowVector, int primaryIndex, int coord) {
		// With showRowVector other than 1 the plotted value is the index itself, which is never
		// missing.
		int oi = this.getOrigIndexPrimary(primaryIndex);
		if (showRowVector == 1) {
			return isMissing(oi, getOrigIndexSecondary(coord));
		}
		return false;

	}

	/**
	 * Listener for dragging
	 */
	@Override
	public void mouseDragged(final MouseEvent mouseEvent) {
		// Without a marker caught at press time, dragging behaves as in the base plot.
		if (selectedLayer == null) {
			super.mouseDragged(mouseEvent);
			return;
		}

		// Dragging a marker must not also draw a selection rubberband; mouseReleased turns it back
		// on.
		if (rubberband != null) { // Dont draw rubberband if we drag a layername
			rubberband.setActive(false);
		}

		ComboBoxRange cbr = ((ComboBoxRange) selectedLayer.getSettingsBoxMap().get((byte) 9));
		double[] posY = plotGround.translateToPlot(mouseEvent.getX(), 0, 0);
		// Left of the axis origin, or when the band under the mouse is already the layer's band,
		// nothing changes and the base handler runs instead.
		if (posY[0] < 0 || cbr.getDataIndex() == posY[0]) {
			super.mouseDragged(mouseEvent);
			return;
		}
		// With numeric descriptions on x, the x value is mapped back to the first band whose
		// description is not below it; otherwise the x value truncated to an int is the band
		// index.
		if (useEquidistantOnX) {
			cbr.updateIndexFromQuickSpectral(getClosestDescriptionIndex(posY[0]));
		} else {
			cbr.updateIndexFromQuickSpectral((int) posY[0]);
		}

		repaint();

	}

	@Override
	public void mouseMoved(MouseEvent mouseEvent) {

		// The resize cursor shows that a marker under the mouse can be dragged sideways.
		if (getLayerAt(mouseEvent.getX()) != null) {// check if we are close to
													// some other layer
			setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
		} else {
			super.mouseMoved(mouseEvent);
		}

	}

	/**
	 * Listener for mouse press, remembers the layer marker under the mouse
	 */
	@Override
	public void mousePressed(MouseEvent mouseEvent) {
		super.mousePressed(mouseEvent);

		// Recorded after the base handler, so mouseDragged knows whether a marker or the
		// rubberband is being dragged.
		selectedLayer = getLayerAt(mouseEvent.getX());

	}

	@Override
	public void mouseReleased(MouseEvent mouseEvent) {

		if (!mouseEvent.isConsumed()) {
			if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
				// A left-button release ends the rubberband selection here, using the extended
				// modifier mask that rubberbandEnded tests.
				if (rubberband != null && !mouseEvent.isConsumed()) {
					rubberbandEnded(rubberband, mouseEvent.getModifiersEx(), mouseEvent);
					rubberband.clear();
					mouseEvent.consume();
				}
			}
			if (selectedLayer != null) {
				// Both the plot that owns the marker layer and this window repaint with flag 7
				// once the drag ends.
				selectedLayer.getAxisPlot().contentPaint((byte) 7);// Just
																	// to
																	// clean
																	// plot
																	// from
																	// old
																	// selected
																	// layer
				selectedLayer = null;
				contentPaint((byte) 7);
			}

			super.mouseReleased(mouseEvent);
		}
		// Always re-enabled, including when the event was already consumed, because mouseDragged
		// may have disabled it.
		if (rubberband != null) {
			rubberband.setActive(true);
		}

	}

	@Override
	public void nodeReplaced(DataTreeEvent object) {
		super.nodeReplaced(object);
		// The replacement node becomes the observation matrix, and the index array is rebuilt only
		// when a layer exists.
		matrix = (AbstractDataMatrix) object.getReplaceDataTreeInterface();
		if (plotAxisLayerPanel.getMainLayerCount() > 0) {
			updatePrimaryIndexArray((QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0));
		}

	}

	public void rubberbandEnded(final AbstractRubberband rubberb, final int modifiers, final MouseEvent mouseEvt) {

		// Zoom rubberbands are handled by the base class; every other type selects points.
		if (rubberb.getType() == AbstractRubberband.RubberAction.Zoom) {
			super.rubberbandEnded(rubberb, modifiers);
			return;
		}

		Rectangle r = rubberb.getBoundingBox();
		boolean shiftDown = (modifiers & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK;
		boolean ctrlDown = (modifiers & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK;
		// A plain drag starts a new selection, so the old one is cleared first; with ctrl or shift
		// the new points extend or trim it.
		if (!ctrlDown && !shiftDown) {
			selectedItems(selectionList, false, false);// needed for tapping out
														// rubberband
		}
		// Only zones with at least one tagged point come back, and collectRectangleFromData leaves
		// their hit points tagged.
		LinkedList<ZoneLeaf> listZoneObj = collectRectangleFromScreen(r.x, r.y, r.width, r.height, false,
				rubberb.getRubberType());

		Iterator<?> iter = listZoneObj.iterator();
		int tmpXY[] = new int[2];
		while (iter.hasNext()) {

			final ZoneArray zoneArray = (ZoneArray) iter.next();
			int cref = zoneArray.getSecondaryIndex();
			boolean firstHit = false; // This variable is set of zonearray is
										// changed
			for (int i = zoneArray.getFirstTagged(); i >= 0; i = zoneArray.getNextTagged(i)) {
				int fi = zoneArray.getPrimaryIndex(i);
				plotGround.translateToScreenInt(tmpXY, (i + 1.0), zoneArray.getValue(i, fi, cref, (byte) 1), 0);

				// mustBeBoundedInSelection is false here, so every tagged point counts, including
				// those tagged for being near the click rather than inside the box.
				if (!mustBeBoundedInSelection() || rubberb.isInside(tmpXY[0], tmpXY[1])) {
					// Ctrl on a selected point keeps it, and ctrl+shift removes it; without ctrl
					// the point is added, and ctrl+shift never adds.
					if (ctrlDown && (selectionArray.get(fi))) {// point in
																// selection
						if (shiftDown) {
							selectionArray.set(fi, false);
						}
					} else if (!ctrlDown || !shiftDown) { // Don't add if we
															// press shift and
															// ctrl
						// Special that can be hidden
						if (zoneArray.isVisible(i)) {
							selectionArray.set(fi);
							// A zone joins the selection list once, at its first added point, even
							// when several of its points are hit.
							if (!firstHit && !selectionList.contains(zoneArray)) {
								selectionList.add(zoneArray);
							}
							firstHit = true;
						}
					}
				}
			}
		}
		// Marks the listed zones and broadcasts the new selection to the project.
		selectedItems(selectionList, true, true);

		repaintPlot((byte) 2);
	}

	@Override
	public void SaveProperty(RandomOutputStream out) throws IOException {
		// The keys "mat" and "selArr" must match those read by the stream constructor, and in the
		// same order after the super part.
		super.SaveProperty(out);
		out.writePropertyNode("mat", matrix);
		out.writePropertyBooleanArray("selArr", selectionArray.getInternalArray());

	}

	@Override
	public void selectedItems(AbstractAxisPlot.SelectionList list, boolean isSelected, boolean showRectangle) {

		// Every zone in the list gets the new state; when deselecting, all primary flags are
		// cleared and the list emptied as well.
		Iterator<?> iter = list.iterator();
		while (iter.hasNext()) {
			final ZoneArray zoneArray = (ZoneArray) iter.next();
			zoneArray.setSelected(isSelected);
		}
		if (!isSelected) {
			for (int i = 0; i < selectionArray.size(); i++) {
				selectionArray.set(i, false);
			}
			list.clear();
		}

		// Other views are told only when a rectangle is to be shown and the plot has
		// interactivity.
		if (showRectangle && selectionList != null && plot.hasInteractivity()) {// now
																					// we
																					// should
																					// send
																					// with
																					// selection
																					// list

			plot.getPlot_GUI().getProject_GUI().doInteraction(this);

		}
	};

	@Override
	public void selectNnearest(final int x, final int y) {

	}

	public void setCursorBasedOnMouse(MouseEvent e) {}

	public void setDescriptionBox(final ComboBoxDescriptionSpectral descBox) {
		this.descriptionBox = descBox;
	}

	@Override
	public void setInteractionFlag(final byte isObservations) {}

	@Override
	public void translateToScreenInt(int tmpXY[], ZoneLeaf zoneLeaf) {
		// get first
		int cref = zoneLeaf.getSecondaryIndex();
		ZoneArray zoneArray = (ZoneArray) zoneLeaf;
		int i = zoneArray.getFirstTagged();
		if (i >= 0) {
			int fi = zoneArray.getPrimaryIndex(i);
			plotGround.translateToScreenInt(tmpXY, (i + 1.0), zoneArray.getValue(i, fi, cref, (byte) 1), 0);
		}
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		matrix = null;
	}

	@Override
	protected AbstractAxisLayer createLayer(final PlotInit plotInit, final int i) {
		// The primary index array is set right away because getMinmax and paint read it from the
		// first call.
		AbstractAxisLayer layer = new QuickSpectralLayer(plotInit, this, null, null, i);
		updatePrimaryIndexArray((QuickSpectralLayer) layer);
		return layer;
	}

	@Override
	protected PlotGrid createPlotGround() {
		// Size and position are set later by the base layout; the background is white.
		return new PlotSpectral(0, 0, Color.WHITE);
	}

	@Override
	protected void doQuickInteraction(ZoneLeaf selectedLeaf) {
		// A null leaf clears the hover spectrum and sends nothing to other views.
		if (selectedLeaf == null) {
			quickZoneArray = null;
			return;
		}

		final ZoneArray zoneArray = (ZoneArray) selectedLeaf;
		int tag = zoneArray.getFirstTagged();

		// The spectrum index is sent with the primary matrix tag and the band of its first tagged
		// point with the secondary tag; doQuickInteraction on the receiving side sorts the pairs
		// by tag value.
		int primaryTag1 = this.getPrimaryMatrixTag();// 1 = Row, 2 Col
		int primaryIndex1 = zoneArray.getSecondaryIndex();// maps to row
		int primaryTag2 = this.getSecondaryMatrixTag();
		int primaryIndex2 = zoneArray.getPrimaryIndex(tag);
		plot.getPlot_GUI().getProject_GUI().doQuickInteraction(this, primaryTag1, primaryIndex1, primaryTag2, primaryIndex2);

	}

	@Override
	protected float getBlackBorderSize() {
		return 1.5f;
	}

	protected String getDescription(int index) {
		return ((QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0)).getDescription(index);
	}

	protected int getDescriptionCount() {
		return ((QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0)).getDescriptionCount();
	}

	private boolean useEquidistantOnX = false;

	/**
	 * True when more than 90% of the descriptions are numbers at or above the largest value seen
	 * before them, with any non-number giving false at once. Example: 400, 410, 405, 420 give 3
	 * hits of 4 (0.75), so false; 20 values with 19 hits give 0.95, so true.
	 */
	private boolean isDescriptionConsequtiveNumbers() {
		QuickSpectralLayer qLayer = (QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0);
		int descCount = qLayer.getDescriptionCount();
		int numberHit = 0;
		double lastValue = Double.MIN_VALUE;
		for (int i = 0; i < descCount; i++) {

			String desc = qLayer.getDescription(i);
			boolean isNum = NiceDataFormat.isNumber(desc);
			// Verify that we can convert to number
			if (!isNum) {
				return false;
			}

			double num = NiceDataFormat.toNumber(desc);
			if (num >= lastValue) {
				numberHit++;
			}
			lastValue = Math.max(num, lastValue);
		}

		// The comparison is strict, so exactly 90% (18 of 20) is false.
		return numberHit / (double) descCount > 0.9;
	}

	/**
	 * Returns the first band whose numeric description is at or above xPos, or the last band when
	 * none is. Example: descriptions 400, 410, 420 with xPos 405 give 1; xPos 430 gives 2.
	 */
	private int getClosestDescriptionIndex(double xPos) {
		QuickSpectralLayer qLayer = (QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0);
		int descCount = qLayer.getDescriptionCount();

		for (int i = 0; i < descCount; i++) {
			String desc = qLayer.getDescription(i);
			double num = NiceDataFormat.toNumber(desc);
			if (xPos <= num) {
				return i;
			}
		}
		return descCount - 1;
	}

	@Override
	protected String getToolTip(ZoneLeaf selectedLeaf) {
		return getToolTip(selectedLeaf, null);
	}

	/**
	 * Builds an HTML table with optional row description values, the layer comment,
	 * product-specific position rows, the 1-based band and the y value of the first tagged point;
	 * returns null for leaves that are not ZoneArrays.
	 */
	protected String getToolTip(ZoneLeaf selectedLeaf, Description desc) {

		String toolTip = null;
		if (selectedLeaf instanceof ZoneArray) {

			ZoneArray zoneArray = (ZoneArray) selectedLeaf;
			int tag = zoneArray.getFirstTagged();

			StringBuilder sb = new StringBuilder();
			int _obsIndex = (int) zoneArray.getValue(tag, (byte) 0) - 1;

			sb.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
			QuickSpectralLayer qLayer = ((QuickSpectralLayer) zoneArray.getLayer());
			sb.append("<tr><th colspan=\"2\">").append(qLayer).append("</th></tr>");

			// Column descriptions first

			if (desc != null) {
				for (int p = 0; p < desc.getColumnCount(); p++) {
					InnerColumnString icd = desc.getInnerColumn(p);
					// In one product edition the first description column is labeled as a
					// wavelength instead of by its own name.
					if (p == 0 && UpdateHelper.Product.isRunningProductBreeze()) {
						sb.append("Wavelength:&nbsp;").append("<td>");
					} else {
						sb.append(icd + ":&nbsp;").append("<td>");
					}
					int[] pArr = qLayer.getPrimaryIndexArray();

					if (_obsIndex >= 0 && _obsIndex < pArr.length) {
						sb.append(icd.getValueLocal(pArr[_obsIndex]));
					}

					sb.append("</td></tr>");
				}
			}

			String comment = qLayer.getComment(zoneArray, "<br>");
			if (comment != null) {
				sb.append("<tr>").append("<td ").append("colspan=\"2\"").append(">").append(comment).append("</td></tr>");
			}

			int cref = zoneArray.getSecondaryIndex();
			int primaryMatrixTag = this.getPrimaryMatrixTag();
			// The quick description column depends on which matrix side is primary: column 0 when
			// the primary tag is 1, otherwise column 1.
			byte quickDescCol = 1;
			if (primaryMatrixTag == 1) {
				quickDescCol = 0;
			}
			String quickDescContent = qLayer.getDescription(0, quickDescCol, cref);
			int xPos = -1;
			int yPos = -1;
			if (quickDescContent != null && quickDescContent.length() > 0) {
				// A description such as "[12][34]" becomes "12]34]" and splits into "12" and "34"
				// (trailing empties are dropped), giving yPos 12 and xPos 34; any other shape
				// leaves both at -1.
				String[] spl = quickDescContent.replace("[", "").split("[\\]]");
				if (spl.length == 2) {
					try {
						yPos = Integer.parseInt(spl[0]);
						xPos = Integer.parseInt(spl[1]);
					} catch (Exception ce) {
						// Not a number we return default
					}
				}
			}
			if (UpdateHelper.Product.isRunningProductEvince()) {
				if (yPos != -1 && xPos != -1) {
					sb.append("<tr><td>").append("Spectr:").append("</td><td>").append("X:" + xPos + " Y:" + yPos).append("</td></tr>");

				} else {
					sb.append("<tr><td>").append("Spectr:").append("</td><td>").append(quickDescContent).append("</td></tr>");
				}
			}
			sb.append("<tr><td>").append("Band:").append("</td><td>").append(NiceDataFormat.toString(zoneArray.getPrimaryIndex(tag) + 1)).append("</td></tr>");
			if (UpdateHelper.Product.isRunningProductEvince()) {
				sb.append("<tr><td>").append("X:").append("</td><td>").append(NiceDataFormat.toString(zoneArray.getValue(tag, (byte) 0))).append("</td></tr>");
			}
			sb.append("<tr><td>").append("Y:").append("</td><td>").append(NiceDataFormat.toString(zoneArray.getValue(tag, (byte) 1))).append("</td></tr>");

			sb.append("</table></html>");

			toolTip = sb.toString();

			return toolTip;
		}
		return null;
	}

	@Override
	protected float getWhiteBorderSize() {
		return 0;
	}

	@Override
	protected boolean hasInteractionContent() {

		return true;
	}

	@Override
	protected boolean hasZoneArray() {
		return true;
	}

	@Override
	protected boolean mustBeBoundedInSelection() {
		return false;
	}

	@Override
	protected void preparePaint(Graphics2D g2, double preTextRelative) {
		super.preparePaint(g2, preTextRelative);

		// Rewrites the x tick labels with band descriptions and shrinks the label scale so they
		// fit; it needs useEquidistantOnX already set by getMinmax.
		int descriptions = getDescriptionCount();
		int lastPos = -1;
		Double borderRight = getXmax();

		double maxXAxisWidth = 0;// text width
		FontMetrics fm = g2.getFontMetrics();

		List<TickInfo> tickList = getRange(0, 0).getTickList();

		// The tick list is shared with the axis range, so it is locked while labels are rewritten
		// and ticks removed.
		synchronized (tickList) {
			Iterator<TickInfo> iter = tickList.iterator();
			while (iter.hasNext()) {
				TickInfo ti = iter.next();

				// Numeric descriptions already are the x values, so those labels are only measured
				// and kept as they are.
				if (useEquidistantOnX) {
					double sw = fm.stringWidth(ti.text);
					if (maxXAxisWidth < sw) {
						maxXAxisWidth = sw;
					}
					continue;
				}

				int pos = (int) Math.round(ti.pos);
				// A tick is dropped when it rounds to the same band as the previous kept tick,
				// lies left of 0, lies past the description count (unless exploring source pixels)
				// or lies past the right border. Example: ticks at 2.4 and 2.2 both round to 2, so
				// the second is removed.
				if (pos != lastPos && pos >= 0 && (sourcePixelExplore || pos <= descriptions) && (ti.pos < borderRight)) {
					ti.text = getDescription(pos);

					// when desc is a number we want to reduce the nr chars
					double nr = NiceDataFormat.toNumber(ti.text);
					if (!Double.isNaN(nr)) {
						ti.text = NiceDataFormat.toString(nr, 4, false);
					}

					ti.pos = pos;
					lastPos = pos;

					double sw = fm.stringWidth(ti.text);
					if (maxXAxisWidth < sw) {
						maxXAxisWidth = sw;
					}

				} else {
					iter.remove();
				}
			}
		}
		// Labels may take 90% of the screen width of one xGap step; the scale is capped so the
		// widest label fits. If no tick was measured the division gives infinity and this cap has
		// no effect.
		double availableWidth = (plotGround.translateToScreenDouble(xGap, 0, 0)[0] - plotGround.translateToScreenDouble(0, 0, 0)[0]) * 0.9;
		double relativeWidth = availableWidth / maxXAxisWidth;
		if (textRelative > relativeWidth) {
			textRelative = relativeWidth;
		}

		// A second cap keeps one text line within 97% of the x axis height left after a margin of
		// five times the previous scale.
		double maxHeight = plotXaxis.getHeight() - 5 * preTextRelative;
		double df = maxHeight * 0.97 / fm.getHeight();
		if (textRelative > df) {
			textRelative = df;
		}

		if (textRelative > preTextRelative) {
			textRelative = preTextRelative;
		}

		// The floor is applied last, so 1.2 wins over all the caps above.
		if (textRelative < 1.2) {

			textRelative = 1.2;
		}

	}

	@Override
	protected boolean showLayerPanel() {
		return false;
	}

	/**
	 * Returns value of a given coordinate
	 * 
	 * @param i
	 *            Row index
	 * @param j
	 *            Column index
	 */
	public final double getCoord(int i, int j) {
		// A negative index yields 0 instead of reading the matrix.
		if (i < 0 || j < 0) {
			return 0;
		}
		if (j < 0) {
			return i;
		}
		// When rows are primary the indices are used as (row, column); otherwise they are swapped.
		return (isRowPrimary() ? matrix.getValue(i, j) : matrix.getValue(j, i));
	}

	public AbstractDataMatrix getMatrix() {
		return matrix;
	}

	/**
	 * Returns the first marker layer whose band lies within two pixels of mouseX, e.g. a marker at
	 * screen x 100 is hit for x 98 to 102; null when there are no markers.
	 */
	private AbstractAxisLayer getLayerAt(int mouseX) {

		if (interactionLayer != null) {
			AxisRange rangeX = getRange(0, 0);
			AxisRange rangeY = getRange(1, 0);
			double pixSize = 2;// witdh of clickable name
			double[] tmpXY = new double[2];
			for (AbstractAxisLayer layer : interactionLayer) {
				if (layer == null) {
					continue;
				}
				if (sourcePixelExplore) {
					// In source pixel explore mode the layer named by the literal here gets no
					// marker and cannot be grabbed, matching paint.
					if (layer.toString().equals("Xtraining")) {
						continue;
					}
				}
				ComboBoxRange cbr = (ComboBoxRange) layer.getSettingsBoxMap().get((byte) 9);
				int dataIndex = cbr.getDataIndex();
				// The marker's x is the band index, or the band's numeric description when x is
				// equidistant, consistent with paint.
				plotGround.translateToScreenDouble(tmpXY, useEquidistantOnX ? NiceDataFormat.toNumber(getDescription(dataIndex)) : dataIndex, 0, rangeX, rangeY);

				if (tmpXY[0] - pixSize <= mouseX && tmpXY[0] + pixSize >= mouseX) {
					return layer;
				}

			}
		}
		return null;
	}

	public final int getOrigIndexPrimary(int index) {
		if (isRowPrimary()) {
			// Rows primary: primary indices map through the row reference, secondary ones through
			// the column reference; otherwise the roles swap.
			return matrix.getNrefOrig(index);
		}

		return matrix.getKrefOrig(index);
	}

	public final int getOrigIndexSecondary(int index) {
		if (isRowPrimary()) {
			return matrix.getKrefOrig(index);
		}
		return matrix.getNrefOrig(index);
	}

	/**
	 * Maps an original secondary index through the matrix reference array to the root index;
	 * without a reference array, or past its end, the index is returned unchanged.
	 */
	private final int getReferenceIndexSecondary(int corigIndex) {
		int[] secondary = getReferenceSecondary();
		if (secondary != null && secondary.length > corigIndex) {
			return secondary[corigIndex];
		}
		return corigIndex;
	}

	private final int[] getReferencePrimary() {
		if (isRowPrimary()) {
			return matrix.getNref();
		}
		return matrix.getKref();
	}

	private final int[] getReferenceSecondary() {
		if (isRowPrimary()) {
			return matrix.getKref();
		}
		return matrix.getNref();
	}

	private final boolean isMissing(int i, int j) {
		if (i >= 0 && j >= 0) {
			if (j < 0) {
				return true;
			}
			return isRowPrimary() ? matrix.isMissing(i, j) : matrix.isMissing(j, i);
		}
		return true;
	}

	/**
	 * Only contour windows (2D or 3D) that support layer interaction rebuild the marker list,
	 * taking their layers whose case original is a LayerMatrix and whose root matrix is an
	 * MVmatrix or an original matrix. Sources of other kinds keep the previous list.
	 */
	private void setInteractionLayer(InteractionInterface source) {
		FloatMainWindow parent = null;
		if (source instanceof AbstractPlotLayout) {
			parent = ((AbstractPlotLayout) source).getMainWindow();
		} else if (source instanceof FloatMainWindow) {// quick spectral layer
														// interaction
			parent = (FloatMainWindow) source;
		}
		if ((parent instanceof FloatWindowContour2D || parent instanceof FloatWindowContour3D) && parent.supportLayerInteraction) {
			interactionLayer = null;
			AbstractAxisPlot cp = (AbstractAxisPlot) parent;
			PlotAxisLayerPanel pal = cp.getSettingsPanel();
			for (int i = 0; i < pal.getMainLayerCount(); i++) {
				AbstractAxisLayer layer = pal.getMainLayer(i);
				ComboBoxRange cbr1 = ((ComboBoxRange) layer.getSettingsBoxMap().get((byte) 9));
				AbstractDataMatrix m1 = cbr1.getMatrix();
				if (m1 instanceof FoldMatrix) {
					// Fold matrices are unwrapped before the case is read, and reference matrices
					// are followed to their root before the type test.
					m1 = ((FoldMatrix) m1).getReferencedMatrix();
				}
				Case case1 = m1.getCase();
				m1 = m1 instanceof ReferenceMatrix ? ((ReferenceMatrix) m1).getRootReferencedMatrix() : m1;
				if (case1 != null && case1.getOriginalMatrix() instanceof LayerMatrix
						&& (m1 instanceof MVmatrix || m1.isOrigMatrix())) {// MVmatrix
																			// contains
																			// image
																			// obtained
																			// data
					if (interactionLayer == null) {
						interactionLayer = new ArrayList<AbstractAxisLayer>();
					}
					interactionLayer.add(pal.getMainLayer(i));
				}
			}
		}
		// The description box is told only when the source changes, so repeated interactions from
		// one view do not rebuild it.
		if (this.lastInteraction != source && descriptionBox != null) {
			lastInteraction = source;
			descriptionBox.lastInteractionChanged();
		} else {
			lastInteraction = source;
		}
	}

	/**
	 * Gives the layer the matrix primary reference array, or an identity array when there is none,
	 * e.g. a matrix with 4 columns and no reference gives {0, 1, 2, 3}.
	 */
	private void updatePrimaryIndexArray(QuickSpectralLayer layer) {
		if (layer != null) {
			int[] nref = getReferencePrimary();
			if (nref == null) {
				nref = new int[matrix.getK()];
				for (int j = 0; j < nref.length; j++) {
					nref[j] = j;
				}
				layer.setPrimaryIndexArray(nref);
			} else {
				layer.setPrimaryIndexArray(nref);
			}
		}

	}

	/**
	 * Plot area that draws the spectra and marker lines and finds the spectra under a rubberband
	 * or click.
	 */
	protected class PlotSpectral extends PlotGrid {
		/**
		 * One-pixel stroke used for the hover spectrum during the interaction paint pass.
		 */
		private final BasicStroke dashedQuickSpectra = new BasicStroke(1.0f,
				BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
				10.0f);

		public PlotSpectral(double w, double h, Color bc) {
			super(bc, w, h);
		}

		@Override
		public LinkedList<ZoneLeaf> collectRectangleFromData(double[] iMinCoordXY,
				double[] iMaxCoordXY, boolean match) {
			return collectRectangleFromData(iMinCoordXY, iMaxCoordXY, match, -1, AbstractRubberband.RubberType.Normal);
		}

		public LinkedList<ZoneLeaf> collectRectangleFromData(double iMinCoordXY[],
				double iMaxCoordXY[], boolean match,
				int layerIndex, AbstractRubberband.RubberType rubberType) {
			return collectRectangleFromData(iMinCoordXY, iMaxCoordXY, match, layerIndex, rubberType, getRange(0, 0), getRange(1, 0));
		}

		/**
		 * Tags the points inside the data-space box and returns the zones with any; if none is
		 * inside, it returns the zones whose line passes within five pixels of the box centre,
		 * with the nearer endpoint tagged. layerIndex below 0 checks every zone.
		 */
		public LinkedList<ZoneLeaf> collectRectangleFromData(double iMinCoordXY[],
				double iMaxCoordXY[], boolean match,
				int layerIndex, AbstractRubberband.RubberType rubberType, AxisRange rX, AxisRange rY) {

			LinkedList<ZoneLeaf> lc = new LinkedList<ZoneLeaf>();
			LinkedList<ZoneLeaf> lcClosest = new LinkedList<ZoneLeaf>();

			// The scanned band range is the box widened by one band on each side and clamped at 0,
			// e.g. x 3.2..7.6 scans bands 2 to 8.
			int siX = (int) iMinCoordXY[0] - 1;// TODO Important to check if we
												// can remove this
			siX = siX < 0 ? 0 : siX;
			int eiX = (int) Math.ceil(iMaxCoordXY[0]) + 1;// TODO Important to check
														// if we can remove this
			eiX = eiX < 0 ? 0 : eiX;

			// With numeric descriptions on x, band positions are not indices, so the scan starts
			// at band 0.
			if (useEquidistantOnX) {
				siX = 0;
			}

			// The box centre is the reference point for nearness; the third coordinate stays 0 so
			// the three-element vector math ignores it.
			float[] clickLocation = new float[] { (float) (iMaxCoordXY[0] + iMinCoordXY[0]) * 0.5f, (float) (iMaxCoordXY[1] + iMinCoordXY[1]) * 0.5f, 0 };// third
																																							// position
																																							// is
																																							// added
																																							// due
																																							// to
																																							// calculation
			float[] a = new float[3];
			float[] b = new float[3];

			QuickSpectralLayer qLayer = (QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0);
			if (qLayer != null && qLayer.isLayerReady()) {
				int layerCounter = -1;
				List<ZoneLeaf> rootList = qLayer.getRootList();
				for (int h = 0; h < rootList.size(); h++) {// for all layers
					ZoneLeaf zoneArray = rootList.get(h);
					layerCounter++;
					if (layerIndex < 0 || layerCounter == layerIndex) {// if we
																		// dont
																		// check
																		// layer
																		// or
																		// this
																		// is
																		// correct
																		// layer
						int noChildren = zoneArray.getNoChildren();
						boolean firsthit = false;
						boolean neghit = false;
						int lastPointIncluded = -1;

						// Points outside the scanned range lose their tag so earlier hits do not
						// stay tagged.
						for (int i = 0; i < siX && i < noChildren; i++) {// clear
																			// left
							zoneArray.setTagged(i, false);
						}
						for (int i = eiX; i < noChildren; i++) {// clear right
							zoneArray.setTagged(i, false);
						}
						for (int i = siX; i < eiX && i < noChildren; i++) {
							int oi = i;
							a[0] = (float) (useEquidistantOnX ? NiceDataFormat.toNumber(getDescription(i)) : oi);

							a[1] = (float) zoneArray.getValue(oi, (byte) 1);
							// Hidden or missing points, and already selected points when match is
							// set, are untagged and do not become the previous point for line
							// tests.
							if (!zoneArray.isVisibleAndNotMissing(oi)
									|| (selectionArray.get(zoneArray.getPrimaryIndex(oi)) && match)) {
								zoneArray.setTagged(oi, false);
							} else {
								boolean included = a[0] >= iMinCoordXY[0] && a[0] <= iMaxCoordXY[0] && a[1] >= iMinCoordXY[1] && a[1] <= iMaxCoordXY[1];
								// Only the first included point of a zone adds it to lc; an inside
								// hit also discards the near-line candidates gathered so far.
								if (included && !firsthit) {// even though we
															// have firsthit we
															// now shall search
															// for included
															// since we always
															// want these
															// spectras
									if (neghit) {
										lcClosest.clear();
										neghit = false;
									}
									lc.add(zoneArray);
									firsthit = true;

								}

								zoneArray.setTagged(oi, included);
								// Nearness is tested only while no zone has a point inside the
								// box, since inside hits replace near hits at the end anyway.
								if (lastPointIncluded >= 0 && lc.isEmpty()) {
									float[] l = MatrixFuncs.minus(a, b);// line
																		// between
																		// points
									float t = MatrixFuncs.dot(MatrixFuncs.minus(clickLocation, b), l) / MatrixFuncs.dot(l, l);
									if (t >= 0 && t <= 1) {
										float[] dist = MatrixFuncs.minus(clickLocation, MatrixFuncs.plus(b, MatrixFuncs.scale(l, t)));
										// The data-space distance is scaled by each axis range and
										// the plot size into pixels, so the five-pixel limit means
										// the same on both axes.
										dist[0] = (float) (dist[0] * rX.getDivAbs());
										dist[1] = (float) (dist[1] * rY.getDivAbs());
										dist[0] *= (float) width;
										dist[1] *= (float) height;
										float pixDist = (float) Math.sqrt(dist[0] * dist[0] + dist[1] * dist[1]);

										if (pixDist <= 5) {
											if (!neghit) {
												lcClosest.add(zoneArray);
												neghit = true;
											}
											// The endpoint nearer the projection is tagged, the
											// previous point when t is below 0.5; the example with
											// t = 0.5 tags the current point.
											if (t < 0.5f) {
												zoneArray.setTagged(lastPointIncluded, true);
											} else {
												zoneArray.setTagged(oi, true);
											}
										}

									}
								}
								// The arrays are swapped so the current point becomes b for the
								// next segment without allocating.
								float[] tmp = b;// make point a new point b
								b = a;
								a = tmp;
								lastPointIncluded = oi;
							}
						}
					}
				}
			}
			if (lc.isEmpty()) {
				lc = lcClosest;
			}
			return lc;

		}

		@Override
		public LinkedList<ZoneLeaf> collectRectangleFromScreen(int topLeftX, int topLeftY, int width, int height, boolean match,
				AbstractRubberband.RubberType rubberType) {

			double iMinCoordXY[] = new double[2];
			double iMaxCoordXY[] = new double[2];

			AxisRange rX = getRange(0, 0);
			AxisRange rY = getRange(1, 0);

			// Screen y grows downward, so the bottom-left screen corner gives the data minimum and
			// the top-right gives the maximum.
			translateToPlot(iMinCoordXY, topLeftX, topLeftY + height, 0, rX, rY);
			translateToPlot(iMaxCoordXY, topLeftX + width, topLeftY, 0, rX, rY);

			return collectRectangleFromData(iMinCoordXY, iMaxCoordXY, match, -1, rubberType, rX, rY);

		}

		@Override
		public void paint(Graphics2D g2, byte flag, double axisTicksFontSize) {

			QuickSpectralLayer layer = (QuickSpectralLayer) plotAxisLayerPanel.getMainLayer(0);
			if (layer == null) {
				return;
			}

			// Flag bit 1 paints the grid and spectra, bit 2 the selection and bit 4 the
			// interaction overlay; several may be set together.
			byte allowPaint = 1;
			boolean hasGrid = (flag & allowPaint) == allowPaint;
			allowPaint = 2;
			boolean hasSelection = (flag & allowPaint) == allowPaint;
			allowPaint = 4;
			boolean hasInteraction = (flag & allowPaint) == allowPaint;

			if (hasGrid) {
				super.paint(g2, flag, axisTicksFontSize);
			}

			AxisRange rX = getRange(0, 0);
			AxisRange rY = getRange(1, 0);
			translateToScreenDouble(sMin, rX.getMin(), rY.getMin(), rX, rY);
			translateToScreenDouble(sMax, rX.getMax(), rY.getMax(), rX, rY);

			// The clip is the data area; sMax holds the top edge, so the height is sMin[1] -
			// sMax[1].
			g2.setClip((int) sMin[0], (int) sMax[1], (int) (sMax[0] - sMin[0]), (int) (sMin[1] - sMax[1]));

			Stroke ostroke = g2.getStroke();
			// Bands drawn span the visible x range plus one on each side, clamped at 0; with
			// numeric descriptions all descriptions are drawn.
			int l = (int) rX.getMin() - 1;
			l = l < 0 ? 0 : l;

			int k = (int) rX.getMax() + 1;
			k = k < 0 ? 0 : k;
			if (useEquidistantOnX) {
				l = 0;
				k = layer.getDescriptionCount();
			}
			int actualRows = 0;

			// Matrix reads below are bracketed by the matching endCalculations after the selection
			// marks.
			matrix.beginCalculations();

			Iterator<ZoneArray> iter = layer.getSpectraIterator();
			int actualRowCount = layer.getSpectraSize();
			boolean showAverageSpectra = layer.showAverageSpectra();
			GeneralPath pathArray = new GeneralPath();
			GeneralPath pathMissing = new GeneralPath();

			int packedColor = layer.getComboBox((byte) 3).getCurType();// type
																		// of
																		// color

			g2.setStroke(getLineStyle().getStroke());
			double[] tmpXY0 = new double[2];
			double[] tmpXY = new double[2];

			double wPix = getTryWidth();
			double hPix = getTryHeight();
			boolean drawInteraction = false;
			// With the interaction bit set, only the hover spectrum is drawn, once and dashed;
			// without it, each listed spectrum is drawn and the hover spectrum is skipped.
			while (true) {
				ZoneArray zoneArray = null;
				if (hasInteraction && layer.showInteractionSpectra() && !drawInteraction && quickZoneArray != null) {// Allow
																														// drawing
																														// extra
																														// interaction
					zoneArray = quickZoneArray;
					g2.setStroke(dashedQuickSpectra);
					drawInteraction = true;

				} else {
					if (!hasInteraction && iter.hasNext()) {
						zoneArray = iter.next();
					} else {

						break;
					}
				}

				int cref = zoneArray.getSecondaryIndex();
				int _nref = cref >= 0 ? getOrigIndexSecondary(cref) : -1;
				// A spectrum whose index no longer maps to an original matrix index is skipped and
				// not counted.
				if (cref >= 0 && _nref < 0) {
					continue;
				}
				pathArray.reset();
				pathMissing.reset();
				boolean drawinSpectra = false;
				boolean firsthit = false;
				boolean selectflag = false;
				boolean lastSelectFlag = false;
				int lastPointIndex = -1;

				int noChildren = zoneArray.getNoChildren();
				for (int j = l; j < k && j < noChildren; j++) {
					int fi = zoneArray.getPrimaryIndex(j);
					if (!showAverageSpectra && zoneArray.isMissing(j, fi, cref, (byte) 1)) {// so
																							// we
																							// can
																							// skip
																							// missings
						continue;
					}
					// Points that share a selected flag with the point before them are drawn as a
					// segment in the selection pass.
					selectflag = selectionArray.get(j);
					// When exploring source pixels, a jump in the primary index starts a new
					// sub-path so no line bridges the gap.
					if (sourcePixelExplore) {
						if (lastPointIndex + 1 != fi) {// we have a pause so we
														// dont paint line from
														// start to end
							firsthit = false;
						}
					}

					// x is the band index, or the band's numeric description when x is
					// equidistant; y comes from the zone value.
					translateToScreenDouble(tmpXY, useEquidistantOnX ? NiceDataFormat.toNumber(layer.getDescription(j)) : (j), zoneArray.getValue(j, fi, cref, (byte) 1), rX, rY);

					if (firsthit) {
						if (hasGrid || hasInteraction) {
							drawinSpectra |= LineTools.line(pathArray, flag, tmpXY0, tmpXY, sMin, sMax, wPix, hPix, null);// Clipping
																															// and
																															// simple
																															// antialiasing.
																															// Plus
																															// limiting
																															// painting
																															// on
																															// screen
						} else if (hasSelection && selectflag && lastSelectFlag) {// no
																					// line
																					// just
																					// 2
																					// points
							g2.setColor(selectionColor);
							g2.drawLine((int) tmpXY0[0], (int) tmpXY0[1], (int) tmpXY[0], (int) tmpXY[1]);
						}
					} else {
						pathArray.moveTo((float) tmpXY[0], (float) tmpXY[1]);
					}
					firsthit = true;
					tmpXY0[0] = tmpXY[0];
					tmpXY0[1] = tmpXY[1];
					lastSelectFlag = selectflag;
					lastPointIndex = fi;
				}

				// A path is drawn only if LineTools reported a visible segment; a spectrum with a
				// single point never draws.
				if (drawinSpectra) {
					if (showAverageSpectra) {
						g2.setColor(zoneArray.getColor());
					} else {
						if (drawInteraction) {// doQuickInteraction

							g2.setColor(getAxisColor());
						} else {
							// With fewer than ten spectra and a color type other than the one the
							// code tests for, each spectrum gets a distinct spread color by its
							// row count.
							if (packedColor != 101 && actualRowCount < 10) {// rotate
																			// color
																			// so
																			// that
																			// we
																			// can
																			// differentiate
																			// some
																			// colors
								g2.setColor(PerfectSpread.generateColor(actualRows));
							} else {
								g2.setColor(zoneArray.getColor());
							}
						}
					}
					g2.draw(pathArray);

				}
				actualRows++;
			}

			if (hasSelection) {
				// Selection marks are drawn after all spectra so they lie on top.
				FloatWindowQuickSpectral.this.markSelectionObjects(g2, selectionColor);

			}

			matrix.endCalculations();

			// interactionLayer
			if (hasInteraction && interactionLayer != null && !interactionLayer.isEmpty()) {

				double[] tmp1 = new double[2];
				translateToScreenDouble(tmp1, 0, rY.getMin(), rX, rY);

				// Walked from the end so removing a cleaned layer does not shift the layers still
				// to be visited.
				for (int i = interactionLayer.size() - 1; i >= 0; i--) {
					AbstractAxisLayer axisLayer = interactionLayer.get(i);
					if (axisLayer.isCleaned()) {
						interactionLayer.remove(i);
						continue;
					}
					if (sourcePixelExplore) {
						if (axisLayer.toString().equals("Xtraining")) {
							continue;
						}
					}

					ComboBoxRange cbr = (ComboBoxRange) axisLayer.getSettingsBoxMap().get((byte) 9);
					ComboBoxColor cbc1 = (ComboBoxColor) axisLayer.getSettingsBoxMap().get((byte) 3);
					int dataIndex = cbr.getDataIndex();
					String desc = layer.getDescription(dataIndex);
					double valPlot = useEquidistantOnX ? NiceDataFormat.toNumber(desc) : dataIndex;

					translateToScreenDouble(tmpXY, valPlot, rY.getMax(), rX, rY);

					ContinuousColorInterface continuesColor = cbc1.getContinuesColor();
					g2.setStroke(FloatWindowQuickSpectral.selStroke);

					// One or two markers use the axis color; three or more use the last color of
					// each layer's own palette.
					if (interactionLayer.size() < 3) {
						g2.setColor(getAxisColor());
					} else {
						g2.setColor(continuesColor.getColor(continuesColor.getNrColors() - 1));
					}
					// A single layer whose matrix is a fold matrix with the marker text in its
					// name draws no marker, and paint returns at once.
					if (interactionLayer.size() == 1) {
						AbstractDataMatrix ma = interactionLayer.get(0).getPlotInit().getMatrix(0);
						if (ma instanceof FoldMatrix && ma.toString().contains("SAM matrix")) {
							return;
						}
					}
					// Vertical line from the bottom of the y range to the top at the layer's band.
					g2.draw(new Line2D.Double(tmpXY[0], tmp1[1], tmpXY[0], tmpXY[1] + 1));

					if (sourcePixelExplore) {
						g2.setColor(getAxisColor());
						if (useEquidistantOnX) {
							g2.drawString(NiceDataFormat.toString(valPlot), (int) tmpXY[0] + 10, (int) tmpXY[1] + 20);
						} else {
							g2.drawString(NiceDataFormat.tryGetNiceString(desc), (int) tmpXY[0] + 10, (int) tmpXY[1] + 20);
						}
					}
				}
			}
			// Back to normal stroke and null clipping
			g2.setClip(null);
			g2.setStroke(ostroke);

		}

		/**
		 * Translates screen to plot
		 * 
		 * @param aX
		 *            Screen x value
		 * @param aY
		 *            Screen y value
		 * @param isSecondary
		 *            index of the coordinate system
		 */
		@Override
		public double[] translateToPlot(double aX, double aY, int isSecondary) {
			double[] ds = new double[2];
			return translateToPlot(ds, aX, aY, isSecondary, getRange(0, isSecondary), getRange(1, isSecondary));

		}

		/**
		 * Translates screen to plot
		 * 
		 * @param aX
		 *            Screen x value
		 * @param aY
		 *            Screen y value
		 * @param isSecondary
		 *            index of the coordinate system
		 * @param rX range on x axis
		 * @param rY range on y axis
		 */
		public double[] translateToPlot(final double tmpXY[], final double aX, final double aY, int isSecondary, AxisRange rX,
				AxisRange rY) {

			// x is the fraction across the plot width, and y is inverted so the bottom edge (aY =
			// origoY + height) gives 0 and the top edge gives 1, before each range maps the
			// fraction to data values.
			tmpXY[0] = rX.transform((aX - origoX) / width);
			tmpXY[1] = rY.transform((height + origoY - aY) / height);

			return tmpXY;
		}
	}

}
