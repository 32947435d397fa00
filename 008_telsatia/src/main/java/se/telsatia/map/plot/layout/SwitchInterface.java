/*
 * Contract for an indexed set of options that can be stepped left or right, jumped to, described
 * and listened to.
 */
package se.telsatia.map.plot.layout;

public interface SwitchInterface {
    public void addSwitchListener(SwitchListener s);
    public String getSwitchDescription(int i);
    public int getSwitchIndex();
    public int getSwitchSize();
    public void switchIndex(int i);
    public void switchLeft();
    public void switchRight();
}
