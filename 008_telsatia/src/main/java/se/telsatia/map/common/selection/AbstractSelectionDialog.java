package se.telsatia.map.common.selection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.ClassSelectionPage;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.model.AbstractModel;

/**
 * This is the superclass for all selection dialogs. Extend this and add your
 * own desired tabs if you want your own selection tab in any AbstractWindow.
 */
public class AbstractSelectionDialog extends CleanUpDialog {

    /** Constants for how a selection is combined with the existing selection. */
    public static final int REPLACE = 0, MERGE = 1, INTERSECT = 2;

    private final JButton buttonMerge = new JButton("Merge");
    private final JButton buttonIntersect = new JButton("Intersect");
    private CommonSelection commonSelection;

    private ClassSelectionPage classSelection;

    /** Tabbed Panes for the selection */
    private final JTabbedPane selectionTabs = new JTabbedPane();

    public AbstractSelectionDialog(AbstractWindow parentWindow) {
        // parentWindow appears in the title before the null check further down, so a null window
        // shows up in the title as "null".
        super(IniManager.getMainFrame(), "Selection Dialog - " + parentWindow, false);

        // CommonSelection is created before jbInit because jbInit adds it to the WEST of the
        // layout.
        commonSelection = new CommonSelection(parentWindow);

        // Init dialog
        jbInit();

        if (parentWindow != null && parentWindow.getAbstractInit() != null) {
            DataSet data = getDataSet(parentWindow);
            if (data != null) {
                // The Categories tab is added only when the window's data can be traced back to a
                // DataSet.
                addTab("Categories", classSelection = new ClassSelectionPage(parentWindow, data));
            }
        }
    }

    /**
     * The selection dialog can alter the selection by adding something to the
     * popup of the (parent)window using this method. The call is forwarded to
     * the common selection component.
     * 
     * @param p
     *            the point for the click producing the popup.
     * @param popup
     *            The popup menu of the parent window.
     * @return the result from the common selection component.
     */
    public boolean addToWindowPopup(Point p, JPopupMenu popup) {
        return commonSelection.addToWindowPopup(p, popup);
    }

    /**
     * Forwards interactions to the active panel.
     * 
     * @param interaction
     */
    public void doInteraction(InteractionInterface interaction) {
        // Every tab must be an AbstractSelectionPage, or this cast throws ClassCastException.
        AbstractSelectionPage panel = (AbstractSelectionPage) selectionTabs.getSelectedComponent();
        if (panel != null) {
            panel.doInteraction(interaction);
        }
    }

    /**
     * @return the selection type of the common selection component.
     */
    public byte getSelectionType() {
        return commonSelection.getSelectionType();
    }

    /**
     * This method adds the selection toolbar to the given vector.
     * 
     * @param v
     */
    public void getToolbars(Vector<JToolBar> v) {
        v.addElement(commonSelection.getSelectionToolBar());
    }

    /**
     * Initializes all selection pages for the given window and makes the
     * dialog visible.
     * 
     * @param parentWindow
     */
    public void showModal(AbstractWindow parentWindow) {
        // Pages are re-initialised every time the dialog is shown, so they reflect the current
        // state of the window.
        int tabCount = selectionTabs.getComponentCount();
        for (int i = 0; i < tabCount; i++) {
            ((AbstractSelectionPage) selectionTabs.getComponentAt(i)).initPage(parentWindow);
        }
        super.setVisible(true);
    }

    /**
     * This method adds the new selection panel to the selection dialog.
     * 
     * @param title
     * @param panel
     */
    protected void addTab(String title, Component panel) {
        selectionTabs.addTab(title, panel);
    }

    @Override
    protected void cleanUpChild() {
        if (commonSelection != null) {
            commonSelection.cleanUp();
            commonSelection = null;
        }

        if (classSelection != null) {
            classSelection.cleanUp();
            classSelection = null;
        }
    }

    /**
     * This method returns the DataSet belonging to this window by analyzing its
     * AbstractInit.
     * 
     * @param parentWindow
     * @return the DataSet, or null if none was found.
     */
    protected DataSet getDataSet(AbstractWindow parentWindow) {
        DataTreeInterface dti = parentWindow.getAbstractInit().getDataTreeInterface();
        // A FoldMatrix is resolved through the matrix it references, not through its own parent
        // chain.
        if (dti instanceof FoldMatrix foldMatrix) {
            return getDataSet(foldMatrix.getReferencedMatrix());
        } else {
            return getDataSet(dti);
        }
    }

    /**
     * This method finds a DataSet to a DataTreeInterface.
     * 
     * @param dti
     * @return the DataSet, or null if none was found.
     */
    protected DataSet getDataSet(DataTreeInterface dti) {
        // A Case resolves to its original DataSet, which takes priority over walking up its tree
        // parents.
        if (dti instanceof Case) {
            return ((Case) dti).getOriginalDataSet();
        }
        if (dti instanceof DataSet) {
            return (DataSet) dti;
        }
        // This is the end of the recursion: a parent chain with no Case or DataSet returns null.
        if (dti == null) {
            return null;
        }
        return getDataSet(dti.getTreeParent());
    }

    /**
     * This method returns the model belonging to this window by analyzing its
     * AbstractInit.
     * 
     * @param parentWindow
     * @return the model, or null if none was found.
     */
    protected AbstractModel getModel(AbstractWindow parentWindow) {
        DataTreeInterface dti = parentWindow.getAbstractInit().getDataTreeInterface();

        if (dti != null) {
            return (AbstractModel) DataTreeManager.getAncestor(dti, AbstractModel.class);
        }

        return null;
    }

    /**
     * Do the selection described by selectionType for the active SelectionPage.
     * 
     * @param e
     */
    private void doSelect(ActionEvent e) {
        AbstractSelectionPage panel = (AbstractSelectionPage) selectionTabs.getSelectedComponent();
        if (panel != null) {
            int selectionType = REPLACE;
            // Select and any other source default to REPLACE. Merge and Intersect are recognised
            // by comparing the source button with the fields.
            if (e.getSource() == buttonMerge) {
                selectionType = MERGE;
            } else if (e.getSource() == buttonIntersect) {
                selectionType = INTERSECT;
            }
            panel.doSelection(selectionType);
        }
    }

    /**
     * Initiates the dialog.
     */
    private void jbInit() {
        // The dialog is non-modal, so staying always on top keeps it visible while the user works
        // in the parent window.
        this.setAlwaysOnTop(true);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(selectionTabs, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton buttonSelect = new JButton("Select");
        buttonSelect.setPreferredSize(new Dimension(95, 27));
        buttonSelect.setMnemonic('R');
        buttonSelect.addActionListener(e -> doSelect(e));
        buttonMerge.setPreferredSize(new Dimension(95, 27));
        buttonMerge.setMnemonic('M');
        buttonMerge.addActionListener(e -> doSelect(e));
        buttonIntersect.setPreferredSize(new Dimension(95, 27));
        buttonIntersect.setMnemonic('I');
        buttonIntersect.addActionListener(e -> doSelect(e));

        JButton buttonClose = new JButton("Close");
        buttonClose.setPreferredSize(new Dimension(79, 27));
        buttonClose.setMnemonic('C');
        buttonClose.addActionListener(e -> dispose());

        JButton buttonHelp = new JButton("Help");
        buttonHelp.setPreferredSize(new Dimension(79, 27));
        buttonHelp.setMnemonic('H');
        buttonHelp.addActionListener(e -> Main_GUI.showHelp(e));

        // The Help button is created but never added to buttonPanel, so it does not appear.
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(commonSelection, BorderLayout.WEST);
        buttonPanel.add(buttonSelect, null);
        buttonPanel.add(buttonMerge, null);
        buttonPanel.add(buttonIntersect, null);
        buttonPanel.add(buttonClose, null);
        buttonSelect.requestFocus();
    }
}
