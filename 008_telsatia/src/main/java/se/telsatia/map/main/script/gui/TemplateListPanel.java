/*
 * Lists script files from ScriptManager, sorted, and filtered by type through a combo box; a
 * quick-information area shows the filename and information of the selected file. scriptList is
 * the backing store that ScriptListModel reads. loadScript refills it, and updateList sorts it,
 * installs a fresh model and restores a selection. Double-clicking a row hands that file to
 * ScriptFilePanel.changeCurrentFile. The isupdating flag makes the double-click handler ignore
 * clicks while updateList is running.
 */
package se.telsatia.map.main.script.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;

import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;

public class TemplateListPanel extends JPanel {

	private final ScriptFilePanel scriptFilePanel;

	private final JList scriptFileList = new JList();
	/**
	 * ScriptListModel reads this list directly and notifies no listeners, so after the list
	 * changes a new model must be installed, as updateList does, before the JList shows the new
	 * contents.
	 */
	private final ArrayList<ScriptFile> scriptList = new ArrayList<ScriptFile>();
	private final JScrollPane scrollPane = new JScrollPane();
	private final JComboBox filterComboBox = new JComboBox();
	private final JLabel filterLabel = new JLabel();
	private final JLabel nodeTitle = new JLabel();
	private final JLabel nodeInfo = new JLabel();

	/**
	 * Set to true only for the duration of updateList.
	 */
	private boolean isupdating = false;

	public TemplateListPanel(ScriptFilePanel scriptFilePanel) {
		this.scriptFilePanel = scriptFilePanel;
		scriptFileList.setModel(new ScriptListModel());
		scriptFileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scriptFileList.addListSelectionListener(event -> scriptFileListValueChanged(event));
		scriptFileList.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent event) {
				if (event.getClickCount() == 2) {
					// locationToIndex returns the nearest row, so a double-click below the last
					// row opens the last file; it returns -1 only when the list is empty.
					int row = scriptFileList.locationToIndex(event.getPoint());
					if (row >= 0) {
						Object rpfile = scriptFileList.getModel().getElementAt(row);
						if (rpfile != null) {
							if (!isupdating) {
								scriptFilePanel.changeCurrentFile((ScriptFile) rpfile);
							}
						}
					}
				}
			}
		});

		scriptFileList.setCellRenderer(new TemplateListCellRenderer());

		scrollPane.setViewportView(scriptFileList);
		scrollPane.setMinimumSize(new Dimension(150, 23));
		scrollPane.setPreferredSize(new Dimension(150, 130));

		setBorder(BorderFactory.createTitledBorder("Template list"));
		setLayout(new GridBagLayout());

		// "All" comes first; both reload paths turn it into a null type before calling
		// ScriptManager.getScriptFiles.
		filterComboBox.addItem("All");
		for (String type : ScriptManager.TYPES) {
			filterComboBox.addItem(type);
		}

		filterComboBox.addItemListener(event -> filterComboBoxItemStateChanged(event));

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(2, 2, 0, 2);
		add(filterComboBox, gridBagConstraints);

		filterLabel.setText("Filter:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(2, 2, 0, 0);
		add(filterLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(6, 0, 2, 0);
		add(scrollPane, gridBagConstraints);

		// Style 1 is Font.BOLD and style 0 is Font.PLAIN, so the title shows in bold above
		// plainer, smaller info text.
		nodeTitle.setFont(new java.awt.Font("Dialog", 1, 11));
		nodeInfo.setFont(new java.awt.Font("Dialog", 0, 10));
		JPanel p = new JPanel(new GridBagLayout());

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		p.add(nodeTitle, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		p.add(nodeInfo, gridBagConstraints);

		JScrollPane jScr = new JScrollPane();
		jScr.setBorder(new TitledBorder("Quick Information"));
		// A preferred width of 0 means long info text does not make the panel wider; the width
		// comes from the grid cell, which this component fills.
		jScr.setPreferredSize(new Dimension(0, 150));
		jScr.setViewportView(p);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		add(jScr, gridBagConstraints);

		// Starts with the unfiltered list, matching the "All" item that the filter combo box
		// selects by default, and with nothing selected.
		loadScript(null, null);
	}

	public void loadScript(String type, ScriptFile scriptFile) {
		scriptList.clear();
		// The list is cleared first, so files from an earlier filter do not remain in it.
		scriptList.addAll(ScriptManager.getScriptFiles(type));
		updateList(scriptFile);
	}

	/**
	 * Reloads the list under the current filter. "All" is mapped to null here, as in the filter
	 * handler.
	 */
	public void reloadScript(ScriptFile scriptFile) {
		String type = (String) filterComboBox.getSelectedItem();
		loadScript("All".equals(type) ? null : type, scriptFile);
	}

	public void updateList(ScriptFile rpfile) {
		isupdating = true;
		// The sort uses the natural ordering of ScriptFile.
		Collections.sort(scriptList);
		// Installing a new model makes the JList clear its selection, and the selection listener
		// then shows "N/A" in the quick-information area.
		scriptFileList.setModel(new ScriptListModel());
		// If rpfile is null or not in the list, indexOf gives -1, and selecting -1 leaves the list
		// with nothing selected.
		int selectedIndex = scriptList.indexOf(rpfile);
		scriptFileList.setSelectedIndex(selectedIndex);
		isupdating = false;
	}

	private void filterComboBoxItemStateChanged(ItemEvent event) {
		// Acting only on SELECTED events means one reload per filter change; no file is passed, so
		// after filtering nothing is selected.
		if (event.getStateChange() == ItemEvent.SELECTED) {
			String type = (String) filterComboBox.getSelectedItem();
			loadScript(type.equals("All") ? null : type, null);
		}
	}

	private void scriptFileListValueChanged(ListSelectionEvent event) {
		// Also runs when a new model clears the selection, so the quick-information area resets to
		// "N/A" during each reload.
		ScriptFile rpfile = (ScriptFile) scriptFileList.getSelectedValue();
		if (rpfile != null) {
			nodeTitle.setText(rpfile.getFilename());
			nodeInfo.setText(rpfile.getInformation());
		} else {
			nodeTitle.setText("N/A");
			nodeInfo.setText("N/A");
		}
	}

	/**
	 * A read-only view of scriptList; the listener methods do nothing, which is why updateList
	 * installs a new instance whenever the contents change.
	 */
	private class ScriptListModel implements ListModel {

		public void addListDataListener(ListDataListener l) {
		}

		public Object getElementAt(int index) {
			return scriptList.get(index);
		}

		public int getSize() {
			return scriptList.size();
		}

		public void removeListDataListener(ListDataListener l) {
		}
	}

	public class TemplateListCellRenderer extends DefaultListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel renderLabel = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			ScriptFile rpfile = (ScriptFile) value;
			// Every row gets the same icon from AbstractPaint.createIcon(11, 10); the row text is
			// the script's name, while the quick-information area shows its filename.
			renderLabel.setIcon(AbstractPaint.createIcon(11, 10));
			renderLabel.setText(rpfile.getName());
			return renderLabel;
		}
	}
}
