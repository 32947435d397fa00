/*
 * A multi-select control: a drop-down button opens a context menu of check-marked options, and
 * each selected option appears below it as a removable coloured badge. The selections map holds
 * the on/off state for each option and is the single state shared by the menu, the badges and
 * getSelectedValues. Each toggle in the menu, or click on a badge's X, updates that map, refreshes
 * the menu icon or the badges, and invokes the optional callback with the current selection. The
 * menu is rebuilt from the map every time it opens.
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
import lombok.Setter;

import org.apache.commons.lang3.ObjectUtils;

import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.RoundedBorder;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class BreezeMultiSelect extends JPanel {
    private final JPanel badgePanel;
    /**
     * Keyed by option text; options that are missing count as unselected because every read uses
     * getOrDefault(..., false), except updateMenuIcon, which runs only after a put.
     */
    private final Map<String, Boolean> selections = new HashMap<>();
    /**
     * Refilled for each newly built menu so that updateMenuIcon reaches the buttons of the menu
     * currently open.
     */
    private final Map<String, BreezeContextMenu.BreezeMenuButton> popupMenuButtons = new HashMap<>();
    private final BreezeFrame breezeFrame;
    @Getter
    private final BreezeButton dropdownButton;
    private List<String> options;
    private BreezeMultiSelectInputField.MultiSelectCallback callback;
    @Setter
    private boolean menuLeftOfButton;

    public BreezeMultiSelect(BreezeFrame breezeFrame, String buttonText, List<String> options, boolean allByDefault, int fontSize, List<String> preSelectedValues) {
        super(new GridBagLayout());
        this.breezeFrame = breezeFrame;
        setOpaque(false);

        dropdownButton = new BreezeButton(buttonText, this::showPopupMenu);
        dropdownButton.setTextFontSize(fontSize);
        dropdownButton.setPadding(4);
        badgePanel = new JPanel(new GridBagLayout());
        badgePanel.setOpaque(false);

        // Runs before the initial selections are filled in, so its updateBadges call draws
        // nothing; the final updateBadges at the end of the constructor draws the real badges.
        setOptions(options);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;

        gbc.weightx = 1;

        gbc.insets = new Insets(0, 0, 4, 0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(dropdownButton, gbc);

        gbc.gridy = 1;

        gbc.fill = GridBagConstraints.NONE;
        gbc.weighty = 1;
        add(badgePanel, gbc);

        // allByDefault takes priority over preSelectedValues. Preselected values that are not
        // among the options are ignored, because only option keys are ever stored.
        if (allByDefault) {
            options.forEach((a) -> selections.put(a, true));
        } else if (ObjectUtils.isNotEmpty(preSelectedValues)) {
            options.forEach((s) -> selections.put(s, preSelectedValues.contains(s)));
        } else {
            options.forEach((a) -> selections.put(a, false));
        }

        updateBadges();
    }


    public void setCallBack(BreezeMultiSelectInputField.MultiSelectCallback callback) {
        this.callback = callback;
    }

    private void invokeCallBack() {
        if (callback != null)
            callback.onMultiSelect(getSelectedValues());
    }

    /**
     * Clears every selection, so after changing the options nothing is selected and no callback is
     * fired.
     */
    public void setOptions(List<String> options) {
        selections.clear();
        this.options = options;
        updateBadges();
    }

    public void showPopupMenu() {
        // Integer division runs first, so a button 80 pixels wide puts the menu at x = 80/4*3 =
        // 60, below the button. When the menu is to the left, it is placed at x 0 and half the
        // height, and forced to open eastward.
        int xpos = menuLeftOfButton ? 0 : dropdownButton.getWidth() / 4 * 3;
        int ypos = menuLeftOfButton ? dropdownButton.getHeight() / 2 : dropdownButton.getHeight();
        MouseEvent mouseEvent = new MouseEvent(
                dropdownButton, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0,
                xpos, ypos, 1,
                false);

        // The menu is built inside invokeLater, so it reflects the selections as they stand when
        // the event dispatch thread runs it, not when the button was pressed.
        SwingUtilities.invokeLater(() -> {
            var menu = createContextMenu();
            if (menuLeftOfButton)
                menu.setForcedDirection("East");
            menu.show(mouseEvent);
        });
    }

    private BreezeContextMenu createContextMenu() {
        popupMenuButtons.clear();
        BreezeContextMenu menu = new BreezeContextMenu(breezeFrame, Color.BLACK);

        for (var opt : options) {
            boolean selected = selections.getOrDefault(opt, false);

            // Both the button action and the icon label click toggle the same entry, then update
            // that menu icon, rebuild the badges and notify the callback, in that order.
            var menuButton = menu.addButton(opt, () -> {
                selections.put(opt, !selections.getOrDefault(opt, false));
                updateMenuIcon(opt);
                updateBadges();
                invokeCallBack();
            }, selected ? "checkbox/selected.png" : "checkbox/normal.png");

            popupMenuButtons.put(opt, menuButton);

            menuButton.getIconLabel().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    selections.put(opt, !selections.getOrDefault(opt, false));
                    updateMenuIcon(opt);
                    updateBadges();
                    invokeCallBack();
                    // Consumed so that later listeners on this event can see it has already been
                    // handled.
                    e.consume();
                }
            });
        }

        return menu;
    }

    private void updateMenuIcon(String opt) {
        boolean selected = selections.get(opt);
        String iconPath = selected ? "checkbox/selected.png" : "checkbox/normal.png";
        popupMenuButtons.get(opt).getIconLabel().setIcon(ImageHelper.getResourceIcon(iconPath));
    }

    /**
     * Order follows HashMap iteration, not the order of the options list.
     */
    public List<String> getSelectedValues() {
        return selections.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Badges are added left to right in options order, one grid column per selected option, so the
     * columns have no gaps.
     */
    private void updateBadges() {
        badgePanel.removeAll();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        int index = 0;
        for (String opt : options) {
            if (selections.getOrDefault(opt, false)) {
                var badge = new Badge(opt);
                gbc.gridx = index++;
                gbc.gridy = 0;
                badgePanel.add(badge, gbc);
            }
        }
        badgePanel.revalidate();
        badgePanel.repaint();
    }

    private class Badge extends JPanel {
        private static final int CORNER_RADIUS = 13; // Define the radius of the rounded corners
        private static final int ALPHA = 64;

        public Badge(final String text) {
            super(new GridBagLayout());
            setOpaque(false);
            // The colour is chosen by the option's index in the current list, so an option keeps
            // the same colour for as long as the options list is unchanged.
            Color color = RtPerfectSpread.generateColor(options.indexOf(text));
            // An alpha of 64 out of 255 gives a translucent tint of the generated colour.
            setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue(), ALPHA));
            setBorder(new RoundedBorder(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse(), CORNER_RADIUS, 1));

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            add(new BreezeLabel(text, false, 11), gbc);

            JLabel crossLabel = new JLabel("X");
            crossLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
            crossLabel.setForeground(BreezeTheme.getInstance().getLabelForeground());
            crossLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            crossLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Clearing here runs the callback before the badges are rebuilt, and it does
                    // not touch any open menu's icon.
                    selections.put(text, false);
                    invokeCallBack();
                    updateBadges(); // Refresh badges
                }
            });

            gbc.gridx = 1;
            gbc.insets = new Insets(0, 0, 0, 5);
            add(crossLabel, gbc);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2d = (Graphics2D) graphics.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(getBackground());
            g2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, CORNER_RADIUS, CORNER_RADIUS);
            g2d.dispose();
            super.paintComponent(graphics);
        }
    }

}
