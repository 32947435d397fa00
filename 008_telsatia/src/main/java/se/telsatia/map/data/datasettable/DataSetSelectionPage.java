/*
 * Builds a selection page that marks rows of one data info of a data set (observations or
 * variables) in an InteractionArray obtained from Project_GUI. initPage resets the controls and
 * shows only the radio group that matches the window's interactive tag. doSelection stores the
 * combine mode in selectionType and hands the page to Project_GUI.doInteraction.
 * prepareInteraction then filters every row through the Included checkbox and the active radio
 * group, and merges the result with the previous selection according to selectionType.
 */
package se.telsatia.map.data.datasettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.selection.AbstractSelectionPage;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow;

public class DataSetSelectionPage extends AbstractSelectionPage	{
	private final JCheckBox includedCheckBox = new JCheckBox("Included");
	private final JRadioButton allObsRadioButton = new JRadioButton("All", true);
	private final JRadioButton trainRadioButton = new JRadioButton("Train");
	private final JRadioButton testRadioButton = new JRadioButton("Test");
	private final JRadioButton allVarRadioButton = new JRadioButton("All", true);
	private final JRadioButton xRadioButton = new JRadioButton("X variables");
	private final JRadioButton yRadioButton = new JRadioButton("Y variables");
	
	/**
	 * Chosen once in the constructor and never replaced; every group ID, row count and filter
	 * column comes from it.
	 */
	private AbstractDataInfo dataInfo;
	/**
	 * Combine mode set by doSelection: 0 writes only rows that pass the filter, 1 also keeps rows
	 * already selected (union), 2 keeps only passing rows that were already selected
	 * (intersection).
	 */
	private int selectionType = 0;
	
	public DataSetSelectionPage( AbstractTable parent, DataSet dataset, boolean obs )	{
		super(parent);
	
		if ( obs )
			dataInfo = dataset.getObsDataInfo();
		else
			dataInfo = dataset.getVarDataInfo();
		
		setLayout( new GridBagLayout() );		
		
		// Both radio groups share column 1, rows 1 to 6; initPage hides one group, so only three
		// of these cells show at a time.
		add( new JLabel( "Select:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 12,12,0,0 ), 0, 0 ) );

		add( includedCheckBox, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 12,12,0,12 ), 0, 0 ) );
		
		ButtonGroup group1 = new ButtonGroup();
		group1.add( allObsRadioButton );
		group1.add( trainRadioButton );
		group1.add( testRadioButton );
		
		ButtonGroup group2 = new ButtonGroup();
		group2.add( allVarRadioButton );
		group2.add( xRadioButton );
		group2.add( yRadioButton );
		
		add( allObsRadioButton, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 12,30,0,12 ), 0, 0 ) );
		add( trainRadioButton, new GridBagConstraints( 1, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 12,30,0,12 ), 0, 0 ) );
		// The last button of each group takes weight 1 in both directions, soaking up extra space
		// so the controls stay packed at the top left.
		add( testRadioButton, new GridBagConstraints( 1, 3, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 12,30,12,12 ), 0, 0 ) );
		
		add( allVarRadioButton, new GridBagConstraints( 1, 4, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 12,30,0,12 ), 0, 0 ) );
		add( xRadioButton, new GridBagConstraints( 1, 5, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 12,30,0,12 ), 0, 0 ) );
		add( yRadioButton, new GridBagConstraints( 1, 6, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 12,30,12,12 ), 0, 0 ) );
	}
	
	public InteractionArray getInteractionArray(int bFlag)	{
		// Only flags 1 and 2 have an interaction array for this page's group; any other flag
		// yields null.
		if( bFlag==1 || bFlag==2 )
			return window.getProject_GUI().getInteractionArray(bFlag, dataInfo.getGroupID());
		else
			return null;
	}
	
	public AbstractWindow getWindow() {
		return window;
	}
	
	public void prepareInteraction() {
		Project_GUI gui = window.getProject_GUI();
		
		// Data type 0 maps to 1 and every other type maps to 0; interaction type is then 1 or 2
		// respectively. Example: data type 0 gives infoDataType 1, interaction type 1, the
		// train/test columns and the observation radio group.
		int infoDataType = ( dataInfo.getDataType()==0 )? 1 : 0;
		int infoInteractionType = ( infoDataType!=0 )? 1 : 2;
		
		int groupID = dataInfo.getGroupID();
		
		InteractionArray selected = gui.getInteractionArray(infoInteractionType, groupID);
		
		// Cloned for modes 1 and 2 so the loop reads a fixed copy of the previous selection,
		// independent of writes to array.
		if ( selected!=null && selectionType!=0 )
			selected = selected.cloneArray();
		
		InteractionArray array = gui.getInteractionArray(dataInfo.getCase(), infoInteractionType, dataInfo.getRowCount(), groupID);
				
		// With no previous selection, an intersection can select nothing, so mode 2 stops early;
		// the other modes fall back to comparing against array itself.
		if ( selected==null || selected.size()==0 )	{
			if ( selectionType==2 )
				return;
			
			selected = array;
		}
		
		
		// Read the columns used to filter the rows (1 = included, 3 = X/Y tag, 4 = train, 5 = test)
		
		InnerColumnBoolean p1 = (InnerColumnBoolean)dataInfo.getGroupColumnByType(1).getPrimaryColumn();
		
		InnerColumnBoolean p2 = null;
		InnerColumnBoolean p3 = null;
		InnerColumnBoolean p4 = null;
		
		// True when the active group's "All" button is selected, meaning no train/test or X/Y
		// filter applies.
		boolean obs;
		
		if ( infoDataType==0 )	{
			obs = allVarRadioButton.isSelected();
			p4 = (InnerColumnBoolean)dataInfo.getGroupColumnByType(3).getPrimaryColumn();
		}
		else	{
			obs = allObsRadioButton.isSelected();
			p2 = (InnerColumnBoolean)dataInfo.getGroupColumnByType(4).getPrimaryColumn();
			p3 = (InnerColumnBoolean)dataInfo.getGroupColumnByType(5).getPrimaryColumn();
		}

		boolean doSelecton;
		
		
		// Write the selection
		
		for ( int i=0; i<dataInfo.getRowCount(); ++i )	{
			
			doSelecton = true;

			
			// Each filter below only runs while doSelecton is still true, so every checked column
			// must agree for a row to be selected.
			if ( includedCheckBox.isSelected() )
				doSelecton = p1.getValueBool(i);
			
			if ( !obs )	{
				if ( doSelecton && trainRadioButton.isSelected() )
					doSelecton = p2.getValueBool(i);
				
				if ( doSelecton && testRadioButton.isSelected() )
					doSelecton = p3.getValueBool(i);
				
				// X keeps rows whose X/Y column is true and Y keeps rows whose column is false.
				if ( doSelecton && (xRadioButton.isSelected() || yRadioButton.isSelected()) )	{
					if ( xRadioButton.isSelected() )
						doSelecton = p4.getValueBool(i);
					else
						doSelecton = !p4.getValueBool(i);
				}
			}
			
			if ( doSelecton )	{
				if ( selectionType==2 )	{
					// Rows past the end of the previous selection count as unselected, so a
					// shorter old array cannot cause an out-of-range read.
					array.set( i, i<selected.size() && selected.get(i) );
				}
				else	{
					array.set(i);
				}
			}
			else if ( selectionType==1 && i<selected.size() && selected.get(i) )
				array.set(i);
		}
	}
	
	protected void cleanUpChild()	{
		super.cleanUpChild();
		// Dropped after the parent's cleanup so the page no longer holds the window.
		window = null;
	}
	
	protected void doSelection(int selectionType)	{
		this.selectionType = selectionType;
		window.getProject_GUI().doInteraction(this);
	}

	protected void initPage(AbstractWindow window)	{

		includedCheckBox.setSelected(true);
		allObsRadioButton.setSelected(true);
		allVarRadioButton.setSelected(true);
		
		// Tag 1 shows the train/test group, and any other tag shows the X/Y group. The hidden
		// group keeps "All" selected.
		boolean observation = ( window.getInteractiveTag()==1 );

		allObsRadioButton.setVisible(observation);
		trainRadioButton.setVisible(observation);
		testRadioButton.setVisible(observation);
		
		allVarRadioButton.setVisible(!observation);
		xRadioButton.setVisible(!observation);
		yRadioButton.setVisible(!observation);
		
	}
	


}
