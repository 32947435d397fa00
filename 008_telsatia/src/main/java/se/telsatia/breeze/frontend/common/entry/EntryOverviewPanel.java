/*
 * Swing view that shows one entry at a time: a thumbnail, the name with a rename button,
 * ID/created/modified rows, extra rows from subclasses, and comments. The constructor builds the
 * layout once and picks which toolbar buttons exist. Each showEntry call then refills the widgets
 * from the given entry, and addComponent places the buttons in the host main panel's toolbar.
 * Renaming goes through the static renameEntry, which validates, renames, and reports back through
 * a RenameCallback. Subclasses extend the view through getDefaultImage, setListsToField and the
 * addComponentToField helpers.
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
import java.nio.file.FileAlreadyExistsException;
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
	 * Side length in pixels used both for the icon panel's minimum and preferred size and for the
	 * ThumbnailManager instance in setIcon; it is read at construction and on every setIcon call.
	 */
	public static int ImageSize = 220;

	private final CommentPanel.CommentsPanel commentsPanel = new CommentPanel.CommentsPanel(true);
	protected final ImageRenderPanel iconPanel = new ImageRenderPanel();
	private final JPanel fieldPanel;
	private final BreezeScrollPane centerScrollPane;
	protected Image defaultImage;
	protected BasicEntry entry;

	private final JPanel imagePanel = new JPanel(new BorderLayout());
	private final JPanel customInformationPanel = new JPanel(new GridBagLayout());
	private final JLabel nameLabel = new JLabel();
	private final BreezeLabelField idLabelField;
	private final BreezeLabelField createdLabelField;
	private final BreezeLabelField modifiedLabelField;
	private final BreezeButton addCommentButton;
	private final BreezeButton renameButton;
	private final BreezeButton editButton;

	/**
	 * The returned callback reads this.entry only when it is clicked, so it adds the column to the
	 * workflow of whatever entry is shown at that moment, not when the callback was made.
	 */
	protected EntryMainHelper.ClickCallBack getClickCallbackAddNewVariableOrId(int id) {
		return () -> MeasurementTableInteraction.addColumn(getMainPanel(), Workflow.getWorkflow(entry), id);
	}

	public EntryOverviewPanel(EntryMainPanel mainpanel) {
		super(mainpanel);

		setBackground(new Color(255, 255, 255));
		setLayout(new GridBagLayout());

		GridBagConstraints gridBagConstraints;

		// Icon image
		iconPanel.setMinimumSize(new Dimension(ImageSize, ImageSize));
		iconPanel.setPreferredSize(new Dimension(ImageSize, ImageSize));

		GroupLayout iconPanelLayout = new GroupLayout(iconPanel);
		iconPanel.setLayout(iconPanelLayout);
		// The gaps of 0, ImageSize and Short.MAX_VALUE make the icon prefer a 220 px square while
		// still being able to stretch.
		iconPanelLayout.setHorizontalGroup(
				iconPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, ImageSize, Short.MAX_VALUE));
		iconPanelLayout.setVerticalGroup(
				iconPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, ImageSize, Short.MAX_VALUE));
		imagePanel.add(iconPanel, BorderLayout.CENTER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		add(imagePanel, gridBagConstraints);

		JPanel labelPanel = new JPanel(new GridBagLayout());
		labelPanel.setOpaque(false);
		nameLabel.setFont(new java.awt.Font("Tahoma", 0, 22)); // NOI18N
		// A single space keeps the label at its full font height before any entry has been shown.
		nameLabel.setText(" ");
		nameLabel.setName("entryLabel");

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1;
		labelPanel.add(nameLabel, gridBagConstraints);

		// Rename button
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 10);
		// The cast of this.entry happens at click time; showEntry only makes the button visible
		// when the entry is an Entry, so the cast holds whenever the button can be pressed.
		renameButton = EntryMainHelper.createButton("renameEntry", "", "explore/edit",
				() -> renameEntry(mainpanel, (Entry) this.entry, (s) -> nameLabel.setText(s)));
		labelPanel.add(renameButton, gridBagConstraints);
		renameButton.setToolTipText("Rename");

		// Custom information panel
		customInformationPanel.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// Row 3, spanning all remaining columns under the name row; addLabelField stacks its rows
		// inside this panel.
		labelPanel.add(customInformationPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 10, 0, 0);
		// The label column sits to the right of the image, with a 10 px gap, and fills its cell.
		add(labelPanel, gridBagConstraints);

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBackground(new Color(255, 255, 255));

		fieldPanel = new JPanel(new GridBagLayout());
		fieldPanel.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		// Row 2 of the scrolling content; subclasses append their rows here through
		// addComponentToField.
		mainPanel.add(fieldPanel, gridBagConstraints);

		commentsPanel.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		mainPanel.add(commentsPanel, gridBagConstraints);
		// Only an EntryMainSwitchPanel host gets an add-comment button; a null here later makes
		// addComponent skip both the comment and the edit button.
		if (mainpanel instanceof EntryMainSwitchPanel) {
			addCommentButton = commentsPanel.createButton(mainpanel);
		} else {
			addCommentButton = null;
		}

		// The filler on row 4 carries weight in both directions, so it takes up the spare space
		// and keeps the fields and comments pressed to the top.
		JPanel filler = new JPanel();
		filler.setOpaque(false);
		GroupLayout fillerLayout = new GroupLayout(filler);
		filler.setLayout(fillerLayout);
		fillerLayout.setHorizontalGroup(
				fillerLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 100, Short.MAX_VALUE));
		fillerLayout.setVerticalGroup(
				fillerLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 100, Short.MAX_VALUE));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		mainPanel.add(filler, gridBagConstraints);

		centerScrollPane = new BreezeScrollPane(mainPanel);
		centerScrollPane.setBorder(null);
		// With no horizontal scrollbar, content must fit the viewport width and only scrolls
		// vertically.
		centerScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		// Row 1 spans the full width below the image and name row and takes all extra space.
		add(centerScrollPane, gridBagConstraints);

		// The call order fixes the rows, because addLabelField uses the current component count as
		// gridy: ID is row 0, Created row 1, Modified row 2.
		idLabelField = addLabelField("ID");
		createdLabelField = addLabelField("Created");
		modifiedLabelField = addLabelField("Modified");

		// This runs inside the constructor, so an override must not depend on subclass fields,
		// which are not yet initialized at this point.
		defaultImage = getDefaultImage();

		// The theme colours replace the plain white set earlier on this panel and on mainPanel.
		BreezeTheme theme = BreezeTheme.getInstance();
		this.setBackground(theme.getPanelBackground());
		mainPanel.setBackground(theme.getPanelBackground());
		imagePanel.setOpaque(true);
		imagePanel.setBackground(theme.getImageBackground());
		imagePanel.setBorder(BorderFactory.createLineBorder(theme.getPanelBackground150(), 2));
		nameLabel.setForeground(theme.getLabelForeground());

		// The edit button is always created, but addComponent only adds it when the host is a
		// ModelMainPanel and a comment button exists.
		editButton = EntryMainHelper.createEditButton(mainpanel, !(mainpanel instanceof ModelMainPanel));
	}

	/**
	 * Opens an input dialog prefilled with the current name; all the work happens in the listener
	 * once the user confirms.
	 */
	public static void renameEntry(EntryMainPanel mainPanel, Entry entry, RenameCallback renameCallback) {
		BreezeFrame frame = mainPanel.getFrame();
		Color color = mainPanel.getPageColor();
		BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
				.setColor(color)
				.setTitle("Rename")
				.setText("Enter new name:")
				.setInputObject(entry.getName())
				.setActionListener(event -> {
					try {
						String newName = event.getInputText();
						// An empty or unchanged name returns quietly, with no error and no toast;
						// e.g. typing "Run1" when the entry is already "Run1" does nothing.
						if (newName.isEmpty() || newName.equals(entry.getName())) {
							return;
						}
						// Validation comes before entry.rename, so a rejected name fails before
						// the rename is attempted. The callback, title update and toast run only
						// after the rename has succeeded.
						FileHelper.checkValidNameOrThrow(newName);
						entry.rename(newName);
						renameCallback.onRename(newName);
						mainPanel.setFormatedTitle(entry);
						ToastHandler.getInstance().showToast(frame, "Renamed");
					} catch (InvalidPathException e) {
						BreezeOptionDialog.showDialog(frame,
								AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
										.setColor(color)
										.setTitle("Rename failed")
										.setText("'"
												+ entry
												+ "' could not be renamed on disk since the chosen name is not allowed\n\n"
												+ "Avoid special characters like \\ / : * ? \" < > | ;"));
						Logg.error("Renamed failed: " + e.getMessage());
					} catch (FileAlreadyExistsException e) {
						BreezeOptionDialog.showDialog(frame,
								AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
										.setColor(color)
										.setTitle("Rename failed")
										.setText("A file or folder with the name '"
												+ event.getInputText()
												+ "' already exists in this location."));
						Logg.error("Renamed failed: " + e.getMessage());
					} catch (Exception e) {
						BreezeOptionDialog.showDialog(frame,
								AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
										.setColor(color)
										.setTitle("Rename failed")
										.setText("'"
												+ entry
												+ "' could not be renamed on disk\n\n"
												+ "Please close any explorer window or files that are opened and try again"));
						Logg.error("Renamed failed: " + e.getMessage());
					}
				}));
	}

	/**
	 * Each call appends one row to customInformationPanel at gridy equal to its current component
	 * count, with a 10 px top gap; e.g. a fourth call from a subclass lands on row 3, under
	 * Modified.
	 */
	protected BreezeLabelField addLabelField(String labelName) {
		BreezeLabelField field = new BreezeLabelField(labelName, 140, 20, "", Font.PLAIN, 17, 14);
		field.setName("label" + labelName);
		EntryMainHelper.addComponentToPanel(customInformationPanel, field, 0, customInformationPanel.getComponentCount(),
				1, 1, 1D, 0D, GridBagConstraints.NORTHWEST, new Insets(10, 0, 0, 0), GridBagConstraints.BOTH);
		return field;
	}

	protected void addComponentToField(JComponent component) {
		// Stacks the component as the next row of fieldPanel, 6 px below the previous one, and
		// stretches it to the cell.
		EntryMainHelper.addComponentToPanel(fieldPanel, component, 0, fieldPanel.getComponentCount(), 1, 1, 1D, 0d,
				GridBagConstraints.NORTHWEST, new Insets(6, 0, 0, 0), GridBagConstraints.BOTH);
	}

	protected void addComponentToFieldNoFill(JComponent component) {
		// Same stacking as addComponentToField, but the component keeps its preferred size instead
		// of filling the cell.
		EntryMainHelper.addComponentToPanel(fieldPanel, component, 0, fieldPanel.getComponentCount(), 1, 1, 1D, 0d,
				GridBagConstraints.NORTHWEST, new Insets(6, 0, 0, 0), GridBagConstraints.NONE);
	}

	@Override
	public String getType() {
		return "EntryOverview";
	}

	/**
	 * The base view has no default image; setIcon falls back to this value, so with null the icon
	 * panel gets no image.
	 */
	protected Image getDefaultImage() {
		return null;
	}

	@Override
	public void showEntry(Object entry, Object arg) {
		// Anything that is not a BasicEntry leaves the previously shown name, ID, dates and icon
		// in place; only the scroll position is reset.
		if (entry instanceof BasicEntry) {
			this.entry = (BasicEntry) entry;
			renameButton.setVisible(this.entry instanceof Entry);
			setIcon(this.entry);
			nameLabel.setText(this.entry.getName());
			idLabelField.setValue(this.entry.getUid());
			createdLabelField.setValue(getCreatedDate(this.entry));
			modifiedLabelField.setValue(getModifiedDate(this.entry));
			setListsToField(this.entry);
		}
		// Only an Entry refreshes the comments panel; other BasicEntry kinds do not touch it.
		if (entry instanceof Entry) {
			commentsPanel.setEntry(mainpanel, (Entry)entry);
		}
		centerScrollPane.scrollToTop();
	}

	@Override
	public void addComponent(BreezeMainPanel mainPanel) {
		super.addComponent(mainPanel);
		// A host without a comment button gets no buttons from this view at all; a ModelMainPanel
		// gets the edit button and a separator before the comment button.
		if (addCommentButton != null) {
			if (mainPanel instanceof ModelMainPanel) {
				mainPanel.addRightButton(editButton);
				mainPanel.addRightButton(new BreezeSeparator.Vertical());
			}
			mainPanel.addRightButton(addCommentButton);
		}
	}

	protected void setIcon(BasicEntry entry) {
		// Cases are tested top to bottom, so the first matching type decides which image source is
		// used.
		switch (entry) {
			case Analyse analyse -> iconPanel.setImage(analyse.getIcon());
            case Entry entry2 -> {
                File imageFile = entry2.getCustomImageFile();
                if (imageFile != null && imageFile.exists()) {
                    ThumbnailManager thumbnailManager = ThumbnailManager.getInstance(ImageSize);
                    // The image returned here is shown at once, and iconPanel::setImage is handed
                    // to the thumbnail manager as the consumer for the rendered result; the
                    // imagePanel background is passed as the fill colour.
                    BufferedImage thumbImage = thumbnailManager.renderCustomImage(imageFile, imagePanel.getBackground(), Scalr.Method.BALANCED, iconPanel::setImage);
                    // The runnable given with the image calls setIcon again for the same entry on
                    // the event dispatch thread whenever the icon panel invokes it.
                    iconPanel.setImage(thumbImage, () -> {
                        SwingUtilities.invokeLater(() -> {
                            setIcon(entry);
                        });
                    });
                    iconPanel.repaint();
                } else {
                    iconPanel.setImage(defaultImage);
                }
            }
            case RuntimeWorkflow runtimeWorkflow -> {
                BufferedImage thumbnail = runtimeWorkflow.getThumbnail();
                if (thumbnail != null) {
                    iconPanel.setImage(thumbnail);
                } else {
                    iconPanel.setImage(defaultImage);
                }
            }
            // A null entry and any type not matched above both show the default image.
            case null, default -> iconPanel.setImage(defaultImage);
		}
	}

	/**
	 * Returns a display string for the creation date of Entry and RuntimeWorkflow, and an empty
	 * string for every other type.
	 */
	private static String getCreatedDate(BasicEntry entry) {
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
			String date = ((Entry) entry).getEntryData().getViewModifiedDate();
			// "NA" means no stored modified date, so the last-modified time of the entry's XML
			// file is formatted with EntryData.viewformat; without an XML file the "NA" is shown
			// as is.
			if (date.equals("NA")) {
				File xmlFile = entry.getXml();
				if (xmlFile != null) {
					return EntryData.viewformat.format(xmlFile.lastModified());
				}
			}
			return date;
		}
		if (entry instanceof RuntimeWorkflow) {
			return ((RuntimeWorkflow) entry).getViewCreatedDate();
		}
		return "";
	}

	/**
	 * Hook called from showEntry after the standard fields are filled; the base view adds nothing.
	 */
	protected void setListsToField(BasicEntry entry) {
	}

	public JPanel getFieldPanel() {
		return fieldPanel;
	}

	public void addComment(String purpose) {
		commentsPanel.addComment(purpose);
	}

	/**
	 * Called with the new name only after entry.rename succeeds; the constructor uses it to update
	 * nameLabel.
	 */
	public interface RenameCallback {
		void onRename(String newName);
	}
}
