/*
 * Builds the settings sidebar for a plot view. It holds include/exclude buttons, component and
 * pretreatment sections and a reset button, and the nested EditPlotSections adds the Label and
 * Color lists. Every button acts on the plot layout that EditPlotSections currently holds, which
 * it reaches through ActiveVisualization. A caller passes the entry and view to setData, which
 * stores them before updateListsWhenReady waits for the container content and then refills the
 * lists on the Swing event thread. The lists get EditPlotSections through setList, and its
 * setSelectedTypeAndValue rewrites the plot's color, size, borders, label and legend for the
 * chosen item.
 */
package se.telsatia.breeze.frontend.common.view.visualization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.ArrayTreeModel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList;
import se.telsatia.breeze.frontend.main.record.edit.common.EditEntryInterface;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.wizard.model.panel.ModelButtonHelper;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * The settings panel for {@link PlotViewPanel}.
 */
public class PlotSettingsPanel extends DefaultSettingsPanel {

  /**
   * Kept so setData can delay the list refresh until this container reports its content ready.
   */
  private final ViewContainer viewContainer;
  private final PixelExploreInterface.ComponentSectionPanel componentSectionPanel;
  private final PixelExploreInterface.PretreatmentSectionPanel pretreatmentSectionPanel;
  private final EditPlotSections editPlotSections;

  /**
   * Creates panel
   *
   * @param viewContainer     container
   * @param previewPanel      the preview panel to pass on to {@link EditPlotSections}
   * @param hideComponentList hide the component section
   */
  public PlotSettingsPanel(ViewContainer viewContainer, PlotViewPanel plotViewPanel,
                           InteractionPreviewPanel previewPanel, boolean hideComponentList) {
    this.viewContainer = viewContainer;
    BreezeMainPanel mainPanel = viewContainer.getMainPanel();
    // The adapter reads editPlotSections only when a button asks for the plot, so it can be built
    // before that field is assigned on the constructor's last line.
    ModelButtonHelper.VisualizationInterface visualization = new ActiveVisualization();
    SectionPanel include = addSection("Include / Exclude");
    include.addComponent(ModelButtonHelper.createIncludeButtonScatter(mainPanel, visualization));
    include.addComponent(ModelButtonHelper.createIncludeOnlyButtonScatter(mainPanel, visualization));
    include.addComponentLast(ModelButtonHelper.createExcludeButtonScatter(mainPanel, visualization));
    componentSectionPanel = new PixelExploreInterface.ComponentSectionPanel(this, mainPanel, plotViewPanel,
      hideComponentList);
    // The callback gets the affected workflow; it clears that workflow's cached data sets
    // recursively and marks the main panel dirty.
    pretreatmentSectionPanel = new PixelExploreInterface.PretreatmentSectionPanel(
      mainPanel, this, PixelExploreInterface.PretreatmentSectionPanel.PretreatmentSource.GroupExplore, workflow -> {
      DataSetCache.clearRecursive(workflow);
      mainPanel.setDirty(true);
    }
    );

    SectionPanel other = addSection("Other");
    // The reset button gets an empty follow-up action.
    other.addComponentLast(ModelButtonHelper.createResetButton(mainPanel, visualization, () -> {
    }));

    // Adds the Label and Color sections to this panel after the ones above.
    editPlotSections = new EditPlotSections(viewContainer.getFrame(), previewPanel, this);
  }

  /**
   * Sets data
   *
   * @param entry             the model entry
   * @param hideComponentList hide the component section
   * @param plotViewPanel     panel containing plot
   */
  public void setData(Entry entry, boolean hideComponentList, PlotViewPanel plotViewPanel) {
    // Must come before updateListsWhenReady, which reads the entry and view stored here.
    editPlotSections.setData(plotViewPanel, entry);
    componentSectionPanel.setVisible(!hideComponentList);
    pretreatmentSectionPanel.update(plotViewPanel, Workflow.getWorkflow(entry));
    // Passing null means no category is preselected, so the fallback in updateLists picks the
    // first selectable color list item.
    editPlotSections.updateListsWhenReady(viewContainer, null);
  }

  public PixelExploreInterface.ComponentSectionPanel getComponentSectionPanel() {
    return componentSectionPanel;
  }

  public List<RtModule> getTransformationModules() {
    return pretreatmentSectionPanel.getTransformationModules();
  }

  private class ActiveVisualization implements ModelButtonHelper.VisualizationInterface {

    @Override
    public AbstractPlotLayout getVisualization() {
      return editPlotSections.getVisualization();
    }

  }

  /**
   * Property selection wins over category selection; see EditPlotSections.getSelectedFactor.
   */
  public Factor getSelectedFactor() {
    return editPlotSections.getSelectedFactor();
  }

  /**
   * Specialized EditEntryInterface sections for {@link PlotSettingsPanel}
   */
  public static class EditPlotSections implements EditEntryInterface, ModelButtonHelper.VisualizationInterface {

    private final BreezeFrame breezeFrame;
    private final DefaultSettingsPanel settingsPanel;
    /**
     * Holds the Settings, Property, Category and Descriptor lists in the order they were added.
     * The Identifier list is left out, so choosing a label never clears a color choice. The order
     * sets which list the fallback selection tries first.
     */
    private final List<EditBreezeList> editLists = new ArrayList<>();
    private final EditBreezeList editLabels;
    private final EditBreezeList noneColor;
    private final EditBreezeList editProperties;
    private final EditBreezeList editCategories;
    private final EditBreezeList editDescriptors;
    /**
     * Null until setData runs; getVisualization, updateLists and setSelectedTypeAndValue all
     * dereference it.
     */
    private PlotViewPanel activeViewPanel;
    private Entry entry;
    private final InteractionPreviewPanel previewPanel;

    public EditPlotSections(BreezeFrame breezeFrame, InteractionPreviewPanel previewPanel,
                            DefaultSettingsPanel settingsPanel) {
      this.breezeFrame = breezeFrame;
      this.previewPanel = previewPanel;
      this.settingsPanel = settingsPanel;
      SectionPanel label = settingsPanel.addSection("Label");
      editLabels = addBreezeList(label, EditBreezeList.BreezeListType.Identifier);
      // Only the label list starts collapsed; addBreezeList leaves every list expanded.
      editLabels.setCollapsed(true);
      SectionPanel color = settingsPanel.addSection("Color");
      // The Settings list lets the user pick one of two fixed choices, "Red" or "Density", filled
      // in updateLists.
      noneColor = addBreezeList(color, EditBreezeList.BreezeListType.Settings);
      editProperties = addBreezeList(color, EditBreezeList.BreezeListType.Property);
      editCategories = addBreezeList(color, EditBreezeList.BreezeListType.Category);
      editDescriptors = addBreezeList(color, EditBreezeList.BreezeListType.Descriptor);
    }

    @Override
    public AbstractPlotLayout getVisualization() {
      return activeViewPanel.getVisualization();
    }

    /**
     * Adds one list for view panel
     *
     * @param section parent
     * @param type    type of list
     * @return list
     */
    private EditBreezeList addBreezeList(SectionPanel section, EditBreezeList.BreezeListType type) {
      // Each list gets 80% of the panel's settings width, truncated by the int cast; for example
      // 301 gives 240.8, so 240.
      EditBreezeList editBreezeList = new EditBreezeList(type, (int) (settingsPanel.settingsWidth * .8));
      editBreezeList.setText(type.getName());
      // Starts empty; updateLists fills the items once the container is ready.
      editBreezeList.setList(this, new ArrayList<>());
      editBreezeList.setEditable(false);
      editBreezeList.setCollapsed(false);
      if (type != EditBreezeList.BreezeListType.Identifier) { // this one is independent
        editLists.add(editBreezeList);
      }
      section.addComponentHorizontal(editBreezeList);
      return editBreezeList;
    }

    /**
     * Sets data (call before updateListsWhenReady)
     *
     * @param activeViewPanel active view panel
     * @param entry           model entry
     */
    public void setData(PlotViewPanel activeViewPanel, Entry entry) {
      this.activeViewPanel = activeViewPanel;
      this.entry = entry;
    }

    /**
     * Updates Edit Lists text when container is ready
     *
     * @param viewContainer view container
     */
    public void updateListsWhenReady(ViewContainer viewContainer, Factor initialFactor) {
      // Without an entry nothing is scheduled, so the lists stay as they were.
      if (entry != null) {
        // The callback checks viewContainer.contentReady(); once that returns true, actionToRun
        // queues the refresh on the Swing event thread.
        ThreadUtil.runAfterConditionIsMet(new ThreadUtil.RunAfterConditionIsMetCallback() {
          @Override
          public boolean conditionIsMet() {
            return viewContainer.contentReady();
          }

          @Override
          public void actionToRun() {
            // The entry field is read when this runs, so a setData call made after scheduling is
            // the one that counts.
            SwingUtilities.invokeLater(() -> updateLists(entry, initialFactor));
          }
        });
      }
    }

    /**
     * Updates Edit Lists text (call via ThreadUtil)
     *
     * @param entry root entry
     */
    private void updateLists(Entry entry, Factor initialFactor) {
      Workflow workflow = Workflow.getWorkflow(entry);
      List<String> gcStrings = new ArrayList<>();
      // "None" comes first, so the label list has at least one item even when the plot has no data
      // set.
      gcStrings.add("None");
      AbstractPlotLayout abstractPlotLayout = activeViewPanel.getVisualization();
      // With no plot or no plot init, only "None" is offered as a label.
      if (abstractPlotLayout != null && abstractPlotLayout.getPlotInit() != null) {
        PlotInit plotInit = abstractPlotLayout.getPlotInit();
        DataTreeInterface dataTreeInterface = plotInit.getDataTreeInterface();
        // Walks up from the plot's data node to the nearest DataSet ancestor. If none is found,
        // the label choices stay at "None".
        DataTreeInterface ancestor = DataTreeManager.getAncestor(dataTreeInterface, DataSet.class);
        if (ancestor instanceof DataSet) {
          DataSet dataSet = (DataSet) ancestor;
          // Each column of the data set's type 0 observation group becomes one label choice.
          DataGroupValues groupValues = dataSet.getObsDataInfo().getGroupColumnByType(0);
          for (int i = 0; i < groupValues.getColumnCount(); i++) {
            String columnName = groupValues.getColumnName(i);
            gcStrings.add(columnName);
          }
        }
      }
      // When updateList returns false, the label list falls back to its first item, "None".
      if (!editLabels.updateList(gcStrings)) {
        editLabels.selectFirstItem();
      }
      // Uses |= rather than ||, so all four color lists are refreshed even after one returns true.
      boolean setSomething = noneColor.updateList(Arrays.asList("Red", "Density"));
      setSomething |= editProperties.updateList(workflow.getPropertyFactors().getList());
      setSomething |= editCategories.updateList(workflow.getCategoryFactors().getList());
      setSomething |= editDescriptors.updateList(workflow.getSegmentationLevelDescriptorNodes(false));
      // Runs only when no color list returned true from updateList.
      if (!setSomething) {
        if (initialFactor != null) {
          // initialFactor is looked up only among the categories, matched with equals; a hit
          // selects it and returns, which skips the fallback below.
          if (editCategories.getModel() instanceof ArrayTreeModel) {
            ArrayTreeModel model = (ArrayTreeModel) editCategories.getModel();
            for (Object o : model.getList()) {
              if (initialFactor.equals(o)) {
                editCategories.setSelectedValue(o);
                return;
              }
            }
          }
        }
        // Otherwise the first list in editLists that can select its first item wins. The Settings
        // list comes first, so "Red" is normally chosen.
        for (EditBreezeList editBreezeList : editLists) {
          if (editBreezeList.selectFirstItem()) {
            break;
          }
        }
      }
    }

    @Override
    public Entry getRootEntry() {
      return entry;
    }

    @Override
    public BreezeFrame getFrame() {
      return breezeFrame;
    }

    /**
     * Returns selected factor (property or category), or null if none selected.
     *
     * @return selected factor (property or category) or null if none selected
     */
    public Factor getSelectedFactor() {
      // Only the Property and Category lists are checked; a Descriptor or Settings choice yields
      // null here.
      return editProperties.getSelectedValue() != null ?
        (Factor) editProperties.getSelectedValue() : (Factor) editCategories.getSelectedValue();
    }

    @Override
    public void setSelectedTypeAndValue(EditBreezeList.BreezeListType type, Object value) {
      // A null value leaves the plot and all selections unchanged.
      if (value != null) {
        // A color choice clears the other color lists so only one color source stays selected; a
        // label choice clears nothing.
        if (type != EditBreezeList.BreezeListType.Identifier) {
          for (EditBreezeList editList : editLists) {
            if (editList.getType() != type) {
              editList.clearSelection();
            }
          }
        }

        AbstractPlotLayout visualization = activeViewPanel.getVisualization();
        // May be null; the Descriptor and Property cases then update only the legend and toolbar.
        DataSet dataSet = getDataSetFromPlot(visualization);

        switch (type) {
          case Category:
            // Category coloring needs only the factor name, so it is applied even when dataSet is
            // null.
            CategoryFactor categoryFactor = (CategoryFactor) value;
            updateLegend(visualization, categoryFactor.getName(), "");
            visualization.setColor(new Object[]{"category", categoryFactor.getName()});
            setDefaultSizeAndBorder(visualization);
            previewPanel.getToolbar().setItem(categoryFactor);
            break;

          case Descriptor:
            DescriptorTreeNode node = (DescriptorTreeNode) value;
            updateLegend(visualization, node.getAliasOrNodeString(), "");
            if (dataSet != null) {
              // A descriptor backed by a CategoryFactor colors by prediction category. Any other
              // descriptor colors by its value column in the original matrix, looked up by alias
              // or node string.
              if (node.getFactor() instanceof CategoryFactor) {
                visualization.setColor(new Object[]{"predictioncategory", node.getAliasOrNodeString()});
              } else {
                visualization.setColor(new Object[]{"value", dataSet.getOriginalMatrix(), node.getAliasOrNodeString()});
              }
              setDefaultSizeAndBorder(visualization);
            }
            previewPanel.getToolbar().setItem(node);
            break;

          case Identifier:
            // The "None" item that updateLists puts first turns labels off.
            if (value.toString().equals("None")) {
              visualization.setLabel(new Object[]{"none"});
            } else {
              visualization.setLabel(new Object[]{"identifier", value.toString()});
            }
            previewPanel.getToolbar().setItem(null);
            break;

          case Property:
            PropertyFactor propertyFactor = (PropertyFactor) value;
            updateLegend(visualization, propertyFactor.getName(), propertyFactor.getUnit());
            if (dataSet != null) {
              // Colors by the property's column in the original matrix, found by name; the legend
              // also shows the property unit.
              visualization.setColor(new Object[]{"value", dataSet.getOriginalMatrix(), propertyFactor.getName()});
              setDefaultSizeAndBorder(visualization);
            }
            previewPanel.getToolbar().setItem(null);
            break;

          case Settings:
            // Compared case-insensitively; any other value falls into the density branch.
            if ("red".equalsIgnoreCase(value.toString())) {
              updateLegend(visualization, "Fixed", "");
              // Layer 1 is colored fixed red and layer 2, when present, fixed green, so the two
              // layers can be told apart.
              AbstractAxisLayer layerX = visualization.getLayer(1d);
              layerX.setColor(new Object[]{"fixed", "red"});
              AbstractAxisLayer layerY = visualization.getLayer(2d);
              if (layerY != null) {
                layerY.setColor(new Object[]{"fixed", "green"});
              }
              setDefaultSizeAndBorder(visualization);
            } else { // density
              updateLegend(visualization, "Density", "");
              // Density hides borders and uses fixed size 2, unlike setDefaultSizeAndBorder, which
              // shows borders at size 5.
              visualization.show("borders", 0d);
              visualization.setColor(new Object[]{"density"});
              visualization.setSize(new Object[]{"fixed", 2});
            }
            previewPanel.getToolbar().setItem(null);
            break;
          default:
            break;
        }
      }
    }

    /**
     * Shows borders and sets the default fixed size (5) for a plot.
     *
     * @param abstractPlotLayout plot
     */
    private void setDefaultSizeAndBorder(AbstractPlotLayout abstractPlotLayout) {
      abstractPlotLayout.show("borders", 1d);
      abstractPlotLayout.setSize(new Object[]{"fixed", 5});
    }

    /**
     * Tries to retrieve {@link DataSet} from active plot
     *
     * @param abstractPlotLayout plot
     * @return data set or null if not available
     */
    private DataSet getDataSetFromPlot(AbstractPlotLayout abstractPlotLayout) {
      // Same DataSet ancestor lookup as in updateLists; returns null when the plot has no init or
      // no DataSet above it.
      PlotInit plotInit = abstractPlotLayout.getPlotInit();
      if (plotInit != null) {
        DataTreeInterface dataTreeInterface = plotInit.getDataTreeInterface();
        DataTreeInterface ancestor = DataTreeManager.getAncestor(dataTreeInterface, DataSet.class);
        if (ancestor instanceof DataSet) {
          DataSet ds = (DataSet) ancestor;
          return ds;
        }
      }
      return null;
    }

    /**
     * Updates legend (title + description) for some plot type.
     *
     * @param abstractPlotLayout some plot type
     * @param title              legend title
     * @param unit               legend description
     */
    private void updateLegend(AbstractPlotLayout abstractPlotLayout, String title, String unit) {
      // Only the first legend window is changed; an empty legend list leaves the plot untouched.
      List legendList = abstractPlotLayout.getMainWindow().getLegendList();
      if (!legendList.isEmpty()) {
        LegendWindow menu = (LegendWindow) legendList.get(0);
        menu.setTitleNoAutoText(title);
        menu.setDescription(unit);
      }
    }

  }

}
