/*
 * A shared Swing table cell renderer that builds on DefaultTableCellRenderer's JLabel. On top of
 * it, it applies one font, greys out rows whose first column holds an excluded
 * BreezeIntervalClass, and draws focus borders along the anchor row or column. It also formats
 * numbers and dates, and swaps in a wrapping JTextArea for StringBuffer values. Subclasses convert
 * model values before calling this method and set fields that their own paintComponent reads when
 * Swing paints the returned component. The static helpers map table rows to Sample objects through
 * BreezeTableModel.
 */
package se.telsatia.breeze.frontend.common.swing.table.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.table.BreezeCellBorder;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTableModel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.cleanup.CleanUpInterface;
import se.telsatia.map.common.error.Logg;

public class BreezeTableCellRenderer extends DefaultTableCellRenderer implements CleanUpInterface {

	private int vertCellAlign = SwingConstants.CENTER;
	/**
	 * Used only for StringBuffer values; word wrapping makes its preferred height grow with the
	 * text, which drives the row height below.
	 */
	private final JTextArea area = new JTextArea();
	private final SimpleDateFormat simpleDateFormatter =
			new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat timestampFormatter =
			new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss");
	private Font font;

	public BreezeTableCellRenderer()
	{
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setOpaque(true);
		// Default size 16; because setFontSize only replaces the field, a later change takes
		// effect on the next render call.
		setFontSize(16);
		setHorizontalAlignment(JLabel.CENTER);
	}

	public void setFontSize(int size)
	{
		font = new Font("Tahoma", Font.PLAIN, size);
	}

	@Override
    public Component getTableCellRendererComponent(
            final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
            final int col)
	{
		// Defaults for a plain JTable: row focus on, column focus off.
		boolean rowFocusEnabled = true;
		boolean colFocusEnabled = false;
		if (table instanceof BreezeTable) {
			BreezeTable breezeTable = (BreezeTable) table;
			rowFocusEnabled = breezeTable.isRowFocusEnabled();
			colFocusEnabled = breezeTable.isColFocusEnabled();
		}

		// hasFocus reaches super only when row focus is off, so the default focus border appears
		// only in that mode; otherwise the BreezeCellBorder choices below apply.
		final JLabel label =
			(JLabel) super.getTableCellRendererComponent(
					table, value, isSelected, (!rowFocusEnabled && hasFocus), row, col);

		label.setFont(font);

		// Checks column 0 of the same row whatever col is, so an excluded interval greys out every
		// cell in its row.
		Object firstRowValue = table.getValueAt(row, 0);
		if(firstRowValue instanceof BreezeIntervalClass) {
			BreezeIntervalClass bic = (BreezeIntervalClass) firstRowValue;
			label.setForeground(bic.isIncluded() ? BreezeTheme.getInstance().getLabelForeground() : Color.gray);
		}

		// Borders are replaced only while the table itself has focus; otherwise the label keeps
		// the border that super set.
		if(table.hasFocus()) {

			// Row mode marks the anchor row, with different flags for the first, last and middle
			// columns; a single-column table always takes the col == 0 branch.
			if(rowFocusEnabled && !colFocusEnabled 
					&& row == table.getSelectionModel().getAnchorSelectionIndex()) {

				if(col == 0) {
					label.setBorder(new BreezeCellBorder(true,false,true,true));
				} 
				else if(col == table.getColumnCount() - 1) {
					label.setBorder(new BreezeCellBorder(false,true,true,true));
				} 
				else {
					label.setBorder(new BreezeCellBorder(false,false,true,true));
				}

			} else if(colFocusEnabled && !rowFocusEnabled
					&& col == table.getColumnModel().getSelectionModel().getAnchorSelectionIndex()) {
				if(row == 0) {
					label.setBorder(new BreezeCellBorder(true,true,true,false));
				} 
				else if(row == table.getRowCount() - 1) {
					label.setBorder(new BreezeCellBorder(true,true,false,true));
				} 
				else {
					label.setBorder(new BreezeCellBorder(true,true,false,false));
				}
			}
			else if(hasFocus && colFocusEnabled && rowFocusEnabled) {

				label.setBorder(new BreezeCellBorder(true,true,true,true));

			} else {

				label.setBorder(new BreezeCellBorder(false,false,false,false));
			}
		}

		// Only Double and Float are reformatted here; other Number types keep the text super
		// produced, and BigDecimal is handled next.
		if (value instanceof Number) {
			if (value instanceof Double) {
				label.setText(NiceDataFormat.toString(((Double)value).doubleValue()));
			} else if (value instanceof Float) {
				label.setText(NiceDataFormat.toString(((Float)value).doubleValue()));
			}
		}
		if (value instanceof BigDecimal) {
			BigDecimal bd = (BigDecimal)value;
			// Minimum fraction digits equal the scale, so trailing zeros survive: 1.50 with scale
			// 2 prints as "1.50", not "1.5".
			DecimalFormat decimalformatter = 
					(DecimalFormat) NumberFormat.getInstance();
			decimalformatter.setMinimumFractionDigits(
					bd.scale());
			label.setText(decimalformatter.format(bd));
		}
		label.setVerticalAlignment(vertCellAlign);

		if (value instanceof Date) {
			label.setText(simpleDateFormatter.format((Date)value));
		}
		// Timestamp extends Date, so a Timestamp passes both checks; this second check overwrites
		// the date-only text, so the order matters.
		if (value instanceof Timestamp) {
			label.setText(timestampFormatter.format((Timestamp)value));
		}
		// The area copies text, colours and border from the label and is sized to the column width
		// minus 1 with unbounded height, so its preferred height reflects the wrapped lines; the
		// row height is set only when it differs.
		if (value instanceof StringBuffer) {

			area.setText(label.getText());
			area.setBackground(label.getBackground());
			area.setForeground(label.getForeground());
			area.setBorder(label.getBorder());
			area.setSize(table.getColumnModel().getColumn(col).getWidth() - 1, Integer.MAX_VALUE); 
			int desiredHeight = (int) area.getPreferredSize().getHeight();
			if (desiredHeight != table.getRowHeight(row)) {
				table.setRowHeight(row, desiredHeight); 
			}
			return area;
		}

		return label;
	}

	/**
	 * Expects a SwingConstants vertical alignment value, applied to the label on every later
	 * render.
	 */
	public void setVerticalCellAlignment(int pindex) {
		vertCellAlign = pindex;
	}

	private boolean cleaned = false;

	@Override
    public boolean cleanUp() {
		cleaned = true;
		return false;
	}

	public boolean isCleaned() {
		return cleaned; 
	}

	/**
	 * Returns one entry per row in row order; rows whose lookup fails add null.
	 */
	public static List<Sample> getSamples(JTable table)
	{
		final ArrayList<Sample> list = new ArrayList<Sample>();
		for (int i = 0, iEnd = table.getRowCount(); i < iEnd; i++) {
			list.add(getSampleAt(table, i));
		}
		return list;
	}

	/**
	 * Any exception, including a failed cast when the model is not a BreezeTableModel, is logged
	 * and yields null, so callers must handle null.
	 */
	public static Sample getSampleAt(final JTable table, final int row)
	{
		Sample sample;
		try {
			final Object objectAt = ((BreezeTableModel)table.getModel()).getObjectAt(row);
			sample = Sample.getSample(objectAt);

		} catch (final Exception e) {
			Logg.warn("Exception finding object", e);
			sample = null;
		}
		return sample;
	}

	/**
	 * Requires a BreezeTable; returns 0 when the table panel has no view panel.
	 */
	protected int getSegmentationLevel(final JTable table)
	{
		AbstractViewPanel abstractViewPanel = ((BreezeTable)table).getTablePanel().getAbstractViewPanel();
		if (abstractViewPanel != null) {
			return abstractViewPanel.getSegmentationLevel();
		}
		return 0;
	}
}
