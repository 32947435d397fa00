/*
 * Base state for workflow data items: a data tree node, a filter root, flags, a layer, script info
 * and the item's wizard panels. Items are built either from a stream via MapProperty or from a
 * node. SaveProperty writes the same three keys the stream constructor reads ("pidT", "pifR",
 * "layer"), so a saved item reads back with the same node, filter root and layer. Equality and
 * isRelatedTo both go by the node, and cleanUpChild drops every reference and cleans the panels.
 */
package se.telsatia.map.common.wizard;

import java.io.IOException;
import java.util.Vector;

import javax.swing.JPanel;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.main.script.AbstractScriptInfo;

/**
 * This is the base class for all data classes included in the workflow tool.
 *
 */
public abstract class AbstractInit extends CleanUpClass {
    public static final byte ROW_PRIMARY_TYPE = 1;
    public static final byte COLUMN_PRIMARY_TYPE = 2;
    /**
     * May be null; a null node makes isRelatedTo return true for any argument.
     */
    protected DataTreeInterface dataTreeInterface;
    /**
     * Set to the node's tree parent by the node constructor and the setter, or read directly from
     * the stream.
     */
    public DataTreeInterface filterRoot;
    public byte interactionFlag = 1;
    public byte propagationFlag = 1;
    /**
     * Raw Vector of panels; getWizardAt casts each entry to JPanel, and cleanUpChild cleans the
     * entries that are CleanUpPanel.
     */
    public Vector wizard;
    public int layer = 0;
    public AbstractScriptInfo scriptInfo = null;
    public boolean relatedToAll = false;

    /**
     * Reads the keys in the same order SaveProperty writes them; layer keeps its default of 0 when
     * the key is absent.
     */
    public AbstractInit(RandomInputStream in, MapProperty property) throws IOException {
        super("AbstractInit");
        this.dataTreeInterface = property.resolveNodeFromName(in, "pidT");
        this.filterRoot = property.resolveNodeFromName(in, "pifR");
        if (property.hasProperty("layer"))
            this.layer = property.getLVInt();
    }

    /**
     * A null node leaves both the node and filterRoot null.
     */
    public AbstractInit(String text, DataTreeInterface anItem) {
        super(text);
        this.dataTreeInterface = anItem;
        if (anItem != null)
            filterRoot = anItem.getTreeParent();
    }

    public abstract AbstractInit cloneCurrent();

    /**
     * Each CleanUpPanel is cleaned before the vector is emptied; other entries are only dropped.
     */
    protected void cleanUpChild() {
        if (this.dataTreeInterface != null) {
            this.dataTreeInterface = null;
        }
        this.filterRoot = null;

        if (this.wizard != null) {
            for (int i = 0; i < this.wizard.size(); i++) {
                if (this.wizard.elementAt(i) instanceof CleanUpPanel)
                    ((CleanUpPanel) this.wizard.elementAt(i)).cleanUp();
            }
            this.wizard.removeAllElements();
            this.wizard = null;
        }
        this.scriptInfo = null;
    }

    /**
     * Copies only the node, interactionFlag and filterRoot; propagationFlag, layer, wizard,
     * scriptInfo and relatedToAll keep the target's values.
     */
    public void copyInitTo(AbstractInit aInit) {
        aInit.dataTreeInterface = this.dataTreeInterface;
        aInit.interactionFlag = this.interactionFlag;
        aInit.filterRoot = this.filterRoot;
    }

    /**
     * Two items on equal nodes are equal even if their layers or flags differ; when the argument's
     * node is null, the superclass comparison decides.
     */
    public boolean equals(Object aObject) {
        if (aObject instanceof AbstractInit) {
            AbstractInit init = (AbstractInit) aObject;
            if (init.dataTreeInterface != null) {
                return init.dataTreeInterface.equals(this.dataTreeInterface);
            } else {
                return super.equals(aObject);
            }
        }
        return false;
    }

    public DataTreeInterface getAncestor() {
        return DataTreeManager.getAncestor(this.dataTreeInterface);
    }

    public DataTreeInterface getDataTreeInterface() {
        return this.dataTreeInterface;
    }

    public int getInteractiveTag() {
        return 0;
    }

    public JPanel getWizardAt(int nr) {
        if (this.wizard != null && nr >= 0 && nr < this.getWizardSize()) {
            return (JPanel) this.wizard.elementAt(nr);
        }
        return null;
    }

    /**
     * Matches the exact runtime class, so subclasses of aClass are not returned.
     */
    public JPanel getWizardByClass(Class aClass) {
        int size = this.getWizardSize();
        for (int i = 0; i < size; i++) {
            JPanel curPanel = this.getWizardAt(i);
            if (curPanel.getClass() == aClass) {
                return curPanel;
            }
        }
        return null;
    }

    public int getWizardSize() {
        if (this.wizard != null) {
            return this.wizard.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns true for a null argument, a null own node or either side marked relatedToAll.
     * Otherwise only a DataTreeClass node is asked, and any other node type yields false.
     */
    public boolean isRelatedTo(AbstractInit aInit) {
        if (aInit == null)
            return true;

        if (dataTreeInterface == null) {
            return true;
        }

        if (this.relatedToAll || aInit.relatedToAll) {
            return true;
        }

        return (dataTreeInterface instanceof DataTreeClass) ?
            ((DataTreeClass) dataTreeInterface).isRelatedTo(aInit.dataTreeInterface) : false;
    }

    public void SaveProperty(RandomOutputStream out) throws IOException {
        out.writePropertyNode("pidT", this.dataTreeInterface);
        out.writePropertyNode("pifR", this.filterRoot);
        // Layer is always written, even at 0, so reading back takes the getLVInt path.
        out.writePropertyInt("layer", this.layer);
    }

    /**
     * Unlike the constructor, a null node here keeps the previous filterRoot.
     */
    public void setDataTreeInterface(DataTreeInterface anItem) {
        this.dataTreeInterface = anItem;
        if (anItem != null)
            filterRoot = anItem.getTreeParent();
    }
}
