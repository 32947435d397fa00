/*
 * Selection page that picks a chosen number of representative observation rows by running a
 * selection algorithm on a PCA or "Model Container" model under the data set. The algorithm list
 * is filled once from AbstractSelectionInfo.addExternSelection, and initPage refills the model
 * list. doSelection stores the selection type and hands the page to the project's interaction
 * handling. prepareInteraction then builds the current selection array, runs the algorithm in a
 * progress task and writes the returned row indexes into that array, combined with the prior
 * selection according to the type.
 */
package se.telsatia.map.data.datasettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.selection.AbstractSelectionPage;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.selection.AbstractSelectionInfo;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.model.AbstractModel;

public class RepresentativeSelectionPage extends AbstractSelectionPage {
	private final JComboBox modelComboBox = new JComboBox();
	private final JComboBox algorithmComboBox = new JComboBox();
	private final JTextField numberTextField = new JTextField();
	
	private AbstractDataInfo dataInfo;
	/**
	 * Type 1 adds picked rows to the prior selection, type 2 keeps a picked row only if it was
	 * already selected, and type 0 just sets the picked rows.
	 */
	private int selectionType = 0;
	private AbstractModel origModel;
	
	public RepresentativeSelectionPage(AbstractWindow window, DataSet dataSet, AbstractModel origModel) {
		super(window);
		this.origModel = origModel;
		dataInfo = dataSet.getObsDataInfo();
		
		setLayout(new GridBagLayout());
		
		add(new JLabel("Model:"),       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
   				               GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 12), 0, 0));
		add(modelComboBox,              new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
   				               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 12), 0, 0));
		add(new JLabel("Algorithm:"),   new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
   				               GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 12), 0, 0));
		add(algorithmComboBox,          new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
   				               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 12), 0, 0));
		add(new JLabel("Number:"),      new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
   				               GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 12), 0, 0));
		add(numberTextField,            new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
   				               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 12, 12), 0, 0));

		Vector ve = new Vector();
		AbstractSelectionInfo.addExternSelection(ve, dataSet);
		
		for(Object item : ve)
			algorithmComboBox.addItem(item);
		
		// Ten rows are suggested by default; the text is parsed only when the selection runs.
		numberTextField.setText(String.valueOf(10));
	}
		
	public AbstractWindow getWindow() {
		return window;
	}

	public void prepareInteraction() {
		final Project_GUI pgi = window.getProject_GUI();
		int groupID = dataInfo.getGroupID();
		// Interaction type 1 is the observation kind, the same code the wildcard page uses for
		// observation tables.
		InteractionArray last = pgi.getInteractionArray(1, groupID);
		
		// Types 1 and 2 read the prior selection while cur is written, so a copy is taken to keep
		// it as it stood before this run.
		if(last != null && selectionType != 0)
			last = last.cloneArray();
		
		// The current array is sized to the observation row count of this group.
		final InteractionArray cur = pgi.getInteractionArray(dataInfo.getCase(), 1, dataInfo.getRowCount(), groupID);
		
		// With no prior selection, type 2 has nothing to keep, so it stops; the other types read
		// cur as their prior selection.
		if(last == null || last.size() == 0) {
			if(selectionType == 2)
				return;

			last = cur;
		}
		
		// A final copy is needed because the anonymous task below reads it.
		final InteractionArray l =last; 
		new ProgressManagerImpl() {
			public Object doWork() {
				AbstractSelectionInfo asi = (AbstractSelectionInfo) algorithmComboBox.getSelectedItem();
				AbstractModel model = (AbstractModel) modelComboBox.getSelectedItem();
				
				// Type 1 keeps every row that was already selected.
				if(selectionType == 1)
					for(int i = 0; i < l.size(); i++)
						if(l.get(i))
							cur.set(i);
				
				int[][] selected;
				// With no model chosen, nothing is picked, and only the type 1 copy of the prior
				// rows takes effect.
				if(model != null) {
					// Integer.parseInt throws NumberFormatException on empty or non-numeric text.
					int toSelect = Integer.parseInt(numberTextField.getText());
					// The progress manager itself is passed to the algorithm; each inner array of
					// the result holds row indexes.
					selected = asi.getGroup(this, dataInfo.getDataSet(), model, toSelect, null);
					
					for (int[] aSelected : selected) {
						for (int x = 0; x < aSelected.length; x++) {
							int val = aSelected[x];
							if (selectionType == 2) {
								// Indexes beyond the prior array count as not selected before:
								// with 100 prior rows, row 120 is cleared.
								cur.set(val, val < l.size() && l.get(val));
							} else
								cur.set(val);
						}
					}
				}
				
				return null;
			}
		}.invokeNow();
	}
	
	/**
	 * References are dropped here, so the page must not be used to select after cleanup.
	 */
	protected void cleanUpChild() {
		super.cleanUpChild();

		window = null;
		dataInfo = null;
		origModel = null;
	}
	
	protected void doSelection(int type) {
		// The type must be stored before handing over, because prepareInteraction reads it.
		selectionType = type;
		window.getProject_GUI().doInteraction(this);
	}
	
	protected void initPage(AbstractWindow window) {
		DataSet dataSet = dataInfo.getDataSet();
		
		modelComboBox.removeAllItems();
		
        for (int i = 0; i < dataSet.getTreeNodeCount(); i++) {
        	Object obj = dataSet.getTreeNodeAt(i);
        	if(obj instanceof AbstractModel) {
                AbstractModel curModel = (AbstractModel) obj;
        		// Names are compared exactly, so only models named "PCA" or "Model Container" are
        		// offered.
        		if(curModel.getModelName().equals("PCA") || curModel.getModelName().equals("Model Container"))
        			modelComboBox.addItem(curModel);
        	}
        }
        
        // Algorithm and number fields are usable only when at least one model is listed.
        boolean enable = modelComboBox.getItemCount() > 0;
        
        modelComboBox.setEnabled(enable);
        
        // A given model is replaced by its parent when that parent is a model, then selected and
        // locked so the user cannot change it.
        if(origModel != null) {
        	if(origModel.getTreeParent() instanceof AbstractModel)
        		origModel = (AbstractModel) origModel.getTreeParent();        		

        	modelComboBox.setSelectedItem(origModel);
        	modelComboBox.setEnabled(false);
        }
        
        algorithmComboBox.setEnabled(enable);
        numberTextField.setEnabled(enable);		
	}
}
