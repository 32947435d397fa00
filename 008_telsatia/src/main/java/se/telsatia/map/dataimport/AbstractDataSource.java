/*
 * Abstract base for a data source node that is also an editable table: it loads its table from a
 * random-access stream, keeps child tree nodes such as modifiers, and pushes refreshed data into
 * the original matrix of its owning case. The constructor records where the data block starts, and
 * LoadIntoMemory later seeks back to it; SaveData can move that position. The dataRefRow and
 * dataRefCol maps translate data-only row and column positions to table positions, and reCalcRef
 * or LoadDataLocal must fill them before the data accessors return values. doUpdate drives the
 * refresh pipeline, gated by the protected flag, while setChanged and setManual decide whether a
 * change updates at once.
 */
package se.telsatia.map.dataimport;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.performace.IndexCache;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.propagation.PropagationInterface;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.MemoryInterface;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.simpletableeditor.CMModifierInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * The tree children, layer ID and tree manager are torn down together in cleanUpChild, which also
 * detaches this node from its parent.
 */
public abstract class AbstractDataSource extends CellIdentifierModel implements DataTreeInterface, MemoryInterface, PropagationInterface {

	// ------------------------------------------------------------------------
	// Static Fields
	// ------------------------------------------------------------------------
	public static final ImageIcon datasourceIcon = AbstractPaint.createIcon(12);

	// ------------------------------------------------------------------------
	// Fields
	// ------------------------------------------------------------------------
	protected byte mergeType;

	/**
	 * Children in display order; set to null by cleanUpChild, which is why several methods test it
	 * for null.
	 */
	private Vector<DataTreeInterface> treeVector = new Vector<DataTreeInterface>();
	private Integer layerID;

	private DataTreeInterface nodeParent;
	private DataTreeManager dataTreeManager;

	protected boolean isloaded = false;
	/**
	 * Stream position of this node's data block, or -1 until a stream or SaveData supplies one.
	 */
	protected long blockBegin = -1;

	private int saveIndex = -1;
	private File saveFile;

	private long lastused;

	/**
	 * Ascending table indices of rows and columns whose type is data, so data position 0 is the
	 * first data row or column.
	 */
	private int[] dataRefRow, dataRefCol;

	protected boolean refreshing = false;

	protected IndexCache[] valueCache = null;

	private Case dataSetContainer;

	private boolean isprotected = false;

	private boolean haschanged = false;
	private boolean ismanual = true;

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	public AbstractDataSource(RandomInputStream ds, MapProperty mp) throws IOException {
		// The table properties are read here, but the data block is not, so the node starts
		// unloaded and blockBegin remembers where LoadIntoMemory must seek.
		super(ds, mp);
		blockBegin = ds.getFilePointer();
		saveFile = ds.getFile();
		isloaded = false;

		// Registers this node under the ID carried by the stream, so references saved under that
		// ID resolve to this instance.
		layerID = ds.getDataTreeManager().addUniqueID(ds.getCT().id, this);
		dataSetContainer = (Case) mp.resolveNodeFromName(ds, "dsc");

		// Each key is optional and keeps the field default when absent; the keys match those
		// written by SavePropertyLocal.
		if (mp.hasProperty("mT"))
			mergeType = mp.getLVByte();
		if (mp.hasProperty("locked"))
			isprotected = mp.getLVBoolean();
		if (mp.hasProperty("hc"))
			haschanged = mp.getLVBoolean();
		if (mp.hasProperty("manual")) {
			ismanual = mp.getLVBoolean();
		}
	}

	/**
	 * Built in memory rather than read from a stream, so it counts as loaded from the start.
	 */
	public AbstractDataSource(byte mergeType) {
		super(0, 0);
		this.mergeType = mergeType;
		isloaded = true;
	}

	public AbstractDataSource(int rows, int var) {
		super(rows, var);
		isloaded = true;
	}

	// ------------------------------------------------------------------------
	// Override Super Classes Methods
	// ------------------------------------------------------------------------
	@Override
	public void addDataTreeChangeListener(DataTreeListener l) {

	}

	@Override
	public void addPostModifier(CMModifierInterface cmm) {
		// Skips a modifier that is already a child, so the same modifier is never applied twice.
		if (!containsTreeNode(cmm))
			addTreeNode(cmm);
	}

	@Override
	public void addShortcut(DataTreeInterface dti) {
		// Unlike addTreeNode, this adds the node without making this source its tree parent.
		treeVector.addElement(dti);
	}

	@Override
	public boolean addToPopup(Project_GUI c, DataTreeInterface dti, Point position, JPopupMenu menu, boolean allowLevel) {
		// The Apply Changes item appears only when the case reports itself as a data source; it
		// runs doUpdate with a null manager, which starts its own background progress task.
		if (dataSetContainer != null && dataSetContainer.isDataSource()) {
			CMenuItem apply = new CMenuItem("Apply Changes", new ImageIcon(Main_GUI.class.getResource("gif/update.png")));

			apply.addActionListener((event) -> doUpdate(null));

			menu.add(apply);
		}

		return true;
	}

	public void addToPopupMenu(Project_GUI c, JPopupMenu menu) {
		Case ds = (Case) DataTreeManager.getAncestorNull(this, Case.class);

		// The original matrix's memory state picks which of the two items below is enabled. State
		// 2 enables only the load item, and every other state enables only the clear item.
		byte state = ds.getOriginalMatrix().getMemoryState();

		CMenuItem inMemory = new CMenuItem(c, true);
		inMemory.setText("Load from data source");

		inMemory.addActionListener((event) -> new ProgressManagerImpl() {
			@Override
			public Object doWork() {
				try {
					ds.changeState(this, "keepdatainmemory", null);
				} catch (Exception ex) {
					ErrorHandler.logAndReportException(ex);
				}
				return null;
			}
		}.invokeLater());

		inMemory.setEnabled(state == 2);

		menu.add(inMemory);

		CMenuItem onDisk = new CMenuItem(c, true);
		onDisk.setText("Clear data from memory");

		onDisk.addActionListener((event) -> new ProgressManagerImpl() {
			@Override
			public Object doWork() {
				try {
					ds.changeState(this, "keepdataondisk", null);
				} catch (Exception ex) {
					ErrorHandler.logAndReportException(ex);
				}
				return null;
			}
		}.invokeLater());

		onDisk.setEnabled(state != 2);

		menu.add(onDisk);
	}

	@Override
	public void addTreeNode(DataTreeInterface dti) {
		// The parent is set before the node is added, so the child can pick up this node's tree
		// manager.
		dti.setTreeParent(this);
		treeVector.addElement(dti);
	}

	@Override
	public void applyModifier(ProgressManager pm, AbstractDataMatrix dm) {
		// Runs only the children that implement CMModifierInterface, in tree order, each on this
		// source and the given matrix.
		for (int i = 0; i < getTreeNodeCount(); i++) {
			DataTreeInterface tmp = getTreeNodeAt(i);
			if (tmp instanceof CMModifierInterface)
				((CMModifierInterface) tmp).applyModifier(pm, this, dm);
		}
	}

	@Override
	public void beginCalculations() {

	}

	@Override
	public void ClearFromMemory() throws IOException {
		ClearDataLocal();
		// The table data is cleared first; afterwards getMemoryState reports 1 until
		// LoadIntoMemory runs again.
		isloaded = false;
	}

	@Override
	public boolean containsTreeNode(DataTreeInterface dti) {
		return treeVector.contains(dti);
	}

	@Override
	public void doUpdate(ProgressManager pm) {
		// A protected source ignores update requests. With no progress manager, the update is
		// scheduled as a background task instead of running on the caller's thread.
		if (isprotected == false) {
			if (pm == null) {
				new ProgressManagerImpl() {
					@Override
					public Object doWork() {
						AbstractDataSource.this.doUpdateLocal(this);
						return null;
					}
				}.invokeLater();
			} else {
				doUpdateLocal(pm);
			}

		}
	}

	@Override
	public void endCalculations() {

	}

	@Override
	public long getBlockBegin() {
		return blockBegin;
	}

	public Case getCase() {
		return dataSetContainer;
	}

	public Object getColumnValueAt(int row, int col) {
		// Only the column is remapped and the row is used as given. For example, with column types
		// label, data, label, data, dataRefCol is {1, 3}, so col 1 reads table column 3. Returns
		// "MV" before the map is built.
		if (dataRefCol != null)
			return getValueAt(row, dataRefCol[col]);
		else
			return "MV";
	}

	@Override
	public int getDataByteSize() {
		return 1000;
	}

	public int getDataColumnCount() {
		if (dataRefCol == null)
			return 0;
		else
			return dataRefCol.length;
	}

	public int getDataRowCount() {
		if (dataRefRow == null)
			return 0;
		else
			return dataRefRow.length;
	}

	@Override
	public int getDataSize() {
		return 1000;
	}

	public File getDataSourceFile() {
		return null;
	}

	@Override
	public DataTreeManager getDataTreeManager() {
		// Lazily inherits the parent's manager, registering this node's ID if it has none.
		if (dataTreeManager == null)
			if (nodeParent != null) {
				setDataTreeManager(nodeParent.getDataTreeManager(), false);
			}

		return dataTreeManager;
	}

	public final FastDecimal getDataValueAt(int obs, int var, FastDecimal fd) {
		// Both indices are data positions; null means the maps have not been built yet.
		if ((dataRefRow == null) || (dataRefCol == null)) {
			return null;
		} else {
			return getDoubleAt(dataRefRow[obs], dataRefCol[var], fd);
		}
	}

	@Override
	public ImageIcon getIcon(byte nodeselected) {
		return datasourceIcon;
	}

	@Override
	public Integer getID() {
		// Lazily obtains an ID once a tree manager is reachable; it stays null while detached.
		if (layerID == null)
			if (getDataTreeManager() != null) {
				layerID = dataTreeManager.addUniqueID(null, this);
			}
		return layerID;
	}

	@Override
	public long getLastUsed() {
		return lastused;
	}

	@Override
	public byte getMemoryState() {
		// 0 means loaded and 1 means not loaded.
		if (isloaded)
			return 0;
		else
			return 1;
	}

	public byte getMergeType() {
		return mergeType;
	}

	public abstract String getName();

	@Override
	public byte getNodeType() {
		return 10;
	}

	public Object getRowValueAt(int obs, int var) {
		if (dataRefRow != null)
			return getValueAt(dataRefRow[obs], var);
		else
			return "MV";
	}

	@Override
	public File getSaveFile() {
		return saveFile;
	}

	@Override
	public int getSaveIndex() {
		return saveIndex;
	}

	@Override
	public String getToolTipText() {
		return toString();
	}

	@Override
	public DataTreeInterface getTreeNodeAt(int idx) {
		return treeVector.elementAt(idx);
	}

	@Override
	public int getTreeNodeCount() {
		if (treeVector != null)
			return treeVector.size();
		else
			return 0;
	}

	@Override
	public DataTreeInterface getTreeParent() {
		return nodeParent;
	}

	@Override
	public boolean hasChanged() {
		return haschanged;
	}

	@Override
	public void insertTreeNode(DataTreeInterface dti) {
		treeVector.insertElementAt(dti, 0);
	}

	@Override
	public boolean isCalculating() {
		return false;
	}

	@Override
	public boolean isLeaf() {
		if (treeVector != null)
			return treeVector.isEmpty();
		else
			return true;
	}

	@Override
	public boolean isLoaded() {
		return isloaded;
	}

	@Override
	public boolean isManual() {
		return ismanual;
	}

	@Override
	public boolean isMemoryState(byte memstate) {
		// True when loaded and memstate is 0, or when not loaded and memstate is any nonzero
		// value. For example, state 2 matches an unloaded source.
		return isloaded == (memstate == 0);
	}

	@Override
	public boolean isNode() {
		return !isLeaf();
	}

	@Override
	public boolean isProtected() {
		return isprotected;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	@Override
	public boolean isSupportClearMemory() {
		return false;
	}

	@Override
	public boolean isVisibleInTree() {
		return RegisterKeyManager.isTelsatiaDevelopmentLicense();
	}

	@Override
	public void LoadIntoMemory(RandomInputStream ds) throws IOException {
		// Seeks back to the block recorded by the constructor or by SaveData. If beginDataBlock
		// declines, nothing is read and the node stays unloaded.
		ds.seek(blockBegin);
		if (ds.beginDataBlock("Loading " + this + " into memory", false)) {
			// The node is marked loaded before its contents are read.
			isloaded = true;
			LoadDataLocal(ds);
			ds.endDataBlock();
		}
	}

	public void reCalcRef() {
		// recalculate data reflist
		int nobs = analyzeObs();
		// These counts size the maps, and the loops below fill them in ascending table order.
		int nvar = analyzeVar();

		// The index arrays are rebuilt on every call, so a change of row or column types is picked
		// up even when the count stays the same.
		{
			dataRefRow = new int[nobs];
			int cnt = 0;
			for (int i = 0; i < getRowCount(); i++) {
				if (isRowTypeData(i)) {
					dataRefRow[cnt++] = i;
				}
			}
		}

		{
			dataRefCol = new int[nvar];
			int cnt = 0;
			for (int i = 0; i < getColumnCount(); i++) {
				if (isColumnTypeData(i)) {
					dataRefCol[cnt++] = i;
				}
			}
		}
	}

	public abstract void refreshDataSourceLocal(ProgressManager pm) throws IOException;

	@Override
	public void removeDataTreeChangeListener(DataTreeListener l) {

	}

	@Override
	public boolean removeTreeNode(DataTreeInterface dti) {
		if (treeVector != null)
			return treeVector.removeElement(dti);
		else
			return false;
	}

	public void removeTreeNodeAt(int i) {
		if (treeVector != null)
			treeVector.removeElementAt(i);
	}

	public DataTreeInterface replaceNode(DataTreeInterface oldNode, DataTreeInterface newNode, boolean cleanuplast) {
		// If oldNode is not a child, newNode is simply appended as a new child.
		int index = treeVector.indexOf(oldNode);

		if (index >= 0) {
			if (newNode != null) {
				if (oldNode instanceof DataTreeClass) {
					// Listeners on the old node hear about the replacement before the slot is
					// overwritten.
					DataTreeEvent event = new DataTreeEvent(this, oldNode, newNode);

					((DataTreeClass) oldNode).triggerReplaceEvent(event);

					event.cleanUp();
				}

				treeVector.set(index, newNode);
				newNode.setTreeParent(this);
			}
			// The old node is cleaned up only when the caller asks for it, so it can be reused
			// elsewhere otherwise.
			if (oldNode != null && cleanuplast == true) {
				oldNode.cleanUp();
			}
		} else {
			addTreeNode(newNode);
		}
		return newNode;
	}

	@Override
	public void SaveData(RandomOutputStream ds, int number) throws IOException {
		// The save index is stored for every call, but the block position moves only when the
		// stream stores positions, so a later LoadIntoMemory seeks into the new file.
		saveIndex = number;

		if (ds.isStorePosition()) {
			blockBegin = ds.getFilePointer();
			saveFile = ds.getFile();
		}

		ds.beginDataBlock();
		SaveDataLocal(ds);
		ds.endDataBlock();
	}

	@Override
	public void SaveProperty(RandomOutputStream ds, int number) throws IOException {
		saveIndex = number;

		SavePropertyLocal(ds);
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream ds) throws IOException {
		// Keys written here are read back by the stream constructor under the same names.
		super.SavePropertyLocal(ds);
		ds.writePropertyNode("dsc", dataSetContainer);
		ds.writePropertyByte("mT", mergeType);
		ds.writePropertyBoolean("locked", isprotected);
		ds.writePropertyBoolean("hc", haschanged);
		ds.writePropertyBoolean("manual", ismanual);
	}

	@Override
	public void setBlockBeginning(long newPos) {
		blockBegin = newPos;
	}

	public void setCase(Case dsc) {
		dataSetContainer = dsc;
	}

	public void setChanged() {
		setChanged(null);
	}

	@Override
	public void setChanged(ProgressManager pm) {
		haschanged = true;
		// In automatic mode every change triggers an update at once; in manual mode the flag waits
		// for Apply Changes.
		if (!ismanual)
			doUpdate(pm);
	}

	public void setChangedNoUpdate() {
		haschanged = true;
	}

	public void setColumnValueAt(int row, int col, Object value) {
		if (dataRefCol != null)
			setValueAt(value, row, dataRefCol[col]);
	}

	@Override
	public void setDataTreeManager(DataTreeManager dtm, boolean onlyofficial) {
		// A forced official registration, or a switch to a different manager, drops the old ID so
		// that a fresh one is issued by the new manager; children are then updated recursively.
		if (onlyofficial || (dataTreeManager != null && dataTreeManager != dtm)) {
			layerID = null;
		}

		dataTreeManager = dtm;
		if (layerID == null) {
			if (dataTreeManager != null)
				layerID = dataTreeManager.addUniqueID(null, this);
		}

		for (int i = 0; i < getTreeNodeCount(); i++) {
			getTreeNodeAt(i).setDataTreeManager(dtm, onlyofficial);
		}
	}

	public final void setDataValueAt(int obs, int var, Object o) {
		if ((dataRefRow != null) && (dataRefCol != null)) {
			setValueAt(o, dataRefRow[obs], dataRefCol[var]);
		}
	}

	@Override
	public void setManual(ProgressManager pm, boolean ismanual) {
		this.ismanual = ismanual;

		// Switching to automatic mode applies any pending changes right away.
		if (!ismanual)
			doUpdate(pm);
	}

	@Override
	public void setProtected(boolean locked) {
		if (isprotected != locked) {
			if (locked == true) {
				// The update is requested before the flag is set, because doUpdate does nothing
				// once the source is protected.
				doUpdate(null);
			}
			isprotected = locked;
		}
	}

	public void setRowValueAt(int row, int col, Object value) {
		if (dataRefRow != null)
			setValueAt(value, dataRefRow[row], col);
	}

	@Override
	public void setSaveFile(File sf) {
		saveFile = sf;
	}

	@Override
	public void setTreeParent(DataTreeInterface dti) {
		nodeParent = dti;
		// The parent's manager is adopted only when it has one, and children are reparented so
		// they receive it too.
		if (nodeParent != null) {
			if (nodeParent.getDataTreeManager() != null) {
				dataTreeManager = nodeParent.getDataTreeManager();
				if (layerID == null) {
					layerID = dataTreeManager.addUniqueID(null, this);
				}

				for (int i = 0; i < getTreeNodeCount(); i++) {
					getTreeNodeAt(i).setTreeParent(this);
				}
			}
		}
	}

	@Override
	public void swapNodes(int index1, int index2) {
		// Swaps two children in place without touching their parent links.
		DataTreeInterface dti = treeVector.get(index1);
		treeVector.set(index1, treeVector.get(index2));
		treeVector.set(index2, dti);
	}

	@Override
	public String toString() {
		return getName() + " Data File";
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();

		// The head child is removed when the manager exists and holds no data mask for it, or when
		// its own cleanUp returns true. A null entry ends the loop.
		while (treeVector != null && !treeVector.isEmpty()) {
			DataTreeInterface dti = getTreeNodeAt(0);
			if (dti != null) {
				if (dataTreeManager != null && !dataTreeManager.hasDataMask(dti) || dti.cleanUp()) {
					treeVector.removeElementAt(0);
				}
			} else
				break;
		}
		treeVector = null;

		// Releases this node's ID so the manager no longer resolves it to this node.
		if (dataTreeManager != null && layerID != null) {
			dataTreeManager.removeUniqueID(layerID);
			dataTreeManager = null;
		}
		layerID = null;

		if (nodeParent != null) {
			nodeParent.removeTreeNode(this);
			nodeParent = null;
		}
		dataSetContainer = null;
	}

	@Override
	protected void ClearDataLocal() throws IOException {
		super.ClearDataLocal();

		// clear data containers
		dataRefRow = null;
		dataRefCol = null;
	}

	@Override
	protected void LoadDataLocal(RandomInputStream ds) throws IOException {
		super.LoadDataLocal(ds);
		// load data containers

		int size;
		// Columns are read before rows, the same order SaveDataLocal writes them.
		size = ds.ReadBlockInt();
		dataRefCol = new int[size];
		for (int i = 0; i < size; i++)
			dataRefCol[i] = ds.ReadBlockInt();

		size = ds.ReadBlockInt();
		dataRefRow = new int[size];
		for (int i = 0; i < size; i++)
			dataRefRow[i] = ds.ReadBlockInt();
	}

	@Override
	protected void SaveDataLocal(RandomOutputStream ds) throws IOException {
		super.SaveDataLocal(ds);
		int i, size;

		// save data containers

		if (dataRefCol != null) {
			size = dataRefCol.length;
			ds.WriteBlockInt(size);
			for (i = 0; i < size; i++)
				ds.WriteBlockInt(dataRefCol[i]);
		} else
			ds.WriteBlockInt(0);

		if (dataRefRow != null) {
			size = dataRefRow.length;
			ds.WriteBlockInt(size);
			for (i = 0; i < size; i++)
				ds.WriteBlockInt(dataRefRow[i]);
		} else
			ds.WriteBlockInt(0);
	}

	/**
	 * Hook called after the matrix model has been refreshed and before the table structure event
	 * fires.
	 */
	protected void updateFinished() {

	}

	// ------------------------------------------------------------------------
	// Private methods
	// ------------------------------------------------------------------------
	private void doUpdateLocal(ProgressManager pm) {
		// Without a case there is no matrix to update, so the call does nothing; pm is never null
		// here, because doUpdate always supplies one.
		if (dataSetContainer != null) {
			pm.setInfoText("Applying changes");

			try {
				refreshing = true;

				AbstractDataMatrix dm = dataSetContainer.getOriginalMatrix();

				if (dm != null) {
					// update data source if we have one
					int lastN = dm.getN();
					int lastK = dm.getK();

					if (valueCache != null) {
						// Cached values are flushed so the refreshed source is not read through
						// stale entries.
						for (IndexCache ic : valueCache) {
							ic.flushCache();
						}
					}

					// Order matters: reload the source, rebuild the data maps, resize the table,
					// then let the matrix pick up the new dimensions.
					refreshDataSourceLocal(pm);

					reCalcRef();

					resize();

					dm.refreshModel(); // updates changed dimensions

					updateFinished();

					fireTableStructureChanged();// triggerer Dimension
												// Changed

					// iff N-K Structure dmevent->structurechanged
					DataMatrixEvent dme = new DataMatrixEvent(dm, dm);

					dme.setProgressManager(pm);

					// Structure is flagged only when the size changed. For example, N going from
					// 100 to 120 reports Structurechanged(100, lastK).
					if ((lastN != dm.getN()) || (lastK != dm.getK()))
						dme.Structurechanged(lastN, lastK);

					// force an dm.triggerevent here to recalc all
					dm.triggerEvent(dme);
				}
				refreshing = false;
				// The changed flag is cleared only after a successful pass; an IOException leaves
				// it set so the source still shows pending changes.
				haschanged = false;
			}

			catch (IOException ex)

			{
				refreshing = false;
			}
		}
	}

}
