/*
 * Provides a Swing panel that edits one category factor of an entry: its name, how its classes are
 * assigned (manual, by group or by measurement) and its ordered list of classes in a two-column
 * table. Every listener writes straight into the factor held in `variable` and then saves the
 * owning entry, so showEntry must have received a CategoryFactor before any field, button or table
 * editor is used. When classes are removed or reordered, the static helpers walk every group,
 * measurement and nested sample of a Workflow entry and rewrite the class indices stored as sample
 * values, so stored indices keep pointing at the same classes. Extra toolbar buttons, placed
 * through addComponent, run longer jobs inside progress dialogs: creating one property per class,
 * pushing the category into analyses, synchronizing from the study and importing class names from
 * the clipboard. Two nested panels supply the new-class dialog and the message shown after
 * analyses are updated.
 */
package se.telsatia.breeze.frontend.main.record.edit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.sample.SampleValues;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.EntryHolder;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.BreezeTextComponentAncestor;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeColorChooser;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.AbstractEditEntryMainPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList;

public class EditCategoriesPanel extends AbstractViewPanel implements BreezeTextComponentAncestor {

    /**
     * Rebound to the current entry and factor at the end of every showEntry call.
     */
    private final DuplicateValidator duplicateValidator = new DuplicateValidator();
    private final EntryHolder entry;
    /**
     * The factor being edited; it stays null until showEntry receives a CategoryFactor, and all
     * listeners below dereference it.
     */
    private CategoryFactor variable;
    private final BreezeButton addClassButton;
    private final BreezeTablePanel table;
    private final BreezeButton downDescriptionButton;
    private final JPanel rightToolbarPanel;
    private final BreezeInputField nameTextField = new BreezeInputField("Category name", "", "");
    private final BreezeComboBoxInputField<CategoryFactor.CategoryBy> categoryByField = new BreezeComboBoxInputField<>("Input", "", BreezeInputFieldHelper.Format.TwoRows);
    private final BreezeButton removeDescriptionButton;
    private final BreezeButton upDescriptionButton;
    private final BreezeButton createPropertiesButton;
    private final BreezeButton updateModelsButton;
    private final BreezeButton pasteFromClipboardButton;
    private final BreezeButton syncFromRecordButton;

    public EditCategoriesPanel(AbstractEditEntryMainPanel inRecordPanel, EntryHolder entry) {
        super(inRecordPanel);
        this.entry = entry;
        table = new BreezeTablePanel();
        rightToolbarPanel = new JPanel();
        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        nameTextField.setName("categoryName");
        // Each accepted change renames the factor, refreshes its title in the record list and
        // saves the entry at once.
        nameTextField.addChangeListener(event -> {
            String value = nameTextField.getValue();
            variable.setName(value);
            inRecordPanel.refreshListAndUpdateTitleFromEntry(variable);
            entry.save();
        });
        // The name must have at least one character; the duplicate validator added next is also
        // attached to this field.
        nameTextField.setMinlength(1);
        nameTextField.addValidator(duplicateValidator);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 40, 0, 0);
        add(nameTextField, gbc);

        // Manual is listed first and a separator divides it from the two modes that derive classes
        // from the study's groups or measurements.
        categoryByField.addItem(CategoryFactor.CategoryBy.Manual);
        categoryByField.addSeparator();
        categoryByField.addItem(CategoryFactor.CategoryBy.Group);
        categoryByField.addItem(CategoryFactor.CategoryBy.Measurement);
        // Changing the mode stores it and reruns showEntry, which, for Group or Measurement,
        // synchronizes the classes with the study before this listener saves.
        categoryByField.setChangedListener(item -> {
            variable.setCategoryBy(categoryByField.getSelectedItem());
            showEntry(variable, null);
            entry.save();
        });
        // Without the feature flag the combo box still exists and keeps its listener, but it is
        // never laid out.
        if (BreezeFrame.isCategoryByFeature()) {
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.gridx = 0;
            gbc2.gridy = 2;
            gbc2.fill = GridBagConstraints.HORIZONTAL;
            gbc2.insets = new Insets(10, 40, 0, 0);
            add(categoryByField, gbc2);
        }

        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = 0;
        gbc1.gridy = 3;
        gbc1.gridwidth = 2;
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.insets = new Insets(20, 40, 20, 90);
        add(new BreezeSeparator(), gbc1);

        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridx = 0;
        gbc2.gridy = 4;
        gbc2.anchor = GridBagConstraints.NORTHWEST;
        gbc2.insets = new Insets(0, 40, 0, 0);
        add(new BreezeLabel("Category class", false, 14), gbc2);
        // Editor for the Name column: the row's CatClass is taken from column 0 and renamed only
        // when the factor is editable; edits on a non-editable factor are dropped without any
        // message.
        table.getTable().setDefaultEditor(String.class,
                new BreezeTable.BreezeTextCellEditor((rowIndex, value) -> {
                    if (variable.isEditable()) {
                        ((CatClass) table.getTable().getValueAt(rowIndex, 0)).setName(value);
                        table.updateTable();
                        saveEntry(entry);
                    }
                }));
        // Column 0 holds the CatClass object itself, so its colour is drawn and edited by the
        // renderer and editor from SelectMembersPanel; colour edits also go through saveEntry.
        table.getTable().setDefaultRenderer(CatClass.class,
                new SelectMembersPanel.CatClassCellRenderer());
        table.getTable().setDefaultEditor(CatClass.class,
                new SelectMembersPanel.CatClassCellEditor(() -> saveEntry(entry)));
        table.addRowHeader(50);
        table.initTable(new DefaultBreezeTableImpl() {
            @Override
            public Vector createVOVector(Object object) {
                Vector data = new Vector();
                CatClass item = (CatClass) object;
                data.add(item);
                data.add(item.getName());
                return data;
            }

            @Override
            public List<Object> getTableHeader(List list) {
                return Arrays.asList("Color", "Name");
            }

            @Override
            public int[] getColumnWidth() {
                // The Color column gets a width of 15 and the Name column 85.
                return new int[]{15, 85};
            }
        }, null, false);
        table.setRowHeight(30);
        // Several rows can be selected so that Delete can remove many classes in one confirmation.
        table.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        BreezeScrollPane scrollpane = new BreezeScrollPane();
        scrollpane.setLineBorder();
        scrollpane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollpane.setViewportView(table);
        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.gridx = 0;
        gbc3.gridy = 5;
        gbc3.fill = GridBagConstraints.BOTH;
        gbc3.weightx = 1;
        gbc3.weighty = 1;
        gbc3.insets = new Insets(10, 40, 20, 0);
        add(scrollpane, gbc3);

        rightToolbarPanel.setOpaque(false);
        rightToolbarPanel.setLayout(new GridBagLayout());
        // Opens a dialog holding a NewClassPanel; on confirm, a non-empty name is added as a new
        // class with the chosen colour, the table reloads with the new class selected and the
        // entry is saved.
        addClassButton = EntryMainHelper.createButton("addClass", "Add", "material/add", () -> {
            BreezeOptionDialog.showDialog(getFrame(),
                    AbstractBreezeDialog.MessageType.POPUP_OPTION
                            .createConfig()
                            .setColor(getMainPanel().getPageColor())
                            .setTitle("New class")
                            .setText("")
                            .setCustomPanel(new NewClassPanel(variable))
                            .setActionListener(e -> {
                                NewClassPanel customPanel = (NewClassPanel) e.getBreezeCustomPanel();
                                String value = customPanel.getResult();
                                if (value.length() > 0) {
                                    CatClass item = variable.addClass(value, customPanel.getColor());
                                    List<CatClass> items = variable.getClasses();
                                    table.setTableList(items, item);
                                    entry.save();
                                }
                            }));
        });
        addClassButton.setPreferredSize(new Dimension(40, 53));
        GridBagConstraints gbc5 = new GridBagConstraints();
        gbc5.gridx = 0;
        gbc5.gridy = 0;
        gbc5.anchor = GridBagConstraints.NORTHWEST;
        gbc5.insets = new Insets(10, 10, 0, 40);
        rightToolbarPanel.add(addClassButton, gbc5);
        // After confirmation, every selected class except the no-class row is removed, and the
        // values of the removed classes are cleared in the samples.
        removeDescriptionButton = EntryMainHelper.createButton("deleteClass", "Delete", "material/delete", () -> {
            BreezeOptionDialog.showDialog(mainpanel,
                    AbstractBreezeDialog.MessageType.CONFIRM_OPTION
                            .createConfig()
                            .setTitle("Confirm delete")
                            .setText("You are about to delete a class and all assigned values for this class will be cleared\n\n\n\nAre you sure you want to continue?")
                            .setActionListener(e -> {
                                List<CatClass> items = getSelectedClasses(false);
                                if (items.size() > 0) {
                                    // Going backwards means each removal only shifts stored values
                                    // above it. For example, with selected indices 2 and 4 in row
                                    // order, removing 4 clears 4 and moves 5 to 4; removing 2 then
                                    // clears 2 and moves 3 and 4 down to 2 and 3.
                                    for (int i = items.size() - 1; i >= 0; i--) {
                                        CatClass item = items.get(i);
                                        if (!item.isNoClass()) {
                                            // The index is read before the class leaves the list
                                            // and is then passed on for the sample rewrite.
                                            int removedIdx = item.getValueIdx();
                                            variable.getClasses().remove(item);
                                            EditCategoriesPanel.updateAfterRemove(variable, entry, removedIdx);
                                            table.updateTable();
                                        }
                                    }
                                    // The entry is saved once, after all removals; each
                                    // measurement was already saved inside updateAfterRemove.
                                    entry.save();
                                }
                            }));
        });
        GridBagConstraints gbc8 = new GridBagConstraints();
        gbc8.gridx = 0;
        gbc8.gridy = 1;
        gbc8.anchor = GridBagConstraints.NORTHWEST;
        gbc8.insets = new Insets(10, 10, 0, 40);
        rightToolbarPanel.add(removeDescriptionButton, gbc8);
        // Moves only the lead selected row. Row 0 cannot go up, and nothing moves if either of the
        // two rows is the no-class row.
        upDescriptionButton = EntryMainHelper.createButton("upClass", "Up", "material/arrow_upward", () -> {
            int from = table.getTable().getSelectedRow();
            if (from > 0) {
                if (EditCategoriesPanel.updateAfterSwap(variable, entry,
                        swapIndex(from, from - 1, index -> {
                            CatClass c = variable.getClasses().get(index);
                            return !c.isNoClass();
                        }))) {
                    table.updateTable();
                }
            }
        });
        GridBagConstraints gbc6 = new GridBagConstraints();
        gbc6.gridx = 0;
        gbc6.gridy = 2;
        gbc6.anchor = GridBagConstraints.SOUTHWEST;
        gbc6.weighty = 1;
        gbc6.insets = new Insets(10, 10, 0, 40);
        rightToolbarPanel.add(upDescriptionButton, gbc6);

        downDescriptionButton = EntryMainHelper.createButton("downClass", "Down", "material/arrow_downward", () -> {
            int from = table.getTable().getSelectedRow();
            // A selected row of -1 (no selection) and the last row are both rejected, so from + 1
            // always stays inside the table.
            if (from >= 0 && from < table.getTable().getRowCount() - 1) {
                if (EditCategoriesPanel.updateAfterSwap(variable, entry,
                        swapIndex(from, from + 1, index -> {
                            CatClass c = variable.getClasses().get(index);
                            return !c.isNoClass();
                        }))) {
                    table.updateTable();
                }
            }
        });
        GridBagConstraints gbc7 = new GridBagConstraints();
        gbc7.gridx = 0;
        gbc7.gridy = 3;
        gbc7.anchor = GridBagConstraints.SOUTHWEST;
        gbc7.insets = new Insets(10, 5, 0, 40);
        rightToolbarPanel.add(downDescriptionButton, gbc7);

        GridBagConstraints gbc4 = new GridBagConstraints();
        gbc4.gridx = 1;
        gbc4.gridy = 5;
        gbc4.fill = GridBagConstraints.BOTH;
        gbc4.anchor = GridBagConstraints.NORTHWEST;
        gbc4.insets = new Insets(0, 0, 30, 0);
        add(rightToolbarPanel, gbc4);
        // For each real class, adds a PropertyFactor named after that class. In a Workflow, it
        // also fills that property with 100 or 0 in every sample according to the sample's
        // category value.
        createPropertiesButton = EntryMainHelper.createButton("Dummy properties for each class", "material/add", () -> {
            BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                @Override
                public void runAction() throws Exception {
                    setInfoText("Creating properties");
                    PropertyFactor createdProperty = null;
                    for (CatClass item : variable.getClasses()) {
                        if (item.isNoClass()) {
                            continue;
                        }
                        int classIdx = item.getValueIdx();
                        PropertyFactor property = new PropertyFactor(item.getName());
                        entry.getPropertyFactors().add(property);

                        // Example for the class with index 2: a sample whose category value is 2
                        // gets 100, one with 3 gets 0, and one with no value, or a value of zero
                        // or less, has the property removed.
                        if (entry instanceof Workflow) {
                            for (Measurement measurement : ((Workflow) entry).getAllMeasurements()) {
                                // 100 for samples in this class, 0 for samples in another class
                                measurement.getRootSample().forEverySample(sample -> {
                                    Float value = sample.getSampleValues().getValue(variable);
                                    if (value != null && value.intValue() > 0) {
                                        sample.getSampleValues().setValue(property, (value.intValue() == classIdx) ? 100f : 0f);
                                    } else {
                                        sample.getSampleValues().removeValue(property);
                                    }
                                });
                                // This runs inside the loop over classes, so each measurement is
                                // saved once for every class processed.
                                measurement.save();
                            }
                        }

                        // Used only as a flag: the entry is saved and the property list refreshed
                        // only when at least one property was created.
                        createdProperty = property;
                    }

                    if (createdProperty != null) {
                        entry.save();
                        inRecordPanel.getList(EditBreezeList.BreezeListType.Property)
                                .updateList(entry.getPropertyFactors().getList());
                    }
                }
            }, "Progress");
        });
        // Searches every analysis in the master cache for category factors with the same original
        // uid as this one, syncs them from this factor, saves them and collects their names one
        // per line.
        updateModelsButton = EntryMainHelper.createButton("Update category in models", "material/upgrade", () -> {
            BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                @Override
                public void runAction() throws Exception {
                    setInfoText("Updating category in models");
                    StringBuilder modelNames = new StringBuilder();
                    for (BasicAnalyse analyse : BreezeMasterCache.getInstance().getAnalyseList()) {
                        for (CategoryFactor categoryFactor : analyse.getCategoryFactors()) {
                            if (categoryFactor.getOrigUid().equals(variable.getOrigUid())) {
                                categoryFactor.syncModelFactor(variable);
                                modelNames.append(analyse.getName() + "\n");
                                ((Analyse) analyse).save();
                            }
                        }
                    }
                    // The message is shown even when no analysis matched; its apply-changes
                    // checkbox is then hidden.
                    ModelsUpdatedPanel.showMessageAndApplyChanges(getMainPanel(), Workflow.getWorkflow(entry), "Category", modelNames);
                }
            }, "Progress");
        });
        updateModelsButton.setName("updateModels");
        // Looks up the study by the workflow's study id, then looks up a category there by the
        // text currently in the name field; if both are found, this factor is synced from it,
        // shown again and the workflow saved. Otherwise nothing happens and no message is shown.
        syncFromRecordButton = EntryMainHelper.createButton("Synchronize with Project category", "material/sync", () -> {
            BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                @Override
                public void runAction() throws Exception {
                    setInfoText("Synchronized with Record category");
                    // The cast holds because addComponent adds this button only for Workflow
                    // entries.
                    Workflow work = (Workflow) entry;
                    String refId = work.getStudyId();
                    Workflow studyWork = BreezeMasterCache.getInstance().getStudyList().byId(refId);
                    if (studyWork != null) {
                        CategoryFactor refModel = studyWork.getCategoryFactors().getByName(nameTextField.getValue());
                        if (refModel != null) {
                            variable.syncModelFactor(refModel, false);
                            showEntry(variable, null);
                            work.save();
                        }
                    }
                }
            }, "Progress");
        });
        syncFromRecordButton.setName("synchronizeCategory");
        // Splits the clipboard text on newlines and previews at most five lines. For example, 7
        // lines show the count 7, the first five names, then "...". On confirm, every line becomes
        // a new class at the end of the list.
        pasteFromClipboardButton = EntryMainHelper.createButton("Import from clipboard", "material/content_paste_go", () -> {
            String[] lines = getClipboardLines();
            StringBuilder text = new StringBuilder();
            text.append("Confirm import of ");
            text.append(lines.length);
            text.append(" classes from clipboard:\n\n");
            for (int i = 0; i < Math.min(lines.length, 5); i++) {
                text.append(lines[i]);
                text.append("\n");
            }
            if (lines.length > 5) {
                text.append("...");
            }
            BreezeOptionDialog.showDialog(getMainPanel(),
                AbstractBreezeDialog.MessageType.CONFIRM_OPTION
                    .createConfig()
                    .setTitle("Import from clipboard")
                    .setText(text.toString())
                    .setActionListener(x -> {
                        BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                            @Override
                            public void runAction() throws Exception {
                                setInfoText("Importing classes from clipboard");
                                for (String name : lines) {
                                    CatClass item = new CatClass(name, variable);
                                    // Each new class gets a generated colour based on the factor's
                                    // current getMaxSize(), which is read again for every line.
                                    item.setColor(RtPerfectSpread.generateColor(variable.getMaxSize()));
                                    variable.getClasses().add(item);
                                }
                                // New classes are appended after the existing ones, so no stored
                                // sample index has to change.
                                table.updateTable();
                                entry.save();
                            }
                        }, "Progress");
                    })
            );
        });
        pasteFromClipboardButton.setName("importClipboard");
    }

    /**
     * Used by the table cell editors: cached data sets for the entry and its children are cleared
     * before saving, unlike the other edits, which call entry.save directly.
     */
    private void saveEntry(EntryHolder entry) {
        DataSetCache.clearRecursive(entry);
        entry.save();
    }

    /**
     * Reads the clipboard as plain text. Any failure, such as no text content, is rethrown
     * unchecked, so the import action stops before its confirmation dialog.
     */
    private String[] getClipboardLines() {
        try {
            String data = (String)Toolkit.getDefaultToolkit()
            .getSystemClipboard().getContents(this).getTransferData(DataFlavor.stringFlavor);
            return data.split("\n");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Adds extra buttons only for Workflow entries: a Project page gets the property and analysis
     * buttons, a Workflow page gets the sync button, and every page type gets the clipboard
     * import.
     */
    @Override
    public void addComponent(BreezeMainPanel breezeMainPanel) {
        BreezeType pageType = breezeMainPanel.getPageType();
        if (entry instanceof Workflow) {
            if (pageType.equals(BreezeType.Project)) {
                breezeMainPanel.addRightButton(createPropertiesButton);
                breezeMainPanel.addRightButton(updateModelsButton);
            } else if (pageType.equals(BreezeType.Workflow)) {
                breezeMainPanel.addRightButton(syncFromRecordButton);
            }
            breezeMainPanel.addRightButton(pasteFromClipboardButton);
        }
    }

    @Override
    public String getType() {
        return "Categories";
    }

    @Override
    public void showEntry(Object item, Object parentItem) {
        if (item instanceof CategoryFactor) {

            CategoryFactor factor = (CategoryFactor) item;
            variable = factor;
            nameTextField.setText(factor.getName());
            if (entry instanceof Workflow) {
                Workflow study = (Workflow) entry;
                // Set without listeners, so the stored mode does not trigger the combo listener,
                // which would itself call showEntry and save again.
                categoryByField.setSelectedItemWithoutListeners(variable.getCategoryBy());
                // In Group mode the classes follow the study's groups and in Measurement mode all
                // of its measurements; the study is saved only when synchronizeEntries reports a
                // change.
                if (variable.getCategoryBy().equals(CategoryFactor.CategoryBy.Group)) {
                    if (variable.synchronizeEntries(study.getChildList())) {
                        study.save();
                    }
                } else if (variable.getCategoryBy().equals(CategoryFactor.CategoryBy.Measurement)) {
                    if (variable.synchronizeEntries(study.getAllMeasurements())) {
                        study.save();
                    }
                }
            } else {
                // Non-Workflow entries have no groups or measurements to derive classes from, so
                // the mode field is hidden.
                categoryByField.setVisible(false);
            }

            setEditable(variable);

            List<CatClass> items1 = factor.getClasses();
            // The first class is selected, or no row is selected when the factor has no classes.
            table.setTableList(items1, items1.size() > 0 ? items1.get(0) : null);
            nameTextField.requestFocusAndSelectAll();

            duplicateValidator.setElement(entry, variable);
        }
    }

    /**
     * Swaps the two classes only if the callback accepts both positions and returns their pair. It
     * returns null otherwise, which updateAfterSwap treats as nothing to do. Example: from 1 to 0,
     * with row 0 as the no-class row, returns null.
     */
    private ListHelper.SwapIndex swapIndex(int from, int to, ListHelper.SwapIndexCallback callback) {
        ListHelper.SwapIndex index = null;
        if (callback.canSwap(from) && callback.canSwap(to)) {
            variable.swap(from, to);
            index = new ListHelper.SwapIndex(from, to);
        }
        return index;
    }

    /**
     * Swaps the stored sample values of the two swapped indices in every measurement of a Workflow
     * entry. Returns true whenever a swap happened, and then saves the entry. A measurement is
     * saved only if one of its samples changed.
     */
    public static boolean updateAfterSwap(CategoryFactor variable, EntryHolder entry, ListHelper.SwapIndex index) {
        boolean changed = false;
        if (index != null) {
            if (entry instanceof Workflow) {
                Workflow study = (Workflow) entry;
                // Only measurements directly under the study's groups are visited, and each one's
                // whole sample tree is handled by the recursive helper.
                for (Group level : study.getChildList()) {
                    for (Measurement specimen : level.getChildList()) {
                        if (EditCategoriesPanel.updateSamplesAfterSwap(variable, index, specimen.getChildList())) {
                            specimen.save();
                        }
                    }
                }
            }
            // Saved even for non-Workflow entries, because swapIndex has already reordered the
            // factor's class list.
            entry.save();
            changed = true;
        }
        return changed;
    }

    /**
     * Keeps the order returned by the table and drops the no-class row unless includeNoClass is
     * true.
     */
    private List<CatClass> getSelectedClasses(boolean includeNoClass) {
        List<CatClass> items = table.getSelectedValues();
        List<CatClass> rows = new ArrayList<>();
        for (CatClass item : items) {
            if (!includeNoClass && item.isNoClass()) {
                continue;
            }
            rows.add(item);
        }
        return rows;
    }

    /**
     * A null or non-editable factor hides Add and Delete and disables clipboard import; Up and
     * Down stay usable, and so does the table colour editor.
     */
    private void setEditable(CategoryFactor model) {
        boolean editable = model != null && model.isEditable();
        addClassButton.setVisible(editable);
        removeDescriptionButton.setVisible(editable);
        pasteFromClipboardButton.setEnabled(editable);
    }

    public CategoryFactor getVariable() {
        return variable;
    }

    /**
     * Dialog body listing the updated analyses, with a checkbox that starts checked and decides
     * whether changes are applied to all measurements.
     */
    public static class ModelsUpdatedPanel extends AbstractBreezeCustomPanel {

        private final BreezeCheckBox applyChangesCheckBox = new BreezeCheckBox("Apply Changes to all measurements?", true);

        public ModelsUpdatedPanel(String name, StringBuilder models) {
            setOpaque(false);
            setLayout(new GridBagLayout());

            BreezeTextArea line = new BreezeTextArea(name + " in models and workflow has been successfully updated\n\nAssociated models:\n\n" + models.toString(), true);
            line.setRows(4);
            line.setEditable(false);
            line.setBorder(BorderFactory.createEmptyBorder());

            GridBagConstraints gbc2 = GridBagHelper.create(0, new Insets(20, 10, 0, 10));
            gbc2.fill = GridBagConstraints.BOTH;
            gbc2.weightx = 1;
            gbc2.weighty = 1;
            add(line, gbc2);

            // With an empty model list the checkbox is hidden, so isVisibleAndSelected is false
            // and no changes are applied.
            applyChangesCheckBox.setVisible(models.length() > 0);
            add(applyChangesCheckBox, GridBagHelper.create(3, new Insets(20, 10, 10, 0)));

            setPreferredSize(new Dimension(600, 500));

            line.setTextBackground(BreezeTheme.getInstance().getDialogBackground());
        }

        /**
         * Shows the message; when its action fires and the checkbox is both visible and checked,
         * ApplyChanges runs over every measurement of the study.
         */
        public static void showMessageAndApplyChanges(BreezeMainPanel breezeMainPanel, Workflow study, String name, StringBuilder models) {
            BreezeOptionDialog.showDialog(breezeMainPanel.getFrame(),
                    AbstractBreezeDialog.MessageType.INFORMATION_OPTION
                            .createConfig()
                            .setColor(breezeMainPanel.getPageColor())
                            .setTitle("Models updated")
                            .setText("")
                            .setCustomPanel(new ModelsUpdatedPanel(name, models))
                            .setActionListener(e -> {
                                if (((ModelsUpdatedPanel) e.getBreezeCustomPanel())
                                        .applyChangesCheckBox.isVisibleAndSelected()) {
                                    ApplyChanges.applyChanges(breezeMainPanel.getFrame(), study.getAllMeasurements());
                                }
                            }));
        }

        @Override
        public boolean usePreferredSize() {
            return true;
        }

        @Override
        public Object getResult() {
            // Returns no value; the action listener reads the checkbox directly from the panel
            // instead.
            return null;
        }

    }

    /**
     * Walks the same group, measurement and sample tree as updateAfterSwap and saves each
     * measurement whose samples changed, but leaves saving the entry to the caller.
     */
    public static void updateAfterRemove(CategoryFactor variable, EntryHolder entry, int removedIdx) {
        if (entry instanceof Workflow) {
            Workflow study = (Workflow) entry;
            for (Group level : study.getChildList()) {
                for (Measurement specimen : level.getChildList()) {
                    if (EditCategoriesPanel.updateSamplesAfterRemove(variable, removedIdx, specimen.getChildList())) {
                        specimen.save();
                    }
                }
            }
        }
    }

    // Clears values of the removed class and shifts higher class indices down by one
    private static boolean updateSamplesAfterRemove(CategoryFactor variable, int removedIdx, List<BasicSample> samples) {
        boolean changed = false;
        for (BasicSample sample : samples) {
            SampleValues value = sample.getSampleValues();
            Float val = value.getValue(variable);
            // Example with removedIdx 2: a value of 2 is removed, 3 becomes 2, 5 becomes 4, and 1
            // is untouched.
            if (val != null && val.intValue() >= removedIdx) {
                if (val.intValue() == removedIdx) {
                    value.removeValue(variable);
                } else {
                    value.setValue(variable, val.intValue() - 1);
                }
                changed = true;
            }
            // Child samples are handled recursively, so a change at any depth marks the whole
            // measurement for saving.
            if (updateSamplesAfterRemove(variable, removedIdx, sample.getChildList())) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Exchanges the two swapped indices in every sample at any depth. Example: with from 3 and to
     * 2, values of 3 become 2 and values of 2 become 3.
     */
    private static boolean updateSamplesAfterSwap(CategoryFactor variable, ListHelper.SwapIndex index, List<BasicSample> samples) {
        boolean changed = false;
        for (BasicSample sample : samples) {
            SampleValues value = sample.getSampleValues();
            Float val = value.getValue(variable);
            if (val != null) {
                // The value is read once before the branch, so a sample is rewritten at most once
                // and is never swapped back.
                if (val.intValue() == index.from) {
                    value.setValue(variable, index.to);
                    changed = true;
                } else if (val.intValue() == index.to) {
                    value.setValue(variable, index.from);
                    changed = true;
                }
            }
            if (EditCategoriesPanel.updateSamplesAfterSwap(variable, index, sample.getChildList())) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * New-class dialog body: a name field and a colour chooser preset to a generated colour, with
     * the secondary button relabelled Add.
     */
    public static class NewClassPanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel {

        private final BreezeInputField nameInputField = new BreezeInputField("Enter name:", "", "");
        private final BreezeColorChooser colorChooser = new BreezeColorChooser(true);

        public NewClassPanel(CategoryFactor inVariable) {
            add(nameInputField, GridBagHelper.create(getComponentCount(), new Insets(48, 24, 0, 24)));
            nameInputField.getTextField().setName("input");
            // The preset colour is generated from the factor's current getMaxSize(), the same way
            // clipboard import colours new classes.
            colorChooser.setSelectedItem(RtPerfectSpread.generateColor(inVariable.getMaxSize()));
            colorChooser.setMinimumSize(new Dimension(120, 30));
            colorChooser.setPreferredSize(new Dimension(120, 30));
            add(colorChooser, GridBagHelper.createLeft(getComponentCount(), new Insets(12, 24, 0, 24)));
            addEndBlock();
        }

        @Override
        public void customButton(BreezeButton primaryButton, BreezeButton secondaryButton, BreezeButton cancelButton) {
            secondaryButton.setText("Add");
        }

        @Override
        public void onShow() {
            // Deferred with invokeLater so the focus request runs after the dialog is on screen.
            SwingUtilities.invokeLater(nameInputField::requestFocusAndSelectAll);
        }

        @Override
        public String getResult() {
            // Returns the raw text; the Add handler ignores an empty result.
            return nameInputField.getValue();
        }

        public Color getColor() {
            return colorChooser.getSelectedColor();
        }
    }

}
