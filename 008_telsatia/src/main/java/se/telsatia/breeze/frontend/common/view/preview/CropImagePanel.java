/*
 * Builds a dialog panel for choosing a crop of an image as four insets, with an optional split of
 * the crop into a grid of cells. The image is drawn in an InsetsPanel where the user drags the
 * edges. An inner InputPanel shows the same crop as numeric fields. Each side pushes changes to
 * the other: the image panel through its insets-changed callback, the fields through their change
 * listeners. After OK, callers read the insets, edge positions and grid settings from the
 * accessors. The last crop can be kept in a static record and reapplied to a later image of the
 * same width and height.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JPanel;

import lombok.Getter;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.map.common.update.UpdateHelper;

public class CropImagePanel extends AbstractBreezeCustomPanel {
    @Getter private final InsetsPanel insetsPanel;
    @Getter private final BufferedImage image;
    /**
     * Its callback runs setInfo, which reads inputPanel, so the callback must not fire before the
     * constructor has assigned inputPanel.
     */
    private final BreezeCheckBox saveAsCheckBox = new BreezeCheckBox("", false, this::setInfo);
    private final InputPanel inputPanel;

    /**
     * Shared by every instance and null until storePositions first runs; useStoredPositions reads
     * it to seed a new panel.
     */
    private static StoredPositions storedPositions;

    public CropImagePanel(File imageFile, InsetsPanel.InsetsType insetsType) {
        this(readImage(imageFile), 0, 0, 0, 0, insetsType);
    }

    /**
     * Throws an unchecked exception when the file does not exist; otherwise reading is handed to
     * ThumbnailManager.
     */
    public static BufferedImage readImage(File imageFile) {
        if (!imageFile.exists()) throw new RuntimeException("Cannot find image file: " + imageFile.getAbsolutePath());
        return ThumbnailManager.getInstance(0).getImage(imageFile);
    }

    public CropImagePanel(BufferedImage image, int top, int left, int bottom, int right, InsetsPanel.InsetsType insetsType) {
        this(image, top, left, bottom, right, insetsType, false, 1, 1);
    }

    public CropImagePanel(BufferedImage image,
                          int top,
                          int left,
                          int bottom,
                          int right,
                          InsetsPanel.InsetsType insetsType,
                          boolean hasGrid,
                          int gridRows,
                          int gridColumns) {
        this.image = image;
        setLayout(new GridBagLayout());

        // Subclassed inline so the panel paints this image scaled into whatever rectangle x, y, w,
        // h it passes in.
        insetsPanel = new InsetsPanel(image.getWidth(), image.getHeight(), insetsType) {
            @Override
            public void drawContent(Graphics2D g, int x, int y, int w, int h) {
                g.drawImage(CropImagePanel.this.image, x, y, w, h, null);
            }
        };
        // Must run before InputPanel is built, because InputPanel copies the current insets and
        // grid settings out of insetsPanel into its fields.
        setCrop(top, left, bottom, right, hasGrid, gridRows, gridColumns);

        inputPanel = new InputPanel(insetsPanel, insetsType, this::setInfo);
        // Dragging on the image updates the fields: the setInsetsChanged hook runs first, then
        // InputPanel.update rewrites all four numbers.
        insetsPanel.setInsetsChanged(insets -> {
            setInsetsChanged(insets);
            inputPanel.update();
        });
        setOpaque(false);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(insetsPanel, gbc);
        gbc = GridBagHelper.create(1, 0, new Insets(0, 12, 0, 0));
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.VERTICAL;
        var sp = new BreezeScrollPane.VerticalOnly(inputPanel);
        sp.setPreferredSize(new Dimension(150, 0));
        add(sp, gbc);

        // The save-as box only enters the layout for segmentation outside SpectralViewer; when it
        // is absent its parent stays null, which setInfo checks.
        if (insetsType.equals(InsetsPanel.InsetsType.Segmentation) && !UpdateHelper.Product.getRunningProduct().equals(UpdateHelper.Product.SpectralViewer)) {
            gbc = new GridBagConstraints();
            gbc.gridy = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(12, 0, 0, 0);
            add(saveAsCheckBox, gbc);
        }

        gbc = new GridBagConstraints();
        gbc.gridy = 2;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(12, 0, 0, 0);

        add(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Tip, "Hold Shift and left-click to draw a rectangle. Drag the red lines to adjust.\nUse the mouse wheel to zoom and middle-click and drag to pan."), gbc);

        setInfo(false);

        // Fits the image into 90% of the screen: scale to the height first, and scale to the width
        // instead if the result is too wide. For a 1920 by 1080 screen and a 4000 by 2000 image, s
        // = 972 / 2000 = 0.486 gives a width of 1944, which exceeds 1728, so s becomes 1728 / 4000
        // = 0.432.
        var d = BreezeFrame.getScreenSize();

        final var maxW = d.getWidth() * 0.9;
        final var maxH = d.getHeight() * 0.9;
        double s = maxH / image.getHeight();
        if (image.getWidth() * s > maxW) {
            s = maxW / image.getWidth();
        }

        // Width adds 55 to the scaled image width and is at least 750, so the example gives 1783
        // by 972; the height is always 90% of the screen height.
        setPreferredSize(new Dimension((int) Math.max(image.getWidth() * s + 55, 750), (int) maxH));
    }

    public void setCrop(int top, int left, int bottom, int right, boolean hasGrid, int gridRows, int gridColumns) {
        insetsPanel.setInsets(top, left, bottom, right);
        insetsPanel.setGrid(hasGrid);
        insetsPanel.setGrid(gridRows, gridColumns);
    }

    /**
     * Converts a rectangle in image pixels to insets and leaves the grid unchanged. For a 1000 by
     * 800 image with x 10, y 20, width 300, height 400: top 20, left 10, bottom 800 - 420 = 380,
     * right 1000 - 310 = 690.
     */
    public void setCrop(Rectangle r) {
        insetsPanel.setInsets(r.y, r.x, this.image.getHeight() - (r.y + r.height), this.image.getWidth() - (r.x + r.width));
    }

    public void setAspectRatio(boolean aspectRatio) {
        insetsPanel.setAspectRatio(aspectRatio);
    }

    @Override
    public boolean usePreferredSize() {
        return true;
    }

    /**
     * Receives the new insets on each change from insetsPanel, before the fields refresh; it does
     * nothing in this class.
     */
    public void setInsetsChanged(int[] insets) {
    }

    /**
     * The insets array holds top at 0, bottom at 1, left at 2 and right at 3, unlike the top,
     * left, bottom, right argument order of setInsets; these accessors do the mapping.
     */
    public int top() {
        return insetsPanel.getInsetsArray()[0];
    }

    public int left() {
        return insetsPanel.getInsetsArray()[2];
    }

    public int bottom() {
        return insetsPanel.getInsetsArray()[1];
    }

    /**
     * Edge position measured from the top of the image, as the Bottom field shows it; height 800
     * with a bottom inset of 380 gives 420. rightPos does the same from the left side.
     */
    public int bottomPos() {
        return image.getHeight() - bottom();
    }

    public int right() {
        return insetsPanel.getInsetsArray()[3];
    }

    public int rightPos() {
        return image.getWidth() - right();
    }


    @Override
    public void okPressed(boolean checked) {
        // Only on confirm, each crop field fires its change so the text listener re-applies any
        // typed values to insetsPanel before super.okPressed runs.
        if (checked) {
            inputPanel.triggerChange();
            super.okPressed(true);
        }
    }

    /**
     * Returns no result; callers read the crop and grid through the accessors.
     */
    @Override
    public Object getResult() {
        return null;
    }

    public boolean saveAsNewMeasurement() {
        // A grid split always counts as saving new measurements, whatever the box shows.
        return saveAsCheckBox.isSelected() || hasGrid();
    }

    public boolean hasGrid() {
        return insetsPanel.hasGrid();
    }

    public int getGridRows() {
        return insetsPanel.getGridRows();
    }

    public int getGridColumns() {
        return insetsPanel.getGridColumns();
    }

    /**
     * Checkbox callback. The argument is ignored and the state is read from the grid checkbox
     * instead. When splitting, the box is forced on and locked. When not splitting, it keeps
     * whatever the user last chose, unless the box is hidden, in which case it is cleared.
     */
    private void setInfo(boolean val) {
        final var hasGrid = inputPanel.gridCheckBox.isSelected();
        // The count comes from insetsPanel; 3 columns and 2 rows give 6 new measurements.
        saveAsCheckBox.setText(hasGrid ? "Save grid cells as " + (getGridColumns() * getGridRows()) + " new measurements. Leave the original intact." : "Save cropped image as a new measurement. Leave the original intact.");
        saveAsCheckBox.setEnabled(!hasGrid);
        if (hasGrid || saveAsCheckBox.getParent() == null) {
            saveAsCheckBox.setSelected(hasGrid);
        }
    }

    /**
     * Column of numeric fields mirroring insetsPanel: Top and Left hold insets, while Bottom and
     * Right hold edge positions.
     */
    private class InputPanel extends JPanel {
        private final BreezeInputField top = new BreezeInputField.Number("Top", "", "");
        private final BreezeInputField left = new BreezeInputField.Number("Left", "", "");
        private final BreezeInputField bottom = new BreezeInputField.Number("Bottom", "", "");
        private final BreezeInputField right = new BreezeInputField.Number("Right", "", "");
        private final BreezeCheckBox gridCheckBox = new BreezeCheckBox("Split", false);

        private final BreezeInputField gridColumns = new BreezeInputField.Number("Grid columns", "", "");
        private final BreezeInputField gridRows = new BreezeInputField.Number("Grid rows", "", "");


        public InputPanel(final InsetsPanel ip, InsetsPanel.InsetsType type, BreezeCheckBox.CheckBoxCallback callback) {
            super(new GridBagLayout());
            setOpaque(true);

            // WidthOnly hides Top and Bottom and HeightOnly hides Left and Right; rows 0 to 3 keep
            // the order Top, Left, Bottom, Right for whichever fields are shown.
            if (!type.equals(InsetsPanel.InsetsType.WidthOnly)) {
                add(top, GridBagHelper.createWithWeigthX1(0, new Insets(5, 0, 0, 0)));
                add(bottom, GridBagHelper.createWithWeigthX1(2, new Insets(12, 0, 0, 0)));
            }
            if (!type.equals(InsetsPanel.InsetsType.HeightOnly)) {
                add(left, GridBagHelper.createWithWeigthX1(1, new Insets(12, 0, 0, 0)));
                add(right, GridBagHelper.createWithWeigthX1(3, new Insets(12, 0, 0, 0)));
            }
            setBackground(BreezeTheme.getInstance().getPanelBackground());

            final int[] insets = ip.getInsetsArray();
            top.setValue(insets[0]);
            left.setValue(insets[2]);
            // Bottom and Right display positions: an 800-pixel-tall image with a bottom inset of
            // 100 shows 900.
            bottom.setValue(image.getHeight() - insets[1]);
            right.setValue(image.getWidth() - insets[3]);

            // Any field change resends all four values and turns the positions back into insets,
            // so a Bottom of 700 on an 800-pixel image becomes 800 - 700 = 100.
            final var textListener = (TextActionEvent.TextActionListener) x -> ip.setInsets(top.getNumberInt(), left.getNumberInt(), image.getHeight() - bottom.getNumberInt(), image.getWidth() - right.getNumberInt());

            top.addChangeListener(textListener);
            left.addChangeListener(textListener);
            bottom.addChangeListener(textListener);
            right.addChangeListener(textListener);

            gridCheckBox.setSelected(ip.isGridEnabled());
            gridCheckBox.setFontSize(12);
            // Enables the count fields, lets the outer panel refresh its save-as box, then
            // switches the grid on insetsPanel.
            gridCheckBox.addCallback((c) -> {
                gridColumns.setEnabled(c);
                gridRows.setEnabled(c);
                callback.changed(c);
                ip.setGrid(gridCheckBox.isSelected());
            });

            gridColumns.setEnabled(ip.isGridEnabled());
            gridColumns.setValue(ip.getGridColumns());
            gridRows.setEnabled(ip.isGridEnabled());
            gridRows.setValue(ip.getGridRows());

            // Grid controls appear only for segmentation and import; for other types these fields
            // are built but never added.
            if (type.equals(InsetsPanel.InsetsType.Segmentation) || type.equals(InsetsPanel.InsetsType.Import)) {

                add(new BreezeSeparator(), GridBagHelper.createWithWeigthX1(5, new Insets(12, 0, 0, 0)));
                add(gridCheckBox, GridBagHelper.createWithWeigthX1(6, new Insets(12, 0, 0, 0)));
                add(gridColumns, GridBagHelper.createWithWeigthX1(7, new Insets(12, 0, 0, 0)));
                add(gridRows, GridBagHelper.createWithWeigthX1(8, new Insets(12, 0, 0, 0)));
            }
            // Sends the counts as rows, then columns, and refreshes the save-as text so its cell
            // count follows.
            var gridTextListener = (TextActionEvent.TextActionListener) x -> {
                ip.setGrid(gridRows.getNumberInt(), gridColumns.getNumberInt());
                setInfo(true);
            };

            // Empty filler in row 9 takes all spare height, so the fields stay packed at the top.
            final var headerFiller = new JPanel();
            headerFiller.setOpaque(false);
            var gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.gridy = 9;
            gbc.weighty = 1;
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.insets = new Insets(0, 0, 0, 0);
            add(headerFiller, gbc);

            gridColumns.addChangeListener(gridTextListener);
            gridRows.addChangeListener(gridTextListener);
        }

        public void update() {
            top.setValue(top());
            left.setValue(left());
            bottom.setValue(bottomPos());
            right.setValue(rightPos());
        }

        public void setTopText(String txt) {
            top.setDescription(txt);
        }

        public void setBottomText(String txt) {
            bottom.setDescription(txt);
        }

        public void setLeftText(String txt) {
            left.setDescription(txt);
        }

        public void setRightText(String txt) {
            right.setDescription(txt);
        }

        /**
         * Only the four crop fields fire; the grid fields are not included.
         */
        public void triggerChange() {
            top.triggerChange(true);
            left.triggerChange(true);
            bottom.triggerChange(true);
            right.triggerChange(true);
        }
    }


    public void setTopText(String txt) {
        inputPanel.setTopText(txt);
    }

    public void setBottomText(String txt) {
        inputPanel.setBottomText(txt);
    }

    public void setLeftText(String txt) {
        inputPanel.setLeftText(txt);
    }

    public void setRightText(String txt) {
        inputPanel.setRightText(txt);
    }

    public boolean shouldCrop() {
        return insetsPanel.shouldCrop();
    }


    /**
     * Replaces any earlier snapshot with the current insets and grid, together with the image size
     * they apply to.
     */
    public void storePositions() {
        storedPositions = new StoredPositions(image.getWidth(), image.getHeight(),
                top(), left(), bottom(), right(), hasGrid(), getGridRows(), getGridColumns());
    }

    public static CropImagePanel useStoredPositions(File imageFile, InsetsPanel.InsetsType type) {
        final var image = readImage(imageFile);
        // The stored crop is reused only for an image of exactly the same width and height. Any
        // other size, or nothing stored yet, starts with no crop and no grid.
        if (storedPositions != null && storedPositions.supportDimension(image)) {
            return new CropImagePanel(image, storedPositions.top(), storedPositions.left(), storedPositions.bottom(), storedPositions.right(), type, storedPositions.hasGrid, storedPositions.gridRows(), storedPositions.gridColumns());
        } else {
            return new CropImagePanel(image, 0, 0, 0, 0, type);
        }
    }

    /**
     * One saved crop; width and height record the image size it was made for.
     */
    private record StoredPositions(int width, int height, int top, int left, int bottom, int right, boolean hasGrid,
                                   int gridRows, int gridColumns) {
        public boolean supportDimension(BufferedImage image) {
            return image.getWidth() == width() && image.getHeight() == height();
        }
    }
}
