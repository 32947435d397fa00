/*
 * Wraps any component in a grid, with the component in column 0 and a help button in column 1,
 * offset 15 pixels. The button opens a browser on a page built from the current help-site string,
 * which setHelpSite stores and which also decides whether the button shows.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.map.common.BrowserLauncher;

public class BreezeHelpPanel extends JPanel {
    private String helpSite = "";
    private final BreezeButton helpCompressLink;

    public BreezeHelpPanel(JComponent component, String helpSite) {
        this(component, helpSite, false);
    }

    public BreezeHelpPanel(JComponent component, String inHelpSite, boolean fill) {
        super(new GridBagLayout());
        setOpaque(false);

        GridBagConstraints constraints = GridBagHelper.create(0, new Insets(0, 0, 0, 0), false);
        // With fill set, the wrapped component stretches horizontally and takes all extra width.
        if (fill) {
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
        }
        add(component, constraints);

        GridBagConstraints constraints2 = GridBagHelper.create(1, new Insets(0, 15, 0, 0), !fill);
        constraints2.anchor = GridBagConstraints.NORTHWEST;
        // The lambda reads the helpSite field rather than the constructor argument, so later
        // setHelpSite calls change the page opened.
        helpCompressLink = EntryMainHelper.createButton("", "help", () -> {
            BrowserLauncher.open("https://help.vendor.example/product/" + helpSite);
        });
        add(helpCompressLink, constraints2);

        // This must run after the button is created, because setHelpSite dereferences it.
        setHelpSite(inHelpSite);
    }

    public void setHelpSite(String helpSite) {
        this.helpSite = helpSite;
        // A null or zero-length site hides the button.
        helpCompressLink.setVisible(helpSite != null && helpSite.length() > 0);
    }
}
