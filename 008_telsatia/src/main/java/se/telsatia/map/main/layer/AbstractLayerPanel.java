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
  public class LayerTreeNode
    extends DefaultMutableTreeNode
    implements CustomNodeInterface
  {
    private final ImageIcon layerIcon = new ImageIcon(Main_GUI.class.getResource("gif/layer.gif"));
    
    public LayerTreeNode(AbstractLayer paramAbstractLayer)
    {
      super(paramAbstractLayer);
    }

    /**
     * The layer icon is shown only for axis layers without sublayers; all other nodes use the
     * default icon.
     */
    public ImageIcon getIcon(byte paramByte)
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
  public class LayerTreeTableModel extends AbstractTreeTableModel
    implements TreeTableModel
  {
    protected final String[] cNames;
    private final Class[] cTypes;

    public LayerTreeTableModel(DefaultMutableTreeNode root, String[] names)
    {
      super(root);
      this.cNames = names;
      // Column types come from the subclass and must have at least as many entries as there are
      // column names.
      this.cTypes = AbstractLayerPanel.this.getCTypes();
    }

    public Object getChild(Object paramObject, int paramInt)
    {
      return ((DefaultMutableTreeNode)paramObject).getChildAt(paramInt);
    }

    public int getChildCount(Object paramObject)
    {
      return ((DefaultMutableTreeNode)paramObject).getChildCount();
    }

    public Class<?> getColumnClass(int paramInt)
    {
      return this.cTypes[paramInt];
    }

    public int getColumnCount()
    {
      return this.cNames.length;
    }

    public String getColumnName(int paramInt)
    {
      return this.cNames[paramInt];
    }

    /**
     * Every column holds the layer itself; the renderer for each column type decides what to show.
     */
    public Object getValueAt(JTree paramJTree, Object paramObject, int paramInt1, int paramInt2)
    {
      if (paramObject == null)
        return null;
      return ((DefaultMutableTreeNode)paramObject).getUserObject();
    }

    /**
     * All cells report themselves editable so clicks reach the cell editors of the tree-table.
     */
    public boolean isCellEditable(Object paramObject, int paramInt)
    {
      return true;
    }
  }

  class LayerSelectionListener
    implements ListSelectionListener
  {
    LayerSelectionListener()
    {
    }

    /**
     * The settings panel follows the selection; buttons are updated only when a layer is selected
     * and keep their state otherwise.
     */
    public void valueChanged(ListSelectionEvent paramListSelectionEvent)
    {
      AbstractLayer localAbstractLayer = getSelectedLayer();
      AbstractLayerPanel.this.setLayerSettingsPanel(localAbstractLayer);
      if (localAbstractLayer != null)
        AbstractLayerPanel.this.enableButtons(localAbstractLayer.isEnabled());
    }
  }



  public class VisibleTableCellRenderer extends JCheckBox
    implements TableCellRenderer
  {
    public VisibleTableCellRenderer()
    {
      setToolTipText("Show/Hide");
    }

    public Component getTableCellRendererComponent(JTable paramJTable, Object paramObject, boolean paramBoolean1, boolean paramBoolean2, int paramInt1, int paramInt2)
    {
      if ((paramObject instanceof AbstractLayer))
        setSelected(((AbstractLayer)paramObject).isLayerVisible());
      if (paramBoolean1)
        setBackground(paramJTable.getSelectionBackground());
      else
        setBackground(bkcolor);
      return this;
    }
  }

  private static final Color bkcolor = Color.white;
  private static final ImageIcon VISIBILITY_IMAGE = new ImageIcon(Main_GUI.class.getResource("gif/eye.png"));
  protected DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
  protected LayerTreeTableModel layerTreeTableModel;
  private final JPanel emptySettingsPanel = new JPanel();

  private final BorderLayout settingsLayout = new BorderLayout();
  private final JPanel settingsPanel = new JPanel(this.settingsLayout);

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

  protected int layer_nr = 1;
  protected int globalindex;
  private final JScrollPane scrollPaneSettings = new JScrollPane();

  protected JScrollPane jScrollPane1 = new JScrollPane();
  protected AbstractWindow_GUI gui;
  protected AbstractWindow window;
  private boolean created = false;
  private JPanel nextPanel;
  private ProjectPane settingsEast;

  public AbstractLayerPanel(AbstractWindow paramAbstractWindow, String[] paramArrayOfString, boolean paramBoolean)
  {
    super("PlotLayerPanel", new BorderLayout());
    setWindow(paramAbstractWindow);
    this.layerTreeTableModel = new LayerTreeTableModel(this.rootNode, paramArrayOfString);
    this.layerTreeTable = new JTreeTable(this.layerTreeTableModel);
    this.layerTreeTable.getColumnModel().getColumn(0).setHeaderRenderer(new DefaultTableCellRenderer()
    {
      protected void setValue(Object paramObject)
      {
        setOpaque(false);
        setIcon(AbstractLayerPanel.VISIBILITY_IMAGE);
      }
    });

    jbInit(paramBoolean);
  }

  public AbstractLayerPanel(AbstractWindow paramAbstractWindow, String[] paramArrayOfString, boolean paramBoolean, RandomInputStream paramRandomInputStream, MapProperty paramMapProperty)
    throws IOException
  {
    this(paramAbstractWindow, paramArrayOfString, paramBoolean);
    try
    {
      // The layer count is written under "rlayers" followed by one node per top-level layer named
      // "lnr0", "lnr1", ...; this must match SaveProperty. A layer that cannot be resolved is
      // skipped, so fewer rows than saved may appear.
      if (paramMapProperty.hasProperty("rlayers"))
      {
        int i = paramMapProperty.getLVInt();
        // Numbering of new layers continues after the saved ones: with 3 saved layers the next
        // number is 4.
        this.layer_nr = (i + 1);
        for (int j = 0; j < i; j++)
        {
          DataTreeInterface dataTreeInterface = paramMapProperty.resolveNodeFromName(paramRandomInputStream, "lnr" + j);
          if (dataTreeInterface != null)
          {
            this.rootNode.add(loadLayerTree((AbstractLayer)dataTreeInterface));
          }
        }
        updateTable();
        if (this.layerTreeTable.getRowCount() > 0)
        {
          this.layerTreeTable.setRowSelectionInterval(0, 0);
          updateTable();
        }
      }
      if (paramMapProperty.hasProperty("locked"))
        this.panelLock.setSelected(paramMapProperty.getLVBoolean());
    }
    catch (Exception localException)
    {
      ErrorHandler.logAndReportException(localException);
    }
  }

  public abstract AbstractLayer addLayer(boolean paramBoolean);

  public void expandChildRowsForLayer(AbstractLayer paramAbstractLayer)
  {
    this.layerTreeTable.getTree().expandPath(new TreePath(paramAbstractLayer.getLayerNode().getPath()));
  }

  public void expandRowForLayer(AbstractLayer paramAbstractLayer)
  {
    this.layerTreeTable.getTree().expandPath(getPathForLayer(paramAbstractLayer));
  }

  public AbstractWindow_GUI getGUI()
  {
    return this.gui;
  }

  /**
   * Walks the data tree depth-first, parent before children, and returns the layer at the given
   * pre-order index or null. Non-layer nodes are skipped and neither counted nor searched.
   */
  public AbstractLayer getLayerAtIndexRecursive(DataTreeInterface paramDataTreeInterface, int paramInt)
  {
    int i = paramDataTreeInterface.getTreeNodeCount();
    for (int j = 0; j < i; j++)
    {
      DataTreeInterface localDataTreeInterface = paramDataTreeInterface.getTreeNodeAt(j);
      if ((localDataTreeInterface instanceof AbstractLayer))
      {
        AbstractLayer localAbstractLayer1 = (AbstractLayer)localDataTreeInterface;
        // globalindex is a cursor shared across recursive calls and is never reset here; the
        // caller must set it (usually to 0) before the first call. Layers are counted in
        // pre-order, so for a root with layers A(A1,A2),B, index 0 is A, 1 is A1, 2 is A2, 3 is B.
        if (this.globalindex++ == paramInt)
          return localAbstractLayer1;
        AbstractLayer localAbstractLayer2 = getLayerAtIndexRecursive(localAbstractLayer1, paramInt);
        if (localAbstractLayer2 != null)
          return localAbstractLayer2;
      }
    }
    return null;
  }

  /**
   * Rows run from 0 to getLayerCount()-1. The bound uses the total layer count, including
   * collapsed sublayers, so a row that is in range can still be past the visible rows.
   */
  public AbstractLayer getLayerAtRow(int paramInt)
  {
    if ((paramInt >= getLayerCount()) || (paramInt < 0))
      return null;
    return (AbstractLayer)this.layerTreeTable.getValueAt(paramInt, 0);
  }

  public int getLayerCount()
  {
    return getLayerSizeRecursive(this.rootNode);
  }

  public JPanel getLayerSettingsPanel()
  {
    // The first component is the settings panel shown in the north slot only while no accessor
    // panel has been added to the centre.
    return this.settingsPanel.getComponentCount() > 0 ? (JPanel)this.settingsPanel.getComponent(0) : null;
  }

  public int getMainLayerCount()
  {
    return this.rootNode.getChildCount();
  }

  public DefaultMutableTreeNode getNodeForLayer(AbstractLayer paramAbstractLayer)
  {
    TreeModel localTreeModel = this.layerTreeTable.getTree().getModel();
    return getNodeForLayer(localTreeModel, localTreeModel.getRoot(), paramAbstractLayer);
  }

  public TreePath getPathForLayer(AbstractLayer paramAbstractLayer)
  {
    TreeModel treeModel = this.layerTreeTable.getTree().getModel();
    ArrayList localArrayList = getPathForLayer(treeModel, treeModel.getRoot(), paramAbstractLayer);
    return localArrayList != null ? new TreePath(localArrayList.toArray()) : null;
  }

  /**
   * The layer's path is expanded first so that its row exists in the table; a collapsed parent
   * would otherwise hide it. Returns -1 when no row holds this exact instance.
   */
  public int getRowForLayer(AbstractLayer paramAbstractLayer)
  {
    expandRowForLayer(paramAbstractLayer);
    int i = this.layerTreeTable.getRowCount();
    for (int j = 0; j < i; j++)
    {
      if (this.layerTreeTable.getValueAt(j, 0) == paramAbstractLayer)
        return j;
    }
    return -1;
  }

  public AbstractLayer getSelectedLayer()
  {
    int i = this.layerTreeTable.getSelectedRow();
    return i >= 0 ? getLayerAtRow(i) : null;
  }

  /**
   * Returns one more than the highest layer number among the layer's direct children, or 1 when it
   * has none. Children numbered 1, 4, 2 give 5.
   */
  public int getSubNumber(AbstractLayer paramAbstractLayer)
  {
    DefaultMutableTreeNode localDefaultMutableTreeNode1 = paramAbstractLayer.getLayerNode();
    int i = 0;
    for (int j = 0; j < localDefaultMutableTreeNode1.getChildCount(); j++)
    {
      DefaultMutableTreeNode localDefaultMutableTreeNode2 = (DefaultMutableTreeNode)localDefaultMutableTreeNode1.getChildAt(j);
      AbstractLayer localAbstractLayer = (AbstractLayer)localDefaultMutableTreeNode2.getUserObject();
      if (localAbstractLayer.getLayerNr() > i)
        i = localAbstractLayer.getLayerNr();
    }
    return i + 1;
  }

  public boolean isCreated()
  {
    return (this.created) && (this.gui != null);
  }

  public boolean isLayerSelected(AbstractLayer paramAbstractLayer)
  {
    AbstractLayer localAbstractLayer = getSelectedLayer();
    if ((localAbstractLayer != null) && (localAbstractLayer.equals(paramAbstractLayer)))
      return true;
    return false;
  }

  public boolean isLocked()
  {
    // The lock counts only while the window exists and has not been cleaned up.
    return (this.panelLock.isSelected()) && (this.window != null) && (!this.window.isCleaned());
  }

  public void layerRemoved(AbstractLayer paramAbstractLayer, boolean paramBoolean)
  {
  }

  public abstract void layerSelected(AbstractLayer paramAbstractLayer);

  public abstract void layerVisibleChanged(AbstractLayer paramAbstractLayer);

  /**
   * Container layers cannot be deleted. After deleting, the same row index is selected again so
   * the next layer below takes its place, or the row above when the last row was removed.
   */
  public void removeLayer()
  {
    int i = this.layerTreeTable.getSelectedRow();
    if (i >= 0)
    {
      AbstractLayer localAbstractLayer = getLayerAtRow(i);
      if ((localAbstractLayer != null) && (!(localAbstractLayer instanceof LayerContainer)))
      {
        if (JOptionPane.showConfirmDialog(this, "Are you really sure you want to delete this layer (and sublayers)?", "Delete Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null) == JOptionPane.YES_OPTION)
        {
          // The flag tells subclasses whether the removed layer was being drawn, that is visible
          // and ready.
          layerRemoved(localAbstractLayer, localAbstractLayer.isLayerVisible() && localAbstractLayer.isLayerReady());

          removeRecursive(localAbstractLayer.getLayerNode());
          updateTable();
          if (i < this.layerTreeTable.getRowCount())
            this.layerTreeTable.setRowSelectionInterval(i, i);
          else if (i > 0)
            this.layerTreeTable.setRowSelectionInterval(i - 1, i - 1);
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
   * Only top-level layers are written; sublayers are expected to be stored with their parent layer
   * node. The "rlayers" count must come first because loading reads it before the "lnr" entries.
   */
  public void SaveProperty(RandomOutputStream paramRandomOutputStream)
    throws IOException
  {
    paramRandomOutputStream.writePropertyInt("rlayers", this.rootNode.getChildCount());
    for (int i = 0; i < this.rootNode.getChildCount(); i++)
    {
      DefaultMutableTreeNode localDefaultMutableTreeNode = (DefaultMutableTreeNode)this.rootNode.getChildAt(i);
      paramRandomOutputStream.writePropertyNode("lnr" + i, (DataTreeInterface)localDefaultMutableTreeNode.getUserObject());
    }
    paramRandomOutputStream.writePropertyBoolean("locked", this.panelLock.isSelected());
  }

  /**
   * Selects the layer's row and, only when the row is partly out of view, scrolls so the row sits
   * near the middle of the view. Returns the row, or -1 if the layer has no row.
   */
  public int selectLayer(AbstractLayer paramAbstractLayer)
  {
    int i = getRowForLayer(paramAbstractLayer);
    if (i < 0)
      return -1;
    this.layerTreeTable.setRowSelectionInterval(i, i);
    Rectangle localRectangle1 = this.layerTreeTable.getCellRect(i, 0, true);
    Rectangle localRectangle2 = this.layerTreeTable.getVisibleRect();
    if ((localRectangle1.y < localRectangle2.y) || (localRectangle1.y + localRectangle1.height > localRectangle2.y + localRectangle2.height))
    {
      // Centres the row: with a 100 px view and a 20 px row at y=300, the view's top becomes
      // 300-(100-20)/2 = 260.
      localRectangle2.y = (localRectangle1.y - (localRectangle2.height - localRectangle1.height) / 2);
      this.layerTreeTable.scrollRectToVisible(localRectangle2);
    }
    return i;
  }

  public void selectLayer(int paramInt)
  {
    if (paramInt < this.layerTreeTable.getRowCount())
      this.layerTreeTable.setRowSelectionInterval(paramInt, paramInt);
  }

  /**
   * Only message code 0 is handled, by asking every layer whether to purge; any other code returns
   * 0.
   */
  public byte SendGlobalMessage(byte paramByte1, byte paramByte2)
  {
    if (paramByte1 == 0)
      return purgeSignalRecursive(this.rootNode);
    return 0;
  }

  /**
   * Accessor panels share one centre container created on first use; each new one replaces the
   * previous in that container's north slot.
   */
  public void setAccessorPanel(JPanel paramJPanel)
  {
    if (paramJPanel != null)
    {
      JPanel localJPanel1 = (JPanel)this.settingsLayout.getLayoutComponent("Center");
      if (localJPanel1 == null)
      {
        localJPanel1 = new JPanel(new BorderLayout());
        this.settingsPanel.add(localJPanel1, "Center");
      }
      localJPanel1.add(paramJPanel, "North");
    }
  }

  /**
   * New and delete also stay disabled while the panel is protected.
   */
  public void setAllEnabled(boolean paramBoolean)
  {
    this.newLayer.setEnabled((!isProtected()) && (paramBoolean));
    this.removeLayer.setEnabled((!isProtected()) && (paramBoolean));
    this.renameLayer.setEnabled(paramBoolean);
    this.moveLayerUp.setEnabled(paramBoolean);
    this.moveLayerDown.setEnabled(paramBoolean);
  }

  public void setCreated(AbstractWindow_GUI paramAbstractWindow_GUI, boolean paramBoolean)
  {
    setWindowGui(paramAbstractWindow_GUI);
    this.created = true;
  }

  /**
   * Only one settings panel is shown at a time: the current north component is removed before the
   * new one is added. A null panel shows the empty placeholder, so the north slot is never left
   * empty.
   */
  public void setLayerSettingsPanel(JPanel paramJPanel)
  {
    Component localComponent = this.settingsLayout.getLayoutComponent("North");
    if (localComponent != null)
    {
      this.settingsPanel.remove(localComponent);
    }
    if (paramJPanel == null)
    {
      this.settingsPanel.add(this.emptySettingsPanel, "North");
    }
    else
    {
      if ((paramJPanel instanceof AbstractLayer))
        ((AbstractLayer)paramJPanel).initiateGUI();
      this.settingsPanel.add(paramJPanel, "North");
    }
    this.scrollPaneSettings.setViewportView(this.settingsPanel);
  }

  public void setNextLayerPanel(JPanel paramJPanel, ProjectPane paramProjectPane)
  {
    this.nextPanel = paramJPanel;
    this.settingsEast = paramProjectPane;
  }

  public void setSelectedLayerVisible(boolean paramBoolean)
  {
    AbstractLayer localAbstractLayer = getSelectedLayer();
    if ((localAbstractLayer != null) && (localAbstractLayer.isLayerVisible() != paramBoolean))
    {
      localAbstractLayer.setLayerVisible(paramBoolean);
      updateTable();
      layerVisibleChanged(localAbstractLayer);
    }
  }

  public void setTitle(String paramString, ImageIcon paramImageIcon)
  {
    this.windowName.setText(paramString);
    this.windowName.setIcon(paramImageIcon);
  }

  public void setTitleFromWindow(AbstractWindow paramAbstractWindow)
  {
    if (paramAbstractWindow != null)
      setTitle(paramAbstractWindow.toString(), paramAbstractWindow.getIcon((byte)0));
  }

  public void setWindow(AbstractWindow paramAbstractWindow)
  {
    this.window = paramAbstractWindow;
    if (paramAbstractWindow != null)
    {
      setWindowGui(paramAbstractWindow.getWindowGui());
      setTitleFromWindow(paramAbstractWindow);
    }
  }

  /**
   * The GUI is set only once; later calls are ignored, so the first window GUI given stays in use.
   */
  public void setWindowGui(AbstractWindow_GUI paramAbstractWindow_GUI)
  {
    if (this.gui == null)
      this.gui = paramAbstractWindow_GUI;
  }

  /**
   * Resetting the tree model rebuilds the rows and may clear the selection, so the selected layer
   * is captured first and reselected afterwards if it has not been cleaned up; otherwise the first
   * row is selected. Exceptions are ignored here.
   */
  public void updateTable()
  {
    if (this.layerTreeTable != null)
      try
      {
        AbstractLayer localAbstractLayer = getSelectedLayer();
        this.layerTreeTable.getTree().setModel(this.layerTreeTableModel);
        this.layerTreeTable.updateUI();
        if ((this.layerTreeTable.getSelectedRow() < 0) && (this.layerTreeTable.getRowCount() > 0))
          if ((localAbstractLayer != null) && (!localAbstractLayer.isCleaned()))
            selectLayer(localAbstractLayer);
          else
            this.layerTreeTable.setRowSelectionInterval(0, 0);
      }
      catch (Exception localException)
      {
      }
  }

  protected DefaultMutableTreeNode addLayerIntern(AbstractLayer paramAbstractLayer, String paramString, boolean paramBoolean)
  {
    return addLayerIntern(paramAbstractLayer, paramString, paramBoolean, true);
  }

  /**
   * The layer is placed at the top when the last flag is true, otherwise at the end. The table
   * refresh is deferred to the event queue, and then the first row is selected, which is the new
   * layer only when it was inserted at the top.
   */
  protected DefaultMutableTreeNode addLayerIntern(final AbstractLayer paramAbstractLayerIntern, String paramString, boolean paramBoolean1, boolean paramBoolean2)
  {
    // layer_nr is advanced for every added main layer, including ones added without a name.
    this.layer_nr += 1;
    if (paramString != null)
      paramAbstractLayerIntern.setLayerName(paramString);
    paramAbstractLayerIntern.setLayerVisible(paramBoolean1);
    LayerTreeNode localDefaultMutableTreeNode = new LayerTreeNode(paramAbstractLayerIntern);
    paramAbstractLayerIntern.setLayerNode(localDefaultMutableTreeNode);
    if (paramBoolean2)
      this.rootNode.insert(localDefaultMutableTreeNode, 0);
    else
      this.rootNode.add(localDefaultMutableTreeNode);
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        AbstractLayerPanel.this.updateTable();
        if ((AbstractLayerPanel.this.layerTreeTable != null) && (AbstractLayerPanel.this.layerTreeTable.getRowCount() > 0))
          AbstractLayerPanel.this.layerTreeTable.setRowSelectionInterval(0, 0);
      }
    });
    return localDefaultMutableTreeNode;
  }

  /**
   * Returns null when the parent has no tree node yet; the new sublayer is then not added.
   */
  protected DefaultMutableTreeNode addSubLayerIntern(AbstractLayer paramAbstractLayer1, AbstractLayer paramAbstractLayer2, boolean paramBoolean)
  {
    if ((paramAbstractLayer1 == null) || (paramAbstractLayer1.getLayerNode() == null))
      return null;
    return addSubLayerIntern(paramAbstractLayer1, paramAbstractLayer2, paramBoolean, true, true, true);
  }

  /**
   * The flags are, in order: visible, insert first instead of last, select the new row, and expand
   * the parent. Selecting also expands the parent, since the row cannot be found while collapsed.
   */
  protected DefaultMutableTreeNode addSubLayerIntern(AbstractLayer paramAbstractLayer1, AbstractLayer paramAbstractLayer2, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4)
  {
    LayerTreeNode localDefaultMutableTreeNode = new LayerTreeNode(paramAbstractLayer2);
    paramAbstractLayer2.setLayerNode(localDefaultMutableTreeNode);
    paramAbstractLayer2.setLayerVisible(paramBoolean1);
    if (paramBoolean2)
      paramAbstractLayer1.getLayerNode().insert(localDefaultMutableTreeNode, 0);
    else
      paramAbstractLayer1.getLayerNode().add(localDefaultMutableTreeNode);
    if ((paramBoolean4) || (paramBoolean3))
      this.layerTreeTable.getTree().expandPath(new TreePath(paramAbstractLayer1.getLayerNode().getPath()));
    if (paramBoolean3)
    {
      int i = this.layerTreeTable.getTree().getRowForPath(new TreePath(localDefaultMutableTreeNode.getPath()));
      if (i >= 0)
        this.layerTreeTable.setRowSelectionInterval(i, i);
    }
    // The layer is linked into the parent's data tree only when it is not already there, so adding
    // an existing child only refreshes the display.
    if (!paramAbstractLayer1.containsTreeNode(paramAbstractLayer2))
      if (paramBoolean2)
        paramAbstractLayer1.insertTreeNode(paramAbstractLayer2);
      else
        paramAbstractLayer1.addTreeNode(paramAbstractLayer2);
    updateTable();
    return localDefaultMutableTreeNode;
  }

  /**
   * Every layer in the tree is cleaned up, children before parents, before the table is released;
   * layerTreeTable is null afterwards, and the null checks in other methods rely on this.
   */
  protected void cleanUpChild()
  {
    Enumeration localEnumeration = this.rootNode.depthFirstEnumeration();
    while (localEnumeration.hasMoreElements())
    {
      DefaultMutableTreeNode localDefaultMutableTreeNode = (DefaultMutableTreeNode)localEnumeration.nextElement();
      Object localObject = localDefaultMutableTreeNode.getUserObject();
      if ((localObject instanceof AbstractLayer))
        ((AbstractLayer)localObject).cleanUp();
    }
    if (this.layerTreeTable != null)
    {
      this.layerTreeTable.cleanUp();
      this.layerTreeTable = null;
    }
  }

  /**
   * New follows protection only, so a new layer can be made even when no enabled layer is
   * selected.
   */
  protected void enableButtons(boolean paramBoolean)
  {
    this.newLayer.setEnabled(!isProtected());
    this.removeLayer.setEnabled((!isProtected()) && (paramBoolean));
    this.renameLayer.setEnabled(paramBoolean);
    this.moveLayerUp.setEnabled(paramBoolean);
    this.moveLayerDown.setEnabled(paramBoolean);
  }

  protected abstract Class[] getCTypes();

  /**
   * Depth-first search by identity (==), not equals, so two equal layers are told apart.
   */
  protected DefaultMutableTreeNode getNodeForLayer(TreeModel paramTreeModel, Object paramObject, AbstractLayer paramAbstractLayer)
  {
    int i = paramTreeModel.getChildCount(paramObject);
    for (int j = 0; j < i; j++)
    {
      DefaultMutableTreeNode localDefaultMutableTreeNode = (DefaultMutableTreeNode)paramTreeModel.getChild(paramObject, j);
      if (localDefaultMutableTreeNode.getUserObject() == paramAbstractLayer)
        return localDefaultMutableTreeNode;
      DefaultMutableTreeNode localObject = getNodeForLayer(paramTreeModel, localDefaultMutableTreeNode, paramAbstractLayer);
      if (localObject != null)
        return localObject;

    }

    return null;
  }

  /**
   * Returns the list of ancestors of the node holding the layer, from the given start node down to
   * its direct parent, without the layer's own node; null if not found. Matching is by identity.
   */
  protected ArrayList<Object> getPathForLayer(TreeModel paramTreeModel, Object paramObject, AbstractLayer paramAbstractLayer)
  {
    int i = paramTreeModel.getChildCount(paramObject);
    for (int j = 0; j < i; j++)
    {
      DefaultMutableTreeNode localDefaultMutableTreeNode = (DefaultMutableTreeNode)paramTreeModel.getChild(paramObject, j);
      if (localDefaultMutableTreeNode.getUserObject() == paramAbstractLayer)
      {
        // The list starts with the parent; each caller up the recursion prepends its own node, so
        // the root ends up first.
        ArrayList<Object> localParentList = new ArrayList<>(1);
        localParentList.add(paramObject);
        return localParentList;
      }
      ArrayList<Object> localArrayList = getPathForLayer(paramTreeModel, localDefaultMutableTreeNode, paramAbstractLayer);
      if (localArrayList != null)
      {
        localArrayList.add(0, paramObject);
        return localArrayList;
      }

    }

    return null;
  }

  protected boolean isProtected()
  {
    return false;
  }

  protected void moveLayerDown()
  {
    moveLayerDown(getSelectedLayer());
  }

  protected void moveLayerDown(AbstractLayer paramAbstractLayer)
  {
    if (paramAbstractLayer == null)
      return;
    DataTreeInterface localDataTreeInterface1 = paramAbstractLayer.getTreeParent();
    if (localDataTreeInterface1 != null)
      for (int i = 0; i < localDataTreeInterface1.getTreeNodeCount() - 1; i++)
        if (localDataTreeInterface1.getTreeNodeAt(i).equals(paramAbstractLayer))
        {
          DefaultMutableTreeNode localDataTreeInterface = paramAbstractLayer.getLayerNode();
          if ((localDataTreeInterface.getParent() instanceof DefaultMutableTreeNode))
          {
            DefaultMutableTreeNode localDefaultMutableTreeNode2 = (DefaultMutableTreeNode)localDataTreeInterface.getParent();
            // Moving down by one: when the layer is not among the last two children, inserting at
            // i+1 after the implicit remove lands it one place later. Otherwise it is moved to the
            // end, because insert at childCount-1 after removal would leave it where it was. With
            // 4 children and i=1, insert(node,2) gives index 2; with i=2, remove and add gives
            // index 3.
            if (i < localDefaultMutableTreeNode2.getChildCount() - 2)
              localDefaultMutableTreeNode2.insert(localDataTreeInterface, i + 1);
            else
            {
              localDefaultMutableTreeNode2.remove(localDataTreeInterface);
              localDefaultMutableTreeNode2.add(localDataTreeInterface);
            }
            // The data tree keeps the same order as the display tree, so both are swapped
            // together; moving only one would make save order and row order disagree.
            localDataTreeInterface1.swapNodes(i, i + 1);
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

  protected void moveLayerUp()
  {
    AbstractLayer localAbstractLayer = getSelectedLayer();
    if (localAbstractLayer == null)
      return;
    DataTreeInterface localDataTreeInterface = localAbstractLayer.getTreeParent();
    if (localDataTreeInterface != null)
      for (int i = 1; i < localDataTreeInterface.getTreeNodeCount(); i++)
        if (localDataTreeInterface.getTreeNodeAt(i).equals(localAbstractLayer))
        {
          DefaultMutableTreeNode localDefaultMutableTreeNode1 = localAbstractLayer.getLayerNode();
          TreeNode localTreeNode = localDefaultMutableTreeNode1.getParent();
          if ((localTreeNode instanceof DefaultMutableTreeNode))
          {
            DefaultMutableTreeNode localDefaultMutableTreeNode2 = (DefaultMutableTreeNode)localTreeNode;
            // insert() on DefaultMutableTreeNode first detaches the node from its current parent,
            // so inserting at i-1 moves it one place up.
            localDefaultMutableTreeNode2.insert(localDefaultMutableTreeNode1, i - 1);
            localDataTreeInterface.swapNodes(i, i - 1);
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

  protected void removeRecursive(DefaultMutableTreeNode paramDefaultMutableTreeNode)
  {
    if (paramDefaultMutableTreeNode == null)
      return;
    // Children are removed before their parent so each child's layer is cleaned up while its node
    // is still attached. Removing a child shifts later ones down, so this loop runs from the last
    // child to the first.
    for (int i = paramDefaultMutableTreeNode.getChildCount() - 1; i >= 0; i--)
      removeRecursive((DefaultMutableTreeNode)paramDefaultMutableTreeNode.getChildAt(i));
    ((DefaultMutableTreeNode)paramDefaultMutableTreeNode.getParent()).remove(paramDefaultMutableTreeNode);
    AbstractLayer localAbstractLayer = (AbstractLayer)paramDefaultMutableTreeNode.getUserObject();
    localAbstractLayer.cleanUp();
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
   * With the lock off, the panel queued by setNextLayerPanel is shown and made the current layer
   * panel; the queue is then cleared. With the lock on, the queued panel is kept until unlocked.
   */
  private void changeLayerPanel()
  {
    if (!this.panelLock.isSelected())
    {
      if ((this.settingsEast != null) && (this.nextPanel != null))
      {
       Project_GUI localProject_GUI = getGUI().getProject_GUI();
        this.settingsEast.setCenterPanel(this.nextPanel);
        if ((this.nextPanel instanceof AbstractLayerPanel))
          localProject_GUI.setCurrentLayerPanel((AbstractLayerPanel)this.nextPanel);
        else
          localProject_GUI.setCurrentLayerPanel(null);
      }
      this.settingsEast = null;
      this.nextPanel = null;
    }
  }

  /**
   * Counts all nodes below the given node, excluding the node itself. For a root with two layers,
   * one of which has three sublayers, the result is 5.
   */
  private int getLayerSizeRecursive(DefaultMutableTreeNode paramDefaultMutableTreeNode)
  {
    int i = 0;
    int j = paramDefaultMutableTreeNode.getChildCount();
    for (int k = 0; k < j; k++)
      i += getLayerSizeRecursive((DefaultMutableTreeNode)paramDefaultMutableTreeNode.getChildAt(k));
    return i + paramDefaultMutableTreeNode.getChildCount();
  }

  private void jbInit(boolean paramBoolean)
  {
    this.panelLock.setToolTipText("Lock Current Settings Panel");
    this.panelLock.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e) {
        changeLayerPanel();
      }
    });
    JPanel localJPanel1 = new JPanel(new BorderLayout());
    JToolBar localJToolBar = new JToolBar();
    JSplitPane localJSplitPane = new JSplitPane();
    localJSplitPane.setPreferredSize(new Dimension(102, 0));
    localJSplitPane.setOrientation(0);
    setPreferredSize(new Dimension(200, 0));
    // Without the flag the toolbar, buttons and mouse handling are not set up and the table is
    // only a selection list.
    if (paramBoolean)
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
      // Single selection only; several methods read one selected row.
      this.layerTreeTable.setSelectionMode(0);

      this.layerTreeTable.setDefaultRenderer(VisibleTableCellRenderer.class, new VisibleTableCellRenderer());
      this.layerTreeTable.addMouseListener(new MouseAdapter()
      {
        // Column 0 toggles visibility. Column 2 opens the colour scale, only for axis layers. The
        // row is then selected and reported whatever column was clicked.
        public void mouseClicked(MouseEvent me)
        {
          int i = AbstractLayerPanel.this.layerTreeTable.rowAtPoint(me.getPoint());
          int j = AbstractLayerPanel.this.layerTreeTable.columnAtPoint(me.getPoint());

         AbstractLayer localAbstractLayer = AbstractLayerPanel.this.getLayerAtRow(i);
          if ((j == 0) && (localAbstractLayer != null))
          {
            localAbstractLayer.setLayerVisible(!localAbstractLayer.isLayerVisible());
            AbstractLayerPanel.this.layerVisibleChanged(localAbstractLayer);
            AbstractLayerPanel.this.layerTreeTable.repaint();
          }
          else if ((j == 2) && ((localAbstractLayer instanceof AbstractAxisLayer)))
          {
            AbstractAxisLayer localAbstractAxisLayer = (AbstractAxisLayer)localAbstractLayer;
            localAbstractAxisLayer.getColorScalePanel().doClick();
          }

         // i is -1 when the click lands below the last row.
         AbstractLayerPanel.this.layerTreeTable.setRowSelectionInterval(i, i);
          AbstractLayerPanel.this.layerSelected(localAbstractLayer);
        }
      });
      this.jScrollPane1.setHorizontalScrollBarPolicy(31);
      this.jScrollPane1.setVerticalScrollBarPolicy(22);
      this.jScrollPane1.setMaximumSize(new Dimension(300, 100));
      this.jScrollPane1.setPreferredSize(new Dimension(0, 100));
      this.jScrollPane1.setMinimumSize(new Dimension(0, 100));
    }

   this.layerTreeTable.getSelectionModel().addListSelectionListener(new LayerSelectionListener());
    this.scrollPaneSettings.setHorizontalScrollBarPolicy(31);
    this.scrollPaneSettings.setBorder(null);
    localJSplitPane.setTopComponent(localJPanel1);
    JPanel localJPanel2 = new JPanel(new BorderLayout());
    localJPanel2.setBackground(Color.white);
    this.northPanel.setBackground(Color.white);
    localJPanel2.add(this.panelLock, "West");
    localJPanel2.add(this.windowName);
    this.northPanel.add(localJPanel2, new GridBagConstraints(0, 0, 5, 1, 1.0D, 0.0D, 17, 2, new Insets(2, 4, 2, 4), 0, 0));
    if (paramBoolean)
    {
      localJToolBar.setFloatable(false);
      localJToolBar.add(this.newLayer);
      localJToolBar.add(this.removeLayer);
      localJToolBar.add(this.renameLayer);
      localJToolBar.addSeparator();
      localJToolBar.add(this.moveLayerUp);
      localJToolBar.add(this.moveLayerDown);
      localJPanel1.add(this.jScrollPane1, "Center");
      localJPanel1.add(localJToolBar, "South");
    }
    localJPanel1.setMaximumSize(new Dimension(276, 159));
    localJPanel1.add(this.northPanel, "North");
    localJSplitPane.setBottomComponent(this.scrollPaneSettings);
    add(localJSplitPane, "Center");

    this.jScrollPane1.setViewportView(this.layerTreeTable);
    this.jScrollPane1.getViewport().setBackground(this.layerTreeTable.getBackground());
    // The viewport takes the table's background before it is set to white again.
    this.layerTreeTable.setBackground(Color.white);
    this.scrollPaneSettings.setViewportView(this.settingsPanel);
    this.settingsPanel.add(this.emptySettingsPanel, "North");
  }

  /**
   * Builds the display tree from the layer's data tree; only children that are layers get nodes,
   * and each layer is given its node so later lookups through getLayerNode work.
   */
  private DefaultMutableTreeNode loadLayerTree(AbstractLayer paramAbstractLayer)
  {
    DefaultMutableTreeNode localDefaultMutableTreeNode1 = new LayerTreeNode(paramAbstractLayer);
    paramAbstractLayer.setLayerNode(localDefaultMutableTreeNode1);
    for (int i = 0; i < paramAbstractLayer.getTreeNodeCount(); i++)
    {
      if (!(paramAbstractLayer.getTreeNodeAt(i) instanceof AbstractLayer))
        continue;
      DefaultMutableTreeNode localDefaultMutableTreeNode3 = loadLayerTree((AbstractLayer)paramAbstractLayer.getTreeNodeAt(i));
      localDefaultMutableTreeNode1.add(localDefaultMutableTreeNode3);
    }

    return localDefaultMutableTreeNode1;
  }

  private byte purgeSignalRecursive(DefaultMutableTreeNode paramDefaultMutableTreeNode)
  {
    int i = paramDefaultMutableTreeNode.getChildCount();
    for (int j = 0; j < i; j++)
    {
      DefaultMutableTreeNode localDefaultMutableTreeNode = (DefaultMutableTreeNode)paramDefaultMutableTreeNode.getChildAt(j);
      // Returns 2 as soon as any layer, at any depth, reports true from PurgeSignal or has a
      // descendant that does; otherwise 1. Children are checked before their own layer, and the
      // first hit stops the walk.
      if ((purgeSignalRecursive(localDefaultMutableTreeNode) == 2) || (((AbstractLayer)localDefaultMutableTreeNode.getUserObject()).PurgeSignal()))
        return 2;
    }
    return 1;
  }

  private void renameLayer()
  {
   AbstractLayer localAbstractLayer = getSelectedLayer();
    if ((localAbstractLayer == null) || ((localAbstractLayer instanceof LayerContainer)))
      return;
    String str = JOptionPane.showInputDialog(this, "Enter the new name for the layer", localAbstractLayer.toString());
    if (str != null)
    {
      localAbstractLayer.setLayerName(str);
      updateTable();
      updateContent();
    }
  }
}
