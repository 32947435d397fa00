/*
 * Paints the prediction cells of the classification table, choosing background and text color from
 * each cell's type before handing off to the shared Breeze cell renderer.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;

public class BreezeClassificationRenderer extends BreezeTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {

		if (value instanceof BreezeClassificationTableModel.PredictionClass) {
			BreezeClassificationTableModel.PredictionClass predictionClass = (BreezeClassificationTableModel.PredictionClass) value;

			BreezeClassificationTableModel.Type type = predictionClass.getType();

			// None, per-class total and statistics cells take the theme's panel and label colors;
			// every other type gets its own color with black text.
			if (type.equals(BreezeClassificationTableModel.Type.None) ||
					type.equals(BreezeClassificationTableModel.Type.TotalClass) ||
					type.equals(BreezeClassificationTableModel.Type.Statistics)) {
				BreezeTheme theme = BreezeTheme.getInstance();
				setBackground(theme.getPanelBackground());
				setForeground(theme.getLabelForeground());

			} else {
				Color color = type.getColor();
				// Error cells keep the type's RGB but take an alpha from percent*4+0.4, so a cell
				// holding 10% of its row passes 0.8.
				if (type.equals(BreezeClassificationTableModel.Type.Error)) {
					float percent = predictionClass.getPercent();
					setBackground(new Color(color.getRed(),
							color.getGreen(), color.getBlue(),
							BreezeColor.toRGB(percent * 4.f + 0.4)));
				} else {
					setBackground(color);
				}
				setForeground(Color.black);
			}
		}

		return super.getTableCellRendererComponent(table,
				value, isSelected, hasFocus,
				row, column);
	}

}
