/*
 * Callback fired when the selected switch group changes.
 */
package se.telsatia.map.plot.layout;

import java.awt.event.ActionEvent;

public interface SwitchListener {
    public void switchGroupChanged(ActionEvent e);
}
