/*
 * Paints an image centered at its natural size or, while no image is set, a three-dot loading
 * indicator whose filled dot is `loadIndex`. `setImage(Image, Runnable)` moves the filled dot on
 * by one. It also schedules `r` on the shared timer after 300 ms, with at most one pending task
 * per panel. A caller whose `r` retries the load and passes null again therefore gets a dot that
 * steps forward about every 300 ms.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

public class ImageRenderPanel extends JPanel
{
	/**
	 * One non-daemon timer thread shared by all panels, so scheduled tasks run on that thread
	 * rather than the Swing event thread.
	 */
	public static final Timer loadTimer = new Timer("LoadTimer", false);

	protected Image image = null;
	protected double scale;
	protected int sw;
	protected int sh;
	protected int sx;
	protected int sy;

	public ImageRenderPanel()
	{
		setOpaque(false);
	}
	private int loadIndex;
	private boolean taskScheduled;

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		final double w = getWidth();
		final double h = getHeight();

		if (image != null)
		{
			if (w > 0 && h > 0)
			{
				final double iw = image.getWidth(null);
				final double ih = image.getHeight(null);

				// Scale is fixed at 1; the size and origin are kept in protected fields after each
				// paint.
				scale = 1;
				sw = (int) (scale * iw);
				sh = (int) (scale * ih);

				// Example: panel width 200 and image width 100 give `sx` = 100 - 50 = 50,
				// centering the image; `sw / 2` is integer division.
				sx = (int) (w / 2 - sw / 2);
				sy = (int) (h / 2 - sh / 2);

				g.drawImage(image, sx, sy, sw, sh, null);
			}
		}
		else
		{
			// Loading indicator: three circles, the current one filled
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			        RenderingHints.VALUE_ANTIALIAS_ON);
			// Example with `w` = 120: `d` = 20, `dot` = 12, `startX` = 60 - 20 - 6 = 34. The dots
			// start at 34, 54 and 74, so the middle dot's center is at 60, the panel's center.
			int d = (int) (w/6);
			int dot = (int) (w/10);
			int startX = (int) (w/2 - d - dot/2);
			int startY = (int) (h/2 - dot/2);
			BreezeTheme theme = BreezeTheme.getInstance();
			g2.setColor(theme.getLabelForegroundMoreDifuse());
			g2.fillOval(startX+loadIndex*d, startY, dot, dot);
			for (int i = 0; i < 3; i++)
			{
				g2.drawOval(startX+i*d, startY, dot, dot);
			}
		}

	}

	public void setImage(Image i)
	{
		image = i;
		repaint();
	}

	public void setImage(Image i, Runnable r)
	{
		image = i;
		// The flag lets only one timer task wait per panel; further null calls just repaint.
		if(image == null && !taskScheduled)
		{
			taskScheduled = true;
			// Moves the filled dot through 0, 1, 2 and back to 0.
			loadIndex++;
			if (loadIndex == 3)
			{
				loadIndex=0;
			}
			loadTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					r.run();
					// Cleared only after `r` returns, so a `setImage(null, ...)` call made inside
					// `r` itself schedules no new task.
					taskScheduled = false;
				}
			}, 300);
		}
		repaint();
	}
}
