package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.DesktopIconUI;

/**
 * The Class EmptyDesktopIconUI.
 */
public class EmptyDesktopIconUI extends DesktopIconUI {

    /**
     * Created on the first createUI call and then shared by every component. Since paint draws
     * nothing, iconified frames leave no visible desktop icon.
     */
    protected static EmptyDesktopIconUI desktopIconUI;

    /**
     * Creates the ui.
     *
     * @param c the c
     * @return the component ui
     */
    public static ComponentUI createUI(JComponent c) {

        if (desktopIconUI == null) {
            desktopIconUI = new EmptyDesktopIconUI();
        }

        return desktopIconUI;
    }

    /**
     * Paint.
     *
     * @param g the g
     */
    protected void paint(Graphics g) {
    }

}
