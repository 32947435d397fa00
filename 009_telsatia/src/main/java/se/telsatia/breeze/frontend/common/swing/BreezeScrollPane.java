/*
 * A scroll pane with the theme's colours, a 16 px vertical wheel step, and by default no borders.
 * The static setTheme applies the same colours and flat arrow buttons to any JScrollPane. Helpers
 * add a line border, scroll to the top later on the event thread, or jump to the bottom on the
 * next scroll bar adjustment.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class BreezeScrollPane extends JScrollPane {

	public BreezeScrollPane() {
		this(null);
	}

	public BreezeScrollPane(Component component) {
		this(component, false);
	}

	public BreezeScrollPane(Component component, boolean lineBorder) {
		super(component);
		// Without lineBorder both the outer border and the viewport border are removed, so the
		// pane sits flush.
		if (!lineBorder) {
			setBorder(null);
			setViewportBorder(null);
		}
		// Set up scroll bar
		getVerticalScrollBar().setUnitIncrement(16);
		setTheme(this);
	}

	/**
	 * Static so that panes not created by this class can get the same look.
	 */
	public static void setTheme(JScrollPane scrollPane) {
		BreezeTheme instance = BreezeTheme.getInstance();
		// Set up background
		scrollPane.setBackground(instance.getPanelBackground());
		// Set up scroll bar
		scrollPane.getVerticalScrollBar().setBackground(instance.getSettingPanelBackground());
		scrollPane.getHorizontalScrollBar().setBackground(instance.getSettingPanelBackground());
		// Each bar gets its own UI instance; the theme colours are read when the UI is installed.
		scrollPane.getVerticalScrollBar().setUI(createUI(instance));
		scrollPane.getHorizontalScrollBar().setUI(createUI(instance));
	}

	private static BasicScrollBarUI createUI(BreezeTheme instance) {
		return new BasicScrollBarUI() {
			@Override
			protected void configureScrollBarColors() {
				// Only the thumb colour is overridden; the track colour comes from the scroll
				// bar's background set in setTheme.
				this.thumbColor = instance.getPanelBackground150();
			}

			@Override
			protected JButton createDecreaseButton(int orientation) {
				JButton jButton = super.createDecreaseButton(orientation);
				jButton.setBackground(instance.getSettingPanelBackground());
				jButton.setBorder(BorderFactory.createEmptyBorder());
				return jButton;
			}

			@Override
			protected JButton createIncreaseButton(int orientation) {
				JButton jButton = super.createIncreaseButton(orientation);
				jButton.setBackground(instance.getSettingPanelBackground());
				jButton.setBorder(BorderFactory.createEmptyBorder());
				return jButton;
			}
		};
	}

	/**
	 * Borders the viewport rather than the pane, in the theme's faint label colour.
	 */
	public void setLineBorder() {
		BreezeTheme instance = BreezeTheme.getInstance();
		setViewportBorder(
				BorderFactory.createLineBorder(instance.getLabelForegroundMoreDifuse()));
	}

	public static class VerticalOnly extends BreezeScrollPane {

		public VerticalOnly(Component component) {
			super(component);
			// Horizontal scrolling is turned off, so content wider than the view is cut off
			// instead of scrolled.
			this.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		}
	}

	public void scrollToTop() {
		// Deferred so it runs after pending layout, which could otherwise reset the position.
		SwingUtilities.invokeLater(() -> getVerticalScrollBar().setValue(0));
	}

	public void scrollToBottom() {
		// One-shot: waits for the next change to the vertical bar, for example after content
		// grows, jumps to the maximum, then removes itself. If no change ever happens, the
		// listener stays registered.
		AdjustmentListener adjustmentListener = new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				Adjustable adjustable = e.getAdjustable(); // 获取事件源
				adjustable.setValue(adjustable.getMaximum()); // 滚动到底部
				// 移除监听器
				getVerticalScrollBar().removeAdjustmentListener(this);
			}
		};

		getVerticalScrollBar().addAdjustmentListener(adjustmentListener);
	}
}
