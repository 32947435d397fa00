/*
 * Builds the "Add selected to..." popup menu, which puts the current plot selection into category
 * or added-value transformations or into a cloned data set. createMenu walks the transformation
 * columns twice. The first pass adds one submenu per Category and the second one per AddedValue,
 * and each transformation fills its own submenu with items bound to the selection source sPlot.
 * The "New ..." actions open a TransformationWizard preset to a type and create layers only when
 * the wizard returns 1. The italic submenu font is derived once and kept in a static field shared
 * by every later menu.
 */
package se.telsatia.map.main;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.datasetcontainer.transform.category.CategorySettingsPanel;
import se.telsatia.map.datasetcontainer.transform.value.AddedValue;
import se.telsatia.map.datasetcontainer.transform.wizard.TransformationWizard;

public class SelectionHelper {

  /**
   * Filled from the first submenu ever created and reused by all later calls, so every submenu
   * gets the same italic font.
   */
  private static Font menuFont = null;

  /**
   * boolList is only tested for emptiness, to disable the whole menu; runner is only used to clone
   * the data set; isPrimaryObservation chooses between the variable and observation creation item.
   */
  public static CMenu createMenu(final Project_GUI runner, final SelectionInterface sPlot,
      final AbstractDataInfo dataInfo, final List boolList, final boolean isPrimaryObservation) {
    final DataSet dataSet = dataInfo.getDataSet();
    CMenu menu = new CMenu("Add selected to...", true);
    Transformations trafos = dataInfo.getTransformationNode();
    AbstractTransform trafo;
    // Only decides whether a separator is placed after the category submenus.
    final int numberOfSelected = trafos.getColumns(4);
    for (int c = 0; c < trafos.getColumnCount(); c++) {
      trafo = trafos.getTransform(c);
      if (trafo instanceof Category) {
        CMenu subMenu = new CMenu(String.valueOf(trafo), true);
        if (menuFont == null) {
          Font f = subMenu.getFont();
          menuFont = f.deriveFont(f.getStyle() | Font.ITALIC);
        }
        subMenu.setFont(menuFont);
        subMenu.setIcon(AbstractPaint.createIcon(2));

        ((Category) trafo).addSetSelectedMenuItems(sPlot, subMenu);

        menu.add(subMenu);
      }
    }
    if (numberOfSelected > 0) {
      menu.addSeparator();
    }
    // Opens the wizard in variable mode when dataInfo is a VariablesInfo and presets its category
    // page from the plot selection. Layers are built on the original matrix only when
    // executeWizard returns 1, while cleanUp runs whichever way the wizard ends.
    menu.add(new AbstractAction("New Category") {
      public void actionPerformed(ActionEvent evt) {
        TransformationWizard wizard =
            new TransformationWizard(dataInfo instanceof VariablesInfo, dataSet);

        wizard.selectWizardType("Category");
        // The cast relies on the "Category" type placing a CategorySettingsPanel at page index 1.
        CategorySettingsPanel categoryDef = (CategorySettingsPanel) wizard.getWizardPageAt(1);
        categoryDef.setCreateFromPlotSelection(sPlot);
        if (wizard.executeWizard(-1) == 1) {
          wizard.createLayers(null, dataSet.getOriginalMatrix(),
              dataInfo instanceof ObservationInfo, dataInfo);
          if (categoryDef.isAutoCreateLayerFromClass()) {
            sPlot.autoCreateLayerFromClass(categoryDef.getSelectedClass(), true);
          }
        }
        wizard.cleanUp();
      }
    });
    menu.addSeparator();

    for (int c = 0; c < trafos.getColumnCount(); c++) {
      trafo = trafos.getTransform(c);
      if (trafo instanceof AddedValue) {
        CMenu subMenu = new CMenu(String.valueOf(trafo), true);
        if (menuFont == null) {
          Font f = subMenu.getFont();
          menuFont = f.deriveFont(f.getStyle() | Font.ITALIC);
        }
        subMenu.setFont(menuFont);
        subMenu.setIcon(AbstractPaint.createIcon(2));
        ((AddedValue) trafo).addSetSelectedMenuItems(subMenu);

        menu.add(subMenu);
      }
    }
    // The same text serves as the menu label and as the wizard type name, so it must match a type
    // the wizard knows.
    final String desc = isPrimaryObservation ? "New Variable" : "New Observation";
    menu.add(new AbstractAction(desc) {
      public void actionPerformed(ActionEvent evt) {
        TransformationWizard wizard =
            new TransformationWizard(isPrimaryObservation == false, dataSet);
        wizard.selectWizardType(desc);
        if (wizard.executeWizard(-1) == 1) {
          wizard.createLayers(null, dataSet.getOriginalMatrix(),
              dataInfo instanceof ObservationInfo, dataInfo);
        }
        wizard.cleanUp();
      }
    });
    // Disabling the menu disables every entry, including the New DataSet item added after this
    // point, whenever boolList is empty.
    menu.setEnabled(!boolList.isEmpty());
    menu.addSeparator();
    CMenuItem item = new CMenuItem("New DataSet", true);
    item.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/clone.png")));
    // Clones the data set through runner and does nothing if no clone is returned. Otherwise it
    // takes the clone's observation or variable info, matching the kind of dataInfo, and applies
    // the array returned by clearing the plot's secondary or primary selection as its inclusion
    // state.
    item.addActionListener(e -> {
      final DataSet dataSetNew = dataSet.cloneAndShowDataSet(runner);
      BooleanArray changed;
      if (dataSetNew != null) {
        AbstractDataInfo info = dataSetNew.getObsDataInfo();
        if (dataInfo instanceof VariablesInfo) {
          info = dataSetNew.getVarDataInfo();
        }
        // group column type 1 holds the include/exclude state
        IncExclude includes = (IncExclude) info
            .getGroupColumnByType(1);
        // Everything is excluded first, so only the entries in the array applied below end up
        // included.
        includes.getPrimaryColumn().fillColumn(false);
        changed = null;
        if (sPlot.hasInteractSecond()) {
          changed = sPlot.setSecondaryArray(null);
        } else {
          changed = sPlot.setPrimaryArray(null);
        }
        info.setIncluded(changed, true, true);
      }
    });
    menu.add(item);
    return menu;
  }
}
