/*
 * Shows the spectra of selected pixels over the layers (channels) of the image panel's model, and
 * lets the user mark a range of layers. A left drag draws a rubber-band rectangle, and on release
 * the screen x range becomes a per-layer boolean array in selband. Holding Ctrl adds the range to
 * the existing marks, and the image panel is told whether any mark remains. On an editable panel,
 * right-click offers Include/Exclude actions, which are passed to the image panel. The text shown
 * when there are no spectra switches between an idle prompt and a generating message.
 */
package se.telsatia.map.dataimport.identifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.spectral.AbstractPlotPanel;
import se.telsatia.map.plot.spectral.DataWrapper;
import se.telsatia.map.plot.spectral.SpectralPlot;
import se.telsatia.map.simpletableeditor.CellIdentifier;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class SpectralPanel
extends JPanel
implements CellIdentifier {

	/**
	 * Plot whose x axis is the layer index: it draws shaded layer runs and the selection band
	 * beneath the spectra, and turns mouse drags into selband.
	 */
	class ImportSpectralPlot
	extends SpectralPlot {

		private Point startPoint;
		private Point endPoint;
		/**
		 * Numeric value of each layer name, filled by setTableModel; entries for names that are
		 * not numbers stay 0.
		 */
		private float[] numberValues;
		/**
		 * True only if every layer name parsed as a number in the last setTableModel call.
		 */
		public boolean onlyNumber;

		public ImportSpectralPlot() {
			this.setPlotColor(Color.white);
			this.setGridColor(Color.gray);
			this.setZeroColor(Color.black);
			sx = 50;
			// sy is also the top edge of every shaded and rubber-band rectangle drawn below.
			sy = 15;
		}

		@Override
		public String getToolTipText(MouseEvent me) {
			CellIdentifierModel model = imagePanel.getModel();
			double numberOfLayers = model.getLayerCount();
			double[] values = new double[2];
			// Only the x coordinate matters; its whole part picks the layer whose name is shown.
			Screen2Real(values, me.getX(), 0);
			if (values[0] > 0 && values[0] < numberOfLayers) {
				StringBuilder sb = new StringBuilder();
				sb.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
				sb.append("<tr><td>").append("Channel:").append("</td>");
				sb.append("<td>")
				  .append(model.getLayerName((int)values[0]))
				  .append("</td></tr>");
				sb.append("</table></html>");
				return sb.toString();
			}
			return super.getToolTipText(me);
		}

		@Override
		public void mouseClicked(MouseEvent me) {
			if (SwingUtilities.isLeftMouseButton(me)) {
				// A plain left click clears the whole layer selection.
				selband = null;
				repaint();
			}
		}

		@Override
		public void mouseDragged(MouseEvent me) {
			if (SwingUtilities.isLeftMouseButton(me) && hasData()) {
				Graphics2D g2d = (Graphics2D) getGraphics();
				// In XOR mode, drawing the same rectangle twice erases it, so redrawing the
				// previous rectangle removes it before the new one is drawn.
				g2d.setXORMode(getBackground());
				if (startPoint != null && endPoint != null) {
					drawSelection(g2d, startPoint, endPoint);
				}

				endPoint = me.getPoint();
				drawSelection(g2d, startPoint, endPoint);
				g2d.dispose();
			}
		}

		@Override
		public void mouseMoved(MouseEvent arg0) {
		}

		@Override
		public void mousePressed(final MouseEvent me) {
			if (SwingUtilities.isLeftMouseButton(me)) {
				startPoint = me.getPoint();
				// Clearing endPoint means a press with no drag leaves the selection unchanged on
				// release.
				endPoint = null;
			}
			if (iseditable && SwingUtilities.isRightMouseButton(me)) {
				JPopupMenu popup = new JPopupMenu();
				CMenuItem item = new CMenuItem("Include", false);
				item.addActionListener( ae -> imagePanel.setLayerIncluded(true));
				popup.add(item);
				item = new CMenuItem("Exclude", false);
				item.addActionListener( ae -> imagePanel.setLayerIncluded(false));
				popup.add(item);
				popup.show((Component)me.getSource(), me.getX(), me.getY());
			}
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			if (startPoint != null && endPoint != null) {
				double numberOfLayers = imagePanel.getModel().getLayerCount();
				double[] start = new double[2];
				double[] end = new double[2];
				// Orders the two x positions so start is the left edge, whichever way the user
				// dragged.
				if (startPoint.x < endPoint.x) {
					Screen2Real(start, startPoint.x, 0);
					Screen2Real(end, endPoint.x, 0);
				} else {
					Screen2Real(start, endPoint.x, 0);
					Screen2Real(end, startPoint.x, 0);
				}
				setBand(me, start[0], end[0], 0, numberOfLayers);
				repaint();
				// Tells the image panel whether any layers remain marked after this gesture.
				imagePanel.spectralSelectionChanged(selband!=null);
			}
			// Both points are reset so the next gesture starts with no stale rubber band.
			startPoint = null;
			endPoint = null;
		}

		@Override
		public void paintLocal(Graphics2D g2d, AbstractPlotPanel.PlotArea plotArea) {
			double[] start = new double[2];
			double[] end = new double[2];
			CellIdentifierModel model = imagePanel.getModel();
			if (model != null) {
				double numberOfLayers = model.getLayerCount();
				Color color = CellIdentifierModel.getColorByType(2, false);
				// shade each run of consecutive layers of type 2
				for (int i=0; i<numberOfLayers; i++) {
					if (model.getLayerType(i) == 2) {
						// Extends j to the end of the run of consecutive type-2 layers. For
						// example, types [0,2,2,0] shade x from 1 to 3, and setting i to j-1 lets
						// the loop continue at layer 3.
						int j = i+1;
						while (j < numberOfLayers && model.getLayerType(j) == 2) {
							j++;
						}
						Real2Screen(start, i, 0);
						Real2Screen(end, j, 0);
						g2d.setColor(color);
						g2d.fillRect((int)start[0], sy, (int)(end[0]-start[0]), plotArea.height-1);
						i=j-1;
					}
				}
			}
			if (selband != null) {
				Color color = new Color(255, 255, 0, 100);
				for (int i=0; i<selband.length; i++) {
					// Starts a run only at a true entry whose predecessor is false. k then
					// advances to just past the last true entry, so each marked run is filled
					// once.
					if (selband[i] && (i == 0 || selband[i] != selband[i-1])) {
						int k = i+1;
						while (k < selband.length && selband[k] == selband[k-1]) {
							k++;
						}
						Real2Screen(start, i, 0);
						Real2Screen(end, k, 0);
						g2d.setColor(color);
						g2d.fillRect((int)start[0], sy, (int)(end[0]-start[0]), plotArea.height-1);
					}
				}
			}
		}

		public void setTableModel(ProgressManager prog) {
			CellIdentifierModel model = imagePanel.getModel();
			// Layer names become the plot's x-axis values; names that parse as numbers are also
			// kept as floats.
			int numberOfLayers = model.getLayerCount();
			String[] values = new String[numberOfLayers];
			onlyNumber = true;
			numberValues = new float[numberOfLayers];
			for (int i=0; i<numberOfLayers; i++) {
				values[i] = model.getLayerName(i);
				if (NiceDataFormat.isNumber(values[i])) {
					numberValues[i] = NiceDataFormat.toNumberFloat(values[i]);
				} else {
					onlyNumber = false;
				}
			}
			setValues(values);
		}

		@Override
		public void setData(List<DataWrapper> spectra) {
			super.setData(spectra);
		}

		@Override
		protected String getNoSpectraDesc() {
			// The text shown when there are no spectra, set by the outer setData and
			// setGeneratingSpectra.
			return informationText;
		}

		private void drawSelection(Graphics2D g2d, Point start,
				Point end) {
			if (start == null || end == null) {
				return;
			}
			g2d.setStroke(AbstractRubberband.robberStroke);
			int width = Math.abs(end.x - start.x);
			if (start.x < end.x) {
				g2d.drawRect(start.x, sy, width, (localPlotArea.height-1));
			} else {
				g2d.drawRect(end.x, sy, width, (localPlotArea.height-1));
			}
		}

		/**
		 * x and y are the left and right real x positions; minx and maxx bound the layer range. A
		 * range fully outside the layer range, or one that clamps to zero width, clears the
		 * selection unless Ctrl is held.
		 */
		private void setBand(MouseEvent m, double x, double y, double minx, double maxx) {
			if (x > maxx || y < minx) {
				if (!m.isControlDown()) {
					selband = null;
				}
				return;
			}
			x = Math.max(x, minx);
			y = Math.min(y, maxx);
			if (x == y) {
				if (!m.isControlDown()) {
					selband = null;
				}
				return;
			}
			if (selband == null || !m.isControlDown()) {
				// Without Ctrl, or with no earlier selection, a fresh array of one flag per layer
				// replaces the old marks.
				selband = new boolean[(int)maxx];
			}
			// Marks every layer from the whole part of x while its index is below y. For example,
			// x=2.4 and y=5.1 mark layers 2 to 5. Because y was clamped to maxx, the index stays
			// inside the array.
			for (int i=(int)x; i<y; i++) {
				selband[i] = true;
			}
		}

	}

	private final ImportSpectralPlot spectralPlot = new ImportSpectralPlot();

	private final ImageIdentifierPanel imagePanel;

	/**
	 * One flag per layer, true where the layer is selected; null means nothing is selected. It is
	 * shared with the inner plot, which reads and writes it.
	 */
	private boolean[] selband;

	private String informationText = "Select pixels to show spectra";

	private final boolean iseditable;

	public SpectralPanel(ImageIdentifierPanel imagePanel, boolean iseditable) {
		this.imagePanel = imagePanel;
		this.iseditable = iseditable;
		// Registration makes Swing show the per-channel tooltip from getToolTipText(MouseEvent).
		ToolTipManager.sharedInstance().registerComponent(spectralPlot);
		try {
			jbInit();
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}

	public void clearSelection() {
		selband = null;
		repaint();
	}

	public void contentPaint() {
		spectralPlot.contentPaint();
	}

	public boolean[] getSelectedLayer() {
		return selband;
	}

	public void setData(List<DataWrapper> spectra) {
		informationText = "Select pixels to show spectra";
		spectralPlot.setData(spectra);
	}

	public void setGeneratingSpectra() {
		informationText = "Generating spectral information";
		// An empty list makes the plot show the generating message in place of spectra.
		spectralPlot.setData(new ArrayList<DataWrapper>());
	}

	public void setTableModel(ProgressManager prog) {
		spectralPlot.setTableModel(prog);
	}

	private void jbInit() throws Exception {
		setLayout(new GridBagLayout());
		add(spectralPlot, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
	}


}
