/*
 * Shows editable key/value properties as a two-column table, with a text area below that holds the
 * value of the selected row. Every view reads one shared list of PropertiesElement rows. The table
 * model, the toolbar buttons and the selection listener all change that list, and the listener
 * copies the text area back into the previously selected row before it shows the next one. Rows
 * marked fixed are added by setText for the user name and the project and raw file paths, and they
 * cannot be edited in either place. Properties travel as one string in the "key&#value&&" format,
 * which getProperties writes and the two static parsers read.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.datasetcontainer.Case;

public class PropertiesPanel extends JPanel {
	private final PropertiesTableModel tableModel;
	
	/**
	 * Reads and writes the outer propertiesList directly, so the outer class must fire a table
	 * event after changing that list before the table shows the change.
	 */
	private class PropertiesTableModel extends AbstractTableModel implements TableModel {
		@Override
		public int getColumnCount() {
			return 2;
		}
		
		@Override
		public String getColumnName(int columnIndex) {
			return columnIndex == 0 ? "Key" : "Value";
		}
		
		@Override
		public int getRowCount() {
			return propertiesList != null ? propertiesList.size() : 0;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			PropertiesElement element = propertiesList.get(rowIndex);
			return columnIndex == 0 ? element.key : element.value;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Fixed rows stay read-only in both columns, so their key and value can only change
			// through code.
			return !propertiesList.get(rowIndex).fixed;
		}
		
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			PropertiesElement element = propertiesList.get(rowIndex);
			if (columnIndex == 0) {
				// String.valueOf turns a null cell value into the text "null" rather than failing.
				element.key = String.valueOf(value);
			} else {
				element.value = String.valueOf(value);
                // Keeps the text area in step with a value typed into the table for the selected
                // row; otherwise the selection listener would later copy the old text area content
                // back over the edit.
                propertiesTextArea.setText(element.value);
			}
		}
	}
	
	/**
	 * Opens the panel alone in a frame with three sample properties and a null Project_GUI, so no
	 * fixed rows are added.
	 */
	public static void main(String[] args) throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		JFrame f = new JFrame();
		
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Properties properties = new Properties();
		
		properties.put("Username", "Test user");
		properties.put("Serie number", "12345");
		properties.put("Comment", "Test comment");
		
		PropertiesPanel testPanel = new PropertiesPanel(null, properties);

		f.getContentPane().add(testPanel, BorderLayout.CENTER);
		
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}
	
	// Entries are separated by "&&", key and value within an entry by "&#".
	public static List<PropertiesElement> parsePropertiesProperties(List<PropertiesElement> propertiesList, String propertiesString) {
		// An empty string returns null instead of the list, so callers must check; the given list
		// is only appended to here, never cleared.
		if (propertiesString.length() > 0) {
			// split drops trailing empty strings, so "A&#1&&" yields one entry and "&&" alone
			// yields none, returning the list unchanged but not null.
			String[] keyValueStrings = propertiesString.split("&&");
			for (String keyValueString : keyValueStrings) {
				String[] elements = keyValueString.split("&#");
				// A missing part keeps its default, so the entry "B" gets the value "Value"; an
				// entry starting with "&#" has an empty key and is skipped.
				String key = "Key", value = "Value";
				if (elements.length > 0)
					key = elements[0];
				if (elements.length > 1)
					value = elements[1];
				if (key.length() > 0)
					propertiesList.add(new PropertiesElement(key, value, false));
			}
			return propertiesList;
		} else {
			return null;
		}
	}
	
	/**
	 * Turns a stored properties string into one "key: value" line per entry, for example
	 * "A&#1&&B&#" gives "A: 1" then "B".
	 */
	public static String parsePropertiesString(String propertiesString) {
		StringBuilder builder = new StringBuilder();
		if (propertiesString == null || propertiesString.length() == 0)
			return "";
		// Cannot be null here, because the empty string already returned above.
		List<PropertiesElement> tempElements = parsePropertiesProperties(new ArrayList<PropertiesElement>(), propertiesString);
		for (PropertiesElement element : tempElements) {
			if (builder.length() > 0)
				builder.append("\n");
			builder.append(element.key);
			// The default text "Value" counts as no value, so such an entry shows its key alone.
			if (element.value != null && element.value.length() > 0 && !element.value.equals("Value")) {
				builder.append(": ");
				builder.append(element.value);
			}
		}
		return builder.toString();
	}
	
	private JTable jtable = null;
	private final JTextArea propertiesTextArea = new JTextArea();
	private final List<PropertiesElement> propertiesList = new ArrayList<PropertiesElement>();
	/**
	 * Row whose value the text area is showing; the selection listener overwrites its value from
	 * the text area when the selection moves away.
	 */
	private PropertiesElement lastElement = null;
	
	private final Project_GUI projectGUI;
	
	public PropertiesPanel(Project_GUI projectGUI) {
		this.projectGUI = projectGUI;
		setLayout(new BorderLayout());
		
		JToolBar toolBar = new JToolBar();

  	  	toolBar.setFloatable(false);

  	  	tableModel = new PropertiesTableModel();
  	  	
  	  	JButton addButton = new JButton("Add");
  	  	addButton.setIcon(new ImageIcon(Evince.class.getResource("gif/compplus.gif")));
		
  	  	// fireTableStructureChanged clears the selection, so the new last row is selected
  	  	// afterwards, which loads it into the text area.
  	  	addButton.addActionListener(event -> {
  	  		propertiesList.add(new PropertiesElement("Key", "Value", false));
  	  		tableModel.fireTableStructureChanged();
  	  		int rowIndex = propertiesList.size() - 1;
  	  		jtable.setRowSelectionInterval(rowIndex, rowIndex);
  	  	});
		
		toolBar.add(addButton);

  	  	JButton removeButton = new JButton("Remove");
  	  	removeButton.setIcon(new ImageIcon(Evince.class.getResource("gif/compminus.gif")));

		removeButton.addActionListener(event -> {
			int selectedRow = jtable.getSelectedRow();
			if (selectedRow >= 0) {
				propertiesList.remove(selectedRow);
				tableModel.fireTableStructureChanged();
  	  	  		// Removing row 2 moves the selection to row 1; removing row 0 selects the new row
  	  	  		// 0 if any row is left.
  	  	  		selectedRow--;
  	  	  		if (selectedRow >= 0)
  	  	  			jtable.setRowSelectionInterval(selectedRow, selectedRow);
  	  	  		else if (jtable.getRowCount() > 0)
  	  	  			jtable.setRowSelectionInterval(0, 0);
			}
		});
		
		toolBar.add(removeButton);

		this.add(toolBar, BorderLayout.NORTH);
  	  	
		final JSplitPane splitPane = new JSplitPane();

		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		this.add(splitPane, BorderLayout.CENTER);

		jtable = new JTable(tableModel);

  	  	jtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  	  	jtable.getSelectionModel().addListSelectionListener(event -> {
  	  		if (event.getSource() == jtable.getSelectionModel()) {
  	  			// Saves the edited text into the row being left, also when a structure change
  	  			// clears the selection.
  	  			if (lastElement != null && !lastElement.fixed)
  	  				lastElement.value = propertiesTextArea.getText();
				// This is -1 when the selection was cleared; the text area then keeps its text and
				// lastElement stays set.
				int selectedRow = jtable.getSelectedRow();
                if (selectedRow >= 0) {
                	lastElement = propertiesList.get(selectedRow);
                    propertiesTextArea.setText(lastElement.value);
                    // A fixed row's value is shown but cannot be changed in the text area.
                    propertiesTextArea.setEnabled(!lastElement.fixed);
                    propertiesTextArea.setEditable(!lastElement.fixed);
                }
			}
  	  	});
  	  	
  	  	JScrollPane tableScrollPane = new JScrollPane();
  	  	tableScrollPane.setViewportView(jtable);
  	  	// The split is vertical, so the left component is the top one: table above, text area
  	  	// below.
  	  	splitPane.setLeftComponent(tableScrollPane);
  	  	JScrollPane propertiesScrollPane = new JScrollPane();
  	  	propertiesScrollPane.setPreferredSize(new Dimension(200, 200));
  	  	propertiesTextArea.setPreferredSize(new Dimension(0, 100));
  	  	propertiesScrollPane.setViewportView(propertiesTextArea);
  	  	splitPane.setRightComponent(propertiesScrollPane);
  	  	
  	  	splitPane.setDividerLocation(300);
  	}
	
	public PropertiesPanel(Project_GUI projectGUI, Properties properties) {
		this(projectGUI);
		// Properties iterates in hash order, so the rows are not sorted and need not follow the
		// order in which the entries were put.
		for (Entry<Object, Object> entry : properties.entrySet())
			propertiesList.add(new PropertiesElement(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()), false));
        tableModel.fireTableStructureChanged();
        if (jtable.getRowCount() > 0)
        	jtable.setRowSelectionInterval(0, 0);
	}
	
	public void addProperties(Properties properties) {
		// Only appends to the list, like addProperty, setProperty and clearProperties; the table
		// shows the rows after a later structure change such as the one setText or setElements
		// fires.
		Set<Entry<Object, Object>> entrySet = properties.entrySet();
		if (entrySet.size() > 0) {
			for (Entry<Object, Object> entry : entrySet)
				propertiesList.add(new PropertiesElement(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()), false));
		}
	}
	
	public void addProperty(String key, String value) {
		propertiesList.add(new PropertiesElement(key, value, false));
	}
	
	public void setProperty(String key, String value) {
		// The key lookup ignores case, so "username" updates an existing "Username" row, whether
		// or not that row is fixed.
		PropertiesElement element = getProperty(key);
		if (element != null)
			element.setValue(value);
		else
			propertiesList.add(new PropertiesElement(key, value, false));
	}
	
	public void clearProperties() {
		propertiesList.clear();
	}
	
	/**
	 * Copies of the rows, so later edits in the table do not reach them; setElements puts them
	 * back.
	 */
	public List<PropertiesElement> copyElements() {
		List<PropertiesElement> copy = new ArrayList<PropertiesElement>();
		for (PropertiesElement element : propertiesList)
			copy.add(new PropertiesElement(element.key, element.value, element.fixed));
		return copy;
	}
	
	/**
	 * Replaces the rows; the structure change also drops an edit still open in the table.
	 */
	public void setElements(List<PropertiesElement> elements) {
		propertiesList.clear();
		// addAll keeps the given objects, so passing the result of copyElements keeps the saved
		// state apart from later edits only if a fresh copy is passed each time.
		propertiesList.addAll(elements);
		tableModel.fireTableStructureChanged();
		if (jtable.getRowCount() > 0)
			jtable.setRowSelectionInterval(0, 0);
	}
	
	/**
	 * Writes each entry as key, "&#", value, "&&", the format parsePropertiesProperties reads. For
	 * example A=1 and B=2 give "A&#1&&B&#2&&".
	 */
	public String getProperties(boolean includeFixed) {
		StringBuilder builder = new StringBuilder();
		for (PropertiesElement element : propertiesList) {
			// With includeFixed false, the rows added by setText are left out of the string.
			if (!element.fixed || includeFixed) {
				builder.append(element.key);
				builder.append("&#");
				builder.append(element.value);
				builder.append("&&");
			}
		}
		// With includeFixed and no rows the result becomes "&&", which parsePropertiesProperties
		// reads as an empty list instead of the null it returns for "".
		if (includeFixed && builder.length() == 0)
			builder.append("&&");
		return builder.toString();
	}
	
	public PropertiesElement getProperty(String key) {
		for (PropertiesElement element : propertiesList) {
			// The first match wins when two rows have keys that differ only in case.
			if (element.key.equalsIgnoreCase(key))
				return element;
		}
		return null;
	}
	
	public void setText(String text) {
		// Appends to the existing rows rather than replacing them; a text with neither separator,
		// such as "abc", becomes one row with key "abc" and value "Value".
		parsePropertiesProperties(propertiesList, text);
		// The fixed rows are appended after the parsed ones on every call.
		propertiesList.add(new PropertiesElement("Username", IniManager.getUsername(), true));
		if (projectGUI != null) {
			File file = projectGUI.getProjectFile();
			if (file != null)
				propertiesList.add(new PropertiesElement("Projectpath", file.getAbsolutePath(), true));
			Case anCase = projectGUI.getPrimaryCase();
			if (anCase != null) {
				AbstractDataSource ds = anCase.getDataSource();
				if (ds != null) {
					file = ds.getDataSourceFile();
					if (file != null)
						propertiesList.add(new PropertiesElement("Rawfile", file.getAbsolutePath(), true));
				}
			}
		}
		if (propertiesList.size() > 0) {
        	tableModel.fireTableStructureChanged();
            if (jtable.getRowCount() > 0)
            	jtable.setRowSelectionInterval(0, 0);
		}
	}
}
