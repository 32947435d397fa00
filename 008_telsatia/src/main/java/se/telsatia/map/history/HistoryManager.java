/*
 * Keeps the history entries of one data-tree owner as an UndoManager edit list and exposes them as
 * tree children through DataTreeInterface. New entries go through postEdit, which parents them to
 * this manager and posts them via an UndoableEditSupport. That support's listener feeds
 * UndoManager.addEdit, and postEdit then asks the data tree manager to refresh history views.
 * Jumping to an entry undoes or redoes every edit between the current position and that entry. The
 * manager holds a unique ID from its DataTreeManager, obtained once a manager or parent becomes
 * known and released on cleanUp.
 */
package se.telsatia.map.history;

import java.awt.Point;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.main.Project_GUI;

public class HistoryManager extends UndoManager implements DataTreeInterface{

	protected UndoableEditSupport undoSupport;

	/**
	 * Unique ID from the DataTreeManager; null until registered, and reset to null when the
	 * manager changes.
	 */
	private Integer historyID;
	private DataTreeInterface nodeParent;
	private DataTreeManager dataTreeManager;
	/**
	 * Stays -1 until SaveProperty records the index it was saved under.
	 */
	private int saveIndex;
	private boolean hascleanup;
	
	public HistoryManager(){
		saveIndex = -1;
		hascleanup = false;
		init();
	}

	public HistoryManager(RandomInputStream is,MapProperty prop) throws IOException{
		saveIndex = -1;
		hascleanup = false;
		// Registers under the ID read from the stream, so the manager keeps the identity it was
		// saved with.
		historyID = is.getDataTreeManager().addUniqueID(is.getCT().id,this);
		init();
	}

	@Override
	public void addDataTreeChangeListener(DataTreeListener listener){}

	@Override
	public void addShortcut(DataTreeInterface data){
		addTreeNode(data);
	}

	@Override
	public boolean addToPopup(Project_GUI project_GUI,DataTreeInterface data,Point p,JPopupMenu popup,boolean FromMenu){
		return false;
	}

	@Override
	public void addTreeNode(DataTreeInterface data){
		// Only AbstractHistoryNode entries are accepted; any other node type fails the cast.
		postEdit((AbstractHistoryNode)data);
	}

	@Override
	public boolean cleanUp(){
		// Runs once; every later call returns true at once.
		if(hascleanup){
			return true;
		}
		hascleanup = true;
		if(dataTreeManager != null){
			if(historyID != null){
				dataTreeManager.removeUniqueID(historyID);
				dataTreeManager.updateHistory();
			}
		}	
		// Drains the list from the front. The head is removed when a manager exists that no longer
		// masks it; otherwise it is removed only when its own cleanUp returns true, which
		// short-circuiting skips in the first case.
		while(!edits.isEmpty()){
			DataTreeInterface historyData = getTreeNodeAt(0);
			if((dataTreeManager != null && !dataTreeManager.hasDataMask(historyData)) || historyData.cleanUp()){
				edits.removeElementAt(0);
			}
		}
		return false;
	}

	@Override
	public boolean containsTreeNode(DataTreeInterface treeNode){
		return false;
	}

	@Override
	public DataTreeManager getDataTreeManager(){
		return dataTreeManager;
	}

	public List getEdits(){
		return edits;
	}

	@Override
	public ImageIcon getIcon(byte spin){
		return null;
	}

	@Override
	public Integer getID(){
		return historyID;
	}

	@Override
	public String getInformation(){
		return "";
	}

	@Override
	public byte getNodeType(){
		return 12;
	}

	@Override
	public int getSaveIndex(){
		return saveIndex;
	}

	@Override
	public String getToolTipText(){
		return toString();
	}

	@Override
	public DataTreeInterface getTreeNodeAt(int index){
		return (DataTreeInterface)edits.elementAt(index);
	}

	@Override
	public int getTreeNodeCount(){
		return edits.size();
	}

	@Override
	public DataTreeInterface getTreeParent(){
		return nodeParent;
	}

	@Override
	public byte getTreeType(){
		return 0;
	}

	@Override
	public void insertTreeNode(DataTreeInterface node){
		// Puts the node at the front of the vector directly, bypassing UndoManager.addEdit, so no
		// later edits are trimmed and no parent is set.
		edits.insertElementAt((UndoableEdit)node,0);
	}

	@Override
	public boolean isCleaned(){
		return hascleanup;
	}

	@Override
	public boolean isLeaf(){
		return false;
	}

	@Override
	public boolean isNode(){
		return true;
	}

	@Override
	public boolean isVisibleInTree(){
		return false;
	}

	public void postEdit(AbstractHistoryNode edit){
		// The parent is set before posting so the entry's setHistoryNode can reach this manager.
		// UndoManager.addEdit then discards any undone edits after the current position.
		edit.setTreeParent(this);
		
		undoSupport.postEdit(edit);
		if(dataTreeManager != null){
			dataTreeManager.updateHistory();
		}
	}

	@Override
	public void removeDataTreeChangeListener(DataTreeListener listener){}

	@Override
	public boolean removeTreeNode(DataTreeInterface data){
		boolean ret = false;
		if(edits != null){
			ret = edits.removeElement(data);
		}
		return ret;
	}

	@Override
	public void SaveProperty(RandomOutputStream rs,int saveIndex) throws IOException{
		this.saveIndex = saveIndex;
		//Save nothing
	}

	@Override
	public void setDataTreeManager(DataTreeManager dataTreeManager,boolean child){
		// A child copy, or a move to a different manager, drops the old ID so a fresh one is
		// registered below.
		if(child || (this.dataTreeManager != null && this.dataTreeManager != dataTreeManager)){
			historyID = null;
		}
		this.dataTreeManager = dataTreeManager;
		if(historyID == null && this.dataTreeManager != null){
			historyID = this.dataTreeManager.addUniqueID(null,this);
		}
		int cnt = getTreeNodeCount();
		// Each entry receives the same manager and child flag.
		for(int i = 0;i < cnt;i++){
			DataTreeInterface dti = getTreeNodeAt(i);
			dti.setDataTreeManager(dataTreeManager,child);
		}
	}

	public void setHistoryNode(AbstractHistoryNode node){
		// Example: with done edits A, B, C, choosing B undoes C then B and leaves only A done;
		// choosing C afterwards redoes B and C.
		if(node.hasBeenDone()){
			undoTo(node);
		}else{
			redoTo(node);
		}
	}

	@Override
	public void setTreeParent(DataTreeInterface parent){
		nodeParent = parent;
		// Nothing is adopted unless the parent already has a manager. In that case the ID is
		// registered if missing and each entry is re-parented to this manager.
		if(nodeParent != null && nodeParent.getDataTreeManager() != null){
			dataTreeManager = parent.getDataTreeManager();
			if(historyID == null){
				historyID = dataTreeManager.addUniqueID(null,this);
				dataTreeManager.updateHistory();
			}
			int cnt = getTreeNodeCount();
			for(int i = 0;i < cnt;i++){
				DataTreeInterface node = getTreeNodeAt(i);
				node.setTreeParent(this);
			}
		}
	}

	@Override
	public void swapNodes(int index1,int index2){}

	/* ================================================================
	 *  init
	 * init the undo/redo scheme.
	 * ================================================================*/
	private void init(){
		undoSupport = new UndoableEditSupport();
		// Every edit posted through undoSupport reaches the UndoManager edit list through this
		// listener.
		undoSupport.addUndoableEditListener(new UndoableEditListener(){
			public void undoableEditHappened(UndoableEditEvent e){
				addEdit(e.getEdit());
			}
		});
	}

}
