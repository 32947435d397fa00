/*
 * Shows one USGS group parameter's category classes in a dialog panel: a name field, a two-column
 * table of the group's classes, a right-hand toolbar for adding, deleting and reordering them, and
 * a Reset button. All edits go straight to the CategoryFactor held in micaGroup, which the table
 * displays and getVariable hands back. Reset replaces that field with whatever group the parameter
 * holds after its reset, so later listeners, which read the field rather than a captured copy, act
 * on the new group. The constructor finishes by hiding the add, delete, up and down buttons, and
 * the name field starts disabled.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsDescriptor;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeColorChooser;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.frontend.main.record.edit.DuplicateValidator;
import se.telsatia.breeze.frontend.main.record.edit.EditCategoriesPanel;

public class EditUsgsGroupCustomPanel extends AbstractBreezeCustomPanel {
  /**
   * Added to the name field's validators together with a minimum length of one character.
   */
  private final DuplicateValidator duplicateValidator = new DuplicateValidator();
  private final BreezeButton addClassButton;
  private final BreezeTablePanel table;
  private final BreezeButton downDescriptionButton;
  private final JPanel rightToolbarPanel;
  private final BreezeInputField nameTextField = new BreezeInputField("Group name", "", "", BreezeInputFieldHelper.Format.OneRow);
  private final BreezeButton removeDescriptionButton;
  private final BreezeButton upDescriptionButton;
  /**
   * Not final because the Reset action swaps in the parameter's group after reset; every lambda
   * below reads this field when it runs.
   */
  private CategoryFactor micaGroup;

  public EditUsgsGroupCustomPanel(BreezeFrame frame, UsgsDescriptor.UsgsGroupParameter parameter) {
    micaGroup = parameter.getGroup();
    boolean editable = false;
    table = new BreezeTablePanel();
    rightToolbarPanel = new JPanel();

    setBackground(BreezeTheme.getInstance().getDialogBackground());
    setLayout(new GridBagLayout());

    nameTextField.setValue(parameter.getValueObj().toString());
    // Each change to the field is written at once into the group's name; there is no separate
    // apply step.
    nameTextField.addChangeListener(e -> micaGroup.setName(nameTextField.getValue()));
    nameTextField.setMinlength(1);
    nameTextField.setEnabled(false);
    nameTextField.addValidator(duplicateValidator);
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(10, 20, 0, 0);
    add(nameTextField, gridBagConstraints);

    // The same CatClass objects are later read back as table rows, so these register the shared
    // renderer and editor for cells whose value is a CatClass.
    table.getTable().setDefaultRenderer(CatClass.class, new SelectMembersPanel.CatClassCellRenderer());
    table.getTable().setDefaultEditor(CatClass.class, new SelectMembersPanel.CatClassCellEditor(() -> {
    }));
    table.addRowHeader(50);
    table.initTable(new DefaultBreezeTableImpl() {
      @Override
      public Vector createVOVector(Object vo) {
        // The row's first cell holds the CatClass object itself, not just its color, which lets
        // the CatClass renderer draw it and lets updateClassName read it back from column 0.
        Vector vector = new Vector();
        CatClass cc = (CatClass) vo;
        vector.add(cc);
        vector.add(cc.getName());
        return vector;
      }

      @Override
      public List<Object> getTableHeader(List list) {
        return Arrays.asList("Color", "Name");
      }

      @Override
      public int[] getColumnWidth() {
        // Widths given in header order, Color then Name.
        return new int[]{15, 85};
      }
    }, null, false);
    table.setRowHeight(30);
    table.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    List<CatClass> classes = micaGroup.getClasses();
    // Selects the first class when the list is non-empty and passes null for an empty group, so no
    // index lookup is made on an empty list.
    table.setTableList(classes, classes.size() > 0 ? classes.get(0) : null);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(10, 20, 0, 0);
    add(table, gridBagConstraints);
    table.getScrollPane().setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    // A right click opens a color menu that starts at the color of the currently selected row and,
    // once a color is picked, applies it to every selected row, not only the clicked one.
    table.getTable().addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
          BreezeContextMenu popupDialog = new BreezeContextMenu(frame, Color.red);
          popupDialog.addTitle("Choose color for selected rows");
          BreezeColorChooser cb = new BreezeColorChooser(false);
          if (table.getSelectedVO() instanceof CatClass) {
            CatClass cc = (CatClass) table.getSelectedVO();
            cb.setSelectedItem(cc.getColor());
          }
          cb.addActionListener(e1 -> {
            for (Object row : table.getSelectedValues()) {
              ((CatClass) row).setColor(cb.getSelectedColor());
              table.updateTable();
            }
            popupDialog.close();
          });
          cb.requestFocus();
          popupDialog.addComponent(cb);
          // The menu is added to the frame and placed at the mouse position only when resize
          // reports true.
          if (popupDialog.resize()) {
            frame.addPage(popupDialog);
            popupDialog.setPositionLater(e);
          }
        }
      }
    });
    rightToolbarPanel.setOpaque(false);
    rightToolbarPanel.setLayout(new GridBagLayout());
    // Opens a new-class dialog bound to micaGroup; a non-empty name adds a class with the chosen
    // color, then reloads the table and selects the new class, while an empty name leaves the
    // group unchanged.
    addClassButton = EntryMainHelper.createButton("addClass", "Add", "material/add", () -> {
      BreezeOptionDialog.showDialog(frame, BreezeType.Project.getColor(), AbstractBreezeDialog.MessageType.POPUP_OPTION, "New class", "",
              new EditCategoriesPanel.NewClassPanel(micaGroup), null, e -> {
                EditCategoriesPanel.NewClassPanel customPanel = (EditCategoriesPanel.NewClassPanel) e.getBreezeCustomPanel();
                String newName = customPanel.getResult();
                if (newName.length() > 0) {
                  CatClass c = micaGroup.addClass(newName, customPanel.getColor());
                  table.setTableList(micaGroup.getClasses(), c);
                }
              });
    });
    addClassButton.setPreferredSize(new Dimension(40, 53));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(10, 10, 0, 20);
    rightToolbarPanel.add(addClassButton, gridBagConstraints);
    // Asks for confirmation first; the deletion itself runs in the confirm callback, using the
    // selection as it is at that moment.
    removeDescriptionButton = EntryMainHelper.createButton("deleteClass", "Delete", "material/delete", () -> {
      BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
              "Confirm delete",
              "You are about to delete a class and all assigned values for this class will be cleared\n\n\n\nAre you sure you want to continue?",
              e -> {
                // Passing false leaves out the no-class entry, so it can never be deleted from
                // here.
                List<CatClass> selected = getSelectedClasses(false);
                if (selected.size() > 0) {
                  // Walks the selection from last to first and removes each class from the group's
                  // live list by object, refreshing the table after each removal.
                  for (int i = selected.size() - 1; i >= 0; i--) {
                    CatClass item = selected.get(i);
                    if (!item.isNoClass()) {
                      micaGroup.getClasses().remove(item);
                      table.updateTable();
                    }
                  }
                }
              });
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(10, 10, 0, 20);
    rightToolbarPanel.add(removeDescriptionButton, gridBagConstraints);
    // Row indexes are used directly as indexes into micaGroup.getClasses(), which holds only while
    // the table shows that list in its own order; row 0 cannot move up, and a move is skipped when
    // either row is the no-class entry.
    upDescriptionButton = EntryMainHelper.createButton("upClass", "Up", "material/arrow_upward", () -> {
      int index = table.getTable().getSelectedRow();
      if (index > 0) {
        swapIndex(index, index - 1, i -> !micaGroup.getClasses().get(i).isNoClass());
        table.updateTable();
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(10, 10, 0, 20);
    rightToolbarPanel.add(upDescriptionButton, gridBagConstraints);
    downDescriptionButton = EntryMainHelper.createButton("downClass", "Down", "material/arrow_downward", () -> {
      int index = table.getTable().getSelectedRow();
      // The last row cannot move down; e.g. with 4 rows, selected row 2 swaps with 3, while
      // selected row 3 does nothing.
      if (index >= 0 && index < table.getTable().getRowCount() - 1) {
        swapIndex(index, index + 1, i -> !micaGroup.getClasses().get(i).isNoClass());
        table.updateTable();
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
    gridBagConstraints.insets = new Insets(10, 5, 0, 20);
    rightToolbarPanel.add(downDescriptionButton, gridBagConstraints);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 30, 0);
    add(rightToolbarPanel, gridBagConstraints);

    JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 5));
    toolBarPanel.setOpaque(false);
    // Resets the parameter, takes its group again and reloads the table with the first class
    // selected, the same way the constructor does.
    toolBarPanel.add(EntryMainHelper.createButton("Reset", "explore/restart", () -> {
      parameter.reset();
      micaGroup = parameter.getGroup();
      List<CatClass> classes1 = micaGroup.getClasses();
      table.setTableList(classes1, classes1.size() > 0 ? classes1.get(0) : null);
    }));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(10, 20, 0, 0);
    add(toolBarPanel, gridBagConstraints);

    // Hides the add, delete, up and down buttons, so classes can only be recolored through the
    // right-click menu.
    setEditable(false);
    BreezeFrame.setRelativeSize(this, 0.8);
  }

  /**
   * Swaps two classes in the group only if the callback allows both indexes; returns the swapped
   * pair, or null when nothing moved. E.g. from 3 to 2 with neither a no-class entry gives
   * SwapIndex(3, 2).
   */
  private ListHelper.SwapIndex swapIndex(int from, int to, ListHelper.SwapIndexCallback callback) {
    if (callback.canSwap(from) && callback.canSwap(to)) {
      micaGroup.swap(from, to);
      return new ListHelper.SwapIndex(from, to);
    }
    return null;
  }

  /**
   * Collects the selected rows as CatClass objects in selection order, leaving out the no-class
   * entry unless includeNoClass is true.
   */
  private List<CatClass> getSelectedClasses(boolean includeNoClass) {
    List<CatClass> classes = new ArrayList<>();
    for (Object item : table.getSelectedValues()) {
      CatClass cc = (CatClass) item;
      if (!includeNoClass && cc.isNoClass()) {
        continue;
      }
      classes.add(cc);
    }
    return classes;
  }

  @Override
  public boolean usePreferredSize() {
    return true;
  }

  /**
   * Only toggles the visibility of the four toolbar buttons; the name field and the color menu are
   * not affected.
   */
  private void setEditable(boolean editable) {
    addClassButton.setVisible(editable);
    removeDescriptionButton.setVisible(editable);
    upDescriptionButton.setVisible(editable);
    downDescriptionButton.setVisible(editable);
  }

  @Override
  public Object getResult() {
    return null;
  }

  public CategoryFactor getVariable() {
    return micaGroup;
  }

  /**
   * Renames the CatClass stored in the given row's first cell, but only when the group reports
   * itself editable; otherwise the text is ignored.
   */
  private void updateClassName(int row, String text) {
    if (micaGroup.isEditable()) {
      CatClass valueAt = (CatClass) table.getTable().getValueAt(row, 0);
      valueAt.setName(text);
      table.updateTable();
    }
  }
}
