/*
 * Titled section with a clickable header, a separator and a content panel stacked in a
 * GridBagLayout, where collapsing hides both the separator and the content. The collapsed state is
 * simply whether the content panel is visible: setCollapsed changes it, swaps the arrow icon and
 * then calls the optional callback. The addPanel overloads first set the one-row format and the
 * current label and unit widths on input fields, then add them to the content panel through
 * InputFieldHelper.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.frontend.TextActionEvent;

public class CollapsePanel extends JPanel {
	public static int DefaultLabelWidth = 250;
	public static int DefaultUnitWidth = 80;

	protected final BreezeButton expandButton = new BreezeButton();
	@Getter
	protected final BreezeLabel label = new BreezeLabel();
	@Getter
	private final JPanel panel = new JPanel();
	@Getter
	private final BreezeSeparator separator = new BreezeSeparator();
	/**
	 * Read when each field is added, so a change affects only fields added afterwards.
	 */
	public int labelWidth = DefaultLabelWidth;
	public int unitWidth = DefaultUnitWidth;
	@Setter
	private CollapseCallback collapseCallback;

	public interface CollapseCallback {
		void onChange(boolean visible);
	}

	public static class NoExpandCollapsePanel extends CollapsePanel {
		public NoExpandCollapsePanel(String text) {
			super(text, false);
		}

	}

	public CollapsePanel() {
		this("Advanced", true);
	}

	public CollapsePanel(String text) {
		this(text, true);
	}

	public CollapsePanel(String text, boolean canExpand) {
		// Uses canExpand as the initial collapsed state: expandable panels start collapsed and
		// fixed ones start open.
		this(text, canExpand, canExpand, 10);
	}

	public CollapsePanel(String text, boolean canExpand, boolean collapsed) {
		this(text, canExpand, collapsed, 10);
	}

	/**
	 * Rows are header at 0, separator at 1 and content at 2. The insets argument indents the
	 * content from the left, and only the content row takes the extra vertical space.
	 */
	public CollapsePanel(String text, boolean canExpand, boolean collapsed, int insets) {
		setLayout(new GridBagLayout());
		panel.setOpaque(false);
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, insets, 0, 0);
		add(panel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(4, 0, 0, 0);
		add(separator, gridBagConstraints);
		// This icon is replaced right away when setCollapsed runs later in the constructor.
		expandButton.setResourceIcon("arrowdown");
		// Passing the current visibility toggles the state: a visible panel collapses and a hidden
		// one opens.
		expandButton.addClickCallBack(() -> setCollapsed(panel.isVisible()));
		if (canExpand) {
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(4, 0, 0, 0);
			add(expandButton, gridBagConstraints);
		}
		BreezeTheme theme = BreezeTheme.getInstance();
		label.setForeground(theme.getLabelForegroundDifuse());
		label.setFontSize(14);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		// The button and the label share grid cell 0,0, so the label is pushed 20 px right to make
		// room for the button when it is shown.
		gridBagConstraints.insets = new Insets(0, canExpand ? 20 : 0, 0, 0);
		add(label, gridBagConstraints);
		setTitle(text);
		setCollapsed(collapsed);
		// The header label reacts to clicks only while enabled, so setExpandEnabled(false) freezes
		// the state.
		if (canExpand) {
			label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (label.isEnabled()) {
						setCollapsed(panel.isVisible());
					}
				}
			});
		}
		setOpaque(false);
	}

	public void setUnitWidth(int unitWidth) {
		this.unitWidth = unitWidth;
	}

	public void setLabelWidth(int labelWidth) {
		this.labelWidth = labelWidth;
	}

	public void setTitle(String text) {
		label.setText(text);
	}

	/**
	 * The null check is needed because the JPanel constructor can call setFont before the label
	 * field has been initialized.
	 */
	@Override
	public void setFont(Font font) {
		if (label != null) {
			label.setFont(font);
		}
		super.setFont(font);
	}

	public void setLabelFontSize(int size) {
		if (label != null) {
			label.setFontSize(size);
		}
	}

	public String getTitle() {
		return label.getText();
	}

	public void triggerCollapseCallback() {
		if (collapseCallback != null) {
			// Passes true when the content is visible, which means expanded.
			collapseCallback.onChange(panel.isVisible());
		}
	}

	public void updateTheme(BreezeTheme theme) {
		if (isCollapsed()) {
			expandButton.setResourceIcon("expand_less");
		} else {
			expandButton.setResourceIcon("expand_more");
		}
		separator.setColor(theme.getPanelBackground150());
		label.setForeground(theme.getLabelForegroundDifuse());
	}

	public void setCollapsed(boolean collapse) {
		if (collapse) {
			separator.setVisible(false);
			panel.setVisible(false);
			expandButton.setResourceIcon("expand_less");
		} else {
			separator.setVisible(true);
			panel.setVisible(true);
			expandButton.setResourceIcon("expand_more");
		}
		triggerCollapseCallback();
	}

	public boolean isCollapsed() {
		return !isExpanded();
	}

	public boolean isExpanded() {
		return panel.isVisible();
	}

	public void removeAllPanels() {
		panel.removeAll();
	}

	public void refresh() {
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * The cast picks the listener overload instead of other addPanel methods.
	 */
	public void addPanel(BreezeInputField inputField) {
		addPanel(inputField, (TextActionEvent.TextActionListener) null);
	}

	public void addPanel(BreezeInputField inputField, TextActionEvent.TextActionListener listener) {
		addPanel(inputField, listener, labelWidth);
	}

	public void addPanel(BreezeInputField inputField, TextActionEvent.TextActionListener listener, int labelWidth) {
		inputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
		inputField.setLabelWidth(labelWidth);
		inputField.setUnitLabelWidth(unitWidth);
		InputFieldHelper.addPanel(panel, inputField, listener);
	}

	public void addPanel(BreezeComboBoxInputField comboBox) {
		addPanel(comboBox, labelWidth);
	}

	public void addPanel(BreezeComboBoxInputField comboBox, int labelWidth) {
		comboBox.setFormat(BreezeInputFieldHelper.Format.OneRow);
		comboBox.setLabelWidth(labelWidth);
		comboBox.setUnitLabelWidth(unitWidth);
		InputFieldHelper.addPanel(panel, comboBox);
	}

	public void addPanel(BreezeSpinnerInputPanel spinnerInputPanel) {
		spinnerInputPanel.setLabelWidth(labelWidth);
		spinnerInputPanel.setUnitLabelWidth(unitWidth);
		InputFieldHelper.addPanel(panel, spinnerInputPanel);
	}

	/**
	 * Check boxes get no unit width, unlike the other input fields.
	 */
	public void addPanel(BreezeCheckBoxInputField checkBox) {
		checkBox.setFormat(BreezeInputFieldHelper.Format.OneRow);
		checkBox.setLabelWidth(labelWidth);
		InputFieldHelper.addPanel(panel, checkBox);
	}

	/**
	 * Adds to the panel that is passed in, not to this section's content panel.
	 */
	public void addPanel(JPanel panel, JComponent component) {
		InputFieldHelper.addPanel(panel, component);
	}

	public void addPanel(JComponent component) {
		if (component == null) {
			return;
		}
		InputFieldHelper.addPanel(panel, component);
	}

	public void addPanel(JComponent component, Insets insets) {
		InputFieldHelper.addPanel(panel, component, true, insets);
	}

	/**
	 * Bypasses InputFieldHelper, so the caller's constraints are used as they are.
	 */
	public void addPanel(JComponent component, GridBagConstraints gbc) {
		panel.add(component, gbc);
	}

	public void addPanelNoFillHorizontal(JComponent component) {
		InputFieldHelper.addPanel(panel, component, false, null);
	}

	public void setExpandEnabled(boolean enabled) {
		expandButton.setEnabled(enabled);
		label.setEnabled(enabled);
	}

	/**
	 * Enables or disables only the direct children of the content panel, while the header stays
	 * clickable.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		for (int i = 0; i < panel.getComponentCount(); i++) {
			Component component = panel.getComponent(i);
			component.setEnabled(enabled);
		}
	}

	public void hideIfEmpty() {
		setVisible(hasVisibleComponents(panel));
	}

	/**
	 * A child JPanel with no components does not count even if it is visible. Any other child that
	 * is visible makes this return true.
	 */
	public static boolean hasVisibleComponents(JComponent component) {
		for (int i = 0; i < component.getComponentCount(); i++) {
			Component comp = component.getComponent(i);
			if (comp instanceof JPanel panel) {
				if (panel.getComponentCount() == 0) {
					continue;
				}
			}
			if (comp.isVisible()) {
				return true;
			}
		}
		return false;
	}
}
