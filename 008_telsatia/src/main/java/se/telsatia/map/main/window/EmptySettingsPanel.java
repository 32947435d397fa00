/*
 * Welcome panel shown when no window is open. It holds a scrollable column with a heading,
 * numbered help texts, three captioned icons, two buttons that start the table and plot wizards,
 * and a link. The constructor builds everything in jbInit; if jbInit throws, the exception is
 * logged and reported and the panel keeps whatever was added before the failure. The button
 * actions reach the wizards through project_gui, which cleanUpChild sets to null.
 */
package se.telsatia.map.main.window;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.LinkLabel;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;

public class EmptySettingsPanel extends CleanUpPanel {

	private Project_GUI project_gui;

	public EmptySettingsPanel(Project_GUI project_gui) {
		this.project_gui = project_gui;

		try {
			jbInit();
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}

	protected void cleanUpChild() {
		// Releases the project reference that the two button actions read when clicked.
		project_gui = null;
	}

	private void jbInit() throws Exception {
		// The scroll pane fills the whole panel, and mainPanel inside it carries all content on a
		// GridBag grid.
		this.setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel();
		JScrollPane scrollPane = new JScrollPane(mainPanel);

		scrollPane.setHorizontalScrollBarPolicy(
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// The empty border keeps the scroll pane from drawing a frame around the content.
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		this.add(scrollPane, BorderLayout.CENTER);

		mainPanel.setLayout(new GridBagLayout());
		final JFlatButton jFlatButton1 = new JFlatButton();
		final JFlatButton jFlatButton2 = new JFlatButton();

		jFlatButton1.setToolTipText("Start Table Wizard");
		jFlatButton1.setIcon(new ImageIcon(
				Plot_GUI.class.getResource("gif/tablewizard.gif")));
		// Starts the table wizard through the project's data GUI, passing null for both arguments.
		// project_gui is read when the button is clicked, not when the panel is built.
		jFlatButton1.addActionListener((ActionEvent e) -> {
			project_gui.getData_GUI().createWindowFromWizard(null, null);
		});
		jFlatButton2.setToolTipText("Start Plot Wizard");
		jFlatButton2.setIcon(new ImageIcon(
				Plot_GUI.class.getResource("gif/newplot.gif")));
		jFlatButton2.addActionListener((ActionEvent e) -> {
			// Same as the table button, but goes through the project's plot GUI.
			project_gui.getPlot_GUI().createWindowFromWizard(null, null);
		});

		JLabel label = new JLabel("Welcome to Evince!");

		label.setFont(new Font("Dialog", Font.BOLD, 12));

		JTextArea textArea = new JTextArea();

		// Gives the text area the panel's background so it blends in with the panel instead of
		// looking like an input field.
		textArea.setBackground(getBackground());
		textArea.setFont(new java.awt.Font("Dialog", 0, 11));
		textArea.setText(
				"1. Start using Evince by exploring your data tree. The data tree is the "
				+ "most central part of Evince. Right click on any node to explore its "
				+ "functionalities.\n");
		// Word wrapping lets the long sentences break at the column width instead of forcing one
		// wide line.
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);

		JLabel jLabel3 = new JLabel("Import data",
				AbstractPaint.createIcon(0), JLabel.CENTER);
		JLabel jLabel1 = new JLabel("Manage data",
				AbstractPaint.createIcon(1), JLabel.CENTER);
		JLabel jLabel2 = new JLabel("Make models",
				AbstractPaint.createIcon(3), JLabel.CENTER);
		JTextArea textArea2 = new JTextArea();

		textArea2.setBackground(getBackground());
		textArea2.setFont(new java.awt.Font("Dialog", 0, 11));
		textArea2.setText(
				"2. Create new tables and plots from your data by either dragging and "
				+ "dropping the data from the data tree into the table and plot areas, "
				+ "or by starting a wizard by using the buttons below.");
		textArea2.setLineWrap(true);
		textArea2.setWrapStyleWord(true);

		JTextArea textArea3 = new JTextArea();

		textArea3.setBackground(getBackground());
		textArea3.setFont(new java.awt.Font("Dialog", 0, 11));
		textArea3.setText(
				"3. If you need more help with exploring the functionality of Evince, see the web courses on our homepage");
		textArea3.setLineWrap(true);
		textArea3.setWrapStyleWord(true);

		// The link's visible text and its target are both the address read from IniManager.
		LinkLabel link = new LinkLabel(IniManager.getWebSite());

		link.setLinkLocation(IniManager.getWebSite());

		// y is the next free grid row. Each full-width item takes one row and advances y; a button
		// and its caption share a row, so y advances only after the caption.
		int y = 0;

		mainPanel.add(label,
				new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(6, 6, 0, 6), 0, 0));
		// Text areas span both columns, fill their cell and get a 24-pixel top inset that
		// separates the numbered sections. Single labels get 12 or 6.
		mainPanel.add(textArea,
				new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(24, 6, 0, 6), 0, 0));

		// The three icon labels are indented 12 pixels on the left, 6 more than the text areas.
		mainPanel.add(jLabel3,
				new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 12, 0, 6), 0, 0));
		mainPanel.add(jLabel1,
				new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 12, 0, 6), 0, 0));
		mainPanel.add(jLabel2,
				new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 12, 0, 6), 0, 0));

		mainPanel.add(textArea2,
				new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(24, 6, 0, 6), 0, 0));
		// Button in column 0 and caption in column 1 of the same row. The row index is not
		// incremented here but on the caption.
		mainPanel.add(jFlatButton1,
				new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 12, 0, 0), 0, 0));
		mainPanel.add(new JLabel("Start Table Wizard"),
				new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 6, 0, 6), 0, 0));

		// The second button row uses 6-pixel top insets instead of 12, which keeps the two wizard
		// buttons visually grouped.
		mainPanel.add(jFlatButton2,
				new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(6, 12, 0, 0), 0, 0));
		mainPanel.add(new JLabel("Start Plot Wizard"),
				new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(6, 6, 0, 6), 0, 0));

		mainPanel.add(textArea3,
				new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(24, 6, 0, 6), 0, 0));
		// The link gets a 6-pixel bottom inset, the only one in the column.
		mainPanel.add(link,
				new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.BOTH,
						new Insets(12, 12, 6, 6), 0, 0));


		// An empty label with weight 1.0 in both directions takes all spare space, which keeps the
		// content pushed to the top instead of centred vertically.
		mainPanel.add(new JLabel(),
				new GridBagConstraints(0, y++, 2, 1, 1.0, 1.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}


}
