/*
 * A button that paints a color scale, as one solid swatch when the scale is named "Fixed" and
 * otherwise as a horizontal gradient of its colors. A click opens the settings box's advanced
 * dialog when it has one, and otherwise the color chooser, which acts only on fixed scales and
 * writes the picked color back at this panel's index. The scale object is held by reference, so
 * edits go straight into it.
 */
package se.telsatia.map.plot.axisplot.settings.Color;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import se.telsatia.map.common.color.ContinuousColorInterface;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.layer.AbstractSettingsBox;

public class ScalePanel extends JButton implements MouseListener {
 
	/**
	 * Attached to the chooser's OK button; color stays null when the dialog is cancelled.
	 */
	private static class MyColorTracker implements ActionListener, Serializable { 
  	
  	JColorChooser chooser; 
    Color color;
  
    public MyColorTracker(JColorChooser c) { 
    	chooser = c; 
    } 
    
  	public void actionPerformed(ActionEvent e) { 
  		color = chooser.getColor(); 
  	} 
  	
    public Color getColor() { 
    	return color; 
    } 
  }

	/**
	 * Swaps the chooser's default swatch panel, found by its class name in toString, for
	 * ColorChooserPanel. The dialog is modal, so setVisible blocks until it closes, and the result
	 * is the picked color or null on cancel.
	 */
	public static Color showDialog(Component component, String title, Color initialColor) throws HeadlessException { 
		JColorChooser chooser = new JColorChooser(initialColor != null ? initialColor : Color.white); 
		AbstractColorChooserPanel[] colorChooserPanel = chooser.getChooserPanels(); 
		AbstractColorChooserPanel[] newC = new AbstractColorChooserPanel[colorChooserPanel.length]; 
		for (int i = 0; i < colorChooserPanel.length; i++) { 
			if (colorChooserPanel[i].toString().startsWith("javax.swing.colorchooser.DefaultSwatchChooserPanel")) { 
				newC[i] = new ColorChooserPanel(); 
			} else { 
				newC[i] = colorChooserPanel[i]; 
			} 
		} 

		chooser.setChooserPanels(newC); 
		MyColorTracker ok = new MyColorTracker(chooser); 
		chooser.setColor(initialColor); 
		JDialog dialog = JColorChooser.createDialog(component, title, true, chooser,  ok, null); 
		dialog.setVisible(true); 
		return ok.getColor(); 
	} 

	protected ContinuousColorInterface continuesColor;
	/**
	 * Pixel margin around the painted area; setting it does not repaint.
	 */
	private int insets = 0;
	private final AbstractSettingsBox settingsBox;
	private int index = 0;
	
  public ScalePanel(ContinuousColorInterface continuesColor) {
  	this(continuesColor, null);
  }

  public ScalePanel(ContinuousColorInterface continuesColor, AbstractSettingsBox settingsBox) {
  	this.settingsBox = settingsBox;
  	if (continuesColor != null) 
  		setContinuesColor(continuesColor);
  	// The advanced dialog is modal, so the repaint after it shows whatever it changed.
  	addActionListener(e -> {
  		if (this.settingsBox != null && this.settingsBox.hasAdvanceSettings()) {
  			this.settingsBox.getAdvanceSettings().showModal();
  			repaint();
			} else {
				showChooser();
			}
  		});
    addMouseListener(this);
  }
  
  public ScalePanel(ContinuousColorInterface continuesColor, int index) {
  	this(continuesColor, null);
  	this.index = index;
  }
  
  /**
   * The clone shares the same scale object, so edits through either panel affect both; it has no
   * settings box.
   */
  public ScalePanel cloneScalePanel() {
  	return new ScalePanel(getContinuesColor(), index);
  }
  
  public ContinuousColorInterface getContinuesColor() {
  	return continuesColor;
  }

  public Color getFixedColor() {
  	if (continuesColor != null)
  		return continuesColor.getColor(index);
  	return null;
  }
  
  public int getType() {
  	return continuesColor.getType();
  }
  
	public void mouseClicked(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); }
	public void mouseExited(MouseEvent e) { setCursor(Cursor.getDefaultCursor()); }
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) { }
  
  public void paintComponent(Graphics g) {
    super.paintComponent(g);

    if (continuesColor != null) {
    	boolean fixed = continuesColor.toString().equalsIgnoreCase("Fixed");
    	
    	Graphics2D g2d = (Graphics2D) g;

      int width = getWidth() - insets * 2;
      int height = getHeight() - insets * 2;

      // Fill the interior with the color.
      if (fixed) {
        g2d.setColor(continuesColor.getColor(index));
        g2d.fillRect(insets, insets, width, height);
      } else {
        // Spreads the colors over the width: with insets 0, width 100 and 10 colors, delta is
        // 10/101, so x from 0 to 100 walks the color index from 0 up to 9.
        double delta = (double)continuesColor.getNrColors() / (width - insets + 1);
        double p = 0;
        for (double i = insets; i <= width; i++, p=p+delta) {
          g2d.setColor(continuesColor.getColor((int)p));
          g2d.fillRect((int)i, insets, 1, height);
        }
      }

      // Draw the border:
      g2d.setColor(Color.black);
      g2d.drawRect(insets, insets, width-1, height-1);
    }
  }

  /**
   * Reverses only when the scale's state differs from b, so repeated calls with the same value
   * change nothing.
   */
  public void reverseColors(boolean b) {
	  if (continuesColor.isReversed() != b) {
		  continuesColor.reverseColors();
		  repaint();
	  }
  }

  public void setContinuesColor(ContinuousColorInterface continuesColor) { 
  	this.continuesColor = continuesColor;
  	repaint();
  }
  
  public void setFixedColor(Color col) {
  	if (continuesColor != null) {
  		continuesColor.setColor(index, col);
  		repaint();
  	}
  }
  
  public void setInsets(int insets) { this.insets = insets; }

  public void setNoVisibleColors(int no) {
  	continuesColor.setNoVisibleColors(no);
  	repaint();
  }
  
  /**
   * Does nothing unless the scale is named "Fixed".
   */
  public void showChooser() {
  	
  	if (continuesColor != null && 
  			continuesColor.toString().equalsIgnoreCase("Fixed")) {
  	
  		// Red is the starting color when the scale has no colors, so getColor is never called on
  		// an empty list.
  		Color c = Color.red;
    	if (continuesColor.getNrColors() > 0)
    		c = continuesColor.getColor(index);
			c = showDialog(IniManager.getMainFrame(), "Choose color", c);
			// A cancelled dialog returns null and leaves the color unchanged.
			if (c != null) {
				continuesColor.setColor(index, c);
				repaint();
			}
			return;
  	}
  }
}
