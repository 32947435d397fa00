/*
 * Lets the user browse and pick one card item from a list grouped into collapsible sections, with
 * a filter field, a help button and a scrolling list. setSelectedItem supplies the toggle name and
 * the items, then populateCenterPanel rebuilds the sections. Each key release or change in the
 * filter rebuilds them again with the current filter. Until setSelectedItem has run, the toggle
 * name and the item list are null, so typing a filter or pressing help before then is not
 * supported. A click on a card comes back through onClick, which records the node and passes it to
 * every registered ItemListener. A static, name-keyed cache serves node icons.
 */
package se.telsatia.breeze.frontend.common.swing.dialog.card;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.ModelListHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeTogglePanel;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.main.play.GraphHelper;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.common.error.Logg;

public class BreezeNodePanel extends JPanel implements NodeCard.NodeClickCallback {

    private final JPanel centerPanel = new JPanel(new GridBagLayout());
    private final List<ItemListener> listeners = new ArrayList<>();
    /**
     * Passed to every section so it can pre-select a card by this name.
     */
    private final String selectedFromStart;
    private AbstractCardInfo node;
    private String toggleName;
    private List<? extends AbstractCardInfo> functions;
    /**
     * Kept so that a later setSelectedItem reapplies whatever the user has already typed.
     */
    private String filterString = "";

    public BreezeNodePanel(String selectedFromStart) {
        super(new GridBagLayout());
        this.selectedFromStart = selectedFromStart;
        setBackground(BreezeTheme.getInstance().getDialogBackground());
        centerPanel.setBackground(BreezeTheme.getInstance().getDialogBackground());

        final var filterTextInput = new BreezeInputField("Filter", "", "", BreezeInputFieldHelper.Format.OneRow);
        filterTextInput.getTextField().setCheckTextChanged(false);
        filterTextInput.setText("");
        filterTextInput.getTextField().addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // The filter is lower-cased and stripped of spaces, so "Peak Fit" becomes
                // "peakfit" and matches a description "Peak fitting", because filterBy also strips
                // spaces from descriptions.
                populateCenterPanel(StringHelper.removeSpace(filterTextInput.getValue().toLowerCase()));
            }
        });

        filterTextInput.addChangeListener(e -> {
            // Focus-lost change events are ignored, so leaving the field does not trigger a
            // rebuild.
            if (!e.isFocusLost()) {
                populateCenterPanel(StringHelper.removeSpace(filterTextInput.getValue().toLowerCase()));
            }
        });
        filterTextInput.requestFocusAndSelectAll();

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(0, 5, 0, 0);
        add(filterTextInput, c);

        final var d = new Dimension(100, 30);
        filterTextInput.setMinimumSize(d);
        filterTextInput.setPreferredSize(d);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 20, 0, 0);
        // The help page depends on the current toggle: "all" opens the general documentation, and
        // any other name opens a page named after the toggle, lower-cased with an "s" added, so
        // "Model" gives "models".
        add(EntryMainHelper.createButton("", "help",  () -> BrowserLauncher.open("https://help.docs.example/breeze/" + (toggleName.equalsIgnoreCase("all") ? "documentation" : toggleName.toLowerCase() +"s"))), c);

        c = new GridBagConstraints();
        c.gridy = 1;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 0, 0, 0);
        // The scroll pane spans both columns of row 1 and takes all extra space, so the filter row
        // keeps its fixed height.
        add(new BreezeScrollPane(centerPanel), c);
    }

    private void populateCenterPanel(String filterString) {
        this.filterString = filterString;
        boolean showDescription = toggleName.equalsIgnoreCase("all");
        centerPanel.removeAll();

        int gridY = 1;

        // Items without a group go to a trailing "Other" section, and the rest are grouped in a
        // LinkedHashMap, so sections appear in the order in which each group first occurs in the
        // list.
        List<AbstractCardInfo> none = functions.stream().filter(v -> getGroup(v) == null && filterBy(filterString, v)).collect(Collectors.toList());
        LinkedHashMap<String, List<AbstractCardInfo>> groups = functions.stream().filter(v -> getGroup(v) != null && filterBy(filterString, v)).collect(Collectors.groupingBy(BreezeNodePanel::getGroup, LinkedHashMap::new, Collectors.toList()));

        // the Geo group is always placed after the other groups
        FunctionNodePanel geoPanel = null;
        for (String group : groups.keySet()) {
            List<AbstractCardInfo> list = groups.get(group);
            // Headers show the number of matching items, for example "Fitting (4)".
            FunctionNodePanel p = new FunctionNodePanel(group + " (" + list.size() + ")", list, this, showDescription, selectedFromStart);
            if (group.equals(AbstractCardInfo.GroupType.Geo.toString()))
                geoPanel = p;
            else
                centerPanel.add(p, getNextSection(gridY++));
        }
        if (geoPanel != null)
            centerPanel.add(geoPanel, getNextSection(gridY++));
        if (!none.isEmpty())
            centerPanel.add(new FunctionNodePanel("Other (" + none.size() + ")", none, this, showDescription, selectedFromStart), getNextSection(gridY++));
        // Only a label is shown when no section was added, that is, when the filter matched
        // nothing or the list was empty.
        if (centerPanel.getComponentCount() == 0)
            centerPanel.add(new BreezeLabel("No matching results"), getNextSection(gridY++));

        // Once the rebuilt panel has been laid out and resized, it scrolls so the selected card is
        // visible.
        NodeCard selected = getSelectedCard();
        if (selected != null) {
            centerPanel.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    centerPanel.scrollRectToVisible(GraphHelper.getBoundsRelativeToAncestor(selected, centerPanel));
                }
            });
        }

        // An empty label with full weights takes the leftover space below the last section, so the
        // sections stay packed at the top.
        GridBagConstraints c = getNextSection(gridY);
        c.weightx = 1.0;
        c.weighty = 1.0;
        centerPanel.add(new JLabel(""), c);
        centerPanel.revalidate();
        centerPanel.repaint();
    }

    private boolean filterBy(String filterBy, AbstractCardInfo modelType) {
        // An empty filter also matches every item, because every string contains "".
        if (filterBy != null) {
            ArrayList<String> text = new ArrayList<>(modelType.getKeywords());
            text.add(StringHelper.removeSpace(modelType.getShortDescription()));
            text.add(StringHelper.removeSpace(modelType.getDescription()));
            AbstractCardInfo.GroupType group = modelType.getGroup();
            // Uses the enum name() here, while sections are keyed by toString(), so a filter can
            // match either form.
            if (group != null)
                text.add(group.name());
            for (String s : text)
                if (s.toLowerCase().contains(filterBy))
                    return true;
            return false;
        }
        return true;
    }

    /**
     * Returns null both for non-card values and for cards without a group, and both cases end up
     * in "Other".
     */
    public static String getGroup(Object value) {
        if (value instanceof AbstractCardInfo) {
            AbstractCardInfo.GroupType group = ((AbstractCardInfo) value).getGroup();
            if (group != null)
                return group.toString();
        }
        return null;
    }

    private static final HashMap<String, ImageIcon> icons =  new HashMap<>();

    public static void clearCache() {
        icons.clear();
    }

    /**
     * Icon name N is loaded from the resource path node_icons/N on first use and then served from
     * the cache; clearCache forces a reload.
     */
    public static ImageIcon getIcon(Object value) {
        if (value instanceof AbstractCardInfo) {
            String name = ((AbstractCardInfo) value).getImageIcon();
            if (StringUtils.isNotEmpty(name)) {
                ImageIcon icon = icons.get(name);
                if (icon == null) {
                    try {
                        icons.put(name, icon = ImageHelper.getResourceIcon("node_icons/" + name));
                    } catch (Exception e) {
                        Logg.error("Cannot load icon for node name: " + name, e);
                        icons.put(name, null);
                    }
                }
                return icon;
            }
        }
        return null;
    }

    /**
     * Each section gets its own row in column 0, fills its cell and leaves a 2-pixel gap below it.
     */
    private static GridBagConstraints getNextSection(int gridy) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = gridy;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 0, 2, 0);
        return c;
    }

    /**
     * Scans the sections top to bottom and returns the first one that reports a selected card.
     */
    public NodeCard getSelectedCard() {
        for (int i = 0; i < centerPanel.getComponentCount(); i++) {
            Component c = centerPanel.getComponent(i);
            if (c instanceof FunctionNodePanel) {
                NodeCard card = ((FunctionNodePanel) c).getSelectedCard();
                if (card != null)
                    return card;
            }
        }
        return null;
    }

    /**
     * Returns the node from the most recent click, which can differ from what getSelectedCard
     * finds after a rebuild.
     */
    public AbstractCardInfo getSelectedItem() {
        return node;
    }

    public void setSelectedItem(BreezeTogglePanel.ToggleItem<? extends AbstractCardInfo> value) {
        toggleName = value.getName();
        functions = value.getTypes();
        // A toggle with no item list is treated as empty, which shows "No matching results".
        if (functions == null)
            functions = new ArrayList<>();
        populateCenterPanel(filterString);
    }

    public void addItemListener(ItemListener item) {
        listeners.add(item);
    }

    @Override
    public void onClick(AbstractCardInfo node) {
        this.node = node;
        // ItemEvent needs an ItemSelectable source, so a throwaway Choice is used, and the clicked
        // node travels as the event's item.
        for (ItemListener item : listeners)
            item.itemStateChanged(new ItemEvent(new Choice(), 0, node, ItemEvent.SELECTED));
    }

    /**
     * Demo harness: opens a dark-themed frame showing the panel filled with the sorted model list,
     * with "PythonScript" as the start selection.
     */
    static void main() {
        JFrame f = new JFrame();
        f.setTitle("Add new node panel");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        List<AbstractCardInfo> models = ModelListHelper.getModelTypesSorted(new WorkflowWithoutIO());
        BreezeTheme.changeTheme("dark");
        BreezeTogglePanel.ToggleItem<AbstractCardInfo> item = new BreezeTogglePanel.ToggleItem<>("Test", "Test") {
            @Override
            public List<AbstractCardInfo> getTypes() {
                return models;
            }
        };
        BreezeNodePanel ps = new BreezeNodePanel("PythonScript");
        ps.setSelectedItem(item);

        f.getContentPane().add(ps, BorderLayout.CENTER);
        f.setSize(1600, 1024);
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }
}
