/*
 * Base for history entries that are both data-tree nodes and Swing undoable edits. Each entry
 * records who made the change, when, how long it took and an optional script. Its done/undone flag
 * changes only through undo and redo, which HistoryManager drives through its UndoManager. That
 * flag picks the popup label and the grey rendering in the history table. Entries persist through
 * a property header, so the keys read in the stream constructor must match those written by
 * SavePropertyLocal.
 */
package se.telsatia.map.history;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeMemoryClass;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;

public abstract class AbstractHistoryNode extends DataTreeMemoryClass
                                          implements HistoryInterface,UndoableEdit{

	protected static final String UndoName = "Undo";
	protected static final String RedoName = "Redo";

	/**
	 * True while the action is applied: undo clears it and redo sets it, so it decides which of
	 * canUndo and canRedo can hold.
	 */
	private boolean hasBeenDone;
	/**
	 * Cleared by die and set again only when a saved header is read, so a dead node refuses both
	 * undo and redo.
	 */
	private boolean alive;
	protected long duration;
	private final long timestamp;
	private final String username;
	private String script;

	public AbstractHistoryNode(String name){
		super(name);
		hasBeenDone = true;
		alive = true;
		timestamp = System.currentTimeMillis();
		username = IniManager.getUsername();
	}

	/**
	 * Reads back the same keys SavePropertyLocal writes; renaming a key on one side loses that
	 * value on load.
	 */
	public AbstractHistoryNode(RandomInputStream in,MapProperty header) throws IOException{
		super(in,header);
		hasBeenDone = header.getPropertyBoolean("hbd");
		alive = header.getPropertyBoolean("alive");
		duration = header.getPropertyLong("dur");
		timestamp = header.getPropertyLong("ts");
		username = header.getPropertyStringUTF("un");
		script = header.getPropertyStringUTF("sc");
	}

	@Override
	public boolean addEdit(UndoableEdit edit){
		// Returning false here and in replaceEdit keeps every node a separate entry in the
		// UndoManager, never merged into the previous edit.
		return false;
	}

	@Override
	public boolean addToPopup(Project_GUI project_GUI,DataTreeInterface data,Point p,final JPopupMenu popup,boolean FromMenu){
		// A done node offers to undo back to itself, and an undone one offers to redo forward to
		// itself.
		CMenuItem item = new CMenuItem((hasBeenDone?UndoName:RedoName)+" to this action",true){
			public void actionPerformed(ActionEvent evt){
				setHistoryNode();
			}
		};
		popup.add(item);
		return true;
	}

	@Override
	public boolean canRedo(){
		return (alive && !hasBeenDone);
	}

	@Override
	public boolean canUndo(){
		return (alive && hasBeenDone);
	}

	@Override
	public void die(){
		alive = false;
	}

	@Override
	public String getDescription(){
		return name;
	}

	@Override
	public long getDuration(){
		return duration;
	}

	@Override
	public List getHistory(){
		return null;
	}

	@Override
	public String getPresentationName(){
		// Always empty, so both presentation-name methods take the else branch and return only the
		// UIManager undo or redo text.
		return "";
	}

	@Override
	public String getRedoPresentationName(){
		String presentationName = getPresentationName();
		if(!"".equals(presentationName)){
			presentationName = UIManager.getString("AbstractUndoableEdit.redoText")
			                    + " " + presentationName;
		}else{
			presentationName = UIManager.getString("AbstractUndoableEdit.redoText");
		}
		return presentationName;
	}

	public String getScript(){
		return script;
	}

	public long getTimestamp(){
		return timestamp;
	}

	@Override
	public String getToolTipText(){
		return toString();
	}

	@Override
	public String getUndoPresentationName(){
		String presentationName = getPresentationName();
		if(!"".equals(presentationName)){
			presentationName = UIManager.getString("AbstractUndoableEdit.undoText")
			                   + " " + presentationName;
		}else{
			presentationName = UIManager.getString("AbstractUndoableEdit.undoText");
		}
		return presentationName;
	}

	public String getUsername(){
		return username;
	}

	public boolean hasBeenDone(){
		return hasBeenDone;
	}

	@Override
	public boolean isSignificant(){
		// Every node counts as significant, so each UndoManager undo or redo step stops at exactly
		// one node.
		return true;
	}

	@Override
	public void redo() throws CannotRedoException{
		if(!canRedo()){
			throw new CannotRedoException();
		}
		hasBeenDone = true;
	}

	@Override
	public boolean replaceEdit(UndoableEdit edit){
		return false;
	}

	public void SavePropertyLocal(RandomOutputStream stream) throws IOException{
		stream.writePropertyBoolean("hbd",hasBeenDone);
		stream.writePropertyBoolean("alive",alive);
		stream.writePropertyLong("dur",duration);
		stream.writePropertyLong("ts",timestamp);
		stream.writePropertyStringUTF("un",username);
		stream.writePropertyStringUTF("sc",script);
	}

	public void setHistoryNode(){
		// The tree parent is cast to HistoryManager, so the node must sit under one or have no
		// parent; with no parent nothing happens.
		var historyManager = (HistoryManager)getTreeParent();
		if(historyManager != null){
			historyManager.setHistoryNode(this);
		}
	}

	@Override
	public String toString(){
		DataTreeInterface tp;
		var infoString = "";
		// Shows the owner of the history manager, two levels up, or an empty string when either
		// link is null; this text is also the tooltip.
		var historyManager = (HistoryManager)getTreeParent();
		if(historyManager != null){
			tp = historyManager.getTreeParent();
			if(tp != null){
				infoString += tp.toString();
			}
		}
		return infoString;
	}

	@Override
	public void undo() throws CannotUndoException{
		if(!canUndo()){
			throw new CannotUndoException();
		}
		// Only the flag changes; the check above makes a second undo, or an undo after die, throw.
		hasBeenDone = false;
	}

}
