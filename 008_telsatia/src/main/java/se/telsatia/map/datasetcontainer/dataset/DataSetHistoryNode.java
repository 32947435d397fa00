/*
 * Records one step in a history as a data set being included or excluded, with a label built from
 * that choice. It reports fixed node and tree type codes and passes redo, undo and property saving
 * straight to the base history node; it keeps no local data of its own to load, save or clear.
 */
package se.telsatia.map.datasetcontainer.dataset;

import java.io.IOException;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.history.AbstractHistoryNode;

public class DataSetHistoryNode extends AbstractHistoryNode
{

    /**
     * Set only by the first constructor; nodes built from a stream or from plain text leave it
     * false.
     */
    boolean include;
    
    public DataSetHistoryNode(int obs, int[] retframes, boolean include)
    {
        // The label depends only on the flag, so include true gives "DataSet included" and false
        // gives "DataSet excluded".
        super("DataSet " + (include ? "included" : "excluded"));
        this.include = include;
    }

    public DataSetHistoryNode(RandomInputStream io, MapProperty property) throws IOException
    {
        super(io, property);
    }

    public DataSetHistoryNode(String text)
    {
        super(text);
    }

    //<editor-fold defaultstate="collapsed" desc="AbstractDataTree">
    @Override
    public byte getNodeType()
    {
        return 12;
    }

    @Override
    public byte getTreeType()
    {
        return 1;
    }

    @Override
    public void redo() throws CannotRedoException
    {
        super.redo();
    }

    @Override
    public void SavePropertyLocal(RandomOutputStream io) throws IOException
    {
        super.SavePropertyLocal(io);
    }
    
    @Override
    public void undo() throws CannotUndoException
    {
        super.undo();
    }

    /**
     * The node stores nothing beyond what the base class handles, so loading, saving and clearing
     * local data are empty.
     */
    @Override
    protected void LoadDataLocal(RandomInputStream io) throws IOException
    {
    }

    @Override
    protected void SaveDataLocal(RandomOutputStream io) throws IOException
    {
    }

    @Override
    protected void ClearDataLocal() throws IOException
    {
    }
    //</editor-fold>

}
