/*
 * Selection page that selects rows of one table by matching user-entered patterns. It matches
 * either against a description column of that table or against the values that one row of the
 * other table holds in the original matrix. The source list holds dataInfo1's column names, then a
 * separator, then dataInfo2's non-empty primary values, and the chosen entry's position relative
 * to separatorIndex decides which matcher runs. prepareInteraction builds the current and prior
 * selection arrays, checks every pattern, and then the matcher combines the matches with the prior
 * selection according to the type stored by doSelection.
 */
package se.telsatia.map.data.datasettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.selection.AbstractSelectionPage;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow;

public class WildcardSelectionPage extends AbstractSelectionPage {
	private DataSet dataset;
	private final JComboBoxCell createComboBox;
	private AbstractDataInfo dataInfo1;
	private AbstractDataInfo dataInfo2;
	private final JTextArea regexField;
	private int separatorIndex = -1;
	private int selectionType = 0;
	private final boolean isObservationTable;

	public WildcardSelectionPage (AbstractWindow window, DataSet dataset, boolean isObservationTable) {
		super(window);
		this.dataset = dataset;
		this.isObservationTable = isObservationTable;

		createComboBox = new JComboBoxCell();
		
		// dataInfo1 is always the side being selected and dataInfo2 the other side, swapped by the
		// table kind.
		if(isObservationTable) {
			dataInfo2 = dataset.getVarDataInfo();
			dataInfo1 = dataset.getObsDataInfo();
		}
		else {
			dataInfo1 = dataset.getVarDataInfo();
			dataInfo2 = dataset.getObsDataInfo(); 
		}
		
		regexField = new JTextArea();
		JScrollPane jsp = new JScrollPane();
		jsp.setViewportView(regexField);
		
		setLayout(new GridBagLayout());
		add(new JLabel("Source:"),      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				               GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 12, 0, 0), 0, 0));
		add(createComboBox,             new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				               GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));		
		add(new JLabel("Matching expression(s):"),	new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
				               GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 12, 6, 12), 0, 0));
		add(jsp,                        new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
				               GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 12, 12), 0, 0));
	}
	
	public AbstractWindow getWindow() {
		return window;
	}

	public void prepareInteraction() {
		Project_GUI pgi = window.getProject_GUI();
		int groupID = dataInfo1.getGroupID();
		// Observation tables use interaction type 1 and variable tables type 2.
		int type = isObservationTable ? 1 : 2;
		int c = -1;
		
		InteractionArray last = pgi.getInteractionArray(type, groupID);
		try {
			// If the row count cannot be read, c stays -1 and only the prior array's size counts.
			c = dataInfo1.getGroupColumnByType(0).getRows();
		}
		catch(Exception e) {
			
		}
		
		if(last != null && selectionType != 0)
			last = last.cloneArray();
		
		// The array covers whichever is larger: 50 prior entries and 60 rows give 60, while no
		// prior array and c = -1 give 0.
		InteractionArray cur = pgi.getInteractionArray(dataset.getCase(), type, Math.max(last != null ? last.size() : 0, c), dataInfo1.getGroupID());
		
		// Type 2 keeps only rows that were selected before, so with no prior selection it does
		// nothing; the other types read cur itself as the prior state.
		if(last == null || last.size() == 0) {
			if(selectionType == 2)
				return;

			last = cur;
		}
		
        // Each line of the text area is one pattern; StringTokenizer skips empty lines.
        StringTokenizer st = new StringTokenizer(regexField.getText(), "\n");
        String[] regex = new String[st.countTokens()];
        
        int i = 0;
        try {
			while(st.hasMoreTokens()) {
				// Both "*" and ".*" become ".*", so "ab*" and "ab.*" both give "ab.*"; matching
				// uses String.matches, so a pattern must match the whole text.
				regex[i] = st.nextToken().replaceAll("(\\.\\*|\\*)", ".*");
				
				// Compiling here only checks the pattern, so the dialog appears before any row is
				// changed.
				Pattern.compile(regex[i]);
				i++;
			}
			
			if(isCurrentlyDescriptionColumn())
				selectFromObs(last, cur, regex);
			else
				selectFromVar(last, cur, regex);
		}
		catch (PatternSyntaxException e) {
			// i is not advanced for the failing line, so regex[i] names the bad pattern.
			JOptionPane.showConfirmDialog(this, "\"" + regex[i] + "\" is not a valid expression", "Invalid expression", 
					                      JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	protected void cleanUpChild() {
		super.cleanUpChild();

		window = null;
		dataset = null;
	}
	
	protected void doSelection(int type) {
		selectionType = type;
		window.getProject_GUI().doInteraction(this);
	}
	
	protected void initPage(AbstractWindow curWindow) {
		fillCreateBox();
	}
	
	/**
	 * Rebuilt on every initPage, so the list reflects the current columns and rows.
	 */
	private void fillCreateBox() {
		createComboBox.removeAllItems();
		
		// If either side is missing, the list stays empty.
		if(dataInfo1 == null || dataInfo2 == null)
			return;
		
		// First add all column headers
		DataGroupValues dgb1 = dataInfo1.getGroupColumnByType(0);
		int columns = dgb1.getColumnCount();
		for (int i = 0; i < columns; i++) {
			ComboItem ci = new ComboItem(dgb1.getColumnName(i), 0, i, false);
			createComboBox.addItem(ci);
		}
		
		// Then add all rows
		DataGroupValues dgb2 = dataInfo2.getGroupColumnByType(0);
		AbstractInnerColumn aic = dgb2.getPrimaryColumn();
		if(aic != null) {
			// separatorIndex equals the number of column entries: with 4 columns, indexes 0 to 3
			// are columns.
			separatorIndex = createComboBox.getItemCount();
			createComboBox.addSeparator();
			int i = 1;
			for(int n = aic.getSize(); i <= n; i++) {
				Object value = aic.getValue(i - 1);
				if(value != null && !value.equals("")) {
					// Labels count from 1 but store the 0-based row position: the third row with
					// value "A" shows "3: A" with index 2.
					ComboItem ci = new ComboItem(i + ": " + value, 1, i - 1, false);
					createComboBox.addItem(ci);
				}
			}
		}
	}
	
	/**
	 * @return current active column (description)
	 */
	private InnerColumnString getCurrentColumn() {
		boolean descColumn = isCurrentlyDescriptionColumn();
		int index = createComboBox.getSelectedIndex();

		// Columns are listed first from index 0, so the list index equals the inner column index.
		return descColumn ? (InnerColumnString) dataInfo1.getGroupColumnByType(0).getInnerColumn(index) : null;
	}
	
	/**
	 * Check so that user have selected description column in createComboBox
	 * @return true if description column is selected
	 */
	private boolean isCurrentlyDescriptionColumn() {
		// With separatorIndex -1, every pick counts as a description column.
		return separatorIndex < 0 || createComboBox.getSelectedIndex() < separatorIndex;
	}
	
	private void selectFromObs(BooleanArray last, BooleanArray cur, String[] regex) {
		InnerColumnString descCol = getCurrentColumn();
		int n = descCol.getSize();
		String actStr;
		
        // A null value never matches. On a match, type 2 keeps the prior state and other types
        // select the row. On no match, type 1 keeps the prior state and other types clear it. This
        // makes type 0 replace, type 1 add, and type 2 intersect.
        for(int i = 0; i < n; i++) {
        	actStr = descCol.getValueLocal(i);
        	boolean found = false;
        	for (String aRegex : regex) {
				if (actStr != null && actStr.matches(aRegex)) {
        		
					if (selectionType == 2 && last != null)
						cur.set(i, last.get(i));
					else
						cur.set(i);

					found = true;
					break;
				}
			}
        	
        	if(!found) {
        		if(selectionType == 1 && last != null)
        			cur.set(i, last.get(i));
        		else
        			cur.set(i, false);
        	}
        }
	}
	
	private void selectFromVar(BooleanArray last, BooleanArray cur, String[] regex) {
		Double value;
		// The row count comes from the first inner column of the side being selected.
		int n = dataInfo1.getAllInnerColumn(0).getSize();
		// The list entry holds the row position it was made from; rows with an empty primary
		// value have no entry.
		int col = ((ComboItem) createComboBox.getSelectedItem()).getIndex();
		AbstractDataMatrix adm = dataset.getOriginalMatrix();

        for(int i = 0; i < n; i++) {
        	// Observation tables read down the chosen variable's column, while variable tables
        	// read along the chosen observation's row.
        	value = isObservationTable ? adm.getValue(i, col) : adm.getValue(col, i); 
        	boolean found = false;
        	
        	for (String aRegex : regex) {
				// Values are matched in Double.toString form, so 2.0 becomes "2.0" and the pattern
				// "2" fails while "2*" matches.
				if (Double.toString(value).matches(aRegex)) {
					if (selectionType == 2)
						cur.set(i, last.get(i));
					else
						cur.set(i);

					found = true;
					break;
				}
			}
        	
        	// These are the same type rules as in selectFromObs, applied to numeric values.
        	if(!found) {
        		if(selectionType == 1)
        			cur.set(i, last.get(i));
        		else
        			cur.set(i, false);
        	}
        }
	}
}
