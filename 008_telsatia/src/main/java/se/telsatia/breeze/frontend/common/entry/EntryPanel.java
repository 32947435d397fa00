/*
 * Renders rows for both JLists and JTrees with a single reused Swing panel: every render call
 * restyles it for the selected, hovered or plain state, sets the left indentation connector, then
 * fills a bold title, two sub-lines and a square icon according to the value's runtime type, and
 * returns the same instance. The default icon and its grayed copy are loaded from imageType
 * whenever updateTheme runs. Group nodes in a tree are handed to a separate GroupPanel instead.
 * Custom thumbnails come from ThumbnailManager, whose completion callback repaints the component
 * stored by the last updatePanel call, so updatePanel must run before configureRenderer.
 */
package se.telsatia.breeze.frontend.common.entry;

import static se.telsatia.breeze.common.util.StringHelper.formatLabel;
import static se.telsatia.breeze.frontend.common.util.ImageHelper.getResourceIcon;
import static se.telsatia.breeze.frontend.common.util.ImageHelper.getScaledImage;
import static se.telsatia.breeze.frontend.common.util.ImageHelper.read;
import static se.telsatia.breeze.frontend.common.util.ImageHelper.replaceTransparentBackgroundWithColor;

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
import javax.swing.tree.TreePath;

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
import se.telsatia.breeze.frontend.common.swing.table.BreezeCellBorder;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.settings.sensor.SensorPanel;
import se.telsatia.map.main.script.ScriptFile;

/**
 * Both renderer methods return this same instance for every row, so anything a render call does
 * not overwrite carries over from the previously painted row.
 */
public class EntryPanel extends JPanel implements ListCellRenderer<Object>, TreeCellRenderer {

    /**
     * Static and shared by all panels; every constructor overwrites it from BreezeProperties, and
     * configureRenderer reads it to decide whether measurements show error or warning badges.
     */
    public static boolean measurementNotifications = false;

    /**
     * Row background used when the row is neither selected nor hovered; updateTheme fills it from
     * its iconBgColor argument.
     */
    private Color bgColor;
    /**
     * Background handed to ThumbnailManager for non-group custom images; updateTheme fills it from
     * its backgroundColor argument.
     */
    private Color imageBgColor;

    /**
     * Default icon scaled to imageSize square; stays null until a resource for imageType is found.
     */
    private BufferedImage icon;
    /**
     * Gray copy of icon, shown by setDefaultIcon for grayed entries.
     */
    private Image grayedIcon;
    private final int mainHeight;
    /**
     * Side of the square icon, 80% of mainHeight, e.g. a mainHeight of 100 gives 80.
     */
    private final int imageSize;

    /**
     * -1 never equals a list index or tree row, so no row is drawn with the hover background until
     * a caller sets a real index.
     */
    @Setter
    @Getter
    private int hoverIndex = -1;

    protected final JLabel sub1Label = new JLabel("Sub1");
    protected final JLabel sub2Label = new JLabel("Sub2");
    protected final JLabel textLabel = new JLabel("Text");
    /**
     * Badges overlaid on the icon; configureRenderer sets their visibility on every render.
     */
    private final JLabel applyChangesLabel = new JLabel();
    private final ImageRenderPanel iconLabel = new ImageRenderPanel();
    private final JPanel iconPanel = new JPanel(new GridBagLayout());
    private final JPanel mainPanel = new JPanel(new GridBagLayout());
    private final JLabel warningLabel = new JLabel();
    private final JLabel errorLabel = new JLabel();

    /**
     * Component most recently rendered into; the thumbnail callback in setCustomImage repaints it.
     */
    private JComponent list;
    /**
     * Tree renderer for GroupNode values, built with a reference back to this panel.
     */
    private final GroupPanel groupPanel;

    private final IndentationPanel indentationPanel;
    private final String imageType;

    /**
     * Layout: the outer panel holds the indentation connector in column 0 and mainPanel in column
     * 1; mainPanel puts iconPanel in column 0 across all rows and title, sub1 and sub2 in rows 0
     * to 2 of column 1.
     */
    public EntryPanel(String imageType, Color iconBgColor, int mainHeight) {
        super(new GridBagLayout());
        this.imageType = imageType;
        // Assigned before updateTheme runs, because updateTheme scales the icon to imageSize.
        this.imageSize = (int) (mainHeight * 0.8);
        this.mainHeight = mainHeight;
        BreezeTheme theme = BreezeTheme.getInstance();
        updateTheme(theme, theme.getImageBackground(), iconBgColor);

        mainPanel.setOpaque(false);

        // Rows of height 90 or less get a 14-point title, taller rows 16-point.
        textLabel.setFont(new Font("Tahoma", Font.BOLD, mainHeight <= 90 ? 14 : 16));
        GridBagConstraints constraints1 = new GridBagConstraints();
        constraints1.gridx = 1;
        constraints1.gridy = 0;
        constraints1.fill = GridBagConstraints.HORIZONTAL;
        constraints1.weightx = 1.0;
        constraints1.insets = new Insets(4, 10, 4, 10);
        mainPanel.add(textLabel, constraints1);

        sub1Label.setFont(new Font("Tahoma", Font.PLAIN, 10));
        GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.gridx = 1;
        constraints2.gridy = 1;
        constraints2.fill = GridBagConstraints.HORIZONTAL;
        constraints2.anchor = GridBagConstraints.NORTHWEST;
        constraints2.insets = new Insets(0, 10, 0, 0);
        mainPanel.add(sub1Label, constraints2);

        sub2Label.setFont(new Font("Tahoma", Font.ITALIC, 10));
        GridBagConstraints constraints3 = new GridBagConstraints();
        constraints3.gridx = 1;
        constraints3.gridy = 2;
        constraints3.fill = GridBagConstraints.HORIZONTAL;
        constraints3.anchor = GridBagConstraints.NORTHWEST;
        constraints3.insets = new Insets(1, 10, 5, 0);
        mainPanel.add(sub2Label, constraints3);

        // The badge's transparent background is filled with the row color at alpha 200 of 255, so
        // it stays readable over the thumbnail.
        warningLabel.setIcon(replaceTransparentBackgroundWithColor(getResourceIcon("warning"), new Color(iconBgColor.getRed(), iconBgColor.getGreen(), iconBgColor.getBlue(), 200)));
        warningLabel.setToolTipText("Warning");
        warningLabel.setMaximumSize(new Dimension(30, 30));
        GridBagConstraints constraintsWarning = new GridBagConstraints();
        // Warning, error, apply-changes and the image all occupy cell (0,0) of iconPanel and
        // overlap, separated only by their anchors: badges bottom-left, apply-changes top-right,
        // image top-left.
        constraintsWarning.gridx = 0;
        constraintsWarning.gridy = 0;
        constraintsWarning.anchor = GridBagConstraints.SOUTHWEST;
        constraintsWarning.weighty = 1.0;
        constraintsWarning.insets = new Insets(2, 2, 2, 2);
        iconPanel.add(warningLabel, constraintsWarning);

        errorLabel.setIcon(replaceTransparentBackgroundWithColor(getResourceIcon("error"), new Color(iconBgColor.getRed(), iconBgColor.getGreen(), iconBgColor.getBlue(), 200)));
        errorLabel.setToolTipText("Error");
        errorLabel.setMaximumSize(new Dimension(30, 30));
        GridBagConstraints constraintsError = new GridBagConstraints();
        constraintsError.gridx = 0;
        constraintsError.gridy = 0;
        constraintsError.anchor = GridBagConstraints.SOUTHWEST;
        constraintsError.weighty = 1.0;
        constraintsError.insets = new Insets(2, 2, 2, 2);
        // Added before iconLabel, so the badges get lower child indices and Swing paints them
        // above the image.
        iconPanel.add(errorLabel, constraintsError);

        applyChangesLabel.setMaximumSize(new Dimension(30, 30));
        GridBagConstraints constraintsApplyChanges = new GridBagConstraints();
        constraintsApplyChanges.gridx = 0;
        constraintsApplyChanges.gridy = 0;
        constraintsApplyChanges.gridheight = GridBagConstraints.REMAINDER;
        constraintsApplyChanges.anchor = GridBagConstraints.NORTHEAST;
        constraintsApplyChanges.weighty = 1.0;
        constraintsApplyChanges.insets = new Insets(2, 2, 2, 2);
        iconPanel.add(applyChangesLabel, constraintsApplyChanges);

        GridBagConstraints constraintsIconLabel = new GridBagConstraints();
        constraintsIconLabel.gridx = 0;
        constraintsIconLabel.gridy = 0;
        constraintsIconLabel.anchor = GridBagConstraints.NORTHWEST;
        constraintsIconLabel.weighty = 1.0;
        constraintsIconLabel.insets = new Insets(2, 2, 2, 2);
        iconPanel.add(iconLabel, constraintsIconLabel);

        GridBagConstraints constraintImagePanel = new GridBagConstraints();
        constraintImagePanel.gridx = 0;
        constraintImagePanel.gridy = 0;
        constraintImagePanel.gridheight = GridBagConstraints.REMAINDER;
        constraintImagePanel.insets = new Insets(4, 0, 4, 0);
        mainPanel.add(iconPanel, constraintImagePanel);

        // Reuses constraintImagePanel, so gridheight REMAINDER is kept while fill and insets
        // change.
        indentationPanel = new IndentationPanel();
        indentationPanel.setOpaque(false);
        constraintImagePanel.gridx = 0;
        constraintImagePanel.fill = GridBagConstraints.BOTH;
        constraintImagePanel.insets = new Insets(0, 10, 0, 0);
        add(indentationPanel, constraintImagePanel);

        // mainPanel takes all extra width and height, leaving column 0 only as wide as the
        // indentation.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = new Insets(0, 0, 2, 0);
        add(mainPanel, constraints);

        // Pinning minimum, preferred and maximum size keeps the image square at imageSize whatever
        // the row height.
        iconLabel.setPreferredSize(new Dimension(imageSize, imageSize));
        iconLabel.setMinimumSize(new Dimension(imageSize, imageSize));
        iconLabel.setMaximumSize(new Dimension(imageSize, imageSize));
        // Badges start hidden; configureRenderer switches them on per row.
        warningLabel.setVisible(false);
        errorLabel.setVisible(false);
        applyChangesLabel.setVisible(false);
        measurementNotifications = BreezeProperties.getInstance().isShowNotificationOnMeasurements();
        // Created last so GroupPanel receives a fully built panel.
        this.groupPanel = new GroupPanel(this);
    }

    /**
     * Note the swap: iconBgColor becomes the row background and backgroundColor the icon area and
     * thumbnail background. Only the apply-changes badge is re-tinted here; the warning and error
     * badges keep the tint set in the constructor.
     */
    public void updateTheme(BreezeTheme theme, Color backgroundColor, Color iconBgColor) {
        this.bgColor = iconBgColor;
        this.imageBgColor = backgroundColor;
        this.setBackground(iconBgColor);
        mainPanel.setBackground(iconBgColor);
        mainPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        iconPanel.setBackground(backgroundColor);
        iconPanel.setBorder(BorderFactory.createLineBorder(theme.getPanelBackground150(), 2));
        applyChangesLabel.setIcon(replaceTransparentBackgroundWithColor(getResourceIcon("applychanges"), new Color(iconBgColor.getRed(), iconBgColor.getGreen(), iconBgColor.getBlue(), 200)));
        // A value starting with "/" is a full classpath path; otherwise it names a PNG under
        // /images, e.g. "sensor" resolves to /images/sensor.png. If the resource is missing, the
        // previous icon and grayedIcon are kept.
        if (imageType != null) {
            URL resource;
            if (imageType.startsWith("/")) {
                resource = getClass().getResource(imageType);
            } else {
                resource = getClass().getResource("/images/" + imageType + ".png");
            }

            if (resource != null) {
                icon = getScaledImage(read(resource),
                    imageSize, imageSize, backgroundColor);
                grayedIcon = GrayFilter.createDisabledImage(icon);
                iconLabel.setImage(icon);
            }
        }
    }

    /**
     * Shared first step of both renderers: stores the target component for later repaints, picks
     * colors and border from the selection and hover state, and sets indentation and row height.
     * Selection takes precedence over hover.
     */
    public void updatePanel(JComponent list, Object value, boolean isSelected, int index) {
        this.list = list;
        // This local hides the field; it is the full row height, not the icon size.
        int imageSize = this.mainHeight;
        if (isSelected) {
            Color selectionBackground = null;
            Color selectionForeground = null;
            // Selection colors come only from a JList or a BreezeTree; for other components they
            // stay null.
            if (list instanceof JList) {
                JList<?> jList = (JList<?>) list;
                selectionBackground = jList.getSelectionBackground();
                selectionForeground = jList.getSelectionForeground();
            } else if (list instanceof BreezeTree) {
                BreezeTree tree = (BreezeTree) list;
                selectionBackground = tree.getSelectionBackground();
                selectionForeground = tree.getSelectionForeground();
                TreePath[] selectionPaths = tree.getSelectionPaths();
                // Of several selected tree rows, only the one matching the first selection path
                // gets a full border; the others get an empty one.
                if (selectionPaths != null && selectionPaths.length > 0 && index == tree.getRowForPath(selectionPaths[0])) {
                    setBorder(new BreezeCellBorder(true, true, true, true));
                } else {
                    setBorder(new BreezeCellBorder(false, false, false, false));
                }
            }
            setBackground(selectionBackground);
            textLabel.setForeground(selectionForeground);
            sub1Label.setForeground(selectionForeground);
            sub2Label.setForeground(selectionForeground);
        } else if (index == hoverIndex) {
            setBackground(BreezeTheme.getInstance().getEntrySelectionHoverBackground());
            textLabel.setForeground(list.getForeground());
            sub1Label.setForeground(list.getForeground());
            sub2Label.setForeground(list.getForeground());
            setBorder(new BreezeCellBorder(false, false, false, false));
        } else {
            setBackground(bgColor);
            textLabel.setForeground(list.getForeground());
            sub1Label.setForeground(list.getForeground());
            sub2Label.setForeground(list.getForeground());
            setBorder(new BreezeCellBorder(false, false, false, false));
        }

        // Values that are neither a ViewClass nor a Group inside a Record workflow leave the
        // indentation from the previous row unchanged.
        if (value instanceof ViewClass) {
            ViewClass viewClass = (ViewClass) value;
            indentationPanel.setIndentation(viewClass.getIndentation(), viewClass.getPanel() instanceof SensorPanel);
        } else if (value instanceof Group) {
            Group group = (Group) value;
            Workflow parent = group.getParent();
            if (parent != null && parent.getType().equals(Workflow.WorkflowType.Record)) {
                List<Group> groups = parent.getChildList();
                // Record-workflow groups are indented 15 px, and the last child gets the L-shaped
                // connector that ends at mid height.
                indentationPanel.setIndentation(15, group.equals(groups.getLast()));
            }
        }
        // Width 0 lets the list or tree decide the width; only the height is fixed at mainHeight.
        setMinimumSize(new Dimension(0, imageSize));
        setPreferredSize(new Dimension(0, imageSize));
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        updatePanel(list, value, isSelected, index);
        configureRenderer(value);
        return this;
    }

    /**
     * Tree nodes wrapped in DefaultMutableTreeNode are unwrapped first, so the type checks below
     * see the user object.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof DefaultMutableTreeNode) {
            value = ((DefaultMutableTreeNode) value).getUserObject();
        }
        // GroupNode rows skip updatePanel and configureRenderer entirely and use groupPanel's
        // component.
        if (value instanceof GroupNode) {
            return groupPanel.update((GroupNode) value, expanded);
        } else {
            updatePanel(tree, value, isSelected, row);
            configureRenderer(value);
            return this;
        }
    }

    /**
     * Fills the labels and icon by value type. Branch order matters: Analyse and EmptyMeasurement
     * are handed to setCustomImage as entries, so they must be tested before the general Entry
     * branch or it would catch them. Badge flags are reset at the start and applied once at the
     * end.
     */
    private void configureRenderer(Object value) {
        boolean showWarning = false;
        boolean showError = false;
        boolean showApplyChanges = false;
        // Shown again on every render, because the Node branch hides it.
        iconPanel.setVisible(true);
        if (value instanceof GroupNode) {
            GroupNode treeNode = (GroupNode) value;
            this.textLabel.setText(treeNode.getName());
            this.sub1Label.setText("Group: " + treeNode.getUid());
            this.sub2Label.setText("");
            this.iconLabel.setImage(icon);
        } else if (value instanceof Analyse) {
            Analyse analyse = (Analyse) value;
            BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
            textLabel.setText(analyse.getName());
            // First sub-line reads "type, method", with ", Rating: x" appended only when a
            // formatted rating exists.
            StringBuilder sb = new StringBuilder(modelMethod.getTypeName() + ", " + formatLabel(modelMethod.getMethod()));
            String formatedRating = analyse.getFormatedRating();
            if (formatedRating != null) {
                sb.append(", Rating: " + formatedRating);
            }
            sub1Label.setText(sb.toString());
            sub2Label.setText("Modified: " + analyse.getEntryData().getViewModifiedDate());
            setCustomImage(analyse, Scalr.Method.ULTRA_QUALITY);
        } else if (value instanceof EntryMeasurementPanel.EmptyMeasurement) {
            EntryMeasurementPanel.EmptyMeasurement measurement = (EntryMeasurementPanel.EmptyMeasurement) value;
            textLabel.setText("Empty group");
            sub1Label.setText("Use Import or Recorder to add measurements");
            sub2Label.setText("");
            setCustomImage(measurement, Scalr.Method.ULTRA_QUALITY);
        } else if (value instanceof Entry) {
            Entry entry = (Entry) value;
            if (measurementNotifications && value instanceof Measurement) {
                Measurement measurement = (Measurement) value;
                // Only with notifications enabled; an error wins over a critical warning, so at
                // most one of the two badges shows.
                if (measurement.hasError()) {
                    showError = true;
                } else if (measurement.hasCriticalWarning()) {
                    showWarning = true;
                }
            }
            showApplyChanges = entry.applyChangesNeeded();
            textLabel.setText(entry.toString());
            // Pattern switch; the first matching case decides, and other entry types get an empty
            // sub-line.
            switch (entry) {
                case Measurement measurement -> sub1Label.setText(FileHelper.getRawSize(measurement));
                case Group group -> sub1Label.setText(StringHelper.pluralize(group.getChildCount(), "measurement"));
                // Counts the workflow's subfolders that contain a group.xml and pluralizes that
                // count with "group".
                case Workflow workflow -> sub1Label.setText(StringHelper.pluralize(FileHelper.countSubfoldersWithFile(workflow.getFolder(), "group.xml"), "group"));
                default -> sub1Label.setText("");
            }
            sub2Label.setText("Modified: " + entry.getEntryData().getViewModifiedDate());
            // Regular entries render with BALANCED, while analyses and the empty placeholder use
            // ULTRA_QUALITY.
            setCustomImage(entry, Scalr.Method.BALANCED);
        } else if (value instanceof RuntimeWorkflow) {
            RuntimeWorkflow workflow = (RuntimeWorkflow) value;
            this.textLabel.setText(workflow.getName());
            this.sub1Label.setText("Mode: " + workflow.getPredictionMode().toString());
            this.sub2Label.setText("Created: " + workflow.getViewCreatedDate());
            // Asks for a thumbnail sized like the default icon and falls back to that icon when
            // none is returned.
            BufferedImage smallThumbnail = workflow.getSmallThumbnail(icon.getWidth(null), icon.getHeight(null));
            if (smallThumbnail != null) {
                this.iconLabel.setImage(smallThumbnail);
            } else {
                setDefaultIcon(workflow);
            }
        } else if (value instanceof ViewClass) {
            ViewClass viewClass = (ViewClass) value;
            // Default icon first, then replaced by the view's own icon when it has one.
            iconLabel.setImage(icon);
            this.textLabel.setText(viewClass.getName());
            this.sub1Label.setText(viewClass.getSubtitle());
            // A trailing space is appended to the second subtitle.
            this.sub2Label.setText(viewClass.formattedSubtitle2() + " ");
            if (viewClass.getIcon() != null) {
                iconLabel.setImage(viewClass.getIcon().getImage());
            }
        } else if (value instanceof ScriptFile) {
            ScriptFile application = (ScriptFile) value;
            this.textLabel.setText(application.getName());
            this.sub1Label.setText(application.getScriptInfo());
            this.sub2Label.setText("Application");
        } else if (value instanceof Node) {
            Node node = (Node) value;
            this.textLabel.setText(node.getNodeName());
            this.sub1Label.setText("");
            this.sub2Label.setText("");
            // The icon panel is hidden for this row only; every render shows it again before
            // configuring the row.
            iconPanel.setVisible(false);
        } else if (value instanceof DescriptorTreeNode) {
            DescriptorTreeNode node = (DescriptorTreeNode) value;
            this.textLabel.setText(node.getAliasOrNodeString());
            this.sub1Label.setText("");
            this.sub2Label.setText("");
        } else if (value != null) {
            this.textLabel.setText(value.toString());
            this.sub1Label.setText("");
            this.sub2Label.setText("");
        }
        warningLabel.setVisible(showWarning);
        errorLabel.setVisible(showError);
        applyChangesLabel.setVisible(showApplyChanges);
    }

    /**
     * Grayed entries and entries without a custom image file use the default icon. Otherwise
     * ThumbnailManager provides the image. Its callback ignores the delivered image and only
     * schedules a repaint of the stored component on the event thread if it is still showing, so a
     * finished thumbnail appears through the renderCustomImage call made during that repaint.
     */
    protected void setCustomImage(Entry entry, Scalr.Method size) {
        File customImageFile = entry.getCustomImageFile();
        if (entry.isGrayed() || customImageFile == null) {
            setDefaultIcon(entry);
        } else {
            Runnable task = () -> SwingUtilities.invokeLater(() -> {
                if (list != null && list.isShowing()) {
                    list.repaint();
                }
            });
            // Groups use the instance obtained with 0 rather than imageSize and no background
            // color, and a returned image is framed by getImageInFolderImageIcon; a null result
            // clears the icon.
            if (entry instanceof Group) {
                BufferedImage image = ThumbnailManager.getInstance(0).renderCustomImage(customImageFile,
                                                                                        null,
                                                                                        size,
                                                                                        image1 -> task.run());
                if (image != null) {
                    this.iconLabel.setImage(ImageHelper.getImageInFolderImageIcon(image));
                } else {
                    this.iconLabel.setImage(null);
                }
            } else {
                BufferedImage image = ThumbnailManager.getInstance(imageSize).renderCustomImage(customImageFile,
                                                                                                imageBgColor,
                                                                                                size,
                                                                                                image1 -> task.run());
                this.iconLabel.setImage(image);
            }
        }
    }

    /**
     * Chooses between the two images built in updateTheme by the entry's grayed flag.
     */
    protected void setDefaultIcon(BasicEntry entry) {
        if (entry.isGrayed()) {
            iconLabel.setImage(grayedIcon);
        } else {
            iconLabel.setImage(icon);
        }
    }

    /**
     * Tree connector drawn to the left of a row: a vertical line at a quarter of the width and a
     * horizontal line from it to the right edge at half height. For w=16, h=100 the lines run at
     * x=4 and y=50.
     */
    private static class IndentationPanel extends JPanel {

        /**
         * 2 px wide with round caps.
         */
        private final BasicStroke stroke = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f);
        private boolean last;

        public IndentationPanel() {
            super(new BorderLayout());
        }

        @Override
        public void paint(Graphics graphics) {
            // Super paints first, so the lines are drawn on top of the background.
            super.paint(graphics);
            Graphics2D g2d = (Graphics2D) graphics;
            g2d.setStroke(stroke);
            g2d.setColor(BreezeTheme.getInstance().getPanelBackground150());
            int h = this.getHeight();
            int w = this.getWidth();
            int left = w / 4;
            int middle = h / 2;
            // The last child's vertical line stops at the middle, forming an L; other rows run
            // full height so the line continues to the next row.
            if (last) {
                g2d.drawLine(left, 0, left, middle);
            } else {
                g2d.drawLine(left, 0, left, h);
            }
            g2d.drawLine(left, middle, w, middle);
        }

        /**
         * Sets only the width; the height of 0 is overridden by fill BOTH, which stretches the
         * panel to the row height.
         */
        public void setIndentation(int indentation, boolean last) {
            this.last = last;
            this.setMinimumSize(new Dimension(indentation, 0));
            this.setPreferredSize(new Dimension(indentation, 0));
        }
    }

}
