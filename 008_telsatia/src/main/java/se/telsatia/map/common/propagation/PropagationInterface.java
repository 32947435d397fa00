/*
 * Contract for data-tree nodes that collect changes, apply them manually or automatically, and can
 * be locked.
 */
package se.telsatia.map.common.propagation;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

public interface PropagationInterface extends DataTreeInterface {
  /**
   * Byte codes for no, manual and automatic propagation.
   */
  public final static byte P_NONE = 0, P_MANUAL = 1, P_AUTOMATIC = 2;

  public void doUpdate(ProgressManager caller);

  public boolean hasChanged();

  public boolean isManual();

  public boolean isProtected();

  public void setChanged(ProgressManager caller);

  public void setManual(ProgressManager caller, boolean manual);

  public void setProtected(boolean locked);
}
