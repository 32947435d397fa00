/*
 * Builds a dialog panel with a left column of clickable tiles, one per toggle item, and a bordered
 * center area holding a BreezeNodePanel. Pressing a tile marks it as the only selected tile and
 * passes its item to the node panel. Once any tile has been chosen, a SELECTED item event from the
 * node panel triggers the dialog's OK handler. getResult returns the selected tile's item and
 * getType returns the node panel's own selection. Tile icons are shapes picked by the function
 * type parsed from the item name.
 */
package se.telsatia.breeze.frontend.common.swing.dialog.card;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lombok.Getter;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeButtonInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeGradientPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeTogglePanel;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class BreezeNodeTogglePanel extends AbstractBreezeCustomPanel {
	/**
	 * Tiles in the order they were added, so an index passed to setSelectedIndex matches the order
	 * of toggleItems.
	 */
	private final List<TogglePanel> togglePanelList = new ArrayList<>();
	private final BreezeNodePanel methodPanel;
	/**
	 * Last tile passed to setSelectedItem. It stays null until the first selection, so node-panel
	 * events fired before then do not reach the OK handler.
	 */
	private TogglePanel togglePanel;

	public BreezeNodeTogglePanel(final List<? extends BreezeTogglePanel.ToggleItem> toggleItems, final BreezeType pageType, final String defaultNodeSelected) {
		methodPanel = new BreezeNodePanel(defaultNodeSelected);
		JPanel toggleMainPanel = new JPanel();
		JPanel centerPanel = new JPanel();
		setOpaque(false);
		setLayout(new GridBagLayout());
		// left panel with toggle buttons
		toggleMainPanel.setMinimumSize(new Dimension(130, 80));
		toggleMainPanel.setPreferredSize(new Dimension(130, 80));
		toggleMainPanel.setOpaque(false);
		toggleMainPanel.setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.insets = new Insets(0, 0, 0, 0);
		this.add(toggleMainPanel, gridBagConstraints1);
		// center panel
		centerPanel.setLayout(new GridBagLayout());
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.weighty = 1.0;
		gridBagConstraints1.insets = new Insets(20, 0, 0, 0);
		this.add(centerPanel, gridBagConstraints1);
		centerPanel.setOpaque(false);
		centerPanel.setBorder(BorderFactory.createLineBorder(pageType.getColor(), 3));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		centerPanel.add(methodPanel, gridBagConstraints);
		// optionDialog is inherited; passing null means the OK handler gets no mouse event.
		methodPanel.addItemListener((e) -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				if (togglePanel != null) {
					optionDialog.okButtonMouseClicked(null);
				}
			}
		});
		// With null items, no tiles, filler or default selection are created and the relative size
		// is left unset.
		if (toggleItems != null) {
			BreezeFrame.setRelativeSize(this, 0.8);
			for (BreezeTogglePanel.ToggleItem<? extends AbstractCardInfo> toggleItem : toggleItems) {
				gridBagConstraints = new GridBagConstraints();
				// togglePanelList is still empty while the first tile is built, so the first tile
				// gets a 40 px top inset and later tiles get 20.
				gridBagConstraints.insets = new Insets(20 + (togglePanelList.isEmpty() ? 20 : 0), 0, 0, 0);
				gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
				gridBagConstraints.fill = GridBagConstraints.BOTH;
				// The component count so far is the next free row, so tiles stack downward in list
				// order.
				gridBagConstraints.gridy = toggleMainPanel.getComponentCount();
				// This local shadows the togglePanel field, so the listener below acts on this
				// tile.
				TogglePanel togglePanel = new TogglePanel(toggleItem, pageType);
				togglePanel.setPreferredSize(new Dimension(0, 60));
				togglePanel.setName(toggleItem.getName());
				toggleMainPanel.add(togglePanel, gridBagConstraints);
				// Registered on both the tile and its label, so presses and hovers over the label
				// act the same as over the tile.
				togglePanel.addSelectListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						setSelectedItem(togglePanel);
					}

					@Override
					public void mouseEntered(MouseEvent e) {
						togglePanel.setHovering(true);
					}

					@Override
					public void mouseExited(MouseEvent e) {
						togglePanel.setHovering(false);
					}
				});
				togglePanelList.add(togglePanel);
			}
			// The filler takes all the leftover weight, so the tiles stay packed at the top of the
			// column.
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.insets = new Insets(20, 0, 0, 0);
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.gridy = toggleMainPanel.getComponentCount();
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			JPanel emptyPanel = new JPanel();
			emptyPanel.setOpaque(false);
			toggleMainPanel.add(emptyPanel, gridBagConstraints);
			// default selection
			if (!togglePanelList.isEmpty()) {
				setSelectedIndex(0);
			}
		}
	}

	@Override
	public void customButton(BreezeButton prevButton, BreezeButton okButton, BreezeButton cancelButton) {
		// Only Close remains; confirming happens through the node panel's selection event.
		okButton.setVisible(false);
		cancelButton.setText("Close");
	}

	public class TogglePanel extends BreezeGradientPanel implements BreezeButtonInterface {
		@Getter private final BreezeTogglePanel.ToggleItem<? extends AbstractCardInfo> toggleItem;
		private final BreezeLabel headerLabel = new BreezeLabel();
		@Getter private boolean selected = false;
		private final Color[] colorNormal;
		private final Color[] colorHover;
		private final Color[] colorSelected;
		private boolean hovering = false;

		public TogglePanel(final BreezeTogglePanel.ToggleItem<? extends AbstractCardInfo> toggleItem, final BreezeType pageType) {
			// Save the toggle item
			this.toggleItem = toggleItem;
			// Normal and hover colors come from the theme, the selected color from the page type
			final Color color = pageType.getColor();
			final BreezeTheme theme = BreezeTheme.getInstance();
			final Color colorNorm = theme.getPlotGridColor();
			// updateColors reads index 0 as border, 1 as foreground and 2 as background.
			colorNormal = new Color[]{colorNorm, colorNorm, colorNorm};
			colorHover = new Color[]{colorNorm, colorNorm, colorNorm};
			colorSelected = new Color[]{color, color, color};
			// Set the cursor to hand
			this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// Add the icon and description to the panel
			final String name = toggleItem.getName();
			headerLabel.setText(name);
			// If the parsed type has no shape, createIcon returns null and the label shows text
			// only.
			headerLabel.setIcon(createIcon(AbstractBreezeFunctionInfo.FunctionType.parse(name), 14, theme.getLabelForeground()));
			headerLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			headerLabel.setVerticalTextPosition(SwingConstants.TOP);
			headerLabel.setFontSize(16);
			setLayout(new GridBagLayout());
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.insets = new Insets(0, 0, 0, 0);
			add(headerLabel, gridBagConstraints);
			// Set the normal colors
			updateColors();
		}

		public void setHovering(boolean hovering) {
			this.hovering = hovering;
			updateColors();
		}

		/**
		 * Adds the listener to the panel and to its label, because the label would otherwise
		 * receive the mouse events over its area.
		 */
		public synchronized void addSelectListener(MouseListener l) {
			super.addMouseListener(l);
			headerLabel.addMouseListener(l);
		}

		/**
		 * The item is passed to methodPanel even when deselecting, so the last call in
		 * setSelectedItem decides which item the node panel ends with.
		 */
		public void setSelected(boolean selected) {
			// Setup the method selection
			methodPanel.setSelectedItem(toggleItem);
			this.selected = selected;
			updateColors();
		}

		private void updateColors() {
			// Selected takes priority over hovering, so leaving a selected tile keeps its selected
			// colors.
			final Color[] color = selected ? colorSelected : (hovering ? colorHover : colorNormal);
			setForeground(color[1]);
			setBackground(color[2]);
			headerLabel.setForeground(selected ? Color.white : BreezeTheme.getInstance().getLabelForegroundDifuse());
			setBorder(BorderFactory.createLineBorder(color[0]));
		}

		/**
		 * Calls mousePressed on each of the panel's mouse listeners, including the select adapter,
		 * so a programmatic click selects the tile; the null event means those listeners must not
		 * read it.
		 */
		@Override public void doClick() {
			for (MouseListener listener : getMouseListeners()) {
				listener.mousePressed(null);
			}
		}
	}

	/**
	 * Throws IndexOutOfBoundsException unless 0 <= index < number of tiles.
	 */
	public void setSelectedIndex(int index) {
		setSelectedItem(togglePanelList.get(index));
	}

	/**
	 * Every tile is cleared first and the chosen one is set last, so it is the only tile left
	 * selected and its item is the last one passed to methodPanel.
	 */
	private void setSelectedItem(TogglePanel panel) {
		this.togglePanel = panel;
		for (TogglePanel togglePanel : togglePanelList) {
			togglePanel.setSelected(false);
		}
		panel.setSelected(true);
	}

	@Override public boolean usePreferredSize() {
		return true;
	}

	/**
	 * Returns null for types that have no shape; otherwise passes a fully transparent color and
	 * the given color to ImageHelper with a square size.
	 */
	public static ImageIcon createIcon(final AbstractBreezeFunctionInfo.FunctionType type, final int size, final Color color) {
		final Shape shape = createShape(type, size);
		if (shape != null) {
			return ImageHelper.shapeToImageIcon(shape, size, size, new Color(0, 0, 0, 0), color);
		} else {
			return null;
		}
	}

	/**
	 * For size 14: Segmentation is a 14x14 circle; Descriptor is a 14-wide rectangle from y 3.5
	 * with height 7; Action is a diamond through (0,7), (7,14), (14,7) and (7,0). Any other type
	 * gives null, and a null type throws NullPointerException in the switch.
	 */
	private static Shape createShape(final AbstractBreezeFunctionInfo.FunctionType type, final int size) {
		switch (type) {
			case Segmentation -> {
				return new Ellipse2D.Double(0, 0, size, size);
			}
			case Descriptor -> {
				return new Rectangle2D.Double(0, size / 4d, size, size / 2d);
			}
			case Action -> {
				final GeneralPath romb = new GeneralPath();
				romb.moveTo(0, size / 2d);
				romb.lineTo(size / 2d, size);
				romb.lineTo(size, size / 2d);
				romb.lineTo(size / 2d, 0);
				return romb;
			}
		}
		return null;
	}

	@Override
	public BreezeTogglePanel.ToggleItem<? extends AbstractCardInfo> getResult() {
		// Returns the item of the first selected tile, or null when there are no tiles.
		for (TogglePanel panel : togglePanelList) {
			if (panel.isSelected()) {
				return panel.getToggleItem();
			}
		}
		return null;
	}

	/**
	 * This is the node panel's current selection, which can differ from the tile item returned by
	 * getResult.
	 */
	public AbstractCardInfo getType() {
		return methodPanel.getSelectedItem();
	}
}
