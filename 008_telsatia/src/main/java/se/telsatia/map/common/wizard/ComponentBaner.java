package se.telsatia.map.common.wizard;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import se.telsatia.map.components.paint.AbstractPaint;

/**
 * Creates a image based on the paint method.
 */
public class ComponentBaner extends BufferedImage {

	/**
	 * Standalone preview that shows a 100x200 banner built with paint method 10.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		JLabel label = new JLabel();
		frame.getContentPane().add(label);
		ComponentBaner com = new ComponentBaner(100, 200, 10);

		label.setIcon(new ImageIcon(com));

		frame.pack();
		frame.setVisible(true);

	}

	/**
	 * Constructor
	 * 
	 * @param width
	 *            - width of the image
	 * @param height
	 *            - height of the image
	 * @param method
	 *            - paint method, see {@link AbstractPaint}
	 */
	public ComponentBaner(int width, int height, int method) {
		// ARGB keeps the alpha channel so the translucent gradient composites correctly.
		super(width, height, BufferedImage.TYPE_INT_ARGB);

		// Configure the graphics object to the image buffer.
		Graphics2D g2 = (Graphics2D) getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		AbstractPaint paint = AbstractPaint.getPaintMethod(method);
		createImage(g2, paint);
		// The graphics context is released here, since it is only needed during construction.
		g2.dispose();
	}

	private void createImage(Graphics2D g2, AbstractPaint paint) {

		// Clear the image buffer
		g2.setColor(Color.white);
		// A white background is drawn first so areas the paint method leaves untouched are not
		// transparent.
		g2.fillRect(0, 0, getWidth(), getHeight());

		// Draw the effect to the image buffer
		if (paint != null) {
			paint.paintComponent(g2);
		}

		// Draw a semi-transparent gradient on the image buffer to smooth out
		// the effect.
		g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 200), getWidth(), getHeight(), new Color(200, 200, 200, 200)));
		g2.fillRect(0, 0, getWidth(), getHeight());
	}

}
