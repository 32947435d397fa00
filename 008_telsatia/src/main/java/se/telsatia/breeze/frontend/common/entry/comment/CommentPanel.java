/*
 * Renders one comment as a rounded card. The card has a read-only wrapping text area capped at ten
 * lines, a "Read more" link when the text needs more room, and a bottom row with author, remove,
 * copy and a relative date whose tooltip holds the exact date. The nested CommentsPanel lists
 * every comment of an Entry as such cards. After each add or remove it saves the entry and
 * rebuilds the whole list. The card receives removal only as a callback, so the list, not the
 * card, edits the comment collection.
 */
package se.telsatia.breeze.frontend.common.entry.comment;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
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

public class CommentPanel extends JPanel{
    private final JTextArea textArea;
    /**
     * Holds the link. It stays hidden until the deferred height check finds the text longer than
     * ten lines, and is hidden again once clicked.
     */
    private final JPanel readMoreContainerPanel = new JPanel();

    public CommentPanel(Comment comment, EntryMainHelper.ClickCallBack removeClickCallBack) {
        super(new GridBagLayout());

        setBorder(new BreezeButton.RoundedBorder(this, BreezeTheme.getInstance().getLabelForegroundMoreDifuse(), 1));
        setBackground(BreezeTheme.getInstance().getPanelBackground());

        textArea = new JTextArea(comment.getTextContent());

        textArea.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getSettingPanelBackground(), 5));
        textArea.setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
        textArea.setEditable(false);
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 14));
        textArea.setForeground(BreezeTheme.getInstance().getLabelForeground());
        textArea.setRows(1);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        var fontMetrics = textArea.getFontMetrics(textArea.getFont());
        var insets = textArea.getInsets();

        // The cap is ten line heights plus the top and bottom insets. For example, 17 px lines
        // with 5 px insets on each side give 17 * 10 + 5 + 5 = 180 px.
        int height = fontMetrics.getHeight() * 10 + insets.top + insets.bottom;
        textArea.setPreferredSize(new Dimension(600, height));



        var readMoreLabel  = new JLabel("Read more");
        readMoreLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
        readMoreLabel.setForeground(textArea.getForeground());
        readMoreLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Called here, but it runs later because it posts to the event queue.
        updateTextAreaVisibility();

        var readMoreFont = readMoreLabel.getFont();
        // This underlined variant is swapped in while hovering, so the label reads as a link.
        Font underlineFont = readMoreFont.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
        readMoreLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                readMoreLabel.setFont(underlineFont);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                readMoreLabel.setFont(readMoreFont);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Hides the link and drops the fixed preferred size, so the text area grows to its
                // full wrapped height. revalidate makes the parent lay out again.
                readMoreContainerPanel.setVisible(false);
                textArea.setPreferredSize(null);
                textArea.revalidate();
                textArea.repaint();
            }
        });
        readMoreContainerPanel.add(readMoreLabel);
        readMoreContainerPanel.setOpaque(true);
        readMoreContainerPanel.setVisible(false);
        readMoreContainerPanel.setBackground(textArea.getBackground());
        // Two line heights of the bold font give the link row some padding. Its background matches
        // the text area.
        readMoreContainerPanel.setPreferredSize(new Dimension(600, textArea.getFontMetrics(readMoreLabel.getFont()).getHeight() *2));

        var c = new GridBagConstraints();
        // RELATIVE places the "Read more" row after previously added components. Because it is
        // added first, it ends up at row 0 in the southwest corner,
        // overlaying the bottom of the text area's cell.
        c.gridy = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(0,10,0,10);
        add(readMoreContainerPanel, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        // The weights let the text area take spare width and height, and fill BOTH stretches it
        // over its cell.
        c.weightx = 2;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weighty = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(10, 10, 0,10);
        c.fill = GridBagConstraints.BOTH;

        add(textArea, c);

        // The author label is shown only when user management is enabled, in row 1, column 0.
        if(BreezeUserManager.getInstance().isEnabled()) {
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 1;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = new Insets(2,10,5,0);
            var createdBy = new BreezeLabel(comment.getCreatedBy(), ImageHelper.getResourceIcon("material/person"));
            createdBy.setFontSize(12);
            add(createdBy, c);
        }

        // The remove callback comes from the list owner, which edits and saves the entry.
        var removeLabel = new BreezeLabelButton("Remove", "delete", removeClickCallBack);

        // Copies the text with author and date in the getCommentWithInfo format. The same kind of
        // StringSelection also serves as the clipboard owner.
        var copyLabel = new BreezeLabelButton("Copy to clipboard", "material/content_paste", () -> {

            var comment1  = CommentsPanel.getCommentWithInfo(comment);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(comment1), new StringSelection(comment1));
        });
        removeLabel.setFontSize(12);
        copyLabel.setFontSize(12);

        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 1;
        c.gridy = 1;
        c.insets = new Insets(2,10,5,0);
        add(removeLabel, c);


        // Reuses the remove label's constraints and changes only the column, so copy sits next to
        // remove in row 1.
        c.gridx = 2;
        add(copyLabel, c);


        // PrettyTime renders a relative phrase, and the tooltip shows the full date through
        // EntryData.viewformat.
        var createdDate  = new BreezeLabel(new PrettyTime().format(comment.getCreatedDate()));
        createdDate.setFontSize(12);
        createdDate.setToolTipText(EntryData.viewformat.format(comment.getCreatedDate()));
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHEAST;
        c.gridx = 3;
        c.gridy = 1;
        c.insets = new Insets(5,0,5,10);
        add(createdDate, c);
    }

    /**
     * Measures the wrapped text height after construction. The root view's first child is given
     * the text area's current width and an unbounded height, so its preferred Y span is the height
     * all lines need. Above ten line heights the link is shown. Otherwise the fixed height is
     * removed, so short comments shrink to fit.
     */
    private void updateTextAreaVisibility() {
        SwingUtilities.invokeLater(() -> {
            var view = textArea.getUI().getRootView(textArea).getView(0);
            view.setSize(textArea.getWidth(), Float.MAX_VALUE);
            float desiredHeight = view.getPreferredSpan(View.Y_AXIS);
            if(desiredHeight > textArea.getFontMetrics(textArea.getFont()).getHeight() * 10) {
                readMoreContainerPanel.setVisible(true);
            } else {
                textArea.setPreferredSize(null);
            }
        });
    }

    /**
     * A vertical list of comment cards for one entry. With addTitle, a "Comments" heading appears
     * whenever there is at least one comment.
     */
    public static class CommentsPanel extends JPanel {
        private EntryMainPanelInterface mainPanel;
        private Entry entry;
        private final boolean addTitle;

        public CommentsPanel(boolean addTitle) {
            super(new GridBagLayout());
            this.addTitle = addTitle;
            setBackground(BreezeTheme.getInstance().getPanelBackground());
        }
        /**
         * Does nothing for null or empty text, or before any entry is set; whitespace-only text is
         * accepted. Otherwise it appends the comment, saves the entry and rebuilds the list.
         */
        public void addComment(String commentString) {
            if(entry != null && StringUtils.isNotEmpty(commentString)) {
                entry.getComments().add(new Comment(commentString));
                entry.save();
                setEntry(mainPanel, entry);
            }
        }

        /**
         * Rebuilds from scratch: removeAll, then one card per comment, so after any change the
         * list mirrors entry.getComments(). entry must be non-null. mainPanel and entry are stored
         * for later adds and removals.
         */
        public void setEntry(EntryMainPanelInterface mainPanel, Entry entry) {
            this.mainPanel = mainPanel;
            this.entry = entry;
            removeAll();
            if(addTitle && !entry.getComments().isEmpty()) {
                var label = new BreezeLabel("Comments", false);
                label.setForeground(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
                label.setFontSize(BreezeLabel.FontSize.H2);

                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.insets = new Insets(5, 0,5,0);
                add(label, c);

            }
            for(var comment : entry.getComments()) {
                GridBagConstraints c = new GridBagConstraints();
                // The row index equals the current component count, so cards stack below the
                // optional title in list order.
                c.gridy = getComponentCount();
                c.fill = GridBagConstraints.BOTH;
                c.insets = new Insets(5, 0,5,0);

                // Changes the entry's list, saves it and rebuilds, which throws this card away.
                add(new CommentPanel(comment, () -> {
                    entry.getComments().remove(comment);
                    entry.save();
                    setEntry(mainPanel, entry);
                }), c);

            }

            // A weighted filler in the last row absorbs extra space, so the cards sit at the top
            // instead of in the center.
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = getComponentCount();
            c.weightx = 1;
            c.weighty = 1;
            add(new JLabel(""), c);

            revalidate();
            repaint();
        }
        /**
         * Format: the text, a newline, then "By: ", the author, " - " and the created date's
         * toString.
         */
        public static String getCommentWithInfo(Comment comment) {
            return comment.getTextContent() + "\nBy: " + comment.getCreatedBy() + " - " + comment.getCreatedDate();
        }

        /**
         * The dialog result goes through addComment, so empty input adds nothing.
         */
        public BreezeButton createButton(BreezeMainPanel mainPanel) {
            return EntryMainHelper.createButton("addComment", "Add comment", "material/add_comment", () -> {
                BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.INPUT_AREA_OPTION.createConfig()
                        .setTitle("Add new comment").setIcon(null).setOkButtonText("Add")
                        .setActionListener((event) -> {
                            addComment(event.result().toString());
                        }));
            });
        }

        public BreezeButton createCopyButton() {

            return EntryMainHelper.createButton("copy", "Copy all", "material/content_paste", () -> {
                // Joins the info text of every comment, each followed by a blank line. It reads
                // the entry current at click time.
                var result = entry.getComments().stream().map(comment -> getCommentWithInfo(comment) + "\n\n").reduce("", String::concat);

                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(result), new StringSelection(result));
            });
        }
    }
    
}
