/*
 * Shows read-only HTML in a JEditorPane, styled from the current BreezeTheme, with optional
 * scrolling, a hidden caret and underlined links on hover. The constructor builds the editor and
 * calls updateTheme to install a themed stylesheet and a fresh HTMLDocument, then loads the HTML.
 * lastHtml keeps the latest text so updateTheme can rebuild the document and reload it after a
 * theme change. Hyperlink events drive the rest: entering a link adds a highlight painted by
 * HoverUnderlinePainter, leaving removes it, and activating first asks the LinkCallback and
 * otherwise opens the URL in the desktop browser.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import lombok.Setter;

import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.update.UpdateHelper;

public class BreezeEditorPane extends AbstractBreezeTextPanel {

    /**
     * All text, document listener and focus calls are delegated to this component.
     */
    private final JEditorPane editor;
    /**
     * One kit serves the pane's whole life; updateTheme swaps its stylesheet and creates each new
     * document from it.
     */
    private final HTMLEditorKit kit;
    /**
     * Kept so updateTheme can reload the content into the fresh document it creates; stays empty
     * until text is set.
     */
    private String lastHtml = "";

    /**
     * The generated setter lets the callback be replaced after construction; the hyperlink
     * listener reads the field at event time.
     */
    @Setter
    private LinkCallback linkCallback;

    /**
     * Tag returned by addHighlight for the link under the pointer, or null when none; EXITED uses
     * it to remove exactly that highlight.
     */
    private Object hoverHl;
    private final LayeredHighlighter.LayerPainter hoverPainter = new HoverUnderlinePainter();

    /**
     * Without a callback, every activated link goes to the desktop browser; the chained
     * constructors make the pane scrolled.
     */
    public BreezeEditorPane(String html) {
        this (html, null);
    }

    public BreezeEditorPane(String html, LinkCallback linkCallback) {
        this (html, linkCallback, true);
    }
    public BreezeEditorPane(String html, LinkCallback linkCallback, boolean isScrolled) {
        setOpaque(false);
        setLayout(new BorderLayout());

        this.linkCallback = linkCallback; // to be able to override later

        // Tracking the viewport width keeps the editor as wide as the scroll pane, so there is no
        // horizontal scrolling.
        editor = new JEditorPane() {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true; // ensures wrapping of text to scroll pane
            }
        };
        kit = new HTMLEditorKit();
        editor.setEditorKit(kit);
        editor.setContentType("text/html");
        // Runs after setEditorKit so the themed document it installs is the one kept; updateTheme
        // also calls editor.setDocument, which needs editor assigned above.
        updateTheme();
        editor.setEditable(false);

        // Hide caret and selection
		final Color invisible = new Color (0, 0, 0, 0);
		// Alpha 0 makes the caret invisible even if something paints it.
		editor.setCaretColor (invisible);
        DefaultCaret caret = new DefaultCaret();
        // With NEVER_UPDATE the caret does not follow document changes, so setTextInComponent
        // moves it to 0 itself to show the top.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        caret.setBlinkRate(0);
        caret.setVisible(false);
        caret.setSelectionVisible(false);
        editor.setCaret(caret);

        // Makes text without explicit styles use the editor's own font and foreground, so setFont
        // here and setFontSize later take effect.
        editor.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        editor.setFont(new Font("Tahoma", Font.PLAIN, 16));
        editor.setBorder(BorderFactory.createEmptyBorder());
        // Recorded in lastHtml so a later theme change reloads this text.
        lastHtml = html != null ? html : "";
        editor.setText(html);
        // DefaultHighlighter is a LayeredHighlighter, so it calls HoverUnderlinePainter.paintLayer
        // for each view the link spans.
        editor.setHighlighter(new DefaultHighlighter());

        editor.addHyperlinkListener(e -> {
            // The highlight covers the start and end offsets of the source element, the text run
            // of the hovered link; a failure in addHighlight is swallowed and leaves no underline.
            if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                Element el = e.getSourceElement();
                if (el != null) {
                    try {
                        int start = el.getStartOffset();
                        int end = el.getEndOffset();
                        hoverHl = editor.getHighlighter().addHighlight(start, end, hoverPainter);
                    } catch (Exception ignored) {}
                }
            } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                if (hoverHl != null) {
                    editor.getHighlighter().removeHighlight(hoverHl);
                    hoverHl = null;
                }
            } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // The event counts as handled only when a callback exists and returns true.
                // Otherwise, if the desktop is supported, the URL is browsed; any failure there,
                // including a null from getURL, is rethrown as ErrorHandler.MessageException with
                // the URL in its message.
                boolean handled = this.linkCallback != null && this.linkCallback.onLinkActivated(e);
                if (!handled && Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    } catch (Exception ex) {
                        throw new ErrorHandler.MessageException("Could not open link: " + e.getURL(), ex);
                    }
                }
            }
        });
        // Unscrolled, the editor sits directly in the panel. Scrolled, it sits in a
        // BreezeScrollPane whose viewport and pane are transparent, so the panel background shows
        // through.
        if (!isScrolled) {
            add(editor, BorderLayout.CENTER);
        } else {
            BreezeScrollPane scroll = new BreezeScrollPane(editor, false);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            scroll.getViewport().setOpaque(false);
            scroll.setOpaque(false);
            add(scroll, BorderLayout.CENTER);
        }
    }

    /**
     * Call again after a theme switch. It rebuilds the stylesheet from the current theme colours,
     * installs a new document and reloads lastHtml into it. Listeners added earlier through
     * addDocumentListener remain on the replaced document.
     */
    public void updateTheme() {
        final BreezeTheme t = BreezeTheme.getInstance();
        // Theme colours become hex strings so they can go into the CSS rules below.
        final String linkHex = BreezeColor.colorToHex(t.getLinkForeground());
        final String moreHex = BreezeColor.colorToHex(t.getLabelForegroundMoreDifuse());
        final String guiteHex = BreezeColor.colorToHex(t.getLabelForegroundDifuse());
        final String panelHex = BreezeColor.colorToHex(t.getPanelBackground150());

        final StyleSheet s = new StyleSheet();
        s.addRule("a { color:" + linkHex + "; }");

        // override default bullet style
        s.addRule("ul { margin-left:8px; padding-left:8px; list-style-type:disc; }");
        s.addRule("li { list-style-type:disc; }");

        s.addRule("span.expire { color: " + moreHex + "; font-size: smaller; }");

        s.addRule("table { border-collapse: collapse; margin-top: 10px; margin-bottom: 10px; }");

        s.addRule("th { background-color: " + panelHex + "; font-weight: bold; text-align: left; padding: 6px; border: 1px solid " + guiteHex + "; }");
        s.addRule("td { padding: 5px; border: 1px solid " + guiteHex + "; vertical-align: middle; }");
        s.addRule("i { color: " + moreHex + "; }");

        kit.setStyleSheet(s);
        // Must come after setStyleSheet, because the new document takes its rules from the kit's
        // stylesheet at creation.
        final HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
        // Keeps a charset meta tag in the HTML from making the document abort the load and ask for
        // a reload in another encoding.
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);

        editor.setDocument(doc);
        // During construction lastHtml is still empty here, so nothing is loaded until the
        // constructor sets the text.
        if (!lastHtml.isEmpty()) {
            editor.setText(lastHtml);
        }

        editor.setBackground(t.getDialogBackground());
        editor.setForeground(t.getLabelForeground());
        editor.repaint();
    }

    @Override
    public void addDocumentListener(DocumentListener documentListener) {
        editor.getDocument().addDocumentListener(documentListener);
    }

    @Override
    public String getText() {
        return editor.getText();
    }

    @Override
    public void removeDocumentListener(DocumentListener documentListener) {
        editor.getDocument().removeDocumentListener(documentListener);
    }

    /**
     * Only requests focus; no text is selected, matching the hidden selection.
     */
    @Override
    public void requestFocusAndSelectAll() {
        editor.requestFocusInWindow();
    }

    @Override
    protected void setTextInComponent(String text) {
        // Recording the text first means a later updateTheme reloads this content and not the
        // constructor's.
        lastHtml = text;
        editor.setText(text);
        editor.setCaretPosition(0);
    }

    public void setFontSize(int fontSize) {
        // deriveFont keeps the family and style and changes only the size; for example, 20 turns
        // the 16-point font into 20-point.
        editor.setFont(editor.getFont().deriveFont((float) fontSize));
    }

    @Override
    public boolean supportMultipleLines() {
        return true;
    }


    // hover painter: underline only existing glyphs, never between lines
    private static final class HoverUnderlinePainter extends LayeredHighlighter.LayerPainter {
        /**
         * Intentionally empty, because the layered highlighter calls paintLayer for each view
         * instead.
         */
        @Override
        public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
            // no-op: we draw in paintLayer
        }


        /**
         * Maps the range inside one view to a shape and draws one line under its bounding box in
         * the link colour. The returned shape is the area painted. It returns null, drawing
         * nothing, when the range has no shape or mapping throws.
         */
        @Override
        public Shape paintLayer(Graphics g, int p0, int p1,Shape bounds, JTextComponent c,View view) {

            try {

				// Forward bias at p0 and Backward bias at p1 keep both ends on glyphs inside the
				// range.
				final Shape s = view.modelToView(p0, Position.Bias.Forward, p1, Position.Bias.Backward, bounds);

                if (s == null) return null;

				// Shapes that are not rectangles are reduced to their bounding box for the line
				// coordinates.
				final Rectangle r = (s instanceof Rectangle) ? (Rectangle) s : s.getBounds();

                // decide baseline from actual text content
				final boolean isImage;
				final Document d = c.getDocument();
                Element leaf = null;

                if (d instanceof StyledDocument) {
                    final StyledDocument sd = (StyledDocument) d;

					// The character element at p0 decides image or text for the whole segment.
					leaf = sd.getCharacterElement(p0);

                    // Check for an <img> tag
					final AttributeSet as = leaf.getAttributes();
					final Object name = as.getAttribute(StyleConstants.NameAttribute);
                    isImage = HTML.Tag.IMG.equals(name); 

                } else {
                    isImage = false;
                }

				final int y;
                if (isImage) {
                    // place under images - Images are drawn on the baseline
                    y = r.y + r.height;
                } else {
                    // Fallback: approx baseline from font metrics
					final FontMetrics fm = c.getFontMetrics(c.getFont());
					// Example: with r.y 100, height 20 and descent 4, text is underlined at 118,
					// while an image in the same box would get 120.
					y = r.y + r.height - (fm.getDescent() / 2);
                }

				final Color old = g.getColor();
                // The colour is read at paint time, so the underline follows theme switches
                // without new highlights.
                g.setColor(BreezeTheme.getInstance().getLinkForeground()); // dynamic color change on theme switches
				final int x1 = r.x;
				final int x2 = r.x + r.width;
                g.drawLine(x1, y, x2, y);
                g.setColor(old);

                // return bounds of area covered
                return (s instanceof Rectangle) ? r : s;

            } catch (Exception ex) {
                // Any exception, such as a bad location, yields null and no underline.
                return null; // in case of modelToView failing
            }
        }
    }


    /**
     * Returning true marks the activation handled and stops the browser fallback.
     */
    public interface LinkCallback {
        boolean onLinkActivated(HyperlinkEvent evt);
    }

    /**
     * Demo window with ten generated table rows and two links, to try out styling and link
     * handling by hand.
     */
    static void main(String[] args) {
        // Create and set up the window.
        final BreezeFrame frame = new BreezeFrame(UpdateHelper.Product.Breeze);
        frame.setDefaultCloseOperation(BreezeFrame.EXIT_ON_CLOSE);
        frame.setSize(600, 300);
        frame.setLocationRelativeTo(null);

        // Demo-data
        final String browserIcon = BreezeEditorPane.class.getResource("/images/material/open_in_browser.png").toExternalForm();
        final String newWinIcon  = BreezeEditorPane.class.getResource("/images/material/open_in_new.png").toExternalForm();

        record Measurement(String name, String referenceName, String size, String estimatedSize) {}

        // Rows 1 to 10; for i = 3 the sizes are "30 MB" and "1.5 MB".
        List<Measurement> data = IntStream.rangeClosed(1, 10)
                .mapToObj(i -> new Measurement("Measurement " + i, "Reference " + i, (i + "0 MB"), (i * 0.5 + " MB")))
                .toList();

        // The rows are joined into one string and put in the table body by the third placeholder
        // below.
        String tr = data.stream()
                .map(d -> """
                <tr>
                    <td>%s</td>
                    <td>%s</td>
                    <td>%s</td>
                    <td>%s</td>
                </tr>
                """.formatted(d.name(), d.referenceName(), d.size(), d.estimatedSize()))
                .collect(Collectors.joining());

        // The placeholders are filled in order with the two icon URLs and the rows; the doubled
        // percent sign yields a literal "100%" width.
        final String html = """
                        <html>
                          <body style='font-family: sans-serif;'>
                            <h2>Breeze Analysis Report</h2>
                            <p>The following table summarizes the estimated compression results for the selected hyperspectral datasets.</p>
                
                            <div style='margin-bottom: 15px;'>
                                <a href="https://www.vendor.example">View Documentation <img src='%s' width='14' height='14'/></a>
                                &nbsp;&nbsp;
                                <a href="breeze://refresh">Refresh Data <img src='%s' width='14' height='14'/></a>
                            </div>
                            
                            <p>Apply advanced image segmentation and object detection using a big selection of different methods that consider both the spectral and spatial information in your images.<p>
                
                            <table cellpadding='5' cellspacing='0' width='100%%'>
                              <tr>
                                <th>Measurement</th>
                                <th>Reference Name</th>
                                <th>Original Size</th>
                                <th>Estimated Size</th>
                              </tr>
                              %s
                            </table>
                            <p><span class='expire'><i>Note: Estimates are based on current calibration profiles.</i></span></p>
                          </body>
                        </html>
                        """.formatted(browserIcon, newWinIcon, tr);

        frame.add(new BreezeEditorPane(html, (LinkCallback) event -> {
            System.out.println("Action: " + event.getDescription());
            return event.getDescription().startsWith("breeze://"); // example: handle breeze://refresh
        }));
        frame.setVisible(true);
    }
}
