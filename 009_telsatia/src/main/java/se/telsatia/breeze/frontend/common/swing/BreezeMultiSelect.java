/*
 * Multi-select control: a dropdown button opens a checkbox popup listing the options, and each
 * chosen option appears below the button as a coloured badge with an X to remove it. All state
 * lives in the selections map, which maps each option to a boolean. Popup clicks and badge
 * removals flip entries there, rebuild the badges and then report the selected values to the
 * registered callback. The popup is rebuilt on every opening. popupMenuButtons maps each option to
 * its current menu button so its checkbox icon can be refreshed in place.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;

import org.apache.commons.lang3.ObjectUtils;

import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.RoundedBorder;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class BreezeMultiSelect extends JPanel {
    @Getter
    private final BreezeButton dropdownButton;
    private final JPanel badgePanel;
    private List<String> options;
    private BreezeMultiSelectInputField.MultiSelectCallback callback;
    /**
     * Keys are option strings, so duplicate options share one entry. Options absent from the map
     * count as unselected everywhere, through getOrDefault.
     */
    private final Map<String, Boolean> selections = new HashMap<>();
    /**
     * Refilled each time the popup is built; updateMenuIcon reads it and needs the option's entry
     * to exist.
     */
    private final Map<String, BreezeContextMenu.BreezeMenuButton> popupMenuButtons = new HashMap<>();
    private final BreezeFrame breezeFrame;

    public BreezeMultiSelect(BreezeFrame breezeFrame, String name, List<String> options, boolean defaultValue, int fontSize, List<String> value) {
        super(new GridBagLayout());
        this.breezeFrame = breezeFrame;
        setOpaque(false);

        dropdownButton = new BreezeButton(name, this::showPopupMenu);
        dropdownButton.setTextFontSize(fontSize);
        dropdownButton.setPadding(4);

        badgePanel = new JPanel(new GridBagLayout());
        badgePanel.setOpaque(false);

        // Runs before the selections are filled, so the badge row it builds is empty; the
        // updateBadges call at the end of the constructor draws the real one.
        setOptions(options);

        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 0, 4, 0);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        add(dropdownButton, constraints);

        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weighty = 1.0;
        add(badgePanel, constraints);

        // Precedence: defaultValue selects every option and ignores value. Otherwise a non-empty
        // value selects only the options it contains, so options A, B, C with value B select only
        // B. Otherwise nothing is selected. Entries of value that are not in options are dropped.
        if(defaultValue) {
            options.forEach(o -> selections.put(o, true));
        } else if(ObjectUtils.isNotEmpty(value)) {
            options.forEach(o -> selections.put(o, value.contains(o)));
        } else {
            options.forEach(o -> selections.put(o, false));
        }

        updateBadges();
    }

    public void setCallBack(BreezeMultiSelectInputField.MultiSelectCallback callback) {
        this.callback = callback;
    }

    private void invokeCallBack() {
        if(callback != null) {
            callback.onMultiSelect(getSelectedValues());
        }
    }

    /**
     * Clears all selections as well as swapping the list, so after this call nothing is selected
     * and no badges show. The callback is not invoked.
     */
    public void setOptions(List<String> options) {
        selections.clear();
        this.options = options;
        updateBadges();
    }

    /**
     * Opens the popup under the button's bottom edge at three quarters of its width, dividing by 4
     * first: a 102-pixel button gives (102/4)*3 = 75. The synthetic press event only carries that
     * position to BreezeContextMenu.show. Building and showing the menu are deferred to a later
     * turn of the event queue.
     */
    public void showPopupMenu() {
        int offsetX = (dropdownButton.getWidth() / 4) * 3;
        int offsetY = dropdownButton.getHeight();

        MouseEvent event = new MouseEvent(
                dropdownButton,
                MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(),
                0,
                offsetX,
                offsetY,
                1,
                false
        );

        SwingUtilities.invokeLater(() -> createContextMenu().show(event));
    }

    /**
     * Creates a fresh menu from the current options, each starting with a checkbox icon that
     * matches its selection.
     */
    private BreezeContextMenu createContextMenu() {
        popupMenuButtons.clear();
        final BreezeContextMenu contextMenu = new BreezeContextMenu(breezeFrame, Color.black);
        for (String opt : options) {
            final boolean preSelected = selections.getOrDefault(opt, false);
            // A click on the menu item toggles the option, then updates its icon and the badges,
            // and calls the callback last, so listeners see the state after the toggle.
            final BreezeContextMenu.BreezeMenuButton menuButton = contextMenu.addButton(opt, () -> {
                selections.put(opt, !selections.getOrDefault(opt, false));
                updateMenuIcon(opt);
                updateBadges();
                invokeCallBack();
            }, preSelected ? "checkbox/selected.png" : "checkbox/normal.png");

            popupMenuButtons.put(opt, menuButton);
            // The checkbox icon gets its own listener doing the same toggle. It consumes the event
            // to mark the click as handled.
            menuButton.getIconLabel().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    selections.put(opt, !selections.getOrDefault(opt, false));
                    updateMenuIcon(opt);
                    updateBadges();
                    invokeCallBack();

                    e.consume();
                }
            });
        }
        return contextMenu;
    }

    private void updateMenuIcon(String option) {
        final boolean selected = selections.get(option);
        final String name = selected ? "checkbox/selected.png" : "checkbox/normal.png";
        final BreezeContextMenu.BreezeMenuButton breezeMenuButton = popupMenuButtons.get(option);
        breezeMenuButton.getIconLabel().setIcon(ImageHelper.getResourceIcon(name));
    }

    /**
     * Collects the options whose value is true; the order follows HashMap iteration, not the order
     * of options.
     */
    public List<String> getSelectedValues() {
        return selections.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Rebuilds the whole badge row from scratch in options order, one column per selected option.
     * revalidate and repaint are needed because components were removed and added after layout.
     */
    private void updateBadges() {
        badgePanel.removeAll();

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;

        int index = 0;
        for (final String option : options) {
            if (selections.getOrDefault(option, false)) {
                Badge badge = new Badge(option);
                constraints.gridx = index++;
                constraints.gridy = 0;
                badgePanel.add(badge, constraints);
            }
        }

        badgePanel.revalidate();
        badgePanel.repaint();
    }

    /**
     * Declared as an inner class so it can read options, selections and the callback of the
     * enclosing control.
     */
    private class Badge extends JPanel {
        private static final int CORNER_RADIUS = 13;
        private static final int ALPHA = 64;

        public Badge(final String text) {
            super(new GridBagLayout());
            setOpaque(false);

            // The colour is keyed by the option's position in options, so an option keeps its
            // colour across rebuilds. An alpha of 64 out of 255 makes the fill a light tint.
            final Color color = RtPerfectSpread.generateColor(options.indexOf(text));
            setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue(), ALPHA));
            setBorder(new RoundedBorder(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse(), CORNER_RADIUS, 1));

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(5, 5, 5, 5);

            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            add(new BreezeLabel(text, false, 11), gbc);

            final JLabel xButton = new JLabel("X");
            xButton.setFont(new Font("Tahoma", Font.BOLD, 11));
            xButton.setForeground(BreezeTheme.getInstance().getLabelForeground());
            xButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            xButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Removing a badge clears the selection and notifies the callback. The popup
                    // icon is taken from selections the next time the menu is built.
                    selections.put(text, false);
                    invokeCallBack();
                    updateBadges();
                }
            });
            gbc.gridx = 1;
            gbc.insets = new Insets(0, 0, 0, 5);
            add(xButton, gbc);
        }

        /**
         * The badge is non-opaque, so the superclass paints no background. This method first fills
         * the rounded shape with the translucent colour. It draws on a copy of the graphics, so
         * the anti-aliasing hint does not leak to the children that super paints.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getBackground());
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, CORNER_RADIUS, CORNER_RADIUS);
            g2.dispose();
            super.paintComponent(g);
        }
    }
}
