/*
 * Renders a CellIdentifierModel as a colour image inside a Swing panel, and turns mouse gestures
 * on that image into table selections, zoom and pan changes, or spectra. setTableModel loads the
 * model, picks up to three display bands, gathers per-layer min/max values and resets the zoom
 * window to the whole model. setCreated enables painting. contentPaintNoCheck then rasterizes the
 * current zoom window into a BufferedImage sized to the panel, and paint draws that image
 * centered, with overlays for type-2 rows and columns and for the table selection. Mouse handlers
 * map pixels back to cell indexes using the same scale factors and the zoom fields, and feed the
 * CellIdentifierPanel's table, the zoom window, or a background thread that builds spectra for the
 * SpectralPanel.
 */
package se.telsatia.map.dataimport.identifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.dataimport.ImportWizard;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.spectral.DataWrapper;
import se.telsatia.map.simpletableeditor.CellIdentifier;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;
import se.telsatia.map.simpletableeditor.ExtendScrollTable;

public class ImageIdentifierPanel extends JPanel implements MouseListener, MouseMotionListener, CellIdentifier
{
	/**
	 * The mode values are ordered on purpose: code tests selectionmode <= HOR_SELECTION for table
	 * selection and >= RECT_ZOOM for zooming, so new modes must keep this order.
	 */
	public static final byte	RECT_SELECTION			= 0;
	protected static final byte	HOR_SELECTION			= 1;
	protected static final byte	RECT_ZOOM				= 2;
	protected static final byte	PAN_ZOOM				= 3;
	/**
	 * Static, so a crop folder chosen in one panel becomes the default folder for crops in every
	 * panel.
	 */
	private static File			cropfolder				= null;

	private CellIdentifierPanel	cipanel;
	private CellIdentifierModel	ciModel;
	private ImportWizard		importWizard;
	/**
	 * Contrast field limited to 0..100 percent; the "Change contrast" menu keeps it in step with
	 * maxratio.
	 */
	private final JTextFieldButtonUppDown	contrastNumberField = new JTextFieldButtonUppDown(0.0,100.0,false);
	private BufferedImage		image					= null;
	/**
	 * Shared scratch decimal reused by setSamples for every cell read during rasterizing.
	 */
	private final FastDecimal	sampleDecimal			= new FastDecimal();
	private Thread				threadSpectra;
	/**
	 * Scratch colour for non-data cells; only the first three entries reach the raster, and alpha
	 * is always forced to 255 by setSample.
	 */
	private final int[]			rgba					= new int[4];
	private final int[]			white_rgba				= new int[] { 255, 255, 255, 255 };
	private final int[]			missing_rgba			= new int[] { 255, 0, 0, 255 };
	private final int			MAXTYPE					= 3;
	/**
	 * Current pixel block per dimension (0 rows, 1 columns, 2 bands) as half-open ranges [start,
	 * stop); set by contentPaintNoCheck and read by setSample.
	 */
	private final int[]			start					= new int[MAXTYPE];
	private final int[]			stop					= new int[MAXTYPE];
	/**
	 * Per-layer value range used for shading; abs holds max - min for each layer.
	 */
	private double[]			min;
	private double[]			max;
	private double[]			abs;
	/**
	 * Contrast as a fraction: 0.5 means half the layer range already maps to full intensity.
	 */
	private double				maxratio				= 1;
	/**
	 * Per-layer flag that is true until the first valid value has seeded min and max.
	 */
	private boolean[]			first;
	/**
	 * Model layer shown in each colour channel; its length sets the number of bands painted.
	 */
	private int[]				defaultband;

	private boolean				aspectratio				= false;
	private boolean				showaltitude			= false;
	private boolean				created					= false;

	private Point				startPoint, endPoint;
	private byte				selectionmode			= RECT_SELECTION;
	private boolean				rectselection			= false;
	private SpectralPanel		spectralPanel			= null;
	private boolean				iseditable				= true;
	/**
	 * Values at or above this threshold are left out of min/max; it stays at Double.MAX_VALUE
	 * until setMinMax(manager) sets it.
	 */
	private double				saturatedValue			= Double.MAX_VALUE;	// illegal value

	// Zoom is done by selecting the visible part of the image.
	// I.e., the image is resized but only the visible range of
	// pixels is updated.
	private int					zoomx, zoomy, zoomwidth, zoomheight;
	/**
	 * Full model extents, unlike zoomwidth/zoomheight, which hold only the visible window.
	 */
	private double				maxcols, maxrows;

	public ImageIdentifierPanel()
	{
	}

	public ImageIdentifierPanel(CellIdentifierPanel cipanel, boolean iseditable)
	{
		this.cipanel = cipanel;
		this.iseditable = iseditable;
		spectralPanel = new SpectralPanel(this, iseditable);
		// A single-shot 200 ms timer that is restarted on every resize, so the costly rebuild of
		// the image runs once, after resizing has paused.
		final Timer timer = new Timer(200, e -> contentPaint());
		timer.setRepeats(false);
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{	
				timer.restart();
			}
		});
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void clearImage()
	{
		// Dropping the model makes contentPaint a no-op and stops paint from drawing a stale
		// image.
		ciModel = null;
		image = null;
		if(importWizard != null)
		{
			importWizard.cleanUp();
			importWizard = null;
		}
		repaint();
	}

	public void contentPaint()
	{
		// Painting needs both setCreated and a loaded model; before that, resizes and contrast
		// changes do nothing.
		if(created && (ciModel != null))
		{
			contentPaintNoCheck();
		}
	}

	public synchronized void contentPaintNoCheck()
	{
		// should not happen
		if(ciModel == null) { return; }
		int width = getWidth();
		int height = getHeight();
		double cols = getColumnCount();
		double rows = getRowCount();
		// Despite the names, heightFactor is pixels per visible column and widthFactor is pixels
		// per visible row.
		double heightFactor = (double) width / cols; // view
		double widthFactor = (double) height / rows;
		// With a fixed aspect ratio both axes use the smaller factor and the other side of the
		// image shrinks to match; e.g. 400x200 pixels over 100x100 cells gives factors 4 and 2, so
		// width becomes 400/4*2 = 200.
		if(aspectratio)
		{
			if(heightFactor > widthFactor)
			{
				width = (int)(width / heightFactor * widthFactor);
				heightFactor = widthFactor;
			}
			else
			{
				height = (int)(height / widthFactor * heightFactor);
				widthFactor = heightFactor;
			}
		}
		// The sign flip is undone in the lines formula below, where the leading -1 makes lines
		// positive again.
		widthFactor *= -1; // hack to increase y
		// Width and height might be 0
		if(width <= 0)
		{
			width = 1;
		}
		if(height <= 0)
		{
			height = 1;
		}
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final boolean[][] imageset = new boolean[width + 1][height + 1];
		// elements and lines are model cells per pixel step; clamping them to 1 means zoomed-in
		// views step one cell at a time and spread each cell over several pixels.
		double elements = 1 / heightFactor * ciModel.getResolution(0); // model
		double lines = -1 / widthFactor * ciModel.getResolution(1);
		if(elements < 1)
		{
			elements = 1;
		}
		if(lines < 1)
		{
			lines = 1;
		}
		// Arrays are indexed by dimension: 0 rows (offset zoomy), 1 columns (offset zoomx), 2
		// bands (no offset, one-pixel limit).
		final double[] offset = new double[] {zoomy,zoomx, 0};
		final double[] inc = new double[] { lines, elements, 1 };
		final int[] limit = new int[] { height, width, 1 };
		final WritableRaster raster = image.getRaster();
		// getDataOrder decides the loop nesting: order[2] is the outer loop and order[0] the inner
		// loop, so data is read in the model's own order.
		final int[] order = ciModel.getDataOrder();
		final double[] index = new double[3];
		int ind = order[2];
		start[ind] = 0;
		double stopd, max = count(ind);
		for(double i = 0; i < max; i += inc[ind])
		{
			index[ind] = i;
			stopd = index[ind] + inc[ind];
			// minCeil turns the cell position into an end pixel; e.g. 100 rows on 200 pixels gives
			// inc 1 and stop = ceil(1/100*200) = 2, so cell 0 fills pixel rows 0..1.
			stop[ind] = minCeil(stopd / max, limit[ind]);
			// When several cells fall into the same pixel, start equals stop and the cell is
			// skipped; start is not advanced, so the next cell takes the pixel. Bands (dimension
			// 2) are never skipped.
			if((ind == 2) || (start[ind] != stop[ind]))
			{
				int ind1 = order[1];
				int max1 = count(ind1);
				start[ind1] = 0;
				for(double m = 0; m < max1; m += inc[ind1])
				{
					index[ind1] = m;
					stopd = index[ind1] + inc[ind1];
					stop[ind1] = minCeil(stopd / max1, limit[ind1]);
					if((ind1 == 2) || (start[ind1] != stop[ind1]))
					{
						int ind2 = order[0];
						int max2 = count(ind2);
						start[ind2] = 0;
						for(double j = 0; j < max2; j += inc[ind2])
						{
							index[ind2] = j;
							stopd = index[ind2] + inc[ind2];
							stop[ind2] = minCeil(stopd / max2, limit[ind2]);
							if((ind2 == 2) || (start[ind2] != stop[ind2]))
							{
								// imageset records pixel blocks whose colour is already final
								// (missing, white or a type colour), so later bands do not
								// overwrite them.
								if((start[1] < imageset.length) && (start[0] < imageset[start[1]].length))
								{
									if(imageset[start[1]][start[0]] || setSamples(raster, (int) (index[0] + offset[0]), (int) (index[1] + offset[1]), (int) (index[2] + offset[2])))
									{
										imageset[start[1]][start[0]] = true;
									}
								}
								start[ind2] = stop[ind2];
							}
						}
						start[ind1] = stop[ind1];
					}
				}
				start[ind] = stop[ind];
			}
		}
		// Reading data may change the model's current layer; it is reset to layer 0 afterwards.
		ciModel.setCurrentLayer(0);
		repaint();
	}

	public int getColumnType(int col)
	{
		// The index passed in is relative to the visible window and is shifted by zoomx into model
		// columns.
		return ciModel.getColumnType(zoomx + col);
	}

	public ImportWizard getImportWizard()
	{
		return importWizard;
	}

	public CellIdentifierModel getModel()
	{
		return ciModel;
	}

	public int getRowType(int row)
	{
		return ciModel.getRowType(zoomy + row);
	}

	public boolean[] getSelectedLayer()
	{
		return spectralPanel.getSelectedLayer();
	}

	public SpectralPanel getSpectralPanel()
	{
		return spectralPanel;
	}

	@Override
	public String getToolTipText(MouseEvent e)
	{
		if(image != null)
		{
			// Very important: The ToolTipText will only be shown if 
			// getToolTipText return a value.
			int startX = calcImageXstart();
			int startY = calcImageYstart();
			double rows = getRowCount();
			double cols = getColumnCount();
			// Converts mouse coordinates to visible-cell indexes relative to the drawn image.
			// These are offset by zoomy/zoomx before the model lookup below.
			int y = (int) ((e.getY() - startY) / (double) image.getHeight() * rows) + zoomy; // fixed x/y but change fact
			int x = (int) ((e.getX() - startX) / (double) image.getWidth() * cols) + zoomx; // needed because of zoom
			if((ciModel != null) && (x > -1) && (y > -1))
			{
				// Single-layer models show a tooltip; multilayer models instead update the
				// spectrum under the cursor and return null, so no tooltip appears.
				if(!cipanel.hasMultilayer())
				{
				return ciModel.getTypeDescription(y, x, ciModel.getValueAt(y, x));
				}
				else
				{
					setSpectraOnPoint(e.getPoint());
				}
			}
		}
		return null;
	}

	public void interruptThreadSpectra()
	{
		if(threadSpectra != null)
		{
			// The reference is cleared only while the thread is alive; a finished thread stays
			// referenced until the next spectrum request replaces it.
			if(threadSpectra.isAlive())
			{
				threadSpectra.interrupt();
				threadSpectra = null;
			}
		}
	}

	public boolean isAspectratio()
	{
		return aspectratio;
	}

	public boolean isCreated()
	{
		return created;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// we have click somewhere. Remove all selections.
		if(SwingUtilities.isLeftMouseButton(e))
		{
			// un-select all rows and columns
			cipanel.getExtendTable().clearSelection();
			// "repaint()" will cause all selections to be removed from the image
			// right at the moment where they are made (and not when the mouse
			// is released).
			repaint();
			if(cipanel.hasMultilayer())
			{
				setSpectraOnPoint(e.getPoint());
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		if(SwingUtilities.isLeftMouseButton(e))
		{
			Graphics2D g2d = (Graphics2D) getGraphics();
			// XOR drawing means that drawing the same rectangle twice erases it, which is why the
			// previous rectangle is redrawn before the new one.
			g2d.setXORMode(getBackground());
			// erase old selection
			if((startPoint != null) && (endPoint != null))
			{
				drawSelection(g2d, startPoint, endPoint);
			}
			// draw new
			endPoint = e.getPoint();
			// Rectangle modes draw a free rectangle and the other modes a full-width or
			// full-height band; Shift swaps the two while dragging.
			rectselection = (selectionmode == RECT_SELECTION) || (selectionmode == RECT_ZOOM);
			if(e.isShiftDown())
			{
				// toggle
				rectselection = !rectselection;
			}
			drawSelection(g2d, startPoint, endPoint);
			g2d.dispose();
		}
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{}

	@Override
	public void mouseExited(MouseEvent e)
	{}

	@Override
	public void mouseMoved(MouseEvent e)
	{	
	}

	@Override
	public void mousePressed(final MouseEvent e)
	{
		if(SwingUtilities.isLeftMouseButton(e))
		{
			// endPoint is cleared so the first drag event has no old rectangle to erase.
			startPoint = e.getPoint();
			endPoint = null;
		}
		else if(iseditable && SwingUtilities.isRightMouseButton(e))
		{
			JPopupMenu menu = new JPopupMenu();
			// 3: matrix block selection
			if(cipanel.getExtendTable().getSelectState() == 3)
			{
				CMenuItem menuitem = new CMenuItem("Include only", false);
				menuitem.addActionListener(event -> setRowColIncluded(true));
				menu.add(menuitem);
			}
			else
			{
				CMenuItem menuitem = new CMenuItem("Include", false);
				menuitem.addActionListener(event -> setRowColIncluded(true));
				menu.add(menuitem);
				menuitem = new CMenuItem("Exclude", false);
				menuitem.addActionListener(event -> setRowColIncluded(false));
				menu.add(menuitem);
			}
			menu.addSeparator();
			CMenuItem menuitem = new CMenuItem("Clear", false);
			menuitem.addActionListener(event -> cipanel.clear(false));
			menu.add(menuitem);
			menuitem = new CMenuItem("Reset zoom", false);
			menuitem.addActionListener(event -> zoomAll());
			menu.add(menuitem);
			menu.addSeparator();
			menuitem = new CMenuItem("Change contrast", false);
			menuitem.addActionListener(event ->
			{
				// Prefilled with the current contrast as a percentage; cancel returns null and
				// unparsable input is ignored.
				String input = JOptionPane.showInputDialog(this, "Set max intensity (0-100)%", NiceDataFormat.toString(maxratio * 100));
				if(input != null)
				{
					try
					{
						double d = Double.parseDouble(input);
						setMaxRatio(d);
						contrastNumberField.setValue(d);						
					}
					catch(NumberFormatException e1)
					{
					}
				}
			});
			menu.add(menuitem);
			menu.addSeparator();
			menuitem = new CMenuItem("Crop As...",false);
			menuitem.addActionListener(event ->
			{
				// The dialog starts in the last crop folder if one is known, otherwise in the
				// model's root folder.
				File rootfolder = ciModel.getRootFolder();
				File fileinit = rootfolder;
				if(cropfolder != null)
				{
					fileinit = cropfolder;
				}
				String filename = jopensaveDialog.getFileName(rootfolder);
				int i = 1;
				File tmp = null;
				// Finds the first free numbered name; with base "scan" it tries a folder scan_1
				// holding scan_1.raw, then scan_2, and so on.
				do
				{
					String name = filename + "_" + i;
					tmp = new File(fileinit, name + "\\" + name + ".raw");
					i++;
				}
				while(tmp.exists());
				jopensaveDialog selectedFileWrapper = new jopensaveDialog("Choose file name", this);
				selectedFileWrapper.setCurrentDirectory(fileinit);
				String initialpath = jopensaveDialog.getFileName(tmp) + "\\" + tmp.getName();
				selectedFileWrapper.setFileName(initialpath);
				if(selectedFileWrapper.saveshow())
				{
					final File outfile = selectedFileWrapper.getSelectedFile();
					// The grandparent of the chosen file is stored, because each crop sits in its
					// own subfolder under the crop folder.
					File tmpfolder = outfile.getParentFile().getParentFile();
					if(!(fileinit.equals(tmpfolder)))
					{
						cropfolder = tmpfolder;
					}
					new ProgressManagerImpl()
					{
						@Override
						public Object doWork()
						{
							try
							{
							// Crops the zoom window clipped to the model; e.g. zoomx -5, zoomwidth
							// 20 and 100 columns give x 0 and w 15. Empty or out-of-range windows
							// write nothing.
							int x = Math.max(0, zoomx);
							int y = Math.max(0, zoomy);
							int w = Math.min(ciModel.getColumnCount(), zoomx + zoomwidth) - x;
							int h = Math.min(ciModel.getRowCount(), zoomy + zoomheight) - y;
							if((x < ciModel.getColumnCount()) && (y < ciModel.getRowCount()) && (w > 0) && (h > 0))
							{
								ciModel.crop(this, outfile, x, y, w, h);
							}
							}
							catch(Exception e)
							{
								ErrorHandler.logAndReportException(e);
							}
							return null;
						}
					}.invokeLater();
				}
			});
			menu.add(menuitem);
			menu.show((Component) e.getSource(), e.getX(), e.getY());
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if(startPoint != null && endPoint != null && image != null)
		{
			ExtendScrollTable table = cipanel.getExtendTable();
			double cols = getColumnCount();
			double rows = getRowCount();
			// These are cells per pixel, the inverse of the factors in contentPaintNoCheck; the
			// aspect-ratio branch picks the larger value to match that method's smaller
			// pixels-per-cell.
			double heightFactor = cols / getWidth();
			double widthFactor = rows / getHeight();
			if(aspectratio)
			{
				if(heightFactor < widthFactor)
				{
					heightFactor = widthFactor;
				}
				else
				{
					widthFactor = heightFactor;
				}
			}
			int startX = calcImageXstart();
			int startY = calcImageYstart();
			int x1 = Math.min(startPoint.x, endPoint.x);
			int x2 = Math.max(startPoint.x, endPoint.x);
			int y1 = Math.min(startPoint.y, endPoint.y);
			int y2 = Math.max(startPoint.y, endPoint.y);
			// w and h stay in pixels and only decide whether a band selection is horizontal or
			// vertical.
			int w = Math.abs(endPoint.x - startPoint.x);
			int h = Math.abs(endPoint.y - startPoint.y);
			// Drag corners are made relative to the centered image, scaled to cells and shifted by
			// the zoom origin into model indexes.
			x1 = (int)((x1 - startX) * heightFactor) + zoomx;
			x2 = (int)((x2 - startX) * heightFactor) + zoomx;
			y1 = (int)((y1 - startY) * widthFactor) + zoomy;
			y2 = (int)((y2 - startY) * widthFactor) + zoomy;
			if(selectionmode <= HOR_SELECTION)
			{
				boolean ctrl = e.isControlDown();
				if(rectselection == false)
				{
					if(w > h)
					{
						// 1: column selection
						if(table.setSelectState(1) == true)
						{
							ctrl = false;
						}
						table.setRowSelectionInterval(0, (int)maxrows - 1);
						setColumn(table, ctrl, x1, x2, 0, maxcols - 1);
					}
					else
					{
						// 0: row selection
						if(table.setSelectState(0) == true)
						{
							ctrl = false;
						}
						table.setColumnSelectionInterval(0, (int)maxcols - 1);
						setRow(table, ctrl, y1, y2, 0, maxrows - 1);
					}
				}
				else
				{
					// 3: matrix block selection
					if(table.setSelectState(3) == true)
					{
						ctrl = false;
					}
					setColumn(table, ctrl, x1, x2, 0, maxcols - 1);
					setRow(table, ctrl, y1, y2, 0, maxrows - 1);
				}
				repaint();
			}
			else if(selectionmode == RECT_ZOOM)
			{
				// The dragged cell rectangle becomes the new visible window; e.g. dragging over
				// columns 10..40 gives zoomx 10 and zoomwidth 30.
				zoomx = x1;
				zoomy = y1;
				zoomwidth = x2 - x1;
				zoomheight = y2 - y1;
			}
			else if(selectionmode == PAN_ZOOM)
			{
				// Moves the window against the drag: dragging right by 10 cells lowers zoomx by
				// 10, so the content follows the mouse.
				int dx = (startPoint.x < endPoint.x) ? -1 : 1;
				zoomx += (x2 - x1) * dx;
				int dy = (startPoint.y < endPoint.y) ? -1 : 1;
				zoomy += (y2 - y1) * dy;
			}
			if(selectionmode >= RECT_ZOOM)
			{
				contentPaint();
			}
		}
		// Points are cleared on every release, so a following click cannot reuse an old drag.
		startPoint = null;
		endPoint = null;
	}

	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		if(image != null)
		{
			int startX = calcImageXstart();
			int startY = calcImageYstart();
			g.drawImage(image, startX, startY, null);
			ExtendScrollTable table = null;
			if(cipanel != null)
			{
				table = cipanel.getExtendTable();
			}
			double width = getWidth();
			double height = getHeight();
			double elements = getColumnCount();
			double lines = getRowCount();
			double w = width / elements;
			double h = height / lines;
			if(aspectratio)
			{
				if(w > h)
				{
					w = h;
				}
				else
				{
					h = w;
				}
			}
			int size = 0;
			int old = -1;
			// Walks the visible rows and finds runs of equal type; the i == lines pass flushes the
			// last run. Only runs of type 2 are painted over the image.
			for(int i = 0; i <= lines; i++)
			{
				int value = getRowType(i);
				if((old != value) || (i == lines))
				{
					if(old == 2)
					{
						g.setColor(CellIdentifierModel.getColorByType(old, (old == 0) && (ciModel.getPrimaryCol() == i)));
						g.fillRect(startX, (int) Math.floor(size * h) + startY, image.getWidth(), (int) Math.ceil((i - size) * h));
					}
					size = i;
					old = value;
				}
			}
			old = -1;
			size = 0;
			for(int i = 0; i <= elements; i++)
			{
				int value = getColumnType(i);
				if((old != value) || (i == elements))
				{
					if(old == 2)
					{
						g.setColor(CellIdentifierModel.getColorByType(old, (old == 1) && (ciModel.getPrimaryCol() == i)));
						g.fillRect((int) Math.floor(size * w) + startX, startY, (int) Math.ceil((i - size) * w), image.getHeight());
					}
					size = i;
					old = value;
				}
			}
			if(table != null)
			{
				Color c = new Color(255, 255, 0, 100);
				int[] rows = table.getSelectedRows();
				int[] cols = table.getSelectedColumns();
				// Each selected block is filled once in semi-transparent yellow; e.g. rows
				// {2,3,4,7} and columns {5,6} give blocks rows 2-4 x columns 5-6 and row 7 x
				// columns 5-6.
				for(int r = 0; r < rows.length; r++)
				{
					for(int col = 0; col < cols.length; col++)
					{
						// Only the first index of a contiguous run in both rows and columns starts
						// a block; the while loops then extend it to the end of each run.
						if(((r == 0) || (rows[r] != rows[r - 1] + 1)) && ((col == 0) || (cols[col] != cols[col - 1] + 1)))
						{
							int tmpr = r + 1;
							int tmpc = col + 1;
							while((tmpr < rows.length) && (rows[tmpr] == (rows[tmpr - 1] + 1)))
							{
								tmpr++;
							}
							while((tmpc < cols.length) && (cols[tmpc] == (cols[tmpc - 1] + 1)))
							{
								tmpc++;
							}
							g.setColor(c);
							g.fillRect((int) Math.floor((cols[col] - zoomx) * w) + startX, (int) Math.floor((rows[r] - zoomy) * h) + startY, (int) (Math.ceil(tmpc - col) * w), (int) (Math.ceil(tmpr - r) * h));
						}
					}
				}
			}
		}
	}

	public void setAspectratio(boolean aspectratio)
	{
		this.aspectratio = aspectratio;
	}

	public void setCreated()
	{
		// Painting runs before created is set because contentPaint refuses to paint until created
		// is true; later calls do nothing.
		if(!created)
		{
			contentPaintNoCheck();
			created = true;
		}
	}

	public void setLayerIncluded(boolean included)
	{
		cipanel.setLayerIncluded(included);
	}

	public void setMaxRatio(double d)
	{
		// Takes a percentage, e.g. 50 becomes 0.5, and redraws at once.
		maxratio = d / 100;
		contentPaint();
	}

	public void setRowColIncluded(boolean included)
	{
		cipanel.setRowColIncluded(included);
	}

	public void setSelectionMode(byte selectionmode)
	{
		this.selectionmode = selectionmode;
		// Selection modes clear the table selection, since a zoom-mode selection would not match
		// the new mode.
		if(selectionmode <= HOR_SELECTION)
		{
			cipanel.getExtendTable().clearSelection();
			repaint();
		}
		if(selectionmode == PAN_ZOOM)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		}
		else
		{
			setCursor(Cursor.getDefaultCursor());
		}
	}

	public void setSpectralData(final ExtendScrollTable table, final int row, final int col)
	{
		if(spectralPanel != null && ciModel != null && table != null)
		{
			interruptThreadSpectra();
			spectralPanel.setGeneratingSpectra();
			threadSpectra = new Thread()
			{
				@Override
				public void run()
				{
					List<DataWrapper> data = new ArrayList<>();
					int max = ciModel.getLayerCount();
					int[] tmprow, tmpcol;
					if((row >= 0) && (col >= 0))
					{
						tmprow = new int[] { row };
						tmpcol = new int[] { col };
					}
					else
					{
						tmprow = table.getSelectedRows();
						tmpcol = table.getSelectedColumns();
					}
					// Spectra are sampled from the cross product of the chosen rows and columns.
					int len = tmprow.length * tmpcol.length;
					if(len > 0)
					{
						int resolution = ciModel.getResolution(2);
						int[] order = ciModel.getDataOrder();
						FastDecimal decimal = new FastDecimal();
						// Limits output to about ten spectra spread evenly; e.g. 25 cells give
						// maxstep 2.5 and samples at 0, 2.5, ..., 22.5, i.e. ten cells.
						double maxstep = Math.max(len / 10d, 1);
						// When layers are the middle data dimension, each cell's spectrum is read
						// in one pass; otherwise the loop below runs layer by layer and fills all
						// spectra together.
						if(order[1] == 2) // only in one spectra
						{
							for(double i = 0; i < len; i += maxstep)
							{
								int x;
								int y;
								// The flat sample index is split into row and column positions
								// following the model's inner data dimension.
								if(order[0] == 0)
								{
									x = (int) (i / tmpcol.length);
									y = (int) (i % tmpcol.length);
								}
								else
								{
									y = (int) (i / tmprow.length);
									x = (int) (i % tmprow.length);
								}
								// An interrupted thread returns without calling setData, so a
								// newer request's result is not overwritten.
								if(isInterrupted()) { return; }
								DataWrapper wrap = new DataWrapper(max, "");
								for(int k = 0; k < max; k += resolution)
								{
									ciModel.getDoubleAt(tmprow[x], tmpcol[y], k, decimal);
									wrap.setYvalueAt(k, (float) decimal.getValue());
								}
								data.add(wrap);
							}
						}
						else
						// spectral data located in all planes
						{
							for(double i = 0; i < len; i += maxstep)
							{
									// All wrappers are created first so that pos can address them
									// in the same sampling order on every layer.
									data.add(new DataWrapper(max, ""));
							}
							for(int k = 0; k < max; k += resolution)
							{
								int pos = 0;
								for(double i = 0; i < len; i += maxstep)
								{
									int x;
									int y;
									if(order[0] == 0)
									{
										x = (int) (i / tmpcol.length);
										y = (int) (i % tmpcol.length);
									}
									else
									{
										y = (int) (i / tmprow.length);
										x = (int) (i % tmprow.length);
									}
									if(isInterrupted()) { return; }
									ciModel.getDoubleAt(tmprow[x], tmpcol[y], k, decimal);
									data.get(pos++).setYvalueAt(k, (float) decimal.getValue());
								}
							}
						}
						ciModel.setCurrentLayer(0);
					}
					// Called even when nothing was selected, which clears the spectral panel with
					// an empty list.
					spectralPanel.setData(data);
				}
			};
			threadSpectra.start();
		}
	}

	public void setTableModel(final ImportWizard importWizard)
	{
		this.importWizard = importWizard;
		// invokeNow runs the model load through a progress manager; a null model clears the image
		// and also cleans up and drops the wizard.
		new ProgressManagerImpl()
		{
			@Override
			public Object doWork()
			{
				CellIdentifierModel ciModel = importWizard.getCellIdentifierModel(this);
				if(ciModel != null)
					setTableModel(this, ciModel);
				else
					clearImage();
				return null;
			}
		}.invokeNow();
	}

	public void setTableModel(ProgressManager manager)
	{
		// Reloads the image from the model the CellIdentifierPanel already holds.
		setTableModel(manager, cipanel.getCiModel());
	}

	public void spectralSelectionChanged(boolean printall)
	{
		cipanel.spectralSelectionChanged(printall);
	}

	public void zoomAll()
	{
		zoomy = 0;
		zoomx = 0;
		// Resets the window to the whole model; the image is rebuilt only once setCreated has been
		// called.
		zoomwidth = ciModel.getColumnCount();
		zoomheight = ciModel.getRowCount();
		contentPaint();
	}

	private int calcImageXstart()
	{
		// Offset that centers the image horizontally; e.g. a 500-pixel panel and a 300-pixel image
		// give 100.
		return (image != null) ? (int) (getWidth() / 2d - image.getWidth() / 2d) : 0;
	}

	private int calcImageYstart()
	{
		return (image != null) ? (int) (getHeight() / 2d - image.getHeight() / 2d) : 0;
	}

	private int count(int ind)
	{
		// Sizes per dimension: rows and columns of the visible window, and the number of display
		// bands.
		switch(ind)
		{
			case 0:
				return getRowCount();
			case 1:
				return getColumnCount();
			case 2:
				return defaultband.length;
			default:
				return 0;
		}
	}

	private void drawSelection(Graphics2D g2d, Point p1, Point p2)
	{
		if((selectionmode != PAN_ZOOM) && (p1 != null) && (p2 != null))
		{
			g2d.setStroke(AbstractRubberband.robberStroke);
			int w = Math.abs(p2.x - p1.x);
			int h = Math.abs(p2.y - p1.y);
			// 1D/2D selection
			if(!rectselection)
			{
				// horisontal
				if(w > h)
				{
					if(p1.x < p2.x)
					{
						g2d.drawRect(p1.x, calcImageYstart(), w, image.getHeight() - 1);
					}
					else
					{
						g2d.drawRect(p2.x, calcImageYstart(), w, image.getHeight() - 1);
					}
				}
				// vertical
				else
				{
					if(p1.y < p2.y)
					{
						g2d.drawRect(calcImageXstart(), p1.y, image.getWidth() - 1, h);
					}
					else
					{
						g2d.drawRect(calcImageXstart(), p2.y, image.getWidth() - 1, h);
					}
				}
			}
			// 2D selection	
			else
			{
				g2d.drawRect(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), w, h);
			}
		}
	}

	private int getColumnCount()
	{
		return zoomwidth;
	}

	private int getRowCount()
	{
		return zoomheight;
	}

	private int minCeil(double value, int limit)
	{
		// Caps the result at limit; e.g. 0.9 with limit 50 gives ceil(45) = 45 and 1.2 gives 50.
		return (int) Math.min(Math.ceil(value * limit), limit);
	}

	private void setAllSamples(WritableRaster raster, int[] rgba)
	{
		// Writes the three colour channels; setSample sets alpha alongside each one.
		for(int i = 0; i < MAXTYPE; i++)
		{
			setSample(raster, i, rgba[i]);
		}	
	}

	private void setColumn(ExtendScrollTable table, boolean ctrl, double x1, double x2, double min, double max)
	{
		// A range fully outside [min, max] is ignored; otherwise it is clamped, then added with
		// Ctrl or used to replace the selection.
		if((x1 > max) || (x2 < min)) { return; }
		x1 = Math.max(x1, min);
		x2 = Math.min(x2, max);
		if(ctrl)
		{
			table.addColumnSelectionInterval((int) x1, (int) x2);
		}
		else
		{
			table.setColumnSelectionInterval((int) x1, (int) x2);
		}
	}

	private void setMinMax(int tmp, FastDecimal decimal)
	{
		// Missing and saturated values are left out, so they cannot stretch the range used for
		// shading.
		if(decimal.isMissing()) { return; }
		double value = decimal.getValue();
		if(value >= saturatedValue) { return; }
		if(first[tmp])
		{
			min[tmp] = value;
			max[tmp] = value;
			first[tmp] = false;
		}
		else
		{
			if(min[tmp] > value)
			{
				min[tmp] = value;
			}
			if(max[tmp] < value)
			{
				max[tmp] = value;
			}
		}
	}

	private void setMinMax(ProgressManager manager)
	{
		final FastDecimal decimal = new FastDecimal();
		final int elements = ciModel.getColumnCount();
		final int elem_res = ciModel.getResolution(1);
		final int lines = ciModel.getRowCount();
		final int line_res = ciModel.getResolution(0);
		saturatedValue = ciModel.getSaturatedValue()-1;	// because this value will be used with < in setMinMax
		// Progress counts one step per cell read; resolution steps on rows and columns thin out
		// the samples.
		manager.setMaximumAndReset(defaultband.length * lines * elements / (line_res * elem_res));
		manager.setInfoText("Rendering image");
		final int[] order = ciModel.getDataOrder();
		final int[] index = new int[3];
		// count uses the zoom extents; setTableModel resets zoom to the full model before calling
		// this, so the whole model is scanned.
		int ind = order[2];
		int max0 = count(ind);
		int res = (ind == 2) ? 1 : ciModel.getResolution(ind);
		boolean multilayer = ciModel.isMultiLayer();
		for(int i = 0; i < max0; i += res)
		{
			index[ind] = i;
			int ind1 = order[1];
			int max1 = count(ind1);
			int res1 = (ind1 == 2) ? 1 : ciModel.getResolution(ind1);
			for(int m = 0; m < max1; m += res1)
			{
				index[ind1] = m;
				int ind2 = order[0];
				int max2 = count(ind2);
				int res2 = (ind2 == 2) ? 1 : ciModel.getResolution(ind2);
				for(int k = 0; k < max2; k += res2)
				{
					index[ind2] = k;
					// Multilayer models are read with getDirectDoubleAt and others with
					// getDoubleAt, both with the same band index.
					if(multilayer)
					{
						setMinMax(defaultband[index[2]], ciModel.getDirectDoubleAt(index[0], index[1], defaultband[index[2]], decimal));
					}
					else
					{
						setMinMax(defaultband[index[2]], ciModel.getDoubleAt(index[0], index[1], defaultband[index[2]], decimal));
					}
					manager.incStep();
				}
			}
		}
		
		// Only display bands get a range; other layers keep abs 0.
		for (int i : defaultband) {
			abs[i] = max[i] - min[i];		
		}		
	}

	private void setRow(ExtendScrollTable table, boolean ctrl, double y1, double y2, double min, double max)
	{
		if((y1 > max) || (y2 < min)) { return; }
		y1 = Math.max(y1, min);
		y2 = Math.min(y2, max);
		if(ctrl)
		{
			table.addRowSelectionInterval((int) y1, (int) y2);
		}
		else
		{
			table.setRowSelectionInterval((int) y1, (int) y2);
		}
	}

	private void setSample(WritableRaster raster, int j, int value)
	{
		// Fills every pixel of the current block from start/stop with the channel value and makes
		// it opaque (channel 3 is alpha in an ARGB raster).
		for(int y = start[0]; y < stop[0]; y++)
		{
			for(int x = start[1]; x < stop[1]; x++)
			{
				raster.setSample(x, y, j, value);
				raster.setSample(x, y, MAXTYPE, 255);
			}
		}
	}

	/**
	 * Depending on the element of the table the corresponding
	 * value will be assigned to the pixel.
	 *
	 * @param raster
	 * @param x
	 * @param y
	 * @param z
	 * @return true if all channels of the pixel have been set
	 */
	private boolean setSamples(WritableRaster raster, int x, int y, int z)
	{
		// Here x is the model row and y the model column, in that order.
		int type = ciModel.getType(x, y);
		// Types 2 and 4 hold data; all other types are painted in the colour of their type.
		if((type == 4) || (type == 2))
		{
			int band = defaultband[z];
			// Coordinates outside the model call error() on the shared decimal instead of reading
			// the model.
			if((x < 0) || (y < 0) || (x >= maxrows) || (y >= maxcols))
			{
				sampleDecimal.error();
			}
			else
			{
				ciModel.getDoubleAt(x, y, band, sampleDecimal);
			}
			if(sampleDecimal.isMissing())
			{
				setAllSamples(raster, missing_rgba);
				return true;
			}
			if(showaltitude)
			{
				// Scales the value into 0..255 within the layer range divided by the contrast;
				// e.g. min 0, abs 1000, maxratio 0.5: value 250 gives 127 and 600 is capped at
				// 255.
				int value = (int) (((sampleDecimal.getValue() - min[band]) / (abs[band] * maxratio)) * 255);
				if(value > 255)
				{
					value = 255;
				}
				setSample(raster, z, value);
			}
			else
			{
				setAllSamples(raster, white_rgba);
				// Without shading, data cells are plain white.
				return true; // image overwritten -> set image as set
			}
		}
		else
		{
			Color c = CellIdentifierModel.getColorByType(type, ((type == 0) && (ciModel.getPrimaryRow() == x)) || ((type == 1) && (ciModel.getPrimaryCol() == y)));
			rgba[0] = c.getRed();
			rgba[1] = c.getGreen();
			rgba[2] = c.getBlue();
			rgba[3] = 255;
			setAllSamples(raster, rgba);
			return true;
		}
		return false;
	}

	private void setSpectraOnPoint(Point p)
	{
		if(spectralPanel != null && image != null)
		{
			int startX = calcImageXstart();
			int startY = calcImageYstart();
			double rows = getRowCount();
			double cols = getColumnCount();
			int y = (int) ((p.getY() - startY) / (double) image.getHeight() * rows) + zoomy;
			int x = (int) ((p.getX() - startX) / (double) image.getWidth() * cols) + zoomx;
			// The upper bounds use the full model, because x and y are already shifted by the zoom
			// origin.
			if((ciModel != null) && (x >= 0) && (y >= 0) && (x < maxcols) && (y < maxrows))
			{
				setSpectralData(cipanel.getExtendTable(), y, x);
			}
			else
			{
				spectralPanel.setData(new ArrayList<>());
			}
		}
	}

	private void setTableModel(ProgressManager manager, CellIdentifierModel ciModelNew)
	{
		this.ciModel = ciModelNew;
		ciModel.init(manager);
		final int layercount = ciModel.getLayerCount();
		defaultband = ciModel.getDefaultBand();
		if(defaultband == null)
		{
			// Without model defaults, up to three bands are chosen: a multilayer model with 200
			// layers uses 50, 100 and 150, and other models use layers 0, 1 and 2.
			defaultband = new int[Math.min(layercount,MAXTYPE)];
			for(int i = 0;i < defaultband.length;i++)
			{
				if(ciModel.isMultiLayer())
				{
					int tmp = ciModel.getLayerCount() / 4;
					defaultband[i] = tmp * i + tmp; // middle range
				}
				else
				{
					defaultband[i] = i;
				}
			}
		}
		else
		{
			for(int i = 0;i < defaultband.length;i++)
			{
				// Clamps stored bands to the last existing layer.
				defaultband[i] = Math.min(defaultband[i],layercount - 1);
			}
		}
		if(ciModel.isMultiLayer())
		{
			// Multilayer data is always shaded by value and drawn with a fixed aspect ratio.
			aspectratio = true;
			showaltitude = true;
			if(spectralPanel != null)
			{
				spectralPanel.setTableModel(manager);
			}
		}
		min = new double[layercount];
		max = new double[layercount];
		abs = new double[layercount];
		first = new boolean[layercount];
		Arrays.fill(first, true);
		maxcols = ciModel.getColumnCount();
		maxrows = ciModel.getRowCount();
		zoomy = 0;
		zoomx = 0;
		zoomwidth = ciModel.getColumnCount();
		zoomheight = ciModel.getRowCount();
		// Use the stored min/max if available, otherwise compute it.
		if(showaltitude)
		{
			int[] values = ciModel.getMinMax();
			if(values != null)
			{
				// A stored min/max pair applies the same range to every layer.
				for(int i = 0; i < layercount; i++)
				{
					min[i] = values[0];
					max[i] = values[1];
					abs[i] = max[i] - min[i];
				}
			}
			else
			{
				setMinMax(manager);
			}
		}
		contentPaint();
		setSpectralData(null, -1, -1);
	}
	public JTextFieldButtonUppDown getContrastNumberField(){
		return contrastNumberField;
	}
}
