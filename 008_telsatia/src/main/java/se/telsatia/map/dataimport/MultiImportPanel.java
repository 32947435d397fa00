/*
 * Wizard page where the user picks how several files are merged (rows, columns or layers) and sets
 * the order of those files. The constructor wraps the given file array in a list model, then
 * jbInit builds the controls, enables only the merge types allowed by the import info's bitmask
 * and selects one of them. Up and Down swap entries of that same array in place, so getFiles
 * returns the files in the user's chosen order. getMergeType and includeFileNames read the current
 * choices back, and cleanUpChild drops the array and import info.
 */
package se.telsatia.map.dataimport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.simpletableeditor.CellIdentifier;

/**
 * Gets import specific information from user
 */
public class MultiImportPanel extends WizardPageClass implements CellIdentifier {
	private final JRadioButton mergeColumnsRadioButton = new JRadioButton();
	private final JLabel mergeColumnsLabel = new JLabel();
	private final JRadioButton mergeRowsRadioButton = new JRadioButton();
	private final JLabel mergeRowsLabel = new JLabel();
	private final JRadioButton mergeLayersRadioButton = new JRadioButton();
	private final JLabel mergeLayersLabel = new JLabel();

	private final JList filesList = new JList();
	private final JCheckBox descCheckBox = new JCheckBox("Include filenames in identifiers", true);

	private File[] files;
	private AbstractImportInfo importInfo;

	public MultiImportPanel(final AbstractImportInfo importInfo, File[] files) {
		this.files = files;
		this.importInfo = importInfo;

		// The model reads the files array on every call instead of copying the names, so swapping
		// array entries changes what the list shows once it repaints.
		filesList.setModel(new DefaultListModel() {
			public Object getElementAt(int index) {
				return MultiImportPanel.this.files[index].getName();
			}

			public int getSize() {
				return MultiImportPanel.this.files.length;
			}
		});

		try {
			jbInit();
			// Runs after jbInit so Up and Down have a selected file to act on; any failure while
			// building the page is logged and reported rather than thrown.
			filesList.setSelectedIndex(0);
		} catch (java.lang.Exception ex) {
			ErrorHandler.logAndReportException(ex);
		}
	}

	/**
	 * Always false, so finishing is not offered from this page.
	 */
	public boolean canFinish() {
		return false;
	}

	/**
	 * Same array passed to the constructor, reordered in place by swap; null after cleanUpChild.
	 */
	public File[] getFiles() {
		return files;
	}

	// 1 = rows, 2 = columns, 4 = layers, 0 = none selected
	public byte getMergeType() {
		// The return values use the same bits as getMultipleMergeTypes, so a result can be tested
		// against that mask.
		if (mergeRowsRadioButton.isSelected())
			return 1;
		else if (mergeColumnsRadioButton.isSelected())
			return 2;
		else if (mergeLayersRadioButton.isSelected())
			return 4;
		return 0;
	}

	public boolean includeFileNames() {
		// Layer merges never include file names, whatever the check box says; the check box is
		// also disabled while Layers is selected.
		if (mergeLayersRadioButton.isSelected())
			return false;
		return descCheckBox.isSelected();
	}

	protected void cleanUpChild() {
		super.cleanUpChild();
		// The list model reads this field, so the list must not be painted after cleanup.
		files = null;
		importInfo = null;
	}

	private void jbInit() throws Exception {
		JButton upButton = new JButton("Up");
		upButton.setMinimumSize(new Dimension(61, 23));
		upButton.setPreferredSize(new Dimension(61, 23));
		upButton.addActionListener(ev -> {
			// No selection gives -1 and the first row gives 0; neither passes the check, so
			// nothing moves.
			int index = filesList.getSelectedIndex();
			if (index > 0)
				swap(index, index - 1);
		});
		JButton downButton = new JButton("Down");
		downButton.addActionListener(ev -> {
			int index = filesList.getSelectedIndex();
			// Keeps index + 1 in range: with 3 files, index 2 is already last and nothing moves.
			if (index >= 0 && index < files.length - 1)
				swap(index, index + 1);
		});

		filesList.setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);

		// set import type accordingly
		byte types = importInfo.getMultipleMergeTypes();
		mergeRowsRadioButton.setEnabled((types & 1) != 0);
		mergeColumnsRadioButton.setEnabled((types & 2) != 0);
		mergeLayersRadioButton.setEnabled((types & 4) != 0);
		if (mergeRowsRadioButton.isEnabled())
			mergeRowsRadioButton.setSelected(true);
		else if (mergeColumnsRadioButton.isEnabled())
			mergeColumnsRadioButton.setSelected(true);
		else
			mergeLayersRadioButton.setSelected(true);

		// Gui components
		JPanel mergePanel = new JPanel(new GridBagLayout());
		mergePanel.setBorder(EvinceBorderFactory.createEvinceBorder("Merge type"));

		// Each merge type gets one grid column, with its radio button in row 0 and its image in
		// row 1.
		mergePanel.add(mergeRowsRadioButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		mergePanel.add(mergeRowsLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));

		mergePanel.add(mergeColumnsRadioButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 36, 0, 6), 0, 0));
		mergePanel.add(mergeColumnsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 36, 0, 6), 0, 0));

		mergePanel.add(mergeLayersRadioButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 36, 0, 6), 0, 0));
		// Only this cell has weight 1.0, so it takes the spare space and the controls stay at the
		// top left.
		mergePanel.add(mergeLayersLabel, new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 36, 6, 6), 0, 0));

		setLayout(new BorderLayout());
		// One listener is shared by all three buttons and refreshes all three images on any
		// change.
		DisableImageListener disableListener = new DisableImageListener();

		mergeColumnsRadioButton.setText("Columns");
		mergeColumnsRadioButton.addItemListener(disableListener);
		mergeColumnsLabel.setIcon(
				new ImageIcon(MultiImportPanel.class.getResource("images/mergecolumns.gif")));
		// Grouping the buttons makes the merge choice exclusive.
		ButtonGroup group = new ButtonGroup();
		group.add(mergeColumnsRadioButton);
		mergeRowsRadioButton.setText("Rows");
		mergeRowsRadioButton.addItemListener(disableListener);
		mergeRowsLabel.setIcon(new ImageIcon(MultiImportPanel.class.getResource("images/mergerows.gif")));
		group.add(mergeRowsRadioButton);
		mergeLayersRadioButton.setText("Layers");
		mergeLayersRadioButton.addItemListener(disableListener);
		mergeLayersRadioButton.addItemListener(e -> descCheckBox.setEnabled(!mergeLayersRadioButton.isSelected()));
		mergeLayersLabel.setIcon(
				new ImageIcon(MultiImportPanel.class.getResource("images/mergelayers.gif")));
		group.add(mergeLayersRadioButton);
		// The button was preselected before any listener was attached, so the images are set once
		// by hand; null is fine because the listener ignores its event.
		disableListener.itemStateChanged(null);

		JPanel filesPanel = new JPanel(new GridBagLayout());
		filesPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Files"));

		add(mergePanel, BorderLayout.NORTH);
		add(filesPanel, BorderLayout.CENTER);

		filesPanel.add(descCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 0), 0, 0));

		JScrollPane scroller = new JScrollPane(filesList);
		// Down sits in row 2 anchored north and Up in row 1 anchored south, so they meet beside
		// the middle of the list, which spans rows 1 and 2.
		filesPanel.add(downButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
			    GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		filesPanel.add(scroller, new GridBagConstraints(0, 1, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		filesPanel.add(upButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
			    new Insets(6, 6, 0, 6), 0, 0));
	}

	private void swap(int x, int y) {
		File tempFile = files[x];
		files[x] = files[y];
		files[y] = tempFile;
		// The model fires no change event, so the list is repainted by hand. The selection then
		// moves to y, so the moved file stays selected for repeated clicks.
		filesList.repaint();
		filesList.setSelectedIndex(y);
	}

	// Enables only the image of the selected merge type
	private class DisableImageListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Reads the selection through getMergeType instead of the event, so a call with a null
			// event works.
			byte type = getMergeType();
			mergeRowsLabel.setEnabled(type == 1);
			mergeColumnsLabel.setEnabled(type == 2);
			mergeLayersLabel.setEnabled(type == 4);
		}

	}
}
