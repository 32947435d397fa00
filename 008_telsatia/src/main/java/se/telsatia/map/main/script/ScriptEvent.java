/*
 * Callback that receives whether a finished script succeeded.
 */
package se.telsatia.map.main.script;

public interface ScriptEvent {
    void scriptFinished(boolean success);
}
