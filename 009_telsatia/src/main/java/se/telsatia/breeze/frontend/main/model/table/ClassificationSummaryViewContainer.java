/*
 * Shows a confusion-matrix table for a classification function result within a workflow, with
 * buttons for cell size and reloading. The table's rows come from a creator that builds a
 * SamplePredictionList from the entry's samples, matched to the workflow's copy of the category
 * factor. For a PlsPredClassificationDescriptor, one cut-off section is added per analysis in the
 * descriptor tree. The Tools apply button writes changed cut-offs into each analysis, refits it,
 * reapplies the workflow measurements and shows the entry again. The entrydata field, set by
 * showEntry, is read by getInData, both apply buttons and setData.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SamplePredictionList;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.MeasurementDataHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.TableViewPanel;
import se.telsatia.breeze.frontend.wizard.model.panel.EvaluatePanelStep;
import se.telsatia.map.data.AbstractTable;

public class ClassificationSummaryViewContainer extends ViewContainer {

   /**
    * Holds the last entry passed to showEntry, or null before that. getInData casts it to
    * Workflow.
    */
   private Object entrydata = null;
   /**
    * This is assigned only when the view panel calls tableSetup, and the Save button relies on it.
    */
   private BreezeClassificationTable classificationTable;
   private final TableViewPanel viewPanel;
   
   public ClassificationSummaryViewContainer(final BreezeMainPanel mainPanel, final Workflow workflow, final FunctionResult functionResult, Object entry) {
      super(mainPanel, false);
      
      addViewPanel(viewPanel = new TableViewPanel(mainPanel, "Confusion Matrix", "BreezeClassificationTable", "xtraining") {

		@Override
		public boolean hasInteraction(boolean original) {
			return true;
		}
		
		@Override
		public void tableSetup(AbstractTable table) {
			classificationTable = (BreezeClassificationTable) table;
			
			// The creator runs later and uses the entry captured by the constructor, not the
			// entrydata field.
			classificationTable.setCreator(source -> {
				CategoryFactor actualFactor = (CategoryFactor) functionResult.getFactor();
				CategoryFactor workflowFactor = getWorkflowFactor(workflow, actualFactor);
				
				// A segmentation hash id takes precedence. The segmentation level is used only
				// when no hash id is set.
				if (workflow.getSegmentationHashId() != null) {
				   return SamplePredictionList.fromSamples(Sample.getSamples(entry, workflow.getSegmentationHashId()), workflowFactor, actualFactor, functionResult.getNode());
				}
				return SamplePredictionList.fromSamples(Sample.getSamples(entry, workflow.getSegmentationLevel()), workflowFactor, actualFactor, functionResult.getNode());
			});
			
			BreezeTablePanel innerTable = classificationTable.getInnerTable();
			innerTable.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
			innerTable.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());
		}
		
		// Looks the factor up by original uid first and falls back to its name. It returns null
		// when neither matches.
		private CategoryFactor getWorkflowFactor(Workflow workflow, CategoryFactor actualFactor) {
			CategoryFactor workflowFactor = workflow.getCategoryFactors().getByOrigUid(actualFactor.getOrigUid());
			if (workflowFactor != null) {
				return workflowFactor;
			}
			return workflow.getCategoryFactors().getByName(actualFactor.getName());
		}
		
		@Override
		public Object getInData(BreezeProgressManager progressManager, UpdateVisualizationJob updateVisualizationJob, String table, Analyse analyse, int potency) throws Exception {
			// Reads the entrydata field rather than the constructor's workflow, so it follows
			// whatever showEntry last stored.
			return MeasurementDataHelper.getInmatrix(getOrCreateEvinceProject(), progressManager, updateVisualizationJob, (Workflow) ClassificationSummaryViewContainer.this.entrydata, table);
		}
	}, 0, 0, 1, 1);
      
      viewPanel.addComponent(EntryMainHelper.createButton("Table height", "material/height", () -> {
  		getTable().getInnerTable().showCellHeightDialog(mainPanel);
      }));
      viewPanel.addComponent(EntryMainHelper.createButton("Table width", "material/width", () -> {
  		getTable().getInnerTable().showCellWidthDialog(mainPanel);
      }));
      viewPanel.addComponent(EntryMainHelper.createButton("Table auto-fit", "material/fit_width", () -> {
		// A width of 0 is stored both on the table and in the shared properties, and tableSetup
		// reads it back from those properties for tables created later.
		getTable().getInnerTable().setColumnWidth(0);
		BreezeProperties.getInstance().setTableCellWidth(0);
      }));
		
      viewPanel.addSeparator();
		      
		viewPanel.addComponent(EntryMainHelper.createApplyButton(mainPanel, new ProgressAction() {
			@Override
			public void runAction() throws Exception {
				// Clears the cached datasets for the current entry and marks the main panel dirty.
				DataSetCache.clear(entrydata);
				mainPanel.setDirty(true);
			}
		}));

      final AbstractBreezeFunction function = functionResult.getFunction();
      // addModels fills this list in tree order, and the Tools apply button reads the same
      // instance later.
      final List<EvaluatePanelStep.ModelCutOff> cutOffs = new ArrayList<EvaluatePanelStep.ModelCutOff>();

      DefaultSettingsPanel sectionsPanel = new DefaultSettingsPanel();

      // Only PLS prediction classifiers get cut-off sections. For other functions the sections
      // panel is not attached, though the Tools section is still created on it.
      if (function instanceof PlsPredClassificationDescriptor) {
         this.setRightSettingsPanel(sectionsPanel);
         addModels(functionResult.getNode(), sectionsPanel, cutOffs);
      }
      
        DefaultSettingsPanel.SectionCollapsePanel collapsePanel = sectionsPanel.addCollapseSection("Tools", false, false);
    

        if (function instanceof PlsPredClassificationDescriptor) {
        	   collapsePanel.addPanel(EntryMainHelper.createApplyButton(mainPanel, new ProgressAction() {
        		   @Override
        		   public void runAction() {
        			   boolean changed = false;

        			   // Each ModelCutOff holds the values currently entered for one analysis,
        			   // read here through getCriticalValues.
        			   for (EvaluatePanelStep.ModelCutOff modelcutoff : cutOffs) {
        				   ModelProperties.CriticalValues cutoffs = modelcutoff.getCriticalValues();
        				   Analyse analyse = (Analyse) cutoffs.getAnalyse();
        				   // The analysis is fully parsed before its properties are copied into
        				   // ModelProperties.
        				   analyse.checkFullyParsed();
        				   ModelProperties modelProperties = new ModelProperties(analyse);
        				   boolean _changed = setValue(modelProperties, "cutOffLow", cutoffs.getCutOffLow());
        				   // The cutOffHigh call is the left operand of ||, so it runs even when
        				   // cutOffLow already changed. With the operands swapped,
        				   // short-circuiting would skip the high update.
        				   if (setValue(modelProperties, "cutOffHigh", cutoffs.getCutOffHigh()) || _changed) {
							  // The analysis cache is cleared before its properties are written
							  // back and the model is refitted.
							  DataSetCache.clear(analyse);
        					   modelProperties.updateAnalyseProperties(analyse);
        					   analyse.updateModel(getProgressManager());
        					   changed = true;
        				   }
        			   }

        			   // Measurements are reapplied once, after all models are processed, and only
        			   // if at least one cut-off changed.
        			   if (changed) {
        				   ApplyChanges.applyChanges(getProgressManager(), Measurement.getMeasurements(workflow));
        				   showEntry(entrydata, entrydata);
        			   }
        		   }
        	   }));
           }
           collapsePanel.addPanel(EntryMainHelper.createButton("Save", "file_save", () -> classificationTable.save(workflow.getName())));
   }

	/**
	 * Parses the stored property string and compares it exactly with the new value. A stored "0.5"
	 * and a value of 0.5 write nothing and return false. A value of 0.6 stores it formatted by
	 * RtDataFormat and returns true.
	 */
	private boolean setValue(ModelProperties modelProperties, String parameter, double value) {
		double num = RtDataFormat.toNumber(modelProperties.getProperty(parameter).value);
		if (num != value) {
			modelProperties.getProperty(parameter).value = RtDataFormat.toString(value);
			return true;
		} else {
			return false;
		}
	}

   /**
    * Walks the tree depth-first, adding a parent's section before its children's. A node whose
    * analysis is not an Analyse stops descent below it. Only children whose function is also a
    * PlsPredClassificationDescriptor are visited.
    */
   private static void addModels(DescriptorTreeNode node, DefaultSettingsPanel rightSettingsPanel, List<EvaluatePanelStep.ModelCutOff> cutOffs) {
      if (node.getAnalyse() instanceof Analyse analyse) {
         DefaultSettingsPanel.SectionPanel sectionPanel = rightSettingsPanel.addSection(analyse.getName());

         EvaluatePanelStep.ModelCutOff modelcutoff = new EvaluatePanelStep.ModelCutOff();
         modelcutoff.update(new ModelProperties.CriticalValues(analyse));
         // The change callback does nothing, because values are read only when Apply is pressed.
         modelcutoff.addModelSettings(sectionPanel, values->{}, false);
         cutOffs.add(modelcutoff);
         for (FunctionTreeNode child : node.getChildList()) {
            AbstractBreezeFunction childFunction = child.getFunction();
            if (childFunction instanceof PlsPredClassificationDescriptor) {
               addModels((DescriptorTreeNode) child, rightSettingsPanel, cutOffs);
            }
         }
      }
   }
   
   @Override
   public boolean showLeftSettingsPanel() {
      return false;
   }
   
   @Override
   public boolean showRightSettingsPanel() {
      return false;
   }

   /**
    * The argument is ignored. Calling super.showEntry directly leaves the entrydata field
    * unchanged and passes null as the new entry.
    */
   public void setData(boolean b) {
      super.showEntry(this.entrydata, null);
   }
   
   @Override
   public void showEntry(Object entrydata, Object newEntrydata) {
      super.showEntry(entrydata, newEntrydata);
      // The field is updated only after super.showEntry returns, so during that call it still
      // holds the previous entry.
      this.entrydata = entrydata;
   }
   
   private BreezeInnerTable getTable() {
      // The view panel's visualization must be a BreezeInnerTable, and any other type throws
      // ClassCastException.
      return (BreezeInnerTable) viewPanel.getVisualization();
   }

}
