/*
 * Lets the user type a value and select the table rows or columns whose cell in a chosen row or
 * column matches it. The value can be matched as plain text or number, as a regular expression, or
 * as a relation over cells A and B. The direction combo sets `dir`, and `directionChanged`
 * rebuilds the A and B field lists to match. `doSelection` then parses the value, calls
 * `initSearch` to prepare the shared `regex` or `polynomParser`, and tests each row or column with
 * `search`. The parse and prepare steps must run in that order, before any cell is tested. Matches
 * replace, extend or narrow the current table selection, depending on the mode.
 */
package se.telsatia.map.simpletableeditor;

import com.stevesoft.pat.Regex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.help.CSH;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.polynom.PolyNode;
import se.telsatia.map.common.polynom.PolynomParser;
import se.telsatia.map.common.selection.AbstractSelectionPage;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.DataSelectionDialog;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.data.quicktable.QuickTable;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.layer.LayerContainer;
import se.telsatia.map.main.window.AbstractWindow;

/**
 * Table selection page
 */

public class TableSelectionPage extends AbstractSelectionPage {

	/**
	 * Combo model for the A and B field lists. It stores no items; each entry is read from `model`
	 * when asked, so the list follows the current `dir` and the table descriptions.
	 */
	class CustomComboBoxModel extends DefaultComboBoxModel {

		/**
		 * Fixed item count, taken at creation from the column count (`dir` 0) or the row count
		 * (`dir` 1).
		 */
		private final int size;

		public CustomComboBoxModel(final int size) {
			this.size = size;
		}

		/**
		 * `dir` is read from the enclosing page on every call, so the labels change as soon as the
		 * direction changes.
		 */
		@Override
		public Object getElementAt(final int index) {
			if (dir == 0) {
				return model.getRowDescription(0, index);
			} else {
				return model.getColumnDescription(index, 0);
			}
		}

		@Override
		public int getSize() {
			return size;
		}
	}

	/**
	 * Variable node, named 'A' or 'B', that the relationship parser binds to. Besides the numeric
	 * value it keeps from `PolyNode`, it holds the cell's text for text and regex matching.
	 */
	static class FieldClass extends PolyNode {
		private String value;

		/**
		 * Creates a variable node with the given name
		 *
		 * @param name
		 */
		public FieldClass(final char name) {
			super(6, name);
		}

		/**
		 * Returns the cell text last stored by `setValue`, not a value computed from the number.
		 */
		@Override
		public String getValue() {
			return value;
		}

		/**
		 * @param value
		 *            the value to set
		 */
		public void setValue(final String value) {
			this.value = value;
		}
	}

	/**
	 * Manual demo. It builds a `Case` with one observation category and one variable category,
	 * puts in a 2 x 4 matrix whose rows are both 1..4, and opens a modal `DataSelectionDialog`
	 * over a `QuickTable` of that data.
	 */
	public static void main(final String[] args) {
		final Case testa = new Case(2, 4);
		final DataSet test = testa.getOriginalDataSet();
		final ObservationInfo obsDataInfo = test.getObsDataInfo();
		final Category category = new Category(obsDataInfo, "Category1", true);
		category.setCreated(null, obsDataInfo);
		final LayerContainer transformationNode = (LayerContainer) obsDataInfo
				.getTransformationNode(category.getTransformationType());
		category.setLayerVisible(true);
		transformationNode.addTreeNode(category);
		final InnerColumnClass innerColumn = category.getInnerColumn();
		innerColumn.getObject().addString("Class a");
		innerColumn.getObject().addString("Class b");
		final VariablesInfo varDataInfo = test.getVarDataInfo();
		final Category category2 = new Category(varDataInfo, "Category2", false);
		category2.setCreated(null, varDataInfo);
		final LayerContainer transformationNode2 = (LayerContainer) varDataInfo
				.getTransformationNode(category2.getTransformationType());
		category2.setLayerVisible(true);
		transformationNode2.addTreeNode(category2);

		final double[][] x = { { 1, 2, 3, 4 }, { 1, 2, 3, 4 } };
		final MVmatrix originalMatrix = new MVmatrix(x, 2, 4);
		testa.setOriginalMatrix(originalMatrix);
		final DataInit init = new DataInit(originalMatrix);
		final QuickTable quickTable = new QuickTable(init);
		new DataSelectionDialog(quickTable).showModal(quickTable);

	}

	private final JComboBox comboTextSearch = new JComboBox();
	private final JRadioButton checkNormalSearch = new JRadioButton("Normal");
	private final JCheckBox checkCaseSensitive = new JCheckBox("Case sensitive");
	private final JRadioButton checkRegularExpressions = new JRadioButton("Regular expressions");
	private final JRadioButton checkRelationships = new JRadioButton("Relationship");
	private final JLabel errorText = new JLabel();
	private final JComboBox comboBoxDirection = new JComboBox();
	private final JLabel directionLabel = new JLabel();
	private final JComboBox comboBoxFieldA = new JComboBox();
	private final JComboBox comboBoxFieldB = new JComboBox();
	/**
	 * The table whose selection this page changes; `model` is its data model, read for cell
	 * numbers and headings.
	 */
	private final SimpleTable table;

	private final SimpleTableModel model;
	/**
	 * Raw search text from the last `doSelection`, read by `search` for text comparison.
	 */
	private String searchValue;
	/**
	 * Numeric form of `searchValue`, or null when the text is not a number such as "abc". It lets
	 * "1" match a cell holding 1.0.
	 */
	private Double searchNum;
	/**
	 * Reused on every pass. `initSearch` compiles the pattern or parses the expression, and
	 * `search` then uses the result for each cell.
	 */
	private final Regex regex = new Regex();
	private final PolynomParser polynomParser = new PolynomParser();
	/**
	 * Selected index of the direction combo: 0 for Rows, 1 for Columns, -1 when nothing is
	 * selected.
	 */
	private int dir = 0;

	public TableSelectionPage(AbstractTable abstractTable, SimpleTable table) {
		super(abstractTable);
		this.table = table;
		this.model = table.getSimpleTableModel();
		// `table` and `model` are assigned before `jbInit`, because filling the direction combo
		// there already runs `directionChanged`, which reads the table.
		try {
			jbInit();
		} catch (final Exception e12) {
			ErrorHandler.logAndReportException(e12);
		}
	}

	@Override
	protected void cleanUpChild() {
	}

	/**
	 * Mode 0 (Enter in the search box) replaces the selection. Mode 1 adds matches to the existing
	 * selection. Mode 2 keeps only the matches that were already selected.
	 */
	@Override
	protected void doSelection(int mode) {

		Object selectedItem = comboTextSearch.getSelectedItem();
		if (selectedItem != null) {
			int fieldAidx = comboBoxFieldA.getSelectedIndex();
			int fieldBidx = comboBoxFieldB.getSelectedIndex();
			boolean firstSelection = true;
			if (mode == 1) {
				firstSelection = false;
			}
			// A field index of -1 happens when the field list is empty, or when the previous index
			// no longer fits after a direction change. Nothing is searched then.
			if (dir < 0 || fieldAidx < 0) {
				return;
			}
			// Fresh A and B nodes for each pass. The relationship parser binds to them, and the
			// loops below fill them per cell.
			FieldClass[] fieldArr = new FieldClass[2];
			fieldArr[0] = new FieldClass('A');
			fieldArr[1] = new FieldClass('B');
			searchValue = selectedItem.toString();
			try {
				// A text such as "12.5" gets a numeric form; "abc" throws, which leaves only text
				// matching.
				searchNum = Double.parseDouble(searchValue);
			} catch (NumberFormatException nfe) {
				searchNum = null;
			}
			table.getSelectedRows();

			// If the pattern or expression is invalid, `errorText` shows why and the selection is
			// left untouched.
			if (!initSearch(searchValue, fieldArr)) {
				return;
			}

			table.beginInteraction();

			if (dir == 0) {
				// search in row
				boolean[] processed = null;
				if (mode == 2) {
					// Only in the current selection
					processed = new boolean[table.getRowCount()];
					for (int i = 0; i < table.getRowCount(); i++) {
						if (table.isRowSelected(i)) {
							processed[i] = true;
						} else {
							processed[i] = false;
						}
					}
					table.clearSelections();

				}

				table.selectState = 0;
				final int nCol = table.getColumnCount() - 1;
				// Every column is selected so that each matched row is highlighted across its full
				// width.
				table.getColumnModel().getSelectionModel().setSelectionInterval(0, nCol);
				for (int row = 0; row < table.getRowCount(); row++) {
					// Dir 0 tests one cell per row: the cell in column A. A missing number falls
					// back to the rendered text and marks the node as not numerical.
					FastDecimal fastDecimal = model.getDoubleAt(row, fieldAidx);
					if (fastDecimal.isMissing()) {
						fieldArr[0].setValue(getStringAt(row, fieldAidx));
						fieldArr[0].setNumerical(false);
					} else {
						final double field = fastDecimal.getValue();
						fieldArr[0].setNum(field);
						fieldArr[0].setValue(String.valueOf(field));
						// B is read from the same row, but only when the B node reports it is
						// included, which depends on the parsed expression.
						if (fieldArr[1].isIncluded()) {
							fieldArr[1].setNum(model.getDoubleAt(row, fieldBidx).getValue());
						}
					}
					// In mode 2 the cell is tested first and then skipped if its row was not in
					// the saved selection.
					if (search(fieldArr[0])) {
						if (mode == 2) {
							if (!processed[row]) {
								continue;
							}
						}
						// The first match uses set rather than add so that it replaces the old
						// selection. In mode 1 the flag starts false, so every match is added.
						if (firstSelection) {
							table.setRowSelectionInterval(row, row);
							firstSelection = false;
						} else {
							table.addRowSelectionInterval(row, row);
						}
					}
				}
			} else if (dir == 1) {

				boolean[] selectedColumns = null;

				// Same as the row case with the axes swapped: the saved set is of columns, and the
				// cell tested for each column lies in row A.
				if (mode == 2) {
					// Only in the current selection
					selectedColumns = new boolean[table.getColumnCount()];
					for (int i = 0; i < table.getColumnCount(); i++) {
						if (table.isColumnSelected(i)) {
							selectedColumns[i] = true;
						} else {
							selectedColumns[i] = false;
						}
					}
					table.clearSelections();

				}
				table.selectState = 1;
				final int nRow = table.getRowCount() - 1;
				// Every row is selected so that each matched column is highlighted over its full
				// height.
				table.getSelectionModel().setSelectionInterval(0, nRow);
				for (int col = 0; col < table.getColumnCount(); col++) {
					FastDecimal fastDecimal = model.getDoubleAt(fieldAidx, col);
					if (fastDecimal.isMissing()) {
						fieldArr[0].setValue(getStringAt(fieldAidx, col));
						fieldArr[0].setNumerical(false);
					} else {
						final double field = fastDecimal.getValue();
						fieldArr[0].setNum(field);
						fieldArr[0].setValue(String.valueOf(field));
						if (fieldArr[1].isIncluded()) {
							fieldArr[1].setNum(model.getDoubleAt(fieldBidx, col).getValue());
						}
					}
					if (search(fieldArr[0])) {
						if (mode == 2) {
							if (!selectedColumns[col]) {
								continue;
							}
						}

						if (firstSelection) {
							table.setColumnSelectionInterval(col, col);
							firstSelection = false;
						} else {
							table.addColumnSelectionInterval(col, col);
						}
					}
				}
			}
			// Selection changes are bracketed by begin and end interaction, and the owning table
			// is then told that an interactive selection took place.
			table.endInteraction();
			table.getAbstractTable().interactiveSelection();

		}
	}

	/**
	 * Builds the A and B field lists for the current direction when the page is shown.
	 */
	@Override
	protected void initPage(final AbstractWindow abstractWindow) {
		directionChanged();
	}

	/**
	 * Switches between row and column search and rebuilds both field lists with the new length,
	 * for example 4 columns in Rows mode.
	 */
	private void directionChanged() {
		dir = comboBoxDirection.getSelectedIndex();
		// For Rows the field picked is a column, hence the label "In Column(s)"; for Columns it is
		// a row.
		directionLabel.setText("In " + (dir == 0 ? "Column(s)" : "Row(s)") + ":");
		if (table != null) {
			int length = (dir == 0) ? table.getColumnCount() : table.getRowCount();

			// The old index is read before the model is replaced. A new model starts with no
			// selection, so the index is restored only if it still fits; otherwise it stays -1 and
			// `doSelection` stops early.
			int sel = (comboBoxFieldA.getSelectedIndex() >= 0) ? comboBoxFieldA.getSelectedIndex() : 0;
			comboBoxFieldA.setModel(new CustomComboBoxModel(length));
			if (comboBoxFieldA.getItemCount() > sel) {
				comboBoxFieldA.setSelectedIndex(sel);
			}
			int selb = (comboBoxFieldB.getSelectedIndex() >= 0) ? comboBoxFieldB.getSelectedIndex() : 0;
			comboBoxFieldB.setModel(new CustomComboBoxModel(length));
			if (comboBoxFieldB.getItemCount() > selb) {
				comboBoxFieldB.setSelectedIndex(selb);
			}
		}
	}

	/**
	 * Returns the text the cell renderer would show, so text and regex searches match what the
	 * user sees. If the renderer is not a `JLabel`, the raw value's string form is used.
	 */
	private String getStringAt(final int row, final int col) {
		final Object tab = table.getValueAt(row, col);
		final Component tableCellRendererComponent = table.getCellRenderer(row, col)
				.getTableCellRendererComponent(table, tab, false, false, row, col);
		return tableCellRendererComponent instanceof JLabel ? ((JLabel) tableCellRendererComponent).getText()
				: String.valueOf(tab);

	}

	/**
	 * Initialize searching/selecting
	 */
	private boolean initSearch(String searchStr, FieldClass[] fieldArr) {
		// Clears any previous error first, so a valid search removes the old message.
		try {
			errorText.setText("");
			if (!checkCaseSensitive.isSelected() && !checkRegularExpressions.isSelected()) {
				// in a normal case insensitive search, we will turn
				// the original string to upper case.
				searchStr = searchStr.toUpperCase();
			}
			if (checkRegularExpressions.isSelected()) {
				// The pattern is compiled from the text as typed; matching ignores case unless
				// Case sensitive is ticked.
				regex.compile(searchStr);
				regex.setIgnoreCase(!checkCaseSensitive.isSelected());
			}
			// Only the parser receives the upper-cased copy, so with Case sensitive off, "a > 1"
			// is parsed as "A > 1".
			if (checkRelationships.isSelected()) {
				polynomParser.parse(searchStr, fieldArr);
			}
			return true;
		} catch (final Exception e) {
			errorText.setText(e.getMessage());
			return false;
		}

	}

	/**
	 * Builds the layout: the search box on top, then the direction and A/B fields on the left and
	 * the search method options on the right.
	 */
	private void jbInit() throws Exception {
		setLayout(new BorderLayout());
		JPanel main = new JPanel(new BorderLayout());
		JPanel mainLeft = new JPanel(new GridBagLayout());
		JPanel panOthers = new JPanel(new GridLayout());
		JPanel panSearchText;
		JPanel panSearchCaractics;
		main.setBorder(BorderFactory.createRaisedBevelBorder());

		comboTextSearch.setEditable(true);
		checkCaseSensitive.setSelected(false);
		checkNormalSearch.setSelected(true);

		// Field B is used only by relationship expressions, so it is enabled only while
		// Relationship is chosen.
		ItemListener itemListener = itemEvent -> comboBoxFieldB.setEnabled(checkRelationships.isSelected());

		checkNormalSearch.addItemListener(itemListener);

		checkRegularExpressions.addItemListener(itemListener);

		checkRelationships.addItemListener(itemListener);

		panSearchCaractics = new JPanel(new GridBagLayout());
		panSearchCaractics.setBorder(EvinceBorderFactory.createEvinceBorder("Search method"));
		panSearchText = new JPanel(new GridBagLayout());
		panSearchText.setBorder(EvinceBorderFactory.createEvinceBorder("Search for"));

		comboTextSearch.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					doSelection(0);
				}
			}
		});

		// Only the SELECTED event is handled, so the deselect event that comes with each change
		// does not rebuild the lists twice.
		comboBoxDirection.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				directionChanged();
			}
		});

		// Adding the first item to an empty combo selects it, so "Rows" (index 0) is selected here
		// and `directionChanged` runs.
		comboBoxDirection.addItem("Rows");
		comboBoxDirection.addItem("Columns");
		add(main, BorderLayout.CENTER);
		main.add(mainLeft, BorderLayout.NORTH);

		errorText.setForeground(Color.red);
		mainLeft.add(new JLabel("Text to select:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));

		mainLeft.add(errorText, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));

		mainLeft.add(comboTextSearch, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		main.add(panOthers, BorderLayout.CENTER);

		panOthers.add(panSearchText, null);

		panSearchText.add(comboBoxDirection, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));

		panSearchText.add(directionLabel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(6, 18, 0, 6), 0, 0));

		panSearchText.add(new JLabel("A:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));

		panSearchText.add(comboBoxFieldA, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));

		panSearchText.add(new JLabel("B:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));

		comboBoxFieldB.setEnabled(false);

		panSearchText.add(comboBoxFieldB,
				new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
						new Insets(6, 6, 6, 6), 0, 0));

		panOthers.add(panSearchCaractics, null);

		panSearchCaractics.add(checkNormalSearch, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		panSearchCaractics.add(new JLabel("ex: \"1.0\""), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));

		CSH.setHelpIDString(checkRegularExpressions, "tableSearchRegular");
		CSH.setHelpIDString(checkRelationships, "tableSearchRelation");

		panSearchCaractics.add(checkRelationships, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		panSearchCaractics.add(new JLabel("ex: \"A = 1 and B > 10\""), new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));

		panSearchCaractics.add(checkCaseSensitive, new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));

		// The group makes the three search methods mutually exclusive; Case sensitive is a
		// separate option that works with any of them.
		ButtonGroup group = new ButtonGroup();
		group.add(checkNormalSearch);
		group.add(checkRegularExpressions);
		group.add(checkRelationships);
	}

	/**
	 * Checks whether a field matches with the selected search method
	 */
	private boolean search(FieldClass field) {
		// Normal mode compares numerically when both the search text and the cell are numbers,
		// using exact equality: "1" matches 1.0, but "1.0001" does not.
		if (checkNormalSearch.isSelected()) {
			if (searchNum != null && field.isNumerical()) {
				return (searchNum.doubleValue() == field.getNum());
			} else {
				// Text comparison. With Case sensitive off, "abc" and a cell showing "ABC" both
				// become "ABC" and match. The node's value is overwritten here, but `doSelection`
				// resets it for every cell.
				String target = searchValue;
				if (!checkCaseSensitive.isSelected()) {
					// do an upper case of the string to find
					field.setValue(field.getValue().toUpperCase());
					target = searchValue.toUpperCase();
				}
				return field.getValue().equals(target);
			}
		} else if (checkRegularExpressions.isSelected()) {
			// Search with regular expressions
			return regex.search(field.getValue());
		} else {
			// The answer comes from the parsed expression over the A and B nodes that were filled
			// for the current cell; the `field` argument is not read here.
			return polynomParser.evaluateRelation();
		}
	}

}
