/*
 * Shows the selected entry's comments in a vertically scrolling list without a title. It also adds
 * add and copy-all buttons to the parent's right-hand button area. showEntry reloads the list only
 * for Entry nodes, and enables adding only while a single measurement is selected.
 */
package se.telsatia.breeze.frontend.common.entry.comment;

import java.awt.BorderLayout;
import java.awt.Color;

import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;

public class CommentOverviewPanel extends AbstractViewPanel {

    private final BreezeButton addCommentButton, copyCommentsButton;
    private final CommentPanel.CommentsPanel commentsPanel  = new CommentPanel.CommentsPanel(false);
    /**
     * Both buttons act on the inner comments panel, so they work on whichever entry it was last
     * given.
     */
    public CommentOverviewPanel(EntryMainPanel mainPanel) {
        super(mainPanel);
        setLayout(new BorderLayout());
        var scrollPane = new BreezeScrollPane.VerticalOnly(commentsPanel);
        add(scrollPane, BorderLayout.CENTER);

        addCommentButton = commentsPanel.createButton(mainPanel);
        copyCommentsButton = commentsPanel.createCopyButton();
    }

    @Override
    public void addComponent(BreezeMainPanel parent) {
        parent.addRightButton(addCommentButton);
        parent.addRightButton(copyCommentsButton);
    }

    @Override
    public String getType() {
        return "CommentOverview";
    }

    @Override
    public void setBgColor(Color bgColor) {
        setBackground(bgColor);
    }

    @Override
    public void showEntry(Object treeNode, Object entry) {
        // Other node types leave the earlier entry's comments on screen, but the add button state
        // is still refreshed.
        if (treeNode instanceof Entry e) {
            commentsPanel.setEntry(mainpanel, e);
        }
        addCommentButton.setEnabled(EntryMainHelper.isSingleMeasurementSelected(mainpanel));
    }

    /**
     * Does nothing until an entry has been shown, or when the text is empty.
     */
    public void addComment(String comment) {
        commentsPanel.addComment(comment);
    }
}
