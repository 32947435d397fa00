/*
 * Holds several sub-panels in a card layout, shows one at a time, and turns the dialog's Back and
 * Next buttons into page controls. A 1-based page index drives the card shown, the Back enabled
 * state, the Next/Finish label and a dialog title such as "B (2 of 3)". Next on the last page
 * calls okPressed(true).
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.CardLayout;
import java.awt.Dimension;

import se.telsatia.breeze.frontend.common.swing.BreezeButton;

public class WizardCustomPanel extends AbstractBreezeCustomPanel {

    private final String[] titles;

    private final CardLayout layout = new CardLayout();
    private final AbstractBreezeCustomPanel[] panels;
    /**
     * 1-based, matching the card names Panel1..PanelN, so titles[currentPanel - 1] needs one title
     * per panel.
     */
    private int currentPanel;

    public WizardCustomPanel(String[] titles, AbstractBreezeCustomPanel... panels) {
        this.titles = titles;
        this.panels = panels;
        setOpaque(false);
        setLayout(layout);
        int i = 1;
        for (AbstractBreezeCustomPanel panel : panels) {
            add(panel, "Panel" + i++);
            panel.setVisible(false);
        }
        currentPanel = 1;
        layout.show(this, "Panel" + currentPanel);
        // Sizes from the first panel, so at least one panel is required, and widens to at least
        // 800 pixels; for example, 600x400 becomes 800x400.
        Dimension d = panels[0].getPreferredSize();
        setPreferredSize(new Dimension(Math.max(d.width, 800), d.height));
    }

    @Override
    public boolean usePreferredSize() {
        return panels[0].usePreferredSize();
    }

    @Override
    public void customButton(BreezeButton backButton, BreezeButton nextButton, BreezeButton thirdButton) {
        backButton.setEnabled(false);
        backButton.addClickCallBack(() -> {
            if (currentPanel > 1) {
                layout.show(this, "Panel" + (--currentPanel));
                if (currentPanel == 1)
                    backButton.setEnabled(false);
            }
            pageChanged(nextButton);
        });
        // The button's existing mouse listeners are cleared so only the paging callback below
        // runs, and hover effects are added back afterwards.
        nextButton.clearMouseListeners();
        nextButton.addHoverEffects();
        nextButton.addClickCallBack(() -> {
            // Only the panels are added as children, so the component count equals the page count;
            // with three pages, Next on page 3 finishes instead of advancing.
            if (currentPanel == getComponentCount()) {
                okPressed(true);
            } else {
                layout.show(this, "Panel" + (++currentPanel));
                backButton.setEnabled(true);
            }
            pageChanged(nextButton);
        });
        pageChanged(nextButton);
    }

    private void pageChanged(BreezeButton nextButton) {
        if (currentPanel == getComponentCount())
            nextButton.setText("Finish");
        else
            nextButton.setText("Next");
        optionDialog.setTitle(titles[currentPanel - 1] + " (" + currentPanel + " of " + getComponentCount() + ")");
    }

    @Override
    public Object getResult() {
        return null;
    }

    /**
     * Takes a 0-based index, unlike currentPanel.
     */
    public AbstractBreezeCustomPanel getPanel(int i) {
        return panels[i];
    }

    @Override
    public boolean registerEnterAction() {
        return false;
    }
}
