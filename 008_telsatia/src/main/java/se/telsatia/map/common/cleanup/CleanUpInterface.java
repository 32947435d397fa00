package se.telsatia.map.common.cleanup;

/**
 * Lets owners release resources once. Repeat calls are meant to be no-ops.
 */
public interface CleanUpInterface
{
	/**
	 * Check if it is cleaned up, if not clean up.
	 * @return true if it was already cleaned up, false if it was cleaned up by this call
	 */
    public boolean cleanUp();
    /**
     * Returns true once cleanup has started, even while the hook is still running.
     */
    public boolean isCleaned();
}
