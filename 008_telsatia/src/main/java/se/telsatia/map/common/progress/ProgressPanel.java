/*
 * Shows a busy panel for a running task: an animated loader, a status label, a main progress bar,
 * an optional group progress bar and an Abort button that forwards clicks to the ProgressManager
 * given at construction. The frame images load when the panel is built. The inner AnimPanel paints
 * one frame per Swing timer tick from start() until stop() or cleanUpChild() halts the timer. The
 * setters write straight through to the Swing components, and setTouchScreen restyles all of them
 * for a larger touch layout on one background colour.
 */
package se.telsatia.map.common.progress;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

import se.telsatia.map.common.cleanup.CleanUpPanel;

public class ProgressPanel extends CleanUpPanel implements ProgressPanelInterface {

	/**
	 * Animation surface that owns its own Swing timer and draws the current frame of the enclosing
	 * panel's progressImages, centred in whatever size it is given.
	 */
	private class AnimPanel extends JPanel implements ActionListener {
		private final Timer timer;
		/**
		 * Frame to draw; stays within 0..28 because actionPerformed wraps it with modulo 29.
		 */
		private int index = 0;

		public AnimPanel() {
			setPreferredSize(new Dimension(50, 50));
			// Fires every 1000 / 50 = 20 ms, about 50 ticks a second; with coalescing, ticks that
			// pile up on a busy event thread are merged into one rather than replayed as a burst.
			timer = new Timer(1000 / 50, this);
			// A zero initial delay makes the first tick come right after start() rather than 20 ms
			// later.
			timer.setInitialDelay(0);
			timer.setCoalesce(true);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// repaint only queues a paint request; the actual paint reads index later, on the
			// event thread.
			repaint();
			// Wraps 28 back to 0, e.g. (28 + 1) % 29 = 0.
			index = (index + 1) % 29;
		}

		@Override
		public void paint(final Graphics g) {
			super.paint(g);

			// Centres the icon: in a 50 by 50 panel a 30-pixel-wide frame gives x = 25 - 15 = 10;
			// a frame larger than the panel gets a negative offset and is clipped.
			final int x = (getWidth() / 2) - (progressImages[index].getIconWidth() / 2);
			final int y = (getHeight() / 2) - (progressImages[index].getIconHeight() / 2);
			progressImages[index].paintIcon(this, g, x, y);
		}

		public void start() {
			timer.start();
		}

		public void stop() {
			timer.stop();
		}
	}

	/**
	 * Demo entry point: opens the panel in touch style on black with no ProgressManager;
	 * setTouchScreen also hides the Abort button.
	 */
	public static void main(final String[] args) {
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		final ProgressPanel panel = new ProgressPanel(null);
		panel.setTouchScreen(Color.black);

		frame.getContentPane().add(panel);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Thirty frames, loaded relative to the ProgressManager class's package each time a panel is
	 * created; field initialisers run in textual order, so this array exists before animPanel
	 * below can paint from it.
	 */
	private final ImageIcon[] progressImages = { new ImageIcon(ProgressManager.class.getResource("images/loader-0.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-1.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-2.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-3.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-4.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-5.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-6.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-7.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-8.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-9.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-10.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-11.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-12.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-13.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-14.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-15.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-16.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-17.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-18.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-19.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-20.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-21.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-22.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-23.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-24.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-25.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-26.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-27.png")), new ImageIcon(ProgressManager.class.getResource("images/loader-28.png")),
			new ImageIcon(ProgressManager.class.getResource("images/loader-29.png")), };
	private final AnimPanel animPanel = new AnimPanel();

	/**
	 * Receives Abort clicks; the demo main passes null.
	 */
	private final ProgressManager pManager;
	private JButton abortButton;
	private JPanel animationPanel;
	private JPanel centerPanel;
	private JProgressBar groupProgressBar;

	private JLabel labelInfo;
	private JProgressBar progressBar;
	private JPanel southPanel;

	/**
	 * initComponents must run first: it creates animationPanel, which the animation surface is
	 * then added to at the BorderLayout centre.
	 */
	public ProgressPanel(final ProgressManager pManager) {
		this.pManager = pManager;
		initComponents();

		animationPanel.add(animPanel, BorderLayout.CENTER);
	}

	/**
	 * Reports the main bar's maximum only; the group bar's maximum is set separately through
	 * setGroupMaximum.
	 */
	public int getMaximum() {
		return progressBar.getMaximum();
	}

	/**
	 * Only hides the animation surface; its timer keeps firing until stop() is called.
	 */
	public void hideAnimationPanel() {
		animPanel.setVisible(false);
	}

	public boolean isGroupVisible() {
		return groupProgressBar.isVisible();
	}

	/**
	 * Enables or disables the button without changing its visibility, so after setTouchScreen it
	 * stays hidden either way.
	 */
	public void setAbortable(final boolean isAbortable) {
		abortButton.setEnabled(isAbortable);
	}

	public void setGroupIndeterminate(final boolean nv) {
		groupProgressBar.setIndeterminate(nv);
	}

	public void setGroupMaximum(final int max) {
		groupProgressBar.setMaximum(max);
	}

	public void setGroupString(final String s) {
		groupProgressBar.setString(s);
	}

	public void setGroupValue(final int n) {
		groupProgressBar.setValue(n);
	}

	/**
	 * The group bar is visible by default after initComponents; isGroupVisible reads this same
	 * flag.
	 */
	public void setGroupVisible(final boolean visible) {
		groupProgressBar.setVisible(visible);
	}

	public void setIndeterminate(final boolean nv) {
		progressBar.setIndeterminate(nv);
	}

	public void setMaximum(final int max) {
		progressBar.setMaximum(max);
	}

	public void setMinimum(final int min) {
		progressBar.setMinimum(min);
	}

	public void setText(final String text) {
		labelInfo.setText(text);
	}

	/**
	 * Restyles for touch use: one background everywhere, borders removed, Abort hidden and
	 * enlarged, label and button fonts at 18 points, and both bars raised from 16 to 32 pixels
	 * tall at the same 300-pixel preferred width.
	 */
	@Override
	public void setTouchScreen(final Color background) {
		setBackground(background);

		centerPanel.setBackground(background);
		centerPanel.setBorder(BorderFactory.createEmptyBorder());
		southPanel.setBackground(background);
		southPanel.setBorder(BorderFactory.createEmptyBorder());

		// Read before labelInfo.setFont below replaces it, so both new fonts keep the label's
		// original family and style.
		final Font f = labelInfo.getFont();
		abortButton.setVisible(false);
		abortButton.setBackground(background);
		abortButton.setForeground(Color.white);
		abortButton.setMinimumSize(new Dimension(80, 40));
		abortButton.setPreferredSize(new Dimension(80, 40));
		abortButton.setMargin(new Insets(0, 0, 0, 0));
		abortButton.setFont(new Font(f.getName(), f.getStyle(), 18));

		animationPanel.setBackground(background);
		animPanel.setBackground(background);

		labelInfo.setForeground(new Color(150, 150, 150));
		labelInfo.setFont(new Font(f.getName(), f.getStyle(), 18));

		progressBar.setMinimumSize(new Dimension(10, 32));
		progressBar.setPreferredSize(new Dimension(300, 32));
		groupProgressBar.setMinimumSize(new Dimension(10, 32));
		groupProgressBar.setPreferredSize(new Dimension(300, 32));
	}

	public void setValue(final int n) {
		progressBar.setValue(n);
	}

	/**
	 * Starts only the animation timer; the bars and label change only through the setters.
	 */
	public void start() {
		animPanel.start();
	}

	public void stop() {
		// Stopping a timer that is not running does nothing, so repeated stop or clean-up calls
		// are fine.
		if (animPanel != null) {
			animPanel.stop();
		}
	}

	@Override
	protected void cleanUpChild() {
		// Halts the animation timer during clean-up so it stops queueing repaints.
		stop();
	}

	/**
	 * Hands the abort to the ProgressManager; the panel itself neither stops the animation nor
	 * disables the button here.
	 */
	private void abortButtonActionPerformed(final ActionEvent evt) {// GEN-FIRST:event_abortButtonActionPerformed
		pManager.abortButtonClicked();
	}// GEN-LAST:event_abortButtonActionPerformed

	// GEN-BEGIN:initComponents
	private void initComponents() {
		southPanel = new JPanel();
		abortButton = new JButton();
		centerPanel = new JPanel();
		groupProgressBar = new JProgressBar();
		progressBar = new JProgressBar();
		animationPanel = new JPanel();
		labelInfo = new JLabel();
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();

		// Outer grid: centerPanel takes all extra space through its weights, and southPanel with
		// the Abort button sits in row 1, filling horizontally.
		setLayout(new GridBagLayout());

		southPanel.setLayout(new GridBagLayout());

		abortButton.setText("Abort");
		abortButton.setMinimumSize(new Dimension(74, 27));
		abortButton.setPreferredSize(new Dimension(74, 27));
		abortButton.addActionListener(evt -> {
			abortButtonActionPerformed(evt);
		});

		GridBagConstraints gridBagConstraints;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(6, 6, 6, 6);
		southPanel.add(abortButton, gridBagConstraints);

		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 1;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(6, 6, 0, 6);
		add(southPanel, gridBagConstraints7);

		// Center grid rows from top: animation (row 0, the only weighted cell, so it grows),
		// status label (1), main bar (2), group bar (3).
		centerPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		centerPanel.setLayout(new GridBagLayout());

		groupProgressBar.setMinimumSize(new Dimension(10, 16));
		groupProgressBar.setPreferredSize(new Dimension(300, 16));
		// Only the group bar paints a string, so setGroupString text shows while the main bar
		// shows none.
		groupProgressBar.setStringPainted(true);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 6, 6, 6);
		centerPanel.add(groupProgressBar, gridBagConstraints);

		progressBar.setMinimumSize(new Dimension(10, 16));
		progressBar.setPreferredSize(new Dimension(300, 16));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(6, 6, 6, 6);
		centerPanel.add(progressBar, gridBagConstraints);

		animationPanel.setLayout(new BorderLayout());

		GridBagConstraints gridBagConstraints1;
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.weighty = 1.0;
		gridBagConstraints1.insets = new Insets(6, 6, 0, 6);
		centerPanel.add(animationPanel, gridBagConstraints1);

		labelInfo.setText("Running...");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		centerPanel.add(labelInfo, gridBagConstraints);

		// New constraints start from defaults, dropping the gridy 1 and insets set for southPanel.
		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.fill = GridBagConstraints.BOTH;
		gridBagConstraints7.weightx = 1.0;
		gridBagConstraints7.weighty = 1.0;
		add(centerPanel, gridBagConstraints7);

	}// GEN-END:initComponents

	/**
	 * Hands out the live main bar, so callers can change it directly, bypassing the setters above.
	 */
	@Override
	public JProgressBar getProgressBar() {
		return progressBar;
	}

}
