package se.telsatia.map.common.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.common.error.ErrorHandler;

/**
 * A label that looks like a link and opens its link location (a web page or a mailto address) in
 * the system's program for it when clicked.
 */
public class LinkLabel extends JLabel {
    private String linkLocation = null;

    public LinkLabel() {
        this("");
    }

    public LinkLabel(String text) {
        super(text);
        setForeground(Color.blue);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                openLink();
            }
        });
    }

    public void setLinkLocation(String linkLocation) {
        this.linkLocation = linkLocation;
        // The tooltip shows where a click will go.
        setToolTipText(linkLocation);
    }

    /**
     * A location without scheme, e.g. "www.java.com/getjava", is opened as an https address.
     */
    private void openLink() {
        // Without a location, a click does nothing.
        if (linkLocation == null || linkLocation.isEmpty()) {
            return;
        }
        try {
            BrowserLauncher.open(linkLocation.contains(":") ? linkLocation : "https://" + linkLocation);
        } catch (RuntimeException e) {
            ErrorHandler.logAndReportException(e);
        }
    }
}
