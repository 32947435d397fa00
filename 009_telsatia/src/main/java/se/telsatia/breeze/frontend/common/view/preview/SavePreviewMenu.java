/*
 * Builds a context menu with a single "Save as Image..." button that closes the menu, then places
 * it at the mouse event on the frame.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.Color;
import java.awt.event.MouseEvent;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;

public class SavePreviewMenu {
    private final BasicPreviewPanel previewPanel;
    private final String defaultFileName;

    public SavePreviewMenu(BasicPreviewPanel previewPanel, String defaultFileName) {
        this.previewPanel = previewPanel;
        this.defaultFileName = defaultFileName;
    }
    
    /**
     * Each call builds a fresh menu, so no menu state is kept between calls.
     */
    public void show(BreezeFrame frame, MouseEvent pe) {
        BreezeContextMenu popupDialog = new BreezeContextMenu(frame, Color.RED);

        popupDialog.addButton("Save as Image...", () -> {
            frame.removePage(popupDialog, false);
        }, null);

        // The menu is positioned and added as a page only when resize() returns true; otherwise it
        // is built but never shown.
        if (popupDialog.resize()) {
            popupDialog.setPositionLater(pe);
            frame.addPage(popupDialog);
        }
    }
}
