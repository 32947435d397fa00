/*
 * Builds a dialog panel with a row of clickable toggle headers, one per ToggleItem, above a
 * bordered area holding the selected item's description, an optional custom component and a method
 * combo box, with a name input field underneath. Clicking a header goes through setSelectedItem,
 * which deselects every header, selects the clicked one and then notifies the TabChangedCallBack.
 * Every TogglePanel.setSelected call refills the shared description, custom panel and method panel
 * from that header's own item, so the header selected last decides what is shown. MethodPanel
 * fills its combo box from the item's types and adds group filter radio buttons when those types
 * carry groups. Changing the combo selection lets the selected header rewrite the description, and
 * getResult reports the selected header's item.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButtonInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeGradientPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.main.play.TutorialManager;

/**
 * Panel whose header row, description area, custom panel and method panel are all shared by the
 * TogglePanel headers, which write into them when selected.
 */
public class BreezeTogglePanel extends AbstractBreezeCustomPanel {

	/**
	 * Headers in the same order as the toggle item list, so setSelectedIndex indexes straight into
	 * it.
	 */
	private final List<TogglePanel> togglePanelList = new ArrayList<>();
	private final BreezeTextArea descriptionTextArea = new BreezeTextArea("", true);
	private final JPanel customPanel = new JPanel(new BorderLayout());
	private final MethodPanel methodPanel = new MethodPanel();
	private final TabChangedCallBack tabChangedCallBack;
	/**
	 * Header selected most recently; null until the first selection, which is why the combo
	 * listener checks it.
	 */
	private TogglePanel togglePanel;
	private final BreezeInputField nameInputField;

	public interface TabChangedCallBack {
		void tabChanged(BreezeTogglePanel breezeTabPanel, ToggleItem toggleItem);
	}

	public BreezeTogglePanel() {
		this(null, null, "", null, 0);
	}

	/**
	 * Lays out three rows: headers at gridy 0, the bordered content at gridy 1 taking all extra
	 * space, and the name field at gridy 2. When items are given, breezeType must be non-null for
	 * the border colour, tabChangedCallBack must be non-null because selecting always calls it,
	 * and selectedIndex must be a valid index into the list.
	 */
	public BreezeTogglePanel(List<ToggleItem> toggleItemList, BreezeType breezeType, String inputName,
			TabChangedCallBack tabChangedCallBack, int selectedIndex) {
		super();
		this.tabChangedCallBack = tabChangedCallBack;
		JPanel headerPanel = new JPanel();
		JPanel leftPanel = new JPanel();
		nameInputField = new BreezeInputField();

		GridBagConstraints gridBagConstraints;
		setOpaque(false);
		setLayout(new GridBagLayout());
		headerPanel.setOpaque(false);
		headerPanel.setMinimumSize(new Dimension(0, 60));
		headerPanel.setPreferredSize(new Dimension(0, 60));
		headerPanel.setLayout(new GridBagLayout());

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
		add(headerPanel, gridBagConstraints);

		leftPanel.setLayout(new GridBagLayout());

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
		add(leftPanel, gridBagConstraints);

		nameInputField.setUnit("");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(20, 20, 20, 20);
		add(nameInputField, gridBagConstraints);
		nameInputField.getTextField().setName("input");
		// Fills the field with the given name and requests focus with all text selected, so typing
		// replaces the name.
		setInputName(inputName);
		descriptionTextArea.setFont(new java.awt.Font("Tahoma", 0, 18));
		descriptionTextArea.setOpaque(false);
		descriptionTextArea.setRows(4);
		descriptionTextArea.setEditable(false);
		descriptionTextArea.setBorder(javax.swing.BorderFactory.createEmptyBorder());

		descriptionTextArea.hideVerticalScrollBar();
		descriptionTextArea.hideCaret();

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(20, 20, 20, 20);
		leftPanel.add(descriptionTextArea, gridBagConstraints);
		leftPanel.setOpaque(false);

		leftPanel.setBorder(BorderFactory.createLineBorder(breezeType.getColor(), 3));

		// customPanel visible only if available (check done inside setSelected)
		customPanel.setOpaque(false);
		// Starts hidden; TogglePanel.setSelected shows it only when the selected item supplies a
		// custom component.
		customPanel.setVisible(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 6, 20);
		leftPanel.add(customPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 20, 20);
		leftPanel.add(methodPanel, gridBagConstraints);

		// When the user picks another method, the selected header rewrites the description for
		// that type.
		methodPanel.setChangedListener(o -> {
					if (togglePanel != null) {
						togglePanel.setType(methodPanel.getSelectedItem());
					}
				});

		if (toggleItemList != null) {
			// Width grows 200 per header with a floor of 600: 2 items give max(600, 400) = 600, 4
			// items give 800.
			int preferredWidth = Math.max(600, 200 * toggleItemList.size());
			setPreferredSize(new Dimension(preferredWidth, 560));

			for (ToggleItem toggleItem : toggleItemList) {
				gridBagConstraints = new GridBagConstraints();
				// Only the first header gets a left inset of 20; each header has a right inset of
				// 20, so headers sit 20 apart and 20 from the left edge.
				gridBagConstraints.insets = new Insets(20, togglePanelList.isEmpty() ? 20 : 0, 0, 20);
				gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
				gridBagConstraints.fill = GridBagConstraints.VERTICAL;
				// Using the current component count as gridx puts each new header in the next
				// column.
				gridBagConstraints.gridx = headerPanel.getComponentCount();
				// This local shadows the field, and the listener below captures this header rather
				// than the current selection.
				TogglePanel togglePanel = new TogglePanel(toggleItem, breezeType);
				togglePanel.setName(toggleItem.getName());
				headerPanel.add(togglePanel, gridBagConstraints);

				// Registered on both the panel and its label so that pressing on the text also
				// selects the header.
				togglePanel.addSelectListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						setSelectedItem(togglePanel);
					}

					@Override
					public void mouseEntered(MouseEvent e) {
						togglePanel.setHovering(true);
					}

					@Override
					public void mouseExited(MouseEvent e) {
						togglePanel.setHovering(false);
					}
				});
				togglePanelList.add(togglePanel);
			}
			// A trailing filler with weightx 1 takes the spare width so the headers stay packed to
			// the left.
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.insets = new Insets(20, togglePanelList.isEmpty() ? 20 : 0, 0, 20);
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.gridx = headerPanel.getComponentCount();
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			JPanel spacePanel = new JPanel();
			spacePanel.setOpaque(false);
			headerPanel.add(spacePanel, gridBagConstraints);

			// With an empty item list nothing is selected, and getResult then returns null.
			if (!togglePanelList.isEmpty()) {
				this.setSelectedIndex(selectedIndex);
			}

		}
	}

	public void setSelectedIndex(int index) {
		setSelectedItem(togglePanelList.get(index));
	}

	/**
	 * Clearing all headers before selecting the chosen one matters beyond colours: each
	 * setSelected call refills the shared areas, so the chosen header must be the last one called.
	 */
	private void setSelectedItem(TogglePanel togglePanel) {
		this.togglePanel = togglePanel;
		for (TogglePanel panel : this.togglePanelList) {
			panel.setSelected(false);
		}
		togglePanel.setSelected(true);
		this.tabChangedCallBack.tabChanged(this, togglePanel.getToggleItem());

	}

	@Override
	public boolean usePreferredSize() {
		return true;
	}

	/**
	 * Returns the item of the first selected header, or null if none is selected.
	 */
	@Override
	public ToggleItem getResult() {
		for (TogglePanel panel : this.togglePanelList) {
			if (panel.isSelected()) {
				return panel.getToggleItem();
			}
		}
		return null;
	}

	public void setInputName(String inputName) {
		nameInputField.setValue(inputName);
		nameInputField.requestFocusAndSelectAll();
	}

	public String getInputName() {
		return nameInputField.getValue();
	}

	public BreezeInputField getNameInputField() {
		return nameInputField;
	}

	public BreezeComboBoxInputField getTypeComboBox() {
		return methodPanel.getTypeComboBox();
	}

	public Object getType() {
		return methodPanel.getSelectedItem();
	}

	/**
	 * Selects the first combo entry whose displayed label equals the given text; with no match the
	 * selection is left as it was.
	 */
	public void setSelectedType(String selectedMethod) {
		methodPanel.setSelectedType(selectedMethod);
	}

	/**
	 * Data behind one header: name, description, the type list shown in the method combo box and
	 * an icon name. The base getDescription(Object) ignores the type and getCustom returns no
	 * component.
	 */
	public static class ToggleItem<T> {

		private final String name;
		private final String description;
		private final String typeName;
		private final List<T> types;
		private final String iconName;

		public ToggleItem(String name, String description) {
			this(name, description, "", null, null);
		}

		/**
		 * The third argument is passed on as the icon name; the type name is set to the empty
		 * string and there are no types.
		 */
		public ToggleItem(String name, String description, String typeName) {
			this(name, description, "", typeName, null);
		}

		/**
		 * No icon; methodInfo is kept as the type name.
		 */
		public ToggleItem(String name, String description, String methodInfo, List<T> methodTypes) {
			this(name, description, methodInfo, null, methodTypes);
		}

		public ToggleItem(String name, String description, String methodInfo, String iconName, List<T> methodTypes) {
			this.name = name;
			this.description = description;
			// The type name is what MethodPanel shows as the combo box description.
			this.typeName = methodInfo;
			this.iconName = iconName;
			this.types = methodTypes;
		}

		public String getName() {
			return name;
		}

		public List<T> getTypes() {
			return types;
		}

		public String getDescription() {
			return description;
		}

		public String getDescription(Object selectedType) {
			return getDescription();
		}

		public String getTypeName() {
			return typeName;
		}

		public String getIconName() {
			return iconName;
		}

		public JComponent getCustom() {
			return null;
		}
	}

	/**
	 * Method chooser: a combo box wrapped in a help link panel, with a filter row of radio buttons
	 * beneath it that is filled per item.
	 */
	public static class MethodPanel extends JPanel {

		private final JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		private final BreezeComboBoxInputField typeComboBox = new BreezeComboBoxInputField("Method");
		private final BreezeExternalLinkPanel typeHelpPanel = new BreezeExternalLinkPanel(typeComboBox, "", false,
				true);

		public MethodPanel() {
			super(new GridBagLayout());
			GridBagConstraints gridBagConstraints;
			setOpaque(false);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(0, 0, 0, 0);
			add(typeHelpPanel, gridBagConstraints);
			Dimension preferredSize = new Dimension(100, 30);
			typeComboBox.setMinimumSize(preferredSize);
			typeComboBox.setPreferredSize(preferredSize);

			// When the chosen entry is tutorial data, the help link is pointed at its help site;
			// other entry types leave the link unchanged.
			typeComboBox.setChangedListener((types) -> {
				if (types instanceof TutorialManager.TutorialData) {
					TutorialManager.TutorialData metodData = (TutorialManager.TutorialData) types;
					typeHelpPanel.setHelpSite(metodData.getHelpSite());
				}
			});

			// Renders each entry with formatItem, so the list shows the same labels that
			// setSelectedType matches against.
			typeComboBox.setRenderer(new BreezeComboBox.ComboBoxListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					return super.getListCellRendererComponent(list, formatItem(value), index, isSelected, cellHasFocus);
				}
			});

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridy = 1;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.fill = GridBagConstraints.NONE;
			gridBagConstraints.insets = new Insets(0, 0, 2, 0);
			add(filterPanel, gridBagConstraints);
			filterPanel.setOpaque(false);

		}

		public void setSelectedType(String selectedMethod) {
			for (int i = 0; i < typeComboBox.getItemCount(); i++) {
				String item = formatItem(typeComboBox.getItemAt(i));
				if (item.equals(selectedMethod)) {
					typeComboBox.setSelectedIndex(i);
					return;
				}
			}
		}

		/**
		 * ModelMethod entries are shown as their method formatted by StringHelper.formatLabel;
		 * anything else uses toString, and null stays null.
		 */
		private String formatItem(Object selectedItem) {
			if (selectedItem == null) {
				return null;
			}
			String label = selectedItem.toString();
			if (selectedItem instanceof BasicAnalyse.ModelMethod) {
				BasicAnalyse.ModelMethod modelMethod = (BasicAnalyse.ModelMethod) selectedItem;
				label = StringHelper.formatLabel(modelMethod.getMethod());
			}
			return label;
		}

		/**
		 * Rebuilds the filter row from the item's types and reloads the combo box with the full
		 * list, with the "All" radio button preselected. The combo box is disabled when it holds
		 * fewer than two entries, and the help panel is hidden when the item has no type list at
		 * all.
		 */
		public void setSelectedItem(ToggleItem toggleItem) {
			List types = toggleItem.getTypes();
			List<String> groups = getGroups(types);
			filterPanel.removeAll();
			if (groups.size() > 0) {
				ButtonGroup filterRadioButtonGroup = new ButtonGroup();
				BreezeRadioButton.RadioButtonCallback callBack = new BreezeRadioButton.RadioButtonCallback() {

					@Override
					public void selected(BreezeRadioButton breezeRadioButton, boolean selected) {
						// Choosing a filter replaces the combo contents with only the types of
						// that group.
						typeComboBox.setItems(getItemsFromGroup(types, breezeRadioButton.getText()));
					}

					private List getItemsFromGroup(List types, String group) {
						// "All", matched case-insensitively, returns the full list unfiltered; any
						// other text keeps only function infos whose group enum name equals it
						// exactly.
						if (group.equalsIgnoreCase("All")) {
							return types;
						} else {
							ArrayList itemsFromGroup = new ArrayList();
							for (Object type : types) {
								if (type instanceof AbstractBreezeFunctionInfo) {
									AbstractBreezeFunctionInfo breezeFunctionInfo = (AbstractBreezeFunctionInfo) type;
									AbstractCardInfo.GroupType breezeGroup = breezeFunctionInfo.getGroup();
									if (breezeGroup != null && group.equals(breezeGroup.name())) {
										itemsFromGroup.add(type);
									}
								}
							}
							return itemsFromGroup;
						}
					}
				};
				filterPanel.add(new BreezeLabel("Filter:", false, 14));
				filterPanel.add(new FilterRadioButton("All", filterRadioButtonGroup, true, callBack));
				for (String group : groups) {
					filterPanel.add(new FilterRadioButton(group, filterRadioButtonGroup, false, callBack));
				}
			}
			// The row is shown only when at least one group was found, since only then are the
			// label and buttons added.
			filterPanel.setVisible(filterPanel.getComponentCount() > 0);
			typeComboBox.setDescription(toggleItem.getTypeName());
			// A missing type list becomes an empty one, so the combo box is cleared rather than
			// left with the previous item's types.
			typeComboBox.setItems(types != null ? types : new ArrayList());
			typeComboBox.setEnabled(typeComboBox.getItemCount() > 1);
			typeHelpPanel.setVisible(types != null);
		}

		private static class FilterRadioButton extends BreezeRadioButton {

			public FilterRadioButton(String text, ButtonGroup buttonGroup, boolean selected, RadioButtonCallback callBack) {
				super(text, buttonGroup, selected, callBack);
				setFont(new Font(getFont().getFontName(), 0, 14));
			}
		}

		/**
		 * Collects distinct group names in first-seen order, skipping types that are not function
		 * infos or have no group; groups A, B, A give [A, B].
		 */
		private List<String> getGroups(List<Object> types) {
			ArrayList<String> groups = new ArrayList<>();
			if (types != null) {
				for (Object type : types) {
					if (type instanceof AbstractBreezeFunctionInfo) {
						AbstractBreezeFunctionInfo breezeFunctionInfo = (AbstractBreezeFunctionInfo) type;
						AbstractCardInfo.GroupType group = breezeFunctionInfo.getGroup();
						if (group != null) {
							String groupName = group.name();
							if (groupName != null && !groups.contains(groupName)) {
								groups.add(groupName);
							}
						}
					}
				}
			}
			return groups;
		}

		public Object getSelectedItem() {
			return typeComboBox.getSelectedItem();
		}

		public void setChangedListener(BreezeComboBoxInputField.SelectionChangedListener selectionChangedListener) {
			typeComboBox.setChangedListener(selectionChangedListener);
		}

		public BreezeComboBoxInputField getTypeComboBox() {
			return typeComboBox;
		}
	}

	/**
	 * Inner class, so each header writes into the enclosing panel's shared description, custom and
	 * method components.
	 */
	public class TogglePanel extends BreezeGradientPanel implements BreezeButtonInterface {

		private final ToggleItem toggleItem;
		private final BreezeLabel headerLabel = new BreezeLabel();
		private final Color[] colorNormal;
		private final Color[] colorHover;
		private final Color[] colorSelected;
		private boolean selected = false;
		private boolean hovering = false;
		private final ImageIcon icon;
		private final ImageIcon selectedIcon;

		public TogglePanel(final ToggleItem toggleItem, final BreezeType breezeType) {
			this.toggleItem = toggleItem;

			Color typeColor = breezeType.getColor();

			BreezeTheme breezeTheme = BreezeTheme.getInstance();
			Color focusBorder = breezeTheme.getPlotGridColor();
			// Each array holds border, foreground and background at indexes 0, 1 and 2; normal and
			// hover use the same colour, so hovering leaves the look unchanged.
			colorNormal = new Color[]{focusBorder, focusBorder, focusBorder};
			colorHover = new Color[]{focusBorder, focusBorder, focusBorder};
			colorSelected = new Color[]{typeColor, typeColor, typeColor};
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			headerLabel.setText(toggleItem.getName());
			headerLabel.setIconTextGap(5);
			icon = ImageHelper.getResourceIcon(toggleItem.getIconName());
			// A brightened copy of the icon shown while the header is selected.
			selectedIcon = ImageHelper.changeGrayBrightness(icon, 100);
			headerLabel.setIcon(icon);
			setLayout(new GridBagLayout());
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			// With an icon the left inset is 10 instead of 20, offsetting the width the icon adds.
			gridBagConstraints.insets = new Insets(0, icon != null ? 10 : 20, 0, 20);
			add(headerLabel, gridBagConstraints);
			updateColors();
		}

		public void setHovering(boolean hovering) {
			this.hovering = hovering;
			updateColors();
		}

		public synchronized void addSelectListener(MouseListener mouseListener) {
			super.addMouseListener(mouseListener);
			headerLabel.addMouseListener(mouseListener);
		}

		public boolean isSelected() {
			return selected;
		}

		/**
		 * Refills the shared areas from this header's item whatever the flag is, so callers must
		 * call it last on the header meant to be shown.
		 */
		public void setSelected(boolean selected) {
			BreezeTogglePanel.this.descriptionTextArea.setText(toggleItem.getDescription());
			BreezeTogglePanel.this.methodPanel.setSelectedItem(toggleItem);
			BreezeTogglePanel.this.customPanel.removeAll();
			JComponent custom = toggleItem.getCustom();
			if (custom != null) {
				BreezeTogglePanel.this.customPanel.add(custom, BorderLayout.CENTER);
			}
			BreezeTogglePanel.this.customPanel.revalidate();
			BreezeTogglePanel.this.customPanel.setVisible(custom != null);

			this.selected = selected;
			updateColors();
		}

		/**
		 * Rewrites the shared description for the chosen type, used by the combo change listener.
		 */
		public void setType(Object selectedType) {
			BreezeTogglePanel.this.descriptionTextArea.setText(toggleItem.getDescription(selectedType));
		}

		private void updateColors() {
			// Selected wins over hovering, which wins over normal; the label turns white only when
			// selected.
			Color[] colors = selected ? colorSelected : hovering ? colorHover : colorNormal;
			setForeground(colors[1]);
			setBackground(colors[2]);
			headerLabel.setForeground(selected ? Color.white : BreezeTheme.getInstance().getLabelForegroundDifuse());
			headerLabel.setIcon(selected ? selectedIcon : icon);
			setBorder(BorderFactory.createLineBorder(colors[0]));
		}

		public ToggleItem getToggleItem() {
			return toggleItem;
		}

		/**
		 * Simulates a click by calling mousePressed with a null event on every mouse listener on
		 * the panel; the select listener ignores the event, so it selects this header.
		 */
		@Override
		public void doClick() {
			MouseListener[] mouseListeners = getMouseListeners();
			for (MouseListener mouseListener : mouseListeners) {
				mouseListener.mousePressed(null);
			}
		}
	}
}
