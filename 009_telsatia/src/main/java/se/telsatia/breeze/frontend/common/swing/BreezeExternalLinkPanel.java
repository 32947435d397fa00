/*
 * Puts a component supplied by the caller next to a help button that opens a URI in the browser.
 * The String constructors build the help address from a fixed base, a runtime or non-runtime path
 * segment and the site suffix. They then pass it on as a URI, or as null if it does not parse. The
 * click handler reads helpSite when clicked, so setHelpSite changes the target afterwards. The
 * button is hidden when it gets null or a string that does not parse.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.map.common.BrowserLauncher;

public class BreezeExternalLinkPanel extends JPanel {
    private URI helpSite = null;
    private final BreezeButton helpCompressLink;

    public BreezeExternalLinkPanel(JComponent componentClass, String site) {
        this (componentClass, site, false);
    }



    public BreezeExternalLinkPanel(JComponent componentClass, String site, boolean isRuntime) {
        this (componentClass, site, isRuntime, false);
    }

    public BreezeExternalLinkPanel(JComponent componentClass, String site, boolean isRuntime, boolean fill) {
        // For example, site "compress" with isRuntime true appends "breeze-runtime/compress" to
        // the base; site is not escaped, so characters illegal in a URI give null and a hidden
        // button.
        this (componentClass, toUriOrNull ("https://help.vendor.example/" + (isRuntime ? "breeze-runtime/" : "breeze/") + site), fill, "help");
    }

    public BreezeExternalLinkPanel(JComponent componentClass, URI uri, boolean fill, String helpText) {
        super (new GridBagLayout());
        setOpaque(false);
        GridBagConstraints c = GridBagHelper.create(0, new Insets(0, 0, 0, 0),  false);
        // With fill, the component takes all extra horizontal space, pushing the help button to
        // the right edge.
        if (fill) {
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
        }
        add(componentClass, c);

        c = GridBagHelper.create(1, new Insets(0, 15, 0, 0), !fill);
        c.anchor = GridBagConstraints.NORTHWEST;

        // The lambda reads helpSite at click time rather than capturing the constructor's URI.
        helpCompressLink = EntryMainHelper.createButton ("", helpText, () -> BrowserLauncher.open(helpSite));
        helpCompressLink.setToolTipText("Open in browser");
        add(helpCompressLink, c);
        // Runs after the button exists, since setHelpSite sets its visibility.
        setHelpSite(uri);
    }

    public void setHelpSite (String helpSite) {
        try {
            this.helpSite = new URI (helpSite);
            helpCompressLink.setVisible(true);
        } catch (URISyntaxException e) {
            // A string that does not parse hides the button but leaves the previous helpSite in
            // place.
            helpCompressLink.setVisible(false);
        }
    }

    public void setHelpSite (URI helpSite) {
        this.helpSite = helpSite;
        this.helpCompressLink.setVisible(helpSite!=null);
    }

    /**
     * Returning null on a parse failure lets setHelpSite(URI) hide the button instead of the
     * constructor throwing.
     */
    private static URI toUriOrNull(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            return null;
        }
    }

}
