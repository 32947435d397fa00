/*
 * Lets the user build a grid of data files, laid out as rows and columns in one or more layers
 * with each layer shown as its own tab, and then combines them into one model. Each cell is a
 * button holding an ImageIdentifierPanel. Clicking the button imports a file into that cell, and a
 * right click offers to clear it; after either, the owning wizard and import panel are told to
 * refresh. Every change of shape rebuilds all tabs through updateLayout. createMultiModel reads
 * every cell's model into a MultiCellIdentifierModel.
 */
package se.telsatia.map.dataimport.multi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import se.telsatia.map.common.cleanup.CleanUpTabbedPane;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.dataimport.ImportWizard;
import se.telsatia.map.dataimport.identifier.ImageIdentifierPanel;
import se.telsatia.map.dataimport.merge.OriginalDataSource;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Panel that shows <code>ImageIdentifierPanel</code>s in a grid, one tab per
 * layer.
 */
public class MultiImagePanel extends CleanUpTabbedPane {

	/**
	 * Cells are indexed [layer][column][row]. Every layer and column holds the same counts, and
	 * getRows and getColumns rely on this by reading only layer 0 and column 0. The add and remove
	 * methods keep it true by acting on all layers at once.
	 */
	private ArrayList<ArrayList<ArrayList<ImageBorderPanel>>> imageMatrix;
	private MultiImageImportPanel multiImageImportPanel;
	private AbstractWizard multiImportWizard;
	private OriginalDataSource origCiModel;

	/**
	 * One grid cell: a white panel with the file name label above a button. The button's content
	 * is the cell's ImageIdentifierPanel and its icon is the platform's folder icon.
	 */
	public class ImageBorderPanel extends JPanel {
		private final ImageIdentifierPanel imagePanel;
		private final JLabel label = new JLabel();
		private final Icon folderIcon;
		private final JButton button;

		public ImageBorderPanel(ImageIdentifierPanel ip) {
			folderIcon = UIManager.getIcon("FileView.directoryIcon");
			button = new JButton() {
				@Override
				public String getToolTipText() {
					File file = getFile();
					if (file != null) {
						return file.getAbsolutePath();
					}
					if (origCiModel != null) {
						return "Original Matrix";
					}
					return null;
				}
			};
			this.imagePanel = ip;
			setBackground(Color.white);
			setLayout(new BorderLayout());
			button.setLayout(new BorderLayout());
			imagePanel.setOpaque(true);
			button.add(imagePanel, BorderLayout.CENTER);
			button.setIcon(folderIcon);
			add(label, BorderLayout.NORTH);
			add(button, BorderLayout.CENTER);
			// The label is set only here and in later updateFilename calls, so it must be
			// refreshed after the cell's import changes.
			updateFilename();
			ToolTipManager.sharedInstance().registerComponent(button);
		}

		public void addActionListener(ActionListener actionListener) {
		}

		/**
		 * Returns the first file of the cell's import wizard, or null when there is no panel, no
		 * wizard, a null file array or an empty one.
		 */
		public File getFile() {
			if (imagePanel != null && imagePanel.getImportWizard() != null) {
				File[] files = imagePanel.getImportWizard().getFiles();
				if (files != null) {
					if (files.length > 0) {
						return files[0];
					}
				}
			}
			return null;
		}

		public ImageIdentifierPanel getImagePanel() {
			return imagePanel;
		}

		/**
		 * The fallback text depends on the outer panel's origCiModel at the moment of the call.
		 * Cells created before setImportWizard keep their earlier text until this is called again.
		 */
		public void updateFilename() {
			File file = getFile();
			if (file != null) {
				label.setText(jopensaveDialog.getFileName(file));
			} else {
				if (origCiModel != null) {
					label.setText("Original Matrix");
				} else {
					label.setText("N/A");
				}
			}
		}
	}

	/**
	 * reshape sets this to false so that its many add and remove calls don't each rebuild the
	 * tabs. updateLayout does nothing while it is false.
	 */
	private boolean doupdate = true;
	private JFlatButton reshapeFlatButton;

	/**
	 * The order matters. addLayer first makes an empty layer with 0 rows and 0 columns. addColumn
	 * then adds an empty column, because getRows still reads 0. addRow puts one cell in it, giving
	 * a 1 x 1 grid in one layer.
	 */
	public MultiImagePanel() {
		super();
		setTabPlacement(RIGHT);
		imageMatrix = new ArrayList<>();
		addLayer();
		addColumn();
		addRow();
	}

	/**
	 * In every layer, the new column gets as many cells as the existing columns have rows.
	 */
	public void addColumn() {
		int m = getRows();
		for (int i = 0; i < getLayers(); i++) {
			ArrayList<ImageBorderPanel> col = new ArrayList<>();
			for (int j = 0; j < m; j++) {
				col.add(createImagePanel());
			}
			imageMatrix.get(i).add(col);
		}
		updateLayout();
	}

	/**
	 * The new layer copies the current row and column counts, so all tabs keep one shape.
	 */
	public void addLayer() {
		int m = getRows();
		int n = getColumns();
		ArrayList<ArrayList<ImageBorderPanel>> layer = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			ArrayList<ImageBorderPanel> col = new ArrayList<>();
			for (int j = 0; j < m; j++) {
				col.add(createImagePanel());
			}
			layer.add(col);
		}
		imageMatrix.add(layer);
		updateLayout();
	}

	public void addRow() {
		for (int k = 0; k < getLayers(); k++) {
			for (int i = 0; i < getColumns(); i++) {
				imageMatrix.get(k).get(i).add(createImagePanel());
			}
		}
		updateLayout();
	}

	/**
	 * True as soon as any cell in any layer has a loaded model; an all-empty grid gives false.
	 */
	public boolean canNext() {
		for (int k = 0; k < getLayers(); k++) {
			for (int i = 0; i < getColumns(); i++) {
				for (int j = 0; j < getRows(); j++) {
					ImageIdentifierPanel imagePanel = getValue(j, i, k).getImagePanel();
					if (imagePanel.getModel() != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Collects each cell's model and wizard into [row][column][layer] arrays and sizes the result.
	 * mm[j] is the largest row count in grid row j, nn[i] the largest column count in grid column
	 * i, and kk[k] the largest layer count in tab k; the totals are their sums. Example: a
	 * one-layer 2 x 1 grid with models of 10 x 5 and 15 x 7 gives mm = {10, 15} and nn = {7}, so M
	 * = 25 and N = 7. Empty cells add nothing and stay null in models.
	 */
	public CellIdentifierModel createMultiModel(boolean useProjectLoading, boolean renewgraphs) throws Exception {
		int m = getRows();
		int n = getColumns();
		int l = getLayers();
		CellIdentifierModel[][][] models = new CellIdentifierModel[m][n][l];
		ImportWizard[][][] wizards = new ImportWizard[m][n][l];
		int mm[] = new int[m];
		int nn[] = new int[n];
		int kk[] = new int[l];
		String[][] ll = new String[l][];
		for (int k = 0; k < l; k++) {
			// Reset for each tab, so layer counts are compared only among cells of the same tab.
			// The first loaded cell supplies that tab's layer names in ll[k]; a tab with no loaded
			// cell leaves ll[k] null.
			int nLayer = -1;
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < m; j++) {
					ImageIdentifierPanel imagePanel = getValue(j, i, k).getImagePanel();
					models[j][i][k] = imagePanel.getModel();
					wizards[j][i][k] = imagePanel.getImportWizard();
					if (models[j][i][k] != null) {
						if (mm[j] < models[j][i][k].getRowCount()) {
							mm[j] = models[j][i][k].getRowCount();
						}
						if (nn[i] < models[j][i][k].getColumnCount()) {
							nn[i] = models[j][i][k].getColumnCount();
						}
						if (kk[k] < models[j][i][k].getLayerCount()) {
							kk[k] = models[j][i][k].getLayerCount();
						}
						if (nLayer == -1) {
							nLayer = models[j][i][k].getLayerCount();
							ll[k] = new String[nLayer];
							for (int p = 0; p < nLayer; p++) {
								ll[k][p] = models[j][i][k].getLayerName(p);
							}
						} else if (models[j][i][k].getLayerCount() != nLayer) {
							throw new Exception("The number of layers must be same for all data");
						}
					}
				}
			}
		}
		int M = 0;
		for (int i : mm) {
			M += i;
		}
		int N = 0;
		for (int j : nn) {
			N += j;
		}
		int L = 0;
		for (int k : kk) {
			L += k;
		}
		return new MultiCellIdentifierModel(M, N, L, models, mm, nn, kk, ll, wizards, useProjectLoading, renewgraphs);
	}

	public int getColumns() {
		if (imageMatrix.size() > 0) {
			return imageMatrix.get(0).size();
		}
		return 0;
	}

	public int getLayers() {
		return imageMatrix.size();
	}

	public int getRows() {
		if (imageMatrix.size() > 0) {
			if (imageMatrix.get(0).size() > 0) {
				return imageMatrix.get(0).get(0).size();
			}
		}
		return 0;
	}

	/**
	 * The arguments run row, column, layer, the reverse of imageMatrix's nesting.
	 */
	public ImageBorderPanel getValue(int j, int i, int k) {
		return imageMatrix.get(k).get(i).get(j);
	}

	/**
	 * True only if every loaded cell's model is multi layer. Empty cells are skipped, so an
	 * all-empty grid also gives true.
	 */
	public boolean isMultiLayer() {
		for (int k = 0; k < getLayers(); k++) {
			for (int i = 0; i < getColumns(); i++) {
				for (int j = 0; j < getRows(); j++) {
					CellIdentifierModel model = getValue(j, i, k).getImagePanel().getModel();
					if (model != null) {
						if (!model.isMultiLayer()) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Drops the last column of every layer. At least one column is needed, because remove(c - 1)
	 * with c = 0 throws.
	 */
	public void removeColumn() {
		int c = getColumns();
		for (int i = 0; i < getLayers(); i++) {
			imageMatrix.get(i).remove(c - 1);
		}
		updateLayout();
	}

	public void removeLayer() {
		imageMatrix.remove(getLayers() - 1);
		updateLayout();
	}

	public void removeRow() {
		int r = getRows();
		for (int k = 0; k < getLayers(); k++) {
			for (int i = 0; i < getColumns(); i++) {
				imageMatrix.get(k).get(i).remove(r - 1);
			}
		}
		updateLayout();
	}

	/**
	 * Resizes every layer to newRows x newCols while keeping loaded cells. Cells with a file are
	 * gathered per layer in row-major order, then the grid grows or shrinks, then each layer is
	 * refilled row by row with its kept cells first and fresh empty cells after. Kept cells beyond
	 * the new cell count are dropped. Example: a 2 x 2 layer with files at (0,1) and (1,0),
	 * reshaped to 1 x 3, puts them at (0,0) and (0,1) and a new cell at (0,2). With clearimages,
	 * every image is cleared and nothing is kept.
	 */
	public void reshape(int newRows, int newCols, boolean clearimages) {
		doupdate = false;
		int cols = getColumns();
		int rows = getRows();
		List<List<ImageBorderPanel>> existingFilesPerLayer = new ArrayList<>();
		for (int k = 0; k < getLayers(); k++) {
			List<ImageBorderPanel> oldExistingFiles = new ArrayList<ImageBorderPanel>();
			existingFilesPerLayer.add(oldExistingFiles);
			for (int j = 0; j < rows; j++) {
				for (int i = 0; i < cols; i++) {
					ImageBorderPanel value = getValue(j, i, k);
					if (clearimages) {
						value.getImagePanel().clearImage();
					} else {
						if (value != null && value.getFile() != null) {
							// The check stops one panel object from being collected twice in a
							// layer, which would place it in two cells.
							if (!oldExistingFiles.contains(value)) {
								oldExistingFiles.add(getValue(j, i, k));
							}
						}
					}
				}
			}
		}
			// addRow and removeRow act on every layer, so the grid is resized once after the kept
			// cells of every layer have been collected.
			if (newRows > rows) {
				for (int j = rows; j < newRows; j++) {
					addRow();
				}
			} else {
				for (int j = rows; j > newRows; j--) {
					removeRow();
				}
			}
			if (newCols > cols) {
				for (int i = cols; i < newCols; i++) {
					addColumn();
				}
			} else {
				for (int i = cols; i > newCols; i--) {
					removeColumn();
				}
			}

		for (int k = 0; k < getLayers(); k++) {
			List<ImageBorderPanel> oldExistingFiles = existingFilesPerLayer.get(k);
			int oldIndex = 0;
			for (int j = 0; j < getRows(); j++) {
				for (int i = 0; i < getColumns(); i++) {
					if (oldIndex < oldExistingFiles.size()) {
						setValue(j, i, k, oldExistingFiles.get(oldIndex));
					} else {
						setValue(j, i, k, createImagePanel());
					}
					oldIndex++;
				}
			}
		}
		// Turned back on just before the single rebuild that ends the reshape.
		doupdate = true;
		updateLayout();
	}

	/**
	 * Links the panel to the wizard and import panel that are refreshed after each cell change.
	 * With an original data source, cell (0,0,0) is loaded with an ImportWizard wrapping it, so
	 * the grid starts with that data in its first cell.
	 */
	public void setImportWizard(MultiImageImportPanel multiImageImportPanel, AbstractWizard wizard,
			OriginalDataSource origCiModel) {
		this.multiImageImportPanel = multiImageImportPanel;
		this.multiImportWizard = wizard;
		this.origCiModel = origCiModel;
		if (origCiModel != null) {
			ImportWizard importWizard = new ImportWizard(null, null, false);
			importWizard.setMultiModel(origCiModel);
			ImageIdentifierPanel imagePanel = getValue(0, 0, 0).getImagePanel();
			imagePanel.setTableModel(importWizard);
			imagePanel.setCreated();
		}
	}

	/**
	 * Stored so that updateLayout can place a copy in each tab; the rebuild here shows it at once.
	 */
	public void setReshapeButton(JFlatButton reshapeFlatButton) {
		this.reshapeFlatButton = reshapeFlatButton;
		updateLayout();
	}

	public void setValue(int j, int i, int k, ImageBorderPanel value) {
		imageMatrix.get(k).get(i).set(j, value);
	}

	@Override
	protected void cleanUpChild() {
		imageMatrix = null;
		multiImageImportPanel = null;
		multiImportWizard = null;
		origCiModel = null;
	}

	/**
	 * Builds one 100 x 100 cell and wires its mouse and action handling. The listeners capture
	 * imagePanel and imageBorderPanel, so each acts on its own cell.
	 */
	private ImageBorderPanel createImagePanel() {
		ImageIdentifierPanel imagePanel = new ImageIdentifierPanel();
		ImageBorderPanel imageBorderPanel = new ImageBorderPanel(imagePanel);
		// create popup menu to clear image
		imageBorderPanel.button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				if (SwingUtilities.isRightMouseButton(evt)) {
					JPopupMenu popup = new JPopupMenu();
					JMenuItem menuItem = new JMenuItem("Clear");
					menuItem.addActionListener(l -> {
						imagePanel.clearImage();
						imageBorderPanel.updateFilename();
						if (multiImportWizard != null) {
							multiImportWizard.updateButtons();
						}
						if (multiImageImportPanel != null) {
							multiImageImportPanel.update(isMultiLayer());
						}
					});
					popup.add(menuItem);
					popup.show(imageBorderPanel, evt.getX(), evt.getY());
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				imageBorderPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				imageBorderPanel.setCursor(Cursor.getDefaultCursor());
			}
		});
		// set import image button
		imageBorderPanel.button.addActionListener(l -> {
			Project_GUI pm = null;
			if (multiImportWizard != null) {
				pm = multiImportWizard.getProjectGUI();
			}
			// The cell's current wizard is passed in. On a null result the cell's table model is
			// left as it was, but the label and buttons are still refreshed.
			ImportWizard importWizard = ImportHelper.importMultiDataFile(imagePanel.getImportWizard(), pm, null);
			if (importWizard != null) {
				imagePanel.setTableModel(importWizard);
				imagePanel.setCreated();
			}
			imageBorderPanel.updateFilename();
			// update next button
			if (multiImportWizard != null) {
				multiImportWizard.updateButtons();
			}
			if (multiImageImportPanel != null) {
				multiImageImportPanel.update(isMultiLayer());
			}
		});
		imageBorderPanel.setFocusable(false);
		// set size
		Dimension size = new Dimension(100, 100);
		imageBorderPanel.setPreferredSize(size);
		imageBorderPanel.setMinimumSize(size);
		imageBorderPanel.setMaximumSize(size);
		return imageBorderPanel;
	}

	/**
	 * Rebuilds every tab from scratch, with one GridBagLayout panel per layer and cell (j, i) at
	 * grid x = i, y = j, then asks the wizard to re-check its buttons.
	 */
	private void updateLayout() {
		if (doupdate) {
			// remove all components from tab pane
			removeAll();
			for (int k = 0; k < getLayers(); k++) {
				// create layer panel
				JPanel layePanel = new JPanel(new GridBagLayout());
				layePanel.setBackground(Color.white);
				// add image panel
				for (int i = 0; i < getColumns(); i++) {
					for (int j = 0; j < getRows(); j++) {
						layePanel.add(getValue(j, i, k),
								new GridBagConstraints(i, j, 1, 1, 0., 0., GridBagConstraints.NORTHWEST,
										GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
					}
				}
				// Copied for each tab because a Swing component can sit in only one parent; an
				// empty label holds the corner when there is no reshape button. Placed at column
				// getColumns() and row getRows() with weight 1, it takes the spare space and keeps
				// the cells packed at the top left.
				JComponent reshapeButton = new JLabel("");
				if (reshapeFlatButton != null) {
					reshapeButton = reshapeFlatButton.copyButton();
				}
				layePanel.add(reshapeButton,
						new GridBagConstraints(getColumns(), getRows(), 1, 1, 1., 1., GridBagConstraints.NORTHWEST,
								GridBagConstraints.NONE, new Insets(0, 0, 6, 6), 0, 0));
				// add layer to scroll pane
				JScrollPane scrollPane = new JScrollPane();
				scrollPane.setViewportView(layePanel);
				// add layer panel to tab panel
				addTab(String.valueOf(k + 1), scrollPane);
			}
			if (multiImportWizard != null) {
				multiImportWizard.updateButtons();
			}
		}
	}
}
