/*
 * Turns a quick horizontal mouse drag into wizard navigation: dragging leftward presses next, and
 * dragging rightward presses previous. The first drag event records the start point and time, and
 * the release judges distance and duration. The sliding flag lets click listeners on the page
 * ignore the click that ends a drag.
 */
package se.telsatia.map.common.wizard.script;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class BasicSlideAdapter extends MouseAdapter
{
	private final BasicWizardPage basicWizardPage;
	private Point mouseBegin;
	private long mouseStart;
	private boolean sliding = false;

	public BasicSlideAdapter(final BasicWizardPage basicWizardPage)
	{
		super();
		this.basicWizardPage = basicWizardPage;
	}

	public void addComponent(final Component component)
	{
	}

	public boolean isSliding()
	{
		return sliding;
	}

	@Override
	public void mouseDragged(final MouseEvent e)
	{
		super.mouseDragged(e);

		// Only the first drag event of a gesture records the start; later drags are ignored until
		// the release clears mouseBegin.
		if (mouseBegin == null)
		{
			mouseBegin = e.getPoint();
			mouseStart = e.getWhen();
			sliding = true;
		}
	}

	@Override
	public void mousePressed(final MouseEvent e)
	{
		super.mousePressed(e);

		// sliding stays true from the first drag until the next press, so a click delivered after
		// a drag still reads as sliding.
		sliding = false;
	}

	@Override
	public void mouseReleased(final MouseEvent e)
	{
		super.mouseReleased(e);

		if (mouseBegin != null)
		{
			final Point mouseEnd = e.getPoint();
			final long mouseDiff = e.getWhen() - mouseStart;
			final double absDiffSliding = Math.abs(mouseBegin.getX() - mouseEnd.getX());

			// A swipe needs more than 150 pixels horizontally in under 800 ms. For example, a
			// start at x=400 and an end at x=200 after 500 ms gives 200 > 150, and since 400 > 200
			// the page moves next.
			if (absDiffSliding > 150 && mouseDiff < 800)
			{
				if (mouseBegin.getX() > mouseEnd.getX())
				{
					basicWizardPage.pressNextButton();
				} else
				{
					basicWizardPage.pressPreviousButton();
				}
			}

			// Cleared whether or not a swipe was recognised, so the next drag records a fresh
			// start.
			mouseBegin = null;
		}
	}
}
