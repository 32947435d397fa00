/*
 * A modal Swing dialog that lets the user edit a comma-separated list of classes in a category
 * into a hierarchy, where '+' joins classes to merge. It also offers two yes/no options: a new
 * DataSet per merged class, and PLS-DA models per class. The constructor builds the widgets and
 * fills in the instructions and the starting text. showModal then blocks until OK, Enter, Cancel
 * or the close button ends the modal wait. It returns the edited text only when OK was used. The
 * checkbox getters can still be read afterwards.
 */
package se.telsatia.map.datasetcontainer.transform.category;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.telsatia.map.main.Evince;

public class CategoryHierarchyDialog extends JDialog
{
	/**
	 * Set only on the OK path, which is the OK button or Enter in the text field. showModal reads
	 * it after the modal wait to choose between returning the text and returning null. Cancel and
	 * the close button leave it false.
	 */
	private boolean okClicked = false;
	
	/** Creates new form CategoryHierarchyDialog */
	public CategoryHierarchyDialog(Frame parent, String category, String input)
	{
		// The true argument makes the dialog modal, so setVisible(true) in showModal does not
		// return until the dialog is hidden or disposed.
		super(parent, true);
		initComponents();
		// initComponents preselects only the DataSet box, so the model box is switched on here and
		// both options start checked.
		createModelCheckBox.setSelected(true);
		setPreferredSize(new Dimension(500, 300));
		setTitle("Create hierarchy");

		StringBuilder buf = new StringBuilder();
		// Under these instructions, starting text "A,B,C,D" edited to "A+B,C" would merge A with
		// B, keep C and remove D. The dialog itself never parses or checks the edit.
		buf.append("Create a hierarchy category by merging classes in the category (" + category + ").\n\n");
		buf.append("Merge classes by replacing the \u2019,\u2019 sign by a \u2019+\u2019 sign in the field below:\n");
		buf.append("(Classes can be removed but class name cannot be changed)");
		informationTextArea.setText(buf.toString());
		// The caller's class list becomes the editable starting text.
		inputTextField.setText(input);

	}

	/** Shows the input dialog modal */
	public String showModal()
	{
		// pack must run before centring, so the location is computed from the final size.
		pack();
		setLocationRelativeTo(getParent());
		// Focus is requested before setVisible(true) because that call blocks until the dialog
		// closes.
		inputTextField.requestFocus();
		setVisible(true);
		
		// At this point the modal wait is over.
		if (okClicked)
			return getInput();
		else
			return null;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()//GEN-BEGIN:initComponents
	{
        informationTextArea = new JTextArea();
        buttonsPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        inputTextField = new JTextField();
        createDataSetCheckBox = new JCheckBox();
        createModelCheckBox = new JCheckBox();

        // Disposing on close also ends the modal wait in showModal with okClicked still false, so
        // showModal returns null.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new GridBagLayout());

        informationTextArea.setEditable(false);
        informationTextArea.setColumns(20);
        informationTextArea.setFont(new Font("Tahoma", 0, 13));
        informationTextArea.setRows(3);
        informationTextArea.setText("Information");
        // The text area is not opaque, so it takes the dialog background and reads like a label
        // rather than an input.
        informationTextArea.setOpaque(false);

        GridBagConstraints gridBagConstraints;
		// The content pane is one column: row 0 holds the text area, row 1 the input field, rows 2
		// and 3 the checkboxes, and row 4 the buttons.
		gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // The text area is the only widget with weights, so it alone takes extra space when the
        // dialog grows past its 500 by 300 preferred size.
        gridBagConstraints.insets = new Insets(24, 24, 0, 24);
        getContentPane().add(informationTextArea, gridBagConstraints);

        buttonsPanel.setLayout(new GridBagLayout());

        okButton.setText("OK");
        okButton.setPreferredSize(new Dimension(85, 27));
        okButton.addActionListener(e -> okButtonActionPerformed(e));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(12, 12, 12, 0);
        buttonsPanel.add(okButton, gridBagConstraints);

        cancelButton.setText("Cancel");
        cancelButton.setPreferredSize(new Dimension(85, 27));
        cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(12, 12, 12, 12);
        buttonsPanel.add(cancelButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(24, 0, 0, 0);
        // The button panel has no fill, so it keeps its preferred width and stays centred under
        // the fields.
        getContentPane().add(buttonsPanel, gridBagConstraints);

        inputTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                inputTextFieldKeyPressed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(12, 24, 0, 24);
        // The horizontal fill stretches the input field to the full width between the 24-pixel
        // side insets.
        getContentPane().add(inputTextField, gridBagConstraints);

        createDataSetCheckBox.setSelected(true);
        createDataSetCheckBox.setText("Create new DataSet for each merged class");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 24, 0, 24);
        getContentPane().add(createDataSetCheckBox, gridBagConstraints);

        createModelCheckBox.setText("Create connected PLS-DA models for each class");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 24, 0, 24);
        getContentPane().add(createModelCheckBox, gridBagConstraints);

        pack();
	}//GEN-END:initComponents

    private void inputTextFieldKeyPressed(KeyEvent evt)//GEN-FIRST:event_inputTextFieldKeyPressed
    {//GEN-HEADEREND:event_inputTextFieldKeyPressed
    	// Enter acts like OK. Passing a null event is harmless because the OK handler never reads
    	// its argument.
    	if (evt.getKeyCode() == KeyEvent.VK_ENTER)
    		okButtonActionPerformed(null);
    }//GEN-LAST:event_inputTextFieldKeyPressed

    private void okButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_okButtonActionPerformed
    {//GEN-HEADEREND:event_okButtonActionPerformed
        okClicked = true;
        // Hiding rather than disposing keeps the widgets alive, so the getters still work after
        // showModal returns.
        setVisible(false);
    }//GEN-LAST:event_okButtonActionPerformed

    private void cancelButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_cancelButtonActionPerformed
    {//GEN-HEADEREND:event_cancelButtonActionPerformed
        setVisible(false);
    }//GEN-LAST:event_cancelButtonActionPerformed

    public String getInput()
    {
    	// Returns the field text whatever button was used. Only showModal applies the OK check.
    	return inputTextField.getText();
    }

    public boolean createDataSet()
    {
    	// Reflects the checkbox state. It is meant to be read after showModal returns.
    	return createDataSetCheckBox.isSelected();
    }

    public boolean createModels()
    {
    	return createModelCheckBox.isSelected();
    }

	/**
	 * test main
	 */
	public static void main(String args[])
	{
		// Test entry point: shows the dialog with a sample list of eight classes and ends the JVM
		// when its window is closed.
		Evince.setLookAndFeel();
		EventQueue.invokeLater(() -> {
				CategoryHierarchyDialog dialog = new CategoryHierarchyDialog(new JFrame(), "Category", "A,B,C,D,E,F,G,H");
				dialog.addWindowListener(new WindowAdapter() {
					@Override public void windowClosing(WindowEvent e)
					{
						System.exit(0);
					}
				});
				dialog.showModal();
			});
	}

    // Variables declaration//GEN-BEGIN:variables
    private JPanel buttonsPanel;
    private JButton cancelButton;
    private JCheckBox createDataSetCheckBox;
    private JCheckBox createModelCheckBox;
    private JTextArea informationTextArea;
    private JTextField inputTextField;
    private JButton okButton;
    // End of variables declaration//GEN-END:variables

}
