/*
 * Job contract for PerformanceManager: ID, worker-selecting type, interruptibility, work and
 * completion callback.
 */
package se.telsatia.map.common.performace;

public interface PerformanceInterface {
    public static final byte CONTENTPAINT = 0;
    public Integer getID();
    public boolean canInterrupt();
    public byte getActionType();
    public void doAction(Object[] arguments) throws InterruptedException;
    public void actionPerformed();
}
