/*
 * Builds context-menu entries for analysis items in an entry list. showAnalysisPopup creates the
 * menu, lets addAnalysisPopup add analysis-specific items, then appends "Select all" and "Delete".
 * The menu is shown at the mouse only when resize() reports success. addAnalysisPopup adds its two
 * items only for a single Analyse that is itself the list's first element.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainItemPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;

public class AnalysePopup {

    public static void showAnalysisPopup(EntryMainItemPanel mainPanel, List<Object> list, MouseEvent e) {
        BreezeFrame frame = mainPanel.getFrame();
        BreezeContextMenu menu = new BreezeContextMenu(frame, Color.RED);
        // No preview panel is passed here, and the callback marks the main panel dirty.
        addAnalysisPopup(frame, mainPanel, null, list, menu, e.getPoint(), entry -> mainPanel.setDirty(true));
        menu.addSeparator();
        menu.addButtonCloseClick("Select all", () -> mainPanel.getEntryList().selectAll());
        menu.addButtonCloseClick("Delete", () -> mainPanel.entryDeleteClicked(mainPanel.getSelectedEntry()));
        // The menu is added to the frame and positioned at the click only when resize() returns
        // true; otherwise nothing is shown.
        if (menu.resize()) {
            frame.addPage(menu);
            menu.setPositionLater(e);
        }
    }

    public static void addAnalysisPopup(BreezeFrame frame, EntryMainPanel mainPanel, PreviewPanel previewPanel, List<Object> list, BreezeContextMenu menu, Point p, MeasurementPopup.EntryPopupCallback callback) {
        // With no analyses derived from the list, no analysis items are added and the caller's own
        // items are the only ones in the menu.
        List<Analyse> analysis = Analyse.getAnalysis(list);
        if (analysis.isEmpty()) {
            return;
        }
        Analyse first = analysis.getFirst();
        // Both conditions are needed: for a list whose first element is an Analyse yielding
        // exactly one analysis the items appear, but a single analysis derived from another object
        // type adds nothing.
        if (analysis.size() == 1 && list.getFirst() instanceof Analyse) {
            menu.addButtonCloseClick("Open in File Browser", () -> FileHelper.openExplorerOnPath(first));
            menu.addButtonCloseClick("Options", () -> EntryMainHelper.showEditPanel(mainPanel, false));
        }
    }

}
