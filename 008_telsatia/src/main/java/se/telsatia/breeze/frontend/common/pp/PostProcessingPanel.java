/*
 * Builds a two-column view of post-processing actions for an entry, with import actions on the
 * left and export actions on the right. showEntry stores the entry, asks the subclass's
 * addPPToList to fill one list per column, and addButtons then rebuilds each column with one
 * clickable PostProcessingButton per item. A resize listener reruns showEntry with the stored
 * entry, so both columns are rebuilt on every resize. Clicking a button opens that item's wizard
 * behind a progress dialog, first fetching an empty or new group when one of the three import info
 * types is opened on a Workflow.
 */
package se.telsatia.breeze.frontend.common.pp;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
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

import lombok.Getter;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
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
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;

public abstract class PostProcessingPanel extends AbstractViewPanel {
    /**
     * Last entry given to showEntry and passed to every button; it stays null until the first
     * call, so a resize before then calls addPPToList with null.
     */
    private Object rootEntry;

    /**
     * Lombok generates isMultiple() for the flag, which is true for Workflow and Group and false
     * for Measurement.
     */
    @Getter
    public enum BreezeLevel {
        Workflow(true),
        Group(true),
        Measurement(false);

        private final boolean multiple;

        BreezeLevel(boolean multiple) {
            this.multiple = multiple;
        }
    }

    /**
     * Both column panels live as long as this view and are refilled in place by addButtons rather
     * than replaced.
     */
    private final JPanel postProcessingListImport = new JPanel(new GridBagLayout());
    private final JPanel postProcessingListExport = new JPanel(new GridBagLayout());

    public PostProcessingPanel(final EntryMainPanel mainpanel) {
        super(mainpanel);
        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        BreezeTheme theme = BreezeTheme.getInstance();
        GridBagConstraints headerConstraints = new GridBagConstraints();
        headerConstraints.gridx = 0;
        headerConstraints.gridy = 0;
        headerConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Headings share row 0, Import in column 0 and Export in column 1, with a left inset of 20
        // matching the buttons' left inset below.
        headerConstraints.insets = new Insets(0, 20, 0, 0);

        BreezeLabel label = new BreezeLabel("Import", ImageHelper.getResourceIcon("material/download_2"));
        label.setFontSize(BreezeLabel.FontSize.H1);
        add(label, headerConstraints);

        headerConstraints.gridx = 1;
        BreezeLabel exportLabel = new BreezeLabel("Export", ImageHelper.getResourceIcon("material/upload_2"));
        exportLabel.setFontSize(BreezeLabel.FontSize.H1);
        add(exportLabel, headerConstraints);

        postProcessingListImport.setName("ppListImport");
        postProcessingListImport.setBackground(theme.getPanelBackground());
        GridBagConstraints listConstraints = new GridBagConstraints();
        listConstraints.gridx = 0;
        listConstraints.gridy = 1;
        // Both list cells get weight 1 in each direction, so the two scroll panes split extra
        // width evenly and take all extra height under the headings.
        listConstraints.weightx = 1;
        listConstraints.weighty = 1;
        listConstraints.fill = GridBagConstraints.BOTH;
        listConstraints.insets = new Insets(10, 0, 0, 0);
        add(new BreezeScrollPane.VerticalOnly(postProcessingListImport), listConstraints);

        postProcessingListExport.setName("ppListExport");
        postProcessingListExport.setBackground(theme.getPanelBackground());
        listConstraints.gridx = 1;
        add(new BreezeScrollPane.VerticalOnly(postProcessingListExport), listConstraints);


        // Replaces the white background set at the start of the constructor with the theme's panel
        // background.
        setBackground(theme.getPanelBackground());
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                // No secondary entry is kept, so a resize always rebuilds with null as the second
                // argument.
                showEntry(rootEntry, null);
            }
        });
    }

    @Override
    public String getType() {
        return "PostProcessing";
    }

    @Override
    public void showEntry(Object entry, Object of) {
        // Stored before the lists are built because addButtons reads rootEntry when creating each
        // button.
        this.rootEntry = entry;

        List<PPViewClass> importList = new ArrayList<>();
        List<PPViewClass> exportList = new ArrayList<>();
        addPPToList(importList, exportList, entry);

        addButtons(postProcessingListImport, importList, "Import");
        addButtons(postProcessingListExport, exportList, "Export");
    }

    /**
     * Clears the panel and adds buttons in list order, each at the row equal to the current
     * component count; with three items they land on rows 0, 1 and 2.
     */
    private void addButtons(JPanel panel, List<PPViewClass> ppViewClassList, String title) {
        panel.removeAll();

        for (PPViewClass ppViewClass : ppViewClassList) {
            panel.add(new PostProcessingButton(mainpanel, rootEntry, ppViewClass, title),
                    GridBagHelper.create(panel.getComponentCount(), new Insets(0, 20, 10, 20)));
        }

        // An empty label goes on the row after the last button through createLast, e.g. row 3 for
        // three items, or row 0 when the list is empty.
        panel.add(new JLabel(""), GridBagHelper.createLast(panel.getComponentCount(), new Insets(0, 0, 0, 0)));
        // The panel may already be showing, so it must be laid out and painted again after its
        // children changed.
        panel.revalidate();
        panel.repaint();
        // The panel's parent is the scroll pane's viewport and the grandparent the scroll pane;
        // the reset to the top is queued so it runs after the new content is laid out.
        if (panel.getParent() != null && panel.getParent().getParent() instanceof JScrollPane parent) {
            SwingUtilities.invokeLater(() -> parent.getVerticalScrollBar().setValue(0));
        }
    }

    @Override
    public boolean showNextButton() {
        return false;
    }

    /**
     * Subclasses fill both lists for the given entry, and the order of each list becomes the
     * top-to-bottom order of its column.
     */
    protected abstract void addPPToList(List<PPViewClass> importList, List<PPViewClass> exportList, Object entry);

    /**
     * Card-like panel whose rounded background is drawn by paintComponent; it is left non-opaque
     * so the default rectangular fill is not painted over the rounded corners.
     */
    public static class PostProcessingButton extends JPanel {

        private static final int CORNER_RADIUS = 10;
        private final Color baseBorderColor = BreezeTheme.getInstance().getLabelForegroundMoreDifuse();
        private final Color bgColor = BreezeTheme.getInstance().getDialogBackground();
        /**
         * The border instance is kept as a field so the hover handlers can recolour it.
         */
        private final BreezeButton.RoundedBorder border = new BreezeButton.RoundedBorder(this, baseBorderColor, 1, CORNER_RADIUS);

        private final BreezeMainPanel mainPanel;
        private final Object rootEntry;
        private final PPViewClass viewClass;
        private final String type;

        public PostProcessingButton(BreezeMainPanel mainPanel, Object rootEntry, PPViewClass viewClass, String type) {
            super(new GridBagLayout());
            this.mainPanel = mainPanel;
            this.rootEntry = rootEntry;
            this.viewClass = viewClass;
            this.type = type;

            setName("pp" + viewClass.getName());

            setBackground(bgColor);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            GridBagConstraints constraints = GridBagHelper.create(0, new Insets(10, 5, 0, 0));
            // The icon spans two rows in column 0, next to the title in row 0 and the subtitle in
            // row 1 of column 1.
            constraints.gridheight = 2;
            constraints.anchor = GridBagConstraints.NORTH;

            // The icon resource is looked up under pp_icons/ by the view name, lowercased and
            // filtered through StringHelper.removeAllNonXmlTagCharacters.
            String iconName = StringHelper.removeAllNonXmlTagCharacters(viewClass.getName().toLowerCase());

            JLabel icon = new JLabel(ImageHelper.getResourceIcon("pp_icons/" + iconName));
            icon.setPreferredSize(new Dimension(48, 48));
            add(icon, constraints);

            constraints = GridBagHelper.create(0, new Insets(10, 5, 0, 0));
            constraints.gridx = 1;
            add(new BreezeLabel(viewClass.getName(), true, 14), constraints);

            constraints = GridBagHelper.create(1, new Insets(6, 5, 10, 10));
            constraints.gridx = 1;
            constraints.weightx = 1;
            constraints.weighty = 1;

            // A non-opaque JTextArea gives a word-wrapped subtitle two rows tall while the card's
            // rounded background shows through.
            JTextArea subtitleLabel = new JTextArea(viewClass.getSubtitle());
            subtitleLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
            subtitleLabel.setForeground(BreezeTheme.getInstance().getLabelForeground());
            subtitleLabel.setWrapStyleWord(true);
            subtitleLabel.setRows(2);
            subtitleLabel.setLineWrap(true);
            subtitleLabel.setOpaque(false);
            subtitleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            add(subtitleLabel, constraints);

            setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 0, 0, 0)));

            MouseAdapter mouseAdapter = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent mouseEvent) {
                    open();
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    // Hover darkens the fill and border in light mode and brightens them in dark
                    // mode; mouseExited restores the base colours.
                    PostProcessingButton.this.setBackground(BreezeTheme.getInstance().isDarkMode() ? bgColor.brighter() : bgColor.darker());
                    border.setColor(BreezeTheme.getInstance().isDarkMode() ? baseBorderColor.brighter() : baseBorderColor.darker());
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    PostProcessingButton.this.setBackground(bgColor);
                    border.setColor(baseBorderColor);
                }
            };

            // Mouse events over the subtitle reach the text area, not the card, so the same
            // adapter is added to both; moving from card to subtitle fires exit then enter, which
            // keeps the hover look.
            subtitleLabel.addMouseListener(mouseAdapter);
            addMouseListener(mouseAdapter);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws on a copy of the graphics so the antialiasing hint does not carry over, then
            // calls super, which skips its own background fill because the panel is non-opaque.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Fill rounded rectangle
                g2.setColor(getBackground());
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), CORNER_RADIUS, CORNER_RADIUS);
            } finally {
                g2.dispose();
            }
            super.paintComponent(g);
        }

        /**
         * The wizard title is the column title plus the view's short name, for example "Import - "
         * followed by that short name.
         */
        public void open() {
            PPInfo info = (PPInfo) viewClass.getPpInfo();

            if (isPPImportToWorkflowGroup(info) && rootEntry instanceof Workflow) {
                // For the three import info types on a Workflow, the wizard opens on the group
                // passed to the callback, which is either an empty group or a new one created with
                // the info's short name.
                WorkflowMainPanel.getEmptyGroupOrCreateNew(mainPanel, (Workflow) rootEntry, info.getShortName(),
                        group -> openWizard(mainPanel, type + " - " + viewClass.getShortName(), info, group));
            } else {
                openWizard(mainPanel, type + " - " + viewClass.getShortName(), info, rootEntry);
            }
        }

        private static boolean isPPImportToWorkflowGroup(PPInfo info) {
            return info instanceof PPImportData.Info || info instanceof PPImportSpectra.Info || info instanceof PPImportMeasurement.Info;
        }

        /**
         * Export info on an EmptyMeasurement only shows an information dialog and returns without
         * opening a wizard.
         */
        public static void openWizard(EntryMainPanelInterface mainPanel, String title, PPInfo info, Object entry) {
            if (entry instanceof EntryMeasurementPanel.EmptyMeasurement && info instanceof PPInfo.PPExportInfo) {
                BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                        .setColor(BreezeType.Project.getColor())
                        .setTitle("No data to export")
                        .setText("Use Import to add images or Recorder to acquire data from a camera.")
                );
                return;
            }

            // The wizard is built by info.createWizard inside the progress action; mainPanel is
            // cast to EntryMainPanel there, so any other EntryMainPanelInterface fails with a
            // ClassCastException at that point.
            BreezeProgressDialog.startProgress(mainPanel.getFrame(), new OpenEntryProgressAction.OpenEntryDialogProgressAction(mainPanel.getFrame()) {
                @Override
                protected BreezeMainPanel createOpenPanel() {
                    return info.createWizard((EntryMainPanel) mainPanel, title, entry);
                }
            }, "Opening...");

        }
    }

}
