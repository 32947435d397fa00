/*
 * Builds a help window whose left side is a tree mirroring a folder of HTML files and whose right
 * side shows the page for the selected tree node. One shared instance is created lazily, and its
 * constructor reads the folder once and wires tree selection to the page view. showHelpDialog
 * sizes that instance, can preselect the first node whose label starts with a given text, and
 * shows it in an information dialog. The main method opens the panel in a plain frame and creates
 * empty HTML files for descriptor and segmentation functions that lack one.
 */
package se.telsatia.breeze.frontend.main.help;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import lombok.SneakyThrows;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.map.common.error.Logg;

public class HelpDialog extends AbstractBreezeCustomPanel {
    
    /**
     * Payload of a tree node; toString gives both the label the tree renders and the text
     * searchNode matches against.
     */
    public static class HelpItem {
        private URL url;
        private String name;
        
        /**
         * URI.toURL declares a checked exception, which SneakyThrows rethrows undeclared; the URIs
         * passed here come from File.toURI and are absolute file URIs.
         */
        @SneakyThrows
        HelpItem(String name, URI uri) {
            setUrl(uri.toURL());
            setName(name);
        }
        
        public String toString() {
            return getName();
        }
        

        public URL getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public void setUrl(URL url) {
            this.url = url;
        }

        public void setName(String name) {
            this.name = name;
        }
        
    }
    
    /**
     * Guards lazy creation in getInstance so that concurrent callers share one panel.
     */
    private static final Object LOCK = new Object[0];
    private static HelpDialog instance;
    
    /**
     * The table of contents is read from disk only when the instance is first built, so later
     * calls reuse that tree as it was.
     */
    public static HelpDialog getInstance() {
        synchronized(LOCK) {
            if (instance == null) {
                instance = new HelpDialog();
            }
            return instance;
        }
    }
    
    private final BreezeTree tree;
    private final HelpViewPanel viewPanel;
    
    
    private HelpDialog() {
        super(null);
        tree = generateTableOfContent();
        tree.setCellRenderer(new LabelEntry(500, 12));
        // The selection highlight is a fixed grey and does not follow the theme.
        tree.setSelectionBackground(new Color(102, 102, 102));
        tree.addScroll();
        BreezeTheme theme = BreezeTheme.getInstance();
        setBackground(theme.getPanelBackground());
        tree.setBackground(theme.getSettingPanelBackground());
        viewPanel = new HelpViewPanel();
        final DefaultSettingsPanel contextSettingsPanel = new DefaultSettingsPanel();
        final DefaultSettingsPanel.SectionPanel contextPanel = contextSettingsPanel.addSection("Content");
        final GridBagConstraints constraintsTree = new GridBagConstraints();
        // Row 0 with full weights and BOTH fill lets the tree take all the space of the Content
        // section.
        constraintsTree.gridy = 0;
        constraintsTree.weightx = 1;
        constraintsTree.weighty = 1;
        constraintsTree.fill = GridBagConstraints.BOTH;
        constraintsTree.insets = new Insets(0, 0, 0, 0);
        contextPanel.getPanel().add(tree, constraintsTree);
        viewPanel.setLeftSettingsPanel(contextSettingsPanel);
        MainViewPanel mainViewPanel = new MainViewPanel(viewPanel);
        setLayout(new BorderLayout());
        add(mainViewPanel, BorderLayout.CENTER);
    }
    
    /**
     * Selecting the match fires valueChanged, which loads its page if the node holds a HelpItem;
     * with no match the current selection stays. nodeString must not be null, since searchNode
     * lowercases it.
     */
    public void setExpandToNode(String nodeString) {
        final DefaultMutableTreeNode match = searchNode(nodeString);
        if (match != null) {
            tree.setSelectionPath(new TreePath(match.getPath()));
        }
    }
    
    /**
     * Mirrors the folder recursively: help/Descriptor/index.html plus help/Descriptor/Foo.html
     * gives a Descriptor node that opens index.html, with a child leaf for Foo. Empty files and
     * files not ending in html are skipped, and siblings follow listFiles order.
     */
    private void addCategoryAndChildren(File dir, DefaultMutableTreeNode top) {
        File[] listFiles = dir.listFiles();
        // listFiles returns null when the path is not a readable directory, so a missing help
        // folder only logs a warning.
        if (listFiles == null) {
            Logg.warn("Cannot find help files in folder: " + dir.getAbsolutePath());
            return;
        }
        for (File file : listFiles) {
            // index.html is not added as a leaf because it becomes the page of its folder's
            // category node.
            if (file.isFile() && file.length() > 0 && (!file.getName().equals("index.html"))
                    && FileHelper.getFileExtension(file).equals("html")) {
                String fileName = FileHelper.getFileName(file);
                DefaultMutableTreeNode htmlNode = new DefaultMutableTreeNode(
                        new HelpItem(fileName, file.toURI()));
                top.add(htmlNode);
            } else if (file.isDirectory()) {
                // first search for index file
                final File indexFile = new File(file.getAbsolutePath(), "index.html");
                DefaultMutableTreeNode newCategory;
                // if index file then add category title as html item
                if (indexFile.exists()) {
                    newCategory = new DefaultMutableTreeNode(
                            new HelpItem(file.getName(), indexFile.toURI()));
                } else {
                    // Without an index file the node holds a plain String, so selecting it loads
                    // no page.
                    newCategory = new DefaultMutableTreeNode(file.getName());
                }
                addCategoryAndChildren(file, newCategory);
                top.add(newCategory);
            }
        }
    }
    
    private BreezeTree generateTableOfContent() {
        // The root holds a String, so selecting it shows nothing.
        DefaultMutableTreeNode top = new DefaultMutableTreeNode("Categories");
        addCategoryAndChildren(getHelpDir(), top);
        BreezeTree tree = new BreezeTree(top);
        tree.addTreeSelectionListener(this::valueChanged);
        // All categories start expanded.
        tree.expandAll();
        return tree;
    }
    
    /**
     * Tries a help folder next to the path from FileHelper.getJarPath, then help in the working
     * directory, then ../Breeze/help. The last choice is returned even when it does not exist, and
     * addCategoryAndChildren then logs the warning.
     */
    private File getHelpDir() {
        final Path rootPath = FileHelper.getJarPath();
        if (rootPath != null) {
            final File helpDir = new File(rootPath.toFile(), "help");
            if (helpDir.exists()) {
                return helpDir;
            }
        }
        File helpDir = new File("help");
        if (!helpDir.exists()) {
            helpDir = Paths.get("..", "Breeze", "help").toFile();
        }
        return helpDir;
    }

    public void valueChanged(TreeSelectionEvent e) {
        //Returns the last path element of the selection.
        //This method is useful only when the selection model allows a single selection.
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        // Null when the selection has been cleared.
        if (node == null) {
            return;
        }
        // Only HelpItem nodes carry a URL; String category nodes are ignored.
        if (node.getUserObject() instanceof HelpItem) {
            final HelpItem item = (HelpItem)node.getUserObject();
            viewPanel.setPage(item.getUrl());
        }
    }

    /**
     * The dialog only shows information, so it yields no result.
     */
    @Override
    public Object getResult() { return null; }

    @Override
    public boolean usePreferredSize() { return true; }
    
    /**
     * Page view with a title label in the first row and a scrollable, read-only HTML pane below
     * it.
     */
    private static class HelpViewPanel extends AbstractViewPanel {
        
        private final JEditorPane jEditorPane;
        private final BreezeLabel titleLabel;
        
        public HelpViewPanel() {
            setLayout(new GridBagLayout());
            final GridBagConstraints constraintsTitle = new GridBagConstraints();
            constraintsTitle.anchor = GridBagConstraints.NORTHWEST;
            add(titleLabel = new BreezeLabel("Title"), constraintsTitle);
            BreezeTheme theme = BreezeTheme.getInstance();
            setBackground(theme.getPanelBackground());
            jEditorPane = new JEditorPane();
            jEditorPane.setEditable(false);
            jEditorPane.setContentType("text/html");
            jEditorPane.setBorder(BorderFactory.createEmptyBorder());
            jEditorPane.setBackground(theme.getPanelBackground());
            jEditorPane.setForeground(theme.getLabelForeground());
            final HTMLEditorKit kit = new HTMLEditorKit();
            jEditorPane.setEditorKit(kit);
            final StyleSheet styleSheet = kit.getStyleSheet();
            // The text colour is fixed from the theme when the panel is built.
            String bodyColor = theme.isDarkMode() ? "white" : "black";
            styleSheet.addRule("body {color:" + bodyColor + "; font-family: Arial; margin: 4px; }");
            // A document from the same kit picks up the rule just added to the kit's style sheet.
            final Document doc = kit.createDefaultDocument();
            jEditorPane.setDocument(doc);
            BreezeScrollPane scrollPane = new BreezeScrollPane(jEditorPane);
            final GridBagConstraints constraintsCenter = new GridBagConstraints();
            constraintsCenter.gridy = 1;
            constraintsCenter.weightx = 1;
            constraintsCenter.weighty = 1;
            constraintsCenter.fill = GridBagConstraints.BOTH;
            // The 10-pixel top inset separates the page from the title.
            constraintsCenter.insets = new Insets(10, 0, 0, 0);
            add(scrollPane, constraintsCenter);
        }
        
        /**
         * JEditorPane.setPage declares IOException, rethrown undeclared by SneakyThrows.
         */
        @SneakyThrows
        public void setPage(URL url) {
            File file = new File(url.getFile());
            String title = FileHelper.getFileName(file);
            // For .../Descriptor/index.html the title becomes Descriptor. Otherwise the name from
            // FileHelper.getFileName is looked up as a function, and the function's description
            // replaces it when found.
            if (file.getName().equals("index.html")) {
                title = file.getParentFile().getName();
            } else {
                AbstractBreezeFunctionInfo info = FunctionHelper.getFunctionInfo(title);
                if (info != null) {
                    title = info.getDescription();
                }
            }
            titleLabel.setText(title);
            jEditorPane.setPage(url);
        }

        @Override
        public String getType() {
            return "Help";
        }

        @Override
        public void showEntry(Object entrydata, Object viewdata) { }

        @Override
        public boolean showLeftSettingsPanel() {
            return false;
        }
        
    }
    
    /**
     * Because the instance is shared, a null expandToNode keeps whatever page was selected last
     * time.
     */
    public static void showHelpDialog(BreezeFrame parent, String expandToNode) {
        final HelpDialog helpDialog = HelpDialog.getInstance();
        BreezeFrame.setRelativeSize(helpDialog, 0.7);
        if (expandToNode != null) {
            helpDialog.setExpandToNode(expandToNode);
        }
        BreezeOptionDialog.showDialog(parent, BreezeType.Project.getColor(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Help", "", helpDialog, null, null);
    }
    
    private DefaultMutableTreeNode searchNode(String nodeStr) {
        // depthFirstEnumeration visits children before their parents, so a matching leaf is found
        // before a matching category above it. The test is a case-insensitive prefix match, so
        // "expr" can match a node named ExpressionUpdateClassification.
        final Enumeration<TreeNode> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            // Every node built here holds a non-null HelpItem or String, so toString is safe to
            // call.
            if (node.getUserObject().toString().toLowerCase().startsWith(nodeStr.toLowerCase())) {
                return node;
            }
        }
        return null;
    }
    
    /**
     * Null-tolerant form of searchNode for callers deciding whether help exists for a name.
     */
    public boolean hasNode(String nodeName) {
        return nodeName != null && searchNode(nodeName) != null;
    }
    
    /**
     * Stand-alone run: shows the panel in its own frame, then lists and creates missing function
     * help files.
     */
    public static void main(String[] args) throws IOException {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        HelpDialog helpDialog = new HelpDialog();
        helpDialog.setExpandToNode("ExpressionUpdateClassification");
        frame.getContentPane().add(helpDialog, BorderLayout.CENTER);
        frame.setSize(900, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        
        // Find help files that are missing
        File helpDir = Paths.get("..", "Breeze", "help").toFile();
        for (AbstractBreezeFunctionInfo function : FunctionHelper.getFunctionsSorted()) {
            File path = helpDir;
            // Only descriptor and segmentation functions get files; all other functions are
            // skipped.
            if (function instanceof AbstractDescriptorInfo) {
                path = new File(helpDir, "Descriptor");
            } else if (function instanceof AbstractSegmentationInfo) {
                path = new File(helpDir, "Segmentation");
            } else {
                continue;
            }
            final AbstractBreezeFunctionInfo.GroupType group = function.getGroup();
            // A group adds a subfolder unless its name equals the function's short name: group X
            // and short name Y give Descriptor/X/Y.html.
            if (group != null) {
                String name = group.name();
                if (!name.equals(function.getShortName())) {
                    path = new File(path, name);
                }
            }
            File file = new File(path, function.getShortName() + ".html");
            if (!file.exists()) {
                System.out.println(file.getAbsolutePath());
                // Creates missing folders, then an empty file; such zero-length files stay out of
                // the tree until they get content, since addCategoryAndChildren skips them.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        }
    }
    
}
