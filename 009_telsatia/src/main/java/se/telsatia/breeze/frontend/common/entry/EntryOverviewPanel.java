/*
 * Builds a Swing view that shows one entry: its image at the top left, its name, a rename button
 * and label fields beside it, and below them a scrollable area holding field components, comments
 * and a filler panel. The constructor lays out all panels once and keeps references to the parts
 * that change. showEntry then fills those parts from whatever entry it is given, and it chooses
 * the icon and the dates by the entry's runtime type. Subclasses plug in through getDefaultImage,
 * setListsToField, addLabelField and the addComponentToField methods, each of which appends a row
 * below the existing ones. renameEntry is static and takes everything it needs as arguments, so it
 * uses no instance state.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.InvalidPathException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.imgscalr.Scalr;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.comment.CommentPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.ImageRenderPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.model.ModelMainPanel;
import se.telsatia.breeze.frontend.main.record.panel.MeasurementTableInteraction;
import se.telsatia.map.common.error.Logg;

public class EntryOverviewPanel extends AbstractViewPanel {

    /**
     * Read by the constructor for the square icon size (220 by 220 unless changed) and again by
     * setIcon each time it requests a custom thumbnail.
     */
    public static int ImageSize = 220;
    private final BreezeScrollPane centerScrollPane;
    /**
     * Set from getDefaultImage() at the end of the constructor and shown whenever no specific icon
     * is found; it is null in this class.
     */
    protected Image defaultImage;
    private final BreezeButton addCommentButton;
    private final BreezeButton renameButton;
    private final BreezeButton editButton;
    private final BreezeLabelField idLabelField;
    private final BreezeLabelField createdLabelField;
    private final BreezeLabelField modifiedLabelField;
    private final JPanel imagePanel = new JPanel(new BorderLayout());
    private final JPanel customInformationPanel = new JPanel(new GridBagLayout());
    private final JPanel fieldPanel = new JPanel(new GridBagLayout());
    private final CommentPanel.CommentsPanel commentsPanel = new CommentPanel.CommentsPanel(true);
    protected final ImageRenderPanel iconPanel = new ImageRenderPanel();
    private final JLabel nameLabel = new JLabel();
    /**
     * Entry last passed to showEntry; it stays null until a BasicEntry arrives, and the click
     * lambdas read it when they run.
     */
    protected BasicEntry entry;

    /**
     * The lambda reads entry when it is clicked, not when it is created, so the column goes to the
     * workflow of the entry shown at click time.
     */
    protected EntryMainHelper.ClickCallBack getClickCallbackAddNewVariableOrId(int selectedIndex) {
        return () -> {
            MeasurementTableInteraction.addColumn(getMainPanel(), Workflow.getWorkflow(entry), selectedIndex);
        };
    }

    public EntryOverviewPanel(EntryMainPanel mainPanel) {
        // The constructor builds the whole component tree once; showEntry only changes the
        // contents afterwards.
        super(mainPanel);

        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        // ** iconPanel **
        iconPanel.setMinimumSize(new Dimension(ImageSize, ImageSize));
        iconPanel.setPreferredSize(new Dimension(ImageSize, ImageSize));
        GroupLayout iconPanelLayout = new GroupLayout(iconPanel);
        iconPanel.setLayout(iconPanelLayout);
        iconPanelLayout.setHorizontalGroup(
                iconPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, ImageSize, Short.MAX_VALUE)
        );
        iconPanelLayout.setVerticalGroup(
                iconPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, ImageSize, Short.MAX_VALUE)
        );
        imagePanel.add(iconPanel, BorderLayout.CENTER);
        // The first two top-level components use relative grid positions, so the image panel and
        // the information panel sit side by side in row 0.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        add(imagePanel, gridBagConstraints);

        // -- information Panel --

        JPanel informationPanel = new JPanel(new GridBagLayout());
        informationPanel.setOpaque(false);

        // --->  nameLabel (name of entry) <---
        nameLabel.setFont(new Font("Tahoma", 0, 22)); // NOI18N
        nameLabel.setText(" ");
        nameLabel.setName("entryLabel");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.;
        informationPanel.add(nameLabel, gridBagConstraints);

        // --->  renameButton <---
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        // The lambda casts entry to Entry at click time; showEntry hides this button unless the
        // entry is an Entry, and the cast depends on that. The callback only updates the label and
        // runs after a successful rename.
        informationPanel.add(renameButton = EntryMainHelper.createButton("renameEntry", "", "explore/edit", () -> renameEntry(mainPanel, ((Entry) entry), newName -> {
            nameLabel.setText(newName);
        })), gridBagConstraints);
        renameButton.setToolTipText("Rename");

        // -- custom labels --

        customInformationPanel.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.;
        gridBagConstraints.weighty = 1.;
        // The custom labels span the rest of the row under the name.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        informationPanel.add(customInformationPanel, gridBagConstraints);

        // The information panel stretches in both directions, with a 10 px gap on its left, next
        // to the image.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        add(informationPanel, gridBagConstraints);

        // -- center panel --

        // center panel for right side entry overview
        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.setBackground(new Color(255, 255, 255));

        // field panel (all field objects)
        fieldPanel.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        centerPanel.add(fieldPanel, gridBagConstraints);

        commentsPanel.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.weightx = 1.;
        gridBagConstraints.weighty = 1.;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        centerPanel.add(commentsPanel, gridBagConstraints);

        // button bottom add comment
        if (mainpanel instanceof EntryMainSwitchPanel) {
            addCommentButton = commentsPanel.createButton(mainpanel);
        } else {
            addCommentButton = null;
        }

        // -- extra space to top so move scroll --

        JPanel emptyFillPanel = new JPanel();
        emptyFillPanel.setOpaque(false);
        GroupLayout emptyFillPanelLayout = new GroupLayout(emptyFillPanel);
        emptyFillPanel.setLayout(emptyFillPanelLayout);
        emptyFillPanelLayout.setHorizontalGroup(
                emptyFillPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 100, Short.MAX_VALUE)
        );
        emptyFillPanelLayout.setVerticalGroup(
                emptyFillPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 100, Short.MAX_VALUE)
        );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.weightx = 1.;
        gridBagConstraints.weighty = 1.;
        centerPanel.add(emptyFillPanel, gridBagConstraints);

        // The scroll pane sits in row 1, spans every column and takes all extra space, because it
        // is the only top-level component with weights.
        centerScrollPane = new BreezeScrollPane(centerPanel);
        centerScrollPane.setBorder(null);
        centerScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.;
        gridBagConstraints.weighty = 1.;
        add(centerScrollPane, gridBagConstraints);

        // -- simple basics in field --

        idLabelField = addLabelField("ID");
        createdLabelField = addLabelField("Created");
        modifiedLabelField = addLabelField("Modified");


        // This runs inside the constructor, so a subclass override executes before that subclass's
        // own field initialisers, and any of its fields it reads still hold their defaults.
        defaultImage = getDefaultImage();

        // The theme colours replace the white backgrounds set earlier in the constructor.
        BreezeTheme theme = BreezeTheme.getInstance();
        setBackground(theme.getPanelBackground());
        centerPanel.setBackground(theme.getPanelBackground());
        imagePanel.setOpaque(true);
        imagePanel.setBackground(theme.getImageBackground());
        imagePanel.setBorder(BorderFactory.createLineBorder(theme.getPanelBackground150(), 2));
        nameLabel.setForeground(theme.getLabelForeground());
        editButton = EntryMainHelper.createEditButton(mainPanel, !(mainPanel instanceof ModelMainPanel));
    }

    //------------------------
    // various static methods
    //------------------------

    public static void renameEntry(EntryMainPanel entryMainPanel, Entry entry, RenameCallback callback) {
        BreezeFrame frame = entryMainPanel.getFrame();
        Color pageColor = entryMainPanel.getPageColor();
        BreezeOptionDialog.showDialog(frame, pageColor, AbstractBreezeDialog.MessageType.INPUT_OPTION,
                "Rename",
                "Enter new name:",
                entry.getName(),
                evt -> {
                    try {
                        String newName = evt.getInputText();
                        // An empty name or the current name closes the dialog silently, with no
                        // rename and no toast.
                        if (!newName.isEmpty() && !newName.equals(entry.getName())) {
                            // If validation or the rename throws, the callback, the title update
                            // and the toast are all skipped, and the matching catch shows an error
                            // dialog and logs it.
                            FileHelper.checkValidNameOrThrow(newName);
                            entry.rename(newName);
                            callback.onRename(newName);
                            entryMainPanel.setFormatedTitle(entry);
                            ToastHandler.getInstance().showToast(frame, "Renamed");
                        }
                    } catch (InvalidPathException e) {
                        BreezeOptionDialog.showDialog(frame, pageColor, AbstractBreezeDialog.MessageType.ERROR_OPTION, "Rename failed", "'" + entry + "' could not be renamed on disk since the chosen name is not allowed\n\nAvoid special characters like \\ / : * ? \" < > | ;");
                        Logg.error("Renamed failed: " + e.getMessage());
                    } catch (Exception e) {
                        BreezeOptionDialog.showDialog(frame, pageColor, AbstractBreezeDialog.MessageType.ERROR_OPTION, "Rename failed", "'" + entry + "' could not be renamed on disk\n\nPlease close any explorer window or files that are opened and try again");
                        Logg.error("Renamed failed: " + e.getMessage());
                    }
                });
    }

    //------------------------
    // label stuff
    //------------------------

    protected BreezeLabelField addLabelField(String name) {
        BreezeLabelField labelField = new BreezeLabelField(name, 140, 20, "",
                0, 17, 14);
        // The component name becomes, for example, "labelID" or "labelCreated".
        labelField.setName("label" + name);
        // The row index is the current component count, so each call appends a row: after ID,
        // Created and Modified, the next field lands at gridy 3 with a 10 px top gap.
        EntryMainHelper.addComponentToPanel(customInformationPanel, labelField, 0, customInformationPanel.getComponentCount(), 1, 1, 1., 0., GridBagConstraints.NORTHWEST, new Insets(10, 0, 0, 0), GridBagConstraints.BOTH);
        return labelField;
    }

    protected void addComponentToField(JComponent component) {
        // Appends the component as a new fieldPanel row with a 6 px top gap and stretches it to
        // fill its cell.
        EntryMainHelper.addComponentToPanel(fieldPanel, component, 0, fieldPanel.getComponentCount(), 1, 1, 1., 0., GridBagConstraints.NORTHWEST, new Insets(6, 0, 0, 0), GridBagConstraints.BOTH);
    }

    protected void addComponentToFieldNoFill(JComponent component) {
        // Same append scheme as addComponentToField, but the component keeps its preferred size
        // instead of stretching.
        EntryMainHelper.addComponentToPanel(fieldPanel, component, 0, fieldPanel.getComponentCount(), 1, 1, 1., 0., GridBagConstraints.NORTHWEST, new Insets(6, 0, 0, 0), GridBagConstraints.NONE);

    }

    @Override
    public String getType() {
        return "EntryOverview";
    }

    /**
     * Hook for subclasses; returning null here means entries with no specific icon show no image.
     */
    protected Image getDefaultImage() {
        return null;
    }

    @Override
    public void showEntry(Object entrydata, Object viewdata) {
        // Data that is not a BasicEntry leaves the name, icon and fields as they were, but the
        // view still scrolls to the top.
        if (entrydata instanceof BasicEntry object) {
            entry = object;

            // Only an Entry can be renamed; the rename lambda's cast relies on this visibility
            // rule.
            renameButton.setVisible(entry instanceof Entry);
            setIcon(entry);

            nameLabel.setText(entry.getName()); // <-- Name of entry

            idLabelField.setValue(entry.getUid());
            createdLabelField.setValue(getCreatedDate(entry));
            modifiedLabelField.setValue(getModifiedDate(entry));

            // Subclass hook that runs after the base fields are filled, so subclasses see the new
            // entry already stored in entry.
            setListsToField((BasicEntry) entrydata);
        }

        // The comments panel is only refreshed for Entry data.
        if (entrydata instanceof Entry entry1) {
            commentsPanel.setEntry(mainpanel, entry1);
        }

        // Runs on every call, so each newly shown entry starts at the top of the scroll area.
        centerScrollPane.scrollToTop();
    }

    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        super.addComponent(mainPanel);
        // The edit button and separator are added only when a comment button exists and the main
        // panel is a ModelMainPanel; they go before the comment button in the right-hand button
        // row.
        if (addCommentButton != null) {
            if (mainPanel instanceof ModelMainPanel) {
                mainPanel.addRightButton(editButton);
                mainPanel.addRightButton(new BreezeSeparator.Vertical());
            }
            mainPanel.addRightButton(addCommentButton);
        }
    }

    protected void setIcon(BasicEntry entry) {
        // Analyse is tested before Entry, so an Analyse gets its own icon. Null and any other type
        // fall through to defaultImage.
        switch ((Object) entry) {
            case Analyse analyse -> iconPanel.setImage(analyse.getIcon());
            case Entry entry1 -> {
                File customImageFile = entry1.getCustomImageFile();
                // A custom image file that is recorded but no longer exists on disk falls back to
                // defaultImage.
                if (customImageFile != null && customImageFile.exists()) {
                    // Asks the ThumbnailManager for ImageSize on a thumbnail rendered against the
                    // image panel's background colour, and passes iconPanel::setImage as a
                    // callback.
                    BufferedImage customIconImage = ThumbnailManager.getInstance(ImageSize).renderCustomImage(customImageFile, imagePanel.getBackground(), Scalr.Method.BALANCED, iconPanel::setImage);
                    // The Runnable posts setIcon(entry) back onto the Swing event thread, so the
                    // icon is rebuilt through this same method.
                    iconPanel.setImage(customIconImage, () -> SwingUtilities.invokeLater(() -> setIcon(entry)));
                    iconPanel.repaint();
                } else {
                    iconPanel.setImage(defaultImage);
                }
            }
            case RuntimeWorkflow runtimeWorkflow -> {
                BufferedImage thumbnail = runtimeWorkflow.getThumbnail();
                // A workflow without a thumbnail shows the default image, like any other entry
                // without an icon.
                if (thumbnail != null) {
                    iconPanel.setImage(thumbnail);
                } else {
                    iconPanel.setImage(defaultImage);
                }
            }
            case null, default -> {
                iconPanel.setImage(defaultImage);
            }
        }
    }

    //------------------------
    // get dates from entry
    //------------------------

    private static String getCreatedDate(BasicEntry entry) {
        // Entries read the date from their EntryData, runtime workflows from themselves; every
        // other type shows an empty string.
        if (entry instanceof Entry) {
            return ((Entry) entry).getEntryData().getViewCreatedDate();
        }
        if (entry instanceof RuntimeWorkflow) {
            return ((RuntimeWorkflow) entry).getViewCreatedDate();
        }
        return "";
    }

    private static String getModifiedDate(BasicEntry entry) {
        if (entry instanceof Entry) {
            String viewModifiedDate = ((Entry) entry).getEntryData().getViewModifiedDate();
            // "NA" means no stored modified date. The XML file's last-modified time, formatted
            // with EntryData.viewformat, is used instead; with no XML file the text "NA" itself is
            // shown.
            if (viewModifiedDate.equals("NA")) {
                File xml = entry.getXml();
                if (xml != null) {
                    return EntryData.viewformat.format(xml.lastModified());
                }
            }
            return viewModifiedDate;
        }
        if (entry instanceof RuntimeWorkflow) {
            return ((RuntimeWorkflow) entry).getViewCreatedDate();
        }
        return "";
    }

    /**
     * Empty hook that subclasses override to add their own rows to fieldPanel for the shown entry.
     */
    protected void setListsToField(BasicEntry entry) {
    }

    //------------------------
    // getter / setter
    //------------------------

    public JPanel getFieldPanel() {
        return fieldPanel;
    }

    public void addComment(String text) {
        commentsPanel.addComment(text);
    }

    /**
     * Called by renameEntry only after the rename has succeeded, with the new name, and before the
     * title is reformatted.
     */
    public interface RenameCallback {
        void onRename(String newName);
    }
}
