/*
 * Shows a two-column view of post-processing choices for an entry: import choices on the left and
 * export choices on the right, each drawn as a clickable card. A subclass supplies the choices
 * through addPPToList. showEntry clears and refills both list panels, and a resize listener calls
 * showEntry again with the stored root entry. Each card keeps the main panel, the root entry, its
 * choice and its column label. When pressed, a card opens the choice's wizard behind a progress
 * dialog; an import wizard started from a workflow first goes through WorkflowMainPanel to get a
 * group to run on.
 */
package se.telsatia.breeze.frontend.common.pp;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportMeasurement;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportSpectra;
import se.telsatia.breeze.frontend.common.pp.wizard.PPInfo;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportData;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;

public abstract class PostProcessingPanel extends AbstractViewPanel {

    /**
     * The entry shown last. Each showEntry call replaces it and the resize listener reuses it, so
     * a resize rebuilds the lists for the current entry rather than the one given to the
     * constructor.
     */
    private Object rootEntry;

    /**
     * Levels paired with the flag that isMultiple returns: true for Workflow and Group, false for
     * Measurement.
     */
    public enum BreezeLevel {
        Workflow(true),
        Group(true),
        Measurement(false);

        private final boolean multiple;

        BreezeLevel(final boolean multiple) {
            this.multiple = multiple;
        }

        public boolean isMultiple() {
            return multiple;
        }
    }

    public PostProcessingPanel(final EntryMainPanel entryMainPanel, Object root) {
        super(entryMainPanel);
        this.rootEntry = root;

        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        final BreezeTheme theme = BreezeTheme.getInstance();

        // Row 0 holds the two headings in columns 0 and 1, each with a 20-pixel left inset. The
        // same constraints object is reused for the second heading, so only gridx changes.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 20, 0, 0);
        BreezeLabel labelImport = new BreezeLabel("Import", ImageHelper.getResourceIcon("material/download_2"));
        labelImport.setFontSize(BreezeLabel.FontSize.H1);
        add(labelImport, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        BreezeLabel labelExport = new BreezeLabel("Export", ImageHelper.getResourceIcon("material/upload_2"));
        labelExport.setFontSize(BreezeLabel.FontSize.H1);
        add(labelExport, gridBagConstraints);

        // The two list panels are field initializers declared at the end of the class. They run
        // right after the super call and before this body, so they are already non-null here.
        postProcessingListImport.setName("ppListImport");
        postProcessingListImport.setBackground(theme.getPanelBackground());
        // Fresh constraints for row 1, so the headings' anchor and insets do not carry over. A
        // weight of 1 in both directions lets the two scroll panes share all the extra space.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(new BreezeScrollPane.VerticalOnly(postProcessingListImport), gridBagConstraints);

        postProcessingListExport.setName("ppListExport");
        postProcessingListExport.setBackground(theme.getPanelBackground());
        // Reuses the row 1 constraints and changes only the column, so both lists get identical
        // sizing.
        gridBagConstraints.gridx = 1;
        add(new BreezeScrollPane.VerticalOnly(postProcessingListExport), gridBagConstraints);

        setBackground(theme.getPanelBackground());

        // Before showEntry is first called, rootEntry is still the constructor's root, so a resize
        // rebuilds from that value, even if it is null.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Rebuild the post processing lists for the new size
                showEntry(rootEntry, null);
            }
        });
    }

    @Override
    public String getType() {
        return "PostProcessing";
    }

    @Override
    public void showEntry(Object entrydata, Object viewdata) {
        rootEntry = entrydata;
        List<PPViewClass> ppListImport = new ArrayList<>();
        List<PPViewClass> ppListExport = new ArrayList<>();
        addPPToList(ppListImport, ppListExport, entrydata);

        addButtons(postProcessingListImport, ppListImport, "Import");
        addButtons(postProcessingListExport, ppListExport, "Export");
    }


    private void addButtons(JPanel panel, List<PPViewClass> ppListImport, String type) {

        // Clears the previous cards first so that each rebuild replaces the content instead of
        // appending to it.
        panel.removeAll();
        // Each card's row is the panel's current component count, so cards stack in list order;
        // for example, the third card lands in row 2.
        for (PPViewClass viewClass : ppListImport) {
            panel.add(new PostProcessingButton(mainpanel, rootEntry, viewClass, type),
                    GridBagHelper.create(panel.getComponentCount(), new Insets(0, 20, 10, 20)));
        }
        // The empty label is added even when the list is empty, so the panel always has at least
        // one component after the last card.
        panel.add(new JLabel(""), GridBagHelper.createLast(panel.getComponentCount(), new Insets(0, 0, 0, 0)));
        panel.revalidate();
        panel.repaint();
        // Scrolls back to the top only when the panel's grandparent is a JScrollPane, as it is
        // when the panel sits in a scroll pane's viewport. invokeLater defers the reset until
        // after the pending revalidation has laid out the new cards.
        if (panel.getParent() != null && panel.getParent().getParent() instanceof JScrollPane) {
            final JScrollPane scrollpane = (JScrollPane) panel.getParent().getParent();
            SwingUtilities.invokeLater(() -> {
                scrollpane.getVerticalScrollBar().setValue(0);
            });
        }
    }

    @Override
    public boolean showNextButton() {
        return false; // No context based buttons
    }


    /**
     * Receives two fresh, empty lists and the entry, which can be null. Entries appear in the
     * order they are added, import choices in the left column and export choices in the right.
     */
    protected abstract void addPPToList(List<PPViewClass> importList, List<PPViewClass> exportList,
                                        Object entry);


    /**
     * This represents a button leading the user to a pp process.
     */
    public static class PostProcessingButton extends JPanel {

        /**
         * Both colors are read from the theme once, when the card is built. Hovering derives
         * lighter or darker shades from them, and leaving restores them.
         */
        private final java.awt.Color baseBorderColor = BreezeTheme.getInstance().getLabelForegroundMoreDifuse();
        private final java.awt.Color bgColor = BreezeTheme.getInstance().getDialogBackground();

        /**
         * Kept as a field so the hover handlers can recolor the border in place instead of
         * replacing it.
         */
        private final BreezeButton.RoundedBorder border = new BreezeButton.RoundedBorder(this, baseBorderColor, 1);
        private final BreezeMainPanel mainpanel;
        private final Object rootEntry;
        private final PPViewClass viewClass;
        private final String type;


        public PostProcessingButton(final BreezeMainPanel mainpanel, final Object rootEntry, final PPViewClass viewClass, final String type) {
            super(new GridBagLayout());
            this.mainpanel = mainpanel;
            this.rootEntry = rootEntry;
            this.viewClass = viewClass;
            this.type = type;

            // For a choice named Foo, the component name becomes ppFoo.
            setName("pp" + viewClass.getName());
            setBackground(bgColor);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            /* Icon */
            GridBagConstraints cIcon = GridBagHelper.create(0, new Insets(10, 5, 0, 0));
            // The icon spans two rows in column 0. The title sits in row 0 and the subtitle in row
            // 1 of column 1.
            cIcon.gridheight = 2;
            cIcon.anchor = GridBagConstraints.NORTH;
            // The icon resource is looked up under pp_icons/ using the choice name, lowercased and
            // filtered through StringHelper.
            final String iconName = StringHelper.removeAllNonXmlTagCharacters(viewClass.getName().toLowerCase());
            JLabel iconLabel = new JLabel(ImageHelper.getResourceIcon("pp_icons/" + iconName));
            iconLabel.setPreferredSize(new Dimension(48, 48));
            add(iconLabel, cIcon);

            /* Label */
            GridBagConstraints cLabel = GridBagHelper.create(0, new Insets(10, 5, 0, 0));
            cLabel.gridx = 1;
            add(new BreezeLabel(viewClass.getName(), true, 14), cLabel);

            /* Text */
            GridBagConstraints cTextArea = GridBagHelper.create(1, new Insets(6, 5, 10, 10));
            cTextArea.gridx = 1;
            // Only the subtitle area carries weight, so it absorbs the card's extra width and
            // height. It shows two rows with word wrapping and is not opaque, so the hover
            // background shows through.
            cTextArea.weightx = 1;
            cTextArea.weighty = 1;
            JTextArea textArea = new JTextArea(viewClass.getSubtitle());
            textArea.setFont(new Font("Tahoma", Font.PLAIN, 12));
            textArea.setForeground(BreezeTheme.getInstance().getLabelForeground());
            textArea.setWrapStyleWord(true);
            textArea.setRows(2);
            textArea.setLineWrap(true);
            textArea.setOpaque(false);
            textArea.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            add(textArea, cTextArea);

            setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 0, 0, 0))); // No margin

            MouseAdapter mouseAdapter = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    open();
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    // In dark mode the hover state brightens the background and border; otherwise
                    // it darkens them.
                    setBackground(BreezeTheme.getInstance().isDarkMode() ? bgColor.brighter() : bgColor.darker());
                    border.setColor(BreezeTheme.getInstance().isDarkMode() ? baseBorderColor.brighter() : baseBorderColor.darker());
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setBackground(bgColor);
                    border.setColor(baseBorderColor);
                }
            };
            textArea.addMouseListener(mouseAdapter); // This makes the whole textfield hoverable so it covers the whole button from the user's perspective.
            addMouseListener(mouseAdapter);
        }

        public void open() {
            // The result of getPpInfo is cast to PPInfo, so any other type throws
            // ClassCastException here.
            final PPInfo ppInfo = (PPInfo) viewClass.getPpInfo();

            // Only the three import wizards started on a Workflow are routed through
            // getEmptyGroupOrCreateNew. That call gets the PPInfo short name and a callback that
            // opens the wizard on the group it hands back. Every other case opens the wizard
            // directly on the root entry. Titles read like Import - X.
            if (    (ppInfo instanceof PPImportData.Info
                        || ppInfo instanceof PPImportSpectra.Info
                        || ppInfo instanceof PPImportMeasurement.Info) && rootEntry instanceof Workflow)
            {
                final Workflow workflow = (Workflow) rootEntry;
                WorkflowMainPanel.getEmptyGroupOrCreateNew(mainpanel, workflow, ppInfo.getShortName(),
                        group -> openWizard(mainpanel, type + " - " + viewClass.getShortName(), ppInfo, group));
            } else {
                openWizard(mainpanel, type +" - " + viewClass.getShortName(), ppInfo, rootEntry);
            }
        }

        /**
         * Static, so it can be called without a card. The wizard is created inside the progress
         * action's createOpenPanel using that action's progress manager. mainpanel must be an
         * EntryMainPanel, or the cast there throws ClassCastException.
         */
        public static void openWizard(final EntryMainPanelInterface mainpanel, String title, PPInfo ppInfo, Object entry) {
            BreezeProgressDialog.startProgress(mainpanel.getFrame(), new OpenEntryProgressAction.OpenEntryDialogProgressAction(mainpanel.getFrame()) {
                @Override
                protected BreezeMainPanel createOpenPanel() {
                    return ppInfo.createWizard(getProgressManager(), (EntryMainPanel)mainpanel, title, entry);
                }
            }, "Opening...");
        }
    }
    /**
     * Created once per panel and refilled by addButtons on every showEntry call.
     */
    private final JPanel postProcessingListImport = new JPanel(new GridBagLayout());
    private final JPanel postProcessingListExport = new JPanel(new GridBagLayout());

}
