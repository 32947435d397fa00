/*
 * Graph layout pane inside a project window; most of its actions delegate to a single
 * GraphManager. The constructor registers this pane with the project and then runs jbInit. jbInit
 * creates the ProjectProperties dialog and the GraphManager, passes the manager to the project's
 * data tree manager, and places its toolbar and view. Save writes the manager's properties inside
 * a Graph_GUI property block, and the loading constructor reads the same block back. cleanUpChild
 * releases both helpers and sets them to null.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Vector;

import javax.help.CSH;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.scrollabledesktop.BaseInternalFrame;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.graphcollection.GraphManager;

/**
 * The Graph_GUI handles layout for all graph objects.
 *
 */
public class Graph_GUI extends AbstractMainGUI {
    /**
     * Returned by getSettingsPanel; it holds only treeScrollPane.
     */
    private final JPanel settingsPanel = new JPanel(new BorderLayout());
    /**
     * Created in jbInit and set to null by cleanUpChild. Delegating methods such as updateGraph,
     * Save and getToolbars need it to be non-null.
     */
    private GraphManager baseGraphManager;
    private ProjectProperties projectProperties;
    private final JScrollPane treeScrollPane = new JScrollPane();

    /**
     * Registers this pane with the project before jbInit builds the UI. A failure in jbInit is
     * only reported, which can leave the helper fields null.
     */
    public Graph_GUI(Project_GUI project_GUI, CMenu menu) {
        super(project_GUI, "Graph Gui", menu);
        project_GUI.setGraph_GUI(this);

        try {
            jbInit();
        } catch (Exception e) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
        }
        CSH.setHelpIDString(this, "evinceGraphLayout");
    }

    /**
     * For loading
     * @param raFile
     * @param project_GUI
     * @param menu
     * @throws IOException
     */
    public Graph_GUI(RandomInputStream raFile, Project_GUI project_GUI, CMenu menu) throws IOException {
        // Builds the full UI first, so baseGraphManager exists before it reads the Graph_GUI block
        // that Save wrote.
        this(project_GUI, menu);
        MapProperty prop = raFile.readProperties("Graph_GUI");
        baseGraphManager.LoadProperties(raFile, prop);
    }

    @Override
    public JPopupMenu createPopupMenu(Point p, Object source, boolean addSMILabel) {
        JPopupMenu pop = new JPopupMenu();
        pop.add(new AbstractAction("Project Properties") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the ProjectProperties dialog that jbInit created for this project.
                projectProperties.showModal();
            }
        });
        pop.add(new AbstractAction("Build model tree") {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateGraph();
            }
        });

        return pop;
    }

    @Override
    public void DataTreeSelected(DataTreeInterface newDataTree) {

    }

    @Override
    public String getGUI_Name() {
        return "Graph";
    }

    public ProjectProperties getProjectProperties() {
        return projectProperties;
    }

    @Override
    public JComponent getSettingsPanel() {
        return this.settingsPanel;
    }

    @Override
    public void getToolbars(Vector<JToolBar> v) {
        // Adds exactly one toolbar, the graph manager's own.
        v.addElement(baseGraphManager.getToolbar());
    }

    /**
     * Called when ever the purge all button is pressed.
     */
    public void PurgeSignal() {
        baseGraphManager.PurgeSignal();
    }

    @Override
    public void Save(RandomOutputStream raFile) throws java.io.IOException {
        // The block label must match the one read by the loading constructor, and the manager's
        // properties are written inside the block.
        raFile.beginProperty("Graph_GUI");
        baseGraphManager.SaveProperties(raFile);
        raFile.endProperty();
    }

    @Override
    public void selectedFrameUpdated(BaseInternalFrame e) {
    }

    /**
     * Marks the graph manager as created
     */
    public void setCreated() {
        baseGraphManager.setCreated();
    }

    /**
     * This method will create a graph tree according to current model tree
     */
    public void updateGraph() {
        baseGraphManager.updateGraph();
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        if (projectProperties != null) {
            projectProperties.cleanUp();
            projectProperties = null;
        }
        if (baseGraphManager != null) {
            baseGraphManager.cleanUp();
            baseGraphManager = null;
        }
        baseGraphManager = null;
    }

    private void jbInit() throws Exception {
        // Anchors the icon to the east of its cell with a 6-pixel left and 12-pixel right inset.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 0, 12), 0, 0);
		ImageIcon img = new ImageIcon(Main_GUI.class.getResource("gif/graph_layout_button.png"));
		JLabel l = new JLabel(img);
		northTitle.addComponent(l, c);
		// A right press on the title bar opens the same menu as createPopupMenu, placed at the
		// click coordinates.
		northTitle.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (SwingUtilities.isRightMouseButton(evt)) {
					createPopupMenu(null, null, false).show(Graph_GUI.this, evt.getX(), evt.getY());
				}
			}
		});

		projectProperties = new ProjectProperties(project_GUI);

		baseGraphManager = new GraphManager(project_GUI, false);
		// Hands the manager to the data tree manager so that both work on the same graph.
		project_GUI.getDataTreeManager().setGraphManager(baseGraphManager);

		// add toolbars and project settingList
		JToolBar t = baseGraphManager.getToolbar();
		northTitle.addToolbar(t, 1);

		JPanel graphLayoutSettingPanel = new JPanel(new BorderLayout());
		graphLayoutSettingPanel.setMinimumSize(new Dimension(0, 100));
		graphLayoutSettingPanel.setPreferredSize(new Dimension(0, 100));

		// The graph manager component fills the centre of the pane.
		centerPanel.add(baseGraphManager, BorderLayout.CENTER);

		settingsPanel.add(treeScrollPane, BorderLayout.CENTER);
		graphLayoutSettingPanel.add(new JScrollPane(), BorderLayout.CENTER);
		// Adds window menu entries for this pane together with the graph toolbar.
		setWindowMenu(menu, t);
	}
}
