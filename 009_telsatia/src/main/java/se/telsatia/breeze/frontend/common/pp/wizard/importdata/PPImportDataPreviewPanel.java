/*
 * Shows the import wizard's list of files as a table of image previews, where the user can load,
 * crop, duplicate, split, add and delete entries. All edits act on the list returned by the tabbed
 * panel's getSelectedFiles, which showEntry binds to the table, and each edit ends by refreshing
 * the table. Preview images load on demand: through the "Load all" action, or when a row's value
 * is handed to the table model. The image column is drawn by a custom renderer that fits the image
 * into the cell and overlays the crop lines. The public crop method later applies the stored
 * insets to each loaded file whose crop panel reports that cropping is needed.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.CropImagePanel;
import se.telsatia.breeze.util.raw.RawCropHelper;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * Wizard page that owns the preview table and exposes its actions both as main-panel buttons and
 * as a right-click menu on the rows.
 */
public class PPImportDataPreviewPanel extends PPDescriptionPanel {

    /**
     * Source of the shared file list, the frame, the main panel and the current directory; every
     * action goes through it.
     */
    private final PPImportDataTabbedPanel tabbedPanel;
    private final BreezeTablePanel previewTable = new BreezeTablePanel();
    /**
     * Turns each import file into the Name, image and Size cells; the model instance is kept so
     * the table can be initialised with it.
     */
    private final ImportTableModel tableModel;

    /**
     * Toolbar buttons and separators built once in the constructor and handed to the main panel by
     * addComponent each time this page adds its components.
     */
    private final List<JComponent> buttons = new ArrayList<>();


    /**
     * Sets up the table before the options are added: multi-row selection, the image renderer, the
     * model, then the mouse and key listeners that share the same crop, duplicate and delete
     * methods as the buttons.
     */
    public PPImportDataPreviewPanel(PPImportDataTabbedPanel tabbedPanel) {
        super("", false);

        this.tabbedPanel = tabbedPanel;

        previewTable.addRowHeader(50);

        tableModel = new ImportTableModel();

        var table = previewTable.getTable();
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setSelectOnFocus(false);

        table.setDefaultRenderer(PPImportDataHelper.ImportFile.class, new ImageFileCellRenderer());

        previewTable.initTable(tableModel, null, false);

        // A right-click selects the row under the pointer first, so the context menu acts on that
        // row; a click below the last row gives -1 and keeps the current selection.
        table.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    int r = table.rowAtPoint(e.getPoint());
                    if (r >= 0 && r < table.getRowCount()) {
                        table.setRowSelectionInterval(r, r);
                    }

                    var frame = tabbedPanel.getFrame();

                    var popupDialog = new BreezeContextMenu(frame, Color.red);

                    // Crop and Duplicate are offered only once the file has a crop panel, which is
                    // what loading the image provides; Delete is always offered.
                    var value = (PPImportDataHelper.ImportFile) previewTable.getSelectedVO();
                    if (value != null && value.getCropImagePanel() != null) {
                        popupDialog.addButtonCloseClick("Crop", () -> cropSelected());
                        popupDialog.addButtonCloseClick("Duplicate", () -> duplicateSelected());
                    }
                    popupDialog.addButtonCloseClick("Delete", () -> deleteSelected());

                    frame.addPage(popupDialog);
                    popupDialog.setPositionLater(e);
                }
            }
        });

        // The Delete key runs the same removal as the Delete button and menu entry, for every
        // selected row.
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteSelected();
                }
            }
        });

        addOption(new BreezeLabel("Preview and crop images, load image(s) by selecting measurement in table"));


        var toolbarPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 20, 5));
        toolbarPanel.setOpaque(false);

        // Loads every file of the list that is not yet loaded, in a cancellable progress dialog,
        // with one group step per file so the bar reaches its maximum even when some files are
        // skipped.
        buttons.add(EntryMainHelper.createButton("loadAll", "Load all", "selectall", () -> BreezeProgressDialog.startProgressWithCancel(tabbedPanel.getFrame(), new ProgressAction() {

            @Override
            public void runAction() throws Exception {
                var pManager = getProgressManager();
                var selectedFiles = tabbedPanel.getSelectedFiles();
                int groupIndex = pManager.setGroupMaximumAndReset(selectedFiles.size());
                for (var file : selectedFiles) {
                    if (!file.isLoaded()) {
                        file.load(pManager);
                    }
                    pManager.incStepGroup(groupIndex);
                }
                // getFirst would throw on an empty list, so the refresh is passed null in that
                // case.
                previewTable.updateTable(selectedFiles.isEmpty() ? null : selectedFiles.getFirst(), false);
            }
        }, "Loading preview images")));
        buttons.add(EntryMainHelper.createButton("Crop selected", "crop", this::cropSelected));
        buttons.add(new BreezeSeparator.Vertical());
        buttons.add(EntryMainHelper.createButton("Duplicate selected", "duplicate", this::duplicateSelected));
        buttons.add(EntryMainHelper.createButton("Split selected vertical", "vertical_split", () -> splitSelected(tabbedPanel)));
        buttons.add(new BreezeSeparator.Vertical());
        buttons.add(EntryMainHelper.createButton("Add file(s)", "add2", this::add));
        buttons.add(EntryMainHelper.createButton("Delete", "delete2", this::deleteSelected));
        buttons.add(new BreezeSeparator.Vertical());
        buttons.add(EntryMainHelper.createButton("Table height", "material/height", () -> previewTable.showCellHeightDialog(tabbedPanel.getMainPanel(), false)));

        // 180 pixels per row gives the image column room for a useful preview; the Table height
        // button lets the user change it.
        previewTable.setRowHeight(180);

        addOption(toolbarPanel);
        addOptionFillBoth(previewTable);

    }

    /**
     * Puts the prepared buttons, in creation order, on the main panel's right side.
     */
    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        for (var button : buttons) {
            mainPanel.addRightButton(button);
        }
    }

    /**
     * Edits the crop of the single selected row in a dialog, and does nothing when no row is
     * selected or the file has no crop panel yet.
     */
    private void cropSelected() {
        var value = (PPImportDataHelper.ImportFile) previewTable.getSelectedVO();
        if (value != null && value.getCropImagePanel() != null) {
            var insetsPanel = value.getCropImagePanel().getInsetsPanel();
            var array = insetsPanel.getInsetsArray();
            // The dialog works on a new crop panel built from the same image and the current
            // insets, so changes reach the row only through the copy in the callback below.
            BreezeOptionDialog.showDialog(tabbedPanel.getFrame(), tabbedPanel.getMainPanel().getPageColor(), AbstractBreezeDialog.MessageType.POPUP_OPTION, "Crop Image", "", new CropImagePanel(value.getCropImagePanel().getImage(), array[0], array[2], array[1], array[3], InsetsPanel.InsetsType.Import), null, event -> {
                CropImagePanel cropPanel = (CropImagePanel) event.getBreezeCustomPanel();
                // Copies the insets chosen in the dialog back into the row's own insets panel,
                // which the renderer and the crop method read.
                cropPanel.getInsetsPanel().copyInsets(insetsPanel);

                previewTable.updateTable();
            });
        }

    }

    /**
     * Inserts a copy of the selected file at the original's index, so the copy appears directly
     * above the original.
     */
    private void duplicateSelected() {
        var value = (PPImportDataHelper.ImportFile) previewTable.getSelectedVO();
        if (value != null) {
            var selectedFiles = tabbedPanel.getSelectedFiles();
            int index = selectedFiles.indexOf(value);
            selectedFiles.add(index, value.duplicate());

            previewTable.updateTable();
        }
    }

    /**
     * Asks for a slice count and turns the selected file into that many copies, each cropped to
     * one horizontal band of the image.
     */
    private void splitSelected(PPImportDataTabbedPanel tabbedPanel) {
        var mainPanel = tabbedPanel.getMainPanel();

        BreezeOptionDialog.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(), AbstractBreezeDialog.MessageType.INPUT_OPTION, "Split vertical", "Set number of splits", "2", new BreezeActionListener() {

            @Override
            public void actionPerformed(BreezeActionEvent e) {
                // Input that is not a positive integer is ignored. With split = 1 the loop never
                // runs, and the whole image becomes the single slice.
                int split;
                try {
                    split = Integer.parseInt(e.result().toString());
                } catch (NumberFormatException ex) {
                    return;
                }
                if (split < 1) {
                    return;
                }
                var value = (PPImportDataHelper.ImportFile) previewTable.getSelectedVO();
                if (value != null && value.getCropImagePanel() != null) {
                    var selectedFiles = tabbedPanel.getSelectedFiles();
                    int index = selectedFiles.indexOf(value);
                    // The original keeps the bottom band (index split - 1).
                    setCropSplit(value, split - 1, split);

                    // Each copy is inserted at the original's index, pushing earlier copies down,
                    // so with split = 3 the list ends as band 0, band 1, then the original with
                    // band 2, top to bottom.
                    for (int i = 1; i < split; i++) {
                        var duplicate = value.duplicate();
                        setCropSplit(duplicate, split - i - 1, split);
                        selectedFiles.add(index, duplicate);
                    }
                    previewTable.updateTable();
                }
            }

            // Writes band i of split into the first two insets entries: the first gets the band's
            // start row, the second the rows left below it.
            private void setCropSplit(PPImportDataHelper.ImportFile value, int i, int split) {
                var cropImagePanel = value.getCropImagePanel();
                int height = cropImagePanel.getImage().getHeight();
                // Integer division gives every band the same height and the last band takes the
                // remainder: height 301, split 3 gives bands starting at 0, 100 and 200, with the
                // last one 101 rows tall and a second entry of 0.
                int splitHeight = height / split;
                int start = splitHeight * i;
                if (i == split - 1) {
                    splitHeight = height - start;
                }
                var insetsPanel = cropImagePanel.getInsetsPanel();
                var array = insetsPanel.getInsetsArray();
                array[0] = start;
                array[1] = height - (start + splitHeight);

            }
        });

    }

    /**
     * Lets the user pick several image files, starting in the tabbed panel's current directory,
     * and appends them as import files at the end of the list.
     */
    private void add() {
        var mainPanel = tabbedPanel.getMainPanel();

        var fileSelectionPanel = new FileChooserPanel(mainPanel, null);
        fileSelectionPanel.addDataFileFilters(FileChooserPanel.FilterType.IMAGE);
        fileSelectionPanel.addAllSupported();
        fileSelectionPanel.setMultiSelectionEnabled(true);
        fileSelectionPanel.trySetCurrentDirectory(tabbedPanel.getCurrentDirectory());


        BreezeOptionDialog.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Add file(s)", "", new ViewPanelCustomPanel(fileSelectionPanel, null, 0.85) {
            @Override
            public void customButton(BreezeButton prevButton, BreezeButton okButton, BreezeButton cancelButton) {
                okButton.setText("Add");
            }
        }, null, event -> {
            var selectedFiles = tabbedPanel.getSelectedFiles();
            // New entries are added unloaded; their previews load only through "Load all" or when
            // their row's value is handed to the model.
            selectedFiles.addAll(PPImportDataHelper.getImportFiles(fileSelectionPanel.getSelectedFiles()));
            previewTable.updateTable();
        });
    }

    /**
     * Removes each selected value from the shared list and refreshes the table after each removal.
     */
    private void deleteSelected() {
        for (var value : previewTable.getSelectedValues()) {
            var selectedFiles = tabbedPanel.getSelectedFiles();
            selectedFiles.remove(value);
            previewTable.updateTable();
        }
    }

    /**
     * Each time the page is shown, the table is pointed at the list the tabbed panel currently
     * returns, so edits made here act on that same list.
     */
    @Override
    public void showEntry(Object entrydata, Object viewdata) {
        super.showEntry(entrydata, viewdata);

        previewTable.setTableList(tabbedPanel.getSelectedFiles(), null);
    }


// -------------------- Table part --------------------

    public class ImportTableModel extends DefaultBreezeTableImpl {

        /**
         * Builds one row: the file name, the file itself for the image column, and a size string,
         * or "N/A" when the file has no raw file.
         */
        @Override
        public Vector createVOVector(Object vo) {
            Vector vector = new Vector();

            var file = (PPImportDataHelper.ImportFile) vo;
            vector.add(file.getName());
            // The cell holds the ImportFile object rather than text, so the renderer registered
            // for that type in the constructor can draw its image.
            vector.add(file);
            var rawFile = file.getRawFile();
            if (rawFile != null) {
                var cropImagePanel = file.getCropImagePanel();
                if (cropImagePanel != null) {
                    // The raw file length is scaled by the crop factor, so a 10 MB raw file with a
                    // factor of 0.5 is shown as 5 MB, formatted by commons-io.
                    double percentCropped = cropImagePanel.getInsetsPanel().getPercentCropped();
                    vector.add(FileUtils.byteCountToDisplaySize((long) (rawFile.length() * percentCropped)));
                } else {
                    vector.add(FileUtils.byteCountToDisplaySize(rawFile.length()));
                }
            } else {
                vector.add("N/A");
            }

            return vector;
        }

        /**
         * The image column has an empty header because its cells carry no text.
         */
        @Override
        public List<Object> getTableHeader(List list) {
            return Arrays.asList("Name", "", "Size");
        }

        /**
         * When the table hands a row's value to the model, a file that is not yet loaded is loaded
         * in a progress dialog, and the table is repainted once the load completes so the preview
         * replaces the placeholder text.
         */
        @Override
        public void putVOIntoFields(Object vo) {
            var file = (PPImportDataHelper.ImportFile) vo;
            if (!file.isLoaded()) {
                BreezeProgressDialog.startProgressWithCancel(tabbedPanel.getFrame(), new ProgressAction() {
                    @Override
                    public void runAction() throws Exception {
                        file.load(getProgressManager());
                    }

                    @Override
                    public void actionComplete() {
                        previewTable.repaint();
                    }
                }, "Loading preview image");
            }
        }

        /**
         * One width per column in header order: Name, image, Size.
         */
        @Override
        public int[] getColumnWidth() {
            return new int[]{25, 60, 15};
        }
    }


    /**
     * Draws an ImportFile cell as its image scaled to fit and centred, with the crop lines on top,
     * or as a centred message when there is no crop panel.
     */
    public class ImageFileCellRenderer extends BreezeTableCellRenderer {

        /**
         * One renderer instance serves every cell, so this field holds the file of the cell
         * currently being prepared; paintComponent must run right after
         * getTableCellRendererComponent.
         */
        private PPImportDataHelper.ImportFile importFile;

        public ImageFileCellRenderer() {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            importFile = (PPImportDataHelper.ImportFile) value;

            // Passes an empty string so the base renderer paints no text over the image; only
            // selection colours and borders come from it.
            return super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, col);
        }

        @Override
        protected void paintComponent(final Graphics g) {
            Graphics2D g2 = (Graphics2D) g;

            //Set quality:
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

            int w = getWidth() - 1;
            int h = getHeight() - 1;

            //Clear rect
            g2.setColor(getBackground());
            // Fills with the background first because the image may not cover the whole cell after
            // aspect-preserving scaling.
            g2.fillRect(0, 0, w + 1, h + 1);

            var cropImagePanel = importFile.getCropImagePanel();
            if (cropImagePanel != null) {
                InsetsPanel panel = cropImagePanel.getInsetsPanel();
                int drawWidth = w;
                int drawHeight = h;
                BufferedImage origImage = cropImagePanel.getImage();

                // Uses the smaller of the two scales so the whole image fits: for a 299 by 179
                // cell and a 1000 by 400 image, xScale 0.299 is smaller, so the drawn height
                // becomes 400 × 0.299 = 119 and ty = 89 − 59 = 30.
                float xScale = (float) drawWidth / origImage.getWidth(null);
                float yScale = (float) drawHeight / origImage.getHeight(null);
                float scale = 1f;
                if (xScale > yScale) {
                    scale = yScale;
                    drawWidth = (int) ((w / xScale) * yScale);
                } else {
                    scale = xScale;
                    drawHeight = (int) ((h / yScale) * xScale);
                }

                // Center
                int tx = w / 2 - drawWidth / 2;
                int ty = h / 2 - drawHeight / 2;

                // The insets panel draws the image into the computed box, then its crop lines,
                // using the same scale on both axes.
                panel.drawContent(g2, tx, ty, drawWidth, drawHeight);
                panel.drawLines(g2, tx, ty, drawWidth, drawHeight, scale, scale);
            } else {
                // A stored error message is shown in red in place of the load hint.
                String lastErrorMessage = importFile.getLastErrorMessage();
                String notLoadedStr = lastErrorMessage != null ? lastErrorMessage : "Click here to load preview image";
                FontMetrics fontMetrics = g2.getFontMetrics();
                int strWidth = fontMetrics.stringWidth(notLoadedStr);
                g2.setColor(lastErrorMessage != null ? Color.red : BreezeTheme.getInstance().getLabelForegroundDifuse());
                g2.drawString(notLoadedStr, w / 2 - strWidth / 2, h / 2);
            }

            // The look-and-feel paint runs last, so borders and focus decoration appear over the
            // drawn image.
            getUI().paint(g, this);
        }

    }

    /**
     * Stand-alone test harness: a frame holding this page, fed seven folders whose images are read
     * from disk with 2 pixel insets on every side.
     */
    public static void main(String[] arg) {
        var frame = new javax.swing.JFrame("Test");
        frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

        EntryMainPanel mainPanel = new EntryMainPanel() {
            @Override
            public BreezeFrame getFrame() {
                return new BreezeFrame(UpdateHelper.Product.Unknown);
            }
        };

        File root = new File("C:\\Telsatia\\evince\\BreezeIntegrationTest\\src\\main\\resources\\realtime\\play\\spectral\\spectral");

        var comp = new PPImportDataPreviewPanel(new PPImportDataTabbedPanel(mainPanel, mainPanel) {
            @Override
            public List<PPImportDataHelper.ImportFile> getSelectedFiles() {

                var list = new ArrayList<PPImportDataHelper.ImportFile>();

                for (int i = 1; i <= 7; i++) {
                    File folder = new File(root, "Measurement" + i);
                    var file = new PPImportDataHelper.ImportFile(folder, PPImportDataHelper.ImportType.BreezeFolder);
                    try {
                        file.setImage(ImageIO.read(new File(folder, "measurement_raw.png")));
                        file.getCropImagePanel().getInsetsPanel().setInsets(2, 2, 2, 2);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    list.add(file);
                }
                return list;
            }
        });

        comp.showEntry(null, null);

        frame.getContentPane().add(comp);

        frame.setSize(1024, 800);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Crops the files that are loaded and whose crop panel reports that cropping is needed; when
     * there are none, nothing is reported to the progress manager.
     */
    public void crop(BreezeProgressManager pManager, List<PPImportDataHelper.ImportFile> files) {
        var filesToCrop = new ArrayList<PPImportDataHelper.ImportFile>();
        for (var file : files) {
            if (file.isLoaded()) {
                // Unloaded files are skipped because only loaded files carry the crop panel this
                // check reads.
                if (file.getCropImagePanel().shouldCrop()) {
                    filesToCrop.add(file);
                }
            }
        }
        if (!filesToCrop.isEmpty()) {
            pManager.setInfoText("Cropping measurements");
            // The progress group is sized by the filtered count, so each cropped file advances the
            // bar by one step.
            int groupIndex = pManager.setGroupMaximumAndReset(filesToCrop.size());
            for (var file : filesToCrop) {
                var cropPanel = file.getCropImagePanel();
                // The crop panel's left, top, right and bottom positions define the region, and
                // the file's measurement is passed for both of the last two arguments.
                RawCropHelper.cropImage(pManager, cropPanel.left(), cropPanel.top(), cropPanel.rightPos(), cropPanel.bottomPos(), file.getMeasurement(), file.getMeasurement());
                pManager.incStepGroup(groupIndex);
            }
        }
    }
}
