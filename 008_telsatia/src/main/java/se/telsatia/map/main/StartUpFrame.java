package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.register.RegisterKeyManager;

public class StartUpFrame extends JFrame {

  private static class StartUpPanel extends JPanel {
    private final Font font = new Font("SansSerif", Font.PLAIN, 12);
    private final ImageIcon animationGif =
        new ImageIcon(Main_GUI.class.getResource("startup/evince_startup.gif"));

    /**
     * Paints the image at the origin first, so the frame outline and the bottom band are drawn
     * over it.
     */
    @Override
    public void paint(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      animationGif.paintIcon(this, g, 0, 0);
      g2.setBackground(Color.black);
      g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
      // The band starts 50 pixels above the bottom: with a height of 299 it begins at y 249, which
      // holds both text lines.
      g.fillRect(0, getHeight() - 50, getWidth(), getHeight());

      g.setColor(Color.white);
      g.setFont(font);
      // Baselines 270 and 290 fall inside the band that begins at y 249 for the 299-pixel height.
      g.drawString("Copyright © 2002–2026"
          + " Exemplar AB. All Rights Reserved", 10, 270);
      StringBuilder builder = new StringBuilder();
      builder.append("Exemplar Evince version ").append(InitClass.GetVersionString());
      // The registration is read on every repaint, so the suffix follows its current state.
      if (RegisterKeyManager.getRegInfo().isProfessional()) {
        builder.append(" Professional");
      }
      g.drawString(builder.toString(), 10, 290);
    }
  }

  StartUpPanel startUpPanel = new StartUpPanel();

  public StartUpFrame() {
    try {
      jbInit();
      // pack sizes the frame from the panel's preferred size, and a null reference component
      // centres the frame on screen.
      pack();
      setLocationRelativeTo(null);
    } catch (Exception e) {
      ErrorHandler.logAndReportException(e);

    }

  }

  private void jbInit() {
    setResizable(false);
    startUpPanel.setPreferredSize(new Dimension(500, 299));
    this.setTitle("Evince");

    this.getContentPane().add(startUpPanel, BorderLayout.CENTER);
    // setUndecorated must be called before the frame becomes displayable, which is why it runs
    // here before pack in the constructor.
    setUndecorated(true);
  }

}
