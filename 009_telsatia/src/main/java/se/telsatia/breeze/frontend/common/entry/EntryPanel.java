/*
 * Renders a single Swing row used as both list and tree cell renderer for entries, analyses,
 * views, scripts, XML nodes and other values, showing a title, two subtitle lines, an icon with
 * overlaid warning, error and apply-changes badges, and an optional tree-style indentation
 * connector. Each render runs updatePanel first for colours, indentation and height, then
 * configureRenderer for texts, icon and badges. The same instance is reused for every row, so each
 * render must reset all state it shows. Tree nodes that hold a GroupNode are drawn by a separate
 * GroupPanel instead. Custom thumbnails load asynchronously and repaint the owning list or tree
 * when ready.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GrayFilter;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import lombok.Getter;
import lombok.Setter;

import org.imgscalr.Scalr;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.GroupNode;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.swing.ImageRenderPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.settings.sensor.SensorPanel;
import se.telsatia.map.main.script.ScriptFile;

public class EntryPanel extends JPanel implements ListCellRenderer, TreeCellRenderer {

	protected final JLabel sub1Label = new JLabel("Sub1");
	protected final JLabel sub2Label = new JLabel("Sub2");
	protected final JLabel textLabel = new JLabel("Text");
	private final JLabel applyChangesLabel = new JLabel();

	private final ImageRenderPanel iconLabel = new ImageRenderPanel();
	private final JPanel iconPanel = new JPanel(new GridBagLayout());
	private final JPanel mainPanel = new JPanel(new GridBagLayout());
	private final JLabel warningLabel = new JLabel();
	private final JLabel errorLabel = new JLabel();

	@Getter
	@Setter
	private int hoverIndex = -1;

	/**
	 * Shared by all instances and overwritten from BreezeProperties each time an EntryPanel is
	 * constructed; when false, measurements never get error or warning badges.
	 */
	public static boolean measurementNotifications;

	private final int mainHeight;
	private final int imageSize;
	private final GroupPanel groupPanel;
	private BufferedImage icon;
	private Image grayedIcon;
	private Color bgColor, imageBgColor;
	private final String imageType;
	/**
	 * The list or tree from the latest render, kept so asynchronous thumbnail callbacks know what
	 * to repaint.
	 */
	private JComponent list;
	private final IndentationPanel indentationPanel;

	public EntryPanel(String imageType, Color grayedColor, int mainHeight) {
		super(new GridBagLayout());

		this.imageType = imageType;
		// Must be computed before updateTheme, which scales the default icon to this size; a
		// mainHeight of 90 gives a 72-pixel icon.
		imageSize = (int) (mainHeight * 0.8);
		this.mainHeight = mainHeight;

		BreezeTheme theme = BreezeTheme.getInstance();

		updateTheme(theme, theme.getImageBackground(), grayedColor);

		mainPanel.setOpaque(false);

		textLabel.setFont(new Font("Tahoma", Font.BOLD, mainHeight <= 90 ? 14 : 16));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.insets = new Insets(4, 10, 4, 10);
		mainPanel.add(textLabel, gbc);

		sub1Label.setFont(new Font("Tahoma", Font.PLAIN, 10));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(0, 10, 0, 0);
		mainPanel.add(sub1Label, gbc);

		sub2Label.setFont(new Font("Tahoma", Font.ITALIC, 10));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(1, 10, 5, 0);
		mainPanel.add(sub2Label, gbc);

		// The four components below all share cell (0,0) of iconPanel and overlap: the image sits
		// at the top left, the warning and error badges at the bottom left, and the apply-changes
		// badge at the top right.
		warningLabel.setIcon(ImageHelper.replaceTransparentBackgroundWithColor(ImageHelper.getResourceIcon("warning"),
				new Color(grayedColor.getRed(), grayedColor.getGreen(), grayedColor.getBlue(), 200)));
		warningLabel.setToolTipText("Warning");
		warningLabel.setMaximumSize(new Dimension(30, 30));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.weighty = 1;
		gbc.insets = new Insets(2, 2, 2, 2);
		iconPanel.add(warningLabel, gbc);

		errorLabel.setIcon(ImageHelper.replaceTransparentBackgroundWithColor(ImageHelper.getResourceIcon("error"),
				new Color(grayedColor.getRed(), grayedColor.getGreen(), grayedColor.getBlue(), 200)));
		errorLabel.setToolTipText("Error");
		errorLabel.setMaximumSize(new Dimension(30, 30));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.weighty = 1;
		gbc.insets = new Insets(2, 2, 2, 2);
		iconPanel.add(errorLabel, gbc);

		applyChangesLabel.setMaximumSize(new Dimension(30, 30));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		// This component is the last one in its column.
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.weighty = 1;
		gbc.insets = new Insets(2, 2, 2, 2);
		iconPanel.add(applyChangesLabel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weighty = 1;
		gbc.insets = new Insets(2, 2, 2, 2);
		iconPanel.add(iconLabel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(4, 0, 4, 0);
		mainPanel.add(iconPanel, gbc);

		// Reuses the icon panel's constraints (gridy 0, full height) with fill BOTH, so the
		// connector stretches over the row's height; its width stays unset until setIndentation is
		// called.
		indentationPanel = new IndentationPanel();
		indentationPanel.setOpaque(false);
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 10, 0, 0);
		add(indentationPanel, gbc);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 0, 2, 0);
		add(mainPanel, gbc);

		iconLabel.setPreferredSize(new Dimension(imageSize, imageSize));
		iconLabel.setMinimumSize(new Dimension(imageSize, imageSize));
		iconLabel.setMaximumSize(new Dimension(imageSize, imageSize));

		warningLabel.setVisible(false);
		errorLabel.setVisible(false);
		applyChangesLabel.setVisible(false);

		// Refreshed on every construction, so a newly built panel applies the current property
		// value to all panels.
		measurementNotifications = BreezeProperties.getInstance().isShowNotificationOnMeasurements();

		groupPanel = new GroupPanel(this);

	}

	/**
	 * Also used to re-theme an existing panel: it recolours the backgrounds, re-tints the
	 * apply-changes badge with grayedColor at alpha 200, and reloads the default icon and its
	 * grayed copy. If the image resource can't be found, the previous icon and grayedIcon stay in
	 * place.
	 */
	public void updateTheme(BreezeTheme theme, Color imageBgColor, Color grayedColor) {
		bgColor = grayedColor;
		this.imageBgColor = imageBgColor;
		setBackground(bgColor);
		mainPanel.setBackground(bgColor);
		mainPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		iconPanel.setBackground(imageBgColor);
		iconPanel.setBorder(BorderFactory.createLineBorder(theme.getPanelBackground150(), 2));

		applyChangesLabel.setIcon(ImageHelper.replaceTransparentBackgroundWithColor(ImageHelper.getResourceIcon("applychanges"),
				new Color(grayedColor.getRed(), grayedColor.getGreen(), grayedColor.getBlue(), 200)));

		if (imageType != null) {
			URL iconURL;
			// A leading slash is treated as an absolute classpath path; any other value is a bare
			// name looked up as /images/<name>.png, so "folder" resolves to /images/folder.png.
			if (imageType.startsWith("/"))
				iconURL = getClass().getResource(imageType);
			else
				iconURL = getClass().getResource("/images/" + imageType + ".png");

			if (iconURL != null) {
				icon = ImageHelper.getScaledImage(ImageHelper.read(iconURL), imageSize, imageSize, imageBgColor);
				grayedIcon = GrayFilter.createDisabledImage(icon);
				iconLabel.setImage(icon);
			}
		}
	}

	/**
	 * Colours the row by priority: selection first, then hover, then the normal background. Only
	 * the hover case compares the row index passed in against the hoverIndex field, which the
	 * owner sets; its default of -1 matches no row. The width is set to 0 so the layout decides
	 * the width, while the height stays fixed at mainHeight.
	 */
	public void updatePanel(JComponent list, Object value, boolean isSelected, int hoverIndex) {
		this.list = list;
		int mainHeight = this.mainHeight;
		if (isSelected) {
			Color foreground = null, background = null;
			// The panel background takes the component's selection background and the labels take
			// its selection foreground; only a JList or a BreezeTree supplies these colours.
			if (list instanceof JList) {
				JList trueList = (JList) list;
				foreground = trueList.getSelectionBackground();
				background = trueList.getSelectionForeground();
			} else if (list instanceof BreezeTree) {
				BreezeTree trueTree = (BreezeTree) list;
				foreground = trueTree.getSelectionBackground();
				background = trueTree.getSelectionForeground();
			}

			setBackground(foreground);
			textLabel.setForeground(background);
			sub1Label.setForeground(background);
			sub2Label.setForeground(background);
		} else if (hoverIndex == this.hoverIndex) {
			setBackground(BreezeTheme.getInstance().getEntrySelectionHoverBackground());
			textLabel.setForeground(list.getForeground());
			sub1Label.setForeground(list.getForeground());
			sub2Label.setForeground(list.getForeground());
		} else {
			setBackground(bgColor);
			textLabel.setForeground(list.getForeground());
			sub1Label.setForeground(list.getForeground());
			sub2Label.setForeground(list.getForeground());
		}

		if (value instanceof ViewClass) {
			ViewClass view = (ViewClass) value;
			indentationPanel.setIndentation(view.getIndentation(), view.getPanel() instanceof SensorPanel);
		} else if (value instanceof Group) {
			Group group = (Group) value;
			Workflow parentWorkflow = group.getParent();
			if(parentWorkflow.getType().equals(Workflow.WorkflowType.Record)) {
				List<? extends Entry> groups = parentWorkflow.getChildList();
				indentationPanel.setIndentation(15, groups.getLast().equals(group));
			}
		}

		setMinimumSize(new Dimension(0, mainHeight));
		setPreferredSize(new Dimension(0, mainHeight));

	}

	@Override
	public Component getListCellRendererComponent(JList list1, Object value, int index, boolean isSelected,
												  boolean cellHasFocus) {
		updatePanel(list1, value, isSelected, index);
		configureRenderer(value);
		return this;
	}

	@Override
	public Component getTreeCellRendererComponent(final JTree tree, Object value, final boolean selected,
												  final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
		// Tree models wrap the real value in a DefaultMutableTreeNode, so the renderer unwraps it
		// before dispatching on its type.
		if (value instanceof DefaultMutableTreeNode)
			value = ((DefaultMutableTreeNode) value).getUserObject();

		// Group nodes get a separate component and skip this panel's state entirely; this also
		// means configureRenderer's GroupNode branch is only reached from the list renderer.
		if (value instanceof GroupNode)
			return groupPanel.update((GroupNode) value, expanded);

		updatePanel(tree, value, selected, row);
		configureRenderer(value);

		return this;
	}

	/**
	 * Dispatches on the value's runtime type to fill the labels and icon. Analyse and
	 * EmptyMeasurement are Entry subtypes (both are passed to setCustomImage), so their branches
	 * must stay ahead of the generic Entry branch or they would be caught by it. The badge flags
	 * start as false and are applied at the end, so a reused panel never keeps a badge from an
	 * earlier row.
	 */
	private void configureRenderer(Object value) {
		boolean isError = false, isWarning = false, needsRefresh = false;
		iconPanel.setVisible(true);
		if (value instanceof GroupNode) {
			GroupNode fileNode = (GroupNode) value;

			textLabel.setText(fileNode.getName());
			sub1Label.setText("Group: " + fileNode.getUid());
			sub2Label.setText("");
			iconLabel.setImage(icon);

		} else if (value instanceof Analyse) {
			Analyse entry = (Analyse) value;
			BasicAnalyse.ModelMethod modelMethod = entry.getModelMethod();

			textLabel.setText(entry.getName());
			String formattedRating = entry.getFormatedRating();
			sub1Label.setText(modelMethod.getTypeName() + ", " + StringHelper.formatLabel(modelMethod.getMethod()) + ", Rating: "
					+ formattedRating);
			sub2Label.setText("Modified: " + entry.getEntryData().getViewModifiedDate());
			setCustomImage(entry, Scalr.Method.ULTRA_QUALITY);

		} else if (value instanceof EntryMeasurementPanel.EmptyMeasurement) {
			EntryMeasurementPanel.EmptyMeasurement entry = (EntryMeasurementPanel.EmptyMeasurement) value;

			textLabel.setText("Empty group");
			sub1Label.setText("Use Import or Recorder to add measurements");
			sub2Label.setText("");
			setCustomImage(entry, Scalr.Method.ULTRA_QUALITY);
		} else if (value instanceof Entry) {
			Entry entry = (Entry) value;

			// Applies only when notifications are on; an error takes precedence, so a measurement
			// with both an error and a critical warning shows only the error badge.
			if (measurementNotifications && value instanceof Measurement) {
				Measurement trueMeas = (Measurement) value;
				if (trueMeas.hasError())
					isError = true;
				else if (trueMeas.hasCriticalWarning())
					isWarning = true;
			}

			needsRefresh = entry.applyChangesNeeded();
			textLabel.setText(entry.toString());
			switch (entry) {
				case Measurement measurement -> sub1Label.setText(FileHelper.getRawSize(measurement));
				case Group group -> sub1Label.setText(StringHelper.pluralize(group.getChildCount(), "measurement"));
				case Workflow workflow -> {
					File groupsFile = workflow.getFolder();
					// Counts the workflow folder's subfolders that contain a group.xml file; for
					// example, three such subfolders would be shown through pluralize as a group
					// count of 3.
					int groupCount = FileHelper.countSubfoldersWithFile(groupsFile, "group.xml");
					sub1Label.setText(StringHelper.pluralize(groupCount, "group"));
				}
				default -> sub1Label.setText("");
			}

			sub2Label.setText("Modified: " + entry.getEntryData().getViewModifiedDate());
			setCustomImage(entry, Scalr.Method.BALANCED);
		} else if (value instanceof RuntimeWorkflow) {
			RuntimeWorkflow vc = (RuntimeWorkflow) value;
			textLabel.setText(vc.getName());
			sub1Label.setText("Mode: " + vc.getPredictionMode().toString());
			sub2Label.setText("Created: " + vc.getViewCreatedDate());
			// Requests a thumbnail at the default icon's dimensions and falls back to the default
			// or grayed icon when none is available.
			BufferedImage scaledImage = vc.getSmallThumbnail(icon.getWidth(null), icon.getHeight(null));
			if (scaledImage != null)
				iconLabel.setImage(scaledImage);
			else
				setDefaultIcon(vc);
		} else if (value instanceof ViewClass) {
			ViewClass vc = (ViewClass) value;
			// The default icon is set first, so a view without its own icon still shows the
			// panel's image.
			iconLabel.setImage(icon);
			textLabel.setText(vc.getName());
			sub1Label.setText(vc.getSubtitle());
			sub2Label.setText(vc.formattedSubtitle2() + " ");
			if (vc.getIcon() != null)
				iconLabel.setImage(vc.getIcon().getImage());
		} else if (value instanceof ScriptFile) {
			ScriptFile vc = (ScriptFile) value;
			textLabel.setText(vc.getName());
			sub1Label.setText(vc.getScriptInfo());
			sub2Label.setText("Application");
		} else if (value instanceof Node) {
			Node xmlNode = (Node) value;
			textLabel.setText(xmlNode.getNodeName());
			sub1Label.setText("");
			sub2Label.setText("");
			// The icon panel is hidden for this row only; every render shows it again first.
			iconPanel.setVisible(false);
		} else if (value instanceof DescriptorTreeNode) {
			DescriptorTreeNode vc = (DescriptorTreeNode) value;
			textLabel.setText(vc.getAliasOrNodeString());
			sub1Label.setText("");
			sub2Label.setText("");
		} else if (value != null) {
			textLabel.setText(value.toString());
			sub1Label.setText("");
			sub2Label.setText("");
		}

		warningLabel.setVisible(isWarning);
		errorLabel.setVisible(isError);
		applyChangesLabel.setVisible(needsRefresh);
	}

	/**
	 * Uses the entry's custom image only when the entry is not grayed and the file exists;
	 * otherwise it falls back to the default icon. Rendering goes through ThumbnailManager, and
	 * the callback posts a repaint of the list onto the event thread, but only while the list is
	 * still showing, so Swing runs the renderer again once the image is ready. Groups use the
	 * manager instance created with 0 and no background colour, and the result is wrapped in a
	 * folder-style icon. Other entries are scaled to imageSize over imageBgColor.
	 */
	protected void setCustomImage(Entry entry, Scalr.Method method) {
		Runnable repaintRunnable = () -> SwingUtilities.invokeLater(() -> {
			if (list != null && list.isShowing())
				list.repaint();
		});
		File customImage = entry.getCustomImageFile();
		if (!entry.isGrayed() && FileHelper.exists(customImage)) {
			if (entry instanceof Group) {
				ThumbnailManager tmanager = ThumbnailManager.getInstance(0);
				BufferedImage image = tmanager.renderCustomImage(customImage, null, method, (renderedImage) -> repaintRunnable.run());
				if (image != null)
					iconLabel.setImage(ImageHelper.getImageInFolderImageIcon(image));
				else
					iconLabel.setImage(null);
			} else {
				ThumbnailManager tmanager = ThumbnailManager.getInstance(imageSize);
				iconLabel.setImage(tmanager.renderCustomImage(customImage, imageBgColor, method, (renderedImage) -> repaintRunnable.run()));
			}
		} else
			setDefaultIcon(entry);
	}

	protected void setDefaultIcon(BasicEntry entry) {
		if (entry.isGrayed())
			iconLabel.setImage(grayedIcon);
		else
			iconLabel.setImage(icon);
	}

	/**
	 * Draws a tree connector in the gap to the left of the row, using the theme's panel colour.
	 */
	private static class IndentationPanel extends JPanel {
		private final BasicStroke stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10);
		private boolean last = false;
		public IndentationPanel() {
			super(new BorderLayout());
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);

			Graphics2D g2d = ((Graphics2D) g);
			g2d.setStroke(stroke);
			g2d.setColor(BreezeTheme.getInstance().getPanelBackground150());
			int heightOffset = getHeight();
			int widthOffset = getWidth();
			// The vertical line sits at a quarter of the width; for example, a width of 15 and a
			// height of 80 give x = 3 and a horizontal branch at y = 40 that runs to x = 15. For
			// the last child, the vertical line stops at the middle and forms an elbow instead of
			// continuing down.
			int steps = widthOffset / 4;
			int middle = heightOffset / 2;
			if(last) {
				g2d.drawLine(steps, 0, steps, middle);
			} else {
				g2d.drawLine(steps, 0, steps, heightOffset);
			}
			g2d.drawLine(steps, middle, widthOffset, middle);
		}

		public void setIndentation(int offset, boolean last) {
			this.last = last;
			// Only the width matters here; the height of 0 is overridden by the fill BOTH
			// constraint, which stretches the panel to the row's height.
			setMinimumSize(new Dimension(offset,0));
			setPreferredSize(new Dimension(offset,0));
		}
	}

}
