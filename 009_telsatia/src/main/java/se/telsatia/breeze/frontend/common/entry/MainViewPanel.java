/*
 * Wraps one view panel in two nested split panes. The outer pane holds the left settings panel and
 * an inner pane. The inner pane holds the view, with a toggle button on each side, and the right
 * settings panel. Each settings panel gets the split pane it sits in, its own toggle button and
 * the view panel. Resize listeners on both panes pass size changes to the matching settings panel,
 * and showEntrySettings sends one entry to both panels.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.swing.BreezeSplitPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;

/**
 * A view panel that extends a split panel with three parts. Left side shows an
 * optional entry setting panel where the user may select various list options.
 * The right side is divided into two. The left side of it is the actual view
 * panel shown, and the right is an optional entry setting panel.
 */
public class MainViewPanel extends BreezeSplitPane {

	private final BreezeSplitPane rightSplitPane = new BreezeSplitPane();
	private final EntrySettingsPanel.ToggleButton leftButton = new EntrySettingsPanel.ToggleButton(false);
	/**
	 * The flag given to each button matches the side flag given to its settings panel below: false
	 * for left and true for right.
	 */
	private final EntrySettingsPanel.ToggleButton rightButton = new EntrySettingsPanel.ToggleButton(true);
	private final EntrySettingsPanel leftSettingsPanel;
	private final EntrySettingsPanel rightSettingsPanel;

	private final AbstractViewPanel viewPanel;

	public MainViewPanel(AbstractViewPanel viewPanel) {
		// The default margin is a 10-pixel empty border on every side of the view.
		this(viewPanel, 10);
	}

	public MainViewPanel(AbstractViewPanel viewPanel, int hm) {
		this.viewPanel = viewPanel;
		setBackground(Color.white);
		// A resize weight of 1.0 gives the inner pane's extra width to its left side, the view, so
		// the right settings panel keeps its width when the window is resized.
		rightSplitPane.setResizeWeight(1.0);

		BreezeTheme theme = BreezeTheme.getInstance();
		JPanel mainViewHorizontalPanel = new JPanel();
		mainViewHorizontalPanel.setBackground(theme.getPanelBackground());
		mainViewHorizontalPanel.setLayout(new GridBagLayout());
		GridBagConstraints c2 = new GridBagConstraints();
		// Default constraints place the left button in the first free column, column 0. It is not
		// stretched, so it keeps its preferred size.
		mainViewHorizontalPanel.add(leftButton, c2);

		JPanel panelOfView = new JPanel(new BorderLayout());
		panelOfView.setOpaque(false);
		// A margin of zero or less adds no border.
		if (hm > 0) {
			panelOfView.setBorder(BorderFactory.createEmptyBorder(hm, hm, hm, hm));
		}
		panelOfView.add(viewPanel, BorderLayout.CENTER);
		
		// Column 1 is the only cell with weight and fill, so the view takes all spare room between
		// the two buttons.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 1;
		c.weightx = 1;
		c.weighty = 1;
		mainViewHorizontalPanel.add(panelOfView, c);

		c2 = new GridBagConstraints();
		c2.gridx = 2;
		mainViewHorizontalPanel.add(rightButton, c2);

		// The left panel gets this outer pane and the right panel gets the inner pane, so each one
		// works on the divider of the pane that holds it.
		leftSettingsPanel = new EntrySettingsPanel(this, viewPanel, leftButton, false);
		rightSettingsPanel = new EntrySettingsPanel(rightSplitPane, viewPanel, rightButton, true);

		setLeftComponent(leftSettingsPanel);
		setRightComponent(rightSplitPane);

		rightSplitPane.setLeftComponent(mainViewHorizontalPanel);
		rightSplitPane.setRightComponent(rightSettingsPanel);

		// The outer pane's size matters to the left panel and the inner pane's size to the right
		// panel, so each pane gets its own listener.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				leftSettingsPanel.parentResized();
			}
		});

		rightSplitPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				rightSettingsPanel.parentResized();
			}
		});
	}

	public EntrySettingsPanel getLeftSettingsPanel() {
		return leftSettingsPanel;
	}

	public EntrySettingsPanel getRightSettingsPanel() {
		return rightSettingsPanel;
	}

	public BreezeSplitPane getRightSplitPane() {
		return rightSplitPane;
	}

	public void showEntrySettings(Object listEntry, ViewClass viewClass) {
		leftSettingsPanel.showEntry(listEntry, viewClass);
		rightSettingsPanel.showEntry(listEntry, viewClass);
	}

	public AbstractViewPanel getViewPanel() {
		return viewPanel;
	}
}
