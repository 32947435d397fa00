package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Desktop pane with two groups (UPPER and DOWN), each containing
 * {@link BreezeFrame} internal frames.
 *
 * Resize logic:
 *  - the user-resized internal frame controls exactly one direct neighbour
 *  - resizing the last UPPER frame moves the split between the two groups
 *  - minimized frames are docked and not part of main layout
 *
 * Layout changes made by the pane itself are flagged as internal so they do
 * not re-trigger resize logic.
 */
public class BreezeDesktopPane extends JDesktopPane {

	public enum LayoutMode { VERTICAL_SPLIT, HORIZONTAL_SPLIT }

	public enum DockSide { UPPER, DOWN }

	private LayoutMode layoutMode = LayoutMode.VERTICAL_SPLIT;

	private int upperPercent = 50;

    private BreezeFrame lastResizedFrame;

    // Global counter just to assign a unique creation index to each frame
    private int globalFrameCounter = 0;

    private boolean internalLayoutChange = false;

	private final Timer layoutTimer;

    public BreezeDesktopPane() {
        setBackground(Color.LIGHT_GRAY);
		// Coalesces the burst of resize and move events during a drag into one layout 150 ms after
		// the last event.
		layoutTimer = new Timer(150, e -> {
			revalidate();
			repaint();
		});
		layoutTimer.setRepeats(false);
	}

    @Override
    public void add(Component comp, Object constraints) {
        // A frame keeps its first index when it is added again, so reattaching keeps its place in
        // the group order.
        if (comp instanceof BreezeFrame bf && bf.logicalIndex == -1) {
            bf.logicalIndex = globalFrameCounter++;
        }
        super.add(comp, constraints);
    }

    @Override
    public Component add(Component comp) {
        if (comp instanceof BreezeFrame bf && bf.logicalIndex == -1) {
            bf.logicalIndex = globalFrameCounter++;
        }
        return super.add(comp);
    }


    // ------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------
    public void setLayoutMode(LayoutMode mode) {
        this.layoutMode = mode;
        revalidate();
        repaint();
    }

	public LayoutMode getLayoutMode() {
		return layoutMode;
	}

	/**
	 * Keeps each group at least 10 percent of the pane so a drag cannot collapse it completely.
	 */
	private int clampPercent(int v) {
		return Math.max(10, Math.min(90, v));
	}

	@Override
	public void doLayout() {
		// setBounds calls made during this layout fire componentResized and componentMoved; this
		// guard and the flag checked in handleInteraction keep those events from being taken as
		// user resizes.
		if (internalLayoutChange) {
			return;
		}

		Dimension d = getSize();
		final int w = d.width;
		final int h = d.height;
		if (w == 0 || h == 0) {
			return;
		}

		java.util.List<BreezeFrame> frames = new ArrayList<>();
		for (Component c : getComponents()) {
			// Detached frames live in their own dialog and hidden frames take no space, so neither
			// is laid out.
			if (c instanceof BreezeFrame f && !f.isDetached() && f.isVisible()) {
				frames.add(f);
			}
		}

		BreezeFrame maximized = null;
		for (BreezeFrame f : frames) {
			if (f.isMaximized()) {
				maximized = f;
				break;
			}
		}

		// Set before any setBounds call and cleared in finally, so the early return for a
		// maximized frame also clears it.
		internalLayoutChange = true;
		try {

			// --- Special case: one frame is maximized -------------------
			if (maximized != null) {
				maximized.setBounds(0, 0, w, h);
				for (BreezeFrame f : frames) {
					// Setting these frames invisible would drop them from the frame list and reset
					// the layout, so they stay visible and are parked off-screen.
					if (f != maximized) {
						// Move the others off-screen instead of hiding them
						f.setBounds(-10000, -10000, 0, 0);
					}
				}
				return;
			}

			// Split top / bottom
			java.util.List<BreezeFrame> upper = new ArrayList<>();
			java.util.List<BreezeFrame> down = new ArrayList<>();
			for (BreezeFrame f : frames) {
				if (f.getDockSide() == DockSide.UPPER) {
					upper.add(f);
				} else {
					down.add(f);
				}
			}

			// Keep creation order within each group
			Comparator<BreezeFrame> byIndex = Comparator.comparingInt(f -> f.logicalIndex);
			upper.sort(byIndex);
			down.sort(byIndex);

			// --- Update Partition (if user was the one resizing) --------------------
			if (lastResizedFrame != null && !upper.isEmpty()
					&& (lastResizedFrame == upper.get(upper.size() - 1))
					&& lastResizedFrame.getDockSide() == DockSide.UPPER) {
				if (layoutMode == LayoutMode.VERTICAL_SPLIT) {
					int rightX = lastResizedFrame.getX() + lastResizedFrame.getWidth();
					upperPercent = clampPercent((int) Math.round(100.0 * rightX / w));
				} else {
					int bottomY = lastResizedFrame.getY() + lastResizedFrame.getHeight();
					upperPercent = clampPercent((int) Math.round(100.0 * bottomY / h));
				}
			}

			Rectangle upperArea;
			Rectangle downArea;

			if (layoutMode == LayoutMode.VERTICAL_SPLIT) {
				// Integer division rounds the upper area down; the down area takes the remainder
				// so the two always add up to w.
				int leftWidth = w * upperPercent / 100;
				int rightWidth = w - leftWidth;
				upperArea = new Rectangle(0, 0, leftWidth, h);
				downArea = new Rectangle(leftWidth, 0, rightWidth, h);
			} else {
				int topHeight = h * upperPercent / 100;
				int bottomHeight = h - topHeight;
				upperArea = new Rectangle(0, 0, w, topHeight);
				downArea = new Rectangle(0, topHeight, w, bottomHeight);
			}

			boolean vertical = (layoutMode == LayoutMode.VERTICAL_SPLIT);
			boolean horizontal = (layoutMode == LayoutMode.HORIZONTAL_SPLIT);

			layoutGroup(upper, upperArea, vertical);
			// In VERTICAL_SPLIT the upper group places its frames side by side and the down group
			// stacks them; HORIZONTAL_SPLIT reverses this.
			layoutGroup(down, downArea, horizontal);

			// Cleared only after both groups are laid out, because layoutGroup reads it to apply
			// the neighbour transfer.
			lastResizedFrame = null;

		} finally {
			internalLayoutChange = false;
		}
	}

	// ------------------------------------------------------------------------
	// Helper: layout frames within a group's parent area.
	// When 'vertical' is true, expanded frames are placed side by side across
	// the area width; otherwise they are stacked down the area height.
	// Minimized frames are docked as toolbar bars at the bottom of the area.
	// ------------------------------------------------------------------------
	private void layoutGroup(java.util.List<BreezeFrame> frames, Rectangle area, boolean vertical) {
		// An empty group returns early and its area stays blank; the other group does not grow
		// into it.
		if (frames.isEmpty()) return;

		java.util.List<BreezeFrame> minim = new ArrayList<>();
		java.util.List<BreezeFrame> expanded = new ArrayList<>();

		for (BreezeFrame f : frames) {
			if (f.isMinimized()) minim.add(f);
			else expanded.add(f);
		}

		// All frames are taken to have the same toolbar height, measured on the first frame.
		int toolbarH = frames.get(0).getToolbarHeight();

		// cross-size reserved for minimized frames
		int minimizedCrossSize = minim.size() * toolbarH;

		// ------------------------------------------------------------------------
		// Compute main axis layout
		// ------------------------------------------------------------------------
		int startX = area.x;
		int startY = area.y;

		int totalAxis = vertical ? area.width : area.height;
		// Height left for expanded frames once the minimized bars are docked
		int totalAxisForGroup = Math.max(0, area.height - minimizedCrossSize);

		// Minimized bars span the full area width and are stacked at the bottom
		int curY = startY + totalAxisForGroup;
		// Minimized frames are stacked below the expanded area, each exactly one toolbar high.
		for (BreezeFrame f : minim) {
			if (vertical) {
				// Horizontal bars stacked downward
				f.setBounds(startX, curY, totalAxis, toolbarH);
				curY += toolbarH;
			} else {
				// Horizontal bars stacked downward
				f.setBounds(startX, curY, area.width, toolbarH);
				curY += toolbarH;
			}
		}

		if (expanded.isEmpty()) return;

		// ------------------------------------------------------------------------
		// Expanded frames fill the remaining space
		// ------------------------------------------------------------------------
		long totalSize = vertical ? area.width : totalAxisForGroup;

		// Identify resized frame
		boolean resizeHappened = lastResizedFrame != null && expanded.contains(lastResizedFrame);


		// ------------------------------------------------------------------------
		// Layout expanded frames: vertical -> fill width, horizontal -> fill height
		// ------------------------------------------------------------------------
		// Ensure cached sizes are valid
		for (BreezeFrame f : expanded) {
			// Only frames without a size yet get an equal share; existing frames keep their size
			// so user resizes survive later layouts.
			if (f.cachedSize <= 0) {  // Only compute if not already set
				f.cachedSize = (int) (totalSize / expanded.size());
			}
		}

		// Handle user-triggered resize
		if (resizeHappened) {
			int idxResized = expanded.indexOf(lastResizedFrame);
			int resizedNewSize = vertical ? lastResizedFrame.getWidth() : lastResizedFrame.getHeight();

			// diff is measured against the size this frame had at the last layout, so it must be
			// read before cachedSize is overwritten.
			int diff = resizedNewSize - lastResizedFrame.cachedSize;
			lastResizedFrame.cachedSize = resizedNewSize;

			if (expanded.size() > 1) {  // Only adjust neighbor if multiple frames
				// Every frame except the last gives or takes space from its following neighbour;
				// the last frame uses the one before it instead.
				if (idxResized < expanded.size() - 1) {
					BreezeFrame nb = expanded.get(idxResized + 1);
					nb.cachedSize -= diff;
					// A neighbour is never squeezed below 50 pixels; the shortfall is taken back
					// from the resized frame. Example: neighbour at 80, diff 60 leaves 20, so
					// adjust is 30, the neighbour becomes 50 and the resized frame loses 30.
					if (nb.cachedSize < 50) {  // Min size
						int adjust = 50 - nb.cachedSize;
						nb.cachedSize = 50;
						lastResizedFrame.cachedSize -= adjust;
					}
				} else {
					BreezeFrame nb = expanded.get(idxResized - 1);
					nb.cachedSize -= diff;
					if (nb.cachedSize < 50) {
						int adjust = 50 - nb.cachedSize;
						nb.cachedSize = 50;
						lastResizedFrame.cachedSize -= adjust;
					}
				}
			}
		}


		// Ensure sum fills space
		long sumCached = 0;
		for (BreezeFrame f : expanded) sumCached += f.cachedSize;

		// Rounding in the equal split or the neighbour transfer can leave the sum off by a few
		// pixels; this pass makes the frames tile totalSize exactly. Example: 1000 split among 3
		// gives 333 each, sum 999, so the last frame gets 334.
		if (sumCached != totalSize) {
			long excess = totalSize - sumCached;

			if (!resizeHappened) {
				// No resize: redistribute proportionally
				if (sumCached == 0) sumCached = 1;  // Avoid div by 0
				int assigned = 0;
				for (int i = 0; i < expanded.size(); i++) {
					BreezeFrame f = expanded.get(i);
					int share = (int) Math.round(totalSize * ((double) f.cachedSize / sumCached));
					// The last frame takes whatever is left so rounding errors never accumulate
					// into a gap or overlap at the far edge.
					if (i == expanded.size() - 1) share = (int) totalSize - assigned;  // Last takes remainder
					// The 50 floor is applied after the remainder is computed, so a tiny last
					// share can push the total past totalSize.
					f.cachedSize = Math.max(50, share);  // Min size
					assigned += f.cachedSize;
				}
			} else {
				// Resize happened: scale all sizes so they fill the available space
				if (sumCached != 0) {  // Avoid div by 0
					// Scales every size by the same factor, so a resize that overshot the area
					// shrinks all frames proportionally. Example: sizes 600 and 500 in a 1000 area
					// give scale 0.909, so 545 and the remainder 455.
					double scale = (double) totalSize / sumCached;
					int assigned = 0;
					for (int i = 0; i < expanded.size(); i++) {
						BreezeFrame f = expanded.get(i);
						int newSize = (int) (f.cachedSize * scale);
						if (i == expanded.size() - 1) newSize = (int) totalSize - assigned;  // Adjust last
						f.cachedSize = newSize;
						assigned += newSize;
					}
				}
			}
		}

		// Set positions and sizes
		int axisPos = vertical ? startX : startY;
		for (BreezeFrame f : expanded) {
			int axisSize = f.cachedSize;

			if (vertical) {
				// side by side across the area width
				f.setBounds(axisPos, startY, axisSize, totalAxisForGroup);
				axisPos += axisSize;
			} else {
				// stacked down the area height
				f.setBounds(startX, axisPos, area.width, axisSize);
				axisPos += axisSize;
			}
		}
	}

	// ------------------------------------------------------------
	// Internal frame component
	// ------------------------------------------------------------
	public class BreezeFrame extends JInternalFrame {

		private final DockSide dockSide;
		// Creation index used to order frames within a group
		public int logicalIndex = -1;
		// Size value use for main axis partitioning
		public int cachedSize = -1;
		private final JComponent content;
        private final JPanel toolbar;

		private boolean minimized = false;
		private boolean maximized = false;
		private boolean detached = false;

        private Rectangle normalBounds = null;

		private JButton btnMinimize;
		private JButton btnMaximize;
		private JButton btnRemove;
		private JButton btnDetach;

		private JDialog floatingDialog;

        public BreezeFrame(String title, DockSide dockSide, JComponent content) {
            super("", true, true, true, true);
            this.dockSide = dockSide;
            this.content = content;

            // remove built-in title bar
            ((BasicInternalFrameUI) getUI()).setNorthPane(null);

            setBorder(BorderFactory.createLineBorder(Color.GRAY, 2));
            setLayout(new BorderLayout());

            toolbar = createToolbar(title);
            add(toolbar, BorderLayout.NORTH);
            add(content, BorderLayout.CENTER);

			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					handleInteraction();
				}

				@Override
				public void componentMoved(ComponentEvent e) {
					handleInteraction();
				}
			});

		}

        /**
         * Runs on every user drag; it records the frame and restarts the timer instead of laying
         * out right away.
         */
        private void handleInteraction() {
			// Only record if it's not detached, not maximized and not parked at zero size.
			// (Maximized windows resizing shouldn't trigger logic)
			if (!detached && !maximized && !internalLayoutChange && isVisible()
					&& getWidth() > 0 && getHeight() > 0) {
				lastResizedFrame = this;

				layoutTimer.restart();
			}
		}

		private JPanel createToolbar(String title) {
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBackground(Color.LIGHT_GRAY);
            
            // 5-pixel horizontal margins
            panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
                BorderFactory.createEmptyBorder(2, 5, 2, 5) // top, left, bottom, right
            ));

			JLabel titleLabel = new JLabel(title);
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
			buttonPanel.setOpaque(false);

			// Use retro-style glyphs
			btnMinimize = createToolButton("_");
			btnMaximize = createToolButton("[]");
			btnDetach = createToolButton("^");  // caret up
			btnRemove = createToolButton("X");

			btnMinimize.addActionListener(e -> toggleMinimize());
			btnMaximize.addActionListener(e -> toggleMaximize());
			btnRemove.addActionListener(e -> removeFrame());
			btnDetach.addActionListener(e -> {
				if (!detached) detachToDialog();
				else attachBackToDesktop();
			});

			buttonPanel.add(btnMinimize);
			buttonPanel.add(btnMaximize);
			buttonPanel.add(btnDetach);
			buttonPanel.add(btnRemove);

			panel.add(titleLabel, BorderLayout.WEST);
			panel.add(buttonPanel, BorderLayout.EAST);

			return panel;
		}

		private JButton createToolButton(String text) {
			JButton b = new JButton(text);
			b.setMargin(new Insets(1, 4, 1, 4));
			b.setFocusable(false);
			return b;
		}

		public DockSide getDockSide() {
			return dockSide;
		}

		public boolean isMinimized() {
			return minimized;
		}

		public boolean isMaximized() {
			return maximized;
		}

		public boolean isDetached() {
			return detached;
		}

		public int getToolbarHeight() {
			return toolbar.getPreferredSize().height;
		}

		private void toggleMinimize() {
			if (detached) return;

			if (minimized) {
				minimized = false;
				btnMinimize.setText("_");
				content.setVisible(true);
			} else {
				minimized = true;
				maximized = false;
				btnMinimize.setText("+");
				btnMaximize.setText("[]");
				content.setVisible(false);
			}
			revalidateDesktop();
		}

		private void toggleMaximize() {
			if (detached) return;

			if (maximized) {
				maximized = false;
				btnMaximize.setText("[]");
			} else {
				// Leave minimized state and save geometry before maximizing
				minimized = false;
				content.setVisible(true);
				btnMinimize.setText("_");

				maximized = true;
				// Geometry is saved before maximizing; doLayout recomputes bounds from cached
				// sizes.
				normalBounds = getBounds();
				btnMaximize.setText("][");
			}
			revalidateDesktop();
		}

		private void removeFrame() {
			// ensure floating dialog closes if detached
			if (detached && floatingDialog != null) {
				floatingDialog.dispose();
			}

			try {
				// A vetoed close is ignored; the frame is removed from the pane anyway.
				setClosed(true);
			} catch (Exception ignore) {
			}

			Container parent = getParent();
			if (parent != null) {
				parent.remove(this);
				revalidateDesktop();
			}
		}

		private void detachToDialog() {
			if (detached) return;

			minimized = false;
			maximized = false;
			content.setVisible(true);

			// The content is moved into the dialog rather than copied; a component can only have
			// one parent.
			remove(content);
			Window owner = SwingUtilities.getWindowAncestor(BreezeDesktopPane.this);
			floatingDialog = new JDialog(owner, getTitle());
			floatingDialog.setLayout(new BorderLayout());
			floatingDialog.add(content, BorderLayout.CENTER);

			JButton back = new JButton("Move back to layout");
			back.addActionListener(e -> attachBackToDesktop());

			JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			southPanel.add(back);
			floatingDialog.add(southPanel, BorderLayout.SOUTH);

			floatingDialog.setSize(400, 300);
			floatingDialog.setLocationRelativeTo(BreezeDesktopPane.this);

			// Closing the dialog moves the content back instead of disposing it
			floatingDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			floatingDialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					attachBackToDesktop();
				}
			});

			floatingDialog.setVisible(true);
			// Set before setVisible(false) so the componentResized or componentMoved events from
			// hiding are ignored by handleInteraction.
			detached = true;
            setVisible(false);
			revalidateDesktop();
		}

		private void attachBackToDesktop() {
			if (!detached) return;

			if (floatingDialog != null) {
				// The content is taken out before dispose so it can be placed back into this
				// frame.
				floatingDialog.remove(content);
				floatingDialog.dispose();
				floatingDialog = null;
			}

			add(content, BorderLayout.CENTER);
			detached = false;
            setVisible(true);

			// Reattach after removeFrame leaves the frame without a parent, so it is added back to
			// this pane.
			if (getParent() == null) {
				BreezeDesktopPane.this.add(this);
			}

			revalidateDesktop();
		}

		private void revalidateDesktop() {
			BreezeDesktopPane.this.revalidate();
			BreezeDesktopPane.this.repaint();
		}
	}

	// ------------------------------------------------------------
	// Demo main app
	// ------------------------------------------------------------
	public static class DemoFrame extends JFrame {
		private final BreezeDesktopPane desktop = new BreezeDesktopPane();
		private int contourCounter = 1;
		private int spectralCounter = 1;

		public DemoFrame() {
			super("BreezeDesktopPane Demo");
			setContentPane(desktop);
			setSize(1200, 800);
			setDefaultCloseOperation(EXIT_ON_CLOSE);
			setLocationRelativeTo(null);

			// Pre-populate with example windows
			addContour();
			addContour();
			addSpectral();
			addSpectral();
			addSpectral();

			setJMenuBar(createMenuBar());
		}

		private JMenuBar createMenuBar() {
			JMenuBar bar = new JMenuBar();

			JMenu layout = new JMenu("Layout");
			JMenuItem verticalSplit = new JMenuItem("Vertical Split (Contours Left)");
			verticalSplit.addActionListener(e -> desktop.setLayoutMode(LayoutMode.VERTICAL_SPLIT));
			JMenuItem horizontalSplit = new JMenuItem("Horizontal Split (Contours Top)");
			horizontalSplit.addActionListener(e -> desktop.setLayoutMode(LayoutMode.HORIZONTAL_SPLIT));
			layout.add(verticalSplit);
			layout.add(horizontalSplit);

			JMenu plots = new JMenu("Plots");
			JMenuItem addContour = new JMenuItem("Add Contour (UPPER)");
			addContour.addActionListener(e -> addContour());
			JMenuItem addSpectral = new JMenuItem("Add Spectral (DOWN)");
			addSpectral.addActionListener(e -> addSpectral());
			plots.add(addContour);
			plots.add(addSpectral);

			bar.add(layout);
			bar.add(plots);
			return bar;
		}

		private void addContour() {
			JPanel content = new JPanel();
			content.setBackground(new Color(100, 150, 220));
			content.setLayout(new GridBagLayout());
			content.add(new JLabel("Contour " + contourCounter));
            // Use UPPER for contours
			BreezeFrame frame = desktop.new BreezeFrame(
                "Contour " + contourCounter, DockSide.UPPER, content);
			contourCounter++;
			desktop.add(frame);
            frame.setVisible(true);
		}

		private void addSpectral() {
			JPanel content = new JPanel();
			content.setBackground(new Color(120, 200, 120));
			content.setLayout(new GridBagLayout());
			content.add(new JLabel("Spectral " + spectralCounter));
            // Use DOWN for spectral plots
			BreezeFrame frame = desktop.new BreezeFrame(
                "Spectral " + spectralCounter, DockSide.DOWN, content);
			spectralCounter++;
			desktop.add(frame);
            frame.setVisible(true);
		}

		public static void main(String[] args) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception ignore) {
			}
			SwingUtilities.invokeLater(() -> new DemoFrame().setVisible(true));
		}
	}
}
