package se.telsatia.breeze.frontend.main.settings.help;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.LinkLabel;

public class HelpPanel extends AbstractViewPanel {

	@Override
	protected void setComponentChild(JComponent component, Color color, boolean flag) {
	}

	@Override
	public String getType() {
		return "Help";
	}

	@Override
	public String toString() {
		return "";
	}

	@Override
	public void showEntry(Object obj, Object param) {
	}
	
    /**
     * @param text to display
     * @param name of image (without /images/material/ and ".png")
     * @param linkLocation to open if user clicks the link
     * @return a new LinkLabel instance
     */
    public static LinkLabel createLink(String text, String name, String linkLocation) {
        LinkLabel label = new LinkLabel(text);
        label.setForeground(BreezeTheme.getInstance().getLinkForeground());
        // The icon is looked up on the classpath, so "help" resolves to /images/material/help.png.
        label.setIcon(getResource("/images/material/" + name + ".png"));
        label.setFont(new Font("Tahoma", Font.PLAIN, 16));
        label.setLinkLocation(linkLocation);
        return label;
    }

    /**
     * Opens user email client
     *
     * @param to      email address of the recipient
     * @param subject of email
     * @param body    of email
     */
    public static void openMailClient(String to, String subject, String body) {
        if (Desktop.isDesktopSupported()) {
            try {
                // URLEncoder produces form encoding, where a space becomes "+"; mail clients read
                // a mailto query by URI rules and would show a literal "+", so it is rewritten to
                // "%20". Example: "Bug report" becomes "Bug%20report".
                subject = URLEncoder.encode(subject, StandardCharsets.UTF_8).replace("+", "%20");
                body = URLEncoder.encode(body, StandardCharsets.UTF_8).replace("+", "%20");
                // The address gets no "+" rewrite: a space in an address is not expected, and any
                // real "+" is already encoded as "%2B" here.
                to = URLEncoder.encode(to, StandardCharsets.UTF_8);
                String mailto = String.format("mailto:%s?subject=%s&body=%s", to, subject, body);
                Desktop.getDesktop().mail(new URI(mailto));
            } catch (Exception e) {
                Logg.debug("Cannot open mail client", e);
                // Any failure, including a malformed URI or no registered mail handler, is turned
                // into a message for the user; the cause is kept only in the debug log.
                throw new ErrorHandler.MessageException("Cannot open mail client", "Error opening mail client");
            }
        } else {
            // Without Desktop support nothing opens and the caller gets no error, only this log
            // entry.
            Logg.info("Desktop is not supported");
        }
    }

    /**
     * @param path to resource
     * @return the icon, adjusted for the dark theme if it is active
     */
    private static ImageIcon getResource(String path) {
        // A path that does not resolve to a resource gives null here, and the ImageIcon
        // constructor then fails.
        ImageIcon imageIcon = new ImageIcon(HelpPanel.class.getResource(path));
        if (BreezeTheme.getInstance().isDarkMode()) imageIcon = ImageHelper.changeGrayBrightnessDarkTheme(imageIcon);
        return imageIcon;
    }
}
