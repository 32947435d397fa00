/*
 * Builds the advanced color settings dialog for an axis plot, with one card for each color mode
 * the settings box offers, picked through radio buttons on settingsCardPanel, plus a second tab
 * holding a DataSearchPanel. A card is created only when settingsBox.hasMainType reports its type.
 * It is either created fresh or read back from a MapProperty under a per-card prefix, and Save
 * writes the cards back under the same prefixes. applyChanges pushes the selected card's type,
 * matrix and sub index into the settings box, and the getters and setters act on whichever card is
 * currently selected. ClassPanel gives each category a color, picked by hand or spread from a
 * chosen color scale. FixedColorPanel wraps a single color chooser.
 */
package se.telsatia.map.plot.axisplot.settings.Color;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.color.ContinuousColorInterface;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.wizard.PageInterface;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.main.layer.AbstractSettingsBox;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.settings.AbstractAdvanceSettings;
import se.telsatia.map.plot.axisplot.settings.AbstractClassPanel;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Axis.DataSearchPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;

/**
 * Card fields stay null when the settings box lacks the matching main type. Methods that touch a
 * card either check it for null or rely on that card's type being the selected one.
 */
public class ColorAdvanceFrame extends AbstractAdvanceSettings implements PageInterface {

    /**
     * Holds one ScalePanel per category of the selected ClassTypes, capped at 255. Item 0 of
     * boxAutocolor, "[CUSTOM]", keeps the panels editable for hand-picked colors. Any item k above
     * 0 generates colors from colorScales.get(k-1).
     */
    private class ClassPanel extends AbstractClassPanel implements AbstractColorInterface {

        /**
         * Returned by getContinuesColor only while classColors is empty.
         */
        private final PlotContinuousColor classColorScale = new PlotContinuousColor("category", Color.red);
        /**
         * Position i holds the color for category i of the selected class type; updateItemsLocal
         * grows or truncates it to the category count.
         */
        private final Vector<ScalePanel> classColors = new Vector<ScalePanel>();
        private final ItemSelector itemSelector = new ItemSelector();

        /**
         * Filled by init with "[CUSTOM]" first and then one upper-cased name per scale, so the
         * selected index minus one indexes colorScales.
         */
        private final JComboBox boxAutocolor = new JComboBox();
        private final List<PlotContinuousColor> colorScales;
        private final JCheckBox checkReverse = new JCheckBox("Reverse colors", false);
        private final JCheckBox checkIndex = new JCheckBox("By index (1,2,3...)", false);

        private final JButton transferColorButton = new JButton("Transfer plot color settings to category");

        /**
         * Set by the "updatecolors" script key; together with the inherited updatecolorexplicitly
         * flag it decides whether updateItemsLocal overwrites panel colors with category colors.
         */
        private boolean updateColors = true;
        /**
         * Chooses axis 0 when true and axis 1 when false when pageShown refreshes the data info.
         */
        private final boolean isPrimary;

        /**
         * Creates a fresh panel with "[CUSTOM]" (index 0) selected.
         */
        public ClassPanel(List<PlotContinuousColor> colorScales, boolean isPrimary, AbstractDataInfo ddi) {
            super(ddi);
            this.isPrimary = isPrimary;
            this.colorScales = colorScales;
            // The selector is installed before init so that category changes can rebuild the rows
            // once the combo box and layout exist.
            setItemSelector(itemSelector);
            init(0);
        }

        /**
         * Restores a saved panel, reading in the same order Save writes: superclass data, the
         * color scale, then acolor, rev and index.
         */
        public ClassPanel(List<PlotContinuousColor> colorScales, MapProperty properties, boolean isPrimary, AbstractDataInfo ddi) throws IOException {
            super(properties, ddi);
            this.isPrimary = isPrimary;
            this.colorScales = colorScales;
            setItemSelector(itemSelector, true);
            PlotContinuousColor color = new PlotContinuousColor(properties);
            // Copies only as many colors as both sides hold; with 3 panels and 5 stored colors,
            // the last 2 stored colors are ignored.
            int size = Math.min(classColors.size(), color.getNrColors());
            for (int i = 0; i < size; ++i) {
                ScalePanel item = classColors.elementAt(i);
                item.setContinuesColor(new PlotContinuousColor("Fixed", color.getColor(i)));
            }
            // Without a stored acolor, index 0 selects "[CUSTOM]".
            int index = 0;
            if (properties.hasProperty("acolor")) {
                index = properties.getLVInt();
            }
            if (properties.hasProperty("rev")) {
                checkReverse.setSelected(properties.getLVBoolean());
            }
            if (properties.hasProperty("index")) {
                checkIndex.setSelected(properties.getLVBoolean());
            }
            // init runs last so that the combo box is filled and set to the restored index after
            // the checkboxes are restored.
            init(index);
        }

        /**
         * Writes the scheme name, plus 1-based keys color1..colorN only in custom mode; three
         * categories give color1, color2 and color3, each from color 0 of the matching panel.
         */
        public void addProperties(Properties properties) {
            Object selectedItem = boxAutocolor.getSelectedItem();
            properties.put("colorscheme", selectedItem.toString());
            if (selectedItem.equals("[CUSTOM]")) { // NOI18N
                for (int i = 0; i < classColors.size(); i++) {
                    ScalePanel scalePanel = classColors.elementAt(i);
                    Color color = scalePanel.getContinuesColor().getColor(0);
                    properties.put("color" + (i + 1), PerfectSpread.getColorToString(color));
                }
            }

        }

        /**
         * Copies both checkbox states and then refills classColors with the other panel's
         * ScalePanel objects themselves, so both panels hold the same instances afterwards.
         */
        public void copySettings(AbstractSettingsPanel cp) {
            if (cp instanceof ClassPanel cp2) {
                checkReverse.setSelected(cp2.checkReverse.isSelected());
                checkIndex.setSelected(cp2.checkIndex.isSelected());

                classColors.clear();
                for (int i = 0; i < cp2.classColors.size(); i++) {
                    classColors.add(cp2.classColors.elementAt(i));
                }
            }
        }

        /**
         * Builds a new scale on every call from color 0 of each category panel, in category order;
         * a panel list of red, green, blue yields a three-color scale in that order.
         */
        public ContinuousColorInterface getContinuesColor() {
            if (classColors.size() <= 0) {
                return classColorScale;
            }

            PlotContinuousColor continuousColor = new PlotContinuousColor("Class Scales");
            for (int i = 0; i < classColors.size(); i++) {
                ScalePanel item = classColors.elementAt(i);
                Color elementAt = item.getContinuesColor().getColor(0);
                continuousColor.addColor(elementAt);
            }
            return continuousColor;
        }

        /**
         * Category colors carry no numeric range, so callers get null from this card.
         */
        public double[] getContinuesMinMax() {
            return null;
        }

        /**
         * Refreshes the data info from the plot layer, using the matrix currently chosen in the
         * Color Source tab and the axis picked by isPrimary.
         */
        public void pageShown() {
            setDataInfo(((AbstractPlotSettingsBox) ColorAdvanceFrame.this.settingsBox).getLayer().getDataInfoFromAxis(ColorAdvanceFrame.this.dataSearchPanel.getMatrix(), isPrimary ? 0 : 1));
        }

        /**
         * The write order here must match the restoring constructor, which reads the same items in
         * the same sequence.
         */
        public void Save(RandomOutputStream dos) throws IOException {
            super.Save(dos);
            // Stores the assembled per-category scale, which the restoring constructor reads back
            // as a single PlotContinuousColor.
            getContinuesColor().Save(dos);

            dos.writePropertyInt("acolor", boxAutocolor.getSelectedIndex());
            dos.writePropertyBoolean("rev", checkReverse.isSelected());
            dos.writePropertyBoolean("index", checkIndex.isSelected());

        }

        /**
         * Applies script keys. The scheme name is matched case-insensitively against the combo
         * item text, so "[custom]" selects the first item.
         */
        public void setProperties(Properties properties) {
            if (ScriptHelper.hasKey(properties, "colorscheme")) {
                String scheme = ScriptHelper.getProperty(properties, "colorscheme"); // NOI18N

                for (int i = 0; i < boxAutocolor.getItemCount(); i++) {
                    if (scheme.equalsIgnoreCase(boxAutocolor.getItemAt(i).toString())) {
                        // Changing the selection fires the combo box's listener, which runs
                        // resetColors(false) before any custom colors below are applied.
                        boxAutocolor.setSelectedIndex(i);
                        if (boxAutocolor.getSelectedItem().equals("[CUSTOM]")) { // NOI18N
                            // Reads only keys for existing panels, so extra colorN keys are
                            // ignored; a value that getColorFromString turns into null leaves that
                            // panel unchanged.
                            for (int j = 0; j < classColors.size(); j++) {
                                if (ScriptHelper.hasKey(properties, "color" + (j + 1))) {
                                    Color color = PerfectSpread.getColorFromString(ScriptHelper.getProperty(properties, "color" + (j + 1)));
                                    if (color != null) {
                                        ScalePanel scalePanel = classColors.elementAt(j);
                                        scalePanel.setFixedColor(color);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }

            // The script key is "reverse", while Save uses "rev" for the same checkbox.
            if (ScriptHelper.hasKey(properties, "reverse")) { // NOI18N
                checkReverse.setSelected(ScriptHelper.getPropertyBool(properties, "reverse")); // NOI18N
            }
             if (ScriptHelper.hasKey(properties, "index")) { // NOI18N
                 checkIndex.setSelected(ScriptHelper.getPropertyBool(properties, "index")); // NOI18N
             }
            // When false, later rebuilds keep the panel colors instead of copying category colors
            // over them.
            if (ScriptHelper.hasKey(properties, "updatecolors")) { // NOI18N
                updateColors = ScriptHelper.getPropertyBool(properties, "updatecolors"); // NOI18N
            }
        }

        /**
         * Writes each panel's color 0 into the ClassSettings at the same position of the selected
         * class type, then shows a confirmation dialog.
         */
        public void transferColorsToCategory() {
            ClassTypes ct = (ClassTypes) comboClassTypes.getSelectedItem();
            for (int i = 0; i < classColors.size(); i++) {
                ScalePanel item = classColors.elementAt(i);
                ContinuousColorInterface cont = item.getContinuesColor();
                ClassSettings cs = ct.getClassSettings(i);
                cs.setColor(cont.getColor(0));
            }
            JOptionPane.showConfirmDialog(this, "Plot color settings are now transfered to category", "Color transfer", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
        }

        /**
         * Swaps panel pairs at indecies[i] and newIndecies[i]. The remove branch walks the same
         * pairs from last to first, so running a pair list with add true and then with add false
         * puts the panels back where they were.
         */
        protected void changeOrder(boolean add, int[] indecies, int[] newIndecies) {

            if (add) {
                for (int i = 0; i < indecies.length; i++) {
                    ScalePanel removed = classColors.get(newIndecies[i]);
                    classColors.set(newIndecies[i], classColors.get(indecies[i]));
                    classColors.set(indecies[i], removed);
                }

            } else {
                for (int i = newIndecies.length - 1; i >= 0; i--) {
                    ScalePanel removed = classColors.get(indecies[i]);
                    classColors.set(indecies[i], classColors.get(newIndecies[i]));
                    classColors.set(newIndecies[i], removed);
                }
            }

            // Rebuilds the rows without resetting colors, then lets the settings box refresh its
            // class entries.
            updateItems(false);
            updateComboItems();
        }

        /**
         * Yields null until a settings box is attached; otherwise the settings box's matrix.
         */
        protected DataTreeInterface getSpecificDti() {
            return ColorAdvanceFrame.this.settingsBox == null ? null : ColorAdvanceFrame.this.settingsBox.getMatrix();
        }

        @Override
        protected void updateComboItems() {
            if (ColorAdvanceFrame.this.settingsBox != null) {
                ColorAdvanceFrame.this.settingsBox.updateClasses();
            }
        }

        /**
         * Rebuilds the grid with a header in row 0 and category i in row i+1, followed by a filler
         * label. The filler's weights of 1.0 absorb the leftover space, so the rows stay packed at
         * the top.
         */
        protected void updateItemsLocal(boolean reset) {
            ClassTypes ct = (ClassTypes) comboClassTypes.getSelectedItem();
            centerPanel.removeAll();
            centerPanel.add(new JLabel("Category"), // NOI18N
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 6, 0, 0), 0, 0));
            centerPanel.add(new JLabel("Color"), // NOI18N
                    new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 6, 0, 0), 0, 0));

            if (ct == null) {
            } else {
                int i = 0;

                int nrColors = ct.size();
                // Caps the rows at 255, so any categories past that get no panel.
                if (nrColors > 0xFF) {
                    nrColors = 0xFF;
                }

                // New panels start with their category's color. Shrinking drops the panels, and
                // their colors, beyond the new count.
                if (nrColors > classColors.size()) {
                    for (int c = classColors.size(); c < nrColors; c++) {
                        ClassSettings cs = ct.getClassSettings(c);
                        classColors.addElement(new ScalePanel(new PlotContinuousColor("Fixed", cs.getColor())));
                    }
                } else if (nrColors < classColors.size()) {
                    classColors.setSize(nrColors);
                }
                for (; i < nrColors; i++) {
                    ClassSettings cs = ct.getClassSettings(i);
                    centerPanel.add(
                            new JLabel(cs.getName()), new GridBagConstraints(0, i + 1, 1, 1, 0.0,
                            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 6, 0, 0), 0, 0));
                    // Category colors overwrite the panel only when both flags are set.
                    // updatecolorexplicitly is cleared at the end of this method, so a later
                    // rebuild keeps the chosen colors.
                    if (updatecolorexplicitly && updateColors) {
                        ScalePanel sp = classColors.get(i);
                        sp.setFixedColor(cs.getColor());
                    }
                    // The grid shows a clone, while classColors keeps the original that
                    // getContinuesColor and Save read.
                    centerPanel.add(classColors.get(i).cloneScalePanel(),
                            new GridBagConstraints(1, i + 1, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 6, 0, 12), 0, 0));

                }

                centerPanel.add(
                        new JLabel(""), new GridBagConstraints(1, i + 1, 1, 1, 1.0, 1.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));

                // A reset recolors every panel from its category's color through
                // resetColors(true).
                if (reset) {
                    resetColors(true);
                }

            }

            centerPanel.revalidate();
            centerPanel.repaint();
            updatecolorexplicitly = false;
        }

        /**
         * Picks the automatic color for position index among nrOfIndecies categories. Without a
         * scale list, or when no scale is selected, it falls back to
         * PerfectSpread.generateColor(index).
         */
        private Color getAutoColor(int index, int nrOfIndecies) {
            if (colorScales == null) {
                return PerfectSpread.generateColor(index);
            }
            int selIndex = boxAutocolor.getSelectedIndex();
            // Index 0 is "[CUSTOM]" and -1 means nothing is selected, so both use the generated
            // colors.
            if (selIndex <= 0) {
                return PerfectSpread.generateColor(index);
            }
            PlotContinuousColor scale = colorScales.get(selIndex - 1);
            int colorIndex = 0;
            // In by-index mode the category position is the color index directly, so category 3
            // takes color 3 of the scale.
            if (checkIndex.isSelected()) {
                colorIndex = index;
            } else if(nrOfIndecies > 1){
                double oldscale = index;
                int betweencolors = nrOfIndecies - 1;
                // Index spreads across the scale by the fraction index/(count-1); e.g. index 2 of
                // 5 classes on a 10-color scale gives (2/4)*9 = 4, and the last class maps to
                // getNrColors()-1.
                colorIndex = (int) (oldscale / betweencolors * (scale.getNrColors() - 1));
            }

            if (checkReverse.isSelected()) {
                // Reversal subtracts from getNrColors()-1, so index 0 becomes the last color;
                // e.g. with 10 colors index 3 becomes 6.
                colorIndex = scale.getNrColors() - 1 - colorIndex;
            }

            return scale.getColor(colorIndex);
        }

        /**
         * Fills the combo box, wires the listeners and lays out the north and south panels; both
         * constructors call it once, at their end.
         */
        private void init(int idx) {

            boxAutocolor.addItem("[CUSTOM]"); // NOI18N
            for (PlotContinuousColor c : colorScales) {
                boxAutocolor.addItem(c.toString().toUpperCase());
            }

            // The selection is set before the listener is added, so the initial or restored
            // selection does not run resetColors.
            boxAutocolor.setSelectedIndex(idx);
            boxAutocolor.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    resetColors(false);
                }
            });

            // Both checkboxes stay disabled while "[CUSTOM]" is selected, because reversal and
            // indexing apply only to scale colors.
            checkReverse.setEnabled(boxAutocolor.getSelectedIndex() > 0);
            checkReverse.addItemListener(boxAutocolor.getItemListeners()[0]);

            checkIndex.setEnabled(boxAutocolor.getSelectedIndex() > 0);
            checkIndex.addItemListener(boxAutocolor.getItemListeners()[0]);

            transferColorButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    transferColorsToCategory();
                }
            });

            // row comes from the superclass and advances once per added row; a gridwidth of 0
            // equals GridBagConstraints.REMAINDER, so those components span to the row end.
            northPanel.add(new JLabel("Color:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, // NOI18N
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 6, 0, 0), 0, 0));

            northPanel.add(boxAutocolor, new GridBagConstraints(1, row++, 0, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(6, 6, 0, 12), 0, 0));

            northPanel.add(checkReverse, new GridBagConstraints(1, row++, 0, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(6, 6, 0, 0), 0, 0));

            northPanel.add(checkIndex, new GridBagConstraints(1, row++, 0, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(2, 6, 6, 0), 0, 0));

            southPanel.add(transferColorButton, new GridBagConstraints(1, 0, 0, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(6, 6, 6, 0), 0, 0));
        }

        /**
         * In custom mode (index 0 or none selected) the panels are editable and colors come from
         * generateColor. With a scale selected, "no class" categories get generateColor(0) and do
         * not use a scale slot. With 4 panels where panel 1 is "no class", panels 0, 2 and 3 take
         * indices 0, 1 and 2 spread over a count of 4. Index 2 therefore lands at two thirds of
         * the scale, not at its end.
         */
        private void resetColors(boolean useClassColors) {
            ClassTypes ct = (ClassTypes) comboClassTypes.getSelectedItem();
            boolean enabled = boxAutocolor.getSelectedIndex() <= 0;
            int index = 0;
            for (int i = 0; i < classColors.size(); i++) {
                ScalePanel scalePanel = classColors.elementAt(i);
                scalePanel.setEnabled(enabled);
                ContinuousColorInterface c = scalePanel.getContinuesColor();
                ClassSettings cs = ct.getClassSettings(i);
                // With useClassColors set, each category's own color wins over both automatic
                // rules.
                if (useClassColors && cs != null) {
                    c.setColor(0, cs.getColor());
                } else if (enabled || cs == null || !cs.isNoClass()) {
                    c.setColor(0, getAutoColor(index++, classColors.size()));
                } else {
                    c.setColor(0, PerfectSpread.generateColor(0)); //Color for no category.
                }
            }
            // The checkboxes are enabled only when a scale, rather than "[CUSTOM]", is selected.
            checkReverse.setEnabled(!enabled);
            checkIndex.setEnabled(!enabled);
            updateItems(false);
        }

        /**
         * Rebuilds the rows with a reset when a class type is newly selected; a null event
         * triggers the same rebuild for direct calls.
         */
        private class ItemSelector implements ItemListener {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e == null || e.getStateChange() == ItemEvent.SELECTED) {
                    if (comboClassTypes.getSelectedItem() instanceof ClassTypes) {
                        updateItems(true);
                    }
                }
            }
        }

    }

    /**
     * Keeps a single color. A JColorChooser is built only when the product check in UpdateHelper
     * passes; otherwise the panel keeps the color it was created with, and setFixedColor has no
     * effect.
     */
    private class FixedColorPanel extends AbstractSettingsPanel implements AbstractColorInterface {

        private final PlotContinuousColor continuesColor;
        private JColorChooser colorChooser;

        public FixedColorPanel(Color color) {
            continuesColor = new PlotContinuousColor("Fixed", color);
            init();
        }

        public FixedColorPanel(MapProperty properties) throws IOException {
            continuesColor = new PlotContinuousColor(properties);
            init();
        }

        /**
         * Copies the chooser's current color into color 0 on each call, so the stored scale
         * follows the chooser only through this getter.
         */
        public ContinuousColorInterface getContinuesColor() {
            if (colorChooser != null) {
                continuesColor.setColor(0, colorChooser.getColor());
            }
            return continuesColor;
        }

        public double[] getContinuesMinMax() {
            return null;
        }

        /**
         * Removes the preview panel of the color chooser.
         */
        public void resetPreview() {
            if (colorChooser != null) {
                colorChooser.setPreviewPanel(null);
                colorChooser.revalidate();
            }
        }

        public void save(RandomOutputStream dos) throws IOException {
            continuesColor.Save(dos);
        }

        /**
         * Changes only the chooser, and the stored scale picks the color up on the next
         * getContinuesColor call.
         */
        public void setFixedColor(Color color) {
            if (colorChooser != null) {
                colorChooser.setColor(color);
            }
        }

        /**
         * Replaces the swatch panel with ColorChooserPanel and keeps the other chooser panels in
         * their original order.
         */
        private void init() {

            if (UpdateHelper.Product.isRunningProductEvince()) {
                colorChooser = new JColorChooser();
                AbstractColorChooserPanel[] ps = colorChooser.getChooserPanels();
                AbstractColorChooserPanel panels[] = new AbstractColorChooserPanel[ps.length];
                for (int i = 0; i < ps.length; i++) {
                    // Component.toString starts with the class name, which is how the default
                    // swatch panel is recognised here.
                    if (ps[i].toString().startsWith("javax.swing.colorchooser.DefaultSwatchChooserPanel")) {
                        panels[i] = new ColorChooserPanel();
                    } else {
                        panels[i] = ps[i];
                    }
                }
                colorChooser.setChooserPanels(panels);

                // A scale read from properties may hold no colors, in which case the chooser keeps
                // its default color.
                if (continuesColor.getNrColors() > 0) {
                    colorChooser.setColor(continuesColor.getColor(0));
                }

                removeScrolling();
                // Scrolling is turned off and the size is fixed so the whole chooser fits the
                // card.
                setPreferredSize(new Dimension(380, 400));
                centerPanel.add(colorChooser, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(6, 6, 6, 6), 0, 0));
            }

        }
    }

    private FixedColorPanel fixedColorCard = null;
    private ColorScalePanel colorByNumbersCard = null;
    private ColorScalePanel colorBySecondIndexCard = null;
    private ColorScalePanel continuesColorXCard = null;
    private ColorScalePanel continuesColorYCard = null;
    private ColorScalePanel continuesColorAltCard = null;
    private ColorScalePanel continuesColorMissingCard = null;
    private ColorScalePanel continuesColorDensityCard = null;

    private ClassPanel classXCard = null;
    private ClassPanel classYCard = null;
    private ClassPanel classPCard = null;

    /**
     * The starting color comes from plotInit or, failing that, from the generated palette at
     * colorID - 1, so colorID 1 uses generateColor(0).
     */
    public ColorAdvanceFrame(AbstractPlotSettingsBox settingsBox, PlotInit plotInit, List<PlotContinuousColor> colorScales, int colorID, String colorCB_tooltip, boolean showRevert) {
        super("Advanced Color Settings", settingsBox, plotInit);

        Color color = plotInit.initcolor;

        if (color == null) {
            color = PerfectSpread.generateColor(colorID - 1);
        }

        // Each card is built only for a main type the settings box offers; the others stay null.
        if (settingsBox.hasMainType(1)) {
            fixedColorCard = new FixedColorPanel(color);
        }
        if (settingsBox.hasMainType(4)) {
            colorByNumbersCard = new ColorScalePanel(colorScales, colorCB_tooltip, showRevert);
        }
        if (settingsBox.hasMainType(18)) {
            colorBySecondIndexCard = new ColorScalePanel(colorScales, colorCB_tooltip, showRevert);
        }
        if (settingsBox.hasMainType(0)) {
            continuesColorXCard = new ColorScalePanel(colorScales, colorCB_tooltip, showRevert);
        }
        if (settingsBox.hasMainType(100)) {
            continuesColorYCard = new ColorScalePanel(colorScales, colorCB_tooltip, showRevert);
        }
        if (settingsBox.hasMainType(11)) {
            continuesColorAltCard = new ColorScalePanel(colorScales, colorCB_tooltip, showRevert);
        }
        if (settingsBox.hasMainType(14)) {
            continuesColorMissingCard = new ColorScalePanel(colorScales, colorCB_tooltip, showRevert);
        }
        if (settingsBox.hasMainType(8)) {
            // The density card passes an extra true flag, which no other scale card receives.
            continuesColorDensityCard = new ColorScalePanel(colorScales, true, colorCB_tooltip, showRevert);
        }

        if (settingsBox.hasMainType(7)) {
            // The cards for types 7 and 19 follow axis 0 as primary, and the card for type 101
            // follows axis 1.
            classXCard = new ClassPanel(colorScales, true, settingsBox.getDataInfoFromAxis(0));
        }
        if (settingsBox.hasMainType(101)) {
            classYCard = new ClassPanel(colorScales, false, settingsBox.getDataInfoFromAxis(1));
        }
        if (settingsBox.hasMainType(19)) {
            classPCard = new ClassPanel(colorScales, true, settingsBox.getDataInfoFromAxis(0));
        }

        dataSearchPanel = new DataSearchPanel(settingsBox, plotInit);

        // jbInit must run after every card exists, because it hands the cards to
        // settingsCardPanel.
        jbInit();
    }

    /**
     * Reads each card under the same prefix Save writes, then restores the caller's prefix so the
     * MapProperty is left as it came in.
     */
    public ColorAdvanceFrame(MapProperty p, AbstractPlotSettingsBox settingsBox, PlotInit init, List<PlotContinuousColor> colorScales) throws IOException {
        super("Advanced Color Settings", settingsBox, init);

        String prefix = p.getPrefix();

        if (settingsBox.hasMainType(1)) {
            p.setPrefix(prefix + "cf");
            fixedColorCard = new FixedColorPanel(p);
        }
        if (settingsBox.hasMainType(4)) {
            p.setPrefix(prefix + "cbn");
            colorByNumbersCard = new ColorScalePanel(p, colorScales);
        }
        if (settingsBox.hasMainType(18)) {
            p.setPrefix(prefix + "cbsi");
            colorBySecondIndexCard = new ColorScalePanel(p, colorScales);
        }
        if (settingsBox.hasMainType(0)) {
            p.setPrefix(prefix + "ccx");
            continuesColorXCard = new ColorScalePanel(p, colorScales);
        }
        if (settingsBox.hasMainType(100)) {
            p.setPrefix(prefix + "ccy");
            continuesColorYCard = new ColorScalePanel(p, colorScales);
        }
        if (settingsBox.hasMainType(11)) {
            p.setPrefix(prefix + "cca");
            continuesColorAltCard = new ColorScalePanel(p, colorScales);
        }
        if (settingsBox.hasMainType(14)) {
            p.setPrefix(prefix + "ccm");
            continuesColorMissingCard = new ColorScalePanel(p, colorScales);
        }
        if (settingsBox.hasMainType(8)) {
            p.setPrefix(prefix + "ccd");
            continuesColorDensityCard = new ColorScalePanel(p, colorScales, true);
        }

        if (settingsBox.hasMainType(7)) {
            p.setPrefix(prefix + "clx");
            classXCard = new ClassPanel(colorScales, p, true, settingsBox.getDataInfoFromAxis(0));
        }
        if (settingsBox.hasMainType(101)) {
            p.setPrefix(prefix + "cly");
            classYCard = new ClassPanel(colorScales, p, false, settingsBox.getDataInfoFromAxis(1));
        }
        if (settingsBox.hasMainType(19)) {
            p.setPrefix(prefix + "clp");
            classPCard = new ClassPanel(colorScales, p, true, settingsBox.getDataInfoFromAxis(0));
        }

        p.setPrefix(prefix + "cd");
        dataSearchPanel = new DataSearchPanel(settingsBox, init);
        p.setPrefix(prefix);

        jbInit();
    }

    /**
     * Updates the fixed card, selects its radio button (type 1) and applies, so the settings box
     * takes the new color at once.
     */
    public void changeFixedColor(Color color) {
        if (fixedColorCard != null) {
            fixedColorCard.setFixedColor(color);
            fixedColorCard.repaint();

            settingsCardPanel.setSelected(1);
            applyChanges();
        }
    }

    /**
     * Expects another ColorAdvanceFrame and copies only the cards both frames hold, then applies
     * the result to the settings box.
     */
    public void copySettings(AbstractAdvancedFrame aag) {
        ColorAdvanceFrame caf = (ColorAdvanceFrame) aag;

        if (fixedColorCard != null && caf.fixedColorCard != null) {
            // Reads the source card's current color, taken from its chooser when the product
            // check in FixedColorPanel.init passes.
            fixedColorCard.setFixedColor(caf.fixedColorCard.getContinuesColor().getColor(0));
        }

        if (colorByNumbersCard != null && caf.colorByNumbersCard != null) {
            colorByNumbersCard.copySettings(caf.colorByNumbersCard);
        }

        if (colorBySecondIndexCard != null && caf.colorBySecondIndexCard != null) {
            colorBySecondIndexCard.copySettings(caf.colorBySecondIndexCard);
        }

        if (continuesColorXCard != null && caf.continuesColorXCard != null) {
            continuesColorXCard.copySettings(caf.continuesColorXCard);
        }

        if (continuesColorYCard != null && caf.continuesColorYCard != null) {
            continuesColorYCard.copySettings(caf.continuesColorYCard);
        }

        if (continuesColorAltCard != null && caf.continuesColorAltCard != null) {
            continuesColorAltCard.copySettings(caf.continuesColorAltCard);
        }

        if (continuesColorMissingCard != null && caf.continuesColorMissingCard != null) {
            continuesColorMissingCard.copySettings(caf.continuesColorMissingCard);
        }

        if (continuesColorDensityCard != null && caf.continuesColorDensityCard != null) {
            continuesColorDensityCard.copySettings(caf.continuesColorDensityCard);
        }

        if (classXCard != null && caf.classXCard != null) {
            classXCard.copySettings(caf.classXCard);
        }

        if (classYCard != null && caf.classYCard != null) {
            classYCard.copySettings(caf.classYCard);
        }

        if (classPCard != null && caf.classPCard != null) {
            classPCard.copySettings(caf.classPCard);
        }
        applyChanges();
    }

    /**
     * Delegates to the selected card; a selected panel that is not a color card yields a red scale
     * named "Error".
     */
    public ContinuousColorInterface getContinuesColor() {
        if (settingsCardPanel != null && settingsCardPanel.getSelectedPanel() instanceof AbstractColorInterface) {
            AbstractColorInterface col = (AbstractColorInterface) settingsCardPanel.getSelectedPanel();
            return col.getContinuesColor();
        }

        return new PlotContinuousColor("Error", Color.red);
    }

    public double[] getContinuesMinMax() {
        if (settingsCardPanel != null && settingsCardPanel.getSelectedPanel() instanceof AbstractColorInterface) {
            AbstractColorInterface col = (AbstractColorInterface) settingsCardPanel.getSelectedPanel();
            return col.getContinuesMinMax();
        }
        return null;
    }

    /**
     * Requires the fixed card to exist, meaning the settings box offers type 1.
     */
    public Color getFixedColor() {
        ContinuousColorInterface cc = fixedColorCard.getContinuesColor();
        return cc.getColor(0);
    }

    /**
     * Requires the selected card to be a ColorScalePanel, as do getMinScale, hasAutoScale and
     * setScale(min, max).
     */
    public double getMaxScale() {
        return ((ColorScalePanel) settingsCardPanel.getSelectedPanel()).getMaxScale();
    }

    public double getMinScale() {
        return ((ColorScalePanel) settingsCardPanel.getSelectedPanel()).getMinScale();
    }

    /**
     * Fills properties only for a scale card or a category card; any other selection returns an
     * empty set.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        JPanel selectedPanel = settingsCardPanel.getSelectedPanel();
        if (selectedPanel instanceof ColorScalePanel) {
            ((ColorScalePanel) selectedPanel).addProperties(properties);
        } else if (selectedPanel instanceof ClassPanel) {
            ((ClassPanel) selectedPanel).addProperties(properties);
        }
        return properties;

    }

    public boolean hasAutoScale() {
        return ((ColorScalePanel) settingsCardPanel.getSelectedPanel()).hasAutoScale();
    }

    /**
     * Lets each category card refresh its data info when the wizard page appears.
     */
    public void pageShown() {
        if (classXCard != null) {
            classXCard.pageShown();
        }
        if (classYCard != null) {
            classYCard.pageShown();
        }
        if (classPCard != null) {
            classPCard.pageShown();
        }
    }

    /**
     * The per-card prefixes must match those read by the restoring constructor; the stream's
     * prefix is put back at the end.
     */
    public void Save(RandomOutputStream dos) throws IOException {
        String prefix = dos.getPrefix();
        if (fixedColorCard != null) {
            dos.setPrefix(prefix + "cf");
            fixedColorCard.save(dos);
        }
        if (colorByNumbersCard != null) {
            dos.setPrefix(prefix + "cbn");
            colorByNumbersCard.Save(dos);
        }
        if (colorBySecondIndexCard != null) {
            dos.setPrefix(prefix + "cbsi");
            colorBySecondIndexCard.Save(dos);
        }        
        if (continuesColorXCard != null) {
            dos.setPrefix(prefix + "ccx");
            continuesColorXCard.Save(dos);
        }
        if (continuesColorYCard != null) {
            dos.setPrefix(prefix + "ccy");
            continuesColorYCard.Save(dos);
        }
        if (continuesColorAltCard != null) {
            dos.setPrefix(prefix + "cca");
            continuesColorAltCard.Save(dos);
        }
        if (continuesColorMissingCard != null) {
            dos.setPrefix(prefix + "ccm");
            continuesColorMissingCard.Save(dos);
        }
        if (continuesColorDensityCard != null) {
            dos.setPrefix(prefix + "ccd");
            continuesColorDensityCard.Save(dos);
        }

        if (classXCard != null) {
            dos.setPrefix(prefix + "clx");
            classXCard.Save(dos);
        }
        if (classYCard != null) {
            dos.setPrefix(prefix + "cly");
            classYCard.Save(dos);
        }
        if (classPCard != null) {
            dos.setPrefix(prefix + "clp");
            classPCard.Save(dos);
        }

        dos.setPrefix(prefix);
    }

    /**
     * Sets the continuous color of the selected color scale panel.
     */
    public void setContinuousColor(ContinuousColorInterface colors) {
        JPanel cp = settingsCardPanel.getSelectedPanel();
        if (cp instanceof ColorScalePanel) {
            ((ColorScalePanel) cp).setContinuousColor(colors);
        }
    }

    /**
     * Only types 11, 8, 4 and 18 are handled, and only when their card exists; any other type
     * changes nothing.
     */
    public void setContinuousColor(int mainType, int index) throws Exception {
        if (mainType == 11 && continuesColorAltCard != null) {
            continuesColorAltCard.setContinouesColorIndex(index);
        } else if (mainType == 8 && continuesColorDensityCard != null) {
            continuesColorDensityCard.setContinouesColorIndex(index);
        } else if (mainType == 4 && colorByNumbersCard != null) {
            colorByNumbersCard.setContinouesColorIndex(index);
        } else if (mainType == 18 && colorBySecondIndexCard != null) {
            colorBySecondIndexCard.setContinouesColorIndex(index);
        }
    }

    /**
     * Applies the changes only when a scale card or a category card is selected; with the fixed
     * card selected, nothing happens.
     */
    public void setProperties(Properties properties) {
        JPanel selectedPanel = settingsCardPanel.getSelectedPanel();
        if (selectedPanel instanceof ColorScalePanel) {
            ((ColorScalePanel) selectedPanel).setProperties(properties);
            applyChanges();
        } else if (selectedPanel instanceof ClassPanel) {
            ((ClassPanel) selectedPanel).setProperties(properties);
            applyChanges();
        }

    }

    public void setScale(double min, double max) {
        ColorScalePanel panel = (ColorScalePanel) settingsCardPanel.getSelectedPanel();
        panel.setMinScale(min);
        panel.setMaxScale(max);
    }


    /**
     * Only type 11 is handled; it switches the alt card to a manual range before setting min and
     * max.
     */
    public void setScale(int type, boolean isAutoscale,double min, double max) {

        if (type == 11) {
            continuesColorAltCard.setAutoScale(false);
            continuesColorAltCard.setMinScale(min);
            continuesColorAltCard.setMaxScale(max);
        } 
    }

    /**
     * Brings the dialog in line with a choice made in the settings box: the data source first,
     * then the class index or fixed color, and finally the matching card is selected.
     */
    public void SyncronizeComboBox(AbstractDataMatrix dm, int mainIndex, int subIndex) {

        dataSearchPanel.synchronize(dm, subIndex);
        if (7 == mainIndex) {
            classXCard.setClassIndex(mainIndex, subIndex);
        } else if (101 == mainIndex) {
            classYCard.setClassIndex(mainIndex, subIndex);
        } else if (19 == mainIndex) {
            classPCard.setClassIndex(mainIndex, subIndex);
        } else if (0 == mainIndex) {
            dataSearchPanel.synchronize(dm, subIndex);
        } else if (100 == mainIndex) {
            dataSearchPanel.synchronize(dm, subIndex);
        } else if (1 == mainIndex) {
            fixedColorCard.setFixedColor(((ComboBoxColor) settingsBox).getFixedColor());
        }
        settingsCardPanel.setSelected(mainIndex);
    }

    /**
     * Pushes the selected card to the settings box. Class types 7, 101 and 19 take their sub index
     * from the class card, types 0 and 100 take it from the data search panel, and both groups
     * also send its matrix. Type 1 sends the fixed color, and every other type uses sub index 0.
     */
    protected void applyChanges() {
        int newItem = settingsCardPanel.getSelected();

        int subIndex = 0;
        if (newItem == 1) {
            ((ComboBoxColor) settingsBox).setContinuesColor(fixedColorCard.getContinuesColor());
        } else if (newItem == 7) {
            settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
            subIndex = classXCard.getClassIndex();
        } else if (newItem == 101) {
            settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
            subIndex = classYCard.getClassIndex();
        } else if (newItem == 19) {
            settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
            subIndex = classPCard.getClassIndex();
        } else if (newItem == 0) {
            settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
            subIndex = dataSearchPanel.getIndex();
        } else if (newItem == 100) {
            settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
            subIndex = dataSearchPanel.getIndex();
        }

        settingsBox.setSelected(newItem, subIndex);
        // Runs after setSelected so that the selection color comes from the card that is now
        // active.
        setDefaultSelectionColor(settingsBox);
        if (fixedColorCard != null) {
            fixedColorCard.resetPreview();
        }
    }

    /**
     * Cleans up each existing card and the data search panel and nulls their fields, so later
     * calls see absent cards.
     */
    protected void cleanUpChild() {
        super.cleanUpChild();

        if (dataSearchPanel != null) {
            dataSearchPanel.cleanUp();
            dataSearchPanel = null;
        }
        if (fixedColorCard != null) {
            fixedColorCard.cleanUp();
            fixedColorCard = null;
        }
        if (colorByNumbersCard != null) {
            colorByNumbersCard.cleanUp();
            colorByNumbersCard = null;
        }
         if (colorBySecondIndexCard != null) {
            colorBySecondIndexCard.cleanUp();
            colorBySecondIndexCard = null;
        }


        if (continuesColorXCard != null) {
            continuesColorXCard.cleanUp();
            continuesColorXCard = null;
        }
        if (continuesColorYCard != null) {
            continuesColorYCard.cleanUp();
            continuesColorYCard = null;
        }
        if (continuesColorAltCard != null) {
            continuesColorAltCard.cleanUp();
            continuesColorAltCard = null;
        }
        if (continuesColorMissingCard != null) {
            continuesColorMissingCard.cleanUp();
            continuesColorMissingCard = null;
        }
        if (continuesColorDensityCard != null) {
            continuesColorDensityCard.cleanUp();
            continuesColorDensityCard = null;
        }


        if (classXCard != null) {
            classXCard.cleanUp();
            classXCard = null;
        }
        if (classYCard != null) {
            classYCard.cleanUp();
            classYCard = null;
        }
        if (classPCard != null) {
            classPCard.cleanUp();
            classPCard = null;
        }
    }

    /**
     * Adds radio buttons in the settings box's item order and stops at the first item that is not
     * a main item, so main items must come first in that box.
     */
    private void jbInit() {
        settingsTabbed.addTab("Color", settingsCardPanel);

        int nrItems = settingsBox.getItemCount();
        for (int i = 0; i < nrItems; i++) {
            Object object = settingsBox.getItemAt(i);
            if (!(object instanceof ComboItem) || !((ComboItem) object).isMainitem()) {
                break;
            }

            ComboItem mainitem = (ComboItem) object;
            // Each case pairs a main type with its card; a type with no case gets no radio button.
            switch (mainitem.getType()) {
                case 0:
                    settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(0), 0, continuesColorXCard);
                    break;
                case 100:
                    settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(100), 100, continuesColorYCard);
                    break;
                case 1:
                    settingsCardPanel.addRadioButton("Fixed Color", 1, fixedColorCard);
                    break;
                case 11:
                    settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(11), 11, continuesColorAltCard);
                    break;
                case 7:
                    settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(7), 7, classXCard);
                    break;
                case 101:
                    settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(101), 101, classYCard);
                    break;
                case 14:
                    settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(14), 14, continuesColorMissingCard);
                    break;
                case 18:
                    settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(18), 18, colorBySecondIndexCard);
                    break;
                case 19:
                    settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(19), 19, classPCard);
                    break;
                case 4:
                    settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(4), 4, colorByNumbersCard);
                    break;
                case 8:
                    settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(8), 8, continuesColorDensityCard);
                    break;

            }
        }
        settingsTabbed.addTab("Color Source", dataSearchPanel);
    }

    /**
     * Only a ComboBoxColor settings box passes the selection color on; a null selection color
     * leaves the plot's setting unchanged.
     */
    private void setDefaultSelectionColor(AbstractSettingsBox cb) {
        if (cb instanceof ComboBoxColor) {
            ContinuousColorInterface cc = getContinuesColor();
            Color color = cc.getSelectionColor();
            if (color != null) {
                ((ComboBoxColor) cb).getLayer().getAxisPlot().setSelectionColor(color);
            }
        }
    }

}
