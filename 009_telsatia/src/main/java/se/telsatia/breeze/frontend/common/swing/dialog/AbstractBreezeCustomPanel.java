/*
 * Base for content panels shown inside a BreezeOptionDialog: OK closes the linked dialog with
 * getResult, cancel closes it with an empty string, and subclasses override the hooks that have
 * default returns. The nested default variant lays children out in a transparent grid bag.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;

public abstract class AbstractBreezeCustomPanel extends JPanel {
    protected BreezeOptionDialog optionDialog;

    public abstract static class DefaultBreezeCustomPanel extends AbstractBreezeCustomPanel {

        public DefaultBreezeCustomPanel() {
            setLayout(new GridBagLayout());
            setOpaque(false);
        }

        protected void addEndBlock() {
            // Going in row getComponentCount puts this empty label below the earlier rows when
            // each takes one row. Its 1.0 weights take up the spare space and keep those rows
            // packed upward.
            add(new JLabel(""), GridBagHelper.create(0, getComponentCount(), 1.0, 1.0,
                    1, new Insets(0, 0, 0, 0)));
        }
    }

    public void setOptionDialog(BreezeOptionDialog optionDialog) {
        this.optionDialog = optionDialog;
    }

    public AbstractBreezeCustomPanel() {
        this(null);
    }

    public AbstractBreezeCustomPanel(BreezeOptionDialog optionDialog) {
        this.optionDialog = optionDialog;
    }

    public void okPressed(boolean enterPressed) {
        // The dialog must first be set through the constructor or setOptionDialog.
        optionDialog.close(true, getResult());
    }

    public void cancelPressed() {
        optionDialog.close(false, "");
    }

    public abstract Object getResult();

    public boolean usePreferredSize() {
        return false;
    }

    public void customButton(BreezeButton prevButton, BreezeButton okButton, BreezeButton cancelButton) {}

    public boolean registerEnterAction() {
        return true;
    }

    public void onShow() {}

    /**
     * Side margin of the panel in the dialog; size is the dialog's default.
     */
    public int getLeftRightInsets(int size) {
        return size;
    }
}
