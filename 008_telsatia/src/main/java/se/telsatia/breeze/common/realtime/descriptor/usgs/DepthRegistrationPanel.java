/*
 * Provides a Swing view for registering depth along a core image: the user lays parallel strips
 * ("lines") over a measurement thumbnail and marks core, rubble, loss and compartment spans,
 * true-depth markers and notes on each strip. The outer panel owns the toolbar and forwards every
 * button action to an inner render panel. The render panel keeps the selection and drag state,
 * turns mouse coordinates into image positions, and draws depth labels that run on from one span
 * to the next. Each edit goes through saveAndRepaint, which recomputes the logged end depth and
 * saves the measurement. A side logging panel and two dialog panels edit depths, the line layout
 * and compartments. Depths are stored in image-position units and shown after multiplying by
 * MeasurementDepthInfo.factor.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.CoreReg.CompArea;
import se.telsatia.breeze.common.realtime.descriptor.usgs.CoreReg.CoreArea;
import se.telsatia.breeze.common.realtime.descriptor.usgs.CoreReg.CoreLine;
import se.telsatia.breeze.common.realtime.descriptor.usgs.CoreReg.CoreType;
import se.telsatia.breeze.common.realtime.descriptor.usgs.CoreReg.DepthNote;
import se.telsatia.breeze.common.realtime.descriptor.usgs.CoreReg.TrueDepth;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.entry.workflow.Workflow.Logging;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.common.error.ErrorHandler;

/**
 * Top-level depth registration view: the render panel sits in a scroll pane, the position status
 * bar sits below it, and the logging panel sits in the right settings area. The mode, zoom,
 * rotate, delete, lines and apply buttons are only created here; addComponent places them on the
 * main panel's right button bar.
 */
public class DepthRegistrationPanel extends AbstractViewPanel {

    /**
     * Inner render panel that holds all editing state; every toolbar action and the Delete key end
     * up calling one of its methods.
     */
    private final DepthRegistrationRenderPanel depthPanel;
    /**
     * Mode toggles; each one only switches the render panel's DepthMode, which decides what a
     * double-click on an empty spot creates.
     */
    private final BreezeToggleButton coreButton;
    private final BreezeToggleButton rubbleButton;
    private final BreezeToggleButton lossButton;
    private final BreezeToggleButton trueButton;
    private final BreezeToggleButton compButton;

    private final BreezeToggleButton noteButton;
    /**
     * Removes the currently selected span or marker; also fired by the Delete key on the render
     * panel.
     */
    private final BreezeButton deleteButton;

    /**
     * Shared with the render panel, which writes the cursor position into it on every mouse move.
     */
    private final PositionPanel statusBar = new PositionPanel();
    /**
     * Right-hand settings panel; refreshed from the current measurement by showEntry, after a
     * Lines change and by each saveAndRepaint.
     */
    private final LoggingPanel loggingPanel;
    private final BreezeButton zoomInButton;
    private final BreezeButton zoomOutButton;
    /**
     * Opens the LinesPanel dialog, which sets the strip count, width, direction and accumulation
     * order.
     */
    private final BreezeButton linesButton;
    private final BreezeButton rotateButton;

    /**
     * Current measurement, set by showEntry; the apply action, LinesPanel and leaveEntry all read
     * it.
     */
    private Measurement measurement;
    private final JComponent applyChangesButton;

    /**
     * Builds the whole view for one main panel and workflow. The fields must be set in this order
     * because the LoggingPanel constructor reads depthPanel.
     */
    public DepthRegistrationPanel(BreezeMainPanel mainPanel, Workflow workflow) {
        super(mainPanel);
        setLayout(new GridBagLayout());
        setBackground(BreezeTheme.getInstance().getPanelBackground());

        // Must be assigned before the LoggingPanel is created further down, because LoggingPanel's
        // constructor copies this field and would otherwise keep a null.
        depthPanel = new DepthRegistrationRenderPanel(mainPanel, statusBar);

        // One group for the six mode toggles, so selecting one clears the others. Core is the only
        // toggle created with true, which matches the render panel's default mode Core.
        ButtonGroup buttonGroup = new ButtonGroup();

        // On confirm, LinesPanel.apply rewrites and saves the line layout. The logging fields are
        // then refreshed, and reload reads the thumbnail and core registration again so the new
        // strips get drawn.
        linesButton = EntryMainHelper.createButton("setLines", "Lines", "setcomp", () -> {
            BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                    MessageType.INFORMATION_OPTION.createConfig().setColor(mainPanel.getPageColor()).setTitle("Lines")
                            .setCustomPanel(new LinesPanel()).setActionListener(e -> {
                                LinesPanel linesPanel = (LinesPanel) e.getBreezeCustomPanel();

                                linesPanel.apply();
                                getLoggingPanel().setMeasurement(measurement);
                                depthPanel.reload();
                            }));
        });

        // Each mode toggle only changes the mode used by the next double-click; spans and markers
        // that already exist keep their own types.
        coreButton = new BreezeToggleButton("Core", "depthcore", buttonGroup, true, () -> {
            depthPanel.setMode(DepthMode.Core);
        });

        rubbleButton = new BreezeToggleButton("Rubble", "depthrubble", buttonGroup, false, () -> {
            depthPanel.setMode(DepthMode.Rubble);
        });

        lossButton = new BreezeToggleButton("Loss", "depthloss", buttonGroup, false, () -> {
            depthPanel.setMode(DepthMode.Loss);
        });

        trueButton = new BreezeToggleButton("True", "depthtrue", buttonGroup, false, () -> {
            depthPanel.setMode(DepthMode.True);
        });
        trueButton.setToolTipText("True depth marker");

        compButton = new BreezeToggleButton("Comp.", "depthcomp", buttonGroup, false, () -> {
            depthPanel.setMode(DepthMode.Comp);
        });
        compButton.setToolTipText("Compartments");

        noteButton = new BreezeToggleButton("Note", "depthnote", buttonGroup, false, () -> {
            depthPanel.setMode(DepthMode.Note);
        });

        zoomInButton = EntryMainHelper.createButton("Zoom in", "explore/zoom_in", () -> {
            depthPanel.zoomIn();
        });

        zoomOutButton = EntryMainHelper.createButton("Zoom out", "explore/zoom_out", () -> {
            depthPanel.zoomOut();
        });

        deleteButton = EntryMainHelper.createButton("Delete", "delete2", () -> {
            depthPanel.delete();
        });

        rotateButton = EntryMainHelper.createButton("Rotate", "rotate", () -> {
            depthPanel.rotate();
        });

        // The current measurement is saved first, then ApplyChanges runs over the measurements of
        // all selected entries, using this action's progress manager; finally the main panel is
        // marked dirty.
        applyChangesButton = EntryMainHelper.createApplyButton(mainPanel, new ProgressAction() {
            @Override
            public void runAction() throws Exception {
                measurement.save();

                ApplyChanges.applyChanges(getProgressManager(),
                        Measurement.getMeasurements(mainPanel.getSelectedEntries()));
                mainPanel.setDirty(true);
            }
        });

        // The scroll pane takes all spare space (weight 1 on both axes), so zooming changes only
        // the scrollable size and not the layout.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(new BreezeScrollPane(depthPanel), gbc);

        // Status bar in row 1, stretched to the full width, with a 2-pixel gap above.
        gbc = new GridBagConstraints();
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 0, 0, 0);
        add(statusBar, gbc);

        // Assigned inline because the settings panel has to be registered and kept. It needs
        // depthPanel, which is already set at this point.
        setRightSettingsPanel(loggingPanel = new LoggingPanel(workflow, this));

        // Focusable so the key listener can fire; mousePressed on the render panel requests focus,
        // so Delete works after any click on the image.
        depthPanel.setFocusable(true);
        depthPanel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    // doClick runs the same action as the toolbar button, so the key and the
                    // button delete in exactly the same way.
                    deleteButton.doClick();
                }
            }
        });
    }

    /**
     * Always true, so the logging panel is shown next to this view.
     */
    @Override
    public boolean showRightSettingsPanel() {
        return true;
    }

    /**
     * Puts the buttons on the right bar in groups split by vertical separators: lines, the six
     * modes, rotate and zoom, delete, then apply changes.
     */
    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        super.addComponent(mainPanel);
        mainPanel.addRightButton(linesButton);
        mainPanel.addRightButton(new BreezeSeparator(SwingConstants.VERTICAL));
        mainPanel.addRightButton(coreButton);
        mainPanel.addRightButton(rubbleButton);
        mainPanel.addRightButton(lossButton);
        mainPanel.addRightButton(trueButton);
        mainPanel.addRightButton(compButton);
        mainPanel.addRightButton(noteButton);

        mainPanel.addRightButton(new BreezeSeparator(SwingConstants.VERTICAL));

        mainPanel.addRightButton(rotateButton);
        mainPanel.addRightButton(zoomInButton);
        mainPanel.addRightButton(zoomOutButton);

        mainPanel.addRightButton(new BreezeSeparator(SwingConstants.VERTICAL));

        mainPanel.addRightButton(deleteButton);

        mainPanel.addRightButton(new BreezeSeparator(SwingConstants.VERTICAL));

        mainPanel.addRightButton(applyChangesButton);
    }

    /**
     * Editing mode picked by the toolbar; each constant carries its fill color. The four span
     * modes use alpha below 255 (Core and Rubble 100, Comp 150) so the core image shows through,
     * while True and Note markers are opaque.
     */
    public enum DepthMode {

        Core(255, 204, 0, 100),

        True(0, 204, 255, 255),

        Rubble(0, 204, 255, 100),

        Loss(205, 0, 0, 100),

        Comp(205, 204, 255, 150),

        Note(247, 241, 138, 255),
        
        ;

        public Color color;

        private DepthMode(int red, int green, int blue, int alpha) {
            this.color = new Color(red, green, blue, alpha);
        }


        /**
         * True for Core, Rubble, Loss and Comp, the modes where a double-click starts a span; True
         * and Note instead create point markers.
         */
        public boolean isArea() {
            return equals(Core) || equals(Rubble) || equals(Loss) || equals(Comp);
        }

        /**
         * Case-insensitive lookup by constant name; an unknown name falls back to Core. For
         * example "rubble" gives Rubble and "xyz" gives Core. text must not be null because
         * equalsIgnoreCase is called on it.
         */
        public static DepthMode parse(String text) {
            for (DepthMode item : values()) {
                if (text.equalsIgnoreCase(item.name())) {
                    return item;
                }
            }
            return Core;
        }
    }

    /**
     * Which end of a span lies under the cursor, as reported by getEdge; None means inside the
     * span but away from both edges.
     */
    public enum EdgePos {
        Start, End, None
    }

    /**
     * Draws the thumbnail with its strips and items and turns mouse input into edits. Positions
     * are image pixels (mouse coordinates divided by scale). One axis runs along a strip
     * ("position") and the other across the strips ("positionW"); which screen axis is which
     * depends on isRotate.
     */
    private class DepthRegistrationRenderPanel extends JPanel {

        /**
         * Image as drawn: a rotated copy of image when rotate is set, otherwise the same object.
         */
        private BufferedImage bufferedImage;
        /**
         * Unrotated image as given to setBufferedImage; rotate() builds bufferedImage from it
         * again.
         */
        private BufferedImage image;
        /**
         * Registration being edited; setBufferedImage replaces it with the measurement's own
         * instance.
         */
        private CoreReg coreReg = new CoreReg();
        /**
         * Strip and item under the last plain press. curArea is what delete removes, what an edge
         * drag resizes and what a split cuts.
         */
        private CoreLine curLine;
        private CoreType curArea;
        /**
         * Span being created: set by a double-click on an empty spot of a strip, stretched by
         * mouseMoved, and committed by the next press.
         */
        private CoreArea newArea;
        /**
         * Span to cut out of curArea: set by a double-click inside an existing span, stretched by
         * mouseMoved, and applied by the next press.
         */
        private CoreArea emptyArea;

        /**
         * Drag state set by a single-click press and cleared in mouseReleased; a press sets at
         * most one of dragEdge, dragArea and dragLine.
         */
        private EdgePos dragEdge;
        private CoreType dragArea;
        /**
         * Position from the previous drag event, so the area drag moves by the change between
         * events and not from the original press.
         */
        private int dragPosition;
        private CoreLine dragLine;

        @Setter
        private DepthMode mode = DepthMode.Core;
        /**
         * Toolbar rotate toggle. It starts true, which turns vertical registrations sideways; see
         * isRotate.
         */
        private boolean rotate = true;
        /**
         * Display zoom; it starts at 2, so each image pixel covers 2 screen pixels.
         */
        private float scale = 2f;
        private Measurement measurement;
        private MeasurementDepthInfo measurementDepthInfo;
        /**
         * Running depth label value, reset in paint and advanced by drawArea and drawComp as spans
         * are drawn in order.
         */
        private double actualDepth;

        /**
         * White at alpha 150, drawn behind label text so it stays readable over the image.
         */
        private final Color stringBackgroundColor = new Color(255, 255, 255, 150);

        /**
         * Gap between a strip and its marker shapes; set in paint as lineWidth/25 and also read by
         * drawArea.
         */
        private int offset;

        public DepthRegistrationRenderPanel(BreezeMainPanel mainPanel, PositionPanel statusBar) {

            setBackground(BreezeTheme.getInstance().getPanelBackground());

            // Press handling works like a small state machine: a pending new span is committed
            // first, then a pending cut, and only when neither is pending does the press hit-test,
            // open dialogs or start a drag.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Takes keyboard focus so the Delete key listener of the outer panel can fire.
                    requestFocus();
                    // Second press after a double-click on an empty spot: the span stretched by
                    // mouseMoved is added to its strip, possibly merged with neighbours by
                    // addOrMerge, and saved.
                    if (newArea != null) {
                        if (curLine != null) {
                            curLine.addOrMerge(newArea);
                        }
                        saveAndRepaint();
                        // A newly placed compartment span opens the Compartments dialog right
                        // away, with empty settings (null), so its depth, count, interval and gap
                        // can be entered.
                        if (newArea instanceof CompArea) {
                            CompArea compArea = (CompArea) newArea;
                            BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                                    MessageType.INFORMATION_OPTION.createConfig()
                                            .setColor(mainPanel.getPageColor())
                                            .setTitle("Compartments")
                                            .setCustomPanel(new CompartmentPanel(measurement, measurementDepthInfo, null))
                                            .setActionListener(ev -> {
                                                CompartmentPanel apanel = (CompartmentPanel) ev.getBreezeCustomPanel();

                                                apanel.apply(compArea);
                                                saveAndRepaint();
                                            }));
                        }
                        // Cleared even when curLine was null, so a failed commit does not leave
                        // the panel stuck in create mode.
                        newArea = null;
                    } else if (emptyArea != null) {
                        // A zero-length cut is dropped. The split is only applied when the
                        // selected item is a CoreArea; sortAndMerge then restores the strip's
                        // order.
                        if (curLine != null && emptyArea.length() > 0 && curArea instanceof CoreArea) {
                            curLine.split((CoreArea) curArea, emptyArea);
                            curLine.sortAndMerge();
                        }
                        emptyArea = null;
                        saveAndRepaint();
                    } else {
                        // Hit-test: the strip is found by the across-strip coordinate, then the
                        // item on it by the along-strip position. Both can be null.
                        curLine = coreReg.getLine(getPositionW(e));
                        int position = getPosition(e);
                        curArea = curLine != null ? curLine.getArea(position) : null;
                        // Double-click on a strip. Existing markers and compartments open their
                        // editors; an empty spot in True or Note mode creates a new marker. The
                        // instanceof CompArea check comes before mode.isArea(), so double-clicking
                        // a compartment always edits it.
                        if (e.getClickCount() >= 2 && curLine != null) {
                            if (curArea instanceof TrueDepth || (curArea == null && mode.equals(DepthMode.True))) {
                                // This cast is null when curArea is null, which then marks the
                                // "create new marker" case in the dialog callback.
                                TrueDepth trueDepth = (TrueDepth) curArea;
                                BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                                        MessageType.INPUT_OPTION.createConfig()
                                                .setColor(mainPanel.getPageColor()).setTitle("Depth marker")
                                                .setText("Enter true depth (" + measurementDepthInfo.unit + ")")
                                                .setInputObject(trueDepth != null ? format(trueDepth.depth * measurementDepthInfo.factor) : "")
                                                .setActionListener(ev -> {
                                                    // The entered value is in display units, so it is
                                                    // divided by factor before storing. With factor 0.5
                                                    // an entry of 100 is stored as 200, and the dialog
                                                    // shows 200 × 0.5 = "100.000" again later.
                                                    double depth = RtDataFormat.toNumberFloat(ev.result().toString()) / measurementDepthInfo.factor;

                                                    if (trueDepth != null) {
                                                        trueDepth.depth = depth;
                                                    } else {
                                                        // A new marker is created at the double-clicked
                                                        // position; position and curLine are captured when
                                                        // the dialog opens, not when it closes.
                                                        curLine.addTrue(position, depth);
                                                    }
                                                    saveAndRepaint();
                                                }));
                            } else if (curArea instanceof DepthNote || (curArea == null && mode.equals(DepthMode.Note))) {
                                // Null when a new note is being placed; the callback then adds the
                                // note at the clicked position instead of editing one.
                                DepthNote depthNote = (DepthNote) curArea;
                                BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                                        MessageType.INPUT_AREA_OPTION.createConfig()
                                                .setColor(mainPanel.getPageColor()).setTitle("Depth note")
                                                .setIcon(null)
                                                .setInputObject(depthNote != null ? depthNote.value : "")
                                                .setActionListener(ev -> {
                                                    String text = ev.result().toString();

                                                    if (depthNote != null) {
                                                        depthNote.value = text;
                                                    } else {
                                                        curLine.addNote(position, text);
                                                    }
                                                    saveAndRepaint();
                                                }));
                            } else if (curArea instanceof CompArea) {
                                // Editing an existing compartment: the dialog is filled from
                                // compArea and apply writes the changed values back into the same
                                // object.
                                CompArea compArea = (CompArea) curArea;
                                BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                                        MessageType.INFORMATION_OPTION.createConfig()
                                                .setColor(mainPanel.getPageColor())
                                                .setTitle("Compartments")
                                                .setCustomPanel(new CompartmentPanel(measurement, measurementDepthInfo, compArea))
                                                .setActionListener(ev -> {
                                                    CompartmentPanel apanel = (CompartmentPanel) ev.getBreezeCustomPanel();

                                                    apanel.apply(compArea);
                                                    saveAndRepaint();
                                                }));
                            } else if (mode.isArea()) {
                                if (curArea == null) {
                                    newArea = createArea(position);
                                } else {
                                    emptyArea = createArea(position);
                                }
                            }
                        } else {
                            // Single press on an item: near one of its edges it starts a resize,
                            // otherwise it starts moving the whole item from this position.
                            if (curArea != null) {
                                EdgePos edge = curArea.getEdge(position);
                                if (!edge.equals(EdgePos.None)) {
                                    dragEdge = edge;
                                } else {
                                    dragArea = curArea;
                                    dragPosition = position;
                                }
                            } else if (curLine != null) {
                                if (curLine.isEdge(position, getMaxPosition())) {
                                    dragLine = curLine;
                                }
                            }
                        }
                        // Repaint so the newly selected item is drawn brighter.
                        repaint();
                    }
                }

                // Builds a zero-length span at the press; Comp mode gives a CompArea, and every
                // other span mode gives a CoreArea tagged with the mode.
                private CoreArea createArea(int position) {
                    if (mode.equals(DepthMode.Comp)) {
                        return new CompArea(curLine, position, position);
                    }
                    return new CoreArea(mode, curLine, position, position);
                }

                // Ends any drag. Span edits are re-sorted and merged within their strip; a moved
                // strip re-sorts the strips of the registration. Each finished drag is saved once
                // here, not on every drag event.
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (dragEdge != null) {
                        dragEdge = null;
                        curLine.sortAndMerge();
                        saveAndRepaint();
                    }
                    if (dragArea != null) {
                        dragArea = null;
                        curLine.sortAndMerge();
                        saveAndRepaint();
                    }
                    if (dragLine != null) {
                        dragLine = null;
                        coreReg.sort();
                        saveAndRepaint();
                    }
                }

            });

            // Hover handling: updates the status bar and either stretches a pending new span or
            // cut, or sets the cursor to show what a press would do.
            addMouseMotionListener(new MouseMotionListener() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    int position = getPosition(e);
                    int positionW = getPositionW(e);

                    // Shows the cursor position converted to display units; this reads
                    // measurementDepthInfo, so setMeasurement must have run first.
                    statusBar.setPositon(position, positionW, measurementDepthInfo.factor);

                    // While a span or cut is pending, the cursor position drives its moving end;
                    // nothing is saved until the next press.
                    if (newArea != null) {
                        newArea.update(position);
                        repaint();
                    } else if (emptyArea != null) {
                        emptyArea.update(position);
                        repaint();
                    } else {
                        // Hover hit-test done the same way as in mousePressed but without changing
                        // the selection.
                        CoreLine line = coreReg.getLine(positionW);
                        CoreType area = line != null ? line.getArea(position) : null;


                        setCursor(getCursor(position, line, area));
                    }
                }

                // Cursor hint. Edge resize cursors follow the along-strip axis (W_RESIZE when
                // strips are horizontal), and strip-edge cursors follow the across axis. Inside an
                // item the hand cursor shows it can be moved.
                private Cursor getCursor(int position, CoreLine line, CoreType area) {

                    if (area != null) {
                        if (!area.getEdge(position).equals(EdgePos.None)) {
                            if (isRotate()) {
                                return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                            } else {
                                return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                            }
                        } else {
                            return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                        }
                    } else if (line != null) {
                        if (line.isEdge(position, getMaxPosition())) {
                            if (isRotate()) {
                                return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                            } else {
                                return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                            }
                        }
                    }
                    return Cursor.getDefaultCursor();
                }

                // Applies the active drag live. Edge and area drags change the selected item, a
                // strip drag moves the strip. Sorting and saving wait for mouseReleased.
                @Override
                public void mouseDragged(MouseEvent e) {
                    int position = getPosition(e);

                    if (dragEdge != null) {
                        curArea.moveEdge(dragEdge, position);
                        repaint();
                    }
                    if (dragArea != null) {
                        // Moves by the change since the last event: a press at 100 followed by
                        // drags to 104 and 107 calls move(4) and then move(3).
                        dragArea.move(position - dragPosition);
                        repaint();
                        dragPosition = position;
                    }
                    if (dragLine != null) {
                        // The strip follows the across-strip coordinate, so it is measured from
                        // the right edge when strips are vertical.
                        dragLine.setPosition(getPositionW(e));
                        repaint();
                    }
                }

            });
        }

        /**
         * Loads a measurement. Depth info is rebuilt before the image is set, because
         * setBufferedImage ends with a repaint whose paint reads measurementDepthInfo.
         */
        public void setMeasurement(Measurement measurement) {
            this.measurement = measurement;

            updateFactor(measurement);

            setBufferedImage(ThumbnailManager.getInstance(0).getImage(measurement.getThumbnailFile()), measurement.getCoreReg());
        }

        /**
         * Loads the current measurement again, picking up a replaced core registration or
         * thumbnail after the Lines dialog.
         */
        public void reload() {
            setMeasurement(measurement);
        }

        /**
         * MeasurementDepthInfo is a snapshot with final fields, so it is rebuilt whenever logging
         * properties or the registration version may have changed.
         */
        public void updateFactor(Measurement measurement) {
            measurementDepthInfo = new MeasurementDepthInfo(measurement);
        }

        /**
         * Conversion from stored units to display units; only valid after setMeasurement or
         * updateFactor has run.
         */
        public double getFactor() {
            return measurementDepthInfo.factor;
        }

        /**
         * Every edit ends here. The end depth is written into the measurement's properties before
         * save, so the saved file and the logging fields agree with the drawn spans.
         */
        private void saveAndRepaint() {
            loggingPanel.setEndDepth(measurement);
            measurement.save();
            repaint();
        }

        /**
         * True when strips run horizontally on screen. With rotate on, a vertical registration is
         * turned so its strips lie horizontally; with rotate off, a horizontal registration is
         * drawn as it is. The other two cases give vertical strips.
         */
        private boolean isRotate() {
            if (rotate) {
                return coreReg.isVertical();
            } else {
                return !coreReg.isVertical();
            }
        }

        /**
         * Flips the display orientation and rebuilds the drawn image from the unrotated original,
         * keeping the current scale.
         */
        public void rotate() {
            rotate = !rotate;
            setBufferedImage(image, coreReg);
        }

        /**
         * With rotate on, vertical registrations are turned by -90 degrees and horizontal ones by
         * 90. The original is kept in image so rotate() can toggle back. The final setScale
         * resizes the panel to match the new image.
         */
        public void setBufferedImage(BufferedImage bufferedImage, CoreReg coreReg) {
            image = bufferedImage;
            if (rotate) {
                this.bufferedImage = ImageHelper.rotate(bufferedImage, coreReg.isVertical() ? -90.0 : 90.0);
            } else {
                this.bufferedImage = bufferedImage;
            }
            this.coreReg = coreReg;
            setScale(scale);
        }

        /**
         * Multiplies the scale by 1.1. Zoom in and out are not exact inverses: 2 → 2.2 → 1.98.
         */
        public void zoomIn() {
            setScale(scale * 1.1f);
        }

        public void zoomOut() {
            setScale(scale * 0.9f);
        }

        /**
         * Preferred size is the image size times scale, and revalidate lets the scroll pane pick
         * it up. For example a 400×300 image at scale 2 asks for 800×600. bufferedImage must
         * already be set.
         */
        public void setScale(float scale) {
            this.scale = scale;

            setPreferredSize(new Dimension((int) ((float) bufferedImage.getWidth() * scale), (int) ((float) bufferedImage.getHeight() * scale)));
            revalidate();
            repaint();
        }

        /**
         * Across-strip coordinate in image pixels. Horizontal strips use y; vertical strips count
         * from the right edge, so with width 400, scale 2 and mouse x 300 the result is 400 − 150
         * = 250. Paint mirrors this when placing vertical strips.
         */
        private int getPositionW(MouseEvent me) {
            if (isRotate()) {
                return (int) (me.getPoint().y / scale);
            } else {
                return bufferedImage.getWidth() - (int) (me.getPoint().x / scale);
            }
        }

        /**
         * Along-strip coordinate in image pixels, clamped at 0 so a drag past the left or top edge
         * cannot give a negative position.
         */
        private int getPosition(MouseEvent me) {
            if (isRotate()) {
                return (int) Math.max(0, me.getPoint().x / scale);
            } else {
                return (int) Math.max(0, me.getPoint().y / scale);
            }
        }

        /**
         * Length of a strip in drawn-image pixels, used by isEdge to decide whether a position is
         * at a strip edge.
         */
        public int getMaxPosition() {
            if (isRotate()) {
                return bufferedImage.getWidth();
            } else {
                return bufferedImage.getHeight();
            }
        }

        /**
         * Extent of the unrotated image across which the strips are spread: width for vertical
         * registrations, height for horizontal ones. LinesPanel.apply passes it to setLines.
         */
        public int getMaxPositionOrigWidth() {
            if (coreReg.isVertical()) {
                return image.getWidth();
            } else {
                return image.getHeight();
            }
        }

        /**
         * Removes the selected item from its own strip, saves, and clears the selection so a
         * second Delete does nothing.
         */
        public void delete() {
            if (curArea != null) {
                curArea.line.areas.remove(curArea);
                saveAndRepaint();
                curArea = null;
            }
        }

        /**
         * Draws the image, then each strip in getOrderedLines order with its items in list order.
         * That order matters, because the depth labels of spans carry on from the span drawn just
         * before.
         */
        @Override
        public void paint(Graphics g) {
            super.paint(g);

            Graphics2D graphics2d = (Graphics2D) g;
            graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            // From here on all coordinates are image pixels, matching the positions stored in the
            // registration.
            graphics2d.scale(scale, scale);

            graphics2d.drawImage(bufferedImage, 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null);

            int lineW = coreReg.lineWidth;

            // Outline widths scale with the strip width: lineWidth 50 gives a 1-pixel item stroke
            // and a 2-pixel strip outline.
            BasicStroke stroke1 = new BasicStroke((float) lineW / 50f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10F);
            BasicStroke stroke2 = new BasicStroke((float) lineW / 25f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10F);

            // Depth labels start at the logged start depth and then advance through the spans in
            // drawing order; true-depth markers and compartments reset the running value.
            actualDepth = measurementDepthInfo.startDepth * measurementDepthInfo.factor;

            // Marker and text size come from the strip width: with lineWidth 50, markers and font
            // are 10 pixels and offset is 2.
            int markingSize = lineW / 5;
            int textSize = lineW / 5;
            offset = markingSize / 5;

            graphics2d.setFont(new Font("Tahoma", Font.PLAIN, textSize));
            FontMetrics fontMetrics = graphics2d.getFontMetrics();
            int fontHeight = fontMetrics.getHeight();

            for (CoreLine line : coreReg.getOrderedLines()) {
                graphics2d.setStroke(stroke1);

                // Top (or left) edge of the strip: the stored position is the strip's center,
                // measured from the right edge when strips are vertical, minus half the width.
                int startY = (isRotate() ? line.position : bufferedImage.getWidth() - line.position) - lineW / 2;

                for (CoreType area : line.areas) {
                    if (area instanceof CoreArea) {
                        if (area instanceof CompArea) {
                            drawComp(graphics2d, startY, (CompArea) area, area == curArea);
                        } else if (area == curArea && emptyArea != null) {
                            CoreArea coreArea = (CoreArea) area;

                            drawArea(graphics2d, startY, coreArea.start, emptyArea.start, coreArea.getColor(), false);
                            drawArea(graphics2d, startY, emptyArea.end, coreArea.end, coreArea.getColor(), false);
                        } else {
                            drawArea(graphics2d, startY, (CoreArea) area, area == curArea);
                        }
                    } else if (area instanceof TrueDepth) {
                        TrueDepth trueDepth = (TrueDepth) area;
                        graphics2d.setColor(Color.black);

                        // True-depth marker: a line across the strip and a triangle outside the
                        // strip pointing at it, filled brighter when selected.
                        int pos1 = trueDepth.position;

                        GeneralPath path = new GeneralPath();
                        if (isRotate()) {
                            graphics2d.drawLine(pos1, startY, pos1, startY + lineW - offset);

                            path.moveTo(pos1, startY - offset);
                            path.lineTo(pos1 + markingSize / 1.5, startY - markingSize - offset);
                            path.lineTo(pos1 - markingSize / 1.5, startY - markingSize - offset);
                            path.closePath();
                        } else {
                            graphics2d.drawLine(startY - offset, pos1, startY + lineW, pos1);

                            path.moveTo(startY - offset, pos1);
                            path.lineTo(startY - offset - markingSize, pos1 + markingSize / 1.5);
                            path.lineTo(startY - offset - markingSize, pos1 - markingSize / 1.5);
                            path.closePath();
                        }
                        graphics2d.setColor(trueDepth == curArea ? DepthMode.True.color.brighter() : DepthMode.True.color);
                        graphics2d.fill(path);
                        graphics2d.setColor(Color.black);
                        graphics2d.draw(path);


                        graphics2d.setColor(Color.black);
                        // Spans drawn after this marker count on from its depth instead of from
                        // the running value.
                        actualDepth = trueDepth.depth * measurementDepthInfo.factor;
                        String depthStr = format(actualDepth);
                        // Label backgrounds are made 10% wider than the text, and the text is
                        // inset by 5% of that width so it sits centered on the background.
                        int stringWidth = (int) (fontMetrics.stringWidth(depthStr) * 1.1);


                        int x;
                        int y;
                        if (isRotate()) {
                            x = pos1 + 1;
                            y = startY + fontHeight;
                        } else {
                            x = startY + offset;
                            y = pos1 + fontHeight + 1;
                        }

                        graphics2d.setColor(stringBackgroundColor);
                        graphics2d.fillRect(x, y - fontHeight, stringWidth, fontHeight);

                        graphics2d.setColor(Color.black);
                        // The baseline is raised by 20% of the font height so descenders stay
                        // inside the background rectangle.
                        graphics2d.drawString(depthStr, x + (int) (stringWidth * 0.05), y - (int) (fontHeight * 0.2));
                    } else if (area instanceof DepthNote) {
                        // Note marker: same placement as the true-depth marker but drawn as a
                        // square, labelled with the start of the note text.
                        DepthNote depthNote = (DepthNote) area;
                        graphics2d.setColor(Color.black);

                        int pos1 = depthNote.position;

                        GeneralPath path = new GeneralPath();
                        if (isRotate()) {
                            graphics2d.drawLine(pos1, startY - 1, pos1, startY + lineW - offset);

                            path.moveTo(pos1 - markingSize / 1.5, startY - offset);
                            path.lineTo(pos1 + markingSize / 1.5, startY - offset);
                            path.lineTo(pos1 + markingSize / 1.5, startY - markingSize - offset);
                            path.lineTo(pos1 - markingSize / 1.5, startY - markingSize - offset);
                            path.closePath();
                        } else {
                            graphics2d.drawLine(startY - offset, pos1, startY + lineW, pos1);

                            path.moveTo(startY - offset, pos1 - markingSize / 1.5);
                            path.lineTo(startY - offset - markingSize, pos1 - markingSize / 1.5);
                            path.lineTo(startY - offset - markingSize, pos1 + markingSize / 1.5);
                            path.lineTo(startY - offset, pos1 + markingSize / 1.5);
                            path.closePath();
                        }
                        graphics2d.setColor(depthNote == curArea ? DepthMode.Note.color.brighter() : DepthMode.Note.color);
                        graphics2d.fill(path);
                        graphics2d.setColor(Color.black);
                        graphics2d.draw(path);

                        graphics2d.setColor(Color.black);
                        // Caps the label at 10 characters, ellipsis included: "sample note text"
                        // becomes "sample ...".
                        String noteStr = StringUtils.abbreviate(depthNote.value, 10);
                        int stringWidth = (int) (fontMetrics.stringWidth(noteStr) * 1.1);

                        int x;
                        int y;
                        if (isRotate()) {
                            x = pos1 + 1;
                            y = startY + fontHeight;
                        } else {
                            x = startY + offset;
                            y = pos1 + fontHeight + 1;
                        }

                        graphics2d.setColor(stringBackgroundColor);
                        graphics2d.fillRect(x, y - fontHeight, stringWidth, fontHeight);

                        graphics2d.setColor(Color.black);
                        graphics2d.drawString(noteStr, x + (int) (stringWidth * 0.05), y - (int) (fontHeight * 0.2));
                    }
                }

                // The span being created is drawn last on its strip so it covers existing items;
                // it is not selected, so it is not brightened.
                if (line == curLine && newArea != null) {
                    drawArea(graphics2d, startY, newArea, false);
                }

                // White outline around the full strip length, drawn after the items so it frames
                // them.
                graphics2d.setColor(Color.white);
                graphics2d.setStroke(stroke2);

                if (isRotate()) {
                    graphics2d.drawRect(1, startY, bufferedImage.getWidth() - 2, lineW);
                } else {
                    graphics2d.drawRect(startY, 1, lineW, bufferedImage.getHeight() - 2);
                }
            }
        }

        /**
         * Draws a whole span with its own color.
         */
        private void drawArea(Graphics2D graphics2d, int startY, CoreArea area, boolean active) {
            drawArea(graphics2d, startY, area.start, area.end, area.getColor(), active);
        }
        /**
         * Fills a span and labels both ends. The start label shows the running depth, which is
         * then advanced by the span length times factor for the end label. With factor 0.1, a span
         * from 100 to 250 after a running value of 5 reads "5.000" and "20.000".
         */
        private void drawArea(Graphics2D graphics2d, int startY, int start, int end, Color color,
                              boolean active) {
            graphics2d.setColor(active ? color.brighter() : color);
            if (isRotate()) {
                graphics2d.fillRect(start, startY, end - start, coreReg.lineWidth);
            } else {
                graphics2d.fillRect(startY, start, coreReg.lineWidth, end - start);
            }

            FontMetrics fontMetrics = graphics2d.getFontMetrics();
            int fontHeight = fontMetrics.getHeight();
            String startDepthStr = format(actualDepth);

            int stringWidth1 = (int) (fontMetrics.stringWidth(startDepthStr) * 1.1);

            actualDepth += (end - start) * measurementDepthInfo.factor;
            String endDepthStr = format(actualDepth);
            int stringWidth2 = (int) (fontMetrics.stringWidth(endDepthStr) * 1.1);

            int x1;
            int y1;
            int x2;
            int y2;
            // Horizontal strips: the start label sits at the bottom-left and the end label at the
            // top-right of the span. Vertical strips: the start label at the top and the end label
            // right-aligned at the bottom.
            if (isRotate()) {
                x1 = start;
                y1 = startY + coreReg.lineWidth;

                x2 = end - stringWidth2;
                y2 = startY + fontHeight;
            } else {
                x1 = startY + offset;
                y1 = start + fontHeight;

                x2 = startY + coreReg.lineWidth - stringWidth2;
                y2 = end;
            }

            graphics2d.setColor(stringBackgroundColor);
            graphics2d.fillRect(x1, y1 - fontHeight, stringWidth1, fontHeight);
            graphics2d.fillRect(x2, y2 - fontHeight, stringWidth2, fontHeight);

            graphics2d.setColor(Color.black);
            graphics2d.drawString(startDepthStr, x1 + (int) (stringWidth1 * 0.05), y1 - (int) (fontHeight * 0.2));
            graphics2d.drawString(endDepthStr, x2 + (int) (stringWidth2 * 0.05), y2 - (int) (fontHeight * 0.2));
        }

        /**
         * Draws a compartment span: the whole span in its own color, then number equal
         * rubble-colored sub-spans split by gaps. Each sub-span is labelled with depths starting
         * at the compartment's depth and growing by stepLength per compartment, whatever its pixel
         * length.
         */
        private void drawComp(Graphics2D graphics2d, int startY, CompArea compArea, boolean active) {
            actualDepth = compArea.depth * measurementDepthInfo.factor;

            Color color = compArea.getColor();
            int start = compArea.start;
            int end = compArea.end;

            graphics2d.setColor(active ? color.brighter() : color);
            if (isRotate()) {
                graphics2d.fillRect(start, startY, end - start, coreReg.lineWidth);
            } else {
                graphics2d.fillRect(startY, start, coreReg.lineWidth, end - start);
            }

            FontMetrics fontMetrics = graphics2d.getFontMetrics();
            int fontHeight = fontMetrics.getHeight();

            double gap = compArea.gap;

            // Pixel length per compartment after taking out the gaps. Span 0–100 with 4
            // compartments and gap 5 gives (100 − 15) / 4 = 21.25, so the sub-spans are 0–21,
            // 26–47, 52–73 and 78–99. With number 0 the loop draws nothing.
            double compLength = (end - start - gap * (compArea.number - 1)) / compArea.number;

            for (int i = 0; i < compArea.number; i++) {
                int start2 = (int) (compArea.start + (compLength + gap) * i);
                int end2 = (int) (start2 + compLength);

                graphics2d.setColor(DepthMode.Rubble.color);
                if (isRotate()) {
                    graphics2d.fillRect(start2, startY, end2 - start2, coreReg.lineWidth);
                } else {
                    graphics2d.fillRect(startY, start2, coreReg.lineWidth, end2 - start2);
                }

                String startDepthStr = format(actualDepth);

                int stringWidth1 = (int) (fontMetrics.stringWidth(startDepthStr) * 1.1);

                // The depth step comes from the entered interval length, not from the drawn width,
                // so the labels can run ahead of or behind the span's pixel length.
                actualDepth += compArea.stepLength * measurementDepthInfo.factor;
                String endDepthStr = format(actualDepth);
                int stringWidth2 = (int) (fontMetrics.stringWidth(endDepthStr) * 1.1);

                int x1;
                int y1;
                int x2;
                int y2;
                if (isRotate()) {
                    x1 = start2;
                    y1 = startY + coreReg.lineWidth;

                    x2 = end2 - stringWidth2;
                    y2 = startY + fontHeight;
                } else {
                    x1 = startY + offset;
                    y1 = start2 + fontHeight;

                    x2 = startY + coreReg.lineWidth - stringWidth2;
                    y2 = end2;
                }

                graphics2d.setColor(stringBackgroundColor);
                graphics2d.fillRect(x1, y1 - fontHeight, stringWidth1, fontHeight);
                graphics2d.fillRect(x2, y2 - fontHeight, stringWidth2, fontHeight);

                graphics2d.setColor(Color.black);
                graphics2d.drawString(startDepthStr, x1 + (int) (stringWidth1 * 0.05), y1 - (int) (fontHeight * 0.2));
                graphics2d.drawString(endDepthStr, x2 + (int) (stringWidth2 * 0.05), y2 - (int) (fontHeight * 0.2));
            }
        }
    }

    /**
     * Right-hand settings: one number field per workflow logging entry, a button that recomputes
     * start and end depths across the group, and a warning shown for version-0 registrations.
     */
    private static class LoggingPanel extends DefaultSettingsPanel {

        private final DepthRegistrationRenderPanel depthPanel;
        private final List<BreezeInputField.Number> loggingFields = new ArrayList<>();
        private Measurement measurement;
        /**
         * Shown only for registrations whose version is 0, the same case where
         * MeasurementDepthInfo may use the old unit factor.
         */
        private final BreezeLabel warningLabel = new BreezeLabel("Warning, update depths",
                ImageHelper.getResourceIcon("warningSmall"), 12);

        /**
         * Takes the render panel from the outer panel; the outer constructor must have assigned
         * depthPanel before this runs.
         */
        public LoggingPanel(Workflow workflow, DepthRegistrationPanel apanel) {
            this.depthPanel = apanel.depthPanel;

            SectionPanel sectionPanel = addSection("Logging");

            SpatialDescriptor.SiUnit unit = workflow.getDefaultUnit();
            for (Logging logging : workflow.getLoggins()) {
                // Entered values are in display units and stored divided by factor under
                // "logging/" plus the entry name. Depth info is then rebuilt so the drawn labels
                // use the new values.
                BreezeInputField.Number logField = new BreezeInputField.Number(logging.formatName(), 0.0, unit.getUnit(), ev -> {
                    measurement.getProperties().setPropertyLocal("logging/" + logging.name(), RtDataFormat.toStringAll(ev.getValue() / depthPanel.getFactor()));
                    measurement.save();
                    depthPanel.updateFactor(measurement);
                    depthPanel.repaint();
                });
                // The component name stores the logging key, so setMeasurement can read the
                // matching property back for each field.
                logField.setName(logging.name());
                sectionPanel.addComponentHorizontal(logField);
                loggingFields.add(logField);
            }

            sectionPanel.addComponentHorizontal(new BreezeSeparator());
            // After confirmation, start and end depths are recomputed for every child of the
            // measurement's parent, and the entry is shown again so both panels reload.
            sectionPanel.addComponentHorizontal(EntryMainHelper.createButton("Update start and end depths", "material/sync", () -> {
                BreezeOptionDialog.showDialog(apanel.getFrame(),
                        MessageType.CONFIRM_OPTION.createConfig().setColor(apanel.getPageColor())
                                .setTitle("Update start/end depths")
                                .setText("Do you want to update the start and end depth for all measurements in the group?")
                                .setActionListener(ev -> {
                                    CoreReg.updateStartEndDepth(measurement.getParent().getChildList());
                                    apanel.showEntry(measurement, null);
                                }));
            }));

            sectionPanel.addComponentHorizontal(warningLabel);
            warningLabel.setVisible(false);
        }

        /**
         * Stores the end depth implied by the current spans and refreshes the fields; called by
         * saveAndRepaint before the measurement is saved.
         */
        public void setEndDepth(Measurement measurement) {
            double endDepth = measurement.getCoreReg().getEndDepth(measurement);
            measurement.getProperties().setPropertyLocal("logging/endDepth", RtDataFormat.toStringAll(endDepth));
            setMeasurement(measurement);
        }

        /**
         * Shows each stored logging value times factor. factor comes from the render panel, so its
         * setMeasurement must run first, as showEntry does.
         */
        public void setMeasurement(Measurement measurement) {
            this.measurement = measurement;

            SpatialDescriptor.SiUnit unit = measurement.getWorkflow().getDefaultUnit();
            for (BreezeInputField.Number loggingField : loggingFields) {
                loggingField.setValue(DepthRegistrationPanel.format(measurement.getProperties().getPropertyDoubleLocal("logging/" + loggingField.getName(), 0.0) * depthPanel.getFactor()));
                loggingField.setUnit(unit.getUnit());
            }
            warningLabel.setVisible(measurement.getCoreReg().version == 0);
        }

    }

    /**
     * Status bar showing the cursor's along-strip value (X) and across-strip value (Y) in display
     * units.
     */
    public static class PositionPanel extends JPanel {

        private final BreezeLabelField xLabel;
        private final BreezeLabelField yLabel;

        public PositionPanel() {
            this.setLayout(new GridBagLayout());
            setBackground(BreezeTheme.getInstance().getPanelBackground150());

            xLabel = new BreezeLabelField("X", 20, "0", 60);
            yLabel = new BreezeLabelField("Y", 20, "0", 60);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(2, 5, 2, 0);
            add(xLabel, gbc);

            // The Y field takes the spare width and is anchored west, which keeps both fields
            // packed on the left.
            gbc = new GridBagConstraints();
            gbc.weightx = 1;
            gbc.insets = new Insets(2, 2, 2, 0);
            gbc.anchor = GridBagConstraints.WEST;
            add(yLabel, gbc);
        }

        /**
         * Positions are image pixels; multiplying by factor shows display units. showEntry passes
         * factor 0 to clear both fields to 0.
         */
        public void setPositon(int x, int y, double factor) {
            xLabel.setValue(x * factor);
            yLabel.setValue(y * factor);
        }

    }

    /**
     * Identifier under which the main panel knows this view.
     */
    @Override
    public String getType() {
        return "DepthRegistration";
    }

    /**
     * Loads the entry's measurement into the render panel, then into the logging panel, which
     * needs the render panel's new factor, and resets the status bar. An entry with no measurement
     * raises an information message.
     */
    @Override
    public void showEntry(Object entry, Object catalogObject) {
        measurement = Measurement.getMeasurement(entry);

        if (measurement != null) {
            depthPanel.setMeasurement(measurement);
            loggingPanel.setMeasurement(measurement);
            statusBar.setPositon(0, 0, 0);
        } else {
            throw new ErrorHandler.InformationMessageException("No measurement avaiable");
        }
    }

    /**
     * Saves any edits when leaving and never blocks navigation.
     */
    @Override
    public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback callback) {
        if (measurement != null) {
            measurement.save();
        }

        return WizardStep.LeaveResult.Ok;
    }

    public LoggingPanel getLoggingPanel() {
        return loggingPanel;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    /**
     * Dialog content for the strip layout. It is a non-static inner class because it reads the
     * outer panel's current measurement and render panel.
     */
    public class LinesPanel extends AbstractBreezeCustomPanel {

        private final BreezeInputField linesInputField = new BreezeInputField.Number("Enter number of lines", 0.0, "");
        private final BreezeInputField lineWidthInputField = new BreezeInputField.Number("Line width", 0.0, "");
        private final BreezeComboBoxInputField<String> directionInputField = new BreezeComboBoxInputField<>("Direction");
        private final BreezeComboBoxInputField<CoreReg.AccumulationOrder> orderInputField = new BreezeComboBoxInputField<>("Accumulation Order");

        /**
         * Fills the fields from the existing registration, or from the workflow's last-used
         * defaults (3 lines, width 50, Vertical, TopToBottom) when the registration has no data
         * yet. A measurement must be loaded first.
         */
        public LinesPanel() {
            setOpaque(false);
            setLayout(new GridBagLayout());

            add(linesInputField, GridBagHelper.create(0, new Insets(36, 0, 0, 0)));
            add(lineWidthInputField, GridBagHelper.create(1, new Insets(12, 0, 0, 0)));

            directionInputField.addItem("Vertical");
            directionInputField.addItem("Horizontal");
            directionInputField.setLabelWidth(150);

            GridBagConstraints gbc = GridBagHelper.create(2, new Insets(24, 0, 0, 0));
            add(directionInputField, gbc);

            orderInputField.addItem(CoreReg.AccumulationOrder.TopToBottom);
            orderInputField.addItem(CoreReg.AccumulationOrder.BottomToTop);
            orderInputField.setLabelWidth(150);

            gbc = GridBagHelper.create(3, new Insets(12, 0, 0, 0));
            add(orderInputField, gbc);

            // Empty last cell that soaks up spare height so the fields stay at the top.
            GridBagConstraints gbcLast = GridBagHelper.createLast(4,new Insets(0 ,0 ,0, 0));
            add(new JLabel(""), gbcLast);

            setPreferredSize(new Dimension(500, 400));

            CoreReg coreReg = measurement.getCoreReg();

            if (coreReg.hasData()) {
                linesInputField.setValue(coreReg.lines.size());
                lineWidthInputField.setValue(coreReg.lineWidth);
                directionInputField.setValue(coreReg.direction);
                orderInputField.setValue(coreReg.order);
            } else {
                XmlProperties properties = measurement.getWorkflow().getProperties();
                linesInputField.setValue(properties.getPropertyIntLocal("depth/lines", 3));
                lineWidthInputField.setValue(properties.getPropertyIntLocal("depth/width", 50));
                directionInputField.setValue(properties.getPropertyLocal("depth/direction", "Vertical"));

                CoreReg.AccumulationOrder order = CoreReg.AccumulationOrder.parse(properties.getPropertyLocal("depth/order", CoreReg.AccumulationOrder.TopToBottom.name()));
                orderInputField.setValue(order);
            }
            linesInputField.requestFocusAndSelectAll();
        }

        /**
         * Writes the layout into the registration and rebuilds its strips. The caller then
         * refreshes both panels.
         */
        public void apply() {
            CoreReg coreReg = measurement.getCoreReg();
            boolean hadCoreReg = coreReg.hasData();

            coreReg.lineWidth = lineWidthInputField.getNumberInt();
            coreReg.direction = directionInputField.getSelectedItem();
            coreReg.order = orderInputField.getSelectedItem();

            int linenr = linesInputField.getNumberInt();
            // Zero or negative line counts fall back to 3.
            if (linenr <= 0) {
                linenr = 3;
            }
            // Strips are spread across the unrotated image extent, so the layout does not depend
            // on the current display rotation.
            coreReg.setLines(linenr, depthPanel.getMaxPositionOrigWidth());

            // First layout only: the previous measurement in sequence seeds the start depth, if
            // none is logged yet, and the strip positions, if the counts match. This keeps
            // neighbouring boxes aligned without overriding earlier registrations.
            if (!hadCoreReg) {
                Measurement previousMeas = measurement.getPrevious();
                if (previousMeas != null) {
                    CoreReg coreRegPrev = previousMeas.getCoreReg();

                    MeasurementDepthInfo info = new MeasurementDepthInfo(measurement);

                    // Start and end depth are both set to the previous measurement's end depth, so
                    // this box continues where that one stopped.
                    if (!info.hasDefinedDepth()) {
                        info.updateDepth(coreRegPrev.getEndDepth(previousMeas));
                    }

                    // Positions are copied by index only when both registrations have the same
                    // number of strips; otherwise the even spread from setLines is kept.
                    if (coreRegPrev.lines.size() == coreReg.lines.size()) {
                        for (int i = 0; i < coreReg.lines.size(); i++) {
                            CoreLine line = coreReg.lines.get(i);
                            CoreLine lineP = coreRegPrev.lines.get(i);
                            line.setPosition(lineP.position);
                        }
                    }
                }
            }

            // The chosen layout is also saved in the workflow properties so the next new
            // registration opens with it.
            measurement.save();
            Workflow workflow = measurement.getWorkflow();
            XmlProperties properties = workflow.getProperties();
            properties.setPropertyLocal("depth/lines", String.valueOf(coreReg.lines.size()));
            properties.setPropertyLocal("depth/width", String.valueOf(coreReg.lineWidth));
            properties.setPropertyLocal("depth/direction", coreReg.direction);
            properties.setPropertyLocal("depth/order", coreReg.order.name());
            workflow.save();
        }

        @Override
        public boolean usePreferredSize() {
            return true;
        }

        /**
         * Returns null because apply writes straight into the registration.
         */
        @Override
        public Object getResult() {
            return null;
        }
    }

    /**
     * Dialog content for a compartment span: start depth, count, interval length and gap, shown in
     * display units and stored divided by factor.
     */
    public static class CompartmentPanel extends AbstractBreezeCustomPanel {

        private final BreezeInputField startPositionInputField = new BreezeInputField.Number("Start position", 0.0, "");
        private final BreezeInputField compartmentsInputField = new BreezeInputField.Number("Number of compartments", 1.0, "");
        private final BreezeInputField stepInputField = new BreezeInputField.Number("Compartment interval length", 1.0, " ");
        private final BreezeInputField gapInputField = new BreezeInputField.Number("Gap", 1.0, "");

        private final Measurement measurement;
        private final MeasurementDepthInfo depthInfo;

        public CompartmentPanel(Measurement measurement, MeasurementDepthInfo depthInfo, CompArea compArea) {
            this.measurement = measurement;
            this.depthInfo = depthInfo;
            setOpaque(false);
            setLayout(new GridBagLayout());

            startPositionInputField.setUnit(depthInfo.unit.getUnit());
            startPositionInputField.setUnitLabelWidth(50);

            add(startPositionInputField, GridBagHelper.create(0, new Insets(24, 0, 0, 0)));

            compartmentsInputField.setUnitLabelWidth(50);
            add(compartmentsInputField, GridBagHelper.create(1, new Insets(24, 0, 0, 0)));

            stepInputField.setUnit(depthInfo.unit.getUnit());
            stepInputField.setUnitLabelWidth(50);
            add(stepInputField, GridBagHelper.create(2, new Insets(24, 0, 0, 0)));

            gapInputField.setUnit(depthInfo.unit.getUnit());
            gapInputField.setUnitLabelWidth(50);
            add(gapInputField, GridBagHelper.createLast(3, new Insets(24, 0, 0, 0)));

            setPreferredSize(new Dimension(500, 500));

            // An existing span fills every field. A new one uses the workflow's last-used count,
            // interval and gap (10, 15 and 5 stored units, shown times factor) and leaves the
            // start position at 0.
            if (compArea != null) {
                startPositionInputField.setValue(compArea.depth * depthInfo.factor);
                compartmentsInputField.setValue(compArea.number);
                stepInputField.setValue(compArea.stepLength * depthInfo.factor);
                gapInputField.setValue(compArea.gap * depthInfo.factor);
            } else {
                XmlProperties properties = measurement.getWorkflow().getProperties();
                compartmentsInputField.setValue(properties.getPropertyIntLocal("depth/compNumber", 10));
                stepInputField.setValue(properties.getPropertyDoubleLocal("depth/compStepLength", 15.0) * depthInfo.factor);
                gapInputField.setValue(properties.getPropertyDoubleLocal("depth/compGap", 5.0) * depthInfo.factor);
            }
            startPositionInputField.requestFocusAndSelectAll();
        }

        /**
         * Stores the values in the span and saves count, interval and gap as workflow defaults;
         * the start depth is never saved as a default. The caller saves the measurement
         * afterwards.
         */
        public void apply(CompArea compArea) {
            compArea.depth = startPositionInputField.getNumber() / depthInfo.factor;
            compArea.number = compartmentsInputField.getNumberInt();
            compArea.stepLength = stepInputField.getNumber() / depthInfo.factor;
            compArea.gap = gapInputField.getNumber() / depthInfo.factor;

            Workflow workflow = measurement.getWorkflow();
            XmlProperties properties = workflow.getProperties();
            properties.setPropertyLocal("depth/compNumber", RtDataFormat.toString(compArea.number));
            properties.setPropertyLocal("depth/compStepLength", RtDataFormat.toString(compArea.stepLength));
            properties.setPropertyLocal("depth/compGap", RtDataFormat.toString(compArea.gap));
            workflow.save();
        }

        @Override
        public boolean usePreferredSize() {
            return true;
        }

        @Override
        public Object getResult() {
            return null;
        }

    }

    /**
     * Standalone demo: a stub measurement whose thumbnail comes from a fixed local file and whose
     * registration is given 3 strips across 380 pixels, shown in a frame with the right button bar
     * below.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setTitle("Depth Registration");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        MeasurementWithoutIO measurement = new MeasurementWithoutIO() {
            @Override
            public File getThumbnailFile() {
                return new File("E:\\Data\\BreezeDemo2222\\Record\\Study\\Group\\Box 128_ref\\measurement.jpg");
            }

            @Override
            public CoreReg getCoreReg() {
                CoreReg coreReg = super.getCoreReg();
                coreReg.setLines(3, 380);
                return coreReg;
            }

        };
        EntryMainPanel mainPanel = new EntryMainPanel() {
        };

        DepthRegistrationPanel panel = new DepthRegistrationPanel(mainPanel, measurement.getWorkflow());

        // Buttons are added to the bare main panel, and its right button panel is placed in the
        // frame by hand.
        panel.addComponent(mainPanel);

        JPanel guiPanel = new JPanel(new BorderLayout());
        guiPanel.add(panel, BorderLayout.CENTER);
        guiPanel.add(mainPanel.getRightButtonPanel(), BorderLayout.SOUTH);

        panel.showEntry(measurement, null);
        frame.getContentPane().add(guiPanel, BorderLayout.CENTER);

        frame.setSize(1000, 500);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Three decimal places in the default locale, so the decimal separator follows it; 12.3456
     * becomes "12.346" in an English locale.
     */
    public static String format(double value) {
        return String.format("%.3f", value);
    }

    /**
     * Snapshot of a measurement's display unit, logged start and end depth and conversion factor.
     * The fields are final, so it must be rebuilt after those properties change.
     */
    public static class MeasurementDepthInfo {
        public final SpatialDescriptor.SiUnit unit;
        public final double startDepth;
        public final double endDepth;
        public final double factor;
        private final Measurement measurement;

        /**
         * factor is the image's "Resolution" meta value (default 1) times the unit factor.
         * Version-0 registrations use the unit's old factor when the unit has one. For example
         * resolution 0.5 and unit factor 2 give factor 1.0.
         */
        public MeasurementDepthInfo(Measurement measurement) {
            this.measurement = measurement;
            float resolution = RtDataFormat.toNumberFloat(measurement.getMetaProperties().getMetaValue("Resolution", "1"));
            unit = measurement.getWorkflow().getDefaultUnit();
            startDepth = measurement.getProperties().getPropertyDoubleLocal("logging/startDepth", 0.0);
            endDepth = measurement.getProperties().getPropertyDoubleLocal("logging/endDepth", 0.0);
            if (measurement.getCoreReg().version == 0 && unit.checkOldFactor()) {
                factor = resolution * unit.getOldFactor();
            } else {
                factor = resolution * unit.getFactor();

            }
        }

        /**
         * Only a start or end depth above zero counts as defined; a measurement logged at exactly
         * 0 is treated as having no depth.
         */
        public boolean hasDefinedDepth() {
            return startDepth > 0 || endDepth > 0;
        }

        /**
         * Sets both start and end depth to the given value in the measurement's properties; this
         * snapshot's own fields keep their old values.
         */
        public void updateDepth(double newStartDepth) {
            measurement.getProperties().setPropertyLocal("logging/startDepth", RtDataFormat.toStringAll(newStartDepth));
            measurement.getProperties().setPropertyLocal("logging/endDepth", RtDataFormat.toStringAll(newStartDepth));
        }

    }

}
