/*
 * Paints a single message centred on a black background that fills the given area.
 * CameraStreamPanel draws it whenever it has no image, and the two shared instances cover the
 * start prompt and the waiting state.
 */
package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class CameraPanelInfoText {

    public static final String PressCameraStartText = "Turn on the Camera switch to start capturing image data";
    public static final CameraPanelInfoText PressCameraStart = new CameraPanelInfoText(PressCameraStartText);
    public static final CameraPanelInfoText WaitingForCamera = new CameraPanelInfoText("Waiting for Camera...");
    private final String text;

    public CameraPanelInfoText(String string) {
        this.text = string;
    }

    public void draw(Graphics g, int width, int height) {
        // Clear the screen
        var g2 = ((Graphics2D) g);
        // Antialiasing smooths the edges of the large text.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.black);
        // Filling the whole area first means nothing drawn earlier shows around the message.
        g2.fillRect(0, 0, width, height);
        Font font = g2.getFont();

        g2.setColor(Color.white);
        // Keeps the current font's family and style but forces the size to 20.
        g2.setFont( new Font(font.getName(), font.getStyle(), 20) );

        FontMetrics fontMetrics = g2.getFontMetrics();
        var stringWidth = fontMetrics.stringWidth(this.text);
        // The x offset centres the text, so an area 400 wide and a string 200 wide give x = 100; y
        // is the baseline, so the text sits just above the vertical middle.
        g2.drawString(this.text, width / 2 - stringWidth / 2, height / 2);
    }
}
