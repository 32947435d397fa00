/*
 * A side settings column, 240 px wide by default, that stacks sections vertically inside a scroll
 * pane, with a top strip above for extra controls. addSection, addSectionFill and
 * addCollapseSection append a section at the next grid row, so the order of calls is the order on
 * screen. SectionPanel and SectionCollapsePanel wrap a GridBag panel with helpers that add
 * components in rows. Most helpers leave a 10 px gap above every row except the first. The
 * collapsed state passed to toggled is stored and read back through isToggled.
 */
package se.telsatia.breeze.frontend.common.pp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.RoundedTitledBorder;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.hardware.camera.RemoteCamera;

public class DefaultSettingsPanel extends JPanel implements EntrySettingsPanel.SettingsComponent {
	private static final int WIDTH = 240;
	@Getter private final JPanel topSettingsPanel = new JPanel(new GridBagLayout());
	protected final JPanel contentPanel;
	public final int settingsWidth;
	private boolean toggled;

	public DefaultSettingsPanel() {
		this(WIDTH, false);
	}

	public DefaultSettingsPanel(int width) {
		this(width, false);
	}

	public DefaultSettingsPanel(int width, boolean fill) {
		super(new BorderLayout());
		contentPanel = new JPanel(new GridBagLayout());
		settingsWidth = width;
		// The height is 0 so the parent layout decides it; only the width is fixed.
		setPreferredSize(new Dimension(width, 0));
		setMinimumSize(new Dimension(width, 0));
		topSettingsPanel.setOpaque(false);
		add(topSettingsPanel, BorderLayout.NORTH);

		JPanel settingsPanel = new JPanel(new BorderLayout());
		BreezeScrollPane scrollPane = new BreezeScrollPane(settingsPanel);
		// There is no horizontal scrolling, so sections must fit within the settings width.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scrollPane, BorderLayout.CENTER);

		setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
		settingsPanel.setBackground(getBackground());
		contentPanel.setOpaque(false);
		// With fill, the content stretches over the whole scroll area. Otherwise it sits at the
		// top, and an empty panel takes the space below.
		settingsPanel.add(contentPanel, fill ? BorderLayout.CENTER : BorderLayout.NORTH);
		if (!fill) { // Fill with empty panel in bottom
			JPanel empty = new JPanel();
			empty.setOpaque(false);
			settingsPanel.add(empty, BorderLayout.CENTER);
		}
	}

	@Override
	public String getDescription() {
		return "Tools";
	}

	public SectionPanel addSection(String title) {
		SectionPanel sectionPanel = new SectionPanel(title, settingsWidth);
		// The next row index is the current child count, so sections stack in the order they are
		// added.
		int i = contentPanel.getComponentCount();
		contentPanel.add(sectionPanel, GridBagHelper.createWithWeigthX1(i, new Insets(2, 5, 0, 5)));
		return sectionPanel;
	}

	public SectionPanel addSectionFill(String title) {
		SectionPanel sectionPanel = new SectionPanel(title, settingsWidth);
		int i = contentPanel.getComponentCount();
		// Uses createLast constraints, with a 2 px bottom inset, instead of the weight-x row used
		// by addSection.
		contentPanel.add(sectionPanel, GridBagHelper.createLast(i, new Insets(2, 5, 2, 5)));
		return sectionPanel;
	}

	public SectionCollapsePanel addCollapseSection(String title, boolean collapsed) {
		return addCollapseSection(title, collapsed, true);
	}

	public SectionCollapsePanel addCollapseSection(String title, boolean collapsed, boolean alwaysExpandable) {
		SectionCollapsePanel panel = new SectionCollapsePanel(title, collapsed, alwaysExpandable);
		int i = contentPanel.getComponentCount();
		// The first collapsible section gets a 10 px top gap; later ones get 20 px.
		contentPanel.add(panel, GridBagHelper.createWithWeigthX1(i, new Insets(i > 0 ? 20 : 10, 10, 0, 10)));
		return panel;
	}

	public JPanel getContentPanel() {
		return contentPanel;
	}

	@Override
	public Component getPanel() {
		return this;
	}

	public int getSettingsWidth() {
		return settingsWidth;
	}

	public static class SectionCollapsePanel extends CollapsePanel {

		public SectionCollapsePanel(String title, boolean collapsed, boolean alwaysExpandable) {
			super(title, alwaysExpandable);
			// Called after the base constructor so the starting state follows the argument.
			setCollapsed(collapsed);
		}

		public void addComponent(JComponent component) {
			int i = getPanel().getComponentCount();
			EntryMainHelper.addComponent(getPanel(), component, false, i, i > 0 ? 10 : 0);
		}

		public void addComponentLast(JComponent component) {
			int i = getPanel().getComponentCount();
			EntryMainHelper.addComponent(getPanel(), component, false, i, i > 0 ? 10 : 0, 1, 1);
		}

		public void addComponentHorizontal(JComponent component) {
			addComponentHorizontal(component, 10);
		}

		public void addComponentHorizontal(JComponent component, int margin) {
			// Unlike the SectionPanel version, the margin is applied even to the first row.
			getPanel().add(component, GridBagHelper.createWithWeigthX1(getPanel().getComponentCount(), new Insets(margin, 0, 0, 0)));
		}

		public void addComponentHorizontalNoFill(JComponent component) {
			GridBagConstraints c = GridBagHelper.createWithWeigthX1(getPanel().getComponentCount(), new Insets(10, 0, 0, 0));
			// Spans the rest of the row without stretching, anchored to the left.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			getPanel().add(component, c);
		}

		public void addComponentHorizontalLeft(JComponent component) {
			getPanel().add(component, GridBagHelper.createLeft(getPanel().getComponentCount(), new Insets(10, 0, 0, 0)));
		}

		public void addComponentVertical(JComponent component) {
			int i = getPanel().getComponentCount();
			EntryMainHelper.addComponentVertical(getPanel(), component, false, i, i > 0 ? 10 : 0);
		}

		public void clear() {
			getPanel().removeAll();
		}

		public void update() {
			getPanel().revalidate();
			getPanel().repaint();
		}

	}

	public static class SectionPanel extends JPanel {
		@Getter public final JPanel panel = new JPanel(new GridBagLayout());
		@Getter private final RoundedTitledBorder roundedTitledBorder;
		private final int settingsWidth;

		public SectionPanel(String title) {
			// A width of 1 makes setTitleAbbreviated fall back to the component's current width.
			this(title, 1);
		}

		public SectionPanel(String title, int settingsWidth) {
			this.settingsWidth = settingsWidth;
			panel.setBackground(BreezeTheme.getInstance().getPanelBackground());
			roundedTitledBorder = new RoundedTitledBorder(title, 6);
			// A null or empty title gets only a 4 px empty border, so no title frame is drawn.
			if (title != null && !title.isEmpty()) {
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0), roundedTitledBorder));
			}
			else
				setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			setLayout(new GridBagLayout());
			add(panel, GridBagHelper.createLast(1, new Insets(0, 0, 0, 0)));
			setOpaque(false);
		}

		public void setTitle(String title) {
			roundedTitledBorder.setTitle(title);
			repaint();
		}

		public void setTitle(Hardware hardware) {
			RemoteCamera.HardwareIcon icon = null;
			// A null hardware clears both the title and the icon; otherwise the display name is
			// shortened to fit and its icon is shown.
			if (hardware != null) {
				setTitleAbbreviated(hardware.getDisplayName());
				icon = RemoteCamera.HardwareIcon.create(hardware);
			}
			else
				setTitle("");
			roundedTitledBorder.setIcon(icon);
		}

		public void setTitleAbbreviated(String title) {
			// The pixel width is used as a character count. With settingsWidth 240 before layout
			// (width 0), titles are cut at 220 characters.
			int limit = Math.max(settingsWidth - 20, getWidth());
			// abbreviate rejects a maximum below 4, so short limits keep the full title.
			roundedTitledBorder.setTitle(limit < 4 ? title : StringUtils.abbreviate(title, limit));
		}

		public void addComponent(JComponent component) {
			int i = panel.getComponentCount();
			EntryMainHelper.addComponent(panel, component, false, i, i > 0 ? 10 : 0);
		}

		public void addSeparator() {
			addComponent(new BreezeSeparator.Vertical());
		}

		public void addComponentLast(JComponent component) {
			int i = panel.getComponentCount();
			EntryMainHelper.addComponent(panel, component, false, i, i > 0 ? 10 : 0, 1, 1);
		}

		public void addComponentRight(JComponent component) {
			int i = panel.getComponentCount();
			GridBagConstraints c = new GridBagConstraints();
			// The column is the child count and the weight is 1, so the component sits at the
			// right of a cell that shares spare width.
			c.gridx = i;
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 1.0;
			c.insets = new Insets(0, 0, 0, 0);
			panel.add(component, c);
		}

		public void addComponentHorizontal(JComponent component) {
			addComponentHorizontal(component, 10);
		}

		public void addComponentHorizontal(JComponent component, int margin) {
			int i = panel.getComponentCount();
			panel.add(component, GridBagHelper.createWithWeigthX1(i, new Insets(i > 0 ? margin : 0, 0, 0, 0)));
		}

		public void addComponentHorizontalNoFill(JComponent component) {
			GridBagConstraints c = GridBagHelper.createWithWeigthX1(panel.getComponentCount(), new Insets(10, 0, 0, 0));
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			panel.add(component, c);
		}

		public void addComponentVertical(JComponent component) {
			addComponentVertical(component, 10);
		}

		public void addComponentVertical(JComponent component, int top) {
			int i = panel.getComponentCount();
			// No top gap above the first row; later rows get the given top gap.
			EntryMainHelper.addComponentVertical(panel, component, false, i, i > 0 ? top : 0, 1, 0);
		}

		public void clear() {
			panel.removeAll();
		}

		public void update() {
			panel.revalidate();
			panel.repaint();
		}

		public boolean hideIfEmpty() {
			boolean visible = hasVisibleComponents();
			// Hides the whole section when none of its children are visible, and returns the
			// resulting visibility.
			setVisible(visible);
			return visible;
		}

		public boolean hasVisibleComponents() {
			return CollapsePanel.hasVisibleComponents(panel);
		}

		@Override
		public void setEnabled(boolean enabled){
			for (int k = 0; k < panel.getComponentCount(); k++) {
				Component component = panel.getComponent(k);
				// Only one level is reached: the direct children of JPanel children are set, and
				// anything nested deeper is left as it is.
				if (component instanceof JPanel) { // A JPanel containing more components
					var jPanel = (JPanel) component;
					for (int j = 0; j < jPanel.getComponentCount(); j++) {
						Component component1 = jPanel.getComponent(j);
						component1.setEnabled(enabled);
					}
				}
				component.setEnabled(enabled);
			}
		}
	}

	@Override
	public void showEntry(Object item, Object component, boolean updateModel) {
	}

	@Override
	public void toggled(boolean collapsed) {
		this.toggled = collapsed;
	}

	@Override
	public void setChangeListener(Runnable runnable) {
		// Not used
	}

	public boolean isToggled() {
		return toggled;
	}
}
