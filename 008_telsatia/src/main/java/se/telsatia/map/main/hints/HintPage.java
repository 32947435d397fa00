/*
 * A wizard page that shows HTML hint text in a read-only editor pane, optionally beside a scaled
 * image on the left. The constructor creates the image panel only when an image is given, then
 * sets up the text and registers the page as hyperlink listener. jbInit then lays everything out
 * and adds the image panel only if it exists. Activated links are opened in the system browser.
 */
package se.telsatia.map.main.hints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.wizard.WizardPageClass;

public class HintPage extends WizardPageClass implements HyperlinkListener {
    /**
     * Draws the image scaled so its longer side becomes 150 units, inside a 160 by 160 preferred
     * area; a 300 by 200 image gets scale 0.5. The padding is applied after scaling, so it shrinks
     * or grows with the image.
     */
    private class ImagePanel extends JPanel {
        private Image icon = null;
        private double scale;
        private final int padding = 5;

        public ImagePanel(Image image) {
            super();
            icon = image;

            // Needs a non-null image; HintPage only builds this panel when one was given.
            double width = icon.getWidth(null);
            double height = icon.getHeight(null);


            if(width > height) {
                scale = 150.0/width;
            } else {
                scale = 150.0/height;
            }

            this.setPreferredSize(new Dimension(160,160));

        }

        @Override
        public void paint(Graphics graphics) {
            super.paint(graphics);
            if(icon != null) {
                Graphics2D g2 = (Graphics2D)graphics;
                g2.scale(scale, scale);
                g2.drawImage(icon, padding, padding, null);
            }
        }

    }

    BorderLayout borderLayout1 = new BorderLayout();
    JPanel imagePanel;
    JPanel jPanel1 = new JPanel();
    JEditorPane information = new JEditorPane();
    GridBagLayout gridBagLayout1 = new GridBagLayout();

    public HintPage(Image image, String text) {
        super();
        if(image != null) {
            imagePanel = new ImagePanel(image);
        }
        information.setEditable(false);
        information.setContentType("text/html");
        information.setText(text);
        information.addHyperlinkListener(this);
        try {
            jbInit();
        } catch (Exception ex) {
            ErrorHandler.logAndReportException(ex);
        }
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent hle) {
        if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
                BrowserLauncher.open(hle.getURL().toURI());
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        this.setBorder(BorderFactory.createEtchedBorder());
        information.setBorder(null);
        jPanel1.setBorder(BorderFactory.createEmptyBorder());
        jPanel1.setLayout(new BorderLayout());

        if(imagePanel != null) {
            add(imagePanel, BorderLayout.WEST);
            imagePanel.setBackground(Color.white);
        }
        add(jPanel1, BorderLayout.CENTER);
        JScrollPane jScrollPane1 = new JScrollPane();
        jScrollPane1.setBorder(BorderFactory.createEmptyBorder());
        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // The scroll pane fills its grid cell, with 6-pixel insets on three sides and 24 on the
        // right, and horizontal scrolling is switched off.
        JPanel panel = new JPanel(new GridBagLayout());
        jPanel1.add(panel,BorderLayout.CENTER);
        panel.add(jScrollPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(6, 6, 6, 24), 0, 0));
        panel.setBackground(Color.white);
        jScrollPane1.setViewportView(information);

    }
}
