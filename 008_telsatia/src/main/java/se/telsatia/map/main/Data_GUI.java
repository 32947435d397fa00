package se.telsatia.map.main;

import java.awt.Color;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Vector;

import javax.help.CSH;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.border.Border;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.wizard.WizardInfoInterface;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.data.quicktable.QuickTableInfo;
import se.telsatia.map.data.sparsetable.SparseTableInfo;
import se.telsatia.map.data.tablegenerator.TableGeneratorWizard;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.SparseMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowInfo;
import se.telsatia.map.main.window.AbstractWindow_GUI;

/**
 * The Data GUI is the class that handles the table windows. The tables are
 * stored in the windows container and the handling of them are done through the
 * wizard. Inherits from AbstractWindow_GUI
 */
public class Data_GUI extends AbstractWindow_GUI {
    /**
     * The empty border is one pixel wide on each side, the same as the line border's default
     * thickness, so switching between them does not shift the desktop contents.
     */
    private final Border normalBorder = BorderFactory.createEmptyBorder(1,
            1, 1, 1);
    private final Border dragBorder = BorderFactory.createLineBorder(
            Color.green);

    /**
     * Constructor, sets up GUI and sets the auto mode
     *
     * @param project_GUI Project_GUI
     * @param menu        CMenu
     */
    public Data_GUI(Project_GUI project_GUI, CMenu menu) {
        super(project_GUI, "Data_GUI", menu);
        jbInit();
        // Only a newly created GUI sets auto mode 2; the constructor that reads from a stream
        // leaves it to the superclass.
        setAutoMode((byte) 2);
    }

    /**
     * Constructor, read the processed data from file
     *
     * @param inputFile   RandomInputStream
     * @param project_GUI Project_GUI
     * @param fpm         ProgressManager
     * @param menu        CMenu
     * @throws IOException Exception thrown when there is an I/O error
     */
    public Data_GUI(RandomInputStream inputFile, Project_GUI project_GUI,
            ProgressManager fpm, CMenu menu) throws IOException {
        // The superclass constructor reads the stream before jbInit runs, so project_GUI and the
        // desktop are already set when jbInit uses them.
        super(inputFile, project_GUI, fpm, menu, "Data_GUI");
        jbInit();
    }

    /**
     * function createWindowContainer returns a Datacontainer with all table
     * windows
     *
     * @return DataContainer Created data container including all table windows
     *         added to this gui
     */
    @Override
    public DataContainer createWindowContainer() {
        return new DataContainer("Tables", (byte) 4);
    }

    /**
     * function createWindowFromWizard
     *
     * @param object   DataTreeInterface The object to create a window from
     * @param wizard   WizardInfoInterface The wizard info to use, or null to
     *                 run the wizard
     * @return AbstractWindow The created window
     */
    @Override
    public AbstractWindow createWindowFromWizard(DataTreeInterface object,
            WizardInfoInterface wizard) {
        // A data set already shown in a table is not opened twice: its existing frame is selected
        // and null is returned, so callers must accept null without treating it as failure.
        if (object instanceof DataSet) {
            DataSetTable dct = getTableForDataSet((DataSet) object);
            if (dct != null) {
                dct.getAssociatedFrame().selectFrameAndAssociatedButtons();
                return null;
            }
        } else if (object instanceof Case) {
            // A case is replaced by its original matrix before the wizard is built, so the wizard
            // never receives the case itself.
            object = ((Case) object).getOriginalMatrix();
        }
        TableGeneratorWizard tableGeneratorWizard = new TableGeneratorWizard(
                this, object);
        AbstractWindow window = null;

        // A non-null wizard info skips the interactive wizard and builds the window straight from
        // it; with null the wizard is shown and a window is only built when executeWizard returns
        // 1.
        if (wizard != null || tableGeneratorWizard.executeWizard() == 1) {
            window = tableGeneratorWizard.createWindow(this,
                    (AbstractWindowInfo) wizard);

            if (window != null) {
                addWindow(window, false);
                project_GUI.updateDataTree(null);
            }
        }

        // Runs on every path, including a cancelled wizard or a null window, so the wizard is
        // always cleaned up before returning.
        tableGeneratorWizard.cleanUp();
        return window;
    }

    /**
     * Function DataDropped
     *
     * @param object DataTreeInterface A node that shall be dropped in the table
     * @param mode   int code for the type of drop mode, e.g. drag or drop
     */
    @Override
    public void dataDropped(DataTreeInterface object, int mode) {
        if (object instanceof AbstractTable) {
            // The table is loaded into memory before it is added as a window.
            DataTreeManager.LoadIntoMemory(getProject_GUI(),
                    (AbstractTable) object, true);
            addWindow((AbstractTable) object, true);
        } else {
            QuickTableInfo wizard = null;
            // Drop mode 2 passes a null info, which makes createWindowFromWizard show the wizard;
            // every other mode builds a quick table with no dialog.
            if (mode != 2) {
                // Without table info the table wizard is shown
                wizard = new QuickTableInfo();
            }
            createWindowFromWizard(object, wizard);
        }
        // Resets the drag highlight set in dragEnter, since a completed drop does not go through
        // dragExit here.
        getDesktop().setBorder(normalBorder);
    }

    /**
     * function datatreeSelected method, not used, using currentwindow instead
     *
     * @param dti DataTreeInterface Data tree to be selected
     */
    @Override
    public void DataTreeSelected(DataTreeInterface dti) {
    }

    /**
     * Function which tells what happens when the mouse moves over the gui
     *
     * @param dtde DropTargetDragEvent
     */
    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        // The green border marks the table area as a drop target while a drag is over it; dragExit
        // and dataDropped both restore the empty border.
        getDesktop().setBorder(dragBorder);
    }

    /**
     * Function which tells what happens when the mouse leaves the gui
     *
     * @param dte DropTargetEvent
     */
    @Override
    public void dragExit(DropTargetEvent dte) {
        getDesktop().setBorder(normalBorder);
    }

    /**
     * function getAreaName get name of the area
     *
     * @return String Text with name of the area
     */
    @Override
    public String getAreaName() {
        return "Table area";
    }

    /**
     * function getGUI_Name returns the name of the GUI
     *
     * @return String name of the GUI
     */
    @Override
    public String getGUI_Name() {
        return "Data";
    }

    /**
     * Function getTableForDataSet returns the dataSetTable associated with that
     * dataSet
     *
     * @param dataSet The dataSet associated with the DataSetTable
     * @return DataSetTable returnd table or null
     */
    public DataSetTable getTableForDataSet(DataSet dataSet) {
        DataContainer container = getWindowContainer();
        int tables = container.getTreeNodeCount();
        Object object;
        // Linear search through the container's nodes, comparing data sets by identity rather than
        // equality; null is returned when no table matches.
        for (int i = 0; i < tables; i++) {
            object = container.getTreeNodeAt(i);
            if (object instanceof DataSetTable
                    && ((DataSetTable) object).getDataSet() == dataSet) {
                return (DataSetTable) object;
            }
        }
        return null;
    }

    /**
     * Function getTableMenu
     *
     * @param object DataTreeInterface object to get menu for
     * @return CMenu menu for that object
     */
    public CMenu getTableMenu(DataTreeInterface object) {
        CMenu tableMenu = new CMenu("New Table", false);
        tableMenu.setIcon(AbstractTable.tableIcon);

        Vector elements = new Vector();
        TableGeneratorWizard.addExternTables(elements, object);
        // No generators for the object gives a single disabled item instead of an empty menu.
        if (elements.isEmpty()) {
            JMenuItem menuItem = new JMenuItem("Matrix Contains No Data");
            menuItem.setEnabled(false);
            tableMenu.add(menuItem);
            return tableMenu;
        } else if (elements.size() > 1) {
            tableMenu.add(new CMenuItem(object, "Wizard") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The data object is read back from the menu item rather than taken from the
                    // enclosing parameter.
                    DataTreeInterface dti = (DataTreeInterface) ((CMenuItem) e
                            .getSource()).getObject();
                    createWindowFromWizard(dti, null);
                }
            });
            tableMenu.addSeparator();
        }

        for (int i = 0; i < elements.size(); i++) {
            // Each item holds the generator info as its first object and the data object as its
            // second; the action below reads them in that order.
            tableMenu.add(new CMenuItem(elements.elementAt(i), object) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CMenuItem item = (CMenuItem) e.getSource();
                    WizardInfoInterface wizard = (WizardInfoInterface) item
                            .getObject();
                    DataTreeInterface dti = (DataTreeInterface) item
                            .getObject2();

                    createWindowFromWizard(dti, wizard);
                }
            });
        }

        return tableMenu;
    }

    /**
     * function getTitle
     *
     * @param window AbstractWindow
     * @return String
     */
    @Override
    public String getTitle(AbstractWindow window) {
        if (window == null) {
            return "Table - [No Table]";
        }

        return "Table - [" + window.getGUI_Name() + "]";
    }

    /**
     * function getWindowIcon get icon for table
     *
     * @return ImageIcon table icon
     */
    @Override
    public ImageIcon getWindowIcon() {
        return AbstractTable.tableIcon;
    }

    /**
     * function guiSelected method to tell the Guis that they have been selected
     */
    @Override
    public void guiSelected() {
        AbstractWindow window = getCurrentWindow();
        // Only tables are reported as selected; any other current window, or none, clears the
        // project selection.
        if (window instanceof AbstractTable) {
            project_GUI.setSelectedWindow(window);
        } else {
            project_GUI.setSelectedWindow(null);
        }
    }

    /**
     * function newSparseMatrix Create a new sparse matrix
     *
     * @param name String
     */
    public void newSparseMatrix(String name) {
        SparseMatrix matrix = new SparseMatrix(name);
        SparseTableInfo generator = new SparseTableInfo();
        // The window is added without the flag that dataDropped passes as true.
        addWindow(generator.createWindow(this, generator.getInit(matrix)),
                false);
    }

    /**
     * Selects the selected dataset table if available and returns true. If the
     * window does not exist false is returned
     *
     * @param dataSet The dataSet to find window for
     * @return boolean true The window exists
     */
    public boolean selectWindow(DataSet dataSet) {
        DataSetTable dataSetTable = getTableForDataSet(dataSet);

        // Called even when no table was found, so selectWindow also receives null.
        selectWindow(dataSetTable);
        return dataSetTable != null;
    }

    /**
     * supportVersion()
     *
     * @param version long
     * @return boolean
     */
    @Override
    public boolean supportVersion(long version) {
        // Every saved version is accepted.
        return true;
    }

    /**
     * Function jbInit Initialize the GUI
     */
    private void jbInit() {
        getDesktop().setBorder(normalBorder);

        // Tag the class as the help class for evinceTable
        CSH.setHelpIDString(this, "evinceTable");

        // Registers this instance with the project so the project can reach the table area.
        project_GUI.setData_GUI(this);

        JFlatButton newTable = new JFlatButton();
        newTable.setToolTipText("Start Table Wizard");
        newTable.setIcon(AbstractPaint.createIcon(9));
        newTable.addActionListener((ActionEvent e) -> {
            // Null for both arguments makes the toolbar button start the interactive wizard with
            // no source object.
            createWindowFromWizard(null, null);
        });
        menu.add(newTable.createMenuItem(null));

        // Same text that getTitle returns when no window is current.
        northTitle.setText("Table - [No Table]");
        windowToolbar.add(newTable);
    }
}
