/*
 * Shows the leaf child elements of an XML node as an editable two-column Name/Value grid inside a
 * vertically scrolling panel, with one editor per element. showEntry gathers the candidate nodes
 * from one of three sources: the property node of an Entry wrapped in a ViewClass, a DOM Node
 * passed directly, or the children of a tree parent. It sorts them by name and passes them to
 * updatePanel, which clears the grid and rebuilds it. The editor for each element is chosen by its
 * name or by whether its text looks boolean. Every editor callback writes the new text straight
 * into the DOM node and calls save on pholder, and some also clear the data set cache. The nested
 * static classes supply the specialised combo boxes, check boxes and renderers used by those
 * editors.
 */
package se.telsatia.breeze.frontend.common.util.xmlproperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.EntryWithSave;
import se.telsatia.breeze.common.entry.util.BasicTreeParentInterface;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.application.RuntimePredictionMode;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinner;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.settings.measurement.GeneralSettingsPanel;
import se.telsatia.map.main.ColorScalesHelper;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;

public class XmlPropertyViewPanel extends AbstractViewPanel {
    /**
     * Fixed lookup key passed to getPropertyNodeLocal in showEntry; being final, every Entry is
     * read at the same key.
     */
    private final String path = "";
    /**
     * Entry that every editor callback saves and whose data set cache is cleared; the callbacks
     * read this field when they fire, and showEntry replaces it whenever a ViewClass wraps an
     * Entry.
     */
    private EntryWithSave pholder;
    /**
     * Grid container that updatePanel empties and refills on every call; it is the scroll pane's
     * viewport view, so rows beyond the visible height scroll vertically.
     */
    private final JPanel centerPanel = new JPanel();

    public XmlPropertyViewPanel(EntryMainPanel mainpanel, EntryWithSave pholder) {
        super(mainpanel);
        this.pholder = pholder;

        setLayout(new BorderLayout());

        BreezeScrollPane scrollPane = new BreezeScrollPane();
        // Only vertical scrolling is offered for the grid.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, BorderLayout.CENTER);

        centerPanel.setBackground(BreezeTheme.getInstance().getPanelBackground());
        centerPanel.setLayout(new GridBagLayout());
        scrollPane.setViewportView(centerPanel);
    }

    @Override
    public String getType() {
        return "PropertyPanel";
    }

    @Override
    public void showEntry(Object o, Object o2) {
        Node n = null;
        ArrayList<Node> options = new ArrayList<>();

        if (o instanceof ViewClass vc) {
            Object folderOrEntry = vc.getValue();

            XmlProperties properties = null;
            if (folderOrEntry instanceof Entry entry) {
                properties = entry.getProperties();
                this.pholder = entry;
            }

            if (properties != null) {
                n = properties.getPropertyNodeLocal(path);
            }
        } else if (o instanceof Node node) {
            n = node;
        } else if(o instanceof BasicTreeParentInterface btpi) {
            // Tree children are added as they are, without descending into their child nodes.
            options.addAll(btpi.getChildren());
        }

        if (n != null) {
            // Every child is collected, including whitespace text nodes between elements;
            // updatePanel drops those later, so no filtering is needed here.
            NodeList nl = n.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node child = nl.item(i);
                options.add(child);
            }
        }
        // Case-insensitive alphabetical order, e.g. "Reduce" and "colorScale" become colorScale,
        // Reduce; text nodes are named "#text", and '#' sorts before letters, so they gather at
        // the front before being skipped.
        options.sort(Comparator.comparing(o1-> o1.getNodeName().toLowerCase()));
        updatePanel(o, options);
    }

    /**
     * Rebuilds the grid from scratch. Row 0 holds the headers, and each qualifying element takes
     * one row, plus one extra row when its attributes are shown. The list is cast to Node elements
     * without a check.
     */
    public void updatePanel(Object mainObject, List options) {
        centerPanel.removeAll();

        int y = 0;

        add(new BreezeLabel("Name", true, 14), 0, y);
        add(new BreezeLabel("Value", true, 14), 1, y);

        ++y;

        for (Node c : (List<Node>) options) {

            NodeList nl = c.getChildNodes();
            // An element qualifies only if every child is a text node, so <reduce>2</reduce> and
            // an empty <reduce/> are shown, while an element containing another element, or even a
            // comment, is skipped.
            boolean add = true;
            for (int j = 0; j < nl.getLength(); j++) {
                Node child = nl.item(j);
                if (child.getNodeType() != Node.TEXT_NODE) {
                    add = false;
                }
            }

            // Text nodes at the top level, such as the whitespace between elements, never get a
            // row.
            if (add == true && c.getNodeType() != Node.TEXT_NODE) {

                String value = c.getTextContent();

                // The formatted name is only the label text; the raw node name in docName is what
                // selects the editor below.
                String name = StringHelper.formatLabel(c.getNodeName());
                String docName = c.getNodeName();
                // Only the colorScale branch turns this off, because its reverse attribute is
                // edited through the panel's Reverse check box rather than the generic attribute
                // grid.
                boolean showAttributes = true;

                if (docName.equals("colorScale")) {
                    //Dropdown
                    VisualisationNode.ColorScale colorScale = new VisualisationNode.ColorScale(c);
                    // On selection, the scale name goes into the node text and its reversed state
                    // into the "reverse" attribute. The entry is then saved, its cache cleared,
                    // and the global color scales updated to match.
                    ColorScaleComboBoxPanel propertyField = new ColorScaleComboBoxPanel(colorScale, (selected) -> {
                        c.setTextContent(selected.getName());
                        XmlParserHelper.setAttribute(c, "reverse", selected.isReversed());
                        pholder.save();
                        DataSetCache.clearRecursive(pholder);
                        Main_GUI.updateColorScales(selected.getName(), selected.isReversed());
                    });
                    add(propertyField, 1, y);
                    showAttributes = false;
                } else if (docName.equals("reduce")) {
                    // Stores the item's index rather than its label, so choosing "Reduced by
                    // factor 3" writes "3" and choosing "Automatic" writes "0".
                    ReduceComboBox reduceBox = new ReduceComboBox(value,(selected) -> setTextContentAndSaveClearDataSetCache(c, String.valueOf(selected.getIndex())));
                    add(reduceBox, 1, y);
                } else if(docName.equals("predictionMode")) {
                    RuntimePredictionMode predictionMode = new RuntimePredictionMode(c);
                    // Mode as stored in the node when the grid is built. The callback compares
                    // against this captured value, so reselecting it does nothing.
                    RtPredictionMode.PredictionMode currentSelected = predictionMode.getMode();
                    BreezeComboBox<RtPredictionMode.PredictionMode> modeBox = new BreezeComboBox<>();
                    modeBox.setRenderer(new RtPredictionMode.PredictionMode.PredictionModeCellRenderer());
                    for(RtPredictionMode.PredictionMode mode : RtPredictionMode.PredictionMode.values()) {
                        modeBox.addItem(mode);
                    }

                    modeBox.setSelectedItem(currentSelected);
                    modeBox.setCallback((selected)-> {
                        if(selected != currentSelected) {
                            // A changed mode rewrites the node with no prediction setup.
                            // Rebuilding the whole grid later through invokeLater lets the combo
                            // box's own event finish before its panel is removed, and picks up
                            // whatever the node now contains.
                            RuntimePredictionMode.updatePredictionNode(c, (RtPredictionMode.PredictionMode) selected, null);
                            pholder.save();
                            SwingUtilities.invokeLater(()-> showEntry(mainObject,null));
                        }
                    });

                    // Runs on every rebuild and rewrites the node with the current mode and its
                    // existing setup before the combo box is added; this call does not save.
                    RuntimePredictionMode.updatePredictionNode(c, currentSelected, predictionMode.getPredictionSetup());
                    add(modeBox,1, y);
                } else if(docName.equals("referenceConvertTo")) {
                    // The cast requires pholder to be a Workflow whenever a referenceConvertTo
                    // element is listed; the stored text is lowercase.
                    ReferenceConvertToComboBox convertToBox = new ReferenceConvertToComboBox(mainpanel.getFrame(), (Workflow) pholder, mainpanel.getPageColor(), value, (selected) ->{
                        setTextContentAndSaveClearDataSetCache(c,selected.toLowerCase());
                    });
                    add(convertToBox, 1, y);
                } else if(docName.equals("cvType")) {
                    // Stores the item text in lower case, e.g. "Leave-One-Out" becomes
                    // "leave-one-out". The direction boxes below follow the same pattern.
                    CvTypeComboBox cvTypeComboBox = new CvTypeComboBox(value, (selected) -> {
                        setTextConentAndSave(c, selected.toLowerCase());
                    });
                    add(cvTypeComboBox, 1, y);
                }
                else if(docName.equals("direction")) {
                    DirectionComboBox comboBox = new DirectionComboBox(value, (selected) -> {
                        setTextConentAndSave(c, selected.toLowerCase());
                    });
                    add(comboBox, 1, y);
                }
                else if(docName.equals("horizontalDirection")) {
                    HorizontalDirectionComboBox comboBox = new HorizontalDirectionComboBox(value, (selected) -> {
                        setTextConentAndSave(c, selected.toLowerCase());
                    });
                    add(comboBox, 1, y);
                }
                else if(docName.equals("verticalDirection")) {
                    VerticalDirectionComboBox comboBox = new VerticalDirectionComboBox(value, (selected) -> {
                        setTextConentAndSave(c, selected.toLowerCase());
                    });
                    add(comboBox, 1, y);
                }
                else if (c.getNodeName().equals("strayLightFile")) {
                    // Stores the chosen file's absolute path, or an empty string when the event
                    // carries no file, and clears the cache.
                    add(new FileInputField(mainpanel, "", value,
                            (event -> setTextContentAndSaveClearDataSetCache(c, event.getFile() != null ? event.getFile().getAbsolutePath() : ""))), 1, y);
                } else if(BooleanCheckBox.isBoolean(value)) {
                    if(docName.equals("includeChildObjects")) {
                        name = "Flatten Child Objects";
                    } else if(docName.equals("compressReferences")) {
                        name = "Store references as average value";
                    } else if(docName.equals("showBackground")) {
                        name = "Show background layer";
                    } else if(docName.equals("toggleCommens")) {
                        name = "Expand Comments field";
                    }

                    add(new BooleanCheckBox(value, (selected) -> {
                        setTextConentAndSave(c, Boolean.toString(selected).toLowerCase());
                    }), 1, y);
                }
                else if(docName.equals("imageHistogramPercentage")) {
                    // The spinner reports a Number, which goes through the double overload and is
                    // formatted with RtDataFormat before being stored.
                    add(new BreezeSpinner.PercentSpinner(RtDataFormat.toNumber(value), (number)-> {
                        setTextConentAndSave(c, number.doubleValue());
                    }), 1, y);
                }
                else if(docName.equals("maxSaturatedBand")||docName.equals("excludeWavelengthsBeginningPercent") || docName.equals("excludeWavelengthsEndPercent")) {
                    // These three numeric settings clear the data set cache on change, while
                    // imageHistogramRange below only saves.
                    add(new NumberTextField(value, (event) -> setTextContentAndSaveClearDataSetCache(c, event.getText())),1, y);
                }
                else if(docName.equals("imageHistogramRange")) {
                    add(new BreezeTextField(value, (event) -> setTextConentAndSave(c, event.getText())),1, y);
                }
                else if(docName.equals("defaultUnit")) {
                    // The unit is stored by enum constant name, and the stored text is parsed back
                    // into a unit for the initial selection.
                    UnitComboBox textField = new UnitComboBox(mainpanel.getFrame(), mainpanel.getPageColor(), SpatialDescriptor.SiUnit.parse(value), (event) -> setTextConentAndSave(c, event.name()));
                    add(textField,1, y);
                } else {
                    if(docName.equals("imageHistogramBucketSize")) {
                        name = "Image Histogram number of buckets";
                    }
                    BreezeTextField textField = new BreezeTextField(value, (event) -> setTextConentAndSave(c, event.getText()));
                    add(textField,1, y);
                }

                // Added after the editor but placed in column 0 of the same row; GridBagLayout
                // places by constraints, so the order of add calls does not matter.
                add(new BreezeLabel(name, false, 14), 0, y);

                if (showAttributes == true) {
                    NamedNodeMap attr = c.getAttributes();
                    if (attr != null && attr.getLength() > 0) {
                        // The attributes get their own nested Name/Value grid, placed in column 1
                        // of the row below the element.
                        JPanel attributesPanel = new JPanel(new GridBagLayout());
                        attributesPanel.setOpaque(false);


                        // Row counter local to the nested grid, advanced past any usage hint row
                        // as well as each attribute row.
                        int yy = 0;

                        // Labels
                        add(attributesPanel, new BreezeLabel("Name", true), 0, yy, false);
                        add(attributesPanel, new BreezeLabel("Value", true), 1, yy, false);

                        ++yy;

                        for (int i = 0; i < attr.getLength(); i++) {
                            Node a = attr.item(i);
                            String attrValue = a.getTextContent();

                            String attrName = a.getNodeName();
                            String attrLabel = attrName;
                            if(attrName.equals("chunks")) {
                                attrLabel = "Processing chunk size";
                            }
                            BreezeLabel l1 = new BreezeLabel(StringHelper.formatLabel(attrLabel), false, 14);
                            add(attributesPanel, l1, 0, yy, false);

                            JComponent jcomp = null;
                            if(BooleanCheckBox.isBoolean(attrValue)) {
                                  // Attribute nodes take their new value through setTextContent
                                  // just like elements, so the same save helper serves both.
                                  jcomp = new BooleanCheckBox(attrValue, (selected) -> {
                                    setTextConentAndSave(a,Boolean.toString(selected).toLowerCase());
                                });
                            } else {
                                jcomp = new BreezeTextField(attrValue,(event) -> setTextConentAndSave(a, event.getText()));
                            }

                            add(attributesPanel, jcomp,1, yy, false);

                            if(attrName.equals("blendBackground")) {
                                // Known attributes get an italic hint in the row beneath them;
                                // addUsage returns that row, so the increment below moves past
                                // both rows.
                                yy=addUsage(attributesPanel, yy,"The default behavior for if the RGB background should be blended into identified objects in the Data stream.");
                            } else if(attrName.equals("bufferSize")) {
                                yy=addUsage(attributesPanel, yy,"How many frames to buffer before processing. Must be an even number");
                            } else if(attrName.equals("chunks")) {
                                yy=addUsage(attributesPanel, yy,"The number of frames to predict at once");
                            } else if(attrName.equals("lineBinning")) {
                                yy=addUsage(attributesPanel, yy,"The number of result lines to merge into one to reduce the output size");
                            }

                            ++yy;
                        }

                        // Filler cell with weight 1 that takes up the leftover space in the nested
                        // grid.
                        add(attributesPanel, new JLabel(""), 1, yy, true);

                        // The pre-increment puts the nested grid one row below the element, and
                        // the increment after this block steps past it. For an element at row 3,
                        // the attributes go to row 4 and the next element to row 5; without
                        // attributes, the next element would be at row 4.
                        add(centerPanel, attributesPanel, 1, ++y, false);
                    }
                }
                ++y;
            }
        }

        // Same filler for the outer grid, absorbing extra width and height so the rows keep their
        // preferred size.
        add(centerPanel, new JLabel(""), 1, y, true);

        // Needed because components were removed and added outside a layout pass; without it the
        // old rows could stay laid out or painted.
        centerPanel.revalidate();
        centerPanel.repaint();
    }

    /**
     * Puts the hint in column 1 of the row after y and returns that row, e.g. y = 2 places the
     * label at row 3 and returns 3, so the caller's row counter stays in step.
     */
    private static int addUsage(JPanel p, int y, String usage) {
        BreezeLabel usageLabel = new BreezeLabel(usage);
        usageLabel.setFont(new Font(usageLabel.getFont().getFontName(), Font.ITALIC, 12));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = ++y;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(4, 20, 0, 20);
        p.add(usageLabel, gridBagConstraints);

        return y;
    }

    /**
     * Saves first, then clears the cached data sets of pholder, for settings that change how data
     * is computed.
     */
    private void setTextContentAndSaveClearDataSetCache(Node c, String textContent) {
        setTextConentAndSave(c, textContent);
        DataSetCache.clearRecursive(pholder);
    }

    private void setTextConentAndSave(Node c, double value) {
        setTextConentAndSave(c, RtDataFormat.toString(value));
    }

    /**
     * Each edit is written to the DOM and saved immediately; nothing is batched or undone.
     */
    private void setTextConentAndSave(Node c, String selected) {
        c.setTextContent(selected);
        pholder.save();
    }

    private void add(JComponent component, int x, int y) {
        add(centerPanel, component,x, y, false);
    }

    /**
     * Shared cell layout for both grids: horizontal fill with fixed insets. lastFill adds weight 1
     * in both directions so that cell takes all spare space.
     */
    public static void add(JPanel panel, JComponent component, int x, int y, boolean lastFill) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.insets = new Insets(10, 20, 0, 20);
        if(lastFill) {
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
        }
        panel.add(component, gridBagConstraints);
    }

    /**
     * Combo box of color scales plus a Reverse check box. The callback receives the selected
     * scale, whose name and reversed state the caller stores.
     */
    public static class ColorScaleComboBoxPanel extends JPanel {
        private final BreezeComboBox<PlotContinuousColor> comboBox = new BreezeComboBox();
        private final BreezeCheckBox checkBox = new BreezeCheckBox("Reverse", false);
        private PlotContinuousColor selected = null;

        public ColorScaleComboBoxPanel(VisualisationNode.ColorScale colorScale, BreezeComboBox.ItemCallback<PlotContinuousColor> callback) {
            super(new GridBagLayout());

            setOpaque(false);

            comboBox.setRenderer(new ColorScaleCellRenderer(60));

            //Add the color scales to the combo box
            for (PlotContinuousColor s : ColorScalesHelper.getInstance().getColorScales()) {
                // Each scale from ColorScalesHelper is cloned with cloneColors before it is added
                // and possibly reversed.
                PlotContinuousColor newPCC = (PlotContinuousColor) s.cloneColors();
                comboBox.addItem(newPCC);
                // When the stored setting is reversed, every item is reversed up front so the list
                // and preview already show the stored orientation.
                if (colorScale.reverse) {
                    newPCC.reverseColors();
                }

                //Check if this is the currently selected color scale still set in workflow
                if (selected == null || newPCC.getName().equalsIgnoreCase(colorScale.name)) {
                    selected = newPCC;
                }
            }

            comboBox.setSelectedItem(selected);
            comboBox.setCallback(callback);

            add(comboBox, GridBagHelper.createWithWeigthX1(0, new Insets(0, 0, 0, 0)));

            // The check box starts from the chosen scale's own reversed state, which follows the
            // stored reverse flag set above.
            checkBox.setSelected(selected.isReversed());
            add(checkBox, GridBagHelper.create(1, new Insets(2, 0, 0, 0)));
            // Toggling flips every item rather than just the selected one, so the whole list stays
            // in one orientation. The callback is then fired with the current selection so its
            // reversed state gets stored.
            checkBox.addActionListener((e) -> {
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    comboBox.getItemAt(i).reverseColors();
                }
                comboBox.repaint();
                callback.onItem(comboBox.getSelectedItem());
            });
        }

        /**
         * Renders each scale as its name in a fixed-width label followed by a strip filling the
         * rest of the row.
         */
        public class ColorScaleCellRenderer extends JPanel implements ListCellRenderer {
            private final BreezeLabel label = new BreezeLabel("", false, 14);

            private final ScalePanel colorPanel = new ScalePanel();

            public ColorScaleCellRenderer(int width) {
                super(new GridBagLayout());
                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.insets = new Insets(0, 10, 0, 0);
                add(label, gridBagConstraints);
                label.setMinimumSize(new Dimension(width, 30));
                label.setPreferredSize(new Dimension(width, 30));

                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.fill = GridBagConstraints.BOTH;
                gridBagConstraints2.gridx = 1;
                gridBagConstraints2.weightx = 1;
                gridBagConstraints2.weighty = 1;
                gridBagConstraints2.insets = new Insets(8, 20, 8, 10);
                add(colorPanel, gridBagConstraints2);
            }

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                PlotContinuousColor pcc = (PlotContinuousColor) value;
                if (pcc != null) {
                    label.setText(pcc.getName());
                    colorPanel.setScale(pcc);
                }


                BreezeTheme theme = BreezeTheme.getInstance();
                if (isSelected) {
                    label.setForeground(Color.white);
                    this.setBackground(BreezeComboBox.selectionBackground);
                } else {
                    label.setForeground(theme.getLabelForeground());
                    this.setBackground(theme.getPanelBackground());
                }
                return this;
            }

            private class ScalePanel extends JPanel {
                private PlotContinuousColor scale;

                public ScalePanel() {

                }

                public void setScale(PlotContinuousColor scale) {
                    this.scale = scale;
                }

                /**
                 * Splits the width into one band per color. Each band is rounded up so rounding
                 * never leaves gaps: width 60 with 8 colors gives step 7.5 and bands at x 0, 7,
                 * 15, 22 and so on, each 8 wide. With zero colors nothing is drawn.
                 */
                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    if (scale != null) {
                        int width = getWidth();
                        int height = getHeight();

                        int numColor = scale.getNrColors();

                        float step = ((float) width) / numColor;

                        float x = 0;
                        for (int i = 0; i < numColor; i++) {
                            g.setColor(scale.getColor(i));
                            g.fillRect((int) x, 0, (int) Math.ceil(step), height);
                            x += step;
                        }
                    }
                }
            }
        }
    }

    /**
     * Offers eleven items whose list position equals their stored index: 0 Automatic, 1 Original,
     * and 2 to 10 as reduction factors.
     */
    public static class ReduceComboBox extends BreezeComboBox<ReduceComboBox.ReduceItem> {

        public ReduceComboBox(String value, ItemCallback<ReduceItem> callback) {
            // The stored text is parsed with RtDataFormat.toNumberInt before selection.
            this(RtDataFormat.toNumberInt(value), callback);
        }

        public ReduceComboBox(int value, ItemCallback<ReduceItem> callback) {
            addItem(new ReduceItem(0, "Automatic"));
            addItem(new ReduceItem(1, "Original"));
            for (int i = 2; i <= 10; i++) {
                addItem(new ReduceItem(i, "Reduced by factor " + i));
            }
            // Selects by position, which works because position equals the stored value, e.g. 3
            // selects "Reduced by factor 3". JComboBox accepts only -1 or 0 to 10 here.
            setSelectedIndex(value);
            setCallback(callback);
        }

        public static class ReduceItem {
            private final int index;
            private final String description;

            public ReduceItem(int index, String description) {
                this.index = index;
                this.description = description;
            }

            public int getIndex() {
                return index;
            }

            @Override
            public String toString() {
                return description;
            }
        }
    }

    /**
     * Check box with no text, checked only when the value equals "true" ignoring case.
     */
    public static class BooleanCheckBox extends BreezeCheckBox {

        public BooleanCheckBox(String value, CheckBoxCallback callback) {
            super("", value.equalsIgnoreCase("true"), callback);
        }

        /**
         * Null gives false. Otherwise the value is trimmed and compared ignoring case, so " TRUE "
         * counts while "1" or "yes" do not.
         */
        public static boolean isBoolean(String value) {
            if(value != null) {
                String caps = value.trim().toLowerCase();
                return caps.equals("true") || caps.equals("false");
            }
            return false;
        }
    }

    /**
     * Lists the supported conversion names and asks for confirmation before a change is applied.
     * currentItem holds the last value that was accepted.
     */
    public static class ReferenceConvertToComboBox extends BreezeComboBox<String> {
        private String currentItem;

        public ReferenceConvertToComboBox(BreezeFrame frame, Workflow workflow, Color pageColor, String value, ItemCallback<String> callback) {
            for(RtFramePredictor.ReferenceConvertTo convertTo : RtFramePredictor.ReferenceConvertTo.supported()) {
                addItem(convertTo.name());
            }
            this.currentItem = value;
            setSelectedString(value);
            setCallback((selectedItem)->{
                String selected =selectedItem.toString().toLowerCase();
                // Selections are lowercased before comparing, so reselecting the accepted value is
                // a no-op and shows no dialog.
                if(selected.equals(this.currentItem)) return;

                //Let the user confirm the change before it is applied
                BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(pageColor).setTitle("Warning").setText("Changing the \"Convert to\" setting will change the data passed through the workflow analysis tree.\n\n"+
                        "This can lead to segmentations disappearing, and sample information getting lost the next time you do Apply changes. Measurement result files will also be deleted.\n\n" +"Do you want to continue?").setActionListener(new BreezeActionListener() {
                    @Override
                    public void actionPerformed(BreezeActionEvent breezeActionEvent) {
                        // currentItem is updated before the callback receives it. The workflow is
                        // then flagged so every measurement needs a full apply.
                        callback.onItem(currentItem = selected);
                        workflow.setApplyChangesNeededOnAllMeasurementsFull();
                    }

                    @Override
                    public boolean cancelPerformed(BreezeActionEvent act) {
                        // Cancelling puts the display back to the last accepted value and leaves
                        // the node untouched.
                        setSelectedString(currentItem);
                        return false;
                    }
                }));
            });

        }
    }

    /**
     * Fixed cross-validation choices; the caller stores the chosen text lowercased.
     */
    public static class CvTypeComboBox extends BreezeComboBox<String> {
        public CvTypeComboBox(String value, ItemCallback<String> callback) {
            addItem("EvenlySpread");
            addItem("Random");
            addItem("Leave-One-Out");
            addItem("Stratified");
            setSelectedString(value);
            setCallback(callback);
        }
    }

    /**
     * Two fixed direction choices, selected from the stored text and reported as the item string.
     */
    public static class DirectionComboBox extends BreezeComboBox<String> {
        public DirectionComboBox(String value, ItemCallback<String> callback) {
            addItem("Vertical");
            addItem("Horizontal");
            setSelectedString(value);
            setCallback(callback);
        }
    }

    /**
     * Right/Left choice, built the same way as the vertical-direction box below.
     */
    public static class HorizontalDirectionComboBox extends BreezeComboBox<String> {
        public HorizontalDirectionComboBox(String value, ItemCallback<String> callback) {
            addItem("Right");
            addItem("Left");
            setSelectedString(value);
            setCallback(callback);
        }
    }

    /**
     * Up/Down choice; the caller lowercases the selection before storing it.
     */
    public static class VerticalDirectionComboBox extends BreezeComboBox<String> {
        public VerticalDirectionComboBox(String value, ItemCallback<String> callback) {
            addItem("Up");
            addItem("Down");
            setSelectedString(value);
            setCallback(callback);
        }
    }

    /**
     * Text field with BreezeTextField's number-field mode switched on.
     */
    public static class NumberTextField extends BreezeTextField {
        public NumberTextField(String value, TextActionEvent.TextActionListener textListener) {
            super(value, textListener);
            setNumberField(true);
        }
    }

    /**
     * Passes each item's text through StringHelper.formatLabel before the standard combo box
     * rendering.
     */
    public static class StringFormatCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {
        public StringFormatCellRenderer() {
            super(0);
        }

        @Override
        public Component getListCellRendererComponent(JList jList, Object o, int i, boolean isSelected, boolean cellHasFocus) {
            return super.getListCellRendererComponent(jList,StringHelper.formatLabel(o.toString()), i, isSelected, cellHasFocus);
        }
    }

    /**
     * Offers every SiUnit constant, preselects the given unit and renders items with
     * GeneralSettingsPanel's unit renderer.
     */
    public static class UnitComboBox extends BreezeComboBox<SpatialDescriptor.SiUnit> {
        public UnitComboBox(BreezeFrame frame, Color pageColor, SpatialDescriptor.SiUnit unit, ItemCallback<SpatialDescriptor.SiUnit> callback) {
            addItems(Arrays.asList(SpatialDescriptor.SiUnit.values()));
            setSelectedItem(unit);
            setRenderer(new GeneralSettingsPanel.UnitCellRenderer());
            setCallback(callback);
        }
    }
}
