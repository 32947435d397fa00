/*
 * Modal dialog that shows a project's properties in a PropertiesPanel under a Description tab and
 * lets callers read and write them by key, plus an "Interaction between cases" checkbox kept apart
 * from the panel. Callers fill it through the add and set methods, open it with showModal, and
 * read values back after that call returns. showModal copies the panel's rows before showing, and
 * that copy is what Cancel restores. After the dialog closes, reads therefore see either the
 * edited rows or the original ones.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import se.telsatia.map.common.cleanup.CleanUpDialog;

public class ProjectProperties extends CleanUpDialog {
	public static final int MODAL_OK = 0;
	public static final int MODAL_ABORT = 1;
	private final PropertiesPanel propertiesPanel;
	private final JCheckBox checkInteraction = new JCheckBox("Interaction between cases");
	/**
	 * The rows as they were when showModal opened the dialog; Cancel puts them back.
	 */
	private List<PropertiesElement> shownElements;

	/**
	 * The owner is Main_GUI.get(). The panel must exist before jbInit places it in the scroll
	 * pane, and pack must follow jbInit so the size fits the built layout.
	 */
	public ProjectProperties(Project_GUI project) {
		super(Main_GUI.get(), "Project Properties", true);
		propertiesPanel = new PropertiesPanel(project);
		jbInit();
		pack();
		setLocationRelativeTo(Main_GUI.get());
	}

	public void addProperties(Properties properties) {
		propertiesPanel.addProperties(properties);
	}

	public void addProperty(String key, String value) {
		propertiesPanel.addProperty(key, value);
	}

	public void setProperty(String key, String value) {
		propertiesPanel.setProperty(key, value);
	}

	public void clearProperties() {
		propertiesPanel.clearProperties();
	}

	/**
	 * This and getProjectPropertiesAll differ only in the flag passed to
	 * PropertiesPanel.getProperties.
	 */
	public String getProjectProperties() {
		return propertiesPanel.getProperties(false);
	}

	public String getProjectPropertiesAll() {
		return propertiesPanel.getProperties(true);
	}

	public PropertiesElement getProperty(String name) {
		return propertiesPanel.getProperty(name);
	}

	/**
	 * A missing key yields defaultValue; a present key returns the element's value field as it
	 * stands.
	 */
	public String getPropertyValue(String name, String defaultValue) {
		PropertiesElement pe = propertiesPanel.getProperty(name);
		return (pe != null) ? pe.value : defaultValue;
	}

	/**
	 * The default is passed through as text, so a missing key gives it back unchanged. A stored
	 * value counts as true only if it reads "true" ignoring case, so "yes" or "1" gives false.
	 */
	public boolean getPropertyValue(String name, boolean defaultValue) {
		return Boolean.parseBoolean(getPropertyValue(name, String.valueOf(defaultValue)));
	}

	public boolean hasInteractionBetweenCases() {
		return checkInteraction.isSelected();
	}

	public void setInteractionBetweenCases(boolean interactionBetweenCases) {
		checkInteraction.setSelected(interactionBetweenCases);
	}

	public void setProjectProperties(String oldProjectProperties) {
		propertiesPanel.setText(oldProjectProperties);
	}

	/**
	 * The copy must be taken before setVisible because Cancel restores from it. While the dialog
	 * is modal, setVisible returns only after OK or Cancel has disposed it.
	 */
	public void showModal() {
		shownElements = propertiesPanel.copyElements();
		super.setVisible(true);
	}

	@Override
	protected void cleanUpChild() {
	}

	private void jbInit() {
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setMinimumSize(new Dimension(548, 383));
		setResizable(true);
		final JTabbedPane jTabbedPane1 = new JTabbedPane();

		panel.add(jTabbedPane1, BorderLayout.CENTER);
		final JButton btnHelp = new JButton("Help");
		btnHelp.setMinimumSize(new Dimension(75, 27));
		btnHelp.setMnemonic('H');

		final JButton btnOK = new JButton("OK");
		btnOK.setMinimumSize(new Dimension(75, 27));
		btnOK.setMnemonic('O');
		// OK keeps the edits made in the panel, which callers read; Cancel puts back the rows as
		// they were shown.
		btnOK.addActionListener((ActionEvent e) -> {
			dispose();
		});

		final JButton btnCanel = new JButton("Cancel");
		btnCanel.setMinimumSize(new Dimension(75, 27));
		btnCanel.setMnemonic('C');
		// Restores the rows copied in showModal before closing, which drops every edit made while
		// the dialog was open.
		btnCanel.addActionListener((ActionEvent e) -> {
			propertiesPanel.setElements(shownElements);
			dispose();
		});
		// The buttons sit right-aligned in a strip along the bottom, while the tabs fill the
		// centre.
		final JPanel jPanel1 = new JPanel(new BorderLayout());
		panel.add(jPanel1, BorderLayout.SOUTH);
		final JPanel panelNerOwn = new JPanel();
		jPanel1.add(panelNerOwn, BorderLayout.EAST);
		panelNerOwn.add(btnOK, null);
		panelNerOwn.add(btnCanel, null);
		btnOK.requestFocus();

		getContentPane().add(panel, BorderLayout.CENTER);
		// Description
		final JPanel jPanel2 = new JPanel(new BorderLayout());
		jTabbedPane1.add(jPanel2, "Description");
		final JLabel jLabel1 = new JLabel("Description");
		jPanel2.add(jLabel1, BorderLayout.NORTH);
		final JScrollPane scrollPane = new JScrollPane();
		jPanel2.add(scrollPane, BorderLayout.CENTER);
		// The PropertiesPanel is the scroll pane's view, so long property lists scroll.
		scrollPane.getViewport().add(propertiesPanel, null);
	}
}
