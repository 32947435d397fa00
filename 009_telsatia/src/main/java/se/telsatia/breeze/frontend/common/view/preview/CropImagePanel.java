/*
 * Shows an image for cropping: an insets panel draws the picture with draggable crop edges, and a
 * side column of number fields mirrors those edges both ways. Edits in the fields push new insets
 * into the insets panel, and its change callback pushes the new values back into the fields
 * through InputPanel.update. For segmentation and import types, optional split-grid controls set
 * grid rows and columns, and setInfo keeps the save-as checkbox text and state in step with the
 * grid. Positions can be kept in a static slot shared by every instance and reused later for an
 * image of the same size.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
    @Getter
    private final InsetsPanel insetsPanel;
    @Getter
    private final BufferedImage image;
    private final BreezeCheckBox saveAsCheckBox = new BreezeCheckBox("", false, this::setInfo);
    private final InputPanel inputPanel;
    /**
     * Held statically, so one saved set of insets and grid settings is shared by every panel;
     * storePositions overwrites it and useStoredPositions reads it.
     */
    private static StoredPositions storedPositions;

    public CropImagePanel(File imageFile, InsetsPanel.InsetsType type) {
        this(readImage(imageFile), 0, 0, 0, 0, type);
    }

    /**
     * Fails fast with a RuntimeException naming the absolute path when the file does not exist;
     * otherwise the image is loaded through ThumbnailManager.
     */
    public static BufferedImage readImage(File imageFile) {
        if (!imageFile.exists()) {
            throw new RuntimeException("Cannot find image file: " + imageFile.getAbsolutePath());
        }
        return ThumbnailManager.getInstance(0).getImage(imageFile);
    }

    public CropImagePanel(BufferedImage image, int top, int left, int bottom, int right, InsetsPanel.InsetsType type) {
        // Starts with the grid off and a 1 by 1 grid size ready for when it is switched on.
        this(image, top, left, bottom, right, type, false, 1, 1);
    }

    public CropImagePanel(BufferedImage image, int top, int left, int bottom, int right, InsetsPanel.InsetsType type, boolean initialGridValue, int initialGridRows, int initialGridColumns) {
        this.image = image;
        setLayout(new GridBagLayout());
        // The insets panel gets the image's pixel size and draws the image stretched into whatever
        // rectangle it passes to drawContent.
        insetsPanel = new InsetsPanel(image.getWidth(), image.getHeight(), type) {
            @Override
            public void drawContent(Graphics2D g2, int x, int y, int width, int height) {
                g2.drawImage(image, x, y, width, height, null);
            }
        };
        // Insets and grid are set before InputPanel is built, because its constructor copies the
        // current insets and grid values into its fields.
        insetsPanel.setInsets(top, left, bottom, right);
        insetsPanel.setGrid(initialGridValue);
        insetsPanel.setGrid(initialGridRows, initialGridColumns);
        inputPanel = new InputPanel(insetsPanel, type, this::setInfo);
        // Registered only once inputPanel exists, since every change reported by the insets panel
        // goes first to the setInsetsChanged hook and then refreshes the fields from the new
        // insets.
        insetsPanel.setInsetsChanged(i -> {
            setInsetsChanged(i);
            inputPanel.update();
        });
        setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        add(this.insetsPanel, c);
        // Column 1 holds the fields in a vertical scroll pane 150 pixels wide; the zero preferred
        // height leaves the height to the vertical fill.
        c = GridBagHelper.create(1, 0, new Insets(0, 12, 0, 0));
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.VERTICAL;
        BreezeScrollPane.VerticalOnly scroll = new BreezeScrollPane.VerticalOnly(this.inputPanel);
        scroll.setPreferredSize(new Dimension(150, 0));
        add(scroll, c);
        // Row 1, the save-as checkbox, is added only for segmentation and not under the product
        // excluded in this check; when it is left out its parent stays null, which setInfo treats
        // as hidden.
        if (type.equals(InsetsPanel.InsetsType.Segmentation) && !UpdateHelper.Product.getRunningProduct().equals(UpdateHelper.Product.SpectralViewer)) {
            c = new GridBagConstraints();
            c.gridy = 1;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(12, 0, 0, 0);
            add(saveAsCheckBox, c);
        }
        c = new GridBagConstraints();
        c.gridy = 2;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(12, 0, 0, 0);
        add(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Tip, "Hold Shift and left-click to draw a rectangle. Drag the red lines to adjust.\nUse the mouse wheel to zoom and middle-click and drag to pan."), c);
        // Runs after inputPanel is assigned, because setInfo reads the grid checkbox inside it.
        setInfo(false);
        // Fits the image into 90% of the screen: scale to the height first and, if that makes it
        // too wide, scale to the width. Example: a 1920 by 1080 screen gives 1728 by 972; a 4000
        // by 1000 image scales by 0.972 to 3888 wide, too wide, so the scale becomes 0.432. The
        // preferred width is then 1728 + 55 = 1783 (never under 750) and the height is always 972.
        Dimension dim = BreezeFrame.getScreenSize();
        double h = dim.getWidth() * 0.9;
        double v = dim.getHeight() * 0.9;
        double scaleRatio = v / image.getHeight();
        if (image.getWidth() * scaleRatio > h) {
            scaleRatio = h / image.getWidth();
        }
        setPreferredSize(new Dimension((int) Math.max(image.getWidth() * scaleRatio + 55, 750), (int) v));
    }

    public void setAspectRatio(boolean aspectRatio) {
        insetsPanel.setAspectRatio(aspectRatio);
    }

    @Override
    public boolean usePreferredSize() {
        return true;
    }

    /**
     * Called with the insets array on every change from the insets panel, before the fields
     * refresh; empty here, so a subclass can override it to react.
     */
    public void setInsetsChanged(int[] insets) {

    }

    /**
     * The insets array is ordered top, bottom, left, right, which differs from the top, left,
     * bottom, right order that setInsets takes.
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
     * Converts the bottom inset into the row where the crop ends; for example a height of 100 with
     * a bottom inset of 20 gives 80.
     */
    public int bottomPos() {
        return image.getHeight() - bottom();
    }

    public int right() {
        return insetsPanel.getInsetsArray()[3];
    }

    /**
     * Same conversion across the width: the column where the crop ends.
     */
    public int rightPos() {
        return image.getWidth() - right();
    }

    @Override
    public void okPressed(boolean ok) {
        // Only an accepted dialog is handled: the four fields trigger their change first, so the
        // insets listener applies their current values before the superclass handles the press; a
        // cancel does nothing here.
        if (ok) {
            this.inputPanel.triggerChange();
            super.okPressed(true);
        }
    }

    @Override
    public Object getResult() {
        return null;
    }

    /**
     * True when the box is ticked or the grid is on.
     */
    public boolean saveAsNewMeasurement() {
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
     * While the grid is on, the box is forced on and disabled. Turning the grid off re-enables it
     * but keeps it ticked, unless the box is hidden, in which case it is cleared.
     */
    private void setInfo(boolean byUser) {
        boolean grid = inputPanel.gridCheckBox.isSelected();
        String text;
        if (grid) {
            // Example: a 3 column by 2 row grid announces 6 new measurements.
            text = "Save grid cells as " + (getGridColumns() * getGridRows()) + " new measurements. Leave the original intact.";
        } else {
            text = "Save cropped image as a new measurement. Leave the original intact.";
        }
        saveAsCheckBox.setText(text);
        saveAsCheckBox.setEnabled(!grid);
        if (grid || saveAsCheckBox.getParent() == null) {
            saveAsCheckBox.setSelected(grid);
        }
    }

    public void setTopText(String description) {
        inputPanel.setTopText(description);
    }

    public void setBottomText(String description) {
        inputPanel.setBottomText(description);
    }

    public void setLeftText(String description) {
        inputPanel.setLeftText(description);
    }

    public void setRightText(String description) {
        inputPanel.setRightText(description);
    }

    public boolean shouldCrop() {
        return insetsPanel.shouldCrop();
    }

    /**
     * Saves the current image size with the insets and grid settings into the shared static slot,
     * replacing any earlier one.
     */
    public void storePositions() {
        storedPositions = new StoredPositions(image.getWidth(), image.getHeight(), top(), left(), bottom(), right(), hasGrid(), getGridRows(), getGridColumns());
    }

    public static CropImagePanel useStoredPositions(File imageFile, InsetsPanel.InsetsType type) {
        BufferedImage image = readImage(imageFile);
        // Stored positions are reused only for an image of exactly the same width and height;
        // otherwise the panel starts with zero insets and no grid.
        if (storedPositions != null && storedPositions.supportDimension(image)) {
            return new CropImagePanel(image, storedPositions.top, storedPositions.left, storedPositions.bottom, storedPositions.right, type, storedPositions.hasGrid, storedPositions.gridRows, storedPositions.gridColumns);
        }
        return new CropImagePanel(image, 0, 0, 0, 0, type);
    }

    private record StoredPositions(int width,
                                   int height,
                                   int top,
                                   int left,
                                   int bottom,
                                   int right,
                                   boolean hasGrid,
                                   int gridRows,
                                   int gridColumns) {

        public boolean supportDimension(BufferedImage image) {
            return image.getWidth() == width() && image.getHeight() == height();
        }
    }

    /**
     * Column of number fields for the crop edges, plus optional grid controls, placed one per grid
     * row.
     */
    private class InputPanel extends JPanel {
        private final BreezeInputField top = new BreezeInputField.Number("Top", "", "");
        private final BreezeInputField left = new BreezeInputField.Number("Left", "", "");
        private final BreezeInputField bottom = new BreezeInputField.Number("Bottom", "", "");
        private final BreezeInputField right = new BreezeInputField.Number("Right", "", "");
        private final BreezeCheckBox gridCheckBox = new BreezeCheckBox("Split", false);
        private final BreezeInputField gridColumns = new BreezeInputField.Number("Grid columns", "", "");
        private final BreezeInputField gridRows = new BreezeInputField.Number("Grid rows", "", "");

        public InputPanel(InsetsPanel insetsPanel, InsetsPanel.InsetsType type, BreezeCheckBox.CheckBoxCallback callback) {
            super(new GridBagLayout());
            setOpaque(true);
            // Top and bottom (rows 0 and 2) are left out for width-only cropping, left and right
            // (rows 1 and 3) for height-only, so the fields read top, left, bottom, right.
            if (!type.equals(InsetsPanel.InsetsType.WidthOnly)) {
                add(top, GridBagHelper.createWithWeigthX1(0, new Insets(5, 0, 0, 0)));
                add(bottom, GridBagHelper.createWithWeigthX1(2, new Insets(12, 0, 0, 0)));
            }
            if (!type.equals(InsetsPanel.InsetsType.HeightOnly)) {
                add(left, GridBagHelper.createWithWeigthX1(1, new Insets(12, 0, 0, 0)));
                add(right, GridBagHelper.createWithWeigthX1(3, new Insets(12, 0, 0, 0)));
            }
            setBackground(BreezeTheme.getInstance().getPanelBackground());
            int[] arr = insetsPanel.getInsetsArray();
            // Top and left show insets directly, while bottom and right show end positions.
            // Example: height 100 with bottom inset 20 shows 80.
            top.setValue(arr[0]);
            left.setValue(arr[2]);
            bottom.setValue(image.getHeight() - arr[1]);
            right.setValue(image.getWidth() - arr[3]);
            // Converts back: typing 70 into bottom on a 100-pixel-high image sets a bottom inset
            // of 30, passed in setInsets' top, left, bottom, right order.
            TextActionEvent.TextActionListener insetChangeListener = ev -> {
                int h = image.getHeight();
                int w = image.getWidth();
                insetsPanel.setInsets(top.getNumberInt(), left.getNumberInt(), h - bottom.getNumberInt(), w - right.getNumberInt());
            };
            // Listeners are attached after the initial values are set, so filling the fields does
            // not write back into the insets panel.
            top.addChangeListener(insetChangeListener);
            left.addChangeListener(insetChangeListener);
            bottom.addChangeListener(insetChangeListener);
            right.addChangeListener(insetChangeListener);
            this.gridCheckBox.setSelected(insetsPanel.isGridEnabled());
            this.gridCheckBox.setFontSize(12);
            // Toggling the split box enables the grid size fields to match, lets the outer panel
            // refresh the save-as checkbox through the callback, and then switches the grid on the
            // insets panel.
            this.gridCheckBox.addCallback(b -> {
                gridColumns.setEnabled(b);
                this.gridRows.setEnabled(b);
                callback.changed(b);
                insetsPanel.setGrid(this.gridCheckBox.isSelected());
            });
            this.gridColumns.setEnabled(insetsPanel.isGridEnabled());
            this.gridColumns.setValue(insetsPanel.getGridColumns());
            this.gridRows.setEnabled(insetsPanel.isGridEnabled());
            this.gridRows.setValue(insetsPanel.getGridRows());
            // Grid controls take rows 5 to 8 and are added only for segmentation and import types;
            // row 4 stays empty.
            if (type.equals(InsetsPanel.InsetsType.Segmentation) || type.equals(InsetsPanel.InsetsType.Import)) {
                add(new BreezeSeparator(), GridBagHelper.createWithWeigthX1(5, new Insets(12, 0, 0, 0)));
                add(this.gridCheckBox, GridBagHelper.createWithWeigthX1(6, new Insets(12, 0, 0, 0)));
                add(gridColumns, GridBagHelper.createWithWeigthX1(7, new Insets(12, 0, 0, 0)));
                add(this.gridRows, GridBagHelper.createWithWeigthX1(8, new Insets(12, 0, 0, 0)));
            }
            // A change to either grid size updates the insets panel, rows first, then refreshes
            // the save-as text so its measurement count matches.
            TextActionEvent.TextActionListener gridChangeListener = ev -> {
                insetsPanel.setGrid(this.gridRows.getNumberInt(), this.gridColumns.getNumberInt());
                setInfo(true);
            };
            // The filler in row 9 takes all spare height, keeping the fields packed at the top.
            JPanel fillerPanel = new JPanel();
            fillerPanel.setOpaque(false);
            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.gridy = 9;
            c.weighty = 1;
            c.anchor = GridBagConstraints.NORTH;
            c.insets = new Insets(0, 0, 0, 0);
            add(fillerPanel, c);
            this.gridColumns.addChangeListener(gridChangeListener);
            this.gridRows.addChangeListener(gridChangeListener);
        }

        /**
         * Runs after each insets change to write the panel's values back into the fields, with
         * bottom and right as end positions as in the initial fill.
         */
        public void update() {
            top.setValue(top());
            left.setValue(left());
            bottom.setValue(bottomPos());
            right.setValue(rightPos());
        }

        public void setTopText(String description) {
            top.setDescription(description);
        }

        public void setBottomText(String description) {
            bottom.setDescription(description);
        }

        public void setLeftText(String description) {
            left.setDescription(description);
        }

        public void setRightText(String description) {
            right.setDescription(description);
        }

        public void triggerChange() {
            top.triggerChange(true);
            left.triggerChange(true);
            bottom.triggerChange(true);
            right.triggerChange(true);
        }
    }
}
