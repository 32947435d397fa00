/*
 * Shows one kind of editable list (identifiers, factors, limits, record groups and so on) as a
 * collapsible Swing panel. A header row holds a toggle button, a name label, an item count and an
 * add button, with the tree below it. setList supplies the EditEntryInterface that every edit,
 * save and selection report goes through, so it is expected before the user adds items or selects
 * rows. Adding, removing and moving items change the tree and then save either the workflow
 * reached from the root entry or the root entry itself. BreezeListType decides the labels,
 * component names, renderer width and whether the tree is re-expanded after changes.
 */
package se.telsatia.breeze.frontend.main.record.edit.common;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreeModel;

import lombok.Getter;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.ArrayTreeModel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;

public class EditBreezeList extends JPanel {

  /**
   * Set only by setList; supplies the root entry, the owning frame for the progress dialog and the
   * receiver of selection changes.
   */
  private EditEntryInterface editList;
  @Getter
  private final BreezeListType type;
  /**
   * Read by setCollapsed, so expanding the tree shows the add button only while the list is
   * editable.
   */
  private boolean editable = true;
  private final BreezeButton addButton;
  private final BreezeButton expandButton;
  @Getter
  private final BreezeTree breezeTree = new BreezeTree();
  private final JLabel nameLabel = new BreezeLabel("", true, 14);
  private final JLabel numberLabel = new BreezeLabel("", false, 14);
  /**
   * Passes the tree's current visibility to setCollapsed, so a click collapses a visible tree and
   * expands a hidden one. It is a field so setToggleEnabled can detach and reattach the same
   * instance.
   */
  public MouseListener mouseClicked = new MouseAdapter() {
    @Override
    public void mouseClicked(MouseEvent e) {
      super.mouseClicked(e);
      setCollapsed(breezeTree.isVisible());
    }
  };

  /**
   * Uses the configured entry width as the base for the cell renderer width.
   */
  public EditBreezeList(final BreezeListType type) {
    this(type, BreezeProperties.getInstance().getEntryWidth());
  }

  /**
   * Grid layout: row 0 has the toggle in column 0, the name in column 1, and the count and add
   * button sharing column 2. Row 1 holds the tree spanning columns 1 and 2 and taking all spare
   * space.
   */
  public EditBreezeList(final BreezeListType type, int width) {
    this.type = type;
    setLayout(new GridBagLayout());
    setOpaque(false);

    // Region: Group Header
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 6, 0, 0);
    nameLabel.addMouseListener(mouseClicked);
    nameLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    add(nameLabel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    // The weight lets column 2 absorb extra width, which pushes the add button, anchored
    // north-east in the same cell, to the right edge.
    gridBagConstraints.weightx = 1;
    gridBagConstraints.insets = new Insets(0, 6, 0, 0);
    add(numberLabel, gridBagConstraints);

    addButton = EntryMainHelper.createButton("", "add2", this::addItemToTree);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints.insets = new Insets(0, 0, 0, 5);
    add(addButton, gridBagConstraints);


    // Any selection change is reported to editList and refreshes the count label.
    breezeTree.addTreeSelectionListener(event -> updateSelected());

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(0, 6, 0, 0);
    add(breezeTree, gridBagConstraints);

    expandButton = EntryMainHelper.createButton("", "arrowdown", () -> setCollapsed(breezeTree.isVisible()));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(2, 0, 0, 0);
    add(expandButton, gridBagConstraints);

    // Renderer width is the base width scaled by the type, truncated to int: width 400 gives 340,
    // or 240 for AnalyseTree.
    breezeTree.setCellRenderer(
        new LabelEntry((int) (width * type.getWidthFactor()), 14));
    breezeTree.setSelectionBackground(new Color(102, 102, 102));
    breezeTree.addScroll();
    final BreezeTheme theme = BreezeTheme.getInstance();
    breezeTree.setBackground(theme.getPanelBackground());
    nameLabel.setForeground(theme.getLabelForegroundDifuse());
    numberLabel.setForeground(theme.getLabelForegroundDifuse());
  }

  public void clearSelection() {
    breezeTree.clearSelection();
  }

  /**
   * Only the two known model classes are counted; any other model reports 0.
   */
  public int getItemCount() {
    TreeModel model = getModel();
    if (model instanceof ArrayListModel) {
      return ((ArrayListModel) model).getSize();
    } else if (model instanceof ArrayTreeModel<?>) {
      return ((ArrayTreeModel<?>) model).getList().size();
    }
    return 0;
  }

  public TreeModel getModel() {
    return breezeTree.getModel();
  }

  public Object getSelectedValue() {
    return breezeTree.getSelectedValue();
  }

  public Object[] getSelectedValues() {
    return breezeTree.getSelectedValues();
  }

  /**
   * After moving, types with the expand flag get their tree fully expanded again, then the change
   * is saved.
   */
  public void moveDownSelected() {
    breezeTree.moveSelected(true);
    if (type.isExpand()) {
      breezeTree.expandAll();
    }
    saveEntryOrWorkflow();
  }

  public void moveUpSelected() {
    breezeTree.moveSelected(false);
    if (type.isExpand()) {
      breezeTree.expandAll();
    }
    saveEntryOrWorkflow();
  }

  /**
   * Each selected item leaves the tree. When a workflow is reachable, factors and identifiers are
   * also cleared from that workflow's samples before a single save at the end.
   */
  public void removeSelected() {
    Workflow workflow = getWorkflow();
    for (Object obj : breezeTree.getSelectedValues()) {
      breezeTree.removeItem(obj);
      if (workflow != null) {
        if (obj instanceof Factor<?>) {
          WorkflowMainPanel.removeFactorFromSamples(workflow, (Factor<?>) obj);
        } else if (obj instanceof Identifier) {
          workflow.getIdentifiers()
              .removeIdentifierFromSamples(workflow, (Identifier) obj);
        }
      }
    }
    saveEntryOrWorkflow();
  }

  /**
   * The listener is always removed first, so repeated calls with true never attach it twice.
   */
  public void setToggleEnabled(boolean enable) {
    expandButton.setEnabled(enable);
    nameLabel.removeMouseListener(mouseClicked);
    if (enable) {
      nameLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      nameLabel.addMouseListener(mouseClicked);
    } else {
      nameLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  /**
   * Each constant carries a display name, a description used in the add tooltip, and whether its
   * tree is kept fully expanded.
   */
  public enum BreezeListType {
    Identifier("Identifiers", "Sample name or number", false),
    Property("Properties", "Quantification variable", false),
    Category("Categories", "Classification variable", false),
    Settings("Settings", true),
    AnalyseTree("Analyse Tree", "Segmentation or Descriptor", true),
    Descriptor("Descriptors", true),
    Limit("Limits", false),
    RecordGroups("Record Groups", false),
    ExternalTestGroups("External Record Test Groups", false);

    @Getter
    private final String name;
    @Getter
    private final boolean expand;
    @Getter
    private final String description;

    BreezeListType(final String name, final boolean expand) {
      this(name, null, expand);
    }

    BreezeListType(final String name, final String description,
        final boolean expand) {
      this.name = name;
      // Without a description the constant's own name is used, e.g. Settings gets "Settings".
      this.description = description != null ? description : toString();
      this.expand = expand;
    }

    /**
     * Prefixes the constant name, e.g. Property with "add" gives "addProperty"; setList uses this
     * to name components.
     */
    public String getName(String type) {
      return type + this;
    }

    public String getNameWithDescription() {
      // Uses the constant name rather than the display name field: Property gives "Property
      // (Quantification variable)".
      return name() + " (" + description + ")";
    }

    public double getWidthFactor() {
      if (this.equals(AnalyseTree)) {
        return 0.6;
      } else {
        return 0.85;
      }
    }
  }

  /**
   * Collapsing hides both the tree and the add button. Expanding shows the tree, and shows the add
   * button only when the list is editable.
   */
  public void setCollapsed(boolean collapse) {
    if (collapse) {
      breezeTree.setVisible(false);
      expandButton.setIcon(ImageHelper.getResourceIcon("explore/expand_less"));
      addButton.setVisible(false);
    } else {
      breezeTree.setVisible(true);
      expandButton.setIcon(ImageHelper.getResourceIcon("explore/expand_more"));
      addButton.setVisible(editable);
    }
  }

  public void setRootVisible(boolean rootVisible) {
    breezeTree.setRootVisible(rootVisible);
  }

  /**
   * Expanded state is simply the tree's visibility, the same value the toggle handlers pass to
   * setCollapsed.
   */
  public boolean isExpanded() {
    return breezeTree.isVisible();
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
    addButton.setVisible(editable);
  }

  /**
   * Loads the model and sets the tooltip and component names from the type; the names use the
   * prefixes "add", "tree" and "toogle" as written.
   */
  public void setList(EditEntryInterface editList, List list) {
    this.editList = editList;
    setModel(list);

    addButton.setToolTipText("Add " + type.getDescription());
    addButton.setName(type.getName("add"));
    breezeTree.setName(type.getName("tree"));
    expandButton.setName(type.getName("toogle"));
  }

  /**
   * Remembers the selection before the model is replaced and reselects it if the new list contains
   * an equal element. Returns whether the selection was restored.
   */
  public boolean updateList(List list) {
    Object lastSelectedValue = getSelectedValue();
    setModel(list);
    if (list.contains(lastSelectedValue)) {
      setSelectedValue(lastSelectedValue);
      return true;
    }
    return false;
  }

  /**
   * Every model change also refreshes the count label, e.g. three items show "(3)".
   */
  private void setModel(List list) {
    breezeTree.setModel(list);
    if (type.isExpand()) {
      breezeTree.expandAll();
    }
    numberLabel.setText("(" + getItemCount() + ")");
  }

  /**
   * Selects nothing and returns false when the tree is collapsed or empty.
   */
  public boolean selectFirstItem() {
    if (isExpanded() && getItemCount() > 0) {
      setSelectedIndex(0);
      return true;
    }
    return false;
  }

  public void setSelectedIndex(int index) {
    breezeTree.setSelectedIndex(index);
  }

  public void setText(String text) {
    nameLabel.setText(text);
  }

  /**
   * Runs inside a progress dialog owned by editList's frame. The workflow is the root entry
   * itself, or the parent of a Group root. Identifier, Property, Category, AnalyseTree and Limit
   * need that workflow. Record and test groups expect the root entry to be an Analyse.
   */
  private void addItemToTree() {
    breezeTree.requestFocus();
    BreezeProgressDialog.startProgress(editList.getFrame(),
        new ProgressAction() {
          @Override
          public void runAction() throws Exception {
            setInfoText("Creating " + type);
            Entry entry = editList.getRootEntry();
            Group group = null;
            Workflow workflow = null;
            if (entry instanceof Group) {
              group = (Group) entry;
              workflow = group.getParent();
            } else if (entry instanceof Workflow) {
              workflow = (Workflow) entry;
            }
            switch (type) {
              case Identifier:
                // getUniqueName derives a fresh name from the base word and the names already in
                // the workflow's list, so repeated adds do not collide.
                Identifier id = new Identifier(EntryMainHelper
                    .getUniqueName("Name", workflow.getIdentifiers().getList()));
                ListHelper.addItem(breezeTree, id);
                break;
              case Property:
                PropertyFactor variable =
                    new PropertyFactor(EntryMainHelper.getUniqueName("Property",
                        workflow.getPropertyFactors().getList()));
                ListHelper.addItem(breezeTree, variable);
                break;
              case Category:
                CategoryFactor category =
                    CategoryFactor.withNoClass(EntryMainHelper.getUniqueName("Category",
                        workflow.getCategoryFactors().getList()));
                ListHelper.addItem(breezeTree, category);
                break;
              case AnalyseTree:
                SegmentationNode segmentationNode = SegmentationNode
                    .createDefault();
                // The new segmentation node is attached to the workflow root before it enters the
                // tree.
                segmentationNode.setParent(workflow.getRoot());
                ListHelper.addItem(breezeTree, segmentationNode);
                break;
              case Limit:
                VisualisationNode visualisationNode =
                    workflow.getVisualisationNode();
                LimitConfiguration limitNode =
                    visualisationNode.createLimitFromModel(
                        getProgressManager(),
                        EntryMainHelper.getUniqueName("Limit", visualisationNode.getLimitList()));
                ListHelper.addItem(breezeTree, limitNode);
                break;
              case RecordGroups:
                // The boolean separates ordinary record groups (false) from external test groups
                // (true).
                ListHelper.addItem(breezeTree, new AnalyseSpectralGroup((Analyse) entry, false));
                break;
              case ExternalTestGroups:
                ListHelper.addItem(breezeTree, new AnalyseSpectralGroup((Analyse) entry, true));
                break;
              // Settings and Descriptor add nothing here, yet the tree is still expanded and saved
              // below.
              default:
                break;
            }
            // Unlike the other edits, this expands the tree regardless of the type's expand flag.
            breezeTree.expandAll();
            saveEntryOrWorkflow();
          }
        }, "Progress");
  }

  /**
   * Forwards this list's type with the current selection, which may be null when nothing is
   * selected.
   */
  public void updateSelected() {
    editList.setSelectedTypeAndValue(type, getSelectedValue());
    numberLabel.setText("(" + getItemCount() + ")");
  }

  public void setSelectedValue(Object entry) {
    breezeTree.setSelectedValue(entry);
    if (type.isExpand()) {
      breezeTree.expandAll();
    }
  }

  public void setSelectedValues(Object[] entries) {
    breezeTree.setSelectedValues(entries);

  }

  /**
   * A reachable workflow is saved in place of the root entry. For a Group root this saves its
   * parent workflow, not the group.
   */
  private void saveEntryOrWorkflow() {
    Workflow workflow = getWorkflow();
    if (workflow != null) {
      workflow.save();
    } else {
      editList.getRootEntry().save();
    }
  }

  /**
   * Returns null when the root entry is neither a Workflow nor a Group, and callers then fall back
   * to the root entry.
   */
  private Workflow getWorkflow() {
    Entry entry = editList.getRootEntry();
    if (entry instanceof Workflow) {
      return (Workflow) entry;
    } else if (entry instanceof Group) {
      return ((Group) entry).getParent();
    }
    return null;
  }

}
