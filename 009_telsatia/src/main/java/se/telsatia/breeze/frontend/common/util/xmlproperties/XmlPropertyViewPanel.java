/*
 * Builds a scrollable two-column Swing form from the child elements of an XML DOM node, with one
 * row per leaf element, so the user can edit each element's text and its attributes in place.
 * showEntry gathers the child nodes from an entry's properties, from a raw Node or from a tree
 * parent's children, and then updatePanel rebuilds centerPanel, picking an editor by element name
 * or by the shape of its value. Each editor writes straight back into the DOM node and then calls
 * save on the held entry (pholder), and some editors also clear the data-set cache. The nested
 * static classes are the reusable editors, and the static add helper places cells on a
 * GridBagLayout with shared insets.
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
   * Never changes from the empty string, so getPropertyNodeLocal is always asked for the node at
   * the empty path.
   */
  private final String path = "";
  /**
   * Receives every edit's save(); showEntry swaps it for the shown Entry, so edits persist to the
   * entry displayed last.
   */
  private EntryWithSave pholder;
  /**
   * Holds every row of the form and is the scroll pane's viewport view.
   */
  private final JPanel centerPanel = new JPanel();

  public XmlPropertyViewPanel(EntryMainPanel mainPanel, EntryWithSave pholder) {
    super(mainPanel);
    this.pholder = pholder;
    setLayout(new BorderLayout());

    BreezeScrollPane scrollPane = new BreezeScrollPane();
    // With the horizontal bar disabled, rows are laid out within the visible width instead of
    // scrolling sideways.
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
  public void showEntry(Object entrydata, Object viewdata) {
    // Three sources are accepted: a view wrapper whose value is an Entry (its properties node), a
    // DOM Node directly, or a tree parent whose children are taken as-is.
    Node node = null;
    // Left untyped because tree-parent children go in as plain objects; updatePanel casts every
    // element to Node, so the list must hold only DOM nodes.
    List childList = new ArrayList<>();
    if (entrydata instanceof ViewClass viewClass) {
      Object value = viewClass.getValue();
      XmlProperties properties = null;
      if (value instanceof Entry entry) {
        properties = entry.getProperties();
        pholder = entry;
      }
      // When the value is not an Entry or it has no properties, node stays null and the panel
      // shows only the header row.
      if (properties != null) {
        node = properties.getPropertyNodeLocal(path);
      }
    } else if (entrydata instanceof Node) {
      node = (Node) entrydata;
    } else if (entrydata instanceof BasicTreeParentInterface) {
      childList.addAll(((BasicTreeParentInterface) entrydata).getChildren());
    }

    if (node != null) {
      // All child nodes are added, whitespace text nodes included; updatePanel filters out text
      // nodes and containers itself.
      NodeList nodeList = node.getChildNodes();
      for (int i = 0; i < nodeList.getLength(); i++) {
        childList.add(nodeList.item(i));
      }
    }

    updatePanel(entrydata, childList);
  }

  /**
   * Rebuilds the whole form from childList; every editor callback closes over its own DOM node, so
   * edits go to the node shown in that row.
   */
  public void updatePanel(Object entrydata, List childList) {
    // Clearing first keeps repeated calls from stacking old rows under new ones.
    centerPanel.removeAll();

    // Row counter; row 0 holds the headers and each leaf element takes one row, plus one more when
    // it has an attribute sub-panel.
    int y = 0;

    // Headers
    add(new BreezeLabel("Name", true, 14), 0, y);
    add(new BreezeLabel("Value", true, 14), 1, y);
    y++;
    for (Object element : childList) {
      // Get child from list
      Node child = (Node) element;
      // Check if child has child
      NodeList childs = child.getChildNodes();
      // Any non-text child (an element, or a comment node) marks the child as a container, and
      // containers are skipped, not expanded. Example: <gain>5</gain> gets a row, while
      // <setup><gain>5</gain></setup> does not.
      boolean haschildren = false;
      for (int childIndex = 0; childIndex < childs.getLength(); childIndex++) {
        if (childs.item(childIndex).getNodeType() != Node.TEXT_NODE) {
          haschildren = true;
        }
      }
      // Text nodes from the raw child list are skipped too, so whitespace between elements never
      // produces a row.
      if (!haschildren && child.getNodeType() != Node.TEXT_NODE) {
        // Create name for label
        String labelName = StringHelper.formatLabel(child.getNodeName());

        String nodeName = child.getNodeName();
        String value = child.getTextContent();
        // Field for value of object
        boolean addAttribues = true;
        if (nodeName.equals("colorScale")) {
          // On a change the scale name becomes the text, the reverse flag becomes an attribute,
          // then the entry is saved, its cache cleared and the global color scales updated with
          // the same name and flag.
          add(new ColorScaleComboBoxPanel(new VisualisationNode.ColorScale(child), colorScale -> {
            // Set value of node and save
            child.setTextContent(colorScale.getName());
            XmlParserHelper.setAttribute(child, "reverse", colorScale.isReversed());
            pholder.save();
            DataSetCache.clearRecursive(pholder);
            Main_GUI.updateColorScales(colorScale.getName(), colorScale.isReversed());
          }), 1, y);
          addAttribues = false;
        } else if (nodeName.equals("reduce")) {
          // The stored text is the item index, for example "3" for "Reduced by factor 3", and
          // ReduceComboBox selects by that same index.
          add(new ReduceComboBox(
              value, reduceItem -> setTextContentAndSaveClearDataSetCache(child, String.valueOf(reduceItem.getIndex()))),
              1, y);
        } else if (nodeName.equals("predictionMode")) {
          // The mode is read from the node once; the callback compares against this first reading,
          // so choosing the mode the panel opened with does nothing.
          RuntimePredictionMode predictionMode = new RuntimePredictionMode(child);
          RtPredictionMode.PredictionMode selected = predictionMode.getMode();
          BreezeComboBox component = new BreezeComboBox();
          component.setRenderer(new RtPredictionMode.PredictionMode.PredictionModeCellRenderer());
          for (RtPredictionMode.PredictionMode mode : RtPredictionMode.PredictionMode.values()) {
            component.addItem(mode);
          }
          component.setSelectedItem(selected);
          component.setCallback(mode -> {
            if (mode != selected) {
              // The new mode is written with a null setup, saved, and the whole panel is rebuilt
              // later on the event thread, so the rows reflect the node's new children after the
              // combo box event has finished.
              RuntimePredictionMode.updatePredictionNode(
                  child, (RtPredictionMode.PredictionMode) mode, null);
              pholder.save();
              SwingUtilities.invokeLater(() -> showEntry(entrydata, null));
            }
          });
          // The node is rewritten from the mode and setup just read each time the form is built,
          // before the combo box is shown.
          RuntimePredictionMode.updatePredictionNode(child, selected, predictionMode.getPredictionSetup());
          add(component, 1, y);
        } else if (nodeName.equals("referenceConvertTo")) {
          // Changing this value goes through a confirmation dialog inside
          // ReferenceConvertToComboBox; the confirmed name is stored in lower case and the cache
          // cleared.
          add(new ReferenceConvertToComboBox(
              mainpanel.getFrame(),
              mainpanel.getPageColor(),
              value,
              newValue -> setTextContentAndSaveClearDataSetCache(child, newValue.toLowerCase())),
              1, y);
        } else if (nodeName.equals("cvType")) {
          // The combo items are mixed case but the node stores the chosen text lower-cased, for
          // example "Leave-One-Out" is saved as "leave-one-out"; the same holds for the three
          // direction editors below.
          add(new CvTypeComboBox(value, newValue -> setTextConentAndSave(child, newValue.toLowerCase())), 1, y);
        } else if (nodeName.equals("direction")) {
          add(new DirectionComboBox(value, newValue -> setTextConentAndSave(child, newValue.toLowerCase())), 1, y);
        } else if (nodeName.equals("horizontalDirection")) {
          add(new HorizontalDirectionComboBox(value, newValue -> setTextConentAndSave(child, newValue.toLowerCase())), 1, y);
        } else if (nodeName.equals("verticalDirection")) {
          add(new VerticalDirectionComboBox(value, newValue -> setTextConentAndSave(child, newValue.toLowerCase())), 1, y);
        } else if (nodeName.equals("strayLightFile")) {
          // Clearing the file stores an empty string, otherwise the absolute path; either way the
          // cache is cleared.
          add(new FileInputField(
              mainpanel, "", value,
              event -> setTextContentAndSaveClearDataSetCache(
                  child, event.getFile() != null ? event.getFile().getAbsolutePath() : "")),
              1, y);
        } else if (BooleanComboBox.isBoolean(value)) {
          if (nodeName.equals("includeChildObjects")) {
            labelName = "Flatten Child Objects";
          } else if (nodeName.equals("compressReferences")) {
            labelName = "Store references as average value";
          }
          add(new BooleanComboBox(value, newValue -> setTextConentAndSave(child, Boolean.toString(newValue).toLowerCase())),
              1, y);
        } else if (nodeName.equals("imageHistogramPercentage")) {
          // The spinner value is written back as a double formatted by RtDataFormat, without
          // clearing the cache.
          add(new BreezeSpinner.PercentSpinner(
              RtDataFormat.toNumber(value),
              newValue -> setTextConentAndSave(child, newValue.doubleValue())),
              1, y);
        } else if (nodeName.equals("maxSaturatedBand")
            || nodeName.equals("excludeWavelengthsBeginningPercent")
            || nodeName.equals("excludeWavelengthsEndPercent")) {
          // These three numeric settings clear the data-set cache on change, unlike the plain text
          // fields, which only save.
          add(new NumberTextField(value, event -> setTextContentAndSaveClearDataSetCache(child, event.getText())), 1, y);
        } else if (nodeName.equals("imageHistogramRange")) {
          add(new BreezeTextField(value, event -> setTextConentAndSave(child, event.getText())), 1, y);
        } else if (nodeName.equals("defaultUnit")) {
          // The unit is parsed from the stored text and written back as the enum constant's name.
          add(new UnitComboBox(
              mainpanel.getFrame(), mainpanel.getPageColor(), SpatialDescriptor.SiUnit.parse(value),
              newValue -> setTextConentAndSave(child, newValue.name())),
              1, y);
        } else {
          // Any other leaf element gets a free-text field that saves on change without touching
          // the cache.
          add(new BreezeTextField(value, event -> setTextConentAndSave(child, event.getText())), 1, y);
        }

        // Added after the editor but placed by gridx/gridy, so it still lands in column 0 of the
        // same row.
        add(new BreezeLabel(labelName, false, 14), 0, y);

        if (addAttribues) {
          // add attributes if they exists
          NamedNodeMap attributeMap = child.getAttributes();
          // Attributes go in a nested grid with its own Name/Value header, shown in column 1 on
          // the row just below the element's row.
          if (attributeMap != null && attributeMap.getLength() > 0) {
            JPanel attributePanel = new JPanel(new GridBagLayout());
            attributePanel.setOpaque(false);
            int ya = 0;
            add(attributePanel, new BreezeLabel("Name", true), 0, ya, false);
            add(attributePanel, new BreezeLabel("Value", true), 1, ya, false);
            ya++;
            // ya is the sub-panel row counter; addUsage returns ya advanced by one when it adds a
            // hint line, and the ya++ below then moves past it. Example: bufferSize at ya 1 puts
            // the field on row 1, the hint on row 2, and the next attribute on row 3.
            for (int attributeIndex = 0; attributeIndex < attributeMap.getLength(); attributeIndex++) {
              Node item = attributeMap.item(attributeIndex);
              String attrNodeName = item.getNodeName();
              add(attributePanel, new BreezeLabel(StringHelper.formatLabel(attrNodeName), false, 14), 0, ya, false);
              // Attribute edits set the attribute node's text and save the entry, without clearing
              // the cache.
              BreezeTextField textfield = new BreezeTextField(item.getTextContent(),
                  event -> setTextConentAndSave(item, event.getText()));
              add(attributePanel, textfield, 1, ya, false);

              if (attrNodeName.equals("bufferSize")) {
                ya = addUsage(attributePanel, ya, "Must be an even number");
              } else if (attrNodeName.equals("chunks")) {
                ya = addUsage(attributePanel, ya, "Number of frames in chunks for predictions");
              } else if (attrNodeName.equals("lineBinning")) {
                ya = addUsage(attributePanel, ya, "Number of binning on result lines");
              }

              ya++;
            }
            // This weighted empty cell absorbs spare space so the attribute rows stay packed at
            // the top-left.
            add(attributePanel, new JLabel(""), 1, ya, true);
            // The pre-increment puts the sub-panel below the element row, and the y++ after it
            // moves past both. Example: an element on row 3 gets its attributes on row 4 and the
            // next element starts on row 5.
            add(centerPanel, attributePanel, 1, ++y, false);
          }
        }
        y++;
      }
    }
    // Weighted filler cell after the last row; without it GridBagLayout would center the rows in
    // the viewport.
    add(centerPanel, new JLabel(""), 1, y, true);

    // Needed because components were removed and added on a container that may already be showing.
    centerPanel.revalidate();
    centerPanel.repaint();
  }

  /**
   * Adds an italic hint in column 1 on the row after ya and returns that new row, so callers must
   * keep the returned value.
   */
  private static int addUsage(JPanel attributePanel, int ya, String description) {
    BreezeLabel usageLabel = new BreezeLabel(description);
    usageLabel.setFont(new Font(usageLabel.getFont().getFontName(), Font.ITALIC, 12));
    GridBagConstraints usageConstraints = new GridBagConstraints();
    usageConstraints.gridx = 1;
    ya++;
    usageConstraints.gridy = ya;
    usageConstraints.fill = GridBagConstraints.HORIZONTAL;
    usageConstraints.anchor = GridBagConstraints.NORTHWEST;
    usageConstraints.insets = new Insets(4, 20, 0, 20);
    attributePanel.add(usageLabel, usageConstraints);
    return ya;
  }

  /**
   * The node is set and saved first, then cached data derived from pholder is cleared.
   */
  private void setTextContentAndSaveClearDataSetCache(Node child, String value) {
    setTextConentAndSave(child, value);
    DataSetCache.clearRecursive(pholder);
  }

  /**
   * Formats the number through RtDataFormat so numeric values are stored in the same text format
   * as they are parsed from.
   */
  private void setTextConentAndSave(Node child, double value) {
    setTextConentAndSave(child, RtDataFormat.toString(value));
  }
  private void setTextConentAndSave(Node child, String value) {
    // Set value of node and save
    child.setTextContent(value);
    pholder.save();
  }

  private void add(JComponent component, int x, int y) {
    add(centerPanel, component, x, y, false);
  }
  /**
   * Every cell fills horizontally with 10 px top and 20 px side insets; last gives the cell weight
   * 1 in both directions so it takes all spare space.
   */
  public static void add(JPanel panel, JComponent component, int x, int y, boolean last) {
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = x;
    gridBagConstraints.gridy = y;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(10, 20, 0, 20);
    if (last) {
      gridBagConstraints.weightx = 1;
      gridBagConstraints.weighty = 1;
    }
    panel.add(component, gridBagConstraints);
  }

  /**
   * Combo box of color scales plus a Reverse checkbox; both report the currently selected scale to
   * the same callback.
   */
  public static class ColorScaleComboBoxPanel extends JPanel {
    private final BreezeComboBox comboBox = new BreezeComboBox();
    private final BreezeCheckBox checkBox = new BreezeCheckBox("Reverse", false);
    private PlotContinuousColor selectedScale = null;

    public ColorScaleComboBoxPanel(VisualisationNode.ColorScale item, BreezeComboBox.ItemCallback<PlotContinuousColor> callback) {
      super(new GridBagLayout());
      setOpaque(false);
      comboBox.setRenderer(new ColorScaleCellRenderer(60));
      for (PlotContinuousColor scale : ColorScalesHelper.getInstance().getColorScales()) {
        // Each item is the cloneColors result of a helper scale, and it is reversed after adding
        // when the stored flag is set, so all items share one orientation.
        PlotContinuousColor cloneColors = (PlotContinuousColor) scale.cloneColors();
        comboBox.addItem(cloneColors);
        if (item.reverse)
          cloneColors.reverseColors();
        // The first scale is the default, and any later case-insensitive name match replaces it,
        // so an unknown stored name selects the first scale.
        if (selectedScale == null || cloneColors.getName().equalsIgnoreCase(item.name)) {
          selectedScale = cloneColors;
        }
      }
      comboBox.setSelectedItem(selectedScale);
      comboBox.setCallback(callback);
      add(comboBox, GridBagHelper.createWithWeigthX1(0, new Insets(0, 0, 0, 0)));

      // The checkbox starts from the selected item's own reversed state, which follows the stored
      // reverse flag.
      checkBox.setSelected(selectedScale.isReversed());
      add(checkBox, GridBagHelper.create(1, new Insets(2, 0, 0, 0)));
      // Toggling flips every item in place instead of rebuilding the list, keeping all items in
      // the same orientation, and then reports the selection with its new direction.
      checkBox.addActionListener(event -> {
        for (int i = 0; i < comboBox.getItemCount(); i++) {
          ((PlotContinuousColor) comboBox.getItemAt(i)).reverseColors();
        }
        comboBox.repaint();
        callback.onItem((PlotContinuousColor) comboBox.getSelectedItem());
      });
    }

    /**
     * One panel is reused for every cell: a fixed-width name label on the left and a strip drawing
     * the scale's colors filling the rest.
     */
    public class ColorScaleCellRenderer extends JPanel implements ListCellRenderer {
      private final BreezeLabel label = new BreezeLabel("", false, 14);
      private final ScalePanel colorPanel = new ScalePanel();

      public ColorScaleCellRenderer(int width) {
        super(new GridBagLayout());
        GridBagConstraints g1 = new GridBagConstraints();
        g1.insets = new Insets(0, 10, 0, 0);
        add(label, g1);
        label.setMinimumSize(new Dimension(width, 30));
        label.setPreferredSize(new Dimension(width, 30));
        GridBagConstraints g2 = new GridBagConstraints();
        g2.fill = GridBagConstraints.BOTH;
        g2.gridx = 1;
        g2.weightx = 1.0;
        g2.weighty = 1.0;
        g2.insets = new Insets(8, 20, 8, 10);
        add(colorPanel, g2);
      }

      @Override
      public Component getListCellRendererComponent(
          JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        //get the colorscale and update the label
        PlotContinuousColor scale = (PlotContinuousColor) value;
        // A null value leaves the label and strip as the previous cell set them; only the colors
        // below are updated.
        if (scale != null) {
          label.setText(scale.getName());
          colorPanel.setScale(scale);
        }

        BreezeTheme theme = BreezeTheme.getInstance();
        if (isSelected) {
          label.setForeground(Color.white);
          setBackground(BreezeComboBox.selectionBackground);
        } else {
          label.setForeground(theme.getLabelForeground());
          setBackground(theme.getPanelBackground());
        }
        return this;
      }

      /**
       * Draws the scale as equal vertical stripes across its whole width.
       */
      private class ScalePanel extends JPanel {
        private PlotContinuousColor scale;

        public void setScale(PlotContinuousColor scale) {
          this.scale = scale;
        }

        @Override
        public void paint(Graphics g) {
          super.paint(g);

          if (scale != null) {
            int width = this.getWidth();
            int height = this.getHeight();
            int nrColors = scale.getNrColors();
            // Stripe width is fractional and each rect is rounded up so stripes touch. Example:
            // width 100 with 3 colors gives 33.33, so rects start at 0, 33 and 66, each 34 wide.
            // With zero colors the loop draws nothing.
            float sw = (float) width / (float) nrColors;
            float px = 0;
            for (int i = 0; i < nrColors; i++) {
              g.setColor(scale.getColor(i));
              g.fillRect((int) px, 0, (int) Math.ceil(sw), height);
              px += sw;
            }
          }
        }
      }
    }
  }

  /**
   * Offers factors 0 (Automatic), 1 (Original) and 2 to 10; each item's list position equals its
   * index, which is why selecting by the number works.
   */
  public static class ReduceComboBox extends BreezeComboBox {
    public ReduceComboBox(String reduceItem, ItemCallback<ReduceItem> callback) {
      // Parses the stored text to an int with RtDataFormat, then delegates to the int constructor.
      this(RtDataFormat.toNumberInt(reduceItem), callback);
    }
    public ReduceComboBox(int reduce, ItemCallback<ReduceItem> callback) {
      addItem(new ReduceItem(0, "Automatic"));
      addItem(new ReduceItem(1, "Original"));
      for (int i = 2; i <= 10; i++) {
        addItem(new ReduceItem(i, "Reduced by factor " + i));
      }
      setSelectedIndex(reduce);
      setCallback(callback);
    }

    /**
     * Pairs the stored index with display text; toString supplies the text the combo box shows.
     */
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

  public static class BooleanComboBox extends BreezeCheckBox {
    public BooleanComboBox(String item, CheckBoxCallback callback) {
      super("", item.equalsIgnoreCase("true"), callback);
    }
    /**
     * Trims and lower-cases before comparing, so " TRUE " and "False" both count as boolean
     * values.
     */
    public static boolean isBoolean(String item) {
      String trim = item.trim().toLowerCase();
      return trim.equals("true") || trim.equals("false");
    }
  }

  /**
   * Asks for confirmation before reporting a new value; currentItem holds the last accepted value,
   * lower-cased after the first confirmed change.
   */
  public static class ReferenceConvertToComboBox extends BreezeComboBox {
    private String currentItem;
    public ReferenceConvertToComboBox(BreezeFrame frame, Color color, String item, ItemCallback<String> callback) {
      // Items are the constant names of the supported conversion targets.
      for (RtFramePredictor.ReferenceConvertTo convertTo : RtFramePredictor.ReferenceConvertTo.supported()) {
        addItem(convertTo.name());
      }
      currentItem = item;
      setSelectedString(item);
      setCallback(selectedItem -> {
        // Comparing the lower-cased selection to currentItem skips reselecting the accepted value,
        // which also covers the reset done on cancel.
        String selectedStr = selectedItem.toString().toLowerCase();
        if (selectedStr.equals(currentItem)) {
          return;
        }
        BreezeOptionDialog.showDialog(
            frame,
            color,
            AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
            "Warning",
            "Changing the \"Convert to\" setting will change the data passed through the workflow analysis tree.\n\n" +
                "This can lead to segmentations disappearing, and sample information getting lost the next time you do Apply changes.\n\n" +
                "Do you want to continue?",
            null,
            new BreezeActionListener() {
              @Override
              public void actionPerformed(BreezeActionEvent event) {
                // The assignment happens before the callback, so the accepted value is updated
                // even if the callback does more work.
                callback.onItem(currentItem = selectedStr);
              }
              @Override
              public boolean cancelPerformed(BreezeActionEvent event) {
                // Puts the combo box back on the last accepted value.
                setSelectedString(currentItem);
                return false;
              }
            });
      });
    }
  }

  /**
   * Fixed cross-validation type choices; the stored text selects the initial item and the callback
   * receives the chosen string.
   */
  public static class CvTypeComboBox extends BreezeComboBox {
    public CvTypeComboBox(String item, ItemCallback<String> callback) {
      addItem("EvenlySpread");
      addItem("Random");
      addItem("Leave-One-Out");
      addItem("Stratified");
      setSelectedString(item);
      setCallback(callback);
    }
  }

  /**
   * Vertical or horizontal; selection and reporting work as in CvTypeComboBox.
   */
  public static class DirectionComboBox extends BreezeComboBox {
    public DirectionComboBox(String item, ItemCallback<String> callback) {
      addItem("Vertical");
      addItem("Horizontal");
      setSelectedString(item);
      setCallback(callback);
    }
  }

  /**
   * Right or left; selection and reporting work as in CvTypeComboBox.
   */
  public static class HorizontalDirectionComboBox extends BreezeComboBox {
    public HorizontalDirectionComboBox(String item, ItemCallback<String> callback) {
      addItem("Right");
      addItem("Left");
      setSelectedString(item);
      setCallback(callback);
    }
  }

  /**
   * Up or down; selection and reporting work as in CvTypeComboBox.
   */
  public static class VerticalDirectionComboBox extends BreezeComboBox {
    public VerticalDirectionComboBox(String item, ItemCallback<String> callback) {
      addItem("Up");
      addItem("Down");
      setSelectedString(item);
      setCallback(callback);
    }
  }

  /**
   * Text field switched into its number mode; the listener receives the text as typed.
   */
  public static class NumberTextField extends BreezeTextField {
    public NumberTextField(String value, TextActionEvent.TextActionListener listener) {
      super(value, listener);
      setNumberField(true);
    }
  }

  /**
   * Shows each value through StringHelper.formatLabel, the same formatting used for row labels,
   * while the item itself stays unchanged.
   */
  public static class StringFormatCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {
    public StringFormatCellRenderer() {
      super(0);
    }
    @Override
    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus) {
      // value must be non-null here, since toString is called on it before formatting.
      return super.getListCellRendererComponent(list, StringHelper.formatLabel(value.toString()), index, isSelected, cellHasFocus);
    }
  }
  /**
   * Lists every SiUnit constant, selects the given unit and draws items with the unit renderer
   * from the general settings panel.
   */
  public static class UnitComboBox extends BreezeComboBox {
    public UnitComboBox(BreezeFrame frame, Color color, SpatialDescriptor.SiUnit item, ItemCallback<SpatialDescriptor.SiUnit> callback) {
      addItems(Arrays.asList(SpatialDescriptor.SiUnit.values()));
      setSelectedItem(item);
      setRenderer(new GeneralSettingsPanel.UnitCellRenderer());
      setCallback(callback);
    }
  }
}
