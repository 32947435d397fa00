/*
 * Shows a block of HTML, read-only, inside a vertically scrolling pane sized 800 by 600. The text
 * is styled by a stylesheet rule built from the theme: the label foreground colour, Arial at 12px
 * and a 4px margin. Hyperlinks that are clicked open in the system browser when the platform
 * supports this. The panel returns no result.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.map.common.error.Logg;

/*
 * Panel to show HTML
 */
public class BreezeHtmlPanel extends AbstractBreezeCustomPanel {

    public BreezeHtmlPanel(String text) {
        setLayout(new GridBagLayout());
        setOpaque(false);

        // The pane cannot be edited; it exists only to render the HTML and its links.
        JEditorPane middleArea = new JEditorPane();
        middleArea.setEditable(false);
        middleArea.setContentType("text/html");
        middleArea.setBorder(BorderFactory.createEmptyBorder());

        BreezeTheme theme = BreezeTheme.getInstance();

        middleArea.setBackground(theme.getDialogBackground());
        middleArea.setForeground(theme.getLabelForeground());
        middleArea.setCaretColor(getBackground());

        // Make HTML render with Arial font in the theme's label color
        HTMLEditorKit kit = new HTMLEditorKit();
        middleArea.setEditorKit(kit);

        // The rule is added to the stylesheet of this one document, created from the kit installed
        // on the pane, and that document is installed before the text is set.
        HTMLDocument document = (HTMLDocument) kit.createDefaultDocument();
        StyleSheet styleSheet = document.getStyleSheet();
        // The colour string comes from the theme's label foreground, so the body text matches the
        // pane's foreground instead of the HTML default.
        String bodyColor = RtPerfectSpread.getColorToString(theme.getLabelForeground());
        styleSheet.addRule("body {color:" + bodyColor + "; font-family: Arial; margin: 4px; font-size: 12px }");
        middleArea.setDocument(document);

        //add the text and make clickable
        middleArea.setText(text);
        middleArea.addHyperlinkListener(event -> {
            // Only ACTIVATED events (clicks) are handled, not hover. When Desktop is unsupported a
            // click does nothing.
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().browse(event.getURL().toURI());
                } catch (IOException | URISyntaxException e) {
                    Logg.warn("Failed to open link", e);
                }
            }
        });

        BreezeScrollPane scrollPane = new BreezeScrollPane(middleArea);
        // Horizontal scrolling is off, so the HTML is laid out to the pane's width and only the
        // vertical bar appears.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // getComponentCount() is 0 here because nothing else has been added, so the scroll pane
        // goes into the first grid row.
        add(scrollPane, GridBagHelper.create(0, getComponentCount(), 1.0, 1.0, 1, new Insets(12, 12, 0, 12)));

        setPreferredSize(new Dimension(800, 600));
    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public boolean usePreferredSize() {
        return true;
    }
}
