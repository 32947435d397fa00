/*
 * Collects the options for adding samples: which manual segmentation receives them, which class
 * they go to, whether to take only included pixels, and whether to merge them into one sample. The
 * constructor looks up existing manual segmentations and fills the class choice from the selected
 * segmentation's category factor. The caller reads the choices through the getters and calls
 * getOrCreateSegmentationNode, which creates and saves a new manual segmentation in the workflow
 * when none was offered.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.awt.Insets;
import java.util.List;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.realtime.segmentation.spatial.ManualSegmentation;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;

public class AddSamplesPanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel
{
	/**
	 * Workflow searched for segmentations and, when needed, modified and saved by
	 * getOrCreateSegmentationNode.
	 */
	private final Workflow workflow; 
	
	private final BreezeComboBoxInputField<SegmentationNode> segmenationComboBox = new BreezeComboBoxInputField<SegmentationNode>("Segmentation", "", BreezeInputFieldHelper.Format.TwoRows);
	private final BreezeComboBoxInputField<CatClass> classComboBox = new BreezeComboBoxInputField<CatClass>("Class", "", BreezeInputFieldHelper.Format.TwoRows);
	private final BreezeCheckBox addOnlyIncludedCheckBox = new BreezeCheckBox("Add only from included pixels", true);
	private final BreezeCheckBox mergeCheckBox = new BreezeCheckBox("Merge into one sample", false);
	
	public AddSamplesPanel(Workflow workflow)
	{
		this.workflow = workflow; 
		List<SegmentationNode> list = getManualSegmentations(workflow);
		
		String text = "Add samples to";
		// With no existing manual segmentation the label tells the user a new one will be created.
		if(list.isEmpty())
			text += " a new manual segmentation";
		
		add(new BreezeLabel(text), GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));


		segmenationComboBox.setRenderer(new BreezeTablePanel.FunctionCellRenderer());
		// On each segmentation change the class list is rebuilt: cleared, filled with the classes
		// of the segmentation's category factor, preset to the segmentation's current class, and
		// hidden when it ends up empty.
		segmenationComboBox.setChangedListener(e -> {
			classComboBox.removeAllItems();
			SegmentationNode node = segmenationComboBox.getSelectedItem();
			if(node != null)
			{
				// Cast holds because getManualSegmentations only returns manual segmentations.
				ManualSegmentation segmentation = (ManualSegmentation)node.getFunction(); 
				CategoryFactor cf = segmentation.getCategoryFactor(null);
				if(cf != null)
				{
					classComboBox.addList(cf.getClasses());
					classComboBox.setSelectedItem(segmentation.getCatClass());
				}
			}
			classComboBox.setVisible(classComboBox.getItemCount() > 0);
		});
		
		segmenationComboBox.addList(list);
		// The segmentation chooser is placed only when there is at least one candidate.
		if(segmenationComboBox.getItemCount() > 0)
			add(segmenationComboBox, GridBagHelper.create(getComponentCount(), new Insets(24, 30, 0, 24)));
			
		// With exactly one candidate it is shown but locked, so the choice is fixed.
		segmenationComboBox.setEnabled(segmenationComboBox.getItemCount() > 1);

		classComboBox.setRenderer(new SelectMembersPanel.CatClassListCellRenderer());
		classComboBox.setVisible(classComboBox.getItemCount() > 0);
		add(classComboBox, GridBagHelper.create(getComponentCount(), new Insets(24, 30, 0, 24)));
		
		addEndBlock();
		
		add(addOnlyIncludedCheckBox, GridBagHelper.create(getComponentCount(), new Insets(24, 30, 0, 24)));
		add(mergeCheckBox, GridBagHelper.create(getComponentCount(), new Insets(12, 30, 0, 24)));
		
	}

	/**
	 * Always null; callers read the individual getters instead.
	 */
	public Object getResult()
	{
		return null;
	}

	/**
	 * Returns the selected segmentation, or with none selected creates a manual segmentation,
	 * builds its ports, attaches it under the workflow root, resets the default level and saves
	 * the workflow, so each call with an empty chooser adds a node.
	 */
	public SegmentationNode getOrCreateSegmentationNode()
	{
		SegmentationNode node = segmenationComboBox.getSelectedItem(); 
		if(node == null)
		{
			node = (SegmentationNode)FunctionHelper.createNew(new ManualSegmentation.Info());
			node.recreateSegmentationPorts(workflow);
			workflow.getRoot().addChild(node);
			workflow.getVisualisationNode().setDefaultLevel(true);
			workflow.save();
		}
		return node;
	}
	
	public boolean addOnlyIncuded()
	{
		return addOnlyIncludedCheckBox.isSelected(); 
	}

	public boolean merge()
	{
		return mergeCheckBox.isSelected(); 
	}
	
	public CatClass getCatClass()
	{
		return classComboBox.getSelectedItem(); 
	}
	
	/**
	 * Looks at the current segmentation level first; if it holds none, scans levels 0 to 2 and
	 * stops at the first with any, resetting the default level and saving. Example: current level
	 * empty, level 0 empty, level 1 has two, so two are returned and the workflow is saved.
	 */
	protected static List<SegmentationNode> getManualSegmentations(Workflow workflow)
	{
		List<SegmentationNode> list = workflow.getSegmentationNodes(workflow.getSegmentationLevel()).getManualSegmentations(); 
		if(list.isEmpty())
		{
			for(int level = 0; level <= 2; level++)
			{
				list.addAll(workflow.getSegmentationNodes(level).getManualSegmentations());
				if(list.size() > 0)
				{
					workflow.getVisualisationNode().setDefaultLevel(true);
					workflow.save();
					break;
				}
			}
		}
		return list; 		
	}
}
