/*
 * Renders each row of an information list as name, separator and value labels, with one panel
 * reused for every row. When autoformat is on, map entries pass through an InformationFormat that
 * can rename the key, reformat the value or turn the row into a group header; any other value
 * shows only its string. The public entry field holds the object being described and is read by
 * several formatters, so setEntry has to be called before the list paints.
 */
package se.telsatia.breeze.frontend.common.swing.information;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import se.telsatia.breeze.frontend.common.swing.BreezeLabel;

public class InformationEntry extends JPanel implements ListCellRenderer {

	/**
	 * Formatters in InformationFormat read this directly to choose measurement- or camera-specific
	 * output; the renderer never fills it from the row value.
	 */
	public Object entry;
	private InformationFormat informationFormat;

	private final JPanel innerPanel = new JPanel(new GridBagLayout());
	private final BreezeLabel nameLabel = new BreezeLabel("Name", false, 14);
	private final BreezeLabel separatorLabel = new BreezeLabel("-", false, 14);
	private final BreezeLabel valueLabel = new BreezeLabel("Value", true, 14);
	/**
	 * Only ever set to true here, so once a group header has been rendered, every later formatted
	 * row is indented, on later repaints too.
	 */
	private boolean hasGroups;

	public InformationEntry(boolean autoformat) {
		super(new GridBagLayout());

		nameLabel.setMinimumSize(new Dimension(200, 17));
		nameLabel.setPreferredSize(new Dimension(200, 17));

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(4, 0, 4, 0);
		innerPanel.add(nameLabel, gridBagConstraints);

		valueLabel.setMinimumSize(new Dimension(150, 17));
		valueLabel.setPreferredSize(new Dimension(150, 17));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.insets = new Insets(4, 0, 4, 0);
		innerPanel.add(valueLabel, gridBagConstraints);

		separatorLabel.setMinimumSize(new Dimension(60, 17));
		separatorLabel.setPreferredSize(new Dimension(50, 17));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(4, 0, 4, 0);
		innerPanel.add(separatorLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.insets = new Insets(0, 10, 0, 0);
		add(innerPanel, gridBagConstraints);

		if (autoformat)
			informationFormat = new InformationFormat(this);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Must be restored on each call because a group row rendered earlier may have blanked it
		// on this shared panel.
		separatorLabel.setText("-");

		if (value instanceof Map.Entry entry) {
			String key = entry.getKey().toString();
			String metavalue = entry.getValue().toString();

			// Without autoformat the raw key and value are shown
			InformationFormat.FormatText format = informationFormat != null ? informationFormat.get(key) : null;
			// With autoformat, get never returns null, because unknown keys fall back to a
			// formatter named from the key.
			if (format != null) {
				if (format.getName() != null) {
					key = format.getName();
				}

				metavalue = format.format(metavalue);

				// A group header drops the separator; formatted rows that follow are pushed in by
				// three spaces so they read as members of the group.
				if (format instanceof InformationFormat.FormatGroup) {
					separatorLabel.setText("");
					hasGroups = true;
				} else if (hasGroups) {
					key = "   " + key;
				}
			}
			nameLabel.setText(key);
			valueLabel.setText(metavalue);
		} else {
			nameLabel.setText(value.toString());
			valueLabel.setText("");
		}

		// Only the inner panel takes the selection colour; the outer panel keeps the list
		// background, so the 10-pixel left inset is never highlighted.
		if (isSelected) {
			innerPanel.setBackground(list.getSelectionBackground());
			nameLabel.setForeground(list.getSelectionForeground());
			separatorLabel.setForeground(list.getSelectionForeground());
			valueLabel.setForeground(list.getSelectionForeground());
		} else {
			innerPanel.setBackground(list.getBackground());
			nameLabel.setForeground(list.getForeground());
			separatorLabel.setForeground(list.getForeground());
			valueLabel.setForeground(list.getForeground());
		}

		setBackground(list.getBackground());
		return this;
	}

	public BreezeLabel getNameLabel() {
		return nameLabel;
	}

	public void setEntry(Object entry) {
		this.entry = entry;
	}

	public InformationFormat getInformationFormat() {
		return informationFormat;
	}
}
