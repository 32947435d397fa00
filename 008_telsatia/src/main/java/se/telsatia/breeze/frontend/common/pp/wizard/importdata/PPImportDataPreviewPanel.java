/*
 * Shows the files chosen for import as a table of thumbnails and lets the user edit that list
 * before import: add, duplicate, remove, crop and split images vertically. Every edit changes the
 * list returned by the tabbed panel's getSelectedFiles in place and then refreshes the table, so
 * that list is the state shared with the rest of the wizard. Previews load lazily, either when a
 * row is handed to the table model or in bulk through "Load all", with each load running under a
 * cancellable progress dialog. Crop settings are kept on each file's CropImagePanel while the user
 * edits. The public crop method later applies them to the imported measurements, either cropping
 * in place or tiling into new measurements.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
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
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.CropImagePanel;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.breeze.util.raw.GenericGridTiler;
import se.telsatia.breeze.util.raw.RawCropHelper;
import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * Wizard page that owns the preview table and its toolbar, and turns table events (mouse, Delete
 * key, selection) into edits of the shared file list.
 */
public class PPImportDataPreviewPanel extends PPDescriptionPanel {

    /**
     * Source of the frame, the main panel and the mutable list of import files that every action
     * here reads and changes.
     */
    private final PPImportDataTabbedPanel tabbedPanel;
    private final BreezeTablePanel previewTable = new BreezeTablePanel();
    /**
     * Toolbar controls, kept in one list so the selection listener can enable or disable them and
     * addComponent can hand them to the main panel.
     */
    private final List<JComponent> buttons = new ArrayList<>();

    public PPImportDataPreviewPanel(PPImportDataTabbedPanel tabbedPanel) {
        super("", false);

        this.tabbedPanel = tabbedPanel;

        previewTable.setEditable(false);
        previewTable.addRowHeader(50);

        ImportTableModel model = new ImportTableModel();
        BreezeTable table = previewTable.getTable();
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setSelectOnFocus(false);
        // Lets the ImportFile that createVOVector puts in the second column be drawn as a
        // thumbnail instead of as text.
        table.setDefaultRenderer(ImportFile.class, new ImageFileCellRenderer());
        previewTable.initTable(model, null, false);

        // Right click builds a context menu for the row under the pointer; a double left click
        // opens the crop dialog for the selected row.
        table.addMouseListener(new MouseAdapter() {
            // Right click does not select new row, so handle it manually
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    int rowAtPoint = table.rowAtPoint(e.getPoint());
                    // rowAtPoint returns -1 below the last row, so a click on empty space keeps
                    // the current selection instead of failing.
                    if (rowAtPoint >= 0 && rowAtPoint < table.getRowCount()) {
                        table.setRowSelectionInterval(rowAtPoint, rowAtPoint);
                    }

                    BreezeFrame frame = tabbedPanel.getFrame();
                    BreezeContextMenu contextMenu = new BreezeContextMenu(frame, Color.red);

                    // Read after the manual selection above, so the menu acts on the row that was
                    // clicked.
                    ImportFile importFile = (ImportFile) previewTable.getSelectedVO();
                    CropImagePanel panel = importFile != null ? importFile.getCropImagePanel() : null;
                    // A CropImagePanel exists only once the preview image has been loaded, so crop
                    // and duplicate are offered only then, while Remove is always offered.
                    if (panel != null) {
                        contextMenu.addButtonCloseClick("Crop image...",
                                () -> PPImportDataPreviewPanel.this.cropSelected());
                        contextMenu.addButtonCloseClick("Duplicate",
                                () -> PPImportDataPreviewPanel.this.duplicateSelected());
                    }

                    contextMenu.addButtonCloseClick("Remove", () -> PPImportDataPreviewPanel.this.deleteSelected());

                    frame.addPage(contextMenu);
                    contextMenu.setPositionLater(e);
                } else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1) {
                    PPImportDataPreviewPanel.this.cropSelected();
                }
            }
        });
        // Delete removes every selected row, the same as the Remove button.
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    PPImportDataPreviewPanel.this.deleteSelected();
                }
            }
        });

        // Keeps the toolbar in step with the selection: single-row actions need exactly one
        // selected row, Remove needs at least one.
        table.getSelectionModel().addListSelectionListener(e -> {
            for (JComponent component : buttons) {
                boolean singleSelected = table.getSelectedRowCount() == 1;
                boolean someSelected = table.getSelectedRowCount() > 0;
                if (component instanceof BreezeButton btn) {
                    String desc = btn.getDesc();
                    // Buttons are matched by their description text, so changing a description in
                    // the createButton calls below must be mirrored here or the button stays
                    // disabled.
                    if (desc.equals("Crop image...") || desc.equals("Duplicate image")
                            || desc.equals("Split selected vertically...")) {
                        component.setEnabled(singleSelected);
                    }
                    if (desc.equals("Remove")) {
                        component.setEnabled(someSelected);
                    }
                }
            }
        });

        addOption(new BreezeLabel("Optionally, preview and edit images before they are imported"));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 5));
        buttonPanel.setOpaque(false);

        buttons.add(EntryMainHelper.createButton("Add files", "add2", this::add));
        BreezeButton duplicate = EntryMainHelper.createButton("Duplicate image", "duplicate",
                this::duplicateSelected);
        duplicate.setEnabled(false);
        buttons.add(duplicate);
        BreezeButton delete = EntryMainHelper.createButton("Remove", "delete2", this::deleteSelected);
        delete.setEnabled(false);
        buttons.add(delete);
        buttons.add(new BreezeSeparator.Vertical());
        // Loads every not-yet-loaded file in one cancellable progress run, advancing the group
        // progress by one step per file, whether or not that file needed loading.
        buttons.add(EntryMainHelper.createButton("loadAll", "Load all", "selectall", () -> {
            BreezeProgressDialog.startProgressWithCancel(tabbedPanel.getFrame(), new ProgressAction() {
                @Override
                public void runAction() {
                    BreezeProgressManager manager = getProgressManager();

                    List<ImportFile> selectedFiles = tabbedPanel.getSelectedFiles();
                    int step = manager.setGroupMaximumAndReset(selectedFiles.size());

                    for (ImportFile file : selectedFiles) {
                        if (!file.isLoaded()) {
                            file.load(manager);
                        }
                        manager.incStepGroup(step);
                    }

                    // Refreshes the table with the first file passed in, or null for an empty
                    // list, because getFirst would throw on an empty list.
                    previewTable.updateTable(selectedFiles.isEmpty() ? null : selectedFiles.getFirst(), false);
                }
            }, "Loading preview images");
        }));
        buttons.add(EntryMainHelper.createButton("Table cell height", "material/height",
                () -> previewTable.showCellHeightDialog(tabbedPanel.getMainPanel(), false)));
        buttons.add(new BreezeSeparator.Vertical());
        BreezeButton crop = EntryMainHelper.createButton("Crop image...", "crop", this::cropSelected);
        crop.setEnabled(false);
        buttons.add(crop);

        BreezeButton split = EntryMainHelper.createButton("Split selected vertically...", "vertical_split",
                () -> splitSelected(tabbedPanel));
        split.setEnabled(false);
        buttons.add(split);

        buttons.add(EntryMainHelper.createButton("Help", "help",
                () -> BrowserLauncher.open("https://docs.example/importing-images")));

        // Rows start 180 pixels tall; the renderer scales each thumbnail to whatever height the
        // cell has, so the cell height dialog can change this later.
        previewTable.setRowHeight(180);
        addOption(buttonPanel);
        addOptionFillBoth(previewTable);
    }

    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        for (JComponent component : buttons) {
            mainPanel.addRightButton(component);
        }
    }

    /**
     * Opens a crop dialog on a fresh CropImagePanel seeded with the file's current insets and
     * grid; the dialog's action listener copies the dialog's insets back into the file's own
     * InsetsPanel and redraws the row.
     */
    private void cropSelected() {
        ImportFile importFile = (ImportFile) previewTable.getSelectedVO();
        if (importFile != null && importFile.getCropImagePanel() != null) {
            CropImagePanel cropImagePanel = importFile.getCropImagePanel();
            InsetsPanel insetsPanel = cropImagePanel.getInsetsPanel();

            int[] insets = insetsPanel.getInsetsArray();

            // Does nothing when no row is selected or the preview is not yet loaded.
            BreezeOptionDialog.showDialog(tabbedPanel.getFrame(), AbstractBreezeDialog.MessageType.POPUP_OPTION
                    .createConfig()
                    .setColor(tabbedPanel.getMainPanel().getPageColor())
                    .setTitle("Crop Image")
                    .setCustomPanel(new CropImagePanel(cropImagePanel.getImage(), insets[0], insets[2], insets[1],
                            insets[3], InsetsPanel.InsetsType.Import,
                            insetsPanel.isGridEnabled(), insetsPanel.getGridRows(), insetsPanel.getGridColumns()))
                    .setActionListener(e -> {
                        ((CropImagePanel) e.getBreezeCustomPanel()).getInsetsPanel().copyInsets(insetsPanel);
                        previewTable.updateTable();
                    }));
        }
    }

    /**
     * The copy is inserted at the original's index, so it lands directly above it; an original at
     * index 3 ends up at index 4 with the copy at 3.
     */
    private void duplicateSelected() {
        ImportFile importFile = (ImportFile) previewTable.getSelectedVO();
        if (importFile != null) {
            List<ImportFile> list = tabbedPanel.getSelectedFiles();
            int i = list.indexOf(importFile);
            list.add(i, importFile.duplicate());
            previewTable.updateTable();
        }
    }

    /**
     * Asks for a piece count n and turns the selected file into n entries, each covering one
     * horizontal band of the image.
     */
    private void splitSelected(PPImportDataTabbedPanel entryPage) {
        BreezeMainPanel mainPanel = entryPage.getMainPanel();
        BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.INPUT_OPTION
                .createConfig()
                .setColor(mainPanel.getPageColor())
                .setTitle("Split image vertically")
                .setText("Number of split pieces")
                .setInputObject("2")
                .setActionListener(new BreezeActionListener() {
                    @Override
                    public void actionPerformed(BreezeActionListener.BreezeActionEvent e) {
                        // Input that is not a positive integer is ignored. A value of 1 leaves a
                        // single slice covering the whole height.
                        int num;
                        try {
                            // Input that does not parse as an integer closes the dialog with no
                            // change.
                            num = Integer.parseInt(e.result().toString());
                        } catch (NumberFormatException ex) {
                            return;
                        }
                        if (num < 1) {
                            return;
                        }

                        ImportFile importFile = (ImportFile) previewTable.getSelectedVO();
                        if (importFile != null && importFile.getCropImagePanel() != null) {
                            List<ImportFile> list = entryPage.getSelectedFiles();
                            int main = list.indexOf(importFile);

                            // The original keeps the bottom band (index n - 1), and its duplicates
                            // are made after this call.
                            setCropSplit(importFile, num - 1, num);

                            // Each duplicate gets the next band up and is inserted at the
                            // original's old index, which pushes earlier inserts down. For n = 3,
                            // band 1 is inserted first, then band 0 in front of it, giving bands
                            // 0, 1, 2 from top to bottom in the list.
                            for (int i = 1; i < num; i++) {
                                ImportFile dup = importFile.duplicate();
                                setCropSplit(dup, num - i - 1, num);
                                list.add(main, dup);
                            }
                            previewTable.updateTable();
                        }
                    }

                    // Computes band index num of count on the image height: the top inset is the
                    // band's start and the bottom inset is the height below the band's end.
                    private void setCropSplit(ImportFile dup, int num, int count) {
                        CropImagePanel panel = dup.getCropImagePanel();
                        int h = panel.getImage().getHeight();
                        // Integer division leaves a remainder, which the last band takes. With h =
                        // 100 and count = 3: h2 = 33; band 0 gets top 0 and bottom 67, band 1 gets
                        // top 33 and bottom 34, and band 2 gets top 66, with h2 grown to 34, and
                        // bottom 0.
                        int h2 = h / count;

                        int top = h2 * num;
                        if (num == count - 1) {
                            h2 = h - top;
                        }

                        // Writes only entries 0 (top) and 1 (bottom) of the array returned by
                        // getInsetsArray; the other two entries are left as they were.
                        int[] insets = panel.getInsetsPanel().getInsetsArray();
                        insets[0] = top;
                        insets[1] = h - (top + h2);
                    }
                }));
    }

    /**
     * Opens a multi-select image file chooser in the tabbed panel's current directory; its confirm
     * button is relabelled "Add".
     */
    private void add() {
        BreezeMainPanel mainPanel = tabbedPanel.getMainPanel();

        FileChooserPanel chooserPanel = new FileChooserPanel(mainPanel, null, false);
        chooserPanel.addDataFileFilters(FileChooserPanel.FilterType.IMAGE);
        chooserPanel.addAllSupported();
        chooserPanel.setMultiSelectionEnabled(true);

        chooserPanel.trySetCurrentDirectory(tabbedPanel.getCurrentDirectory());

        BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION
                .createConfig()
                .setColor(mainPanel.getPageColor())
                .setTitle("Add files")
                .setCustomPanel(new ViewPanelCustomPanel(chooserPanel, null, 0.85) {
                    @Override
                    public void customButton(BreezeButton btnClose, BreezeButton btnConf,
                            BreezeButton btnCanc) {
                        btnConf.setText("Add");
                    }
                })
                .setActionListener(e -> {
                    // New files are appended at the end of the shared list, after any existing
                    // entries.
                    tabbedPanel.getSelectedFiles()
                            .addAll(PPImportDataHelper.getImportFiles(chooserPanel.getSelectedFiles()));
                    previewTable.updateTable();
                }));
    }

    /**
     * Removes each selected value from the shared list by equality, refreshing the table after
     * each removal.
     */
    private void deleteSelected() {
        for (Object v : previewTable.getSelectedValues()) {
            tabbedPanel.getSelectedFiles().remove(v);
            previewTable.updateTable();
        }
    }

    @Override
    public void showEntry(Object entry, Object method) {
        super.showEntry(entry, method);
        previewTable.setTableList(tabbedPanel.getSelectedFiles(), null);
    }

    /**
     * Applies the stored crop settings to the measurements behind the loaded files, updating
     * allMeasurements to match the measurements that result.
     */
    public void crop(BreezeProgressManager manager, List<ImportFile> list, List<Measurement> allMeasurements) {
        List<ImportFile> toCrop = new ArrayList<>();
        for (ImportFile file : list) {
            // Files never loaded have no crop panel to read, so they are skipped, as are files
            // whose panel reports nothing to crop.
            if (file.isLoaded() && file.getCropImagePanel().shouldCrop()) {
                toCrop.add(file);
            }
        }

        if (!toCrop.isEmpty()) {
            manager.setInfoText("Cropping measurements");
            // The group maximum is the number of files; the grid branch also advances once per
            // tile, in addition to once per file.
            int step = manager.setGroupMaximumAndReset(toCrop.size());
            for (ImportFile file : toCrop) {
                Measurement m = file.getMeasurement();
                Group parent = m.getParent();
                CropImagePanel cropPanel = file.getCropImagePanel();

                // With a grid, the crop rectangle is split into rows × columns tiles, and each
                // tile becomes its own measurement under the same parent.
                if (cropPanel.hasGrid()) {
                    int c = cropPanel.getGridColumns();
                    int r = cropPanel.getGridRows();
                    GenericGridTiler.split(cropPanel.left(), cropPanel.top(), cropPanel.rightPos(), cropPanel.bottomPos(), c, r, (left, top, right, bottom, row, col) -> {
                        // Row and column are one-based and zero-padded, so tile row 0, column 1 of
                        // "Scan" is named "Scan_r01_c02" before uniqueness against the siblings is
                        // applied.
                        String name = String.format("%s_r%02d_c%02d", m.getName(), row + 1, col + 1);
                        Measurement cropped = RawCropHelper.createMeasurementUniqueName(m, parent.getChildList(), name);

                        RawCropHelper.cropImage(manager, left, top, right, bottom, m, cropped);
                        // A tile is added to allMeasurements only when the helper returned a
                        // measurement other than the source.
                        if (!m.equals(cropped)) {
                            allMeasurements.add(cropped);
                        }
                        manager.incStepGroup(step);
                    });

                    // After tiling, the source measurement is removed from the list and its
                    // parent, then deleted.
                    allMeasurements.remove(m);
                    parent.removeChild(m);
                    m.delete(false);
                } else {
                    RawCropHelper.cropImage(manager, cropPanel.left(), cropPanel.top(), cropPanel.rightPos(),
                            cropPanel.bottomPos(), m, m);
                }
                manager.incStepGroup(step);
            }
        }
    }

    /**
     * Loads each file, even one already loaded, with a progress manager that reports nowhere, then
     * applies the same crop rectangle to every file.
     */
    public void setCrop(List<ImportFile> files, Rectangle rectangle) {
        for (ImportFile file : files) {
            file.load(BreezeProgressManager.createEmpty());
            file.getCropImagePanel().setCrop(rectangle);
        }
    }

    /**
     * Table model with three columns: name, the ImportFile itself for the thumbnail renderer, and
     * an estimated size.
     */
    public class ImportTableModel extends DefaultBreezeTableImpl {

        /**
         * Builds one table row from an ImportFile; the size shown is the raw file length scaled by
         * the crop panel's cropped fraction once a preview is loaded.
         */
        public Vector createVOVector(Object o) {
            Vector row = new Vector();
            ImportFile file = (ImportFile) o;
            row.add(file.getName());
            row.add(file);

            File rawFile = file.getRawFile();
            if (rawFile != null) {
                CropImagePanel panel = file.getCropImagePanel();

                if (panel != null) {
                    // For example, a 4,000,000-byte file with a fraction of 0.5 shows as "1 MB",
                    // since byteCountToDisplaySize rounds down to whole units.
                    double percent = panel.getInsetsPanel().getPercentCropped();
                    row.add(FileUtils.byteCountToDisplaySize((long) (rawFile.length() * percent)));
                } else {
                    row.add(FileUtils.byteCountToDisplaySize(rawFile.length()));
                }
            } else {
                // Files with no raw file show "N/A" instead of a size.
                row.add("N/A");
            }

            return row;
        }

        @Override
        public List<Object> getTableHeader(List dataVector) {
            // The thumbnail column has an empty header.
            return Arrays.asList(new Object[] {"Name", "", "Size"});
        }

        /**
         * Starts loading the preview of a not-yet-loaded file when the table hands a row to the
         * model, repainting the table once loading finishes.
         */
        public void putVOIntoFields(Object o) {
            ImportFile file = (ImportFile) o;
            if (!file.isLoaded()) {
                BreezeProgressDialog.startProgressWithCancel(tabbedPanel.getFrame(), new ProgressAction() {
                    @Override
                    public void runAction() {
                        BreezeProgressManager progressManager = getProgressManager();
                        file.load(progressManager);
                    }

                    @Override
                    public void actionComplete() {
                        previewTable.repaint();
                    }
                }, "Loading preview image");
            }
        }

        /**
         * Widths for the name, thumbnail and size columns, in that order.
         */
        public int[] getColumnWidth() {
            return new int[] {
                    25,
                    60,
                    15
            };
        }
    }

    /**
     * Paints either a scaled preview with its crop insets and grid, or a centered message when no
     * preview exists.
     */
    public static class ImageFileCellRenderer extends BreezeTableCellRenderer {

        /**
         * Held between the lookup and the later paint call, because painting happens after
         * getTableCellRendererComponent returns.
         */
        private ImportFile importFile;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            this.importFile = (ImportFile) value;

            // An empty string is passed so the superclass paints only background and selection,
            // with no text.
            super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);

            setOpaque(true);
            return this;
        }

        @Override
        protected void paintComponent(Graphics _g) {
            super.paintComponent(_g);
            Graphics2D g = (Graphics2D) _g;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

            int w = getWidth();
            int h = getHeight();

            CropImagePanel cropImagePanel = importFile.getCropImagePanel();
            if (cropImagePanel != null) {
                InsetsPanel insetsPanel = cropImagePanel.getInsetsPanel();
                BufferedImage image = cropImagePanel.getImage();

                // A throwaway InsetsPanel is built on every paint to reuse its drawing of the
                // image, insets and grid at thumbnail size.
                InsetsPanel previewPanel = new InsetsPanel(image.getWidth(), image.getHeight(),
                        InsetsPanel.InsetsType.Import) {
                    @Override
                    public void drawContent(Graphics2D g, int x, int y, int w, int h) {
                        g.drawImage(image, x, y, w, h, null);
                    }
                };

                previewPanel.setInsets(insetsPanel.getInsetsArray());
                previewPanel.setGrid(insetsPanel.isGridEnabled());
                previewPanel.setGrid(insetsPanel.getGridRows(), insetsPanel.getGridColumns());
                // The handle size is set to zero, as this panel is only painted, never edited.
                previewPanel.setHandleSize(0);

                // Fit image inside current cell
                int imageW = image.getWidth(null);
                int imageH = image.getHeight(null);

                // Scales by the tighter of the two axes and clamps cell size to at least 1. A
                // 1000×500 image in a 200×180 cell gives ratio min(0.2, 0.36) = 0.2, a 200×100 fit
                // and an offset of (0, 40).
                float ratio = Math.min((float) Math.max(1, w) / imageW, (float) Math.max(1, h) / imageH);
                int fitW = Math.round(imageW * ratio);
                int fitH = Math.round(imageH * ratio);
                int fitX = (w - fitW) / 2;
                int fitY = (h - fitH) / 2;

                previewPanel.setSize(fitW, fitH);
                previewPanel.setBounds(0, 0, fitW, fitH);
                previewPanel.recomputeBaseZooms();

                // The transform is restored so the translation does not leak into later painting
                // of this cell.
                AffineTransform saved = g.getTransform();
                g.translate(fitX, fitY);
                previewPanel.drawContent(g);
                g.setTransform(saved);
            } else {
                // An earlier load error is shown in red; otherwise a prompt invites the user to
                // load the preview.
                String error = importFile.getLastErrorMessage();
                String str = error != null ? error : "Click here to load preview image";

                FontMetrics fm = g.getFontMetrics();
                int stringWidth = fm.stringWidth(str);
                int fontHeight = fm.getHeight();

                int x = (w - stringWidth) / 2;
                // Centers the text's line box vertically, then moves down by the ascent because
                // drawString takes the baseline.
                int y = (h - fontHeight) / 2 + fm.getAscent();

                g.setColor(error != null ? Color.RED : BreezeTheme.getInstance().getLabelForegroundDifuse());
                g.drawString(str, x, y);
            }
        }
    }

    /**
     * Standalone harness that opens the page in a window over a tabbed panel with a fixed list of
     * files.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        EntryMainPanel mainPanel = new EntryMainPanel() {
            @Override
            public BreezeFrame getFrame() {
                return new BreezeFrame(UpdateHelper.Product.Unknown);
            }
        };
        File root = new File(
                "C:\\Workspace\\IntegrationTest\\src\\main\\resources\\realtime\\play\\spectral\\spectral");
        // Each call builds seven new entries from numbered measurement folders, each with its PNG
        // preview loaded.
        PPImportDataTabbedPanel panel = new PPImportDataTabbedPanel(mainPanel, mainPanel) {
            @Override
            public List<ImportFile> getSelectedFiles() {
                List<ImportFile> list = new ArrayList<>();
                for (int i = 1; i <= 7; i++) {
                    File file = new File(root, "Measurement" + i);
                    ImportFile importFile = new ImportFile(file, ImportFile.ImportType.BreezeFolder);

                    try {
                        importFile.setImage(ImageIO.read(new File(file, "measurement_raw.png")));
                        // Gives every demo image a two-pixel inset on each side, so crop overlays
                        // are visible right away.
                        importFile.getCropImagePanel().getInsetsPanel().setInsets(2, 2, 2, 2);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    list.add(importFile);
                }
                return list;
            }
        };

        PPImportDataPreviewPanel testPanel = new PPImportDataPreviewPanel(panel);
        testPanel.showEntry(null, null);
        frame.getContentPane().add(testPanel);
        frame.setSize(1024, 800);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
