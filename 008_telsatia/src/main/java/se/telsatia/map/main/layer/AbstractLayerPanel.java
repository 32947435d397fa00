/*
 * Shows a tree of map layers in a tree-table above a scrollable settings area, and lets the user
 * add, remove, rename, reorder and show or hide layers. Each LayerTreeNode holds an AbstractLayer,
 * and the layer points back to it through setLayerNode. The Swing tree mirrors each layer's own
 * DataTreeInterface child list, so the reorder and sub-layer methods update both. A table
 * selection reaches the settings area through LayerSelectionListener and setLayerSettingsPanel.
 * SaveProperty writes "rlayers", one "lnr"+i node per main layer, then "locked", and the stream
 * constructor reads them back in that order.
 */
package se.telsatia.map.main.layer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.PinCheckBox;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.treetable.AbstractTreeTableModel;
import se.telsatia.map.common.swing.treetable.JTreeTable;
import se.telsatia.map.common.swing.treetable.TreeTableModel;
import se.telsatia.map.components.tree.CustomNodeInterface;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.ProjectPane;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;

public abstract class AbstractLayerPanel extends CleanUpPanel implements GlobalMessageInterface
{
  /**
   * Tree node whose user object is one layer. It gives the layer icon only to an AbstractAxisLayer
   * that has no child nodes and returns null for every other node; the expanded argument is not
   * used.
   */
  public class LayerTreeNode
    extends DefaultMutableTreeNode
    implements CustomNodeInterface
  {
    private final ImageIcon layerIcon = new ImageIcon(Main_GUI.class.getResource("gif/layer.gif"));
    
    public LayerTreeNode(AbstractLayer layer)
    {
      super(layer);
    }

    public ImageIcon getIcon(byte expanded)
    {
      if (((getUserObject() instanceof AbstractAxisLayer)) && (getChildCount() == 0))
        return layerIcon;
      return null;
    }

    public String getToolTipText()
    {
      return null;
    }
  }
  /**
   * Takes the column names from the caller and the column classes from the enclosing panel's
   * getCTypes. Both arrays are indexed by the same column number, so getCTypes must return at
   * least as many entries as there are names.
   */
  public class LayerTreeTableModel extends AbstractTreeTableModel
    implements TreeTableModel
  {
    protected final String[] cNames;
    private final Class[] cTypes;

    public LayerTreeTableModel(DefaultMutableTreeNode root, String[] names)
    {
      super(root);
      this.cNames = names;
      // This runs from the AbstractLayerPanel constructor, before any subclass field initialisers,
      // so a subclass's getCTypes must not depend on its own instance fields.
      this.cTypes = AbstractLayerPanel.this.getCTypes();
    }

    public Object getChild(Object parent, int index)
    {
      return ((DefaultMutableTreeNode)parent).getChildAt(index);
    }

    public int getChildCount(Object node)
    {
      return ((DefaultMutableTreeNode)node).getChildCount();
    }

    public Class<?> getColumnClass(int column)
    {
      return this.cTypes[column];
    }

    public int getColumnCount()
    {
      return this.cNames.length;
    }

    public String getColumnName(int column)
    {
      return this.cNames[column];
    }

    /**
     * Every column yields the whole layer object, and each column's renderer picks what to show;
     * VisibleTableCellRenderer, for example, reads isLayerVisible.
     */
    public Object getValueAt(JTree tree, Object node, int row, int column)
    {
      if (node == null)
        return null;
      return ((DefaultMutableTreeNode)node).getUserObject();
    }

    public boolean isCellEditable(Object node, int column)
    {
      return true;
    }
  }

  /**
   * Fires on every change of the table selection. A null layer puts the empty placeholder into the
   * settings area, and the buttons are re-enabled only when a layer is actually selected.
   */
  class LayerSelectionListener
    implements ListSelectionListener
  {
    LayerSelectionListener()
    {
    }

    public void valueChanged(ListSelectionEvent event)
    {
      AbstractLayer layer = getSelectedLayer();
      AbstractLayerPanel.this.setLayerSettingsPanel(layer);
      if (layer != null)
        AbstractLayerPanel.this.enableButtons(layer.isEnabled());
    }
  }



  /**
   * Check box renderer that ticks when the layer is visible. jbInit registers it under the key
   * VisibleTableCellRenderer.class, so a column uses it only if getCTypes returns that class for
   * the column.
   */
  public class VisibleTableCellRenderer extends JCheckBox
    implements TableCellRenderer
  {
    public VisibleTableCellRenderer()
    {
      setToolTipText("Show/Hide");
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      if ((value instanceof AbstractLayer))
        setSelected(((AbstractLayer)value).isLayerVisible());
      if (isSelected)
        setBackground(table.getSelectionBackground());
      else
        setBackground(bkcolor);
      return this;
    }
  }

  private static final Color bkcolor = Color.white;
  private static final ImageIcon VISIBILITY_IMAGE = new ImageIcon(Main_GUI.class.getResource("gif/eye.png"));
  /**
   * Invisible root whose direct children are the main layers; only these are written by
   * SaveProperty and counted by getMainLayerCount.
   */
  protected DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
  protected LayerTreeTableModel layerTreeTableModel;
  private final JPanel emptySettingsPanel = new JPanel();

  private final BorderLayout settingsLayout = new BorderLayout();
  private final JPanel settingsPanel = new JPanel(this.settingsLayout);

  /**
   * Grid-bag panel whose first row holds the pin check box and window title across five columns;
   * it is protected so subclasses can add more cells.
   */
  protected JPanel northPanel = new JPanel(new GridBagLayout());

  protected JTreeTable layerTreeTable;
  private final PinCheckBox panelLock = new PinCheckBox();
  private final JLabel windowName = new JLabel("Window name");

  protected JFlatButton newLayer = new JFlatButton(new ImageIcon(Main_GUI.class
    .getResource("icons/common/newFile.png")));

  protected JFlatButton removeLayer = new JFlatButton(new ImageIcon(Main_GUI.class
    .getResource("gif/delete.png")));

  protected JFlatButton renameLayer = new JFlatButton(new ImageIcon(Main_GUI.class
    .getResource("gif/rename.png")));

  protected JFlatButton moveLayerUp = new JFlatButton(new ImageIcon(Main_GUI.class
    .getResource("gifother/up.png")));

  protected JFlatButton moveLayerDown = new JFlatButton(new ImageIcon(Main_GUI.class
    .getResource("gifother/down.png")));

  /**
   * Starts at 1 and grows by one in each addLayerIntern call. Loading sets it to the saved count
   * plus one, so three restored layers leave it at 4.
   */
  protected int layer_nr = 1;
  /**
   * Running pre-order counter used by getLayerAtIndexRecursive; that method never resets it, so
   * the caller sets it to 0 before each search.
   */
  protected int globalindex;
  private final JScrollPane scrollPaneSettings = new JScrollPane();

  protected JScrollPane jScrollPane1 = new JScrollPane();
  protected AbstractWindow_GUI gui;
  protected AbstractWindow window;
  private boolean created = false;
  private JPanel nextPanel;
  private ProjectPane settingsEast;

  /**
   * setWindow runs first so the title and GUI are known before any component is built. The model
   * and tree-table must exist before jbInit, which configures them. The header of column 0 shows
   * only the eye icon, whatever its value.
   */
  public AbstractLayerPanel(AbstractWindow window, String[] columnNames, boolean editable)
  {
    super("PlotLayerPanel", new BorderLayout());
    setWindow(window);
    this.layerTreeTableModel = new LayerTreeTableModel(this.rootNode, columnNames);
    this.layerTreeTable = new JTreeTable(this.layerTreeTableModel);
    this.layerTreeTable.getColumnModel().getColumn(0).setHeaderRenderer(new DefaultTableCellRenderer()
    {
      protected void setValue(Object value)
      {
        setOpaque(false);
        setIcon(AbstractLayerPanel.VISIBILITY_IMAGE);
      }
    });

    jbInit(editable);
  }

  /**
   * Restores a saved panel. Each "lnr"+j entry that resolves to null is skipped. Any exception is
   * logged and reported, leaving the panel with the layers read so far, and the lock state is only
   * read when no exception came first.
   */
  public AbstractLayerPanel(AbstractWindow window, String[] columnNames, boolean editable, RandomInputStream stream, MapProperty property)
    throws IOException
  {
    this(window, columnNames, editable);
    try
    {
      if (property.hasProperty("rlayers"))
      {
        int layerCount = property.getLVInt();
        // Example: with 3 saved layers, layer_nr becomes 4, so the next added layer continues from
        // there.
        this.layer_nr = (layerCount + 1);
        for (int j = 0; j < layerCount; j++)
        {
          DataTreeInterface dataTreeInterface = property.resolveNodeFromName(stream, "lnr" + j);
          if (dataTreeInterface != null)
          {
            this.rootNode.add(loadLayerTree((AbstractLayer)dataTreeInterface));
          }
        }
        updateTable();
        if (this.layerTreeTable.getRowCount() > 0)
        {
          // Selecting the first row triggers LayerSelectionListener, so the first layer's settings
          // are shown right after loading.
          this.layerTreeTable.setRowSelectionInterval(0, 0);
          updateTable();
        }
      }
      if (property.hasProperty("locked"))
        this.panelLock.setSelected(property.getLVBoolean());
    }
    catch (Exception e)
    {
      ErrorHandler.logAndReportException(e);
    }
  }

  public abstract AbstractLayer addLayer(boolean select);

  /**
   * Expands the layer's own node so that its sub-layers become rows, whereas expandRowForLayer
   * only expands the ancestors so that the layer itself is shown.
   */
  public void expandChildRowsForLayer(AbstractLayer layer)
  {
    this.layerTreeTable.getTree().expandPath(new TreePath(layer.getLayerNode().getPath()));
  }

  public void expandRowForLayer(AbstractLayer layer)
  {
    this.layerTreeTable.getTree().expandPath(getPathForLayer(layer));
  }

  public AbstractWindow_GUI getGUI()
  {
    return this.gui;
  }

  /**
   * Numbers AbstractLayer children in pre-order using globalindex. Non-layer children are skipped
   * together with their subtrees. Example: root holds A with child A1, then B; starting at 0, A
   * gets 0, A1 gets 1 and B gets 2, so index 2 returns B.
   */
  public AbstractLayer getLayerAtIndexRecursive(DataTreeInterface parent, int index)
  {
    int childCount = parent.getTreeNodeCount();
    for (int j = 0; j < childCount; j++)
    {
      DataTreeInterface child = parent.getTreeNodeAt(j);
      if ((child instanceof AbstractLayer))
      {
        AbstractLayer layer = (AbstractLayer)child;
        if (this.globalindex++ == index)
          return layer;
        AbstractLayer found = getLayerAtIndexRecursive(layer, index);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /**
   * The bound is the total number of layer nodes, not the number of visible rows. Column 0 holds
   * the layer object itself.
   */
  public AbstractLayer getLayerAtRow(int row)
  {
    if ((row >= getLayerCount()) || (row < 0))
      return null;
    return (AbstractLayer)this.layerTreeTable.getValueAt(row, 0);
  }

  public int getLayerCount()
  {
    return getLayerSizeRecursive(this.rootNode);
  }

  public JPanel getLayerSettingsPanel()
  {
    // Returns the first child of the settings area, or null when it has none; the cast assumes
    // that child is a JPanel.
    return this.settingsPanel.getComponentCount() > 0 ? (JPanel)this.settingsPanel.getComponent(0) : null;
  }

  public int getMainLayerCount()
  {
    return this.rootNode.getChildCount();
  }

  public DefaultMutableTreeNode getNodeForLayer(AbstractLayer layer)
  {
    TreeModel treeModel = this.layerTreeTable.getTree().getModel();
    return getNodeForLayer(treeModel, treeModel.getRoot(), layer);
  }

  /**
   * The helper returns the ancestors of the layer's node, from the root down to its parent, so the
   * resulting TreePath ends at the parent rather than at the layer.
   */
  public TreePath getPathForLayer(AbstractLayer layer)
  {
    TreeModel treeModel = this.layerTreeTable.getTree().getModel();
    ArrayList path = getPathForLayer(treeModel, treeModel.getRoot(), layer);
    return path != null ? new TreePath(path.toArray()) : null;
  }

  /**
   * The layer is expanded into view first so that it has a row; the rows are then compared by
   * identity, giving -1 when none matches.
   */
  public int getRowForLayer(AbstractLayer layer)
  {
    expandRowForLayer(layer);
    int rowCount = this.layerTreeTable.getRowCount();
    for (int j = 0; j < rowCount; j++)
    {
      if (this.layerTreeTable.getValueAt(j, 0) == layer)
        return j;
    }
    return -1;
  }

  public AbstractLayer getSelectedLayer()
  {
    int row = this.layerTreeTable.getSelectedRow();
    return row >= 0 ? getLayerAtRow(row) : null;
  }

  /**
   * Gives one more than the highest layer number among the direct child nodes. Children numbered
   * 1, 4 and 2 give 5, and no children give 1. Every child node must hold an AbstractLayer.
   */
  public int getSubNumber(AbstractLayer layer)
  {
    DefaultMutableTreeNode node = layer.getLayerNode();
    int maxNumber = 0;
    for (int j = 0; j < node.getChildCount(); j++)
    {
      DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt(j);
      AbstractLayer child = (AbstractLayer)childNode.getUserObject();
      if (child.getLayerNr() > maxNumber)
        maxNumber = child.getLayerNr();
    }
    return maxNumber + 1;
  }

  /**
   * True only after setCreated has run and a window GUI has been assigned.
   */
  public boolean isCreated()
  {
    return (this.created) && (this.gui != null);
  }

  public boolean isLayerSelected(AbstractLayer layer)
  {
    AbstractLayer selected = getSelectedLayer();
    if ((selected != null) && (selected.equals(layer)))
      return true;
    return false;
  }

  public boolean isLocked()
  {
    // The pin counts as locked only while the window still exists and has not been cleaned up.
    return (this.panelLock.isSelected()) && (this.window != null) && (!this.window.isCleaned());
  }

  /**
   * Hook called before the nodes are detached and cleaned up, so an override can still read the
   * layer's state. drawn is true when the layer is both visible and ready.
   */
  public void layerRemoved(AbstractLayer layer, boolean drawn)
  {
  }

  public abstract void layerSelected(AbstractLayer layer);

  public abstract void layerVisibleChanged(AbstractLayer layer);

  /**
   * LayerContainer layers cannot be deleted. After removal, the same row index is selected if it
   * still exists, otherwise the row above it. Removing row 2 of 3 rows leaves 2 rows and selects
   * row 1, while removing the only row selects nothing.
   */
  public void removeLayer()
  {
    int row = this.layerTreeTable.getSelectedRow();
    if (row >= 0)
    {
      AbstractLayer layer = getLayerAtRow(row);
      if ((layer != null) && (!(layer instanceof LayerContainer)))
      {
        if (JOptionPane.showConfirmDialog(this, "Are you really sure you want to delete this layer (and sublayers)?", "Delete Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null) == JOptionPane.YES_OPTION)
        {
          layerRemoved(layer, layer.isLayerVisible() && layer.isLayerReady());

          removeRecursive(layer.getLayerNode());
          updateTable();
          if (row < this.layerTreeTable.getRowCount())
            this.layerTreeTable.setRowSelectionInterval(row, row);
          else if (row > 0)
            this.layerTreeTable.setRowSelectionInterval(row - 1, row - 1);
        }
      }
    }
  }

  public void repaintTable()
  {
    if (this.layerTreeTable != null)
      this.layerTreeTable.repaint();
  }

  /**
   * Writes only the main layers by key; the keys and their order must match what the stream
   * constructor reads.
   */
  public void SaveProperty(RandomOutputStream stream)
    throws IOException
  {
    stream.writePropertyInt("rlayers", this.rootNode.getChildCount());
    for (int i = 0; i < this.rootNode.getChildCount(); i++)
    {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)this.rootNode.getChildAt(i);
      stream.writePropertyNode("lnr" + i, (DataTreeInterface)node.getUserObject());
    }
    stream.writePropertyBoolean("locked", this.panelLock.isSelected());
  }

  /**
   * When the row lies outside the visible area, the view is scrolled to centre it. With a
   * 200-pixel view and a 20-pixel row at y=500, the view's y becomes 500-(200-20)/2=410, placing
   * the row in the middle.
   */
  public int selectLayer(AbstractLayer layer)
  {
    int row = getRowForLayer(layer);
    if (row < 0)
      return -1;
    this.layerTreeTable.setRowSelectionInterval(row, row);
    Rectangle rowRect = this.layerTreeTable.getCellRect(row, 0, true);
    Rectangle visibleRect = this.layerTreeTable.getVisibleRect();
    if ((rowRect.y < visibleRect.y) || (rowRect.y + rowRect.height > visibleRect.y + visibleRect.height))
    {
      visibleRect.y = (rowRect.y - (visibleRect.height - rowRect.height) / 2);
      this.layerTreeTable.scrollRectToVisible(visibleRect);
    }
    return row;
  }

  public void selectLayer(int row)
  {
    if (row < this.layerTreeTable.getRowCount())
      this.layerTreeTable.setRowSelectionInterval(row, row);
  }

  /**
   * Only purge messages are handled, by asking the layers depth first; any other message type
   * returns 0.
   */
  public byte SendGlobalMessage(byte type, byte subtype)
  {
    if (type == GLOBALMESSAGE_PURGE)
      return purgeSignalRecursive(this.rootNode);
    return 0;
  }

  /**
   * The centre of the settings area holds a nested BorderLayout panel, created on first use, and
   * each accessor panel is added to the north of that nested panel.
   */
  public void setAccessorPanel(JPanel panel)
  {
    if (panel != null)
    {
      JPanel centerPanel = (JPanel)this.settingsLayout.getLayoutComponent("Center");
      if (centerPanel == null)
      {
        centerPanel = new JPanel(new BorderLayout());
        this.settingsPanel.add(centerPanel, "Center");
      }
      centerPanel.add(panel, "North");
    }
  }

  /**
   * Differs from enableButtons in that enabled=false also disables the new-layer button; new and
   * remove stay disabled while isProtected is true.
   */
  public void setAllEnabled(boolean enabled)
  {
    this.newLayer.setEnabled((!isProtected()) && (enabled));
    this.removeLayer.setEnabled((!isProtected()) && (enabled));
    this.renameLayer.setEnabled(enabled);
    this.moveLayerUp.setEnabled(enabled);
    this.moveLayerDown.setEnabled(enabled);
  }

  /**
   * The GUI is only stored if none was set before; the loaded flag is not used here.
   */
  public void setCreated(AbstractWindow_GUI windowGui, boolean loaded)
  {
    setWindowGui(windowGui);
    this.created = true;
  }

  /**
   * Replaces the north slot of the settings area. Null puts back the shared empty placeholder, and
   * a layer gets initiateGUI before it is shown.
   */
  public void setLayerSettingsPanel(JPanel panel)
  {
    Component current = this.settingsLayout.getLayoutComponent("North");
    if (current != null)
    {
      this.settingsPanel.remove(current);
    }
    if (panel == null)
    {
      this.settingsPanel.add(this.emptySettingsPanel, "North");
    }
    else
    {
      if ((panel instanceof AbstractLayer))
        ((AbstractLayer)panel).initiateGUI();
      this.settingsPanel.add(panel, "North");
    }
    this.scrollPaneSettings.setViewportView(this.settingsPanel);
  }

  /**
   * Stores a panel and pane to switch to later; changeLayerPanel applies them once the pin is
   * unchecked.
   */
  public void setNextLayerPanel(JPanel panel, ProjectPane projectPane)
  {
    this.nextPanel = panel;
    this.settingsEast = projectPane;
  }

  /**
   * Acts only when the visibility really changes, so the layerVisibleChanged hook runs only on a
   * change.
   */
  public void setSelectedLayerVisible(boolean visible)
  {
    AbstractLayer layer = getSelectedLayer();
    if ((layer != null) && (layer.isLayerVisible() != visible))
    {
      layer.setLayerVisible(visible);
      updateTable();
      layerVisibleChanged(layer);
    }
  }

  public void setTitle(String title, ImageIcon icon)
  {
    this.windowName.setText(title);
    this.windowName.setIcon(icon);
  }

  public void setTitleFromWindow(AbstractWindow window)
  {
    if (window != null)
      setTitle(window.toString(), window.getIcon((byte)0));
  }

  public void setWindow(AbstractWindow window)
  {
    this.window = window;
    if (window != null)
    {
      setWindowGui(window.getWindowGui());
      setTitleFromWindow(window);
    }
  }

  /**
   * Only the first assignment takes effect while the field is null; later calls keep the existing
   * GUI.
   */
  public void setWindowGui(AbstractWindow_GUI gui)
  {
    if (this.gui == null)
      this.gui = gui;
  }

  /**
   * Setting the model again makes the tree re-read the node structure after nodes were added,
   * moved or removed. If that drops the selection, the previous layer is selected again unless it
   * has been cleaned up; otherwise the first row is selected.
   */
  public void updateTable()
  {
    if (this.layerTreeTable != null)
      try
      {
        AbstractLayer selected = getSelectedLayer();
        this.layerTreeTable.getTree().setModel(this.layerTreeTableModel);
        this.layerTreeTable.updateUI();
        if ((this.layerTreeTable.getSelectedRow() < 0) && (this.layerTreeTable.getRowCount() > 0))
          if ((selected != null) && (!selected.isCleaned()))
            selectLayer(selected);
          else
            this.layerTreeTable.setRowSelectionInterval(0, 0);
      }
      catch (Exception e)
      {
      }
  }

  protected DefaultMutableTreeNode addLayerIntern(AbstractLayer layer, String name, boolean visible)
  {
    return addLayerIntern(layer, name, visible, true);
  }

  /**
   * The new node goes to the top of the main layers by default. Refreshing and selecting row 0 are
   * deferred with invokeLater, so they run after the current event has finished.
   */
  protected DefaultMutableTreeNode addLayerIntern(final AbstractLayer layer, String name, boolean visible, boolean insertFirst)
  {
    this.layer_nr += 1;
    if (name != null)
      layer.setLayerName(name);
    layer.setLayerVisible(visible);
    LayerTreeNode node = new LayerTreeNode(layer);
    layer.setLayerNode(node);
    if (insertFirst)
      this.rootNode.insert(node, 0);
    else
      this.rootNode.add(node);
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        AbstractLayerPanel.this.updateTable();
        if ((AbstractLayerPanel.this.layerTreeTable != null) && (AbstractLayerPanel.this.layerTreeTable.getRowCount() > 0))
          AbstractLayerPanel.this.layerTreeTable.setRowSelectionInterval(0, 0);
      }
    });
    return node;
  }

  /**
   * Returns null without changing anything when the parent has no tree node yet; otherwise it
   * inserts first, selects and expands.
   */
  protected DefaultMutableTreeNode addSubLayerIntern(AbstractLayer parent, AbstractLayer layer, boolean visible)
  {
    if ((parent == null) || (parent.getLayerNode() == null))
      return null;
    return addSubLayerIntern(parent, layer, visible, true, true, true);
  }

  /**
   * The tree node is inserted first, so that expanding and selecting can find its row. The layer
   * is then added to the parent's own child list if it is not already there. The final updateTable
   * keeps this selection, because it only reselects when nothing is selected.
   */
  protected DefaultMutableTreeNode addSubLayerIntern(AbstractLayer parent, AbstractLayer layer, boolean visible, boolean insertFirst, boolean select, boolean expand)
  {
    LayerTreeNode node = new LayerTreeNode(layer);
    layer.setLayerNode(node);
    layer.setLayerVisible(visible);
    if (insertFirst)
      parent.getLayerNode().insert(node, 0);
    else
      parent.getLayerNode().add(node);
    if ((expand) || (select))
      this.layerTreeTable.getTree().expandPath(new TreePath(parent.getLayerNode().getPath()));
    if (select)
    {
      int row = this.layerTreeTable.getTree().getRowForPath(new TreePath(node.getPath()));
      if (row >= 0)
        this.layerTreeTable.setRowSelectionInterval(row, row);
    }
    if (!parent.containsTreeNode(layer))
      if (insertFirst)
        parent.insertTreeNode(layer);
      else
        parent.addTreeNode(layer);
    updateTable();
    return node;
  }

  /**
   * A depth-first enumeration visits children before parents, so sub-layers are cleaned up before
   * the layers that contain them; the root has no layer and is skipped. After the table is nulled,
   * repaintTable and updateTable do nothing.
   */
  protected void cleanUpChild()
  {
    Enumeration nodes = this.rootNode.depthFirstEnumeration();
    while (nodes.hasMoreElements())
    {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
      Object userObject = node.getUserObject();
      if ((userObject instanceof AbstractLayer))
        ((AbstractLayer)userObject).cleanUp();
    }
    if (this.layerTreeTable != null)
    {
      this.layerTreeTable.cleanUp();
      this.layerTreeTable = null;
    }
  }

  /**
   * Unlike setAllEnabled, this keeps the new-layer button enabled unless the panel is protected,
   * because adding a main layer does not depend on the selected layer.
   */
  protected void enableButtons(boolean enabled)
  {
    this.newLayer.setEnabled(!isProtected());
    this.removeLayer.setEnabled((!isProtected()) && (enabled));
    this.renameLayer.setEnabled(enabled);
    this.moveLayerUp.setEnabled(enabled);
    this.moveLayerDown.setEnabled(enabled);
  }

  protected abstract Class[] getCTypes();

  /**
   * Depth-first search comparing user objects by identity; the first match wins, and null means
   * the layer is not in the tree.
   */
  protected DefaultMutableTreeNode getNodeForLayer(TreeModel model, Object parent, AbstractLayer layer)
  {
    int childCount = model.getChildCount(parent);
    for (int j = 0; j < childCount; j++)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode)model.getChild(parent, j);
      if (child.getUserObject() == layer)
        return child;
      DefaultMutableTreeNode found = getNodeForLayer(model, child, layer);
      if (found != null)
        return found;

    }

    return null;
  }

  /**
   * Returns the ancestors of the layer's node, from the given parent down to the node's direct
   * parent, or null when the layer is not found.
   */
  protected ArrayList<Object> getPathForLayer(TreeModel model, Object parent, AbstractLayer layer)
  {
    int childCount = model.getChildCount(parent);
    for (int j = 0; j < childCount; j++)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode)model.getChild(parent, j);
      if (child.getUserObject() == layer)
      {
        ArrayList<Object> parentList = new ArrayList<>(1);
        parentList.add(parent);
        return parentList;
      }
      ArrayList<Object> path = getPathForLayer(model, child, layer);
      if (path != null)
      {
        path.add(0, parent);
        return path;
      }

    }

    return null;
  }

  /**
   * Subclasses return true to disable the new and remove buttons.
   */
  protected boolean isProtected()
  {
    return false;
  }

  protected void moveLayerDown()
  {
    moveLayerDown(getSelectedLayer());
  }

  /**
   * The loop stops before the last data child, so the last layer cannot move down. The tree index
   * is assumed to equal the data index. DefaultMutableTreeNode.insert first detaches the node: for
   * [A,B,C,D] with B at i=1, removing B gives [A,C,D] and inserting at 2 gives [A,C,B,D]. At
   * i=count-2 the node is re-appended instead: [A,B,D,C].
   */
  protected void moveLayerDown(AbstractLayer layer)
  {
    if (layer == null)
      return;
    DataTreeInterface treeParent = layer.getTreeParent();
    if (treeParent != null)
      for (int i = 0; i < treeParent.getTreeNodeCount() - 1; i++)
        if (treeParent.getTreeNodeAt(i).equals(layer))
        {
          DefaultMutableTreeNode node = layer.getLayerNode();
          if ((node.getParent() instanceof DefaultMutableTreeNode))
          {
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();
            if (i < parentNode.getChildCount() - 2)
              parentNode.insert(node, i + 1);
            else
            {
              parentNode.remove(node);
              parentNode.add(node);
            }
            treeParent.swapNodes(i, i + 1);
            updateTable();
            repaintLayers();
          }
          break;
        }
  }

  protected String moveLayerDownTooltip()
  {
    return "Move Layer Down";
  }

  /**
   * The loop starts at 1, so the first layer cannot move up. For [A,B,C,D] with C at i=2, insert
   * detaches C to give [A,B,D] and puts it at 1, giving [A,C,B,D]. The data list is swapped the
   * same way.
   */
  protected void moveLayerUp()
  {
    AbstractLayer layer = getSelectedLayer();
    if (layer == null)
      return;
    DataTreeInterface treeParent = layer.getTreeParent();
    if (treeParent != null)
      for (int i = 1; i < treeParent.getTreeNodeCount(); i++)
        if (treeParent.getTreeNodeAt(i).equals(layer))
        {
          DefaultMutableTreeNode node = layer.getLayerNode();
          TreeNode parent = node.getParent();
          if ((parent instanceof DefaultMutableTreeNode))
          {
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)parent;
            parentNode.insert(node, i - 1);
            treeParent.swapNodes(i, i - 1);
            updateTable();
            repaintLayers();
          }
          break;
        }
  }

  protected String moveLayerUpTooltip()
  {
    return "Move Layer Up";
  }

  protected String newLayerTooltip()
  {
    return "Create New Main Layer";
  }

  protected String removeLayerTooltip()
  {
    return "Delete Layer";
  }

  protected void removeRecursive(DefaultMutableTreeNode node)
  {
    if (node == null)
      return;
    // Children are removed before their parent so each child's layer is cleaned up while its node
    // is still attached. Removing a child shifts later ones down, so this loop runs from the last
    // child to the first.
    for (int i = node.getChildCount() - 1; i >= 0; i--)
      removeRecursive((DefaultMutableTreeNode)node.getChildAt(i));
    ((DefaultMutableTreeNode)node.getParent()).remove(node);
    // The layer is cleaned up only after its node has left the tree, so a refresh cannot show a
    // cleaned-up layer. The node must have had a parent.
    AbstractLayer layer = (AbstractLayer)node.getUserObject();
    layer.cleanUp();
  }

  protected String renameLayerTooltip()
  {
    return "Rename Layer";
  }

  protected abstract void repaintLayers();

  protected void updateContent()
  {
  }

  /**
   * Runs on every pin toggle, but acts only when the pin is unchecked. It then shows the pending
   * panel and tells the project GUI which layer panel is current, or null for another kind of
   * panel. The pending pair is cleared whether or not it was used.
   */
  private void changeLayerPanel()
  {
    if (!this.panelLock.isSelected())
    {
      if ((this.settingsEast != null) && (this.nextPanel != null))
      {
       Project_GUI projectGui = getGUI().getProject_GUI();
        this.settingsEast.setCenterPanel(this.nextPanel);
        if ((this.nextPanel instanceof AbstractLayerPanel))
          projectGui.setCurrentLayerPanel((AbstractLayerPanel)this.nextPanel);
        else
          projectGui.setCurrentLayerPanel(null);
      }
      this.settingsEast = null;
      this.nextPanel = null;
    }
  }

  /**
   * Counts all nodes below the given one, not the node itself. A root with children A (three
   * sub-layers) and B gives 3 from A, 0 from B, plus its own 2, which makes 5.
   */
  private int getLayerSizeRecursive(DefaultMutableTreeNode node)
  {
    int size = 0;
    int childCount = node.getChildCount();
    for (int k = 0; k < childCount; k++)
      size += getLayerSizeRecursive((DefaultMutableTreeNode)node.getChildAt(k));
    return size + node.getChildCount();
  }

  /**
   * Builds the layout: a vertical split with the title, table and toolbar on top and the settings
   * scroll pane below. Buttons, table styling and mouse handling are set up only when editable;
   * otherwise only the title row goes into the top part.
   */
  private void jbInit(boolean editable)
  {
    this.panelLock.setToolTipText("Lock Current Settings Panel");
    this.panelLock.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e) {
        changeLayerPanel();
      }
    });
    JPanel tablePanel = new JPanel(new BorderLayout());
    JToolBar toolBar = new JToolBar();
    JSplitPane splitPane = new JSplitPane();
    splitPane.setPreferredSize(new Dimension(102, 0));
    splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    setPreferredSize(new Dimension(200, 0));
    if (editable)
    {

      this.layerTreeTable.getTree().setExpandsSelectedPaths(true);
      this.newLayer.setToolTipText(newLayerTooltip());
      this.newLayer.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae) {
          addLayer(true);
        }
      });
      this.removeLayer.setToolTipText(removeLayerTooltip());
      this.removeLayer.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae) {
          removeLayer();
        }
      });
      this.renameLayer.setToolTipText(renameLayerTooltip());
      this.renameLayer.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae) {
          renameLayer();
        }
      });
      this.moveLayerUp.setToolTipText(moveLayerUpTooltip());
      this.moveLayerUp.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae) {
          AbstractLayerPanel.this.moveLayerUp();
        }
      });
      this.moveLayerDown.setToolTipText(moveLayerDownTooltip());
      this.moveLayerDown.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae) {
          AbstractLayerPanel.this.moveLayerDown();
        }
      });
      
      this.layerTreeTable.setBorder(BorderFactory.createEmptyBorder());
      this.layerTreeTable.setBackground(bkcolor);
      this.layerTreeTable.setCellSelectionEnabled(false);
      this.layerTreeTable.setColumnSelectionAllowed(false);
      this.layerTreeTable.setRowSelectionAllowed(true);
      this.layerTreeTable.getTableHeader().setReorderingAllowed(false);
      this.layerTreeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      this.layerTreeTable.setDefaultRenderer(VisibleTableCellRenderer.class, new VisibleTableCellRenderer());
      // A click in column 0 toggles visibility. A click in column 2 on an axis layer opens its
      // colour scale by clicking that panel's button. Either way the clicked row is then selected
      // and layerSelected is told.
      this.layerTreeTable.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent me)
        {
          int row = AbstractLayerPanel.this.layerTreeTable.rowAtPoint(me.getPoint());
          int column = AbstractLayerPanel.this.layerTreeTable.columnAtPoint(me.getPoint());

         AbstractLayer layer = AbstractLayerPanel.this.getLayerAtRow(row);
          if ((column == 0) && (layer != null))
          {
            layer.setLayerVisible(!layer.isLayerVisible());
            AbstractLayerPanel.this.layerVisibleChanged(layer);
            AbstractLayerPanel.this.layerTreeTable.repaint();
          }
          else if ((column == 2) && ((layer instanceof AbstractAxisLayer)))
          {
            AbstractAxisLayer axisLayer = (AbstractAxisLayer)layer;
            axisLayer.getColorScalePanel().doClick();
          }

         // row is -1 when the click lands below the last row.
         AbstractLayerPanel.this.layerTreeTable.setRowSelectionInterval(row, row);
          AbstractLayerPanel.this.layerSelected(layer);
        }
      });
      this.jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      this.jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      this.jScrollPane1.setMaximumSize(new Dimension(300, 100));
      this.jScrollPane1.setPreferredSize(new Dimension(0, 100));
      this.jScrollPane1.setMinimumSize(new Dimension(0, 100));
    }

   // Registered in both modes, so the settings area follows the selection even when the panel is
   // not editable.
   this.layerTreeTable.getSelectionModel().addListSelectionListener(new LayerSelectionListener());
    this.scrollPaneSettings.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    this.scrollPaneSettings.setBorder(null);
    splitPane.setTopComponent(tablePanel);
    JPanel titlePanel = new JPanel(new BorderLayout());
    titlePanel.setBackground(Color.white);
    this.northPanel.setBackground(Color.white);
    titlePanel.add(this.panelLock, "West");
    titlePanel.add(this.windowName);
    this.northPanel.add(titlePanel, new GridBagConstraints(0, 0, 5, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
    if (editable)
    {
      toolBar.setFloatable(false);
      toolBar.add(this.newLayer);
      toolBar.add(this.removeLayer);
      toolBar.add(this.renameLayer);
      toolBar.addSeparator();
      toolBar.add(this.moveLayerUp);
      toolBar.add(this.moveLayerDown);
      tablePanel.add(this.jScrollPane1, "Center");
      tablePanel.add(toolBar, "South");
    }
    tablePanel.setMaximumSize(new Dimension(276, 159));
    tablePanel.add(this.northPanel, "North");
    splitPane.setBottomComponent(this.scrollPaneSettings);
    add(splitPane, "Center");

    this.jScrollPane1.setViewportView(this.layerTreeTable);
    this.jScrollPane1.getViewport().setBackground(this.layerTreeTable.getBackground());
    this.layerTreeTable.setBackground(Color.white);
    this.scrollPaneSettings.setViewportView(this.settingsPanel);
    // The empty placeholder is the first north component; setLayerSettingsPanel swaps it out
    // later.
    this.settingsPanel.add(this.emptySettingsPanel, "North");
  }

  /**
   * Rebuilds the tree nodes recursively from each layer's own child list, keeping only
   * AbstractLayer children, and sets each layer's back-reference to its new node.
   */
  private DefaultMutableTreeNode loadLayerTree(AbstractLayer layer)
  {
    DefaultMutableTreeNode node = new LayerTreeNode(layer);
    layer.setLayerNode(node);
    for (int i = 0; i < layer.getTreeNodeCount(); i++)
    {
      if (!(layer.getTreeNodeAt(i) instanceof AbstractLayer))
        continue;
      node.add(loadLayerTree((AbstractLayer)layer.getTreeNodeAt(i)));
    }

    return node;
  }

  /**
   * Each child's subtree is asked before the child itself. The search stops at the first
   * PURGE_RESULT, so later layers are not asked; it returns OK_RESULT when none asks for a purge.
   */
  private byte purgeSignalRecursive(DefaultMutableTreeNode node)
  {
    int childCount = node.getChildCount();
    for (int j = 0; j < childCount; j++)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(j);
      if ((purgeSignalRecursive(child) == PURGE_RESULT) || (((AbstractLayer)child.getUserObject()).PurgeSignal()))
        return PURGE_RESULT;
    }
    return OK_RESULT;
  }

  /**
   * Cancelling the dialog returns null and leaves the name unchanged; containers cannot be
   * renamed. After renaming, updateContent lets a subclass refresh whatever shows the name.
   */
  private void renameLayer()
  {
   AbstractLayer layer = getSelectedLayer();
    if ((layer == null) || ((layer instanceof LayerContainer)))
      return;
    String name = JOptionPane.showInputDialog(this, "Enter the new name for the layer", layer.toString());
    if (name != null)
    {
      layer.setLayerName(name);
      updateTable();
      updateContent();
    }
  }
}
