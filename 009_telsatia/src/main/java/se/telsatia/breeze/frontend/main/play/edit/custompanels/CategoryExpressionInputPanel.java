/*
 * Edits the ordered list of category-class expressions held by a CategoryExpressionParameter. The
 * centre panel shows one editable row per expression, built by updateList. The bar below adds a
 * new expression and moves the selected one up or down. The parameter's selectedExpression field
 * is the shared state: row focus sets it, Add points it at the new entry, Up and Down move that
 * entry, and its row takes focus when rows are built. Changes go to the parameter first and are
 * then reported through the ChangeCallback.
 */
package se.telsatia.breeze.frontend.main.play.edit.custompanels;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.CatClassExpression;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.CategoryExpressionParameter;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.DeleteCatClassInputField;
import se.telsatia.map.common.NiceDataFormat;

public class CategoryExpressionInputPanel extends JPanel {
	private final JPanel expressionPanel = new JPanel(new GridBagLayout());

	public CategoryExpressionInputPanel(BreezeFrame mainWindow, CategoryExpressionParameter parameter,
										CategoryFactor factor, FunctionParameter.ChangeCallback callback) {
		super(new BorderLayout());
		setOpaque(false);
		// The factor is applied to the parameter before any row is built, so the rows reflect it;
		// a null factor leaves the parameter unchanged.
		if (factor != null) {
			parameter.configure(factor);
		}
		expressionPanel.setOpaque(false);
		add(expressionPanel, BorderLayout.CENTER);
		updateList(parameter, factor, callback);

		// Up and Down swap entries within this list object, the one getExpressionLists returned at
		// construction.
		List<CatClassExpression> lists = parameter.getExpressionLists();
		JPanel holder = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
		holder.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
		holder.setOpaque(false);
		holder.add(EntryMainHelper.createButton("Add", "material/add", () -> {
			// The new entry becomes selectedExpression, which updateList uses to pick the row that
			// takes focus.
			CatClass catClass = new CatClass("New", null);
			catClass.setColor(RtPerfectSpread.generateColor(parameter.getMaxSize()));
			parameter.selectedExpression = new CatClassExpression(catClass, parameter);
			parameter.add(parameter.selectedExpression);
			callback.changed(parameter, "", true);
		}));
		holder.add(new BreezeSeparator());
		holder.add(EntryMainHelper.createButton("Up", "material/arrow_upward", () -> {
			// With no selection, Up uses index 0, which cannot move. A selection no longer in the
			// list gives -1 from indexOf and is also left in place.
			int index = parameter.selectedExpression != null ? lists.indexOf(parameter.selectedExpression) : 0;
			if (index > 0) {
				swap(lists, index, index - 1);
				callback.changed(parameter, "", true);
			}
		}));
		holder.add(EntryMainHelper.createButton("Down", "material/arrow_downward", () -> {
			// With no selection the index equals the size, so nothing moves; with three entries,
			// only indexes 0 and 1 can move down.
			int index = parameter.selectedExpression != null ? lists.indexOf(parameter.selectedExpression) : lists.size();
			// the selected expression may no longer be in the list
			if (index >= 0 && index < lists.size() - 1) {
				swap(lists, index, index + 1);
				callback.changed(parameter, "", true);
			}
		}));
		add(holder, BorderLayout.SOUTH);
	}

	/**
	 * Exchanges the two entries in place and returns the entry that was at index.
	 */
	private CatClassExpression swap(List<CatClassExpression> lists, int index, int otherIndex) {
		CatClassExpression other = lists.get(otherIndex);
		CatClassExpression selected = lists.get(index);
		lists.set(otherIndex, selected);
		lists.set(index, other);
		return selected;
	}

	private void updateList(CategoryExpressionParameter parameter, CategoryFactor factor, FunctionParameter.ChangeCallback callback) {
		// Old rows are removed first so a repeated call does not duplicate them; each row's gridy
		// is the number of rows already added.
		expressionPanel.removeAll();
		for (CatClassExpression expression : parameter.getExpressionLists()) {
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridy = expressionPanel.getComponentCount();
			gridBagConstraints.insets = new Insets(6, 0, 6, 0);
			gridBagConstraints.weightx = 1;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			// Typing stores the text in the expression and reports with false as the last
			// argument, while the delete action removes the expression and reports with true.
			DeleteCatClassInputField.ExpressionDeleteCatClassInputField field = new DeleteCatClassInputField.ExpressionDeleteCatClassInputField(expression.getCatClass(), expression.getExpression(), new DeleteCatClassInputField.OnChangeCallback() {
				@Override
				public void onChange(DeleteCatClassInputField field) {
					expression.set(field.getValue());
					callback.changed(parameter, field.getValue(), false);
				}

				@Override
				public void action() {
					parameter.getExpressionLists().remove(expression);
					callback.changed(parameter, "", true);
				}
			});
			// Only expressions whose isAdded is true can be edited.
			field.setEditable(expression.isAdded());
			BreezeInputField inputField = field.getValueField();
			if (expression == parameter.selectedExpression) {
				// Focus is requested on a later event-queue turn, after the current row building
				// has finished.
				SwingUtilities.invokeLater(inputField::requestFocusAndSelectAll);
			}
			field.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					// Focus on a row makes its expression the one that Up and Down move.
					parameter.selectedExpression = expression;
				}
			});
			field.setName("function"+ NiceDataFormat.initialLetter(parameter.getName()));
			expressionPanel.add(field, gridBagConstraints);
		}
		// revalidate and repaint make Swing lay out and redraw the replaced rows.
		expressionPanel.revalidate();
		expressionPanel.repaint();
	}
}
