/*
 * Builds the wizard page where imported data is tagged by row, column and channel. It has a table
 * of raw values on one tab and an image view for multi-channel data on the other, with a settings
 * column of buttons, combo box and popup menus to the west. Type-tagging actions from buttons and
 * header menus go through setRowColWithType or setLayerWithType. These read the current table or
 * spectral selection, write interval types into the shared CellIdentifierModel, and call
 * updateTable to refresh counts, memory estimate, table and image. A model must be attached with
 * setTableModel before any action or refresh, because nearly every path dereferences ciModel.
 * setLayoutFromLayers rebuilds the mode-dependent tabs whenever the single- or multi-channel mode
 * changes, and nextPressed checks estimated memory use before the wizard may advance.
 */
package se.telsatia.map.dataimport.identifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.MissingValueDialog;
import se.telsatia.map.dataimport.VarianceDialog;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.DataTypeInterface;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.simpletableeditor.CellIdentifier;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;
import se.telsatia.map.simpletableeditor.DescriptionListener;
import se.telsatia.map.simpletableeditor.ExtendScrollTable;
import se.telsatia.map.simpletableeditor.ExtendTableModel;
import se.telsatia.map.simpletableeditor.TableActions;

public class CellIdentifierPanel extends WizardPageClass implements DataTypeInterface {
   /**
    * Selection mode code passed from the cell popup's Evenly spread item to selectFilesFromMenu;
    * any other value takes the other branch there.
    */
   private static final byte _EVEN = 0x01;

   /**
    * Colours each String cell by the type the model holds for it. Selected cells get a darker
    * shade of whatever colour was chosen, so tags stay readable under a selection.
    */
   public class CustomTableCellRenderer extends DefaultTableCellRenderer {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
         Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         int type = ciModel.getType(row, column);
         boolean isHighlighted = false;
         // Only types 4 and above are tested for missing values, so cells of types 0 to 3 (the id,
         // exclude and category codes used by the menus) never get the missing highlight.
         if (type >= 4) {
            // The cast relies on this renderer being registered only for String.class in jbInit.
            if (ciModel.checkMissing(row, column, (String) value, type)) {
               isHighlighted = true;
            }
         }
         if (isHighlighted) {
            // Type -2 is the colour the legend labels Missing Value, and it replaces the cell's
            // type colour entirely.
            c.setBackground(CellIdentifierModel.getColorByType(-2));
         } else {
            boolean extra = false;
            // extra marks the single primary row or column. With primary row 0, a type 0 cell in
            // row 0 is drawn in the primary colour while a type 0 cell in row 2 uses the ordinary
            // one.
            if (type == 0) {
               if (ciModel.getPrimaryRow() == row) {
                  extra = true;
               }
            } else if (type == 1) {
               if (ciModel.getPrimaryCol() == column) {
                  extra = true;
               }
            }
            c.setBackground(CellIdentifierModel.getColorByType(type, extra));
         }

         if (isSelected) {
            // darker() works on the colour chosen above, so a selected cell keeps the hue of its
            // tag instead of taking the table's selection colour.
            c.setBackground(c.getBackground().darker());
         }
         return c;
      }
   }

   /**
    * Shared handler for the identifier and inclusion buttons: the clicked button's own IdType is
    * applied to the current row or column selection.
    */
   class ButtonListener implements ActionListener {
      @Override
      public void actionPerformed(ActionEvent e) {
         ColorButton col = (ColorButton) e.getSource();
         setRowColWithType(col.getIdType());
      }
   }

   /**
    * Button that carries the IdType it applies. When paintBox is set it paints a colour swatch of
    * that type at its left edge, and primary picks the model's primary variant of the colour.
    * Every instance starts disabled; MyDescriptionListener or spectralSelectionChanged enable them
    * as selections change.
    */
   class ColorButton extends JButton {
      private final boolean paintBox;
      private final IdType idtype;
      private final boolean primary;

      public ColorButton(boolean paintBox, IdType idtype) {
         this(paintBox, idtype, false);
      }

      public ColorButton(boolean paintBox, IdType idtype, boolean primary) {
         super();
         this.paintBox = paintBox;
         this.idtype = idtype;
         this.primary = primary;
         setFocusPainted(false);
         this.setEnabled(false);
      }

      public IdType getIdType() {
         return idtype;
      }

      @Override
      public void paintComponent(Graphics g) {
         super.paintComponent(g);
         if (paintBox) {
            Color c = CellIdentifierModel.getColorByType(idtype.getType(), primary);
            g.setColor(c);
            // The 12-pixel swatch is vertically centred: on a 30-pixel-high button it spans y 9 to
            // 20. drawRect uses 11 so the outline lands on the fill's last pixel rather than one
            // beyond it.
            g.fillRect(5, getHeight() / 2 - 6, 12, 12);
            g.setColor(Color.black);
            g.drawRect(5, getHeight() / 2 - 6, 11, 11);
         }
      }
   }

   /**
    * Renders an IdType as a label with leading spaces and a colour swatch painted over them. It
    * serves as the data-type combo box renderer and, through the IdType constructor, as a
    * standalone entry in the colour legend.
    */
   class DataTypeListCellRenderer extends JLabel implements ListCellRenderer {
      private IdType idtype = null;

      public DataTypeListCellRenderer() {
         super();
         setOpaque(true);
         setHorizontalAlignment(LEFT);
         setVerticalAlignment(CENTER);
      }

      public DataTypeListCellRenderer(IdType idtype) {
         this();
         this.idtype = idtype;
         // The six leading spaces keep the text clear of the 12-pixel swatch painted at x = 1.
         setText("      " + idtype.toString());
      }

      @Override
      public Component getListCellRendererComponent(JList list, // the list
            Object value, // value to display
            int index, // cell index
            boolean isSelected, // is the cell selected
            boolean cellHasFocus) // does the cell have focus
      {
         // One renderer instance serves every list row, so the IdType is replaced on each call and
         // paintComponent draws the swatch of the row currently being rendered.
         idtype = (IdType) value;

         if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
         } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
         }
         setText("      " + idtype.toString());
         return this;
      }

      @Override
      public void paintComponent(Graphics g) {
         super.paintComponent(g);
         // The no-argument constructor leaves idtype null, so nothing is painted until a value has
         // been rendered.
         if (idtype != null) {
            Color c = CellIdentifierModel.getColorByType(idtype.getType());
            g.setColor(c);
            g.fillRect(1, getHeight() / 2 - 6, 12, 12);
            g.setColor(Color.black);
            g.drawRect(1, getHeight() / 2 - 6, 11, 11);
         }
      }
   }

   /**
    * Immutable pairing of a type code written into the model and a tag bitmask saying where it may
    * be applied. Bit value 1 permits row selections, bit value 2 permits column selections, and
    * tag 3 permits both. The string is only the display label; it is empty for types created by
    * buttons and menus.
    */
   static class IdType {
      private final byte type;
      private final byte tag;
      private final String string;

      public IdType(byte type, byte tag) {
         this(type, tag, "");
      }

      public IdType(byte type, byte tag, String string) {
         super();
         this.type = type;
         this.tag = tag;
         this.string = string;
      }

      public byte getTag() {
         return tag;
      }

      public byte getType() {
         return type;
      }

      @Override
      public String toString() {
         return string;
      }
   }

   /**
    * Applies the clicked layer button's type to the channels selected in the image panel's
    * spectral view.
    */
   class LayerButtonListener implements ActionListener {
      @Override
      public void actionPerformed(ActionEvent e) {
         ColorButton col = (ColorButton) e.getSource();
         setLayerWithType(col.getIdType());
      }
   }

   /**
    * Keeps button enablement in step with header selections. A column-header selection enables the
    * observation buttons and Set; a row-header selection enables the variable buttons. The primary
    * buttons need exactly one header, because setPrimary stores a single index.
    */
   private class MyDescriptionListener implements DescriptionListener {
      @Override
      public void ColHeaderSelected(int[] colInds) {
         buttonObservation.setEnabled(colInds.length > 0);
         buttonPrimaryObs.setEnabled(colInds.length == 1);
         // Variable buttons carry tag 1 (rows only), so they are switched off while columns are
         // selected; the row handler below does the reverse for the observation buttons.
         buttonVariable.setEnabled(false);
         buttonPrimaryVar.setEnabled(false);
         buttonSet.setEnabled(colInds.length > 0);
         globalSelection();
      }

      @Override
      public void RowHeaderSelected(int[] rowInds) {
         buttonVariable.setEnabled(rowInds.length > 0);
         buttonPrimaryVar.setEnabled(rowInds.length == 1);
         buttonClass.setEnabled(rowInds.length > 0);
         buttonObservation.setEnabled(false);
         buttonPrimaryObs.setEnabled(false);
         buttonSet.setEnabled(false);
         globalSelection();
      }

      /**
       * Include and Category need a selected column. In select state 3, Exclude is disabled and
       * Include becomes Include only, which setRowColWithType handles by excluding everything
       * outside the selection.
       */
      private void globalSelection() {
         boolean rowSelection = extendTable.getSelectedColumnCount() > 0;
         buttonClass.setEnabled(rowSelection);
         int selectState = extendTable.getSelectState();
         boolean only = (selectState == 3);
         setExclude.setEnabled(rowSelection && !only);
         setInclude.setEnabled(rowSelection);
         if (only && rowSelection) {
            setInclude.setText("Include only");
         } else {
            setInclude.setText("Include");
         }
      }
   }

   /**
    * Shared data and type model. It is null until setTableModel and again after cleanUpChild,
    * which is why canNext and canFinish test it.
    */
   private CellIdentifierModel ciModel = null;
   private ExtendScrollTable extendTable;
   /**
    * Created in jbInit before any layout is built, because setLayoutFromLayers and
    * createFirstPanel call into it.
    */
   private ImageIdentifierPanel imageIdentifierPanel;
   private final JSplitPane imageSplitPane = new JSplitPane();
   private final JTabbedPane tableTabbPanel = new JTabbedPane(SwingConstants.BOTTOM);
   private final JCheckBox transpose = new JCheckBox("Transpose Data");
   /**
    * Each button's IdType fixes what it writes. Observation buttons carry type 1 limited to
    * columns (tag 2), and variable buttons carry type 0 limited to rows (tag 1). The primary
    * variants share those values but paint the primary colour.
    */
   private final ColorButton buttonObservation = new ColorButton(true, new IdType((byte) 1, (byte) 2));
   private final ColorButton buttonVariable = new ColorButton(true, new IdType((byte) 0, (byte) 1));
   private final ColorButton buttonPrimaryObs = new ColorButton(true, new IdType((byte) 1, (byte) 2), true);
   private final ColorButton buttonPrimaryVar = new ColorButton(true, new IdType((byte) 0, (byte) 1), true);
   private final ColorButton buttonClass = new ColorButton(true, new IdType((byte) 3, (byte) 3));

   /**
    * Inclusion buttons accept rows or columns (tag 3). setInclude carries 11, which
    * setRowColWithType stores as type 4. The layer include button carries 4 directly, because
    * setLayerWithType writes the type unchanged.
    */
   private final ColorButton setExclude = new ColorButton(true, new IdType((byte) 2, (byte) 3));
   private final ColorButton setInclude = new ColorButton(true, new IdType((byte) 11, (byte) 3));
   private final ColorButton setExcludeLayer = new ColorButton(true, new IdType((byte) 2, (byte) 3));
   private final ColorButton setIncludeLayer = new ColorButton(true, new IdType((byte) 4, (byte) 3));
   private final JButton buttonSet = new JButton("Set");
   /**
    * Holds the data types that the Set button applies to the current selection.
    */
   private final JComboBox boxDataType = new JComboBox();
   /**
    * Value that marks missing cells; when the field is empty, setMissing switches missing-value
    * kind 1 off in the model.
    */
   private final JValidateNumberField mvOtherNumberField = new JValidateNumberField(true);
   private final JLabel labelNrObsText = new JLabel("Observations:");
   private final JLabel labelNrObs = new JLabel("N/A");
   private final JLabel labelNrVarText = new JLabel("Variables:");
   private final JLabel labelNrVar = new JLabel("N/A");
   private final JLabel labelNrLayersText = new JLabel("Channels:");
   private final JLabel labelNrLayers = new JLabel("N/A");
   private final JScrollPane scrollPane = new JScrollPane();
   private final JTabbedPane tabbPanel = new JTabbedPane();
   private final JTabbedPane tabbLayer = new JTabbedPane();
   private final JLabel labelDataSize = new JLabel("N/A");
   private final JPanel settingsPanel = new JPanel();
   private TableActions tableActions = null;
   /**
    * Set at the end of setTableModel; the image tab listener renders the image lazily only once
    * this is true.
    */
   private boolean created = false;
   /**
    * Null until the first setLayoutFromLayers call, so that first call always builds a layout
    * whichever mode is requested.
    */
   private Boolean multiLayer = null;
   private boolean iseditable = true;
   private final MyDescriptionListener descriptionListener = new MyDescriptionListener();

   /**
    * Creates a new instance of CellIdentifierPanel
    */
   public CellIdentifierPanel(AbstractWizard parent, boolean isMultiLayer, boolean multiImport, boolean iseditable) {
      super(new BorderLayout(), parent);
      this.iseditable = iseditable;

      // jbInit must run first: it creates the table and imageIdentifierPanel that
      // setLayoutFromLayers uses when building the multi-channel layout.
      jbInit();
      setLayoutFromLayers(isMultiLayer, multiImport);
   }

   @Override
   public boolean canFinish() {
      // The wizard cannot finish or move on while no model is attached.
      return ciModel != null && super.canFinish();
   }

   @Override
   public boolean canNext() {
      return ciModel != null && super.canNext();
   }

   public void clear(boolean autoidentify) {
      // Drops every tag in the model and empties the missing-value field. With autoidentify, the
      // model re-runs identification with no progress manager and Integer.MAX_VALUE, where
      // setTableModel passes 100000 on first load.
      ciModel.clear(false);
      mvOtherNumberField.setText("");
      if (autoidentify) {
         ciModel.autoIdentifyData(null, Integer.MAX_VALUE);
      }
      updateTable(false);
   }

   @Override
   public boolean finishedPressed(AbstractWizard.WizardControlCallback callback) {
      // Finishing goes through nextPressed, so the memory checks and the missing-value commit
      // apply to Finish as well; spectra work is stopped first.
      if (imageIdentifierPanel != null) {
         imageIdentifierPanel.interruptThreadSpectra();
      }
      return nextPressed(callback);
   }

   /**
    * getCellIdentifier, getCiModel and getTableModel all return the same model object under
    * different types.
    */
   public CellIdentifier getCellIdentifier() {
      return ciModel;
   }

   public CellIdentifierModel getCiModel() {
      return ciModel;
   }

   public ExtendScrollTable getExtendTable() {
      return extendTable;
   }

   public ExtendTableModel getTableModel() {
      return ciModel;
   }

   public boolean hasMultilayer() {
      // False until a layout has been chosen, because multiLayer starts as null.
      return multiLayer != null && multiLayer.booleanValue();
   }

   @Override
   public boolean nextPressed(AbstractWizard.WizardControlCallback callback) {
      // Check if there are any restrictions
      long availableMem = Runtime.getRuntime().maxMemory();
      // Compares the estimate with the JVM's maximum heap. If the raw data alone (element count
      // times the model's data type size) exceeds it, only a warning is shown and the page still
      // advances. If the data plus one TYPE_SIZE[4] entry per element exceeds it, the user must
      // answer Yes or the page stays. With 1,000,000 elements of 8 bytes against a 4,000,000-byte
      // heap, the first case applies.
      long size = getDataSize();
      if (size * ciModel.getDataTypeSize() > availableMem) {
         JOptionPane
               .showConfirmDialog(
                     this,
                     "The imported data size will exceed the total memory available in Evince.\n"
                           + "Try to exclude data or reduce the dimensions of the data.\n"
                           + "For information on how to run Evince in 64-bit mode, please see Help Appendix III",
                     "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
      } else if (size * ciModel.getDataTypeSize() + size * TYPE_SIZE[4] > availableMem) {
         if (JOptionPane.showConfirmDialog(
               this,
               "The estimated data usage will exceed the total memory available in Evince.\n"
                     + "It is recommended to try to exclude data or reduce the dimensions of the data.\n"
                     + "For information on how to run Evince in 64-bit mode, please see Help Appendix III\n\n"
                     + "Do you want to continue?",
               "Information",
               JOptionPane.YES_NO_OPTION,
               JOptionPane.INFORMATION_MESSAGE) != JOptionPane.YES_OPTION) {
            return false;
         }
      }
      // Background spectra work is stopped before the missing-value setting is pushed into the
      // model and the wizard advances.
      if (imageIdentifierPanel != null) {
         imageIdentifierPanel.interruptThreadSpectra();
      }
      // Commits the missing-value field here too, so the model holds the field's current value
      // when the page is left.
      setMissing();
      return super.nextPressed(callback);
   }

   @Override
   public void pageShown() {
      if (ciModel != null) {
         if (multiLayer != null) {
            // Index 1 is the Image tab and 0 the Values tab, in the order jbInit added them.
            tableTabbPanel.setSelectedIndex(multiLayer.booleanValue() ? 1 : 0);
         }
         updateTable(false);
      }
   }

   public void setLayerIncluded(boolean included) {
      // Programmatic channel inclusion uses 4 for include and 2 for exclude, the same codes as the
      // layer buttons.
      setLayerWithType(new IdType(included ? (byte) 4 : (byte) 2, (byte) 3));
   }

   public void setLayoutFromLayers(boolean isMultiLayer, boolean multiImport) {
      // Rebuilding is skipped when the mode is unchanged; the first call always proceeds because
      // multiLayer starts null.
      if (multiLayer != null && multiLayer.booleanValue() == isMultiLayer) {

         return;
      }
      multiLayer = isMultiLayer;
      // Old tabs are dropped and fresh panels built. tabbLayer is re-added to the settings column
      // only on editable pages, in the grid row below the tool tabs.
      settingsPanel.remove(tabbLayer);
      tabbPanel.removeAll();
      tabbLayer.removeAll();

      if (isMultiLayer) {
         tableTabbPanel.setSelectedIndex(1);
         tabbPanel.addTab("Pixels", createFirstPanel(isMultiLayer, multiImport));
         tabbPanel.addTab("Data", createResolutionPanel());
         tabbPanel.addTab("Tools", createSecondPanel(isMultiLayer));
         tabbLayer.addTab("Channels", createLayerPanel());
         if (iseditable) {
            settingsPanel.add(
                  tabbLayer,
                  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.4, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
         }
         // In multi-channel mode the spectral panel becomes the lower part of the split pane with
         // a 200-pixel minimum, and the divider is placed 200 pixels above the pane's current
         // height.
         SpectralPanel sp = imageIdentifierPanel.getSpectralPanel();
         sp.setPreferredSize(new Dimension(0, 200));
         sp.setMinimumSize(new Dimension(0, 200));
         imageSplitPane.setDividerSize(5);
         imageSplitPane.setDividerLocation(imageSplitPane.getHeight() - 200);
         imageSplitPane.setRightComponent(sp);
         imageSplitPane.setOneTouchExpandable(true);

         // The summary labels are renamed to image terms, and the channel count becomes visible
         // further down.
         labelNrVarText.setText("Columns:");
         labelNrObsText.setText("Rows:");
      } else {
         tableTabbPanel.setSelectedIndex(0);
         tabbPanel.addTab("Identifiers", createFirstPanel(isMultiLayer, multiImport));
         tabbPanel.addTab("Tools", createSecondPanel(isMultiLayer));
         // Single-table mode puts an empty zero-size panel in the lower part and pushes the hidden
         // divider to Integer.MAX_VALUE, so the image panel fills the whole pane.
         JPanel temp = new JPanel();
         temp.setMaximumSize(new Dimension(0, 0));
         imageSplitPane.setDividerSize(0);
         imageSplitPane.setDividerLocation(Integer.MAX_VALUE);
         imageSplitPane.setRightComponent(temp);

         labelNrVarText.setText("Variables:");
         labelNrObsText.setText("Observations:");
      }
      settingsPanel.invalidate();
      settingsPanel.doLayout();
      // The channel count labels show only in multi-channel mode, matching the Channels value
      // getSizeInfo(2) fills.
      labelNrLayers.setVisible(isMultiLayer);
      labelNrLayersText.setVisible(isMultiLayer);
   }

   public void setRowColIncluded(boolean included) {
      // Row and column inclusion use 11 for include, which setRowColWithType stores as 4, and 2
      // for exclude.
      setRowColWithType(new IdType(included ? (byte) 11 : (byte) 2, (byte) 3));
   }

   public void setTableModel(ProgressManager pm, CellIdentifierModel ciModel, boolean autoIdentify) {
      // Attaches a model and brings the page into line with it. The model must be stored and
      // initialised before updateTable, which reads it. setLayoutFromLayers then takes the mode
      // from the model itself, and only after that is the model handed to the table.
      this.ciModel = ciModel;
      ciModel.init(pm);
      updateTable(false);
      transpose.setSelected(ciModel.getTranspose());
      setLayoutFromLayers(ciModel.isMultiLayer(), ciModel.isMultiImport());
      extendTable.setModel(ciModel);
      // Round-tripping the row height through 10 makes the table lay its rows out again for the
      // new model while keeping the original height.
      int height = extendTable.getRowHeight();
      extendTable.setRowHeight(10);
      extendTable.setRowHeight(height);
      // TableActions are rebuilt for each model; the cell popup adds them only once this is
      // non-null.
      tableActions = new TableActions(extendTable, true, true);
      transpose.setSelected(ciModel.getTranspose());
      // Transposing is blocked for multi-channel data.
      transpose.setEnabled(!ciModel.isMultiLayer());
      // Missing-value kind 1 is the one setMissing writes, so the field shows the stored value or
      // stays empty.
      if (ciModel.isMissing(1)) {
         mvOtherNumberField.setNumber(ciModel.getOther());
      } else {
         mvOtherNumberField.setText("");
      }
      // Auto-identification runs only on editable pages whose model reports itself not yet valid,
      // so a previously tagged model keeps its tags.
      if (iseditable && autoIdentify && !ciModel.isValid()) {
         ciModel.autoIdentifyData(pm, 100000);
         updateTable(false);
      }
      // multiLayer was set by setLayoutFromLayers just above, so unboxing it here cannot meet
      // null.
      if (multiLayer) {
         imageIdentifierPanel.setTableModel(pm);
         // setCreated is queued on the event thread, so it runs after the current event has
         // finished.
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               imageIdentifierPanel.setCreated();
            }
         });
      }
      // The final refresh with resize sets every column to 50 pixels and asks the image panel to
      // rebuild its content.
      updateTable(true);
      created = true;
   }

   public void spectralSelectionChanged(boolean state) {
      // Called with the spectral panel's selection state; channel include and exclude are possible
      // only while channels are selected.
      setExcludeLayer.setEnabled(state);
      setIncludeLayer.setEnabled(state);
   }

   @Override
   protected void cleanUpChild() {
      super.cleanUpChild();

      if (extendTable != null) {
         // A data-source model is replaced in the table by an empty DefaultTableModel before the
         // table is cleaned up and both references are dropped.
         if (ciModel instanceof AbstractDataSource) {
            extendTable.setModel(new DefaultTableModel());
         }
         extendTable.cleanUp();
         extendTable = null;
      }
      ciModel = null;
   }

   protected void updateTable(boolean resize) {
      // Refreshes everything derived from the model. The table selection and its select state are
      // reset, so header-dependent buttons need a new selection afterwards. With resize, columns
      // get 50 pixels and the image is rebuilt; otherwise the image is only repainted.
      extendTable.setSelectState(-1);
      extendTable.clearSelections();
      if (resize) {
         for (int i = 0; i < extendTable.getColumnCount(); i++) {
            extendTable.getColumnModel().getColumn(i).setPreferredWidth(50);
         }
      }
      labelNrObs.setText(getSizeInfo(0));
      labelNrVar.setText(getSizeInfo(1));
      labelNrLayers.setText(getSizeInfo(2));
      long size = getDataSize();
      // The estimate counts each element twice: once at the model's data type size and once at the
      // TYPE_SIZE[4] size, the same sum nextPressed asks about. For 1250 elements of 4 bytes it is
      // 5000 bytes plus 1250 times TYPE_SIZE[4].
      long totalMemory = size * ciModel.getDataTypeSize() + size * TYPE_SIZE[4];
      labelDataSize.setText(IniManager.getFineSize(totalMemory));
      extendTable.updateTable();
      extendTable.updateColumnRenderer();
      if (resize) {
         imageIdentifierPanel.contentPaint();
      } else {
         imageIdentifierPanel.repaint();
      }
   }

   private void addResolutionSettings(JPanel panel, final int dim, String text) {
      // Adds one labelled field that sets the resolution divisor for a dimension (0 rows, 1
      // columns, 2 channels, as createResolutionPanel calls it). The value is truncated to int,
      // and each change refreshes counts, memory and image. Grid row dim + 1 leaves row 0 for the
      // heading label.
      final JTextFieldButtonUppDown textField = new JTextFieldButtonUppDown(1.0, 100.0, false);
      textField.setNumberChangedInterface((source, number) -> {
         ciModel.setResolution(dim, (int) number);
         updateTable(false);
         imageIdentifierPanel.contentPaint();
      });
      panel.add(new JLabel(text), new GridBagConstraints(0, dim + 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(2, 12, 2, 2), 0, 0));
      panel.add(textField,
            new GridBagConstraints(1, dim + 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(2, 2, 2, 6), 0, 0));
   }

   private JPopupMenu columnHeaderPopup(final Point point) {
      // Builds the column header menu for the clicked column. With at most one column selected,
      // the click selects that column, sets select state 1 and offers Primary Observation Id. With
      // several columns selected, the selection is kept and the primary entry is left out, since
      // it names one column.
      final int col = extendTable.getTableHeader().columnAtPoint(point);
      JPopupMenu menu = new JPopupMenu();
      if (extendTable.getSelectedColumnCount() <= 1) {
         extendTable.setColumnSelectionInterval(col, col);
         extendTable.setSelectState(1);
         AbstractAction tagPrimeObservation = new AbstractAction("Primary Observation Id") {
            @Override
            public void actionPerformed(ActionEvent e) {
               // The column index is read back from the value stored on the action right after it
               // was built.
               Integer col = (Integer) getValue("col");
               ciModel.setPrimaryCol(col.intValue());
               // Primary and plain observation entries both write type 1 for columns; the primary
               // one records the column first so it draws in the primary colour.
               setRowColWithType(new IdType((byte) 1, (byte) 2));

            }
         };
         tagPrimeObservation.putValue("col", Integer.valueOf(col));
         menu.add(tagPrimeObservation);
      }
      menu.add(new AbstractAction("Observation Id") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 1, (byte) 2));
         }
      });
      // Each type entry carries tag 2, so it acts only while select state 1 (column selection) is
      // active.
      menu.add(new AbstractAction("Category") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 3, (byte) 2));
         }
      });
      menu.add(new AbstractAction("X Data") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 4, (byte) 2));
         }
      });
      menu.add(new AbstractAction("Y Data") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 10, (byte) 2));
         }
      });
      menu.add(new AbstractAction("SMILES") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 5, (byte) 2));
         }
      });
      menu.add(new AbstractAction("Image") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 14, (byte) 2));
         }
      });
      menu.add(new AbstractAction("Link") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 15, (byte) 2));
         }
      });
      menu.addSeparator();
      // Include writes 11, which is stored as 4; Exclude writes 2.
      menu.add(new AbstractAction("Include") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 11, (byte) 2));
         }
      });
      menu.add(new AbstractAction("Exclude") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 2, (byte) 2));
         }
      });
      menu.addSeparator();
      // Shift, paste, insert and delete entries get a numeric mode and the clicked column, with -1
      // in the row slot. Delete also receives the columns selected when the menu is built.
      menu.add(new ShiftListener(this, "Shift up", (byte) 2, -1, col));
      menu.add(new ShiftListener(this, "Shift down", (byte) 3, -1, col));
      menu.addSeparator();
      menu.add(new PasteListener(this, "Paste column(s)", (byte) 1, -1, col));
      menu.add(new InsertListener(this, "column(s)", (byte) 1, -1, col));
      menu.add(new ShiftListener(this, "Delete column(s)", (byte) 5, -1, col, extendTable
            .getSelectedColumns()));

      return menu;
   }

   private JPanel createFirstPanel(boolean isMultiLayer, boolean multiImport) {
      // Builds the first settings tab. Single-table mode gets the identifier buttons and the
      // data-type box. Both modes get the inclusion buttons and colour legend, and multi-channel
      // mode adds the image panel's selection and zoom tools. Groups stack on a running GridBag
      // row counter.
      ButtonListener listener = new ButtonListener();
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());
      int row = 0;

      if (!isMultiLayer) {
         JPanel buttonPanel = new JPanel(new GridLayout(5, 1, 5, 5));
         buttonPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Identifier"));
         buttonObservation.setText("Secondary Obs");
         buttonObservation.addActionListener(listener);
         buttonVariable.setText("Secondary Var");
         buttonVariable.addActionListener(listener);
         buttonClass.setText("Category");
         buttonClass.addActionListener(listener);

         buttonPanel.add(buttonPrimaryVar, null);
         buttonPanel.add(buttonVariable, null);
         buttonPanel.add(buttonPrimaryObs, null);
         buttonPanel.add(buttonObservation, null);
         buttonPanel.add(buttonClass, null);
         buttonPrimaryVar.setText("Primary Var");
         // Primary buttons go through setPrimary, which records the single selected index as
         // primary before tagging.
         buttonPrimaryVar.addActionListener(e -> setPrimary(e));
         buttonPrimaryObs.setText("Primary Obs");
         buttonPrimaryObs.addActionListener(e -> setPrimary(e));

         panel.add(buttonPanel,
               new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                     GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      }

      // add datatype panel
      if (!isMultiLayer) {
         JPanel buttonPanel = new JPanel(new GridLayout(2, 1, 5, 5));
         buttonPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Datatype"));
         buttonPanel.add(boxDataType, null);
         buttonSet.setEnabled(false);
         buttonPanel.add(buttonSet, null);
         // Set applies the IdType chosen in the box, so its tag decides where it may go. X Data
         // (tag 3) works on rows or columns; the other types (tag 2) work only on columns.
         buttonSet.addActionListener(e -> setRowColWithType((IdType) (boxDataType.getSelectedItem())));
         boxDataType.addItem(new IdType((byte) 4, (byte) 3, "X Data"));
         boxDataType.addItem(new IdType((byte) 10, (byte) 2, "Y Data"));
         boxDataType.addItem(new IdType((byte) 5, (byte) 2, "SMILES"));
         boxDataType.addItem(new IdType((byte) 14, (byte) 2, "Image"));
         boxDataType.addItem(new IdType((byte) 16, (byte) 2, "Descriptor"));
         boxDataType.addItem(new IdType((byte) 15, (byte) 2, "Link"));
         boxDataType.setRenderer(new DataTypeListCellRenderer());
         panel.add(buttonPanel,
               new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                     GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      }

      // add inclusion panel
      JPanel buttonPanel = new JPanel(new GridLayout(2, 1, 5, 5));
      buttonPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Inclusion"));
      setExclude.setText("Exclude");
      setExclude.addActionListener(listener);
      setInclude.setText("Include");
      setInclude.addActionListener(listener);
      buttonPanel.add(setInclude, null);
      buttonPanel.add(setExclude, null);

      JPanel listPanel = new JPanel(new GridBagLayout());
      listPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Color legend"));
      // The legend entry uses type -2, the colour the cell renderer gives missing values.
      listPanel.add(new DataTypeListCellRenderer(new IdType((byte) -2, (byte) -1,
            "Missing Value")), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(6, 0, 6, 0), 0, 0));

      panel.add(buttonPanel,
            new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                  GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      panel.add(listPanel,
            new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                  GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      if (isMultiLayer) {
         JPanel selectionPanel = new JPanel(new GridBagLayout());
         selectionPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Selection"));
         panel.add(selectionPanel,
               new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                     GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
         // Area selection (mode 0) is the starting mode; the toggles below switch among modes 0 to
         // 3 through their item listeners.
         imageIdentifierPanel.setSelectionMode((byte) 0);
         ButtonGroup selectionGroup = new ButtonGroup();
         JToggleButton buttonSelRect = new JToggleButton();
         buttonSelRect.setMargin(new Insets(0, 0, 0, 0));
         buttonSelRect.setPreferredSize(new Dimension(22, 22));
         buttonSelRect.setMinimumSize(new Dimension(22, 22));
         buttonSelRect.setMaximumSize(new Dimension(22, 22));
         buttonSelRect.setToolTipText("Rectangle Selection");
         buttonSelRect.setSelected(true);
         buttonSelRect.setIcon(new ImageIcon(Main_GUI.class.getResource("button/selrec.gif")));
         buttonSelRect.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               imageIdentifierPanel.setSelectionMode((byte) 0);
            }
         });
         selectionPanel.add(buttonSelRect,
               new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                     new Insets(2, 2, 2, 2), 0, 0));
         selectionPanel.add(new JLabel("Area"), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
               GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
         selectionGroup.add(buttonSelRect);
         JToggleButton buttonSelHorVer = new JToggleButton();
         buttonSelHorVer.setMargin(new Insets(0, 0, 0, 0));
         buttonSelHorVer.setPreferredSize(new Dimension(22, 22));
         buttonSelHorVer.setMinimumSize(new Dimension(22, 22));
         buttonSelHorVer.setMaximumSize(new Dimension(22, 22));
         buttonSelHorVer.setToolTipText("Horizontal or Vertical Selection");
         buttonSelHorVer.setIcon(new ImageIcon(Main_GUI.class.getResource("button/selhorizontal.gif")));
         buttonSelHorVer.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               imageIdentifierPanel.setSelectionMode((byte) 1);
            }
         });
         selectionPanel.add(buttonSelHorVer,
               new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                     new Insets(2, 2, 2, 2), 0, 0));
         selectionPanel.add(new JLabel("Hor/Vert"), new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0,
               GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
         selectionGroup.add(buttonSelHorVer);
         // Selecting Hor/Vert after it joined the group deselects Area and fires its listener, so
         // multi-file imports start in mode 1.
         if (multiImport) {
            buttonSelHorVer.setSelected(true);
         }
         // zoom
         JPanel zoomPanel = new JPanel(new GridBagLayout());
         zoomPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Zoom"));
         panel.add(zoomPanel,
               new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                     GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
         JToggleButton buttonZoomRect = new JToggleButton();
         buttonZoomRect.setMargin(new Insets(0, 0, 0, 0));
         buttonZoomRect.setPreferredSize(new Dimension(22, 22));
         buttonZoomRect.setMinimumSize(new Dimension(22, 22));
         buttonZoomRect.setMaximumSize(new Dimension(22, 22));
         buttonZoomRect.setToolTipText("Zoom Rectangle");
         buttonZoomRect.setSelected(true);
         buttonZoomRect.setIcon(new ImageIcon(Main_GUI.class.getResource("button/zoomarea.png")));
         buttonZoomRect.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               imageIdentifierPanel.setSelectionMode((byte) 2);
            }
         });
         // Zoom was made selected before joining the group. Because Area or Hor/Vert already holds
         // the group's selection, adding it deselects it, and its listener ignores deselection.
         // The starting mode is therefore unchanged, and the same happens to Pan below.
         selectionGroup.add(buttonZoomRect);
         zoomPanel.add(buttonZoomRect,
               new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                     new Insets(2, 2, 2, 2), 0, 0));
         zoomPanel.add(new JLabel("Zoom"), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
               GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
         JToggleButton buttonPan = new JToggleButton();
         buttonPan.setMargin(new Insets(0, 0, 0, 0));
         buttonPan.setPreferredSize(new Dimension(22, 22));
         buttonPan.setMinimumSize(new Dimension(22, 22));
         buttonPan.setMaximumSize(new Dimension(22, 22));
         buttonPan.setToolTipText("Pan View");
         buttonPan.setSelected(true);
         buttonPan.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/pan_view.png")));
         buttonPan.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               imageIdentifierPanel.setSelectionMode((byte) 3);
            }
         });
         selectionGroup.add(buttonPan);
         zoomPanel.add(buttonPan,
               new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                     new Insets(2, 2, 2, 2), 0, 0));
         zoomPanel.add(new JLabel("Pan"), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
               GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
         JButton buttonZoomReset = new JButton();
         buttonZoomReset.setMargin(new Insets(0, 0, 0, 0));
         buttonZoomReset.setPreferredSize(new Dimension(22, 22));
         buttonZoomReset.setMinimumSize(new Dimension(22, 22));
         buttonZoomReset.setMaximumSize(new Dimension(22, 22));
         buttonZoomReset.setToolTipText("Rectangle Selection");
         buttonZoomReset.setSelected(true);
         buttonZoomReset.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/zoom.png")));
         // Reset zoom is a plain button outside the group; it only asks the image panel to show
         // the whole image.
         buttonZoomReset.addActionListener(e -> imageIdentifierPanel.zoomAll());
         zoomPanel.add(buttonZoomReset,
               new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                     new Insets(2, 2, 2, 2), 0, 0));
         zoomPanel.add(new JLabel("Reset zoom"),
               new GridBagConstraints(1, 1, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                     new Insets(2, 2, 2, 2), 0, 0));
      }

      // filler label that takes the remaining space
      panel.add(new JLabel(""), new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      return panel;
   }

   private JComponent createLayerPanel() {
      // Builds the Channels tab: include and exclude buttons that act on the channels selected in
      // the spectral panel. They stay disabled until spectralSelectionChanged enables them.
      LayerButtonListener listener = new LayerButtonListener();
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());
      // add inclusion panel
      JPanel buttonPanel = new JPanel(new GridLayout(2, 1, 5, 5));
      buttonPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Inclusion"));
      setExcludeLayer.setText("Exclude");
      setExcludeLayer.addActionListener(listener);
      setIncludeLayer.setText("Include");
      setIncludeLayer.addActionListener(listener);
      buttonPanel.add(setIncludeLayer, null);
      buttonPanel.add(setExcludeLayer, null);
      panel.add(buttonPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      return panel;
   }

   private JPanel createResolutionPanel() {
      // Builds the Data tab. It holds the memory estimate label that updateTable fills, next to
      // the JVM's maximum heap for comparison, and one resolution field for each of the three
      // dimensions.
      JPanel panel = new JPanel(new GridBagLayout());
      int row = 0;
      JPanel memoryPanel = new JPanel(new GridBagLayout());
      memoryPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Memory"));
      panel.add(memoryPanel,
            new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                  GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      memoryPanel.add(new JLabel("Estimated usage:"), new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
      memoryPanel.add(labelDataSize, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(2, 12, 2, 2), 0, 0));
      // The maximum heap is read once when the tab is built; it is the same figure nextPressed
      // compares against.
      long availableMem = Runtime.getRuntime().maxMemory();
      memoryPanel.add(new JLabel("(" + IniManager.getFineSize(availableMem) + ")"), new GridBagConstraints(1, 2, 1, 1,
            1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

      JPanel resolutionPanel = new JPanel(new GridBagLayout());
      resolutionPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Resolution"));
      panel.add(resolutionPanel,
            new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                  GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      resolutionPanel.add(new JLabel("Reduce image dimensions"), new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 6, 2), 0, 0));

      addResolutionSettings(resolutionPanel, 0, "Rows");
      addResolutionSettings(resolutionPanel, 1, "Columns");
      addResolutionSettings(resolutionPanel, 2, "Channels");

      return panel;
   }

   private JPanel createSecondPanel(boolean isMultiLayer) {
      // Builds the Tools tab. Both modes offer Clear. Single-table mode adds Auto Identify, the
      // missing-value field, and auto-exclude dialogs by missing values and by variance;
      // multi-channel mode adds the image panel's contrast field instead.
      JPanel outerPanel = new JPanel();
      outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
      JPanel buttonPanel = new JPanel(new GridBagLayout());
      buttonPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Identification"));

      JButton bClear;
      if (!isMultiLayer) {
         JButton bAuto = new JButton("Auto Identify");
         bAuto.setMnemonic('D');
         // Auto Identify clears all tags before re-identifying; Clear only clears.
         bAuto.addActionListener(e -> clear(true));
         buttonPanel.add(bAuto,
               new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                     GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
      }
      bClear = new JButton("Clear");
      bClear.addActionListener(e -> clear(false));
      buttonPanel.add(bClear,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
      outerPanel.add(buttonPanel, null);

      if (!isMultiLayer) {
         JPanel mvPanel = new JPanel(new BorderLayout());
         mvPanel.add(new JLabel("Denoted by: "), BorderLayout.WEST);
         mvPanel.add(mvOtherNumberField, BorderLayout.CENTER);
         mvOtherNumberField.setCanBeEmpty();
         // The missing value is committed on Enter and on focus loss, and each commit refreshes
         // the table so the missing highlights follow the new value.
         mvOtherNumberField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
               if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                  missingStateChanged();
               }
            }
         });
         mvOtherNumberField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {}

            @Override
            public void focusLost(FocusEvent e) {
               missingStateChanged();
            }
         });

         JPanel otherbuttonPanel = new JPanel(new GridLayout(1, 1, 0, 0));
         otherbuttonPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Missing values"));

         JPanel exclObs = new JPanel(new GridLayout(2, 1, 5, 5));
         exclObs.setBorder(EvinceBorderFactory.createEvinceBorder("Auto-exclude"));

         JButton exObs = new JButton("Observations");
         // Dimension argument 0 works on observations and 1 on variables. After the modal dialog
         // closes, the table and counts are refreshed to show any changes it made to the model.
         exObs.addActionListener(e -> {
            MissingValueDialog dialog = new MissingValueDialog(null, true);
            dialog.showModal("Observations", 0, ciModel);
            dialog.cleanUp();
            extendTable.repaint();
            updateTable(false);
         });
         JButton exVar = new JButton("Variables");
         exVar.addActionListener(e -> {
            MissingValueDialog dialog = new MissingValueDialog(null, true);
            dialog.showModal("Variables", 1, ciModel);
            dialog.cleanUp();
            extendTable.repaint();
            updateTable(false);
         });

         exclObs.add(exObs);
         exclObs.add(exVar);

         JPanel mvPanel1 = new JPanel(new GridBagLayout());

         GridBagConstraints gbc = new GridBagConstraints();
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1;
         gbc.anchor = GridBagConstraints.NORTH;
         mvPanel1.add(mvPanel, gbc);

         GridBagConstraints gbc2 = new GridBagConstraints();
         gbc2.fill = GridBagConstraints.HORIZONTAL;
         gbc2.gridy = 1;
         gbc2.anchor = GridBagConstraints.NORTH;
         mvPanel1.add(exclObs, gbc2);

         otherbuttonPanel.add(mvPanel1);

         otherbuttonPanel
               .setMaximumSize(new Dimension(1000, mvOtherNumberField.getHeight() + (exVar.getHeight() * 2) + 20));

         exclObs = new JPanel(new GridLayout(2, 1, 5, 5));
         exclObs.setBorder(EvinceBorderFactory.createEvinceBorder("Variance Auto-exclude"));

         exObs = new JButton("Observations");
         // Variance dialogs use the same 0 and 1 dimension codes; afterwards only the table is
         // repainted.
         exObs.addActionListener(e -> {
            VarianceDialog dialog = new VarianceDialog();
            dialog.showModal("Observations", 0, ciModel);
            dialog.cleanUp();
            extendTable.repaint();
         });
         exVar = new JButton("Variables");
         exVar.addActionListener(e -> {
            VarianceDialog dialog = new VarianceDialog();
            dialog.showModal("Variables", 1, ciModel);
            dialog.cleanUp();
            extendTable.repaint();
         });

         exclObs.add(exObs);
         exclObs.add(exVar);
         exclObs.setMaximumSize(new Dimension(1000, exObs.getHeight() * 2 + 10));
         buttonPanel.setMaximumSize(exclObs.getMaximumSize());

         outerPanel.add(otherbuttonPanel, null);
         outerPanel.add(exclObs, null);
      } else {
         JPanel contrastPanel = new JPanel(new GridBagLayout());
         contrastPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Change contrast"));
         // The contrast field belongs to the image panel; it starts at 100 and each change sets
         // the panel's maximum ratio.
         JTextFieldButtonUppDown ratio = imageIdentifierPanel.getContrastNumberField();
         ratio.setNumber(100.0);
         ratio.setNumberChangedInterface((source, number) -> imageIdentifierPanel.setMaxRatio(number));

         contrastPanel.add(new JLabel("Max intensity (0-100)%"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
         contrastPanel.add(ratio, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
               GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
         outerPanel.add(contrastPanel, null);
      }

      // Vertical glue keeps the groups at the top of the BoxLayout.
      outerPanel.add(Box.createVerticalGlue());
      return outerPanel;
   }

   private long getDataSize() {
      // Returns the element count after resolution reduction. It multiplies, over rows, columns
      // and channels, info[d][0] (the count getSizeInfo shows) divided by that dimension's
      // resolution, with integer division. For 101 rows, 50 columns and 1 channel at resolutions
      // 2, 2 and 1 this gives 50 × 25 × 1 = 1250. The long accumulator holds products beyond the
      // int range.
      int res;
      long bitResolution = 1;
      int info[][] = ciModel.getMatrixInfo();
      for (int dimension = 0; dimension < 3; dimension++) {
         res = ciModel.getResolution(dimension);
         bitResolution *= ((info[dimension][0]) / res);
      }
      return bitResolution;
   }

   private String getSizeInfo(int dim) {
      // Formats one dimension as its count after resolution, adding the excluded count in brackets
      // only when that is still positive after division. With 120 and 10 at resolution 3 it shows
      // 40 (3 excluded). With 2 excluded the bracket disappears, because 2 / 3 is 0.
      int res = ciModel.getResolution(dim);
      int info[][] = ciModel.getMatrixInfo();
      return "" + (info[dim][0] / res)
            + (info[dim][1] / res > 0 ? " (" + (info[dim][1] / res) + " excluded)" : "");
   }

   private void jbInit() {
      // hidden until a multi-layer layout is set
      labelNrLayersText.setVisible(false);
      labelNrLayers.setVisible(false);

      extendTable = new ExtendScrollTable(null, scrollPane, false, false, true, true) {
         @Override
         public boolean addToPopup(Project_GUI projectHandler, DataTreeInterface dti, Point point, JPopupMenu popup,
               boolean individual) {
            // Returning false keeps the table's project-level popup entries out; this page builds
            // its own menus.
            return false;
         }

         @Override
         public String getToolTipText(MouseEvent event) {
            java.awt.Point p = event.getPoint();
            int col = columnAtPoint(p);
            int row = rowAtPoint(p);

            // Tooltips describe the type of the cell under the mouse; outside any cell, or before
            // a model is attached, there is no tooltip.
            if (ciModel != null && col > -1 && row > -1) {
               return ciModel.getTypeDescription(row, col, getValueAt(row, col));
            } else {
               return null;
            }
         }
      };

      // Popups are checked on both press and release, because platforms differ in which event
      // reports isPopupTrigger.
      extendTable.getTableHeader().addMouseListener(new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent me) {
            showPopupMenu(me);
         }

         @Override
         public void mouseReleased(MouseEvent me) {
            showPopupMenu(me);
         }

         private void showPopupMenu(MouseEvent me) {
            if (iseditable && me.isPopupTrigger()) {
               me.consume();
               int nbrCols = extendTable.getSelectedColumnCount();
               // When no column or every column is selected, the click selects the whole clicked
               // column so the menu has a target. A partial selection of several columns is kept,
               // so the menu acts on all of them.
               if (nbrCols == 0 || nbrCols == extendTable.getColumnCount()) {
                  // These calls throw on an empty table or a click beside the last column; the
                  // error is reported and the menu is still shown.
                  try {
                     int column = extendTable.columnAtPoint(me.getPoint());
                     extendTable.setRowSelectionInterval(0, extendTable.getRowCount() - 1);
                     extendTable.setColumnSelectionInterval(column, column);
                  } catch (Exception e) {
                     ErrorHandler.logAndReportException(e);
                  }
               }

               // Show the column header menu
               JPopupMenu popup = columnHeaderPopup(me.getPoint());
               popup.show((Component) me.getSource(), me.getX(), me.getY());
            }
         }
      });

      extendTable.getRowHeader().addMouseListener(new MouseAdapter() {

         @Override
         public void mousePressed(MouseEvent me) {
            showPopupMenu(me);
         }

         @Override
         public void mouseReleased(MouseEvent me) {
            showPopupMenu(me);
         }

         private void showPopupMenu(MouseEvent me) {
            if (iseditable && me.isPopupTrigger()) {
               me.consume();
               int nbrRows = extendTable.getSelectedRowCount();
               // Same rule for rows: the clicked row is selected across every column unless a
               // partial row selection exists.
               if (nbrRows == 0 || nbrRows == extendTable.getRowCount()) {
                  int row = extendTable.rowAtPoint(me.getPoint());
                  extendTable.setColumnSelectionInterval(0, extendTable.getColumnCount() - 1);
                  extendTable.setRowSelectionInterval(row, row);
               }

               // Show the row header menu
               JPopupMenu popup = rowHeaderPopup(me.getPoint());
               popup.show((Component) me.getSource(), me.getX(), me.getY());
            }
         }
      });

      extendTable.setDefaultRenderer(String.class, new CustomTableCellRenderer());
      // Auto-resize is off, so the 50-pixel widths set by updateTable stay and the table scrolls
      // horizontally.
      extendTable.setAutoResizeMode(ExtendScrollTable.AUTO_RESIZE_OFF);
      extendTable.addDescriptionListener(descriptionListener);
      extendTable.addMouseListener(new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent me) {
            showPopupMenu(me);
         }

         @Override
         public void mouseReleased(MouseEvent me) {
            showPopupMenu(me);
         }

         private void showPopupMenu(MouseEvent me) {
            // If right-click show menu
            if (iseditable && me.isPopupTrigger()) {
               // Cell popup: table actions first when available, then the evenly spread row
               // selection, and shift and delete entries that act at the clicked point.
               JPopupMenu popup = new JPopupMenu();
               Point p = me.getPoint();
               // Add actions available for table
               if (tableActions != null) {
                  tableActions.addToPopupMenu(popup, false);
                  popup.addSeparator();
               }
               CMenu menu3 = new CMenu("Select", false);
               CMenuItem item1 = new CMenuItem("Evenly spread");
               item1.addActionListener(event -> {
                  selectFilesFromMenu(_EVEN);
               });
               menu3.add(item1);
               popup.add(menu3);
               popup.addSeparator();
               popup.add(new ShiftListener(CellIdentifierPanel.this, "Shift left", (byte) 0, p));
               popup.add(new ShiftListener(CellIdentifierPanel.this, "Shift right", (byte) 1, p));
               popup.add(new ShiftListener(CellIdentifierPanel.this, "Shift up", (byte) 2, p));
               popup.add(new ShiftListener(CellIdentifierPanel.this, "Shift down", (byte) 3, p));

               popup.addSeparator();
               popup.add(new ShiftListener(CellIdentifierPanel.this, "Delete", (byte) 4, p));
               popup.show(extendTable, p.x, p.y);
            }
         }
      });
      // Any change of row or column selection resends the table to the image panel's spectral
      // view, with -1 for both index arguments.
      extendTable.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
         if (imageIdentifierPanel != null) {
            imageIdentifierPanel.setSpectralData(extendTable, -1, -1);
         }
      });
      extendTable.getSelectionModel().addListSelectionListener(e -> {
         if (imageIdentifierPanel != null) {
            imageIdentifierPanel.setSpectralData(extendTable, -1, -1);
         }
      });
      ToolTipManager.sharedInstance().registerComponent(extendTable); // Display tool-tips in selected components

      // Created after the table; the selection listeners above reach it through the field and test
      // it for null.
      imageIdentifierPanel = new ImageIdentifierPanel(this, iseditable);
      ToolTipManager.sharedInstance().registerComponent(imageIdentifierPanel);

      JPanel dataPanel = new JPanel(new GridBagLayout());
      dataPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Data summary"));
      transpose.addItemListener(e -> transposeStateChanged(e));

      dataPanel.add(labelNrObsText, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0));
      dataPanel.add(labelNrObs, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 6, 0, 2), 0, 0));
      dataPanel.add(labelNrVarText, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0));
      dataPanel.add(labelNrVar, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 6, 0, 2), 0, 0));
      dataPanel.add(labelNrLayersText, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0));
      dataPanel.add(labelNrLayers, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 6, 0, 2), 0, 0));
      dataPanel.add(transpose, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

      tabbPanel.setPreferredSize(new Dimension(160, 10));

      settingsPanel.setLayout(new GridBagLayout());
      settingsPanel.add(dataPanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
      // Read-only pages show an empty panel where the tool tabs would be, and setLayoutFromLayers
      // also leaves out the Channels tab for them.
      if (iseditable) {
         settingsPanel.add(tabbPanel,
               new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                     new Insets(0, 0, 0, 0), 0, 0));
      } else {
         settingsPanel.add(new JPanel(),
               new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                     new Insets(0, 0, 0, 0), 0, 0));
      }

      add(settingsPanel, BorderLayout.WEST);

      tableTabbPanel.addTab("Values", scrollPane);
      tableTabbPanel.addTab("Image", imageSplitPane);
      // The image is rendered lazily. The first time the Image tab is chosen after setTableModel
      // has finished, while the image panel has no model, rendering runs under a progress manager
      // queued on the event thread.
      tableTabbPanel.addChangeListener(e -> {
         if (created && tableTabbPanel.getSelectedIndex() == 1 && imageIdentifierPanel.getModel() == null) {
            ProgressManager pm = new ProgressManagerImpl() {

               @Override
               public Object doWork() {
                  setInfoText("Rendering image");
                  imageIdentifierPanel.setTableModel(this);
                  imageIdentifierPanel.setCreated();
                  return null;
               }
            };
            pm.setDeciSeconds(1); // show only after 0.1 seconds
            SwingUtilities.invokeLater(pm);
         }
      });

      // The image view starts alone in the split pane with the divider hidden; the multi-channel
      // layout later shows the spectral panel below it.
      imageSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      imageSplitPane.setResizeWeight(1);
      imageSplitPane.setLeftComponent(imageIdentifierPanel);
      imageSplitPane.setDividerSize(0);
      imageSplitPane.setDividerLocation(Integer.MAX_VALUE);
      add(tableTabbPanel, BorderLayout.CENTER);
   }

   private void missingStateChanged() {
      // Commits the missing-value field, then refreshes counts and highlighting.
      setMissing();
      updateTable(false);
   }

   private int[] prepareSelected(int[] selected, int max, boolean invert) {
      // Returns the indices to tag: either the selection itself or, with invert, every index from
      // 0 to max - 1 not in it, in ascending order. For max 5 and selection {1, 3} the inverted
      // result is {0, 2, 4}. The nested scan costs max times the selection length.
      if (invert) {
         int[] res = new int[max - selected.length];
         int j = 0;
         for (int i = 0; i < max; i++) {
            boolean foundI = false;
            for (int element : selected) {
               if (element == i) {
                  foundI = true;
                  break;
               }
            }
            if (!foundI) {
               res[j++] = i;
            }
         }
         return res;
      }
      return selected;
   }

   private JPopupMenu rowHeaderPopup(final Point point) {
      // Row-header counterpart of columnHeaderPopup. A click with at most one selected row selects
      // that row, sets select state 0 and offers Primary Variable Id. Every type entry carries tag
      // 1, so it acts only on row selections.
      final int row = extendTable.getRowHeader().locationToIndex(point);

      JPopupMenu menu = new JPopupMenu();
      if (extendTable.getSelectedRowCount() <= 1) {
         extendTable.setRowSelectionInterval(row, row);
         extendTable.setSelectState(0);
         AbstractAction tagPrimeObservation = new AbstractAction("Primary Variable Id") {
            @Override
            public void actionPerformed(ActionEvent e) {
               Integer row = (Integer) getValue("row");
               ciModel.setPrimaryRow(row.intValue());
               setRowColWithType(new IdType((byte) 0, (byte) 1));

            }
         };
         tagPrimeObservation.putValue("row", Integer.valueOf(row));
         menu.add(tagPrimeObservation);
      }
      menu.add(new AbstractAction("Variable Id") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 0, (byte) 1));
         }
      });

      menu.add(new AbstractAction("Category") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 3, (byte) 1));
         }
      });
      menu.add(new AbstractAction("Numerical Data") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 4, (byte) 1));
         }
      });
      menu.addSeparator();
      menu.add(new AbstractAction("Include") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 11, (byte) 1));
         }
      });
      menu.add(new AbstractAction("Exclude") {
         @Override
         public void actionPerformed(ActionEvent e) {
            setRowColWithType(new IdType((byte) 2, (byte) 1));
         }
      });
      menu.addSeparator();
      // Shift, paste, insert and delete entries get a numeric mode and the clicked row, with -1 in
      // the column slot. Delete also receives the rows selected when the menu is built.
      menu.add(new ShiftListener(this, "Shift left", (byte) 0, row, -1));
      menu.add(new ShiftListener(this, "Shift right", (byte) 1, row, -1));

      menu.addSeparator();
      menu.add(new PasteListener(this, "Paste row(s)", (byte) 3, row, -1));
      menu.add(new InsertListener(this, "row(s)", (byte) 3, row, -1));
      menu.add(new ShiftListener(this, "Delete row(s)", (byte) 6, row, -1, extendTable
            .getSelectedRows()));
      return menu;
   }

   private void selectFilesFromMenu(byte type) {
      // Asks for an interval and selects rows at that spacing across all columns. With interval 3
      // and 10 rows it selects rows 0, 3, 6 and 9. An interval above the row count is cut to the
      // row count, which selects only row 0. Cancel does nothing, and non-numbers or values below
      // 1 show a warning.
      String s = JOptionPane.showInputDialog(this, "Enter intervall between selection");
      if (s != null) {
         try {
            int c = Integer.parseInt(s);
            if (c < 1) {
               // the interval must be positive
               throw new NumberFormatException(s);
            }
            int rowCount = extendTable.getRowCount();
            c = Math.min(c, rowCount);
            extendTable.clearSelection();
            if (type == _EVEN) {
               extendTable.addColumnSelectionInterval(0, extendTable.getColumnCount() - 1);
               for (int i = 0; i < rowCount; i += c) {
                  extendTable.addRowSelectionInterval(i, i);
               }
            } else {
               List<Integer> list = new ArrayList<Integer>(rowCount);
               for (int i = 0; i < rowCount; i++) {
                  list.add(i);
               }
               Random rand = new Random();
               for (int i = 0; i < c; i++) {
                  int index = rand.nextInt(list.size());
                  extendTable.addRowSelectionInterval(index, index);
               }
            }
         } catch (NumberFormatException nx) {
            JOptionPane.showConfirmDialog(this, "Not a valid number", "Invalid input", JOptionPane.DEFAULT_OPTION,
                  JOptionPane.WARNING_MESSAGE);
         }
      }
   }

   private void setLayerWithType(IdType idtype) {
      // Writes the type into dimension 2, one channel at a time, for every channel flagged in the
      // image panel's selection; a null selection writes nothing. Afterwards the spectral
      // selection is cleared and the layer buttons are disabled until a new selection exists.
      boolean[] selected = imageIdentifierPanel.getSelectedLayer();
      if (selected != null) {
         byte add = idtype.getType();

         for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
               ciModel.addInterval(2, i, add);
            }
         }
      }
      int info[][] = ciModel.getMatrixInfo();
      labelNrLayers.setText("" + (info[2][0])
            + (info[2][1] > 0 ? " (" + (info[2][1]) + " excluded)" : ""));
      imageIdentifierPanel.getSpectralPanel().clearSelection();
      spectralSelectionChanged(false);
      // The full refresh rewrites the channel label through getSizeInfo(2), with the resolution
      // applied.
      updateTable(false);
   }

   private void setMissing() {
      // Switches missing-value kind 1 on when the field has text and passes the parsed number; an
      // empty field switches it off.
      ciModel.setMissing(1, mvOtherNumberField.getText().length() > 0, mvOtherNumberField
            .getNumber());
   }

   private void setPrimary(ActionEvent e) {
      // Records the primary row or column when the select state matches the button's tag, then
      // applies the button's type to the selection. Primary buttons are enabled only for exactly
      // one selected header, so getSelectedRow or getSelectedColumn names that one index.
      IdType idType = ((ColorButton) e.getSource()).getIdType();
      if (extendTable.getSelectState() == 0 && (idType.getTag() & 1) == 1) {
         ciModel.setPrimaryRow(extendTable.getSelectedRow());
      } else if (extendTable.getSelectState() == 1
            && (idType.getTag() & 2) == 2) {
         ciModel.setPrimaryCol(extendTable.getSelectedColumn());
      }
      setRowColWithType(idType);
   }

   private void setRowColWithType(IdType idtype) {
      // Default use: tag the current selection itself and refresh the view.
      setRowColWithType(idtype, false, true);
   }

   private void setRowColWithType(IdType idtype, boolean invertSelection, boolean updatePanel) {
      // Central tagging step. Select state 0 with tag bit 1 tags the selected rows, and state 1
      // with tag bit 2 tags the selected columns. For each index the model gets an interval of the
      // type in that dimension. Any other combination writes nothing.
      int selected[] = null;
      if (extendTable.getSelectState() == 0 && (idtype.getTag() & 1) == 1) {
         selected = extendTable.getSelectedRows();
         int rowCount = extendTable.getRowCount();
         selected = prepareSelected(selected, rowCount, invertSelection);
      } else if (extendTable.getSelectState() == 1
            && (idtype.getTag() & 2) == 2) {
         selected = extendTable.getSelectedColumns();
         int colCount = extendTable.getColumnCount();
         selected = prepareSelected(selected, colCount, invertSelection);
      } else if (extendTable.getSelectState() == 3) {
         selected = null;
         ciModel.clear(false);
         extendTable.setSelectState(0);
         setRowColWithType(new IdType((byte) 2, (byte) 3), true, false);
         extendTable.setSelectState(1);
         setRowColWithType(new IdType((byte) 2, (byte) 3), true, true);
         extendTable.setSelectState(-1);
      }
      if (selected != null) {
         byte add = idtype.getType();

         for (int element : selected) {
            // Include (11) is written as type 4, the same code the X Data and Numerical Data
            // entries write.
            if (add == 11) {
               ciModel.addInterval(extendTable.getSelectState(), element, (byte) 4);
            } else {
               ciModel.addInterval(extendTable.getSelectState(), element, add);
            }
         }
         if (updatePanel) {
            // In single-table mode the image content is rebuilt after tagging; in multi-channel
            // mode the repaint inside updateTable is all the image gets.
            if (!hasMultilayer()) {
               imageIdentifierPanel.contentPaint();
            }
            updateTable(false);
         }
      }
   }

   private void transposeStateChanged(ItemEvent e) {
      // Acts only when the checkbox differs from the model, so the setSelected calls in
      // setTableModel, which copy the model's value, do nothing here. A user toggle clears the
      // selection, flips the model and fires a structure change so the table rebuilds its columns.
      // It then resets widths and revalidates the row header for the swapped dimensions.
      boolean inversed = ((JCheckBox) e.getSource()).isSelected();
      if (ciModel.getTranspose() != inversed) {
         extendTable.clearSelections(); // remove selection on user transpose
         ciModel.setTranspose(inversed);
         ((DefaultTableModel) extendTable.getModel()).fireTableStructureChanged();
         updateTable(true);

         scrollPane.getRowHeader().revalidate();
      }
   }

}
