/*
 * A JTextField that, while empty, draws a muted hint string over its normal painting.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextField;

public class BreezeTextFieldEmptyText extends JTextField {
	private String emptyText;

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		String text = emptyText;
		if (text != null && getText().length() == 0) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setFont(getFont());
			FontMetrics fm = g2.getFontMetrics();
			g2.setColor(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
			// Drawn after super.paint so the hint sits on top; x = 5 matches the 5-pixel left
			// border, and with height 25 and font height 18 the baseline is 25 - 6 = 19.
			g2.drawString(text, 5, getHeight() - fm.getHeight() / 3);
		}
	}

	public void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
	}
}
