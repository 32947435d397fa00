/*
 * Builds a "Connection" submenu for one model and carries out its actions: enabling or disabling
 * the model, linking a model to a chosen class of another model, clearing that link, splitting
 * PLS-DA models into a hierarchy, and adding an external model. A link is made in two steps:
 * connectModelToClass asks the user for a class from the parent's variable array, then
 * connectToParentModel stores the parent and class name on the child, enables both models and
 * updates the data tree history. External models are loaded by getModelFromFile inside a
 * ProgressManagerImpl run started with invokeNow, and any exception there is logged and shown in
 * an error dialog.
 */
package se.telsatia.mda.model;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CCheckBoxMenuItem;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.datasetcontainer.transform.category.CategoryHierarchy;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.ModelManager;

/**
 * Helper class with static methods for manipulating model connections
 */
public class ModelConnection {

    public static void addToPopupMenu(Project_GUI gui, JPopupMenu parentMenu, AbstractModel model) {
            CMenu connectionMenu = new CMenu("Connection", true);
            parentMenu.add(connectionMenu);

            // The label and check state reflect the model's state when the menu is built; the
            // listener then sets enabled to match the new check state.
            CCheckBoxMenuItem enableItem = new CCheckBoxMenuItem(model.isEnabled() ? "Disable" : "Enable", true);
            enableItem.setSelected(model.isEnabled());
            enableItem.addItemListener(e -> model.setEnabled(e.getStateChange() == ItemEvent.SELECTED));
            connectionMenu.add(enableItem);

            connectionMenu.addSeparator();

            // option for connecting to internal models:
            CMenuItem internal_connect_Item = new CMenuItem("Connect to internal model class", true);
            internal_connect_Item.addActionListener(e -> {
                List dataObjects = new ArrayList();
                // Offers every model collected under the same root. The chosen model becomes the
                // parent, and the menu's model becomes the child linked to one of its classes.
                ModelManager.collectModels(model.getRoot(), dataObjects);
                Object internalModel = JOptionPane.showInputDialog(IniManager.getMainFrame(),
                        "Select internal model to connect to:", "Select model", JOptionPane.QUESTION_MESSAGE, null,
                        dataObjects.toArray(), null);
                // Cancelling the dialog returns null, which leaves the links unchanged.
                if (internalModel != null) {
                    AbstractModel connectToInternalModel = (AbstractModel) internalModel;
                    connectModelToClass(IniManager.getMainFrame(), connectToInternalModel, model);
                }
            });
            connectionMenu.add(internal_connect_Item);

            // option for connecting to external model:
            CMenuItem external_connect_Item = new CMenuItem("Connect to external model class", true);
            external_connect_Item.addActionListener(e -> {
                jopensaveDialog modeldialog = ImportHelper.createModelDialog("Choose calibration model", null, true);
                modeldialog.setMultiSelectionEnabled(false);
                if (modeldialog.openshow()) {
                    // The file is loaded in doWork. The menu's model is the parent here, and the
                    // loaded model becomes the child.
                    final ProgressManager manager = new ProgressManagerImpl() {
                        @Override
                        public Object doWork() {
                            try {
                                File file = modeldialog.getSelectedFile();
                                AbstractModel loadedModel = getModelFromFile(this, file);
                                if (loadedModel != null) {
                                    connectModelToClass(this.getWindow(), model, loadedModel);
                                }
                            } catch (Exception e1) {
                                ErrorHandler.logAndShowEvinceErrorDialogForException(e1);
                            }
                            return null;
                        }
                    };
                    // Stores the dialog's directory as a work directory before the load starts, so
                    // it is kept even if loading fails.
                    IniManager.setWorkDir((byte) 5, modeldialog.getCurrentDirectory());
                    manager.invokeNow();
                }
            });
            connectionMenu.add(external_connect_Item);

            CMenuItem clearConnectionItem = new CMenuItem("Clear connection", true);
            clearConnectionItem.addActionListener(e -> {
                // Clearing both the parent model and the class name removes the link. The history
                // is updated and the project is marked as changed.
                model.setReplaceModel(null);
                model.setReplaceClassName(null);
                model.getDataTreeManager().updateHistory();
                model.setProjectChanged();
            });
            connectionMenu.add(clearConnectionItem);

            connectionMenu.addSeparator();

            // The hierarchy option is offered only when the model name is exactly "PLS-DA".
            if (model.getModelName().equals("PLS-DA")) {
                CMenuItem hierarchyItem = new CMenuItem("Split model into hierarchy", true);
                hierarchyItem.addActionListener(e -> CategoryHierarchy.createHierarchy(gui, model));
                connectionMenu.add(hierarchyItem);
                connectionMenu.addSeparator();
            }
            CMenuItem addModelItem = new CMenuItem("Add external model", true);
            addModelItem.addActionListener(e -> {
                jopensaveDialog modeldialog = ImportHelper.createModelDialog("Choose calibration model", null, true);
                modeldialog.setMultiSelectionEnabled(false);
                if (modeldialog.openshow()) {
                    // Follows the same load-and-connect steps as the external connect item: the
                    // selected file's model becomes a child of this menu's model.
                    final ProgressManager manager = new ProgressManagerImpl() {
                        @Override
                        public Object doWork() {
                            try {
                                File file = modeldialog.getSelectedFile();
                                AbstractModel loadedModel = getModelFromFile(this, file);
                                if (loadedModel != null) {
                                    connectModelToClass(this.getWindow(), model, loadedModel);
                                }
                            } catch (Exception e1) {
                                ErrorHandler.logAndShowEvinceErrorDialogForException(e1);
                            }
                            return null;
                        }
                    };
                    IniManager.setWorkDir((byte) 5, modeldialog.getCurrentDirectory());
                    manager.invokeNow();
                }
            });
            connectionMenu.add(addModelItem);
    }

    /**
     * Enables both models as part of linking, so a model disabled from the menu becomes active
     * again once connected.
     */
    public static void connectToParentModel(AbstractModel parentModel, AbstractModel model, String className) {
        model.setReplaceModel(parentModel);
        model.setReplaceClassName(className);
        model.setEnabled(true);
        parentModel.setEnabled(true);
        model.getDataTreeManager().updateHistory();
    }

    public static void connectModelToClass(Window window, AbstractModel parentModel, AbstractModel childModel) {
        String[] variable = parentModel.getVariableArray();
        // With a null variable array no dialog is shown and no link is made; cancelling the dialog
        // also leaves everything as it was.
        if (variable != null) {
            Object choice = JOptionPane.showInputDialog(window,
                    "Select class:", "Select class (" + parentModel + ")", JOptionPane.QUESTION_MESSAGE, null,
                    variable, null);
            if (choice != null) {
                connectToParentModel(parentModel, childModel, String.valueOf(choice));
            }
        }
    }

    private static AbstractModel getModelFromFile(ProgressManager progressmanager, File file) {
        AbstractModel model = null;
        // For a project file the user picks one of its models, and cancelling returns null. Any
        // other file is loaded straight into the project by ModelManager.
        if (LoadHelper.isProjectFile(file.getName())) {
            // project file: let the user pick one of the models it contains
            List models = new ArrayList();
            ModelManager.collectModels(progressmanager, file, models);
            Object[] objects = models.toArray();
            model = (AbstractModel) JOptionPane.showInputDialog(progressmanager.getWindow(),
                    "Select model from list", "Select model in project", JOptionPane.INFORMATION_MESSAGE, null,
                    objects, null);
            if (model == null) {
                return null;
            }
        } else {
            model = ModelManager.loadModelIntoProject(progressmanager, file);
        }
        return model;
    }
}
