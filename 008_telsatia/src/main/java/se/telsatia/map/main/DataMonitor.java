/*
 * Shows the project's data tree in a browser, with a filter combo box and collapse and auto-expand
 * buttons above it and a quick-information box below, in a vertical split. When a node is selected
 * by mouse or key release, it becomes the interaction object, the quick info is refreshed, and the
 * data, plot and model views are asked to show what relates to it. Right-click menus are built by
 * dispatching on the node's type, and Delete and F2 reuse those menus by clicking the item whose
 * text matches. Until setCreated is called, calls that depend on the browser are ignored; state is
 * saved to and restored from a property stream.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.help.CSH;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.cleanup.CleanUpPopupMenu;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.ComponentBorderedPanel;
import se.telsatia.map.common.swing.PinCheckBox;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.components.tree.AbstractComponentNode;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.DataTreeShortcut;
import se.telsatia.map.datasetcontainer.OriginalData;
import se.telsatia.map.datasetcontainer.database.EditableTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelContainerWindow;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.statistic.AbstractStatistic;

@SuppressWarnings("serial")
public class DataMonitor extends CleanUpPanel
{
	/**
	 * Class locally used to handle the filter combobox.
	 */
	class ComboBoxListener implements ItemListener
	{
		/**
		 * Called when something in the combo box has been selected.
		 * 
		 * @param e
		 *            the source event.
		 */
		public void itemStateChanged(ItemEvent e)
		{
			// Changing the choice fires a deselect event and then a select event, so reacting only
			// to SELECTED applies each filter change exactly once.
			if(e.getStateChange() == ItemEvent.SELECTED)
			{
				// Maps the combo box position to the filter byte handed to the browser; position
				// 0, listed first in filterNames as "All", passes -1.
				switch (comboBoxFilter.getSelectedIndex())
				{
					case 0 :
						dataBrowser.setFilter((byte) -1);
						break;
					case 1 :
						dataBrowser.setFilter((byte) 9);
						break;
					case 2 :
						dataBrowser.setFilter((byte) 10);
						break;
					case 3 :
						dataBrowser.setFilter((byte) 4);
						break;
					case 4 :
						dataBrowser.setFilter((byte) 5);
						break;
				}
			}
		}
	}

	/**
	 * Predefined filter names.
	 */
	public final static String filterNames[] =
	{ "All", "DataSet", "Models" };

	/**
	 * Cleared by cleanUpChild, which is why nodeSelected checks it for null before asking it for
	 * the other views.
	 */
	private Project_GUI project = null;

	/**
	 * The menu is shown at p, relative to c, only if at least one item was added, so a node that
	 * contributes nothing opens no empty popup.
	 */
	public static void showPopup(Component c, Project_GUI project, DataTreeInterface treeNode, Point p)
	{
		CleanUpPopupMenu pm = DataMonitor.createPopupMenu(project, treeNode, p);
		if (pm.getComponentCount() > 0)
			pm.show(c, p.x, p.y);
	}

	/**
	 * A shortcut is first replaced by its target, so the menu acts on the real node rather than on
	 * the shortcut.
	 */
	private static CleanUpPopupMenu createPopupMenu(Project_GUI project, DataTreeInterface treeNode, Point p)
	{
		CleanUpPopupMenu popupTree = new CleanUpPopupMenu("popupmenu");
		// Enable node specific popup's.
		if (treeNode instanceof DataTreeShortcut)
			treeNode = ((DataTreeShortcut) treeNode).getShortcut();
		
		// Only the first matching type adds its items, so a node that is both, say, an
		// OriginalData and a DataSet gets only the OriginalData entries; reordering these checks
		// changes menus.
		if(treeNode instanceof OriginalData)
		{
			((OriginalData)treeNode).addToPopupMenu(project, popupTree);
		}
		else if(treeNode instanceof AbstractDataMatrix)
		{
			((AbstractDataMatrix)treeNode).addToPopupMenu(project, popupTree);
		}
		else if (treeNode instanceof EditableTreeInterface)
		{
			((EditableTreeInterface) treeNode).addToPopupMenu(project, popupTree);
		}
		else if(treeNode instanceof DataSet)
		{
			((DataSet)treeNode).addToPopupMenu(project, popupTree);
		}
		else if (treeNode instanceof AbstractModel)
		{
			((AbstractModel) treeNode).addToPopupMenu(project, popupTree);
		}
		else if (treeNode instanceof AbstractPrediction)
		{
			((AbstractPrediction) treeNode).addToPopupMenu(project, popupTree);
		}
		else if(treeNode instanceof AbstractStatistic)
		{
			((AbstractStatistic)treeNode).addToPopupMenu(project, popupTree);
		}
		else if(treeNode instanceof AbstractDataSource)
		{
			((AbstractDataSource)treeNode).addToPopupMenu(project, popupTree);
		}
		// Runs for every node after any type-specific items; p is null when the menu is built for
		// a keyboard shortcut.
		treeNode.addToPopup(project, treeNode, p, popupTree, false);
		return popupTree;
	}

	private final JComboBox comboBoxFilter = new JComboBox();

	private final JFlatToggleButton syncronizeButton = new JFlatToggleButton(20, 20, false);

	private final JFlatButton collapseButton = new JFlatButton(20, 20, false);

	private DataBrowser dataBrowser = null;

	private final JLabel nodeTitle = new JLabel();

	private final JLabel nodeInfo = new JLabel();

	/**
	 * Guards ReloadDataTree, SelectDataTree and UpdateDataTree until setCreated; cleanUpChild sets
	 * it back to false.
	 */
	private boolean created = false;

	/**
	 * The node last selected in the browser; setNodeInfo shows it instead of its argument while
	 * the browser lacks focus.
	 */
	private DataTreeInterface interactionObject = null;

	/**
	 * When checked, setNodeInfo keeps showing currentInfo whatever node is passed in.
	 */
	private final PinCheckBox quickInfoLocked = new PinCheckBox("Quick Information");

	/**
	 * What should be presented in the quick info box.
	 */
	private DataTreeInterface currentInfo = null;

	/**
	 * One GridBag row holding the "Show:" label, the filter box and the two buttons.
	 */
	private final JPanel topPanel = new JPanel(new GridBagLayout());

	/**
	 * Created on the first addBottomPanel call only, so the south area stays empty until something
	 * is added.
	 */
	private JPanel bottomPanel = null;

	/**
	 * Constructs a DataMonitor, restoring its state from the stream if one is given.
	 *
	 * @param project
	 *            the project whose data tree is shown.
	 * @param parent
	 *            the stream to read saved state from, or null.
	 */
	public DataMonitor(Project_GUI project, RandomInputStream parent)
	{
		// The name and BorderLayout go to CleanUpPanel; the split pane is later added to the
		// centre.
		super("DataMonitor", new BorderLayout());
		// Register CSH.
		CSH.setHelpIDString(this, "evinceQuickinfo");

		this.project = project;
		DataTreeInterface dataTree = null;
		// Reads the same keys Save writes (cNode, cInfo, qiLocked), so the two must be changed
		// together.
		if (parent != null)
		{
			try
			{
				MapProperty pNode = parent.readProperties("DataMonitor");
				if (pNode != null)
				{
					dataTree = (pNode.resolveNodeFromName(parent, "cNode"));
					currentInfo = pNode.resolveNodeFromName(parent, "cInfo");
					// With no saved quick-info node, the quick info starts on the restored browser
					// node.
					if (currentInfo == null)
						currentInfo = dataTree;
					if (pNode.hasProperty("qiLocked"))
						quickInfoLocked.setSelected(pNode.getLVBoolean());
				}
			}
			catch (IOException e)
			{
				// A read failure is logged and shown, but construction continues with the default,
				// empty state.
				ErrorHandler.logAndShowEvinceErrorDialogForException(e);
			}
		}

		// The restored node may be null, in which case the browser starts with no current node.
		dataBrowser = new DataBrowser(project.getRootNode(), dataTree, true);
		dataBrowser.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (dataBrowser.getRowForLocation(e.getX(), e.getY()) != -1)
				{
					if (e.getClickCount() == 2)
					{
					}
				}
			}
		});
		
		dataBrowser.setShowsRootHandles(true);
		dataBrowser.putClientProperty("JTree.lineStyle", "Angled");

		quickInfoLocked.setToolTipText("Lock on current node");

		// These work only if the node's popup menu has an item whose text is exactly "Delete" or
		// "Rename".
		addKeyActionFromPopupMenu(project, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Delete");
		addKeyActionFromPopupMenu(project, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "Rename");

		// Must run after dataBrowser exists, because jbInit attaches listeners to it and places it
		// in the layout.
		jbInit();
	}

	/**
	 * Adds an JPanel to the bottom of this DataMonitor.
	 *
	 * @param panel
	 *            the JPanel to add.
	 */
	public void addBottomPanel(JPanel panel)
	{
		// Later panels share the same container and are placed by JPanel's default flow layout.
		if (bottomPanel == null)
		{
			bottomPanel = new JPanel();
			add(bottomPanel, BorderLayout.SOUTH);
		}
		bottomPanel.add(panel);
	}

	/**
	 * Apply an action on the specified node.
	 *
	 * @param action
	 *            select, expand or collapse
	 * @param node
	 *            the node to apply the action on.
	 */
	public void apply(String action, DataTreeInterface node) throws Exception
	{
		BrowserElement tE = null;
		// Selecting the node first (a no-op until created) lets the browser's selected element
		// become the target of expand or collapse; without a node, the whole tree is changed.
		// action must not be null.
		if (node != null)
		{
			SelectDataTree(node);
			AbstractComponentNode browserNode = dataBrowser.getSelectedNode();
			if (browserNode instanceof BrowserElement)
				tE = (BrowserElement) browserNode;
		}

		if (action.equalsIgnoreCase("select"))
			;
		else if (action.equalsIgnoreCase("expand") || action.equalsIgnoreCase("collapse"))
		{
			boolean expand = action.equalsIgnoreCase("expand");
			if (tE != null)
				tE.change(dataBrowser, null, expand, false);
			else
				dataBrowser.changeTree(expand, false);
		}
	}

	public DataTreeInterface getSelectedTreeNode()
	{
		return dataBrowser.getCurrentNode();
	}

	/**
	 * Passing null makes the browser and the quick info refresh without a specific node.
	 */
	public void PurgeSignal()
	{
		UpdateDataTree(null);
	}

	/**
	 * Register a keystroke in this panel's action map that will call a specific action.
	 */
	public void registerKeyAction(KeyStroke keyStroke, Action action)
	{
		// WHEN_IN_FOCUSED_WINDOW fires the key whenever the window is focused, not only when this
		// panel is.
		InputMap im = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke shortcutKey = keyStroke;
		// The action key comes from the map's current size; for example, with two earlier bindings
		// the new one is named "Input_2".
		String shortcutName = "Input_" + im.size();

		im.put(shortcutKey, shortcutName);
		getActionMap().put(shortcutName, action);
	}

	public void ReloadDataTree(DataTreeInterface dataTree)
	{
		if (created)
		{
			dataBrowser.ReloadDataTree(dataTree);
		}
	}

	/**
	 * Writes the browser's current node, the quick-info node and the lock state under the keys the
	 * constructor reads.
	 */
	public void Save(RandomOutputStream os) throws IOException
	{
		os.beginProperty("DataMonitor");
		os.writePropertyNode("cNode", dataBrowser.getCurrentNode());
		// In case we are locked! ie currentInfo != browserInfo.
		os.writePropertyNode("cInfo", currentInfo);
		os.writePropertyBoolean("qiLocked", quickInfoLocked.isSelected());
		os.endProperty();
	}

	public void SelectDataTree(DataTreeInterface dataTree)
	{
		if (created)
			dataBrowser.SelectDataTree(dataTree);

	}

	/**
	 * Enables the guarded update methods here and in the browser; call it once the project is
	 * ready.
	 */
	public void setCreated()
	{
		created = true;
		dataBrowser.setCreated();
	}

	/**
	 * The index selects a combo box entry, and ComboBoxListener then applies the filter if the
	 * selection changed.
	 */
	public void setFilter(int filter)
	{
		comboBoxFilter.setSelectedIndex(filter);
	}

	public void setInteractionObject(DataTreeInterface object)
	{
		interactionObject = object;
		// The null check allows calls after cleanUpChild has released the browser.
		if(dataBrowser != null)
			dataBrowser.setInteractionObject(object);
	}
	
	public void UpdateDataTree(DataTreeInterface dataTree)
	{
		if (created)
		{
			dataBrowser.UpdateDataTree(dataTree);
			// After the browser updates, the quick info is refreshed from whatever node the
			// browser now considers current.
			setNodeInfo(dataBrowser.getCurrentNode());
		}
	}

	/**
	 * Clearing created first turns the guarded methods into no-ops before the browser is cleaned
	 * and dropped.
	 */
	protected void cleanUpChild()
	{
		project = null;
		created = false;

		if (dataBrowser != null)
		{
			dataBrowser.cleanUp();
			dataBrowser = null;
		}

		interactionObject = null;
	}

	private void addKeyActionFromPopupMenu(final Project_GUI project, KeyStroke keyStroke, final String puName)
	{
		registerKeyAction(keyStroke, new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Reads the selection when the key is pressed, builds a fresh menu without a
				// point, and clicks the first enabled top-level menu item whose text equals
				// puName; items inside submenus are not searched.
				Object obj = dataBrowser.getSelectedNode();
				if (obj instanceof BrowserElement)
				{
					BrowserElement browserNode = (BrowserElement) obj;
					DataTreeInterface treeInterface = browserNode.getDataTreeInterface();
					CleanUpPopupMenu pm = DataMonitor.createPopupMenu(project, treeInterface, null);
					if (pm != null)
					{
						for (int i = 0; i < pm.getComponentCount(); i++)
						{
							if (pm.getComponent(i) instanceof JMenuItem)
							{
								JMenuItem mi = (JMenuItem) pm.getComponent(i);
								if (mi.isEnabled() && mi.getText().equals(puName))
								{
									mi.doClick();
									break;
								}
							}
						}
						// The temporary menu is cleaned up whether or not a matching item was
						// found.
						pm.cleanUp();
					}
				}
			}
		});
	}

	/**
	 * Initialise Component.
	 */
	private void jbInit()
	{
		comboBoxFilter.setPreferredSize(new Dimension(120, 20));
		comboBoxFilter.addItemListener(new ComboBoxListener());

		// Icons are resolved relative to Main_GUI's package.
		syncronizeButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/syncronize.png")));
		syncronizeButton.setToolTipText("Automatically expand selection");
		// The toggle state is forwarded on each click, so the browser's auto-scroll always matches
		// the button.
		syncronizeButton.addActionListener(e -> dataBrowser.setAutoScrollToSelection(syncronizeButton.isSelected()));

		collapseButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/collapse.gif")));
		collapseButton.setToolTipText("Collapse tree");
		collapseButton.addActionListener(e -> dataBrowser.collapseTree());

		// Acting on key release lets arrow-key navigation update the quick info and the related
		// views.
		dataBrowser.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent keyEvent)
			{
				nodeSelected();
			}
		});
		dataBrowser.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// Both press and release are checked, because platforms differ on which of them is
				// the popup trigger.
				this.showPopupMenu(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				// The selection is processed before the popup check, so the menu acts on the
				// updated state.
				nodeSelected();
				this.showPopupMenu(e);
			}

			private void showPopupMenu(MouseEvent e)
			{
				// Show the popup
				if (e.isPopupTrigger())
				{
					Point p = e.getPoint();
					// Picks the closest row, so a right-click beside a row still selects it before
					// its menu is shown.
					TreePath tp = dataBrowser.getClosestPathForLocation(p.x, p.y);
					dataBrowser.setSelectionPath(tp);
					// Get the node from the TreePath and
					// show the popup for its user object.
					DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) tp.getLastPathComponent();
					if (dmtn != null)
					{
						showPopup(dataBrowser, project, (DataTreeInterface) dmtn.getUserObject(), p);
					}
				}
			}
		});
		dataBrowser.setFont(new Font("Dialog", Font.PLAIN, 10));
		JPanel top = new JPanel(new BorderLayout());
		nodeTitle.setFont(new Font("Dialog", Font.BOLD, 11));
		nodeInfo.setFont(new Font("Dialog", Font.PLAIN, 10));
		JScrollPane scrollPaneTree = new JScrollPane();
		top.add(topPanel, BorderLayout.NORTH);
		top.add(scrollPaneTree, BorderLayout.CENTER);

		JPanel treePanel = new JPanel(new BorderLayout());
		treePanel.setBackground(Color.WHITE);
		treePanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		treePanel.add(dataBrowser, BorderLayout.CENTER);
		// The white panel behind the tree fills the scroll viewport; the browser sits in its
		// centre.
		scrollPaneTree.setViewportView(treePanel);

		// Insert component to container top panel.
		topPanel.add(new JLabel("Show:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
		// Only the combo box has weight and horizontal fill, so it takes the spare width while the
		// buttons keep their 20 by 20 size.
		topPanel.add(comboBoxFilter, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0));
		topPanel.add(collapseButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
		topPanel.add(syncronizeButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 0, 0));

		JPanel infoPanel = new ComponentBorderedPanel(new GridBagLayout(), quickInfoLocked);
		infoPanel.setBackground(Color.white);
		nodeTitle.setOpaque(true);
		nodeTitle.setBackground(Color.white);
		nodeInfo.setOpaque(true);
		nodeInfo.setBackground(Color.white);
		infoPanel.add(nodeTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		infoPanel.add(nodeInfo, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBackground(Color.white);
		// A zero preferred width with a height of 150 sets the starting height of the quick-info
		// area.
		scrollPane.setPreferredSize(new Dimension(0, 150));
		scrollPane.setViewportView(infoPanel);

		// The listener is already registered, so adding the first entry, which JComboBox selects
		// automatically, fires SELECTED and sets the filter to -1 at startup.
		for (String filterName : filterNames)
			comboBoxFilter.addItem(filterName);

		JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		sp.setDividerSize(2);
		sp.add(top);
		sp.add(scrollPane);
		// The tree half receives three quarters of any extra height.
		sp.setResizeWeight(0.75);

		add(sp, BorderLayout.CENTER);

	}

	private void nodeSelected()
	{
		// Any selection that is not a BrowserElement clears the interaction object before the
		// quick info is updated.
		Object obj = dataBrowser.getSelectedNode();
		if (obj instanceof BrowserElement)
			setInteractionObject(((BrowserElement) obj).getDataTreeInterface());
		else
			setInteractionObject(null);
		nodeSelected((DefaultMutableTreeNode) obj);
	}

	/**
	 * Updates the quick info and then the related views; a null node leaves everything unchanged.
	 */
	private void nodeSelected(DefaultMutableTreeNode node)
	{
		if (node == null)
			return;

		Object userObj = node.getUserObject();
		if (userObj instanceof DataTreeInterface)
			setNodeInfo((DataTreeInterface) userObj);
		else
			setNodeInfo(null);

		// With no project, or no model or data view, only the quick info is updated.
		Model_GUI model_gui = project == null ? null : project.getModel_GUI();
		Data_GUI data_gui = project == null ? null : project.getData_GUI();
		Plot_GUI plot_gui = project == null? null : project.getPlot_GUI();
		if (model_gui == null || data_gui == null)
			return;

		// Model selection is cleared first, so a model is selected again only if the new node is a
		// model.
		model_gui.selectModel(null);

		// If the selected element is a data tree node, show what is related to it.
		if (userObj instanceof DataTreeInterface)
		{
			DataTreeInterface selectedNode = (DataTreeInterface) userObj;

			// Select data monitor.
			data_gui.showOnlyRelatedTo(selectedNode);
			// Select plot monitor
			plot_gui.showOnlyRelatedTo(selectedNode);
			// If the data view shows a table for a different data set than the selected node's
			// ancestor, that data set's window is brought forward. For example, picking a node
			// under data set B while A's table is open makes B current in the browser, while the
			// quick info still shows the picked node.
			AbstractWindow currentWindow = data_gui.getCurrentWindow();
			if (currentWindow instanceof DataSetTable && currentWindow.getAbstractInit() != null)
			{
				DataSet amgw = (DataSet)DataTreeManager.getAncestorNull(currentWindow.getAbstractInit().getDataTreeInterface(), DataSet.class);
				DataSet selected = (DataSet)DataTreeManager.getAncestorNull(selectedNode, DataSet.class);
				if(amgw != null && selected != null && !amgw.equals(selected))
				{
					if(data_gui.selectWindow(selected))
					{
						dataBrowser.setCurrentNode(selected);
						setNodeInfo(selectedNode);
					}
				}
			}

			// Select model monitor
			if (selectedNode instanceof AbstractModel)
				model_gui.selectModel((AbstractModel) selectedNode);
		}
	}

	private void setNodeInfo(DataTreeInterface treeNode)
	{
		// If the browser doesn't have focus we would like to avoid to change the shown
		// quickInfo. This since it would result in a weird behaviour when selecting errors in the log
		// for example.
		// This situation should only occur when the interactionObject is a DataTreeInterface
		// If the DataTreeInterface is a model container we quite frequent end up in a situation
		// where dataBrowser != null && dataBrowser.hasFocus() = false...
		if(interactionObject != null)
		{
			// An interaction object that has been cleaned up is dropped; otherwise it overrides
			// the argument while the browser lacks focus, except for model container windows.
			if(interactionObject.isCleaned())
				setInteractionObject(null);
			else if(!dataBrowser.hasFocus() && !(interactionObject instanceof AbstractModelContainerWindow))
				treeNode = interactionObject;
		}			
		// Check if we have selected quick info lock.
		if(quickInfoLocked.isSelected())
			treeNode = currentInfo;
		else
			currentInfo = treeNode;
		
		// After the lock step, treeNode is either the locked currentInfo or the new node, which
		// has also become currentInfo.
		if (treeNode == null)
		{
			nodeTitle.setText("");
			nodeTitle.setIcon(null);
			nodeInfo.setText("");
		}
		else if (treeNode.isCleaned())
		{
			nodeTitle.setText("PURGED!");
			nodeInfo.setText("Should not occur, please contact support@mapsoftware.example");
		}
		else
		{
			// Title and information text are replaced only when they differ from what is already
			// shown.
			String titleLabel = nodeTitle.getText();
			String tree = treeNode.toString();
			if (!titleLabel.equals(tree))
				nodeTitle.setText(tree);
			nodeTitle.setIcon(treeNode.getIcon((byte) 0));

			// The information text comes from the node itself, and the label is set only if its
			// current text is non-null and different.
			String information = treeNode.getInformation();
			String infoLabel = nodeInfo.getText();
			if ((infoLabel != null) && !infoLabel.equals(information))
				nodeInfo.setText(information);
		}
	}
}
