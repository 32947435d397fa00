/*
 * Displays one comment as a bordered card, and CommentsPanel stacks such cards for an entry. A
 * card first limits its text to ten rows, then after the current event measures the wrapped text
 * and either shows a Read more strip or drops the limit. CommentsPanel rebuilds every card from
 * the entry's comment list whenever comments are set, added or removed, saving the entry before
 * each rebuild. Each card's remove link runs a callback that edits that same list.
 */
package se.telsatia.breeze.frontend.common.entry.comment;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.View;

import org.apache.commons.lang3.StringUtils;
import org.ocpsoft.prettytime.PrettyTime;

import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.comment.Comment;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class CommentPanel extends JPanel {


    private final JTextArea textArea;
    /**
     * Holds the Read more link, which stays hidden until the text is found to need more than ten
     * rows.
     */
    private final JPanel readMoreContainerPanel;

    public CommentPanel(Comment comment, EntryMainHelper.ClickCallBack clickCallBack) {
        super(new GridBagLayout());
        readMoreContainerPanel = new JPanel();
        BreezeButton.RoundedBorder roundedBorder = new BreezeButton.RoundedBorder(
                this,
                BreezeTheme.getInstance().getLabelForegroundMoreDifuse(),
                1
        );
        this.setBorder(roundedBorder);
        this.setBackground(BreezeTheme.getInstance().getPanelBackground());

        textArea = new JTextArea(comment.getTextContent());
        textArea.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getSettingPanelBackground(), 5));
        textArea.setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
        textArea.setEditable(false);
        textArea.setFont(new Font("Tahoma", 0, 14));
        textArea.setForeground(BreezeTheme.getInstance().getLabelForeground());
        textArea.setRows(1);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        int rows = 10;
        int width = 600;
        // The fixed height is ten lines plus the border insets. For example, 17-pixel lines and
        // the 5-pixel line border give 17 * 10 + 5 + 5 = 180 pixels; 600 is only the preferred
        // width.
        int height = textArea.getFontMetrics(textArea.getFont()).getHeight() * rows + textArea.getInsets().top + textArea.getInsets().bottom;
        textArea.setPreferredSize(new Dimension(width, height));

        JLabel readMoreLabel = new JLabel("Read more");
        readMoreLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
        readMoreLabel.setForeground(textArea.getForeground());
        readMoreLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Called before readMoreContainerPanel is configured. This works because the check itself
        // runs later on the event thread.
        updateTextAreaVisibility();

        Font font = readMoreLabel.getFont();
        // This underlined variant is swapped in on hover and replaced by the plain font on exit,
        // so the label behaves like a link.
        Font newFont = font.deriveFont(Collections.singletonMap(
                TextAttribute.UNDERLINE,
                TextAttribute.UNDERLINE_ON
        ));
        readMoreLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                readMoreLabel.setFont(newFont);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                readMoreLabel.setFont(font);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Expanding hides the link and clears the fixed size, so the text area grows to
                // its full wrapped height.
                readMoreContainerPanel.setVisible(false);
                textArea.setPreferredSize(null);
                textArea.revalidate();
                textArea.repaint();
            }

        });


        readMoreContainerPanel.add(readMoreLabel);

        readMoreContainerPanel.setOpaque(true);
        readMoreContainerPanel.setVisible(false);
        // Uses the same background as the text area, so the strip looks like a continuation of it.
        readMoreContainerPanel.setBackground(textArea.getBackground());
        // Sets the strip's height to two lines of the bold label font.
        readMoreContainerPanel.setPreferredSize(new Dimension(width, textArea.getFontMetrics(readMoreLabel.getFont()).getHeight() * 2));


        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridy = GridBagConstraints.RELATIVE;
        gridBagConstraints6.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints6.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints6.insets = new Insets(0, 10, 0, 10);
        this.add(readMoreContainerPanel, gridBagConstraints6);

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.weightx = 2.0;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.insets = new Insets(10, 10, 0, 10);
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        this.add(textArea, gridBagConstraints1);
        // The author row appears only when user management is enabled.
        if (BreezeUserManager.getInstance().isEnabled()) {
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.gridx = 0;
            gridBagConstraints2.gridy = 1;
            gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;

            gridBagConstraints2.insets = new Insets(2, 10, 5, 0);
            BreezeLabel createdByLabel = new BreezeLabel(comment.getCreatedBy(), ImageHelper.getResourceIcon("material/person"));
            createdByLabel.setFontSize(12);
            this.add(createdByLabel, gridBagConstraints2);
        }
        // clickCallBack decides what removal means; CommentsPanel passes one that removes the
        // comment and saves the entry.
        BreezeLabelButton removeButton = new BreezeLabelButton("Remove", "delete", clickCallBack);
        removeButton.setFontSize(12);
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints4.gridx = 1;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.insets = new Insets(2, 10, 5, 0);
        this.add(removeButton, gridBagConstraints4);

        // Shows the relative time via PrettyTime, with the exact timestamp in the tooltip.
        BreezeLabel dateLabel = new BreezeLabel(new PrettyTime().format(comment.getCreatedDate()));
        dateLabel.setFontSize(12);
        dateLabel.setToolTipText(EntryData.viewformat.format(comment.getCreatedDate()));

        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints5.gridx = 2;
        gridBagConstraints5.gridy = 1;
        gridBagConstraints5.insets = new Insets(5, 0, 5, 10);
        this.add(dateLabel, gridBagConstraints5);

    }

    /**
     * Deferred with invokeLater so it runs after the current event, when the area may already have
     * its width. The root view's child is sized to that width with unbounded height, so
     * getPreferredSpan returns the wrapped text height. Above ten line heights (e.g. 12 wrapped
     * lines at 17 pixels = 204 > 170) the link appears; otherwise the fixed size is cleared so
     * short comments shrink.
     */
    private void updateTextAreaVisibility() {
        SwingUtilities.invokeLater(() -> {

            View v = textArea.getUI().getRootView(textArea).getView(0);
            v.setSize(textArea.getWidth(), Float.MAX_VALUE);

            if (v.getPreferredSpan(View.Y_AXIS) > textArea.getFontMetrics(textArea.getFont()).getHeight() * 10) {
                readMoreContainerPanel.setVisible(true);
            } else {
                textArea.setPreferredSize(null);
            }
        });
    }

    /**
     * Vertical stack of CommentPanel cards for one entry. setEntry must run before addComment has
     * any effect.
     */
    public static class CommentsPanel extends JPanel {

        /**
         * Kept so that addComment and the remove callbacks can rebuild the view with the same
         * panel.
         */
        private EntryMainPanelInterface mainPanel;
        private Entry entry;
        private final boolean addTitle;

        public CommentsPanel(boolean addTitle) {
            super(new GridBagLayout());
            this.addTitle = addTitle;
            this.setBackground(BreezeTheme.getInstance().getPanelBackground());
        }


        /**
         * Null or empty text and an unset entry are ignored. Otherwise the comment is appended,
         * the entry is saved and the view is rebuilt.
         */
        public void addComment(String commentText) {
            if (entry != null && StringUtils.isNotEmpty(commentText)) {
                entry.getComments().add(new Comment(commentText));
                entry.save();
                setEntry(mainPanel, entry);
            }
        }

        /**
         * Discards and recreates all children on each call; entry must not be null.
         */
        public void setEntry(EntryMainPanelInterface mainPanel, Entry entry) {
            this.mainPanel = mainPanel;
            this.entry = entry;
            this.removeAll();
            // The heading appears only when requested and when there is at least one comment.
            if (addTitle && !entry.getComments().isEmpty()) {
                BreezeLabel label = new BreezeLabel("Comments", false);
                label.setForeground(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
                label.setFontSize(BreezeLabel.FontSize.H2);
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.insets = new Insets(5, 0, 5, 0);
                this.add(label, c);
            }
            for (Comment t : entry.getComments()) {
                GridBagConstraints c = new GridBagConstraints();
                // Using the current child count as the row puts each card on its own row below the
                // heading, if there is one. With a heading, the first card lands on row 1.
                c.gridy = this.getComponentCount();
                c.fill = GridBagConstraints.BOTH;
                c.insets = new Insets(5, 0, 5, 0);
                // The callback captures t, so removal deletes that exact comment from the list
                // before saving and rebuilding.
                this.add(new CommentPanel(t, () -> {
                    entry.getComments().remove(t);
                    entry.save();
                    setEntry(mainPanel, entry);
                }), c);
            }
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = this.getComponentCount();
            c.weightx = 1.0;
            c.weighty = 1.0;
            // This empty filler takes all the weight and absorbs extra space, so the cards stay at
            // the top.
            this.add(new JLabel(""), c);
            revalidate();
            repaint();
        }

        public BreezeButton createButton(BreezeMainPanel window){
            return EntryMainHelper.createButton(
                    "addComment",
                    "Add comment",
                    "material/add_comment",
                    () -> {
                        // The dialog's result is converted with toString and passed to addComment,
                        // which drops empty text.
                        BreezeOptionDialog.showDialog(window, AbstractBreezeDialog.MessageType.INPUT_AREA_OPTION.createConfig()
                                .setTitle("Add new comment")
                                .setActionListener(t -> addComment(t.result().toString())));
                    });
        }

    }
}
