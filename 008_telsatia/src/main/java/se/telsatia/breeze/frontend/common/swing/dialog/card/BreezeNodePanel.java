/*
 * Lists AbstractCardInfo items as grouped sections of cards under a filter field, and passes the
 * clicked item to registered ItemListeners. setSelectedItem supplies the toggle name and item
 * list, then calls populateCenterPanel. That method rebuilds the scrollable center panel from
 * scratch, and it runs again on every filter edit. Groups keep the order in which they first
 * appear, except that Geo comes after the other groups and ungrouped items come last as "Other".
 * setSelectedItem must be called before the filter or help button is used, because both
 * dereference toggleName and the item list. Card clicks come back through onClick, and a static
 * icon cache is shared by all instances.
 */
package se.telsatia.breeze.frontend.common.swing.dialog.card;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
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
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.ModelListHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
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
    private final JPanel centerPanel;
    private final List<ItemListener> listeners = new ArrayList<>();
    private AbstractCardInfo node;
    /**
     * Null until setSelectedItem runs; setSelectedItem swaps a null item list for an empty one.
     */
    private List<? extends AbstractCardInfo> functions;
    /**
     * Passed unchanged to every FunctionNodePanel that is built.
     */
    private final String selectedFromStart;
    /**
     * The toggle's name; populateCenterPanel compares it with "All" to set the isAllSelected flag
     * for each section, and the help button uses it to choose a page.
     */
    private String toggleName;
    /**
     * Kept so that switching toggles through setSelectedItem applies the current filter text
     * again.
     */
    private String filterString = "";

    public BreezeNodePanel(String selectedFromStart) {
        super(new GridBagLayout());
        centerPanel = new JPanel(new GridBagLayout());

        this.selectedFromStart = selectedFromStart;

        setBackground(BreezeTheme.getInstance().getDialogBackground());
        centerPanel.setBackground(BreezeTheme.getInstance().getDialogBackground());

        BreezeInputField filterTextInput = new BreezeInputField("Filter", "", "", BreezeInputFieldHelper.Format.OneRow);
        filterTextInput.getTextField().setCheckTextChanged(false);

        filterTextInput.setText("");
        // Both this key listener and the change listener below rebuild the list, so one edit can
        // rebuild it twice. Every rebuild starts from removeAll, so the result is the same either
        // way.
        filterTextInput.getTextField().addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                populateCenterPanel(filterTextInput.getValue());
            }
        });
        filterTextInput.addChangeListener(event -> {
            // Change events caused by losing focus do not rebuild the list.
            if (!event.isFocusLost()) {
                populateCenterPanel(filterTextInput.getValue());
            }
        });
        filterTextInput.requestFocusAndSelectAll();

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        add(filterTextInput, gridBagConstraints);

        Dimension preferredSize = new Dimension(100, 30);
        filterTextInput.setMinimumSize(preferredSize);
        filterTextInput.setPreferredSize(preferredSize);

        GridBagConstraints gridBagConstraints2b = new GridBagConstraints();
        gridBagConstraints2b.gridx = 1;
        gridBagConstraints2b.anchor = GridBagConstraints.CENTER;
        gridBagConstraints2b.fill = GridBagConstraints.NONE;
        gridBagConstraints2b.insets = new Insets(0, 20, 0, 0);
        // Opens a help page chosen from toggleName. "All" opens the general documentation page;
        // any other name is lowercased and given an "s", so a toggle named Model opens the models
        // page.
        add(EntryMainHelper.createButton("", "help", () -> {
            BrowserLauncher.open("https://help.example/docs/" + (toggleName.equalsIgnoreCase("All") ? "documentation" : toggleName.toLowerCase() + "s"));
        }), gridBagConstraints2b);

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.gridwidth = 2;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.weighty = 1.0;
        gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints3.fill = GridBagConstraints.BOTH;
        gridBagConstraints3.insets = new Insets(10, 0, 0, 0);

        add(new BreezeScrollPane(centerPanel), gridBagConstraints3);
    }

    private void populateCenterPanel(String filter) {
        this.filterString = filter;

        boolean isAllSelected = toggleName.equalsIgnoreCase("All");

        centerPanel.removeAll();

        // Section rows start at gridy 1 and y counts up with each section added, so the filler
        // label ends up below the last one.
        int y = 1;
        List<AbstractCardInfo> other = functions.stream()
                .filter(f -> getGroup(f) == null && filterBy(filter, f))
                .collect(Collectors.toList());
        // Collecting into a LinkedHashMap keeps groups in the order they first appear in
        // functions, rather than sorting them.
        LinkedHashMap<String, List<AbstractCardInfo>> orderedGroups = functions.stream()
                .filter(f -> getGroup(f) != null && filterBy(filter, f))
                .collect(Collectors.groupingBy(BreezeNodePanel::getGroup, LinkedHashMap::new, Collectors.toList()));

        FunctionNodePanel geoPanel = null;

        // Geo is held back in this loop and added after all the other groups. If several items
        // name Geo, the map still yields only one Geo key.
        for (String groupName : orderedGroups.keySet()) {
            List<AbstractCardInfo> toolFunctions = orderedGroups.get(groupName);
            FunctionNodePanel panel = new FunctionNodePanel(groupName + " (" + toolFunctions.size() + ")", toolFunctions, this, isAllSelected, selectedFromStart);

            if (groupName.equals(AbstractCardInfo.GroupType.Geo.toString())) {
                geoPanel = panel;
                continue;
            }

            centerPanel.add(panel, getNextSection(y++));
        }

        if (geoPanel != null) {
            centerPanel.add(geoPanel, getNextSection(y++));
        }

        if (!other.isEmpty()) {
            centerPanel.add(new FunctionNodePanel("Other (" + other.size() + ")", other, this, isAllSelected, selectedFromStart), getNextSection(y++));
        }

        // Only empty when no group and no "Other" section was added, so the message replaces an
        // otherwise blank list.
        if (centerPanel.getComponentCount() == 0) {
            centerPanel.add(new BreezeLabel("No matching results"), getNextSection(y++));
        }

        // Once layout resizes the center panel, it scrolls to the selected card's bounds. Those
        // bounds are computed relative to centerPanel after the resize.
        final NodeCard selectedCard = getSelectedCard();
        if (selectedCard != null) {
            centerPanel.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent componentEvent) {
                    final Rectangle relativeLocation = GraphHelper.getBoundsRelativeToAncestor(selectedCard, centerPanel);
                    centerPanel.scrollRectToVisible(relativeLocation);
                }
            });
        }

        // A weighted empty label takes up the leftover space, which keeps the sections packed at
        // the top.
        GridBagConstraints nextSection = getNextSection(y);
        nextSection.weightx = 1.0;
        nextSection.weighty = 1.0;

        centerPanel.add(new JLabel(""), nextSection);

        centerPanel.revalidate();
        centerPanel.repaint();
    }

    /**
     * Every whitespace-separated word must appear in at least one entry, and different words may
     * match different entries. For example, "  Geo  raster" becomes ["geo", "raster"]: an item
     * named RasterClip in group Geo passes, while one matching only "geo" fails. A null or blank
     * filter lets every item through.
     */
    private boolean filterBy(String filter, AbstractCardInfo f) {
        if (filter != null && !filter.isBlank()) {
            String[] filters = filter.trim().toLowerCase().split("\\s+");
            if (filters.length == 0) {
                return true;
            }

            List<String> searchEntries = new ArrayList<>();

            if (f instanceof AbstractBreezeFunctionInfo) {
                AbstractBreezeFunctionInfo.FunctionType type = ((AbstractBreezeFunctionInfo) f).getType();
                // The All type is left out so that typing "all" does not match every function
                // through its type.
                if (type != null && type != AbstractBreezeFunctionInfo.FunctionType.All) {
                    searchEntries.add(type.name());
                }
            }
            searchEntries.add(f.toString());
            if (f.getKeywords() != null) {
                searchEntries.addAll(f.getKeywords());
            }
            if (f.getShortDescription() != null) {
                searchEntries.add(StringHelper.removeSpace(f.getShortDescription()));
            }
            if (f.getDescription() != null) {
                searchEntries.add(StringHelper.removeSpace(f.getDescription()));
            }
            if (f.getGroup() != null) {
                searchEntries.add(f.getGroup().name());
            }

            // Drops nulls and lowercases every entry so the match ignores case, since the filter
            // words are lowercased too.
            searchEntries = searchEntries
                    .stream()
                    .filter(Objects::nonNull)
                    .map(String::toLowerCase)
                    .toList();

            for (String filterWord : filters) {
                boolean found = false;
                for (String searchEntry : searchEntries) {
                    if (searchEntry.contains(filterWord)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }


    /**
     * Returns a name only when getGroup yields a GroupType; anything else, including null, gives
     * null, which puts the item under "Other".
     */
    public static String getGroup(Object type) {
        final AbstractCardInfo info = type instanceof AbstractCardInfo ? (AbstractCardInfo) type : null;
        if (info != null && info.getGroup() instanceof AbstractCardInfo.GroupType) {
            return ((AbstractCardInfo.GroupType) info.getGroup()).toString();
        }
        return null;
    }

    /**
     * Maps an icon file name to its loaded icon and is shared by all panels until clearCache is
     * called.
     */
    private static final HashMap<String, ImageIcon> icons = new HashMap<>();

    public static void clearCache() {
        icons.clear();
    }

    /**
     * Loads the icon from the node_icons/ resources the first time a name is seen, then serves it
     * from the cache. Returns null for a non-card object or an empty icon name. A failed load is
     * logged and returns null.
     */
    public static ImageIcon getIcon(Object type) {
        final AbstractCardInfo info = type instanceof AbstractCardInfo ? (AbstractCardInfo) type : null;
        if (info != null) {
            String iconName = info.getImageIcon();
            if (StringUtils.isNotEmpty(iconName)) {
                var image = icons.get(iconName);
                if (image == null) {
                        try {
                            image = ImageHelper.getResourceIcon("node_icons/" + iconName);
                            icons.put(iconName, image);
                        } catch (Exception e) {
                            Logg.error("Cannot load icon for node name: " + iconName, e);
                            icons.put(iconName, null);
                        }
                }
                return image;
            }
        }
        return null;
    }

    /**
     * Each section takes a full-width row at the given gridy with a 2-pixel gap below it.
     */
    private static GridBagConstraints getNextSection(int gridy) {
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridy = gridy;
        gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.insets = new Insets(0, 0, 2, 0);
        return gridBagConstraints2;
    }

    /**
     * Scans sections in row order and returns the first card any FunctionNodePanel reports as
     * selected. Other children, such as labels, are skipped.
     */
    public NodeCard getSelectedCard() {
        for (int i = 0; i < centerPanel.getComponentCount(); i++) {
            Component component = centerPanel.getComponent(i);
            if (component instanceof FunctionNodePanel) {
                NodeCard card = ((FunctionNodePanel) component).getSelectedCard();
                if (card != null) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * Returns the last node clicked, or null before any click; rebuilding the list does not reset
     * it.
     */
    public AbstractCardInfo getSelectedItem() {
        return node;
    }

    /**
     * A null type list becomes an empty one, so the panel shows "No matching results" instead of
     * failing.
     */
    public void setSelectedItem(BreezeTogglePanel.ToggleItem<? extends AbstractCardInfo> toolType) {
        this.toggleName = toolType.getName();
        List<? extends AbstractCardInfo> newFunctions = toolType.getTypes();
        this.functions = newFunctions != null ? newFunctions : new ArrayList<>();
        populateCenterPanel(filterString);
    }

    public void addItemListener(ItemListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onClick(AbstractCardInfo node) {
        this.node = node;
        for (ItemListener listener : listeners) {
            // Each event uses a fresh Choice as its source, id 0, the clicked node as item, and
            // stateChange 1, which is ItemEvent.SELECTED. Listeners get the node from getItem().
            listener.itemStateChanged(new ItemEvent(new Choice(), 0, node, 1));
        }
    }

    /**
     * Shows the panel in a standalone frame with the dark theme, using model types from a
     * WorkflowWithoutIO as the items.
     */
    static void main() {
        JFrame frame = new JFrame();
        frame.setTitle("Add new node panel");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        List<AbstractCardInfo> models = ModelListHelper.getModelTypesSorted(new WorkflowWithoutIO());
        BreezeTheme.changeTheme("dark");
        BreezeTogglePanel.ToggleItem<AbstractCardInfo> item = new BreezeTogglePanel.ToggleItem<>("Test", "Test") {
            @Override
            public List<AbstractCardInfo> getTypes() {
                return models;
            }
        };
        BreezeNodePanel panel = new BreezeNodePanel("PythonScript");
        panel.setSelectedItem(item);
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.setSize(1600, 1024);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
