/*
 * Decodes one image from the stream with ImageIO and shows it in a window that pack sizes to the
 * image.
 */
package com.zebra.jpos.jniscanner;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Window that shows an image received from the device.
 */
public class Picture2 extends JFrame
{
	private static final long serialVersionUID = 1L;

	public Picture2(ImageInputStream picStream)
	{
		super("Scanner image");
		BufferedImage image = null;
		try
		{
			image = ImageIO.read(picStream);
		}
		catch (IOException ioe)
		{
			image = null;
		}
		// ImageIO.read gives null when no reader accepts the stream, so that case and a read error
		// both show the text label.
		getContentPane().add(image == null ? new JLabel("Image could not be read") : new JLabel(new ImageIcon(image)));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}
}
