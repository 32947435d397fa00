/*
 * Builds a progress display with an info label, a console that starts hidden, a main bar, a second
 * group bar, a looping image animation and an Abort button. The button reports to the
 * BreezeProgressManager passed to the constructor. Callers drive the panel through setters that
 * forward straight to the bars, the label and the button, and appendConsoleText colours console
 * lines by their prefix. start and stop run the timer of the nested AnimPanel, which cycles
 * through a static set of loader images. setTouchScreen restyles the same components for a larger,
 * borderless look and hides the Abort button.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import lombok.Getter;

import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeProgressBar;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.progress.ProgressPanelInterface;

public class BreezeProgressPanel extends JPanel implements ProgressPanelInterface {
    /**
     * The images are loaded once, when the class is initialised, and every AnimPanel instance
     * shares them. The animation frame count is the length of this array, so adding or removing an
     * image changes the cycle length with no other edit.
     */
    private static final ImageIcon[] progressImages = {
            ImageHelper.getResourceIcon("progress/loader-0.png"),
            ImageHelper.getResourceIcon("progress/loader-1.png"),
            ImageHelper.getResourceIcon("progress/loader-2.png"),
            ImageHelper.getResourceIcon("progress/loader-3.png"),
            ImageHelper.getResourceIcon("progress/loader-4.png"),
            ImageHelper.getResourceIcon("progress/loader-5.png"),
            ImageHelper.getResourceIcon("progress/loader-6.png")};

    private final AnimPanel animPanel = new AnimPanel();
    private final JButton abortButton = new JButton();
    private final JPanel animationPanel = new JPanel();
    private final JPanel centerPanel = new JPanel();
    private final BreezeProgressBar groupProgressBar = new BreezeProgressBar();
    private final JLabel labelInfo = new JLabel();
    private final BreezeProgressBar progressBar = new BreezeProgressBar();
    private final JPanel southPanel = new JPanel();
    @Getter
    private final JTextPane consolePane = new JTextPane();
    @Getter
    private boolean closeOnFinish = true;
    private final JScrollPane scrollPane;

    public BreezeProgressPanel(BreezeProgressManager progressManager) {
        setLayout(new GridBagLayout());

        BreezeTheme theme = BreezeTheme.getInstance();
        southPanel.setLayout(new GridBagLayout());

        abortButton.setText("Abort");
        abortButton.setMinimumSize(new Dimension(74, 27));
        abortButton.setPreferredSize(new Dimension(74, 27));
        // The button does not stop anything itself; it only notifies the manager, which decides
        // what aborting means.
        abortButton.addActionListener(e -> progressManager.abortButtonClicked());

        GridBagConstraints gridBagConstraints;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        southPanel.add(abortButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        add(southPanel, gridBagConstraints);

        centerPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        centerPanel.setLayout(new GridBagLayout());

        labelInfo.setText("Running...");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        centerPanel.add(labelInfo, gridBagConstraints);

        consolePane.setEditable(false);
        consolePane.setFont(new java.awt.Font("Courier New", 0, 12)); // NOI18N
        consolePane.setBackground(theme.getDialogBackground());
        consolePane.setForeground(theme.getLabelForeground());
        JPanel consolePanel = new JPanel(new BorderLayout());
        consolePanel.add(consolePane);
        // The text pane is wrapped in a BorderLayout panel before it goes into the scroll pane, so
        // it fills the viewport width.
        scrollPane = new BreezeScrollPane(consolePanel, true);
        scrollPane.setPreferredSize(new Dimension(300, 300));
        scrollPane.setMinimumSize(new Dimension(120, 120));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        centerPanel.add(scrollPane, gridBagConstraints);
        // The console stays hidden until setConsolePaneVisible is called. Hiding the scroll pane
        // removes it from the layout, so the weighty=1 row takes no space.
        scrollPane.setVisible(false);

        progressBar.setMinimumSize(new Dimension(10, 16));
        progressBar.setPreferredSize(new Dimension(300, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        centerPanel.add(progressBar, gridBagConstraints);

        groupProgressBar.setMinimumSize(new Dimension(10, 16));
        groupProgressBar.setPreferredSize(new Dimension(300, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The top inset is 0 so the group bar sits directly below the main bar, which already
        // carries a 6 pixel bottom inset.
        gridBagConstraints.insets = new Insets(0, 6, 6, 6);
        centerPanel.add(groupProgressBar, gridBagConstraints);

        animationPanel.setPreferredSize(new Dimension(120, 120));
        animationPanel.setMinimumSize(new Dimension(120, 120));
        animationPanel.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        centerPanel.add(animationPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        add(centerPanel, gridBagConstraints);

        // animPanel is placed in the centre of a fixed 120x120 container, so the drawn frame keeps
        // its spot even when the container is larger.
        animationPanel.add(animPanel, BorderLayout.CENTER);
    }

    /**
     * set the panel to not show the animation panel
     */
    public void hideAnimationPanel() {
        // Only the inner animation component is hidden. The surrounding animationPanel keeps its
        // 120x120 minimum size in the layout.
        animPanel.setVisible(false);
    }

    /**
     * check if the group bar is visible
     *
     * @return true of it is
     */
    public boolean isGroupVisible() {
        return groupProgressBar.isVisible();
    }

    /**
     * set the abortable state
     *
     * @param abortable true to set abortable button state to true
     */
    public void setAbortable(boolean abortable) {
        abortButton.setEnabled(abortable);
    }

    /**
     * set the group bar to indeterminate
     *
     * @param indeterminate true if it should be indeterminate
     */
    public void setGroupIndeterminate(boolean indeterminate) {
        groupProgressBar.setIndeterminate(indeterminate);
    }

    /**
     * set the group bar maximum value
     *
     * @param maximum the maximum value
     */
    public void setGroupMaximum(int maximum) {
        groupProgressBar.setMaximum(maximum);
    }

    /**
     * set the group bar value
     *
     * @param value the value
     */
    public void setGroupValue(int value) {
        groupProgressBar.setValue(value);
    }

    /**
     * get the group bar value
     *
     * @return the value
     */
    public int getGroupValue() {
        return groupProgressBar.getValue();
    }

    /**
     * set the group bar visibility state
     *
     * @param visible true to set it visible
     */
    public void setGroupVisible(boolean visible) {
        groupProgressBar.setVisible(visible);
    }

    /**
     * get the group bar maximum value
     *
     * @return the maximum
     */
    public int getGroupMaximum() {
        return groupProgressBar.getMaximum();
    }

    /**
     * set the progress bar to indeterminate
     *
     * @param indeterminate true if it should be indeterminate
     */
    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    /**
     * Set the progress bar maximum value
     *
     * @param maximum the maximum value
     */
    public void setMaximum(int maximum) {
        progressBar.setMaximum(maximum);
    }

    /**
     * set the progress bar minimum value
     *
     * @param minimum the minimum value
     */
    public void setMinimum(int minimum) {
        progressBar.setMinimum(minimum);
    }

    /**
     * get the progress bar maximum value
     *
     * @return the maximum value
     */
    public int getMaximum() {
        return progressBar.getMaximum();
    }

    /**
     * set the info text
     *
     * @param infoText information text
     */
    public void setText(String infoText) {
        labelInfo.setText(infoText);
    }

    /**
     * Enables text view
     *
     * @param visible true if the console should be visible
     */
    public void setConsolePaneVisible(boolean visible) {
        scrollPane.setVisible(visible);
        // Any call clears closeOnFinish, including a call with false. After the console has been
        // toggled, the closeOnFinish getter reports false for the rest of this panel's life.
        closeOnFinish = false;
    }

    /**
     * Appends a message to the console
     *
     * @param text the text to append
     */
    public void appendConsoleText(String text) {
        // Requires non-null text, because startsWith is called on it directly.
        StyledDocument doc = consolePane.getStyledDocument();
        SimpleAttributeSet set = new SimpleAttributeSet();

        // The checks run in order and the first match wins. "Epoch" is matched case-sensitively,
        // while "warn" and "error" ignore case. For example, "WARNING: low memory" is drawn
        // orange, and "epoch 3" falls through to the default colour.
        if (text.startsWith("Epoch")) {
            StyleConstants.setForeground(set, BreezeColor.DeepSkyBlue);
        } else if (StringHelper.startsWithIgnoreCase(text, "warn")) {
            StyleConstants.setForeground(set, BreezeColor.WarmOrange);
        } else if (StringHelper.startsWithIgnoreCase(text, "error")) {
            StyleConstants.setForeground(set, BreezeColor.Coral);
        } else {
            // A null attribute set makes insertString use the document's default style, so these
            // lines take the pane's theme foreground.
            set = null;
        }

        try {
            // The text is always inserted at the current end of the document, with a newline
            // added, so each call produces exactly one console line.
            doc.insertString(doc.getLength(), text + "\n", set);
        } catch (BadLocationException e) {
            // A bad offset is only logged at debug level. The caret move below still runs.
            Logg.debug("", e);
        }

        // Moving the caret to the end makes the enclosing scroll pane follow the newest line.
        consolePane.setCaretPosition(doc.getLength());
    }

    @Override
    public void setTouchScreen(Color bgColor) {
        BreezeTheme theme = BreezeTheme.getInstance();
        this.setBackground(bgColor);
        centerPanel.setBackground(bgColor);
        centerPanel.setBorder(BorderFactory.createEmptyBorder());
        southPanel.setBackground(bgColor);
        southPanel.setBorder(BorderFactory.createEmptyBorder());
        Font lbl = labelInfo.getFont();

        // In touch screen mode the Abort button is hidden, so the user cannot abort from this
        // panel. The styling set below only takes effect if the button is made visible again.
        abortButton.setVisible(false);
        abortButton.setBackground(bgColor);
        abortButton.setForeground(Color.white);
        abortButton.setMinimumSize(new Dimension(80, 40));
        abortButton.setPreferredSize(new Dimension(80, 40));
        abortButton.setMargin(new Insets(0, 0, 0, 0));
        // The new fonts keep the info label's current font name and style and change only the
        // size: 18 for the button and 16 for the label.
        abortButton.setFont(new java.awt.Font(lbl.getName(), lbl.getStyle(), 18));

        animationPanel.setBackground(bgColor);
        animPanel.setBackground(bgColor);

        labelInfo.setForeground(theme.getLabelForeground());
        labelInfo.setFont(new java.awt.Font(lbl.getName(), lbl.getStyle(), 16));

        progressBar.setMinimumSize(new Dimension(10, 32));
        progressBar.setPreferredSize(new Dimension(300, 32));

        groupProgressBar.setMinimumSize(new Dimension(10, 32));
        groupProgressBar.setPreferredSize(new Dimension(300, 32));
        // Only the group bar gets a painted string; the main bar is made taller but shows no text.
        groupProgressBar.setStringPainted(true);
    }

    public void setValue(int value) {
        progressBar.setValue(value);
    }

    public int getValue() {
        return progressBar.getValue();
    }

    public void setComplete() {
        // The bar is filled by setting its value to its current maximum. With a maximum of 100 the
        // value becomes 100, whatever the minimum is.
        progressBar.setValue(progressBar.getMaximum());
    }

    public void start() {
        // Animation runs only between start and stop. Until start is called, the panel shows a
        // single fixed frame.
        animPanel.start();
    }

    public void stop() {
        if (animPanel != null) {
            animPanel.stop();
        }
    }

    @Override
    public JProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Animation panel
     */
    private static class AnimPanel extends JPanel implements ActionListener {
        private final Timer timer;
        private int index = 0;

        /**
         * creates a new instance
         */
        public AnimPanel() {
            setPreferredSize(new Dimension(50, 50));

            // The timer fires every 50 ms on the Swing event thread, so with the 7 images one full
            // cycle takes 350 ms.
            timer = new Timer(50, this);
            // An initial delay of 0 makes the first frame advance right after start. Coalescing
            // collapses queued ticks into one when the event thread falls behind, so frames are
            // skipped rather than piling up.
            timer.setInitialDelay(0);
            timer.setCoalesce(true);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // The modulo wraps the index back to the first frame. From index 6 with 7 images, (6 +
            // 1) % 7 gives 0.
            index = (index + 1) % progressImages.length;
            repaint();
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            // The icon's top-left corner is placed 50 pixels left of and above the panel centre.
            // On a 120x120 panel that corner lands at (10, 10).
            progressImages[index].paintIcon(this, g, (getWidth() / 2) - 50, (getHeight() / 2) - 50);
        }

        public void start() {
            timer.start();
        }

        public void stop() {
            timer.stop();
        }
    }

}
