package se.telsatia.map.main.todo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.error.ErrorHandler;

public class TodoManager extends JFrame{
	/**
	 * Order in which save writes priorities within each state: 1, 2, 3, then 0 (None) last.
	 */
	private final static int[] priorities = new int[]{1, 2, 3, 0};
	/**
	 * Indexed by the stored priority value, so index 0 means no priority; the priority combo is
	 * filled in this order, so its selected index is the priority value.
	 */
	private final static String[] priorityArray = new String[]{"None", "1", "2", "3"};
	/**
	 * Indexed by state; the state combo uses the same order, so its selected index is the stored
	 * state.
	 */
	private final static String[] stateArray = new String[]{"New", "Partly solved", "Solved", "Unable to replicate"};
	/**
	 * File tokens for each state, at the same index as stateArray; parseTodo maps a token matching
	 * none of them to index 3.
	 */
	public final static String[] stateEncodings = new String[]{"[ ]","[/]","[X]", "[?]"};

	private final JScrollPane jScrollPane1 = new JScrollPane();
	private final JComboBox comboBoxOwnerFilter = new JComboBox();
	private final JCheckBox showFinishedCheckBox = new JCheckBox("Show finished todos", false);
	private final JComboBox comboBoxPriority = new JComboBox();
	private final JComboBox comboBoxState = new JComboBox();
	private final JComboBox comboBoxOwner = new JComboBox();
	private final JScrollPane jScrollPane2 = new JScrollPane();
	private final JTextArea todoTextArea = new JTextArea();
	private final JLabel ownerLabel = new JLabel();
	private final JLabel priorityLabel = new JLabel();
	private final JLabel stateLabel = new JLabel();
	private final JLabel todoLabel = new JLabel();
	private final JTable table = new JTable();

	/**
	 * Entry shown in the edit fields, or null when the fields describe a new entry that Apply will
	 * append.
	 */
	private TodoClass selectedTodo;
	private Vector<TodoClass> todoVector;
	/**
	 * Distinct owner headings in file order; both owner combos are filled from it in the same
	 * order, which showTodo relies on.
	 */
	private final Vector<String> ownerVector = new Vector<String>();

	GridBagLayout gridBagLayout1 = new GridBagLayout();
	TodoModel todoModel;
	JButton buttonNew = new JButton();
	JButton buttonApply = new JButton();
	JLabel jLabel1 = new JLabel();
	JScrollPane jScrollPane3 = new JScrollPane();
	JTextArea doneTextArea = new JTextArea();
	JLabel jLabel2 = new JLabel();
	JTextField versionTextField = new JTextField();

	public static void main(String[] args)
	{
		// The constructor already loads both files, so save and export below work on the parsed
		// data even though the frame is never shown.
		TodoManager todoManager = new TodoManager();
		if (args.length > 0 && args[0].equals("save"))
			todoManager.save();
		else if (args.length > 0 && args[0].equals("export"))
			todoManager.exportToSharePoint();
		else
		{
			todoManager.pack();
			todoManager.setLocationRelativeTo(null);		
			todoManager.setVisible(true);
		}
	}

	public TodoManager()
	{
		try
		{
			// Read todos
			todoVector = parseTodo("TODO.txt", null);
			// Entries from DONE.txt are appended to the same vector, and its headings merge into
			// ownerVector without duplicates.
			todoVector = parseTodo("DONE.txt", todoVector);

			todoModel = new TodoModel();
			table.setModel(todoModel);
			// When the selection is cleared this yields null, which resets the form to a blank new
			// entry.
			table.getSelectionModel().addListSelectionListener(e -> showTodo(todoModel.getSelectedTodo()));
	
			TodoListener listener = new TodoListener();

			for (String p : priorityArray)
				comboBoxPriority.addItem(p);
			comboBoxPriority.addItemListener(listener);

			for (String s : stateArray)
				comboBoxState.addItem(s);
			comboBoxState.addItemListener(listener);

			// Filter index 0 is ALL, so each owner sits one index higher here than in
			// comboBoxOwner; the first item added becomes the selection, which performFilter needs
			// to be non-null.
			comboBoxOwnerFilter.addItem("ALL");
			for (int i=0;i<ownerVector.size();i++)
			{
				comboBoxOwner.addItem(ownerVector.elementAt(i));
				comboBoxOwnerFilter.addItem(ownerVector.elementAt(i));
			}
			comboBoxOwner.addItemListener(listener);
	
			// Runs before showTodo(null), which overwrites the placeholder texts jbInit puts in
			// the text areas.
			jbInit();
	
			performFilter();
			showTodo(null);
		}
		catch(Exception e)
		{
			ErrorHandler.logAndReportException(e);
		}
	}

	private void applyChanges()
	{
		if (selectedTodo == null)
		{
			selectedTodo = new TodoClass();
			todoVector.addElement(selectedTodo);
		}
		// Combo indexes equal the stored values because the combos were filled in the order of
		// stateArray and priorityArray.
		selectedTodo.setState(comboBoxState.getSelectedIndex());
		selectedTodo.setPriority(comboBoxPriority.getSelectedIndex());
		selectedTodo.setOwner(comboBoxOwner.getSelectedItem().toString());
		selectedTodo.setTodo(todoTextArea.getText());
		selectedTodo.setVersion(versionTextField.getText());
		selectedTodo.setDone(doneTextArea.getText());
		selectedTodo.setChanged();

		// Kept in a local because performFilter clears the table selection, and the selection
		// listener can then call showTodo(null), which sets selectedTodo to null.
		TodoClass applied = selectedTodo;
		performFilter();
		int row = todoModel.getRowForTodo(applied);
		if (row >= 0)
			table.setRowSelectionInterval(row, row);
	}

	/**
	 * Writes every entry, unfiltered, to a fixed CSV path under a header row of Swedish column
	 * names, with a trailing semicolon on each line.
	 */
	private void exportToSharePoint()
	{
		try
		{
			Calendar c = Calendar.getInstance();

			FileWriter fw = new FileWriter("C:\\export.csv");
			BufferedWriter bw = new BufferedWriter(fw);

			bw.write("ID;Status;Prioritet;Allvarlighetsgrad;Kategori;Rubrik;Kommentar;Skapad av;Tilldelad;Skapad;Ändrad;");
			bw.newLine();

			// IDs are running numbers from 1 in vector order, not values stored on the entries.
			int index = 1;
			for (Iterator it = todoVector.iterator(); it.hasNext();)
			{
				TodoClass todo = (TodoClass) it.next();

				bw.write(String.valueOf(index++));
				bw.write(";");

				// State 3 has no case, so its Status field is left empty.
				switch (todo.getState())
				{
					case 0:
						bw.write("Aktiv");
						break;
					case 1:
						bw.write("Påbörjad");
						break;
					case 2:
						bw.write("Löst");
						break;
				}
				bw.write(";");

				// Priority 0 (None) has no case and writes an empty field.
				switch (todo.getPriority())
				{
					case 1:
						bw.write("(1) Hög");
						break;
					case 2:
						bw.write("(2) Normal");
						break;
					case 3:
						bw.write("(3) Låg");
						break;
				}	
				bw.write(";");

				// The severity column gets this same value for every row.
				bw.write("(2) Normal");
				bw.write(";");

				// Owners matching one of these names, ignoring case, become the category; any
				// other owner gets Ingen kategori and fills the two person columns below instead.
				if (!todo.getOwner().equalsIgnoreCase("Framtid") && !todo.getOwner().equalsIgnoreCase("Nytt") && !todo.getOwner().equalsIgnoreCase("Fragor") && !todo.getOwner().equalsIgnoreCase("ChemKeeper") && !todo.getOwner().equalsIgnoreCase("Alice & Bob") && !todo.getOwner().equalsIgnoreCase("Optimeringar") && !todo.getOwner().equalsIgnoreCase("Bevakning"))
					bw.write("Ingen kategori");
				else
					bw.write(todo.getOwner());
				bw.write(";");

				String rubrik = todo.getTodo();
				// Example: a 75-character text becomes its first 60 characters plus ..., 63
				// characters in all; the full text goes in the next column.
				if (rubrik.length() > 60)
					rubrik = rubrik.substring(0, 60) + "...";
				
				bw.write(rubrik);
				bw.write(";");
				bw.write(todo.getTodo());
				bw.write(";");

				// Same owner list as above: other owners fill both person columns as WEBB\ plus
				// the lowercased owner, while listed owners leave both empty.
				if (!todo.getOwner().equalsIgnoreCase("Framtid") && !todo.getOwner().equalsIgnoreCase("Nytt") && !todo.getOwner().equalsIgnoreCase("Fragor") && !todo.getOwner().equalsIgnoreCase("ChemKeeper") && !todo.getOwner().equalsIgnoreCase("Alice & Bob") && !todo.getOwner().equalsIgnoreCase("Optimeringar") && !todo.getOwner().equalsIgnoreCase("Bevakning"))
				{
					bw.write("WEBB\\" + todo.getOwner().toLowerCase());
					bw.write(";");
					bw.write("WEBB\\" + todo.getOwner().toLowerCase());
					bw.write(";");
				}
				else
				{
					bw.write(";");
					bw.write(";");
				}
				// The change date fills the created column; the changed column after it is filled
				// only for finished entries.
				bw.write(todo.getChangedString());
				bw.write(";");

				// finished todos get their change date plus two weeks
				if (todo.isFinished())
				{
					// c is shared across rows, but setTime resets it each time, so no offset
					// carries over from the previous row.
					c.setTime(todo.getChanged());
					c.add(Calendar.WEEK_OF_YEAR, 2);
					bw.write(TodoClass.dateParser.format(c.getTime()));
				}

				bw.write(";");

				bw.newLine();
			}
			bw.close();
			fw.close();

		} catch(IOException e)
		{
			ErrorHandler.logAndReportException(e);
		}
	}
	
	/**
	 * Builds the owner filter and checkbox on top, a vertical split with the table above the edit
	 * form, and OK, Save and Close below, and wires their actions.
	 */
	private void jbInit() throws Exception
	{
		this.setPreferredSize(new Dimension(500, 600));
		this.todoTextArea.setPreferredSize(new Dimension(316, 40));
		this.todoTextArea.setText("jTextArea1");
		this.todoTextArea.setLineWrap(true);
		this.todoTextArea.setWrapStyleWord(true);
		JButton buttonOK = new JButton("OK");
		// OK saves both files before closing; Close closes without saving.
		buttonOK.addActionListener(e -> { save(); dispose();	});

		JButton buttonSave = new JButton("Save");
		buttonSave.addActionListener(e -> save());

		JButton buttonClose = new JButton("Close");
		buttonClose.addActionListener(e -> dispose());

		// Changing the filter or the checkbox rebuilds the table, which also clears the selection
		// and resets the form.
		comboBoxOwnerFilter.addItemListener(e -> performFilter());

		showFinishedCheckBox.addItemListener(e -> performFilter());
		JPanel panelTop = new JPanel();
		panelTop.setLayout(gridBagLayout1);
		buttonNew.setText("New");
		// New only clears the form; the entry itself is created when Apply is pressed.
		buttonNew.addActionListener(e -> showTodo(null));
		buttonApply.setText("Apply");
		buttonApply.addActionListener(e -> applyChanges());
		jLabel1.setText("Done:");
		doneTextArea.setPreferredSize(new Dimension(70, 40));
		doneTextArea.setText("jTextArea2");
		jLabel2.setText("Version");
		this.getContentPane().add(panelTop, BorderLayout.NORTH);
		panelTop.add(new JLabel("Owner"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		panelTop.add(comboBoxOwnerFilter, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		panelTop.add(showFinishedCheckBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		JSplitPane jSplitPane1 = new JSplitPane();
		jSplitPane1.setDividerLocation(200);
		this.getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);
		JPanel jPanel2 = new JPanel();
		this.getContentPane().add(jPanel2, java.awt.BorderLayout.SOUTH);
		jPanel2.add(buttonOK);
		jPanel2.add(buttonSave);
		jPanel2.add(buttonClose);
		this.jScrollPane1.setViewportView(this.table);

		this.jScrollPane1.setPreferredSize(new Dimension(400, 200));

		jSplitPane1.add(this.jScrollPane1, "top");
		JPanel jPanel1 = new JPanel(new GridBagLayout());
		jPanel1.setPreferredSize(new Dimension(400, 400));
		jSplitPane1.add(jPanel1, "bottom");
		this.ownerLabel.setText("Owner");
		this.priorityLabel.setText("Priority");
		this.stateLabel.setText("State");
		this.todoLabel.setText("Todo");
		jPanel1.add(this.comboBoxPriority, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		jPanel1.add(this.comboBoxOwner, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		jPanel1.add(this.ownerLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		jPanel1.add(this.priorityLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		jPanel1.add(this.stateLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		jPanel1.add(this.comboBoxState, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		jPanel1.add(this.todoLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		jPanel1.add(this.jScrollPane2, new GridBagConstraints(1, 3, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		jPanel1.add(this.jScrollPane3, new GridBagConstraints(1, 6, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));
		jPanel1.add(versionTextField, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		jPanel1.add(buttonApply, new GridBagConstraints(1, 7, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		jPanel1.add(jLabel2, new GridBagConstraints(0, 4, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		jPanel1.add(jLabel1, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		jPanel1.add(buttonNew, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		jScrollPane3.setViewportView(doneTextArea);
		this.jScrollPane2.setViewportView(this.todoTextArea);
		this.jScrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
	}

	private Vector<TodoClass> parseTodo(String filename, Vector<TodoClass> todos)
	{
		if (todos == null)
			todos = new Vector<TodoClass>();
		
		String year = "";
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		try {
			InputStream is = getClass().getResourceAsStream("../" + filename);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String s ;
			while ((s = br.readLine()) != null) {
    		if (s.length() > 0) {
					// StringTokenizer skips empty tokens, so two semicolons in a row count as one
					// and later fields shift left.
					StringTokenizer st = new StringTokenizer(s, ";");
					if (st.countTokens() == 1) {
						// year holds the current heading, used as the owner of the entries that
						// follow; entries before any heading get an empty owner.
						year = st.nextToken();
						if (!this.ownerVector.contains(year))
							this.ownerVector.addElement(year);
					} else {
							int priority = Integer.parseInt(st.hasMoreTokens() ? st.nextToken() : "0");
							String state = st.hasMoreTokens() ? st.nextToken() : "[ ]";
							// Fallback for a state token matching no encoding; the comparison is
							// case-sensitive, so [x] ends up here as 3.
							int i = 3;
							for (int j=0;j<stateEncodings.length;j++)
								if (state.equals(stateEncodings[j])) {
									i = j;
									break;
								}
							String str = st.hasMoreTokens() ? st.nextToken() : "No comment";
							String str2 = st.hasMoreTokens() ? st.nextToken() : "Unknown";
							Date properDateChanged = null;
							try {
								properDateChanged = format.parse(str2);
							} catch (ParseException e) {
								// The default Unknown, or any other text not in yyyy-MM-dd form,
								// becomes the current time.
								properDateChanged = new Date();
							}
							String version = st.hasMoreTokens() ? st.nextToken() : "";
							String done = st.hasMoreTokens() ? st.nextToken() : "";
							todos.addElement(new TodoClass(year, i, priority, str, properDateChanged, version, done));
						}
        	}
			}
			br.close();
			is.close();
		}catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
		return todos;
	}

	private void performFilter()
	{
		Vector<TodoClass> filterVector = new Vector<TodoClass>();
		for (int i=0;i<todoVector.size();i++)
		{
			TodoClass todo = todoVector.elementAt(i);
			if (showFinishedCheckBox.isSelected() || !todo.isFinished())
			{
				String item = (String)comboBoxOwnerFilter.getSelectedItem();
				if (item.equals("ALL") || todo.getOwner().equals(item))
					filterVector.addElement(todo);
			}
		}
		// Cleared before the row list is swapped, so the selection listener sees no row and resets
		// the form.
		table.clearSelection();
		todoModel.setFilterVector(filterVector);
		// A structure change makes the table re-query the four columns as well as the rows.
		todoModel.fireTableStructureChanged();
	}
	
	private void save()
	{
		URL todoFileUrl = getClass().getResource("../TODO.txt");
		URL doneFileUrl = getClass().getResource("../DONE.txt");

		save(todoFileUrl, false);
		save(doneFileUrl, true);
	}
	
	private void save(URL fileUrl, boolean writeDoneTodo)
	{
		try
		{
			String filepath = new File(fileUrl.toURI()).getPath();
			// write to the source tree instead of the compiled classes, when that folder exists
			String srcpath = filepath.replace("classes", "src");
			// Every occurrence of classes in the path is replaced, not only a folder name, and
			// only the parent folder of the result is checked.
			if (new File(srcpath).getParentFile().isDirectory())
				filepath = srcpath;
			FileWriter fw = new FileWriter(filepath);
			BufferedWriter bw = new BufferedWriter(fw);
		// Save todos according to owner
			for (int i=0;i<comboBoxOwner.getItemCount();i++)
			{ 
				// Each heading is written before its entries so parseTodo can reassign owners on
				// reload; it is written even with no entries, and entries whose owner is not in
				// comboBoxOwner are not written.
				String owner = comboBoxOwner.getItemAt(i).toString();
				bw.write(owner);
				bw.newLine();
			// Save todoVector according to state and priority
				for (int s = 0;s<stateArray.length;s++)
				{
					if (s < 2 ^ writeDoneTodo)
					{
						// Within a state entries go in priorities order, and within a priority in
						// vector order.
						for (int p=0;p<priorities.length;p++)
						{
							for (int j=0;j<todoVector.size();j++)
							{
								TodoClass todo = todoVector.elementAt(j);
								if (todo.getOwner().equals(owner) && todo.getState() == s && todo.getPriority() == priorities[p])
								{
									todo.Save(bw);
									bw.newLine();
								}
							}
						}
					}
				}
			}		
			bw.close();
			fw.close();
		} catch(IOException | URISyntaxException e)
		{
			ErrorHandler.logAndReportException(e);
		}
	}
	
	/**
	 * Points selectedTodo at the given entry and loads its values into the form; with null it
	 * prepares a blank new entry.
	 */
	private void showTodo(TodoClass todo)
	{
		selectedTodo = todo;
		if (todo != null)
		{
			comboBoxState.setSelectedIndex(todo.getState());
			comboBoxPriority.setSelectedIndex(todo.getPriority());
			comboBoxOwner.setSelectedItem(todo.getOwner());
			this.todoTextArea.setText(todo.getTodo());
			this.versionTextField.setText(todo.getVersion());
			this.doneTextArea.setText(todo.getDone());
		}
		else
		{
			// Filter index minus one is the same owner in comboBoxOwner, since the filter has ALL
			// in front; e.g. filter index 3 gives owner index 2, and ALL at 0 gives -1, clamped to
			// the first owner.
			int index = comboBoxOwnerFilter.getSelectedIndex()-1;
			if (index < 0)
				index = 0;
			comboBoxState.setSelectedIndex(0);
			comboBoxPriority.setSelectedIndex(0);
			comboBoxOwner.setSelectedIndex(index);
			this.todoTextArea.setText("");
			// A new entry gets the version string from InitClass as its default.
			this.versionTextField.setText(InitClass.getNextVersionString());
			this.doneTextArea.setText("");
		}
	}

	/**
	 * Serves rows from the filtered vector that performFilter supplies, with four fixed columns.
	 */
	private class TodoModel extends DefaultTableModel {
		private Vector<TodoClass> todoFilterVector;

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int index) {
			String name = "";
			switch (index) {
			case 0:
				name = "Owner";
				break;
			case 1:
				name = "Priority";
				break;
			case 2:
				name = "Todo";
				break;
			case 3:
				name = "Changed";
				break;
			}
			return name;
		}

		@Override
		public int getRowCount() {
			// No rows until performFilter first sets the vector.
			if (todoFilterVector == null)
				return 0;
			return todoFilterVector.size();
		}

		public int getRowForTodo(TodoClass todo) {
			// Vector.indexOf gives -1 when the entry is not in the current filtered list.
			return todoFilterVector.indexOf(todo);
		}

		public TodoClass getSelectedTodo() {
			// Returns null when no row is selected (-1) or the row lies past the end of the list.
			if (table.getSelectedRow() >= 0
					&& table.getSelectedRow() < todoFilterVector.size())
				return todoFilterVector.elementAt(table
						.getSelectedRow());

			return null;
		}

		@Override
		public Object getValueAt(int row, int col) {
			Object object = "";
			TodoClass todo = todoFilterVector.elementAt(row);
			switch (col) {
			case 0:
				object = todo.getOwner();
				break;
			case 1:
				// The stored priority is the index, so 0 shows None.
				object = priorityArray[todo.getPriority()];
				break;
			case 2:
				object = todo.getTodo();
				break;
			case 3:
				object = todo.getChangedString();
				break;
			}
			return object;
		}

		public void setFilterVector(Vector<TodoClass> filterVector) {
			todoFilterVector = filterVector;
		}
	}

	private static class TodoListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent arg0)
		{
		}
	}
}
