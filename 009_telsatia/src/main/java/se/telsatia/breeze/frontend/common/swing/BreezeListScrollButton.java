/*
 * Wraps a BreezeList in a borderless scroll pane between two arrow buttons, giving a horizontally
 * paged list with no visible scroll bars. Clicking an arrow shifts the pane's hidden horizontal
 * scroll bar by its block increment. A resize listener on the list shows the arrow icons only when
 * the list is wider than the pane. Most public methods forward straight to the inner list, so
 * callers can treat this panel like the list itself. initComponents must run first in the
 * constructor, because every later step and every delegate uses the fields it creates.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionListener;

import lombok.Getter;

public class BreezeListScrollButton extends JPanel {
    private BreezeButton leftButton;
    /**
     * Lombok generates a getter, so callers can reach any list feature that has no delegate here.
     */
    @Getter
    private BreezeList list;
    private BreezeButton rightButton;
    private BreezeScrollPane scrollPane;

    public BreezeListScrollButton() {
        initComponents();

        // Each arrow click moves the view by this many pixels. From value 250, left goes to 150
        // and right to 350, and the scroll bar model clamps both to its range.
        scrollPane.getHorizontalScrollBar().setBlockIncrement(100);
        // Each arrow gets a preferred width of 20 pixels. Their icons start hidden until
        // checkIfIconsNeeded finds that the list overflows.
        leftButton.setPreferredSize(new Dimension(20, 0));
        rightButton.setPreferredSize(new Dimension(20, 0));
        leftButton.setIconVisible(false);
        rightButton.setIconVisible(false);
        setOpaque(false);

        // Re-checks overflow whenever the list changes size, for example after a new model adds
        // items.
        list.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                super.componentResized(e);

                checkIfIconsNeeded();
            }
        });

        // Theme colours are applied after initComponents, replacing the white that initComponents
        // pushed to the list through setBackground.
        final BreezeTheme theme = BreezeTheme.getInstance();
        list.setBackground(theme.getPanelBackground());
        list.setForeground(theme.getLabelForeground());
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        list.addListSelectionListener(listener);
    }

    /**
     * Compares the width the list wants with the width the scroll pane actually has. A list
     * preferring 400 pixels in a 300-pixel pane shows both arrow icons, and one preferring 250
     * hides them. The buttons stay in the layout and stay clickable either way; only their icons
     * change.
     */
    public void checkIfIconsNeeded() {
        final Dimension listSize = list.getPreferredScrollableViewportSize();
        final int width = scrollPane.getWidth();

        if (listSize.width <= width) {
            leftButton.setIconVisible(false);
            rightButton.setIconVisible(false);
        } else {
            leftButton.setIconVisible(true);
            rightButton.setIconVisible(true);
        }
    }

    public void cleanUp() {
        list.cleanUp();
    }

    public ListSelectionListener[] getListSelectionListeners() {
        return list.getListSelectionListeners();
    }

    public ListModel getModel() {
        return list.getModel();
    }

    public int getSelectedIndex() {
        return list.getSelectedIndex();
    }

    public int getIndexOf(String s) {
        return list.getIndexOf(s);
    }

    public Object getSelectedValue() {
        return list.getSelectedValue();
    }

    public int getSelectionMode() {
        return list.getSelectionMode();
    }

    /**
     * The null check covers calls made before initComponents has created the list, as the JPanel
     * superclass constructor may set a background. Once the list exists, the panel background also
     * becomes the list background.
     */
    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);

        if(list != null) {
            list.setBackground(bg);
        }
    }

    public void setCellRenderer(ListCellRenderer renderer) {
        list.setCellRenderer(renderer);
    }

    public void setLayoutOrientation(int layoutOrientation) {
        list.setLayoutOrientation(layoutOrientation);
    }

    public void setListOpaque(boolean b) {
        list.setOpaque(b);
    }

    public void setModel(ListModel model) {
        list.setModel(model);
    }

    public void setModel(List items) {
        list.setModel(items);
    }

    public void setSelectedIndex(int index) {
        list.setSelectedIndex(index);
    }

    public void setSelectedValue(Object anObject, boolean shouldScroll) {
        list.setSelectedValue(anObject, shouldScroll);
    }

    public void setSelectionBackground(Color selectionBackground) {
        list.setSelectionBackground(selectionBackground);
    }

    public void setSelectionForeground(Color selectionForeground) {
        list.setSelectionForeground(selectionForeground);
    }

    public Color getSelectionBackground() {
        return list.getSelectionBackground();
    }

    public Color getSelectionForeground() {
        return list.getSelectionForeground();
    }

    /**
     * Unlike setBackground, this colours only the list and leaves this panel's own background as
     * it was.
     */
    public void setListBackground(Color bg) {
        list.setBackground(bg);
    }

    public void setListForeground(Color fg) {
        list.setForeground(fg);
    }

    public Color getListBackground() {
        return list.getBackground();
    }

    public Color getListForeground() {
        return list.getForeground();
    }

    public void setListFont(Font font) {
        list.setFont(font);
    }

    public Font getListFont() {
        return list.getFont();
    }

    public void setSelectionMode(int selectionMode) {
        list.setSelectionMode(selectionMode);
    }

    public void setVisibleRowCount(int visibleRowCount) {
        list.setVisibleRowCount(visibleRowCount);
    }

    public void ensureIndexIsVisible(int index) {
        list.ensureIndexIsVisible(index);
    }

    public int getItemCount() {
        return list.getItemCount();
    }

    public Object getItemAt(int position) {
        return list.getItemAt(position);
    }

    /**
     * Builds a three-cell GridBag row: left arrow, scroll pane, right arrow. Only the scroll pane
     * has weight and fill BOTH, so it takes all spare room. The buttons keep their preferred size,
     * with 5-pixel gaps toward the centre.
     */
    private void initComponents() {

        leftButton = new BreezeButton();
        scrollPane = new BreezeScrollPane();
        list = new BreezeList();
        rightButton = new BreezeButton();

        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        leftButton.setIcon(new ImageIcon(getClass().getResource("/images/arrowleft.png"))); // NOI18N
        leftButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                leftButtonMouseClicked(evt);
            }
        });
        GridBagConstraints leftConstraints = new GridBagConstraints();
        leftConstraints.insets = new Insets(0, 0, 0, 5);
        add(leftButton, leftConstraints);

        scrollPane.setBorder(null);
        // Both scroll bars are never shown; scrolling happens only through the arrow buttons
        // setting the horizontal scroll bar's value.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        scrollPane.setViewportView(list);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(scrollPane, gridBagConstraints);

        rightButton.setIcon(new ImageIcon(getClass().getResource("/images/arrowright.png"))); // NOI18N
        rightButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                rightButtonMouseClicked(evt);
            }
        });
        GridBagConstraints rightConstraints = new GridBagConstraints();
        rightConstraints.insets = new Insets(0, 5, 0, 0);
        add(rightButton, rightConstraints);
    }

    /**
     * Moves the view left by one block increment. JScrollBar.setValue clamps to its range, so a
     * value of 50 becomes 0 rather than -50.
     */
    private void leftButtonMouseClicked(MouseEvent evt) {
        final JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
        scrollBar.setValue(scrollBar.getValue() - scrollBar.getBlockIncrement());
    }

    /**
     * Mirrors the left arrow. Near the end the value is clamped, so the view stops at the list's
     * right edge.
     */
    private void rightButtonMouseClicked(MouseEvent evt) {
        final JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
        scrollBar.setValue(scrollBar.getValue() + scrollBar.getBlockIncrement());
    }
}
