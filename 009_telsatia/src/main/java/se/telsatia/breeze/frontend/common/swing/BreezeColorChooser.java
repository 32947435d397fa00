/*
 * A colour picker built on a JComboBox that holds a single ColorHolder item. The renderer paints
 * that holder's colour as a swatch, and choosing a colour writes into the holder rather than
 * changing the combo's selection. The dropdown is replaced by a ColorPopup with a 5 by 6 grid of
 * generated colours and a link to the standard JColorChooser dialog. The same popup serves
 * ColorChoosePanel, a plain panel whose background is the chosen colour, and reports each pick to
 * an optional callback. A main method shows the combo in a small test frame.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.map.main.Evince;

public class BreezeColorChooser extends JComboBox<BreezeColorChooser.ColorHolder> {

    /**
     * Shared with the renderer and the combo's only item, so setting its colour changes what the
     * closed combo shows.
     */
    private final ColorHolder colorHolder = new ColorHolder();
    /**
     * Assigned when the UI's createPopup runs; togglePopup relies on it being set.
     */
    private ColorPopup colorPopup;

    @Getter
    @Setter
    @NoArgsConstructor
    public static class ColorHolder {
        private Color color;
    }

    public BreezeColorChooser(boolean showBorder) {
        setRenderer(new ColorCellRenderer(colorHolder));
        // The single item gives the combo something to render; its colour stays null until a
        // colour is chosen.
        addItem(colorHolder);

        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        if(showBorder) {
            setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
        } else {
            setBorder(BorderFactory.createEmptyBorder());
        }

        setUI(new BreezeComboBox.BreezeComboBoxUI(showBorder) {
            @Override
            protected ComboPopup createPopup() {
                // Passes no callback, so picks from this popup reach the chooser only through
                // setSelectedItem.
                colorPopup = new ColorPopup(comboBox, null);
                return colorPopup;
            }
        });
    }

    /**
     * The argument must be a Color or null, since it is cast. The model's selected item stays the
     * holder. The action event lets listeners read the new colour through getSelectedColor.
     */
    @Override
    public void setSelectedItem(Object anObject) {
        colorHolder.setColor((Color) anObject);
        fireActionEvent();
    }

    public Color getSelectedColor() {
        return colorHolder.getColor();
    }

    public void togglePopup() {
        colorPopup.togglePopup();
    }

    /**
     * Panel used as a colour button: its background is the current colour. A left press while
     * enabled opens a new ColorPopup below it; that popup sets the background and passes the pick
     * to the callback.
     */
    public static class ColorChoosePanel extends JPanel {
        public ColorChoosePanel(Color color, ColorPopup.ColorCallback callback) {
            setBackground(color);

            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent event) {
                    if(isEnabled() && SwingUtilities.isLeftMouseButton(event)) {
                        new ColorPopup(ColorChoosePanel.this, callback).show();
                    }
                }
            });
        }
    }

    public static class ColorCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {
        private final ColorHolder colorHolder;

        public ColorCellRenderer(ColorHolder colorHolder) {
            super(5, 40);
            this.colorHolder = colorHolder;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }

        @Override
        protected String getToolTip(Object value) {
            return null;
        }

        /**
         * Skips the list's normal rendering and draws only the swatch from the shared holder, so
         * every row and the closed combo look the same.
         */
        @Override
        public void paint(final Graphics graphics) {
            final Graphics2D g2 = (Graphics2D) graphics;

            g2.setColor(BreezeTheme.getInstance().getPanelBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());

            // Leaves 7 pixels above and below and caps the width at 20. Example: a 30-pixel cell
            // gives a 16 by 16 square; a 40-pixel cell gives 20 wide by 26 high.
            final int height = getHeight() - 14;
            final int width = Math.min(20, height);

            g2.setColor(colorHolder.getColor());
            g2.fillRect(7, 7, width, height);

            // The black outline frames the filled swatch.
            g2.setColor(Color.black);
            g2.drawRect(7, 7, width, height);
        }
    }

    /**
     * The component the popup was built for decides where a pick goes: a JComboBox gets
     * setSelectedItem, and any other component gets its background set.
     */
    public static class ColorPopup extends BreezeDateChooser.BasicPopup {

        public interface ColorCallback {
            void onValue(Color color);
        }

        public ColorPopup(JComponent component, ColorCallback callback) {
            super(component);

            JPanel mainPanel = new JPanel(new GridBagLayout());
            mainPanel.setBackground(BreezeTheme.getInstance().getDialogBackground());

            JPanel colors = new JPanel(new GridBagLayout());
            colors.setOpaque(false);

            Dimension size = new Dimension(20, 20);

            // Counts across both loops, so the 30 swatches use generateColor indices 0 to 29 in
            // row order.
            int index = 0;
            for(int y = 0; y < 5; y++) {
                for(int x = 0; x < 6; x++) {
                    JPanel panel = new JPanel();
                    panel.setBorder(BorderFactory.createLineBorder(Color.black, 1));

                    panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                    panel.setPreferredSize(size);
                    panel.setBackground(RtPerfectSpread.generateColor(index));

                    panel.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseReleased(final MouseEvent event) {
                            // For a BreezeColorChooser this reaches the overridden
                            // setSelectedItem, which stores the colour in its holder.
                            if(component instanceof JComboBox) {
                                ((JComboBox<? super Color>) component).setSelectedItem(panel.getBackground());

                            } else {
                                component.setBackground(panel.getBackground());
                            }

                            if(callback != null) {
                                callback.onValue(panel.getBackground());
                            }

                            // Hides after reporting, so any click released on a swatch closes the
                            // popup.
                            hide();
                        }

                        @Override
                        public void mouseEntered(MouseEvent event) {
                            // A white border marks the swatch under the pointer; mouseExited
                            // restores the black one.
                            panel.setBorder(BorderFactory.createLineBorder(Color.white, 1));
                        }

                        @Override
                        public void mouseExited(MouseEvent event) {
                            panel.setBorder(BorderFactory.createLineBorder(Color.black, 1));
                        }
                    });

                    GridBagConstraints colorConstraints = new GridBagConstraints();
                    colorConstraints.gridx = x;
                    colorConstraints.gridy = y;
                    colorConstraints.insets = new Insets(3, 3, 3, 3);
                    colors.add(panel, colorConstraints);

                    index++;
                }
            }

            // Rows of mainPanel: 0 is the title, 1 the swatch grid (the only row that stretches),
            // 2 the separator and 3 the More colors link.
            GridBagConstraints colorsTextConstraints = new GridBagConstraints();
            colorsTextConstraints.gridy = 0;
            colorsTextConstraints.insets = new Insets(5, 5, 0, 5);
            mainPanel.add(new BreezeLabel("Colors", false, 14), colorsTextConstraints);

            GridBagConstraints colorsConstraints = new GridBagConstraints();
            colorsConstraints.gridy = 1;
            colorsConstraints.weightx = 1.0;
            colorsConstraints.weighty = 1.0;
            colorsConstraints.fill = GridBagConstraints.BOTH;
            colorsConstraints.insets = new Insets(5, 20, 10, 20);
            mainPanel.add(colors, colorsConstraints);

            GridBagConstraints lineConstraints = new GridBagConstraints();
            lineConstraints.gridy = 2;
            lineConstraints.fill = GridBagConstraints.HORIZONTAL;
            lineConstraints.insets = new Insets(2, 2, 2, 2);
            mainPanel.add(new BreezeSeparator(), lineConstraints);

            GridBagConstraints moreConstraints = new GridBagConstraints();
            moreConstraints.gridy = 3;
            moreConstraints.insets = new Insets(5, 5, 5, 5);

            BreezeLabel moreColorsLabel = new BreezeLabel("More colors", false, 14);
            moreColorsLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            moreColorsLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    // Closes the popup first. JColorChooser.showDialog blocks until the dialog
                    // closes and returns null on cancel, which leaves the colour and callback
                    // untouched.
                    hide();

                    if(component instanceof BreezeColorChooser) {
                        BreezeColorChooser colorChooser = (BreezeColorChooser)component;
                        // The dialog opens at the chooser's current colour, which is null before
                        // any pick.
                        Color color = JColorChooser.showDialog(BreezeFrame.getInstance(), "Select color", colorChooser.getSelectedColor());
                        if(color != null) {
                            colorChooser.setSelectedItem(color);

                            if(callback != null) {
                                callback.onValue(color);
                            }
                        }

                    } else {
                        // Any other component starts the dialog from its own background and
                        // receives the new colour as its background.
                        Color color = JColorChooser.showDialog(BreezeFrame.getInstance(), "Select color", component.getBackground());
                        if(color != null) {
                            component.setBackground(color);

                            if(callback != null) {
                                callback.onValue(color);
                            }
                        }
                    }
                }
            });
            mainPanel.add(moreColorsLabel, moreConstraints);

            popup.add(mainPanel, BorderLayout.CENTER);
        }

        /**
         * Places the popup at the component's left edge, just below its bottom.
         */
        @Override
        public void show() {
            popup.show(component, 0, component.getHeight());
        }
    }

    /**
     * Standalone demo: shows one bordered chooser in a small frame and exits the JVM when the
     * window closes.
     */
    public static void main(String[] args) {
        Evince.setLookAndFeel();

        JFrame frame = new JFrame();

        Container container = frame.getContentPane();
        container.setLayout(new FlowLayout());

        JLabel label = new JLabel("Date:");
        container.add(label);
        container.add(new BreezeColorChooser(true));

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                System.exit(0);
            }
        });

        frame.setSize(400, 100);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
