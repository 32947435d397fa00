/*
 * Builds the main window as three stacked GridBagLayout rows: a top panel, a central BorderLayout
 * area that subclasses fill, and a 65-pixel gradient bar holding a menu button, a workspace panel
 * and a toolbar. Showing an entry is passed on to the toolbar and workspace panels. A theme change
 * runs in a fixed order: switch the global theme, clear caches of images drawn with the old theme,
 * recolour this panel and its children, show a toast, then repaint.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.MainPanelInterface;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.swing.BreezeGradientPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.card.BreezeNodePanel;
import se.telsatia.map.common.update.UpdateHelper;

public abstract class AbstractMainPanel extends JPanel
							implements MainPanelInterface {

	/**
	 * Owning window; it parents the theme toast and refreshes its own background when the theme
	 * changes.
	 */
	protected final BreezeFrame frame;

	private final BreezeGradientPanel bottomGradientPanel = new BreezeGradientPanel();
	private final MainComponents.WorkspacePanel workspacePanel;
	private final MainComponents.ToolbarPanel toolbarPanel;
	protected final BreezeMainTopCleanPanel topPanel;

	protected final JPanel mainPanel = new JPanel(new BorderLayout());

	public AbstractMainPanel(BreezeFrame frame, boolean fill) {
		super(new GridBagLayout());
		this.frame = frame;
		
		BreezeMasterCache.getInstance().getAnalyseList();

		GridBagConstraints gridBagConstraints;

		// Row 0, since gridy defaults to 0; HORIZONTAL fill stretches it to the column width,
		// which the main panel's weightx of 1 widens to the whole panel.
		topPanel = new BreezeMainTopCleanPanel(this);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
		add(topPanel, gridBagConstraints);

		// Transparent so that this panel's theme background shows behind the subclass content.
		mainPanel.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		// Only this row has weights, so it takes all spare width and height while the top and
		// bottom rows keep their preferred heights.
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		// Without fill the content keeps its preferred size and is centred in the spare space;
		// with fill it stretches over all of it.
		if (fill)
			gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		add(mainPanel, gridBagConstraints);

		// Width 0 leaves the width to the HORIZONTAL fill below; only the 65-pixel height is
		// fixed, and the minimum keeps the bar from collapsing in a short window.
		bottomGradientPanel.setPreferredSize(new Dimension(0, 65));
		bottomGradientPanel.setMinimumSize(new Dimension(0, 65));
		bottomGradientPanel.setLayout(new GridBagLayout());
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 20, 0, 0);
		bottomGradientPanel.add(new MainComponents.MenuButton(this), gridBagConstraints);
		
		// Only this column has weightx, so the workspace cell absorbs the bar's spare width and
		// pushes the toolbar in column 2 to the right edge.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 30, 0, 0);
		bottomGradientPanel.add(workspacePanel = new MainComponents.WorkspacePanel(), gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 0, 0);
		bottomGradientPanel.add(toolbarPanel = new MainComponents.ToolbarPanel(this), gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		// Row 2 sits below the weighted main row, so the bar stays at the bottom and spans the
		// full width.
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(bottomGradientPanel, gridBagConstraints);

	}

	public final BreezeFrame getFrame() {
		return frame;
	}

	@Override
	public void showSelectedEntry(boolean init) {
		// Toolbar setup runs only when init is true; both onShow calls run on every call, toolbar
		// first.
		if(init)
			toolbarPanel.init();
		toolbarPanel.onShow();
		workspacePanel.onShow();
	}

	@Override
	public final void cleanUp() {

	}

	/**
	 * The theme must be switched and the caches cleared before updateTheme, because updateTheme
	 * reads its colours from the current BreezeTheme instance.
	 */
	public final void changeTheme(String theme) {
		changeThemeClearInstance(getFrame(), theme);
		updateTheme();
		ToastHandler.getInstance().showToast(getFrame(), StringHelper.formatLabel(theme) + " theme selected");
		repaint();
	}
	
	/**
	 * Switches the theme and clears the caches drawn with the old one; the caller repaints its own
	 * window afterwards.
	 */
	public static void changeThemeClearInstance(BreezeFrame frame, String theme) {
		BreezeTheme.changeTheme(theme);
		ThumbnailManager.clearInstance();
		BreezeNodePanel.clearCache();
		BreezeOptionDialog.clearIconCache();
	}

	/**
	 * Reads whatever theme is current, so calling it without BreezeTheme.changeTheme first just
	 * reapplies the same colours. The gradient bar uses the main colour as foreground and a darker
	 * shade of it as background in dark mode, a brighter one otherwise.
	 */
	protected void updateTheme() {
		BreezeTheme theme = BreezeTheme.getInstance();
		Color backgroundColor = theme.getMainPanelBackground();
		frame.setBackgroundFromTheme();
		bottomGradientPanel.setForeground(theme.getTelsatiaMainColor());
		if(theme.isDarkMode()) {
			bottomGradientPanel.setBackground(theme.getTelsatiaMainColor().darker());
		} else {
			bottomGradientPanel.setBackground(theme.getTelsatiaMainColor().brighter());
		}
		setBackground(backgroundColor);
		setForeground(backgroundColor);
		toolbarPanel.updateTheme();
		topPanel.updateTheme();
	}

	/**
	 * Subclasses may override these two to report another product or version; the defaults are the
	 * Breeze product and the Breeze version formatted with true.
	 */
	protected UpdateHelper.Product getProduct() {
		return UpdateHelper.Product.Breeze;
	}

	protected String getVersion() {
		return "Version " + InitClass.getBreezeVersion().format(true);
	}
}
