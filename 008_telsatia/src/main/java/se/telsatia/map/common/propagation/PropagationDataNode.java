/*
 * Base for data-tree nodes whose pending changes are applied through the subclass's doUpdateLocal,
 * either on request or at once in automatic mode. setChanged marks the node dirty and, when not
 * manual, calls doUpdate. doUpdate checks that the Y variables fit any PLS or PLS-DA child model,
 * then runs the update on the given ProgressManager or on a new one queued on the Swing event
 * thread. The propagaing flag makes setChanged ignore changes raised during an update, and locking
 * applies pending changes before the node becomes protected.
 */
package se.telsatia.map.common.propagation;

import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanIncExc;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanXY;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnType;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.history.AbstractHistoryNode;
import se.telsatia.map.history.HistoryInterface;
import se.telsatia.map.history.HistoryManager;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.model.AbstractModel;

public abstract class PropagationDataNode extends AbstractDataNode implements PropagationInterface, HistoryInterface {
  protected HistoryManager historyManager;
  protected long duration;

  /**
   * Locked nodes skip doUpdate entirely, so their pending changes are not applied.
   */
  private boolean isprotected = false;
  private boolean haschanged = false;
  /**
   * When false, every accepted setChanged applies the update immediately.
   */
  private boolean ismanual = true;
  /**
   * True only while doUpdateLocal runs, so changes it triggers neither re-mark the node nor
   * recurse into doUpdate.
   */
  private boolean propagaing = false;
  private final long timestamp;
  private final String username;
  /**
   * Passed to the ProgressManager created for an update; set through setDeciseconds.
   */
  private int deciseconds = 0;

  /**
   * Restores state under the same property keys SavePropertyLocal writes, and resolves the history
   * manager saved under hm.
   */
  public PropagationDataNode(final RandomInputStream ris, final MapProperty mp) throws IOException {
    super(ris, mp);

    isprotected = mp.getPropertyBoolean("locked");
    haschanged = mp.getPropertyBoolean("hs");
    ismanual = mp.getPropertyBoolean("manual");
    duration = mp.getPropertyLong("dur");
    timestamp = mp.getPropertyLong("ts");
    username = mp.getPropertyStringUTF("un");
    historyManager = (HistoryManager) mp.resolveNodeFromName(ris, "hm");
  }

  /**
   * New node: stamped with the current time and the configured user name, with a fresh history
   * manager added as a child tree node.
   */
  public PropagationDataNode(final String name, final boolean manual) {
    super(name);

    ismanual = manual;
    timestamp = System.currentTimeMillis();
    username = IniManager.getUsername();

    historyManager = new HistoryManager();
    addTreeNode(historyManager);
  }

  @Override
  public void doUpdate(final ProgressManager caller) {
    // A locked or unchanged node does nothing here, and haschanged stays as it was.
    if (!isprotected && haschanged) {
      boolean existsYClass = existsYClassVariable();
      boolean existsYData = existsYDataVariable();
      boolean existPLS = modelWithNameExists("PLS Model");
      boolean existPLSDA = modelWithNameExists("PLS-DA Model");

      // Each failed rule shows a message, re-enables Apply Changes and returns with haschanged
      // still true, so the variables can be fixed and applied again. E.g. a PLS Model child whose
      // included Y variables are all of type Category fails the PLS check.
      if (existsYClass && existsYData) {
        JOptionPane.showMessageDialog(null, "Y-variables from Data and from Class cannot co-exist.\n Please change and apply changes again!");
        enableApplyChangesButton();
        return;
      }
      if (existPLSDA && !existsYClass) {
        JOptionPane.showMessageDialog(null, "Cannot update PLS-DA model without Y dummy variables!");
        enableApplyChangesButton();
        return;
      }
      if (existPLS && !existsYData) {
        JOptionPane.showMessageDialog(null, "Cannot update PLS model without Y Data!");
        enableApplyChangesButton();
        return;
      }
      if ((!existsYClass && !existsYData) && (existPLS || existPLSDA)) {
        JOptionPane.showMessageDialog(null, "Cannot remove all Y-variables while a PLS or PLS-DA model exists!");
        enableApplyChangesButton();
        return;
      }

      if (dataTreeManager != null) {
        dataTreeManager.setProjectChanged();
      }

      if (caller == null) {
        // With no caller, the update runs inside a new ProgressManagerImpl handed to invokeLater,
        // so doUpdate returns before the update has run.
        final ProgressManager pm = new ProgressManagerImpl() {
          @Override
          public Object doWork() {
            setInfoText("Applying changes");
            // haschanged is cleared before the work and propagaing is set around it, the same
            // steps as the direct branch below.
            PropagationDataNode.this.haschanged = false;
            PropagationDataNode.this.propagaing = true;
            PropagationDataNode.this.doUpdateLocal(this);
            PropagationDataNode.this.propagaing = false;

            return null;
          }
        };
        pm.setDeciSeconds(deciseconds);

        SwingUtilities.invokeLater(pm);
      } else {
        haschanged = false;
        propagaing = true;
        doUpdateLocal(caller);
        propagaing = false;
      }
    }
  }

  @Override
  public String getDescription() {
    return "Created";
  }

  @Override
  public long getDuration() {
    return duration;
  }

  @Override
  public List getHistory() {
    if (historyManager != null) {
      return historyManager.getEdits();
    } else {
      return null;
    }
  }

  @Override
  public String getScript() {
    return null;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String getToolTipText() {

    return toString();

  }

  @Override
  public String getUniqueName() {
    // Counts from one: unique index 0 gives the script name followed by 1.
    return getScriptName() + (getUniqueIndex() + 1);
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public boolean hasChanged() {
    return haschanged;
  }

  @Override
  public boolean isManual() {
    return ismanual;
  }

  @Override
  public boolean isProtected() {
    return isprotected;
  }

  public void postEdit(final AbstractHistoryNode event) {
    if (historyManager != null) {
      historyManager.postEdit(event);
    }
  }

  @Override
  public void SavePropertyLocal(final RandomOutputStream ros) throws IOException {
    super.SavePropertyLocal(ros);

    ros.writePropertyBoolean("locked", isprotected);
    ros.writePropertyBoolean("hs", haschanged);
    ros.writePropertyBoolean("manual", ismanual);
    ros.writePropertyLong("ts", timestamp);
    ros.writePropertyStringUTF("un", username);
    ros.writePropertyLong("dur", duration);
    ros.writePropertyNode("hm", historyManager);
  }

  public void setChanged() {
    setChanged(null);
  }

  @Override
  public void setChanged(final ProgressManager caller) {
    // Calls made while an update runs are ignored entirely: no dirty flag, no event.
    if (!propagaing) {
      if (dataTreeManager != null) {
        dataTreeManager.setProjectChanged();
      }
      haschanged = true;

      // In automatic mode the caller's ProgressManager is passed on, so a null caller queues the
      // update on the event thread.
      if (!ismanual) {
        doUpdate(caller);
      }

      // The event is cleaned up right after triggering, so listeners should not hold on to it.
      final DataTreeEvent dte = new DataTreeEvent(this, this, (byte) 4);
      triggerPropertyEvent(dte);
      dte.cleanUp();
    }
  }

  public void setDuration(final long t) {
    duration = t;
  }

  @Override
  public void setManual(final ProgressManager caller, final boolean newmanual) {
    // Switching to automatic updates at once, e.g. setManual(c, false) calls the three-argument
    // form with update true; switching to manual only records the mode.
    setManual(caller, newmanual, !newmanual);
  }

  public void setManual(final ProgressManager caller, final boolean newmanual, final boolean update) {
    ismanual = newmanual;
    if (update) {
      doUpdate(caller);
      final DataTreeEvent dte = new DataTreeEvent(this, this);
      triggerPropertyEvent(dte);
      dte.cleanUp();
    }
  }

  @Override
  public void setProtected(final boolean locked) {
    setProtected(locked, null);
  }

  /**
   * No-op when the state is unchanged. Locking runs doUpdate while isprotected is still false so
   * pending changes are applied first; setting the flag earlier would make doUpdate skip them.
   */
  public void setProtected(final boolean locked, final ProgressManager caller) {
    if (isprotected != locked) {

      if (locked) {
        doUpdate(caller);
      }
      isprotected = locked;

      setProtectedLocal(caller, locked);

      final DataTreeEvent dte = new DataTreeEvent(this, this);
      triggerPropertyEvent(dte);
      dte.cleanUp();
    }
  }

  protected abstract void doUpdateLocal(ProgressManager caller);

  protected int getDeciseconds() {
    return deciseconds;
  }

  protected abstract String getScriptName();

  protected boolean isPropagating() {
    return propagaing;
  }

  protected void setDeciseconds(final int deciseconds) {
    this.deciseconds = deciseconds;
  }

  protected abstract void setProtectedLocal(ProgressManager caller, boolean locked);

  /**
   * Any exception on the way to the toolbar, such as a missing tree manager or window, is ignored;
   * the button is re-enabled only when the current window is a DataSetTable.
   */
  private void enableApplyChangesButton() {
    try {
      AbstractWindow window = dataTreeManager.getProject().getData_GUI().getCurrentWindow();
      if (window instanceof DataSetTable) {
        ((DataSetTable) window).getPropagationProperties().getToolbar().enableApplyChangesButton();
      }
    } catch (final Exception ex) {}
  }

  private boolean existsYClassVariable() {
    return existsYFromType("Category");
  }

  private boolean existsYDataVariable() {
    return existsYFromType("Data") || existsYFromType("Added data");
  }

  // True if the first VariablesInfo child has an included Y variable of the given data type.
  private boolean existsYFromType(String type) {
    final int N = getTreeNodeCount();
    for (int i = 0; i < N; i++) {
      if (getTreeNodeAt(i) instanceof VariablesInfo) {
        final VariablesInfo varInfo = (VariablesInfo) getTreeNodeAt(i);
        final InnerColumnBooleanIncExc incExcCol = (InnerColumnBooleanIncExc) getColumnWithName(varInfo, "Inc/Exc");
        final InnerColumnBooleanXY xyCol = (InnerColumnBooleanXY) getColumnWithName(varInfo, "X/Y");
        final InnerColumnType typeCol = (InnerColumnType) getColumnWithName(varInfo, "Datatype");

        // Y is the false value of the X/Y column; if the Inc/Exc, X/Y or Datatype column is
        // missing, no Y is reported.
        if (xyCol == null || typeCol == null || incExcCol == null) return false;
        final int columns = typeCol.getSize();
        for (int j = 0; j < columns; j++) {
          // Example: a row that is included, has X/Y false and Datatype Category makes
          // existsYClassVariable true; the type must match exactly.
          if (((Boolean) incExcCol.getValue(j)).booleanValue() && !((Boolean) xyCol.getValue(j)).booleanValue() && typeCol.getValue(j).equals(type))
            return true;
        }

        return false;
      }
    }

    return false;
  }

  /**
   * Matches on each column's toString, skipping null entries, and returns the first match or null.
   */
  private AbstractInnerColumn getColumnWithName(VariablesInfo variablesinfo, String name) {
    final int n = variablesinfo.getAllColumnCount();
    for (int i = 0; i < n; i++) {
      final AbstractInnerColumn column = variablesinfo.getAllInnerColumn(i);
      if (column == null) continue;
      if (column.toString().equals(name)) return column;
    }

    return null;
  }

  /**
   * Checks only direct children, by exact display name such as PLS Model.
   */
  private boolean modelWithNameExists(String name) {
    final int n = getTreeNodeCount();
    for (int i = 0; i < n; i++) {
      final DataTreeInterface iNode = getTreeNodeAt(i);
      if (iNode instanceof AbstractModel) {
        if (((AbstractModel) iNode).toString().equals(name)) return true;
      }
    }
    return false;
  }
}
