package se.telsatia.map.model;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.propagation.PropagationProperties;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.treetable.AbstractTreeTableModel;
import se.telsatia.map.common.swing.treetable.JTreeTable;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Model_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;

/**
 * Window that lists the entries of one information container in a tree table and mirrors the
 * selection into the project tree. It listens to the container and refreshes the whole table on
 * any tree event.
 */
public abstract class AbstractModelContainerWindow extends AbstractWindow implements DataTreeListener {
  /**
   * Status codes passed to updateTable; updateTable ignores them and always rebuilds the structure
   * of the root.
   */
  public static final byte STRUCTURE = -1;
  public static final byte INSERTED = 0;
  public static final byte REMOVED = 1;
  public static final byte UPDATED = 2;
  public static final byte COMPONENTCHANGED = 3;
  class TreeTableCellRenderer extends JLabel implements TableCellRenderer {
    public TreeTableCellRenderer() {
      setLayout(new BorderLayout());
      setBorder(null);
      setOpaque(true);
    }
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean selected, boolean hasFocus, int row, int column) {
      // The table may ask for a cell before the tree is attached or after cleanUpChild has dropped
      // treeTable, so an empty label is returned then.
      if (treeTable == null || treeTable.getTree() == null)
        return this;
      TreePath path = treeTable.getTree().getPathForRow(row);
      // Depth 1 stays when the row has no path. Depth 2 means a child of the root, which is a main
      // node shown in bold on the main colour.
      int depth = 1;
      if (path != null) {
        depth = path.getPathCount();
      }
      if (depth == 2)
        setFont(bold);
      else
        setFont(plain);
      if (column == 1)
        setHorizontalAlignment(SwingConstants.LEFT);
      else
        setHorizontalAlignment(SwingConstants.CENTER);

      // A main row is also painted as selected when any row beneath it is selected, so the owner
      // of a selected sub-row stays marked.
      selected = selected || isRowSelected(row);
      setColorToComponent(this, selected, depth == 2);

      // Throws on a null cell value; the models are expected to give a value for every cell.
      setText(value.toString());
      return this;
    }
    public String toString() {
      return getText();
    }

  }

  private static final Color MAIN_COLOR = new Color(225, 255, 225);
  /**
   * darker() scales each channel by 0.7 and truncates, e.g. 225 becomes 157 and 255 becomes 178.
   */
  private static final Color SELECTED_MAIN_COLOR = MAIN_COLOR.darker();

  private ModelTreeTableModel analysTreeTableModel;
  private Font bold, plain;

  /**
   * set background/foreground to component depending on if the object is selected or not.. also if the background
   * should get the color that indicate the main nodes of the tree table..
   * @param c The Component
   * @param selected The selection state of that component
   * @param main is this such a main-node?
   */
  private static void setColorToComponent(Component c, boolean selected, boolean main) {
    if (selected) {
      if (main) {
        c.setBackground(SELECTED_MAIN_COLOR);
        c.setForeground(Color.white);
      }
      else {
        // Non-main rows use the look-and-feel tree colours so they match the project tree.
        c.setBackground(UIManager.getColor("Tree.selectionBackground"));
        c.setForeground(UIManager.getColor("Tree.selectionForeground"));
      }
    }
    else {
      if (main)
        c.setBackground(MAIN_COLOR);
      else
        c.setBackground(UIManager.getColor("Tree.textBackground"));
      c.setForeground(UIManager.getColor("Tree.textForeground"));
    }
  }

  protected JTreeTable treeTable;
  protected JToolBar informationToolbar = new JToolBar();
  protected PropagationProperties propagationProp = new PropagationProperties(null);
  protected JFlatButton buttonSave = new JFlatButton();
  protected JFlatButton buttonRemove = new JFlatButton();
  protected JFlatButton buttonRename = new JFlatButton();

  protected Case dataSetContainer; //parent...
  protected String[] cNames; //possibly names that needs to be of interest to every one
  protected DataContainer informationContainer; //Pointer to the container that is in the tree
  protected DataTreeInterface currentInformation; //The item that is selected in the Tree-table.

  public AbstractModelContainerWindow(String ContainerName,
                                      Case dsContainer,
                                      DataContainer infoContainer,
                                      String[] componentNames) {
    // The title is empty because getGUI_Name and toString take the name from the information
    // container.
    super("",null);
    dataSetContainer = dsContainer;
    cNames = componentNames;
    // The container is set before jbInit, since jbInit builds the table model and the root is only
    // handed to the model when analysTreeTableModel already exists.
    setInformationContainer(infoContainer,ContainerName);
    jbInit();
  }

  //Methods implemented by extensions of this
  public abstract AbstractModelInfo createModelInfo();
  public abstract boolean supportInfo(AbstractModelInfo info);
  public abstract AbstractPlotInfo createModelCollectionPlots();

  public void changeInteractiveSelection(byte type) {}

  /**
   *  create a new model from the dataset information
   *  
   * @return The new window with the created data analysis...
   */
  public AbstractWindow createNewModel() {
    return createNewModel(false);
  }
  
  public AbstractWindow createNewModel(boolean localWizard) {
    // find dataset
    DataSet ds = (DataSet) dataSetContainer.getDsContainer().getTreeNodeAt(0);
    if (ds != null) {

      // initiate model type
      return ((Model_GUI) window_gui).createWindowFromWizard(ds, createModelInfo(), localWizard);
    }
    return null;
  }

  //No interaction on data is handled here
  public boolean doInteraction(InteractionInterface interact) {    
    return false;        
  }  
  /**
   * interaction done
   */
  public void finishInteraction() {}
  /**
   * prepare interaction
   */
  public void prepareInteraction() {}
  
  public void eventFinished(DataTreeEvent evt) {}
  /**
   *
   * @return might be null if not set...
   */
  public DataTreeInterface getCurrentInformation() {
    return currentInformation;
  }
  /**
   * get the container for the selected data set
   * @return The container
   */
  public DataContainer getDataContainer() {
    // Reads toString of a cleaned container without using the result; the container is still
    // returned as it is.
    if (informationContainer!=null && informationContainer.isCleaned()) {
      informationContainer.toString();
    }
    return informationContainer;
  }
  /**
   * Returns the dataset information container that this is done for..
   */
  public Case getDataSetContainer() {
    return dataSetContainer;
  }
  
  /**
   * The default title...
   */
  public String getDefaultTitle() {
    return null;
  }
  /**
   * @return the name of the information container, or empty if none
   */
  public String getGUI_Name() {
    if (informationContainer!=null) {
      return informationContainer.toString();
    }
    return "";
  }
  /**
   * get the icon for the node
   *
   * @return The icon to be used as icon for this node type
   */
  public ImageIcon getIcon(byte property) {
    return AbstractModel.modelIcon;
  }
  public String getInformation() {
    return "";
  }
  /**
   * Get the interactionArray for this add-on
   * @param index which interaction are you interrested in
   * @return InteractionArray that will perform the interaction action
   */
  public InteractionArray getInteractionArray(int index) {
    return null; //This have no interaction on the data...
  }
  /**
   * The name of the type of node that this is
   *
   * @return What kind of node are we?
   */
  public byte getNodeType() {
    return 0;
  }

  /**
   * get all toolbars to be inserted into tool bar window
   * @param toolbars Vector with toolbar information
   */
  public void getToolbars(Vector<JToolBar> toolbars) {
    super.getToolbars(toolbars);
    toolbars.addElement(informationToolbar);
  }

  public byte getTreeType() {
    return 0;
  }

  //For popup menu handling

  public abstract void addToPopupMenu(JMenu popupMenu,DataSet ds);

  //Is node allowed to be closed?
  public boolean isClosable() {
    return false;
  }

  /**
   *  check is a model is selected
   *
   * @param obj
   * @return
   */
  public boolean isSelected(Object obj) {
    // A main row matches on its own value. Any deeper row matches when its main node, path
    // component 1, is the object.
    if (obj instanceof AbstractModel && treeTable != null) {
      JTree tree = treeTable.getTree();
      int rows[] = treeTable.getSelectedRows();
      for (int index : rows) {
        TreePath path = tree.getPathForRow(index);
        if (path != null && path.getPathCount() == 2) {
          if (treeTable.getValueAt(index, 1) == obj)
            return true;
        }
        else {
          if (path!=null && path.getPathComponent(1) == obj)
            return true;
        }
      }
    }
    return false;
  }

  public void nodeChanged() {
    updateTable(null, UPDATED);
  }

  //collection replaced for this node
  public void nodeReplaced(DataTreeEvent evt) {
    updateTable(null, UPDATED);
  }

  //Print on this GUI is not supported
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
    return 0;
  }

  /**
   * Changes on the tree is propagated to the given analysis containers...
   */
  public void propertyChanged(DataTreeEvent evt) {
    // Property 1 means an insert and 2 a removal; any other value counts as an update. All three
    // end in the same full refresh.
    if (evt.getProperty() == 1) {
      updateTable(evt.getDataTreeInterface(), INSERTED);
    }
    else if (evt.getProperty() == 2) {
      updateTable(evt.getDataTreeInterface(), REMOVED);
    }
    else {
      updateTable(null, UPDATED);
    }
  }

  /**
   * Remove all cleaned-up items from the information container
   */
  public void PurgeSignal() {
    // Walks backwards so that removing a node does not shift the indices still to be visited.
    for(int i=informationContainer.getTreeNodeCount()-1;i>=0;i--) {
      DataTreeInterface dti = informationContainer.getTreeNodeAt(i);
      if (dti!=null && dti.isCleaned()) {
        deleteInformation(dti);
      }
    }
    if (currentInformation!=null && currentInformation.isCleaned())
      setCurrentInformation(false, null); 
  }

  public void SavePropertyLocal(RandomOutputStream ros) throws IOException {
  }

  /**
   * Select the given information in the table and in the project tree
   * @param ti
   */
  public void selectInformation(DataTreeInterface ti) {
    // Does nothing when ti is already current. Without this guard the selection listener and the
    // project tree update could keep calling each other.
    if (ti!=currentInformation && treeTable!=null) {      
      if (ti != null) {
        for (int i = 0; i < treeTable.getRowCount(); i++) {
          Object obj = treeTable.getValueAt(i,1);
          if (obj!=null && obj.equals(ti)) {
            treeTable.setRowSelectionInterval(i,i);
            break;
          }
        }
      } 
      else { //nothing to be selected...
        treeTable.clearSelection();
      }
      setCurrentInformation(false, ti);
      // project_GUI is used without a null check, so this must only run after the window has been
      // created.
      project_GUI.updateDataTree(ti); //Select the signal in the project...      
    }
  }

  /**
   * Select last model done
   *
   */
  public void selectLastModel() {
    // Only the last row is looked at. That row is the last model only while the last main node is
    // collapsed.
    int size = treeTable.getRowCount();
    if (size > 0) {
      Object obj = treeTable.getValueAt(size - 1, 1);
      if (obj instanceof DataTreeInterface) {
        DataTreeInterface ti = (DataTreeInterface) obj;
        treeTable.setRowSelectionInterval(size - 1, size - 1);
        setCurrentInformation(false, ti);
        project_GUI.updateDataTree(ti);
      }
    }
  }

  public byte SendGlobalMessage(byte msgId, byte subId) {
    super.SendGlobalMessage(msgId, subId);
    // Message id 0 triggers a purge of cleaned entries after the base class has handled the
    // message.
    if (msgId==0)
      PurgeSignal();
    return 0;
  }

  /**
   *
   * @param parent Parent window
   * @param selected Is this window created?
   */
  public void setCreated(AbstractWindow_GUI parent,boolean selected) {
    super.setCreated(parent,selected);
    // Selects the first entry on creation. treeTable is assumed to exist, which jbInit guarantees
    // until cleanUpChild runs.
    if (informationContainer.size()>0) {
      setCurrentInformation(false,informationContainer.getTreeNodeAt(0));
      treeTable.setRowSelectionInterval(0, 0);
    } else {
      setCurrentInformation(false, null);
    }
  }

  public void setInformationContainer(DataContainer container, String newName) {
    // A null container is replaced by a new one with newName, so informationContainer is never
    // null after this call.
    if (container == null)
      container = createContainer(newName);
    // When an old container is swapped out, its entries that are not cleaned move to the end of
    // the new one. The new container then takes the old one's place under its Case parent.
    if (informationContainer != null) {
      // The listener is removed first so that copying nodes does not send events back into this
      // window.
      informationContainer.removeDataTreeChangeListener(this);
      //copy at end of temp if any information is left...
      for (int index = 0; index < informationContainer.getTreeNodeCount(); index++) {
        DataTreeInterface ti = informationContainer.getTreeNodeAt(index);
        if (!ti.isCleaned())
          container.addTreeNode(ti);
      }
      DataTreeInterface ti = informationContainer.getTreeParent();
      if (ti instanceof Case) {
        ((Case) ti).replaceNode(informationContainer, container);
      }
    }
    informationContainer = container;

    informationContainer.addDataTreeChangeListener(this);
    if (analysTreeTableModel!=null)
      analysTreeTableModel.setRoot(informationContainer);
  }

  public String toString() {
    return informationContainer == null ? "" : informationContainer.toString();
  }

  /**
   *  update the JTree table when the information container changes
   * @param dti
   * @param STATUS
   */
  public void updateTable(DataTreeInterface dti, byte STATUS) {
    if (treeTable != null) {
      // The selected path is saved before the rebuild so it can be scrolled back into view
      // afterwards.
      TreePath tp = treeTable.getSelectedTreePath();
      AbstractTreeTableModel model = (AbstractTreeTableModel) treeTable.getTree().getModel();
      // The whole structure is rebuilt from the root whatever dti and STATUS are.
      model.nodeStructureChanged(new Object[]{informationContainer});
      treeTable.scrollToVisible(tp);
      treeTable.updateTable();
    }
  }

  protected void cleanUpChild() {
    super.cleanUpChild();
    // Unregisters from the container so the container no longer holds a reference to a window that
    // is being cleaned up.
    if (informationContainer != null) {
      informationContainer.removeDataTreeChangeListener(this);
      informationContainer = null;
    }
    cNames = null;

    if (treeTable != null)
      treeTable.cleanUp();

    // propagationProp is cleaned without a null check, so calling cleanUpChild twice throws.
    propagationProp.cleanUp();
    propagationProp = null;
    treeTable = null;
    analysTreeTableModel = null;
    dataSetContainer = null;
    currentInformation = null;
  }

  /**
   *
   *  optimize JTree table column sizes
   */
  protected void correctTableColumnWidth() {
    int size, index;
    for (index = 0; index < treeTable.getColumnCount(); index++) {
      switch (index) {
        case 0:
          // Column 0 holds the expand toggle and is kept narrow; columns 1 and 2 carry the names.
          size = 30;
          break;
        case 1:
          size = 250;
          break;
        case 2:
          size = 250;
          break;
        case 3:
          size = 50;
          break;
        default:
          size = 100;
          break;
      }
      treeTable.getColumnModel().getColumn(index).setPreferredWidth(size);
    }
  }

  /**
   * Create the information container with the given name
   * @return
   */
  protected abstract DataContainer createContainer(String name);
  protected AbstractWindowProperties createProperties() {
    return null; //No properties in use for this..
  }
  /**
   *  Abstract empty table-model
   * @return
   */
  protected abstract ModelTreeTableModel createTreeTableModel();

  protected DataContainer getAllSelectedItems() {
    // The selection is gathered into a fresh container; (byte) 1 is passed as given.
    DataContainer allSelectedItems = new DataContainer("Models", (byte) 1);

    int localSelectedRows[] = treeTable.getSelectedRows();
    for (int row : localSelectedRows) {
      // Every selected row is cast to DataTreeInterface, including sub-rows.
      allSelectedItems.add((DataTreeInterface) treeTable.getValueAt(row, 1));
    }
    return allSelectedItems;
  }

  /**
   * create DataContainer with all the selected main nodes
   */
  protected DataContainer getAllSelectedMainItems() {
    DataContainer allSelectedMainItems = new DataContainer("Models", (byte) 1);

    if (treeTable != null) {
      JTree tree = treeTable.getTree();
      int localSelectedRows[] = treeTable.getSelectedRows();
      for (int row : localSelectedRows) {
        TreePath path = tree.getPathForRow(row);
        // main node rows give their value, deeper rows give their main node
        if (path != null) {
          if (path.getPathCount() == 2) {
            Object obj = treeTable.getValueAt(row, 1);
            if (obj instanceof DataTreeInterface) {
              allSelectedMainItems.add((DataTreeInterface) obj);
            }
          }
          else {
            Object obj = path.getPathComponent(1);
            // A main node is added once even when several of its sub-rows are selected. The
            // contains check comes first because a selected main row is added without one.
            if (obj instanceof DataTreeInterface && !allSelectedMainItems.contains(obj)) {
              allSelectedMainItems.add((DataTreeInterface) obj);
            }
          }
        }
      }
    }
    return allSelectedMainItems;
  }

  /**
   *  get all selected models (AbstractModel)
   *
   * @return
   */
  protected DataContainer getAllSelectedModelItems() {
    DataContainer allSelectedModelItems = new DataContainer("Models", (byte) 1);

    int localSelectedRows[] = treeTable.getSelectedRows();
    for (int row : localSelectedRows) {
      if (treeTable.getValueAt(row, 1) instanceof AbstractModel) {
        allSelectedModelItems.add((DataTreeInterface) treeTable.getValueAt(row, 1));
      }
    }
    return allSelectedModelItems;
  }

  protected abstract String getModeltype();

  /**
   *
   * @return number of main node rows in the table
   */
  protected int getNrMainItems() {
    int count = 0;
    JTree tree = treeTable.getTree();
    for (int i = 0; i < treeTable.getRowCount(); i++) {
      // Assumes every visible row has a path; a null path here throws.
      if (tree.getPathForRow(i).getPathCount() == 2) {
        count++;
      }
    }
    return count;
  }

  protected AbstractWindowProperties loadProperties(RandomInputStream r, MapProperty mapProp)
      throws IOException {
    return null; //No properties for this
  }
  protected AbstractInit loadInit(RandomInputStream ri, MapProperty mapProp) throws IOException {
    return null; //No properties for this
  }
  /**
   *  Change the current information...
   *
   * @param multipleSelected
   * @param ti
   */
  protected abstract void setCurrentInformation(boolean multipleSelected, DataTreeInterface ti);
  protected void treeSelected() {
    DataContainer selectedItems = getAllSelectedMainItems();
    if (selectedItems.size() > 0) {
      // getSelectedRow is the lowest selected index, so current information follows the topmost
      // selected row. It changes only if that row holds a model.
      int row = treeTable.getSelectedRow();
      Object obj = treeTable.getValueAt(row, 1);
      if (obj instanceof AbstractModel) {
        setCurrentInformation(selectedItems.size() > 1, (AbstractModel) obj);
      }
      // The project tree follows the first main node collected, not the row passed to
      // setCurrentInformation.
      project_GUI.updateDataTree(selectedItems.get(0)); //Select it...
    }
    else {
      setCurrentInformation(false, null);
    }
  }

  /**
   * rename the selected model
   */
  void renameSelectedItems() {
    DataContainer allSelectedItems = getAllSelectedMainItems();
    String oldModelName, newModelName = null;
    if (!allSelectedItems.isEmpty()) {
      // One input dialog is shown per selected main node. Cancel gives null and leaves that node's
      // name unchanged.
      for (Object tmpModel : allSelectedItems) {
        if (tmpModel instanceof DataTreeClass) { //can be plot or model
          DataTreeClass model = (DataTreeClass)tmpModel;
          oldModelName = model.toString();
          newModelName =
            JOptionPane.showInputDialog(this, "Rename object to:", oldModelName);
          if (newModelName != null) {
            model.setName(newModelName);
            updateTable(model, UPDATED);
          }
        }
      }
      setCurrentInformation(false, currentInformation);
      project_GUI.purgeSignal();
    }
  }

  private void deleteInformation(DataTreeInterface dt) {
    int nodeindex = informationContainer.indexOf(dt);
    // The index is read before removal so the entry that moves into its slot can become current.
    // For example, removing index 2 of 3 selects the new index 2; removing the last entry selects
    // the one before it; an empty container selects nothing.
    informationContainer.removeTreeNode(dt);//check node
    //Move the current information to the else...
    if (nodeindex < informationContainer.size())
      setCurrentInformation(false, informationContainer.getTreeNodeAt(nodeindex));
    else if (nodeindex > 0)
      setCurrentInformation(false, informationContainer.getTreeNodeAt(nodeindex - 1));
    else
      setCurrentInformation(false, null);
    updateTable(dt, REMOVED);

  }

  /**
   * Check if any descendant row of the given row is selected
   * @param row
   * @return
   */
  private boolean isRowSelected(int row) {
    TreePath path = treeTable.getTree().getPathForRow(row);
    // Rows after the given one are its descendants only until the first row outside its subtree,
    // so the scan stops there.
    for (int i = row + 1; i < treeTable.getRowCount() &&
         path.isDescendant(treeTable.getTree().getPathForRow(i)); i++)
      if (treeTable.isRowSelected(i))
        return true;
    return false;
  }

  private void jbInit() {
    Font font = getFont();
    // Bold and plain fonts are built once from the window font; the renderer swaps between them
    // for each cell.
    bold = new Font(font.getName(), Font.BOLD, font.getSize());
    plain = new Font(font.getName(), Font.PLAIN, font.getSize());
    setLayout(new BorderLayout());
    JScrollPane scrollPane = new JScrollPane();
    add(scrollPane, BorderLayout.CENTER);
    scrollPane.getViewport().setBackground(Color.white);

    analysTreeTableModel = createTreeTableModel();
    treeTable = new JTreeTable(analysTreeTableModel);
    treeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    //Information toolbar
    informationToolbar.addSeparator();
    informationToolbar.setFloatable(false);
    informationToolbar.setBorder(null);

    buttonSave.setText("Save As...");
    buttonSave.setToolTipText(buttonSave.getText());
    buttonSave.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/saveFile.png")));
    // Assumes currentInformation is an AbstractModel; a null or other type fails when the button
    // is pressed.
    buttonSave.addActionListener(event -> ((AbstractModel) currentInformation).saveModel(project_GUI));

    buttonRemove.setText("Delete Selected Model(s)");
    buttonRemove.setToolTipText(buttonRemove.getText());
    buttonRemove.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/delete.png")));
    buttonRemove.addActionListener(event -> removeSelectedItems());

    buttonRename.setText("Rename Selected Model(s)");
    buttonRename.setToolTipText(buttonRename.getText());
    buttonRename.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/rename.png")));
    buttonRename.addActionListener(event -> renameSelectedItems());

    // The same renderer class is set for Object and Integer cells so number columns get the same
    // colours and bold main rows.
    treeTable.setDefaultRenderer(Object.class, new TreeTableCellRenderer());
    treeTable.setDefaultRenderer(Integer.class, new TreeTableCellRenderer());
    // Every change in the selection, including changes made in code, runs treeSelected again.
    treeTable.getSelectionModel().addListSelectionListener(event -> treeSelected());


    treeTable.setCellSelectionEnabled(false);

    treeTable.setColumnSelectionAllowed(false);
    treeTable.setRowSelectionAllowed(true);

    treeTable.getTableHeader().setReorderingAllowed(false);

    treeTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (!e.isConsumed() && SwingUtilities.isLeftMouseButton(e)) {
          int row = treeTable.rowAtPoint(e.getPoint());
          int column = treeTable.columnAtPoint(e.getPoint());
          // A single click in column 0, or a double click in any column, toggles the row. The
          // click is consumed so later listeners skip it.
          if (column == 0 || (column>=0 && e.getClickCount() == 2)) { //toggle expand/collapse
            if (treeTable.getTree().isExpanded(row))
              treeTable.getTree().collapseRow(row);
            else
              treeTable.getTree().expandRow(row);
            e.consume();
          }
        }
      }
    });

    correctTableColumnWidth();
    scrollPane.setViewportView(treeTable);
  }

  private void removeSelectedItems() {
    if (JOptionPane.showConfirmDialog(this,
                                      "Are you really sure you want to delete all selected items?",
                                      "Delete comfirmation",
                                      JOptionPane.YES_NO_OPTION,
                                      JOptionPane.QUESTION_MESSAGE,
                                      null) ==
        JOptionPane.YES_OPTION) {
      DataContainer allSelectedItems = getAllSelectedMainItems();
      if (!allSelectedItems.isEmpty()) {
        // Each main node is removed from this window first and then cleaned up; the project is
        // purged once after all of them.
        for (Object o : allSelectedItems) {
          deleteInformation((DataTreeInterface)o);
          ((DataTreeInterface)o).cleanUp();
        }
        project_GUI.purgeSignal();
      }      
    }
  }
}
