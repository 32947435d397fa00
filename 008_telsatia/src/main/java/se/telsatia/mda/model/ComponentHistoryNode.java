/*
 * Records a change in a model's number of components as an entry in its undo history, where a
 * negative count removes components and a positive one adds them. Adding the entry to a
 * HistoryManager through setTreeParent makes the change once. Undo then applies the negated count
 * and redo applies the count again. Only the count is saved. The model is looked up lazily as the
 * tree parent of the history the entry sits in. Each change runs the model's changeComponent
 * inside a ProgressManagerImpl that is invoked at once.
 */
package se.telsatia.mda.model;

import java.io.IOException;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.history.AbstractHistoryNode;
import se.telsatia.map.history.HistoryManager;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.mda.InitClass;

/**
 * History entry that adds or removes components of a model. The change is made when the entry is
 * posted to the model's history; undo reverses it and redo makes it again. Without a model given,
 * the model is the owner of the history the entry is posted to.
 */
public class ComponentHistoryNode extends AbstractHistoryNode implements DataTreeExtLibInterface {

    private AbstractModel model;
    private int change;
    /**
     * Stops setTreeParent from repeating the change when the parent is set again. Entries read
     * from a session start as true, so attaching them makes no change.
     */
    private boolean applied;

    public ComponentHistoryNode(AbstractModel model, int change) {
        // The label comes from the sign and size of the count: -2 gives "Removed 2 components", 1
        // gives "Added 1 component", and 0 gives "Added 0 components".
        super((change < 0 ? "Removed " : "Added ") + Math.abs(change) + (Math.abs(change) == 1 ? " component" : " components"));
        this.model = model;
        this.change = change;
        applied = false;
    }

    public ComponentHistoryNode(RandomInputStream in, MapProperty header) throws IOException {
        super(in, header);
        change = header.getPropertyInt("change");
        applied = true;
    }

    @Override
    public ExtClassLoader.LicenseLibrary getLibrary() {
        return ExtClassLoader.LicenseLibrary.MDA;
    }

    @Override
    public byte getNodeType() {
        return 5;
    }

    @Override
    public byte getTreeType() {
        return InitClass.COMPONENTHISTORY;
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        changeComponent(change);
    }

    @Override
    public void SavePropertyLocal(RandomOutputStream out) throws IOException {
        super.SavePropertyLocal(out);
        out.writePropertyInt("change", change);
    }

    /**
     * Posting the entry to a history sets its parent; the first time, the change is made.
     */
    @Override
    public void setTreeParent(DataTreeInterface parent) {
        super.setTreeParent(parent);
        // Only a HistoryManager parent triggers the change; any other parent, null included,
        // leaves applied false.
        if (!applied && parent instanceof HistoryManager) {
            applied = true;
            changeComponent(change);
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        // The negated count reverses the change: an entry for -2 adds two components back.
        changeComponent(-change);
    }

    @Override
    protected void ClearDataLocal() throws IOException {
    }

    @Override
    protected void LoadDataLocal(RandomInputStream in) throws IOException {
    }

    @Override
    protected void SaveDataLocal(RandomOutputStream out) throws IOException {
    }

    private AbstractModel getModel() {
        if (model == null) {
            DataTreeInterface history = getTreeParent();
            // The model is taken as the parent of the parent history and kept after the first
            // lookup. If the history is not under an AbstractModel, it stays null and every change
            // is skipped.
            if (history != null && history.getTreeParent() instanceof AbstractModel) {
                model = (AbstractModel) history.getTreeParent();
            }
        }
        return model;
    }

    private void changeComponent(final int diff) {
        final AbstractModel target = getModel();
        // A zero count, or no model, leaves the model untouched and starts no progress work.
        if (target == null || diff == 0) {
            return;
        }
        new ProgressManagerImpl() {
            @Override
            public Object doWork() {
                target.changeComponent(this, diff);
                return null;
            }
        }.invokeNow();
    }
}
