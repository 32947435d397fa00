/*
 * Lists workflows with five views: overview, measurement table, analyse tree, explore, and
 * import/export. It creates new Workflow entries under the workspace play path. When a study
 * context is set, the new workflow's analysis tree is built from the study's tree and display
 * settings are copied; otherwise the tree root is the default "None" function. Opening a workflow
 * shows a PlayGroupPanel, and a study context also supplies the suggested name for the next entry.
 */
package se.telsatia.breeze.frontend.main.play;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.spatial.GridInsetsSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.RepresentativeSegmentation;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PostProcessingPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.play.group.PlayGroupPanel;
import se.telsatia.breeze.frontend.main.play.group.panel.PostProcessingPlayPanel;
import se.telsatia.breeze.frontend.main.record.panel.EditMeasurementTableInteraction;
import se.telsatia.breeze.frontend.main.record.panel.GroupExplorePanel;

public class PlayWorkflowPanel extends WorkflowMainPanel {

	public PlayWorkflowPanel(BreezeProgress bp, BreezeFrame frame) {
		// With no study context, new workflows start from the "None" root.
		this(bp, frame, null);
	}

	public PlayWorkflowPanel(BreezeProgress bp, BreezeFrame frame, Workflow study) {
		super(frame, BreezeType.Workflow);

		List<ViewClass> views = new ArrayList<>();
		//Overview
		views.add(new ViewClass("Overview", new WorkflowOverviewPanel(this)));
		//Measurements
		views.add(new ViewClass("Table", new EditMeasurementTableInteraction(this, null)));
		//Analyse Tree
		views.add(new ViewClass("Analyse Tree", new GraphOverviewPanel(this, null)));
		//Explore
		views.add(new ViewClass("Explore", new GroupExplorePanel(bp, this, null)));
		//Post Processing
		views.add(new ViewClass("Import / Export", new PostProcessingPlayPanel(this, PostProcessingPanel.BreezeLevel.Workflow)));
		
		// The views are paired with the master cache's workflow list.
		setLists(views, BreezeMasterCache.getInstance().getWorkflowList(), "Workflow_big"); //$NON-NLS-1$
		
		// createEntryLocal and getNextEntryName read this context later.
		setStudyContext(study);
	}

	@Override
	protected Entry createEntryLocal(Entry copy, String name) {

		// The new workflow gets an empty EvaluationTree in its "workflow" function tree list; its
		// root is set below.
		Workflow entry = new Workflow(name, WorkspaceManager.getInstance().getWorkspace().getPlayPath());
		FunctionTreeList context = entry.getContextHolder().getFunctionTreeList("workflow"); //$NON-NLS-1$
		EvaluationTree tree = new EvaluationTree();
		context.addChild(tree);
		
		// With a study, the tree comes from the study, a "Default" limit is created from the model
		// with an empty progress manager, and image and scale settings are copied.
		Workflow study = getStudyContext();
		if(study != null) {
			createWorkflowFromStudyContext(study, entry);
			VisualisationNode visNode = entry.getVisualisationNode();
			visNode.addLimit(visNode.createLimitFromModel(BreezeProgressManager.createEmpty(), "Default"));
			//Copy setting from study
			entry.setMaxLines(study.getMaxLines());
			entry.setColorScale(study.getColorScale());
			entry.setReferenceConvertTo(study.getReferenceConvertTo());
			entry.setImageHistogramPerctage(study.getImageHistogramPerctage());
			entry.setImageHistogramBucketSize(study.getImageHistogramBucketSize());
			entry.setImageHistogramNormalizeMin(study.getImageHistogramNormalizeMin());
			entry.setImageHistogramStrechAll(study.getImageHistogramStrechAll());
			entry.setImageHistogramRange(study.getImageHistogramRange());
		} else {
			// Without a study, the tree root is the default function named "None".
			tree.setRoot(FunctionHelper.createDefaultFunction("None"));
		}
		
		entry.save();
		
		entry.createDefaultGroup();
		
		return entry;
	}
	
	/**
	 * Create the function tree for the new workflow from a clone of the
	 * function tree of the study entry.
	 * 
	 * Representative and grid inset segmentations without any child
	 * in their default port are removed.
	 * 
	 * If no descriptor uses an analyse, model descriptors for the first
	 * matching analyse with factors are added to the last segmentation
	 * port, or to the root if there is no segmentation.
	 * 
	 * @param study the study entry to copy the tree from
	 * @param workflow the new workflow
	 */
	private void createWorkflowFromStudyContext(Workflow study, Workflow workflow) {
		// The study uid becomes this workflow's study id, which is the value later matched against
		// analyses and spectral groups when workflows are duplicated.
		workflow.setStudyId(study.getUid());
		
		// Filtering and any added descriptors act on the tree returned by clone, and that tree
		// becomes the new workflow's root.
		FunctionTreeNode oldRoot = study.getRoot().clone(true);
		filterSegmentations(oldRoot);
		workflow.getAnalyseTree().setRoot(oldRoot);

		// Descriptors are gathered after filtering, so any under removed segmentations are not
		// counted.
		List<DescriptorTreeNode> desList = oldRoot.getAllDescriptorNodes();
		if (!hasAnalyse(desList)) {
			SegmentationNode seg = SegmentationNode.getLastSegmentationNode(oldRoot);
			if(seg != null) {
				addModelDescriptorsToNode(desList, seg.getDefaultPort());
			} else {
				addModelDescriptorsToNode(desList, oldRoot);
			}
		}
		
		workflow.getVisualisationNode().setDefaultLevel(true, true);
	}

	/**
	 * True as soon as any descriptor refers to an analysis.
	 */
	private boolean hasAnalyse(List<DescriptorTreeNode> desList) {
		for (DescriptorTreeNode n : desList) {
			if(n.getAnalyse() != null) {
				return true;
			}
		}
		return false;
	}

	private void filterSegmentations(FunctionTreeNode oldNode) {

		if (shouldFilter(oldNode)) {
			oldNode.getParent().removeChild(oldNode);
		} else {
			// The children are copied first because filtering a child removes it from this node's
			// child list while the loop runs.
			List<FunctionTreeNode> children =new ArrayList<>(oldNode.getChildList());
			for (FunctionTreeNode child : children) {
				filterSegmentations(child);
			}
		}
	}

	private boolean shouldFilter(FunctionTreeNode oldNode) {
		AbstractBreezeFunction fcn = oldNode.getFunction();
		if(fcn instanceof RepresentativeSegmentation ||
				fcn instanceof GridInsetsSegmentation) {
			// These two segmentation types are assumed to sit in SegmentationNode instances.
			SegmentationNode segNode = (SegmentationNode) oldNode;
			
			return segNode.getDefaultPort().getChildCount() == 0;
		}
		return false;
	}

	private void addModelDescriptorsToNode(
			List<DescriptorTreeNode> desList, 
			FunctionTreeNode parent) {
		// Cache analyses are scanned in order. The first one that matches contextFilter, is not
		// used by any descriptor, and has a non-null factor list gets one PLS prediction
		// descriptor per factor: classification or quantification, depending on its model method.
		// For example, a classification analysis with 3 factors adds 3 classification descriptors
		// under parent.
		for (BasicAnalyse ba : BreezeMasterCache.getInstance().getAnalyseList()) {
			if (contextFilter.matches(ba)) {
				if(!hasAnalyse(desList, ba)) {
					BasicAnalyse.ModelMethod method = ba.getModelMethod();
					
					Iterable<Factor> factorList = ba.getFactorList();
					if(factorList != null) {
						for(Factor f : factorList) {
							FunctionTreeNode node = null;
							if(method.isClassification()) {
								node = FunctionHelper.createNew(new PlsPredClassificationDescriptor.Info());
							} else if (method.isQuantification()) {
								node = FunctionHelper.createNew(new PlsPredQuantificationDescriptor.Info());
							}
							
							AbstractModelDescriptor d = (AbstractModelDescriptor) node.getFunction();
							d.setAnalyse(ba);
							d.setFactor(f);
							parent.addChild(node);
						}
						// The return sits inside the null check, so analyses without a factor list
						// are skipped and the scan goes on.
						return;
					}
				}
			}
		}
	}

	private boolean hasAnalyse(List<DescriptorTreeNode> desList, BasicAnalyse ba) {
		for (DescriptorTreeNode n : desList) {
			// Calling equals on the analysis handles descriptors whose analysis is null.
			if(ba.equals(n.getAnalyse())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected BreezeMainPanel createOpenPanel(BreezeProgress bp, Object o) {
		// The opened object must be a Workflow.
		return new PlayGroupPanel(bp, frame, (Workflow) o);
	}

	@Override
	public String getEntryName() {
		return "Workflow";
	}

	@Override
	public String getNextEntryName() {
		// With a study context, the suggested name is the study's name; otherwise the inherited
		// default is used.
		Workflow study = getStudyContext();
		if(study != null) {
			return study.getName();
		}
		return super.getNextEntryName();
	}
}
