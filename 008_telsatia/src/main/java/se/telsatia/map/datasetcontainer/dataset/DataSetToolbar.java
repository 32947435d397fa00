/*
 * Offers create, clone, delete and rename actions on one current data set, plus undo and redo
 * buttons. setDataSet moves the tree listener registration to the new data set and enables the
 * four data set buttons only while one is set. A property change on the data set runs setDataSet
 * again with the same data set to refresh the buttons. setCreated supplies the project used when
 * creating, cloning and purging, and cleanUpChild drops both references and unregisters the
 * listener.
 */
package se.telsatia.map.datasetcontainer.dataset;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public class DataSetToolbar extends CleanUpToolBar implements GlobalMessageInterface, DataTreeListener
{

    //<editor-fold defaultstate="collapsed" desc="Private variables">
    private final JFlatButton newButton = new JFlatButton();

    private final JFlatButton cloneButton = new JFlatButton();

    private final JFlatButton deleteButton = new JFlatButton();

    private final JFlatButton renameButton = new JFlatButton();

    private final JFlatButton undoButton = new JFlatButton();

    private final JFlatButton redoButton = new JFlatButton();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Private variables">
    private Project_GUI project;

    private DataSet dataSet;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructor">
    public DataSetToolbar()
    {
        newButton.setToolTipText("Create new dataset");
        newButton.setIcon(new ImageIcon(
                Main_GUI.class.getResource("icons/common/newFile.png")));
        // createNewDataSet uses dataSet to reach its case, so this button is enabled only while
        // a data set is set.
        newButton.setEnabled(false);
        newButton.addActionListener(e -> {
            createNewDataSet();
        });

        cloneButton.setToolTipText("Clone DataSet");
        cloneButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/clone.png")));
        // The new, clone, delete and rename buttons are disabled when there is no data set.
        cloneButton.setEnabled(false);
        cloneButton.addActionListener(e -> {
            dataSet.cloneAndShowDataSet(project);
        });
        
        deleteButton.setToolTipText("Delete DataSet");
        deleteButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/delete.png")));
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(e -> {
            // OK returns 0; cancel or closing the dialog gives another value and nothing is
            // deleted.
            int result = JOptionPane.showConfirmDialog(IniManager.getMainFrame(), "Really delete this data set?", "Really delete?", JOptionPane.OK_CANCEL_OPTION);
            if (result != 0) {
                return;
            }
            // The local keeps the project reachable for purgeSignal whatever the data set's
            // cleanUp does to the field.
            Project_GUI project1 = project;
            dataSet.cleanUp();
            project1.purgeSignal();
        });

        renameButton.setToolTipText("Rename DataSet");
        renameButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/rename.png")));
        renameButton.setEnabled(false);
        renameButton.addActionListener(e -> {
            String name = dataSet.toString();
            // A null answer means the dialog was cancelled and the name is kept; any other string,
            // even an empty one, is passed to setName.
            String newName = JOptionPane.showInputDialog(IniManager.getMainFrame(), "Enter the new name for " + name, name);
            if (newName != null) {
                dataSet.setName(newName);
            }
        });

        undoButton.setToolTipText("Undo");
        undoButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/undo.png")));
        undoButton.setSelected(true);
        // Undo has an empty listener and stays disabled; nothing in this class enables it or redo.
        undoButton.addActionListener(e -> {
        });
        undoButton.setEnabled(false);

        redoButton.setToolTipText("Redo");
        redoButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/redo.png")));
        redoButton.setSelected(true);
        // Redo shares undo's listener, taken as the first listener on the undo button, so it must
        // come after undo's listener is added.
        redoButton.addActionListener(undoButton.getActionListeners()[0]);
        redoButton.setEnabled(false);
        
        setBorder(null);
        setFloatable(false);
        // Order on the bar: separator, undo and redo, separator, then the four data set buttons.
        addSeparator();
        
        add(undoButton);
        add(redoButton);
        addSeparator();
        add(newButton);
        add(cloneButton);
        add(deleteButton);
        add(renameButton);
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="DataTreeListener">
    @Override
    public void eventFinished(DataTreeEvent event)
    {

    }

    @Override
    public void nodeReplaced(DataTreeEvent event)
    {
    }

    @Override
    public void propertyChanged(DataTreeEvent event)
    {
        // Runs setDataSet with the current data set so the button states follow it.
        setDataSet(dataSet);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="General">
    public void setCreated(Project_GUI p_GUI)
    {
        project = p_GUI;
    }

    public void setDataSet(DataSet tree)
    {
        // The listener is removed from the old data set only when switching to a different one; a
        // null argument removes it and disables the buttons.
        if (dataSet != null && dataSet != tree) {
            dataSet.removeDataTreeChangeListener(this);
        }
        this.dataSet = tree;
        if (dataSet == null) {
            newButton.setEnabled(false);
            cloneButton.setEnabled(false);
            deleteButton.setEnabled(false);
            renameButton.setEnabled(false);
        } else {
            dataSet.addDataTreeChangeListener(this);
            newButton.setEnabled(true);
            cloneButton.setEnabled(true);
            deleteButton.setEnabled(true);
            renameButton.setEnabled(true);
        }
    }

    @Override
    protected void cleanUpChild()
    {
        // Clears the project and data set and unregisters from the data set, so the toolbar holds
        // no references after clean up.
        project = null;
        if (dataSet != null) {
            dataSet.removeDataTreeChangeListener(this);
        }
        dataSet = null;
    }

    //</editor-fold>

    private void createNewDataSet()
    {
        // The new data set comes from the current data set's case, which is why the new button
        // needs a data set; a null result means nothing was created and nothing is registered with
        // the project.
        DataSet curDataSet = dataSet.getCase().createDataSet(null, true);
        if (curDataSet != null) {
            curDataSet.setCreated(project, false);
        }
    }
}
