/*
 * Selection page where the user picks a direction, which is the first or second data info of the
 * data set, then a category column, then one or more class types, and turns that choice into an
 * interaction array. A direction change reloads the category box with loadCategoryBox, and a
 * category change refills the type list through CategoryListener. doSelection stores the selection
 * mode and hands the page to the project GUI. prepareInteraction then marks the rows whose class
 * value matches a selected type. curDataInfo and transformations are set during loading and read
 * later by prepareInteraction.
 */
package se.telsatia.map.datasetcontainer.classes;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.selection.AbstractSelectionPage;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.data.datasettable.table.VariableTable;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow;

public class ClassSelectionPage
extends AbstractSelectionPage {

  private class CategoryListener
  implements ItemListener {

    /**
     * Backs typeList; it is cleared and refilled on every category change, so it only holds the
     * current category's types.
     */
    private final Vector<ClassSettings>	typesVector = new Vector<ClassSettings>();

    @Override
    public void itemStateChanged(ItemEvent evt) {
      // loadCategoryBox also calls this with a null event, so the state is read from the combo box
      // and evt is never used.
      Object page2_selected	= comboBoxCategory.getSelectedItem();
      typesVector.clear();
      // A separator or any other item that is not an InnerColumnClass leaves the type list empty.
      if(page2_selected instanceof InnerColumnClass) {
        InnerColumnClass ic   = (InnerColumnClass)page2_selected;
        ClassTypes       ct   = ic.getObject();

        typesVector.addAll(ct);
      }
      typeList.setListData(typesVector);
      // The first type is selected by default whenever the category has any types.
      if(typesVector.size() > 0) {
        typeList.setSelectedIndex(0);
      }
    }
  }

  /**
   * selectionType picks the mode. In mode 2, matching rows take their previous value, and false
   * past the end of the previous array. In any other mode, matching rows are set, and mode 1 also
   * sets every row that was set before.
   */
  @Override
  public void prepareInteraction() {
    int category	= comboBoxCategory.getSelectedIndex();
    int []types		= typeList.getSelectedIndices();
    if(types != null && category >= 0) {
      Object page2_selected	= comboBoxCategory.getSelectedItem();
      if(page2_selected instanceof InnerColumnClass) {
        InnerColumnClass ic   = (InnerColumnClass)page2_selected;

        if(ic != null) {
          Project_GUI project_gui   = window.getProject_GUI();
          // Data type 0 uses interaction kind 1; every other data type uses kind 2.
          int observation_interaction	= curDataInfo.getDataType() == 0 ? 1 : 2;

          InteractionArray old_operation		= project_gui.getInteractionArray(observation_interaction, curDataInfo.getGroupID());
          // Modes 1 and 2 read the previous values while new_interaction is written, so they read
          // from a copy.
          if(old_operation != null && selectionType != 0) {
            old_operation	= old_operation.cloneArray();
          }
          // The length is the larger of the class column size and the original size; for example,
          // 120 class values over 100 original rows give 120.
          InteractionArray new_interaction	= project_gui.getInteractionArray(curDataInfo.getCase(), observation_interaction, Math.max(ic.getSize(), curDataInfo.getOriginalSize()), curDataInfo.getGroupID());
          // With no previous values, mode 2 has nothing to narrow and stops, while other modes
          // read their "previous" values from the new array itself.
          if(old_operation == null || old_operation.size() == 0) {
            if(selectionType == 2) {
              return;
            }
            old_operation	= new_interaction;
          }
          // Each selected type index is compared with every row's short class value; selecting
          // types 0 and 2 touches the rows whose value is 0 or 2.
          for(int index: types) {
            for(int index2 = 0; index2 < new_interaction.size(); index2++) {
              if(ic.getValueShort(index2) == index) {
                if(selectionType == 2) {
                  if(index2 < old_operation.size()) {
                    new_interaction.set(index2, old_operation.get(index2));
                  } else {
                    new_interaction.set(index2, false);
                  }
                } else {
                  new_interaction.set(index2);
                }
              } else if (selectionType == 1 && index2 < old_operation.size() && old_operation.get(index2) == true) {
                new_interaction.set(index2);
              }
            }
          }
        }
      }
    }
  }

  private final JComboBox				comboBoxObsVar	      = new JComboBox();
  private final JComboBoxCell				comboBoxCategory	    = new JComboBoxCell();
  private final JList							typeList						= new JList();
  private Transformations          	transformations			= null;
  private final CategoryListener		categoryListener		  = new CategoryListener();
  /**
   * Data info currently chosen in comboBoxObsVar, refreshed on every loadCategoryBox call.
   */
  private AbstractDataInfo      curDataInfo           = null;
  /**
   * Mode written by doSelection and read by prepareInteraction.
   */
  private int                   selectionType         = 0;

  public ClassSelectionPage(AbstractWindow w, DataSet d) {
    super(w);

    setLayout(new GridBagLayout());

    String variable_list = "Direction";

    JScrollPane scrollPane = new JScrollPane();
    add(new JLabel(variable_list+":"),	new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST
        ,GridBagConstraints.NONE
        ,new Insets(6, 12, 0, 0), 0, 0));
    add(comboBoxObsVar, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER
        ,GridBagConstraints.HORIZONTAL
        ,new Insets(6, 6, 0, 12), 0, 0));
    add(new JLabel("Category:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST
        ,GridBagConstraints.NONE
        ,new Insets(12, 12, 0, 0), 0, 0));
    add(comboBoxCategory, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER
        ,GridBagConstraints.HORIZONTAL
        ,new Insets(12, 6, 0, 12), 0, 0));
    add(scrollPane, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0
        ,GridBagConstraints.CENTER
        ,GridBagConstraints.BOTH
        ,new Insets(12, 6, 12, 12), 0, 0));

    AbstractDataInfo []datainfo = d.getDataInfo();

    // Only the first two data infos are offered, and index 1 is preselected when the window is a
    // VariableTable.
    comboBoxObsVar.addItem(datainfo[0]);
    comboBoxObsVar.addItem(datainfo[1]);

    if(w instanceof VariableTable) {
      comboBoxObsVar.setSelectedIndex(1);
    }

    // The listeners are attached after the initial selection, so nothing reloads during
    // construction; the category box is first filled from initPage or by a later direction change.
    comboBoxObsVar.addItemListener(e -> loadCategoryBox());
    comboBoxCategory.addItemListener(categoryListener);

    scrollPane.getViewport().add(typeList);
  }

  @Override
  protected void doSelection(int selection) {
    selectionType       = selection;
    window.getProject_GUI().doInteraction(this);
  }

  @Override
  protected void initPage(AbstractWindow w) {
    // Tags 1 and 2 choose the first or second direction; any other tag keeps the current choice.
    switch(w.getInteractiveTag()) {
      case 1:	comboBoxObsVar.setSelectedIndex(0);break;
      case 2:		comboBoxObsVar.setSelectedIndex(1);break;
    }
    // Called explicitly because reselecting the current direction fires no item change. A changed
    // direction therefore loads the box twice.
    loadCategoryBox();
  }

  /**
   * Fills the category box with the type-4 columns of the group-type-10 transformations, then
   * every prediction class column of group type 11. A separator goes between them only when both
   * parts add items.
   */
  private void loadCategoryBox() {
    comboBoxCategory.removeAllItems();
    curDataInfo	= (AbstractDataInfo)comboBoxObsVar.getSelectedItem();

    if(curDataInfo != null) {
      transformations = (Transformations)curDataInfo.getGroupColumnByType(10);

      if(transformations != null) {
        for(int index = 0; index < transformations.getColumnCount(); index++) {
          if(transformations.getColumnType(index) == 4) {
            comboBoxCategory.addItem(transformations.getInnerColumn(index));
          }
        }
      }
      PredictionClasses  classes		= (PredictionClasses)curDataInfo.getGroupColumnByType(11);
      if(classes != null && classes.getColumnCount() > 0) {
        if(comboBoxCategory.getItemCount() > 0) {
          comboBoxCategory.addSeparator();
        }
        for(int index = 0; index < classes.getColumnCount(); index++) {
          comboBoxCategory.addItem(classes.getInnerColumn(index));
        }
      }
    }
    // Refreshes the type list from whatever category is now selected, which also empties it when
    // the box stayed empty.
    categoryListener.itemStateChanged(null);
  }
}
