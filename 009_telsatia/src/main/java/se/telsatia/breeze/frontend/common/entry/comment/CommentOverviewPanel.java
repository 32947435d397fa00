/*
 * Shows the comments of the selected entry as a vertically scrolling view, with an add-comment
 * button placed among the window's right-hand buttons. showEntry rebinds the list and enables the
 * button only when a single measurement is selected.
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


    private final BreezeButton addCommentButton;
    /**
     * Built with addTitle false, so no heading is shown above the comments.
     */
    private final CommentPanel.CommentsPanel commentsPanel = new CommentPanel.CommentsPanel(false);

    public CommentOverviewPanel(EntryMainPanel mainPanel) {
        super(mainPanel);
        setLayout(new BorderLayout());
        add(new BreezeScrollPane.VerticalOnly(commentsPanel), BorderLayout.CENTER);
        this.addCommentButton = commentsPanel.createButton(mainPanel);

    }

    @Override
    public void addComponent(BreezeMainPanel window) {
        window.addRightButton(addCommentButton);
    }


    @Override
    public String getType() {
        return "CommentOverview";
    }

    @Override
    public void setBgColor(Color bgColor) {
        this.setBackground(bgColor);
    }

    @Override
    public void showEntry(Object entry, Object param) {
        // A non-Entry object leaves the previously shown comments in place, but the button state
        // is still refreshed.
        if (entry instanceof Entry entry1)
            this.commentsPanel.setEntry(mainpanel, entry1);
        addCommentButton.setEnabled(EntryMainHelper.isSingleMeasurementSelected(mainpanel));
    }

    /**
     * Has no effect until showEntry has bound an entry.
     */
    public void addComment(String text) {
        commentsPanel.addComment(text);
    }
}
