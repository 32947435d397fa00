/*
 * Builds a breadcrumb header: a row of small labels for the entry's parent chain, each followed by
 * " / ", then a large name label. setFormatedTitle rebuilds the breadcrumb for a new entry and
 * stores the parent path, which getTitle reads afterwards to append the top-level parent to the
 * name. When the owning main panel carries a study context, that study is shown as a prefix unless
 * it is already the entry itself or the first element of the path.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

public class EntryPathPanel extends JPanel {

	private final BreezeMainPanel mainPanel;

	private final JPanel pathPanel = new JPanel(new GridBagLayout());
	private final JLabel nameLabel = new JLabel();

	private Object[] parentPath;

	/**
	 * When addLabel is false, an empty label still fills column 1 with weightx 1, so the
	 * breadcrumb stays pushed to the left either way.
	 */
	public EntryPathPanel(BreezeMainPanel mainPanel, String labelName, boolean addLabel) {
		super(new GridBagLayout());
		this.mainPanel = mainPanel;

		setOpaque(false);

		BreezeTheme theme = BreezeTheme.getInstance();

		pathPanel.setOpaque(false);
		pathPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets = new Insets(0, 0, 4, 0);
		add(pathPanel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 0, 0, 20);
		if (addLabel) {
			nameLabel.setForeground(theme.getLabelForeground());
			nameLabel.setBackground(new Color(110, 110, 110));
			nameLabel.setFont(new Font("Tahoma", Font.PLAIN, 22));
			nameLabel.setText(labelName);
			nameLabel.setVerticalAlignment(SwingConstants.BOTTOM);
			nameLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
			gbc = new GridBagConstraints();
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.SOUTHWEST;
			gbc.weightx = 1;
			gbc.insets = new Insets(0, 0, 0, 20);
			add(nameLabel, gbc);
		} else {
			add(new JLabel(), gbc);
		}
	}

	/**
	 * Clears and rebuilds the breadcrumb on every call. The path fonts reuse nameLabel's font
	 * family at 12 points. The name label is updated only when the main panel is an
	 * EntryMainPanel.
	 */
	public void setFormatedTitle(Object entry) {
		parentPath = getParentPath(entry);

		pathPanel.removeAll();

		Color commentColor = BreezeTheme.getInstance().getLabelForeground();

		// add study if context exists
		if (mainPanel instanceof EntryMainSwitchPanel) {
			EntryMainSwitchPanel switchPanel = (EntryMainSwitchPanel) mainPanel;
			Workflow context = switchPanel.getStudyContext();
			if (context != null) {
				// These are identity comparisons: the prefix is skipped when the entry is the
				// context itself or when the path already starts with that same object. For
				// example, a measurement whose workflow is the context already shows the workflow
				// first, so no prefix is added.
				if (entry != context) {
					if (parentPath == null || parentPath.length == 0 || parentPath[0] != context) {
						String fontName = nameLabel.getFont().getFontName();
						Font font = new Font(fontName, Font.PLAIN, 12);

						BreezeLabel studyLabel = new BreezeLabel(context.toString() + ": ");
						studyLabel.setFont(font);
						studyLabel.setForeground(commentColor);
						EntryMainHelper.addComponent(pathPanel, studyLabel, false, pathPanel.getComponentCount(), 0);
					}
				}
			}
		}

		if (parentPath != null) {
			String fontName = nameLabel.getFont().getFontName();
			Font font = new Font(fontName, Font.PLAIN, 12);

			for (int i = 0; i < parentPath.length; i++) {
				Object part = parentPath[i];
				// Null elements are skipped together with their separator, so no doubled " / "
				// appears.
				if (part != null) {
					BreezeLabel breezeLabel = new BreezeLabel(part.toString());
					breezeLabel.setFont(font);
					breezeLabel.setForeground(commentColor);
					EntryMainHelper.addComponent(pathPanel, breezeLabel, false, pathPanel.getComponentCount(), 0);

					JLabel separatorLabel = new JLabel(" / ");
					separatorLabel.setFont(font);
					separatorLabel.setForeground(commentColor);
					EntryMainHelper.addComponent(pathPanel, separatorLabel, false, pathPanel.getComponentCount(),
							0);
				}
			}
		}
		pathPanel.validate();
		pathPanel.repaint();

		if (mainPanel instanceof EntryMainPanel) {
			EntryMainPanel trueMainPanel = (EntryMainPanel) mainPanel;
			nameLabel.setText(trueMainPanel.getEntryName(entry));

		}
	}

	/**
	 * A measurement yields its workflow followed by its group, a group yields its workflow, and
	 * any other value yields null, which leaves only the name label.
	 */
	protected Object[] getParentPath(Object entry) {
		if (entry instanceof Measurement) {
			Measurement meas = (Measurement) entry;
			Group group = meas.getParent();
			return new Object[] { group.getParent(), group };
		}

		if (entry instanceof Group) {
			Group group = (Group) entry;
			return new Object[] { group.getParent() };
		}

		return null;
	}

	public String getLabelName() {
		return nameLabel.getText();
	}

	public void setLabelName(String labelName) {
		nameLabel.setText(labelName);
	}

	/**
	 * Appends the top of the stored path, for example "M1 - StudyA" for measurement M1 in workflow
	 * StudyA; the result reflects the entry from the latest setFormatedTitle call.
	 */
	public String getTitle() {
		String nameText = nameLabel.getText();

		if (parentPath != null && parentPath.length > 0)
			nameText += " - " + parentPath[0];

		return nameText;
	}
}
