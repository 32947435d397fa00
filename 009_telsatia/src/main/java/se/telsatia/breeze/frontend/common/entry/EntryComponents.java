/*
 * Groups the small Swing pieces shared by entry pages as static nested classes. ToggleTreePanel
 * collapses or expands the main panel's left side and list width. SwitchButton moves to the
 * previous or next page type. VerticalLabelPanel is a coloured side column with a rotated title.
 * BackButton runs a navigation callback. EntryContentPanel holds the entry list at a fixed width.
 * SortButton offers a sort menu. Most of them reach straight into fields of the EntryMainPanel
 * they are given, so they depend on that panel's layout being built before they are used.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import lombok.Getter;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.BreezeViewStack;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeGradientPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ListHelper;

public class EntryComponents {

    /**
     * Narrow vertical strip with one arrow button that switches the main panel between the full
     * layout and a compact one. The current mode is kept in the field mode, and the arrow drawing
     * reads it.
     */
    public static class ToggleTreePanel extends JPanel {

        /**
         * Minimum hides the left panel, Thumbnail keeps it but narrows it to a thumbnail column,
         * and All restores the full layout.
         */
        public enum ToggleMode {
            Minimum,
            Thumbnail,
            All
        }

        private final EntryMainPanel mainPanel;
        /**
         * The layout starts in All mode; toggleTree is the only place that changes it.
         */
        private ToggleMode mode =  ToggleMode.All;

        public ToggleTreePanel(EntryMainPanel mainPanel) {
            super(new GridBagLayout());
            this.mainPanel = mainPanel;
            BreezeTheme theme = BreezeTheme.getInstance();
            setBackground(theme.getPanelBackground150());
            setMinimumSize(new Dimension(15, 65));
            setPreferredSize(new Dimension(15, 65));
            // Measurement panels collapse to Thumbnail, every other panel collapses to Minimum.
            ToggleMode toggleSmall = mainPanel instanceof EntryMeasurementPanel
                    ? ToggleMode.Thumbnail
                    : ToggleMode.Minimum;
            ToggleButton toggleButton = new ToggleButton(toggleSmall);
            toggleButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Each click flips between All and the panel's compact mode, so Minimum and
                    // Thumbnail are never reached from each other through clicks.
                    toggleTree(mode == ToggleMode.All ? toggleSmall : ToggleMode.All);
                }
            });
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.insets = new Insets(0, 0, 5, 0);
            add(toggleButton, gridBagConstraints);
        }

        /**
         * Public so the owning panel can also force a mode directly, not only through the arrow
         * click.
         */
        public void toggleTree(ToggleMode mode) {
            this.mode = mode;
            // Both Minimum and Thumbnail count as compact for the header and button visibility
            // below. They differ only in whether the left panel stays visible and in the list
            // width.
            boolean compact = mode.equals(ToggleMode.Minimum) || mode.equals(ToggleMode.Thumbnail);
            mainPanel.leftPanel.setVisible(!mode.equals(ToggleMode.Minimum));
            // With a left panel shown, the full layout uses the top-left header and the compact
            // one uses the top-right header instead.
            if (mainPanel.showLeftPanel) {
                mainPanel.topLeftPanel.setVisible(!compact);
                mainPanel.topRightPanel.setVisible(compact);
            }
            if (mainPanel instanceof EntryMainSwitchPanel) {
                ((EntryMainSwitchPanel) mainPanel).buttonsPanel.setVisible(!compact);
            }
            // When the main panel has no left panel, the vertical label's top strip is hidden on
            // every toggle, whatever the mode.
            if (!mainPanel.showLeftPanel) {
                mainPanel.verticalLabelPanel.topPanel.setVisible(false);
            }
            EntryListPanel entryListPanel = mainPanel.entryListPanel;
            if (mode.equals(ToggleMode.Thumbnail)) {
                entryListPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                // The thumbnail column width follows the main height, and 20 pixels are added for
                // the scrollbar, which is forced on. For a main height of 400: 400 × 1.05 = 420,
                // giving a width of 440.
                int width = (int) (mainPanel.getMainHeight() * 1.05);
                mainPanel.entryPanel.setWidth(width + 20);
            } else if (mode.equals(ToggleMode.All)) {
                entryListPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                mainPanel.entryPanel.setDefaultWidth();
            }
        }

        /**
         * Draws a chevron that points left when the layout is full (All) and right when it is
         * compact, so the arrow shows the direction the next click will take the layout.
         */
        private class ToggleButton extends JPanel {

            public ToggleButton(ToggleMode mode) {
                setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                setPreferredSize(new Dimension(15, 36));
            }

            @Override
            public void paint(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(BreezeTheme.getInstance().getIconBackground());
                g2d.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10));
                // mode here is the enclosing ToggleTreePanel's current field, so the arrow follows
                // the state as it is at paint time.
                if (mode.equals(ToggleMode.All)) {
                    g2d.drawLine(4, 7, 9, 2);
                    g2d.drawLine(4, 7, 9, 12);
                } else {
                    g2d.drawLine(9, 7, 4, 2);
                    g2d.drawLine(9, 7, 4, 12);
                }
            }
        }
    }

    /**
     * Coloured side button that moves the owning page to the previous or next BreezeType. Both the
     * panel and the inner BreezeButton react to clicks and hover, so the whole coloured area
     * behaves as one button.
     */
    public static class SwitchButton extends JPanel {

        private final BreezeButton button;
        /**
         * Colour and label come from this type. setType replaces it, and a null type hides the
         * button.
         */
        private BreezeType type = BreezeType.Project;

        public SwitchButton(EntryMainSwitchPanel mainPanel, boolean next) {
            super(new GridBagLayout());
            setPreferredSize(new Dimension(55, 75));
            setMinimumSize(new Dimension(55, 75));
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Reacts on press rather than click, so a press followed by a drag off the
                    // panel still switches.
                    apply(mainPanel, next);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    setBackground(type.getColor().brighter());
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setBackground(type.getColor());
                }
            });

            // The inner button forwards hover to the outer panel so the brighter colour covers the
            // whole area, not just the icon.
            button = new BreezeButton() {
                @Override
                protected void mouseEnteredLocal() {
                    SwitchButton.this.setBackground(SwitchButton.this.type.getColor().brighter());
                }

                @Override
                protected void mouseExitedLocal() {
                    super.mouseExitedLocal();
                    SwitchButton.this.setBackground(SwitchButton.this.type.getColor());
                }
            };
            button.setName("switch" + (next ? "Right" : "Left"));
            button.setDesc("Analyse");
            button.setResourceIcon(next ? "next2" : "back2");
            button.addClickCallBack(() -> apply(mainPanel, next));
            button.setDescForegroundReal(Color.white);

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.weightx = 1;
            add(button, gridBagConstraints);
        }

        /**
         * Passes the current selection to the frame so the target page can open on the same entry.
         * The target is the page type's next or previous type.
         */
        private static void apply(EntryMainSwitchPanel mainPanel, boolean next) {
            Object selectedEntry = mainPanel.getSelectedEntry();
            BreezeType type = mainPanel.getPageType();
            mainPanel.getFrame().switchPage(selectedEntry,
                    mainPanel,
                    next ? type.getNext() : type.getPrev());
        }

        /**
         * A null type only hides the button; background and label keep their previous values.
         */
        public void setType(BreezeType type) {
            this.type = type;
            setVisible(type != null);
            if (type != null) {
                setBackground(type.getColor());
                button.setDesc(type.getDesc());
            }
        }
    }

    /**
     * Coloured column with a gradient header strip, a separator and a bottom-to-top title. An
     * optional content panel fills the rest of the height.
     */
    public static class VerticalLabelPanel extends JPanel {

        public final BreezeGradientPanel topPanel = new BreezeGradientPanel();
        public final JPanel labelPanel = new JPanel(new GridBagLayout());
        private final BreezeLabel titleVerticalLabel
                = new BreezeLabel("", false, 26);

        public VerticalLabelPanel(JPanel panel) {
            super(new GridBagLayout());
            setMinimumSize(new Dimension(60, 0));
            setPreferredSize(new Dimension(60, 0));
            topPanel.setPreferredSize(new Dimension(10, 55));
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            // Every row uses the current component count as gridy, so rows stack in the order they
            // are added: top strip, label panel, then the optional panel.
            gridBagConstraints.gridy = getComponentCount();
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            gridBagConstraints.weightx = 1;
            add(topPanel, gridBagConstraints);

            labelPanel.setOpaque(false);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = getComponentCount();
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            gridBagConstraints.insets = new Insets(10, 0, 0, 0);
            add(labelPanel, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            // Counts inside labelPanel, not this panel, so the separator and the title stack as
            // rows 0 and 1 of the label panel.
            gridBagConstraints.gridy = labelPanel.getComponentCount();
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            labelPanel.add(new BreezeSeparator(0, Color.lightGray), gridBagConstraints);

            titleVerticalLabel.setForeground(Color.white);
            titleVerticalLabel.setDirection(BreezeLabel.Direction.VERTICAL_UP);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = labelPanel.getComponentCount();
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            gridBagConstraints.insets = new Insets(15, 0, 10, 0);
            labelPanel.add(titleVerticalLabel, gridBagConstraints);

            // Only the optional panel takes weighty 1, so it absorbs all extra height and the
            // header rows stay at their natural size.
            if (panel != null) {
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridy = getComponentCount();
                gridBagConstraints.weighty = 1;
                gridBagConstraints.weightx = 1;
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(10, 0, 0, 0);
                add(panel, gridBagConstraints);
                // Gives the content panel a one-pixel right edge in the theme's diffuse label
                // colour, separating it from what lies to its right.
                panel.setBorder(
                        BorderFactory.createMatteBorder(0, 0, 0, 1,
                                BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
            }
        }

        /**
         * The top strip gets a gradient from the colour to a brighter shade. The column itself
         * uses the plain colour.
         */
        public void setColorAndTitle(Color color, String title) {
            setBackground(color);
            topPanel.setForeground(color.brighter());
            topPanel.setBackground(color);
            titleVerticalLabel.setText(title);
        }
    }

    /**
     * Navigation button whose icon and label say Home or Back, depending on where the view stack
     * would lead. Pressing anywhere on the panel or clicking the inner button runs the same
     * callback.
     */
    public static class BackButton extends JPanel {
        @Getter
        private final BreezeButton button;
        private final Runnable runnable;

        public BackButton(BreezeMainPanel mainPanel, Runnable runnable) {
            super(new GridBagLayout());
            this.runnable = runnable;
            setOpaque(false);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            setMinimumSize(new Dimension(60, 65));
            setPreferredSize(new Dimension(60, 65));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    executeRunnable();
                }
            });

            // Decided once at construction; a later change in the view stack does not relabel the
            // button.
            boolean upHomeScreen = isUpHomeScreen(mainPanel);
            button = EntryMainHelper.createButton("up",
                    upHomeScreen ? "Home" : "Back",
                    upHomeScreen ? "material/home" : "material/navigate_before", this::executeRunnable,
                    true);
            button.setDescForegroundReal(Color.white);
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            gridBagConstraints.insets = new Insets(15, 0, 0, 0);
            add(button, gridBagConstraints);
        }

        /**
         * Falls back to Back when the frame has no view stack.
         */
        private boolean isUpHomeScreen(BreezeMainPanel mainPanel) {
            BreezeViewStack viewStack = mainPanel.getFrame().getViewStack();
            if (viewStack != null) {
                return viewStack.isUpHomeScreen();
            }
            return false;
        }

        public void executeRunnable() {
            runnable.run();
        }
    }

    /**
     * Wraps the entry list and pins its width; ToggleTreePanel changes that width for thumbnail
     * mode.
     */
    public static class EntryContentPanel extends JPanel {

        private final int entryWidth;
        private final EntryMainPanel mainPanel;

        public EntryContentPanel(EntryMainPanel mainPanel, int entryWidth,
                                 EntryListPanel entryListPanel) {
            super(new BorderLayout());
            this.mainPanel = mainPanel;
            this.entryWidth = entryWidth;
            setDefaultWidth();
            add(entryListPanel, BorderLayout.CENTER);
        }

        public void setDefaultWidth() {
            setWidth(entryWidth);
        }

        /**
         * The width is fixed through minimum, preferred and maximum sizes, while the height hints
         * stay at 23 and 100. The main panel is then revalidated and repainted so the new width
         * takes effect at once.
         */
        public void setWidth(int width) {
            setMinimumSize(new Dimension(width, 23));
            setPreferredSize(new Dimension(width, 100));
            setMaximumSize(new Dimension(width, 100));
            mainPanel.revalidate();
            mainPanel.repaint();
        }
    }

    /**
     * Icon button that opens a menu with four sort orders. The choice is applied to the entry list
     * and saved under the panel's sort name.
     */
    public static class SortButton extends BreezeButton {

        public SortButton(EntryMainItemPanel mainPanel) {
            setResourceIcon("material/swap_vert");
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    BreezeContextMenu menu = new BreezeContextMenu(mainPanel.getFrame(), null);
                    // Newest first is the created date in descending order, so ascending is false;
                    // oldest first is the reverse.
                    menu.addButtonCloseClick("Sort by date (newest)",
                            () -> changeSort(ListHelper.SortType.Created, false));
                    menu.addButtonCloseClick("Sort by date (oldest)",
                            () -> changeSort(ListHelper.SortType.Created, true));
                    menu.addButtonCloseClick("Sort by alphabet (A-Z)",
                            () -> changeSort(ListHelper.SortType.Name, true));
                    menu.addButtonCloseClick("Sort by alphabet (Z-A)",
                            () -> changeSort(ListHelper.SortType.Name, false));
                    menu.show(e);
                }

                // Sorts the visible list and saves the order as a property, keyed by getSortName,
                // so the panel can keep the same order later.
                private void changeSort(ListHelper.SortType type, boolean ascending) {
                    mainPanel.getEntryList().sort(type, ascending);
                    BreezeProperties.getInstance().setSort(mainPanel.getSortName(), type, ascending);
                }

            });
        }

    }

}
