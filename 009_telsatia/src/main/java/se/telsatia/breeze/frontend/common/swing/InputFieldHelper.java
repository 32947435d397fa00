/*
 * Static helpers that stack components one per row in a GridBagLayout parent. Each helper puts the
 * component in column 0 at row `getComponentCount()`, so rows follow the order of adding as long
 * as every child is added this way. `addBottomFillPanel` adds an empty row that takes the
 * remaining height and pushes earlier rows to the top, so it belongs after the last field.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.hardware.camera.RemoteCameraSettings;

public class InputFieldHelper
{
	/**
	 * `listener` may be null, in which case the field is added without one.
	 */
	public static BreezeInputField addPanel(JPanel parent, BreezeInputField field, TextActionEvent.TextActionListener listener)
	{
		addPanel(parent, field);

		if (listener != null)
		{
			field.addChangeListener(listener);
		}
		return field;
	}
	public static JComponent addPanel(JPanel parent, JComponent inputField)
	{
		return addPanel(parent, inputField, true, null);
	}
	/**
	 * Null insets give the default 6 px gap above the row. Weight 1 with WEST anchor keeps an
	 * unfilled component on the left.
	 */
	public static JComponent addPanel(JPanel parent, JComponent inputField, boolean fillHorizontal, Insets insets)
	{
		GridBagConstraints gc = new GridBagConstraints();
		if (fillHorizontal)
		{
			gc.fill = GridBagConstraints.HORIZONTAL;
		}
		gc.anchor = GridBagConstraints.WEST;
		gc.weightx = 1.0;
		gc.gridx = 0;

		gc.gridy = parent.getComponentCount();
		gc.insets = (insets != null ? insets : new Insets(6, 0, 0, 0));

		// Made transparent so the parent's background shows through.
		inputField.setOpaque(false);
		parent.add(inputField, gc);

		return inputField;
	}

	/**
	 * No fill and no weight, so the button keeps its preferred size at the left, with a larger 10
	 * px gap above.
	 */
	public static JComponent addButton(JPanel parent, JComponent inputField)
	{
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 0;

		gc.gridy = parent.getComponentCount();
		gc.insets = new Insets(10, 0, 0, 0);

		parent.add(inputField, gc);

		return inputField;
	}
	
	public static void addBottomFillPanel(JPanel parent)
	{
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.gridx = 0;

		gc.gridy = parent.getComponentCount();
		gc.insets = new Insets(0, 0, 0, 0);

		parent.add(new JPanel(new BorderLayout()), gc);
	}

	/**
	 * A warnings row is added only when `createWarningsPanel` returns a panel; otherwise nothing
	 * is added.
	 */
	public static void addWarningsPanel(JPanel parent, RemoteCameraSettings s)
	{
		JPanel warningPanel = InformationPanel.createWarningsPanel(s.getWarnings());
		if (warningPanel != null)
		{
			InputFieldHelper.addPanel(parent, warningPanel);
		}
	}
}
