/*
 * Builds the paste preview: a DelimiterPanel shows clipboard text parsed by a TextPasteModel, and
 * every preview refresh parses it again with the current delimiter expression. A Transpose
 * checkbox flips the model's orientation. Unless rows are split on newlines alone, radio buttons
 * choose whether data goes before or after. Disabling the panel swaps the preview to a fixed,
 * numbered placeholder table.
 */
package se.telsatia.map.dataimport.raw.paste;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.table.AbstractTableModel;

import se.telsatia.map.dataimport.raw.DelimiterPanel;

public class PastePanel extends JPanel {

	/**
	 * Placeholder preview with one column and 15 rows: rows 0 to 13 show 1 to 14, and the last row
	 * shows "...".
	 */
	private static class IndexModel extends AbstractTableModel {

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public int getRowCount() {
			return 15;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (rowIndex < getRowCount() - 1) {
				return rowIndex + 1;
			}
			return "...";
		}
	}

	private final DelimiterPanel			delimiters;
	private final TextPasteModel			pasteModel		= new TextPasteModel();
	private final IndexModel				indexModel		= new IndexModel();
	private final boolean					splitOnNewLine;

	private AbstractTableModel	model;

	private final JRadioButton	pasteBefore		= new JRadioButton("Paste before");
	private final JRadioButton	pasteAfter		= new JRadioButton("Paste after");
	private final JCheckBox	transpose;

	public PastePanel(boolean newLine) {
		super(new BorderLayout());
		// The split flag and the preview model are set before the DelimiterPanel is built, so both
		// already hold values whenever its overridden updatePreviewTable reads them.
		splitOnNewLine = newLine;
		model = this.pasteModel;
		delimiters = new DelimiterPanel(pasteModel){
			@Override
			public void updatePreviewTable() {
				DelimiterPanel panel = this;
				panel.setTableModel(PastePanel.this.model);
				PastePanel.this.pasteModel.parseData(PastePanel.this.getDelimiters(), 0, PastePanel.this.splitOnNewLine);
				super.updatePreviewTable();
			}	
		};
		delimiters.analyzeDelimiter(true);
		delimiters.updatePreviewTable();
		this.add(delimiters, BorderLayout.CENTER);

		transpose = new JCheckBox("Transpose");
		transpose.addItemListener(e -> pasteModel.setTranspose(transpose.isSelected()));

		pasteBefore.setSelected(true);
		
		// In newline mode these options are not shown, so pasteBefore stays selected and
		// isBefore() returns true.
		if (!newLine) {
			JPanel panel = new JPanel(new GridLayout(3, 1, 5, 5));
			panel.setBorder(BorderFactory.createTitledBorder("Paste options"));
			panel.add(transpose);
			panel.add(pasteBefore);
			panel.add(pasteAfter);
			ButtonGroup group = new ButtonGroup();
			group.add(pasteBefore);
			group.add(pasteAfter);
			this.add(panel, BorderLayout.SOUTH);
		}
	}

	public void changeTransposed() {
		// Flipping the checkbox fires its item listener, so this has the same effect as a user
		// click.
		transpose.setSelected(!transpose.isSelected());
	}

	public int getColumnCount() {
		if (pasteModel == null) {
			return 0;
		}
		return pasteModel.getColumnCount();
	}

	public String getDelimiters() {
		return delimiters.getDelimiterRegExp(splitOnNewLine);
	}

	public String[][] getPastedData() {
		return pasteModel.getPastedData();
	}

	public int getRowCount() {
		if (pasteModel == null) {
			return 0;
		}
		return pasteModel.getRowCount();
	}

	public boolean isBefore() {
		return pasteBefore.isSelected();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		delimiters.setEnabled(enabled);
		if (enabled) {
			model = pasteModel;
		} else {
			model = indexModel;
		}
		delimiters.updatePreviewTable();
	}
}
