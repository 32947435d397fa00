/*
 * A standalone two-tab window around a ScriptEditorPanel. The Setup tab holds two folder paths and
 * a script editor; the Script tab lists the files found in those two folders and has a Run button.
 * All components are built once in initComponents. The tab change listener rereads both folders
 * into the two Vector fields and hands them to the lists. Closing the window or pressing Close
 * ends the whole JVM, and main shows the frame on the Swing event thread.
 */
package se.telsatia.map.main.script.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.Vector;

import javax.swing.event.ChangeEvent;

public class ScriptFrame extends javax.swing.JFrame {

    /**
     * Creates new form ScriptFrame
     */
    public ScriptFrame() {
        // The components exist only after this call, and every handler below relies on them.
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTabbedPane1 = new javax.swing.JTabbedPane();
        setupPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        modelTextField = new javax.swing.JTextField();
        browseModelButton = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        fileTextField = new javax.swing.JTextField();
        browseFileButton = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        scriptEditorPanel = new se.telsatia.map.main.script.gui.ScriptEditorPanel();
        scriptPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jList1 = new javax.swing.JList<>();
        jScrollPane2 = new javax.swing.JScrollPane();
        jList2 = new javax.swing.JList<>();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        runButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();

        // The content pane is a grid: the tabbed pane takes the upper cell and the Close button
        // sits in row 1 below it.
        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Closing the frame terminates the JVM, just as the Close button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        // Fires whenever the selected tab changes, in either direction, so the file lists are
        // rebuilt each time the user moves between tabs.
        jTabbedPane1.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jTabbedPane1StateChanged(evt);
            }
        });

        // Setup tab grid: column 0 holds the labels and text fields in rows 0 to 4, column 1 holds
        // the Browse buttons beside the fields, and row 5 holds the script editor across both
        // columns.
        setupPanel.setLayout(new java.awt.GridBagLayout());

        jLabel1.setText("Calibration folder:");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        setupPanel.add(jLabel1, gridBagConstraints);

        // Both folder fields start with the same fixed path text; the lists later read whatever
        // path the fields hold when the tab changes.
        modelTextField.setText("C:\\");
        java.awt.GridBagConstraints gridBagConstraints_1 = new java.awt.GridBagConstraints();
        gridBagConstraints_1.gridx = 0;
        gridBagConstraints_1.gridy = 1;
        gridBagConstraints_1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        // A weightx of 1 here makes column 0 take all spare width, so the Browse buttons keep
        // their natural size on the right. The Work folder field shares this column and needs no
        // weight of its own.
        gridBagConstraints_1.weightx = 1.0;
        gridBagConstraints_1.insets = new java.awt.Insets(6, 6, 0, 0);
        setupPanel.add(modelTextField, gridBagConstraints_1);

        browseModelButton.setText("Browse");
        browseModelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseModelButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints_2 = new java.awt.GridBagConstraints();
        gridBagConstraints_2.gridx = 1;
        gridBagConstraints_2.gridy = 1;
        gridBagConstraints_2.anchor = java.awt.GridBagConstraints.NORTHWEST;
        // The right inset of 6 keeps the button off the panel edge; the fields have no right inset
        // because the button follows them.
        gridBagConstraints_2.insets = new java.awt.Insets(6, 6, 0, 6);
        setupPanel.add(browseModelButton, gridBagConstraints_2);

        jLabel2.setText("Work folder:");
        java.awt.GridBagConstraints gridBagConstraints_3 = new java.awt.GridBagConstraints();
        gridBagConstraints_3.gridx = 0;
        gridBagConstraints_3.gridy = 2;
        gridBagConstraints_3.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_3.insets = new java.awt.Insets(6, 6, 0, 0);
        setupPanel.add(jLabel2, gridBagConstraints_3);

        fileTextField.setText("C:\\");
        java.awt.GridBagConstraints gridBagConstraints_4 = new java.awt.GridBagConstraints();
        gridBagConstraints_4.gridx = 0;
        gridBagConstraints_4.gridy = 3;
        gridBagConstraints_4.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_4.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_4.insets = new java.awt.Insets(6, 6, 0, 0);
        setupPanel.add(fileTextField, gridBagConstraints_4);

        browseFileButton.setText("Browse");
        browseFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseFileButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints_5 = new java.awt.GridBagConstraints();
        gridBagConstraints_5.gridx = 1;
        gridBagConstraints_5.gridy = 3;
        gridBagConstraints_5.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_5.insets = new java.awt.Insets(6, 6, 0, 6);
        setupPanel.add(browseFileButton, gridBagConstraints_5);

        jLabel3.setText("Script:");
        java.awt.GridBagConstraints gridBagConstraints_6 = new java.awt.GridBagConstraints();
        gridBagConstraints_6.gridx = 0;
        gridBagConstraints_6.gridy = 4;
        gridBagConstraints_6.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_6.insets = new java.awt.Insets(6, 6, 0, 0);
        setupPanel.add(jLabel3, gridBagConstraints_6);

        java.awt.GridBagConstraints gridBagConstraints_7 = new java.awt.GridBagConstraints();
        gridBagConstraints_7.gridx = 0;
        gridBagConstraints_7.gridy = 5;
        gridBagConstraints_7.gridwidth = 2;
        // fill BOTH with both weights set to 1 lets the editor absorb all remaining height and
        // width of the Setup tab, since no other row has a vertical weight.
        gridBagConstraints_7.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints_7.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_7.weightx = 1.0;
        gridBagConstraints_7.weighty = 1.0;
        gridBagConstraints_7.insets = new java.awt.Insets(6, 6, 6, 6);
        setupPanel.add(scriptEditorPanel, gridBagConstraints_7);

        jTabbedPane1.addTab("Setup", setupPanel);

        scriptPanel.setLayout(new java.awt.GridBagLayout());

        // Placeholder items stay visible until a tab change replaces the model through
        // setListData.
        jList1.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(jList1);
        java.awt.GridBagConstraints gridBagConstraints_8 = new java.awt.GridBagConstraints();
        gridBagConstraints_8.gridx = 0;
        gridBagConstraints_8.gridy = 1;
        gridBagConstraints_8.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints_8.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_8.weightx = 1.0;
        gridBagConstraints_8.weighty = 1.0;
        gridBagConstraints_8.insets = new java.awt.Insets(6, 6, 0, 6);
        // Script tab grid: the two lists sit in rows 1 and 3 with weighty 1 each, so they split
        // the extra height equally, and the labels take rows of natural height.
        scriptPanel.add(jScrollPane1, gridBagConstraints_8);

        jList2.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane2.setViewportView(jList2);
        java.awt.GridBagConstraints gridBagConstraints_9 = new java.awt.GridBagConstraints();
        gridBagConstraints_9.gridx = 0;
        gridBagConstraints_9.gridy = 3;
        gridBagConstraints_9.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints_9.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_9.weightx = 1.0;
        gridBagConstraints_9.weighty = 1.0;
        gridBagConstraints_9.insets = new java.awt.Insets(6, 6, 0, 6);
        scriptPanel.add(jScrollPane2, gridBagConstraints_9);

        jLabel4.setText("Calibration files");
        java.awt.GridBagConstraints gridBagConstraints_10 = new java.awt.GridBagConstraints();
        gridBagConstraints_10.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_10.insets = new java.awt.Insets(6, 6, 0, 6);
        scriptPanel.add(jLabel4, gridBagConstraints_10);

        jLabel5.setText("Work files");
        java.awt.GridBagConstraints gridBagConstraints_11 = new java.awt.GridBagConstraints();
        gridBagConstraints_11.gridx = 0;
        gridBagConstraints_11.gridy = 2;
        gridBagConstraints_11.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_11.insets = new java.awt.Insets(6, 6, 0, 6);
        scriptPanel.add(jLabel5, gridBagConstraints_11);

        runButton.setText("Run");
        runButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                runButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints_12 = new java.awt.GridBagConstraints();
        gridBagConstraints_12.gridx = 0;
        gridBagConstraints_12.gridy = 4;
        // The EAST anchor right-aligns Run in its cell, and the top inset of 12 separates it from
        // the list above.
        gridBagConstraints_12.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints_12.insets = new java.awt.Insets(12, 6, 6, 6);
        scriptPanel.add(runButton, gridBagConstraints_12);

        jTabbedPane1.addTab("Script", scriptPanel);

        java.awt.GridBagConstraints gridBagConstraints_13 = new java.awt.GridBagConstraints();
        // fill BOTH with both weights set to 1 gives the tabbed pane all of the frame's spare
        // space.
        gridBagConstraints_13.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints_13.weightx = 1.0;
        gridBagConstraints_13.weighty = 1.0;
        getContentPane().add(jTabbedPane1, gridBagConstraints_13);

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints_14 = new java.awt.GridBagConstraints();
        gridBagConstraints_14.gridx = 0;
        gridBagConstraints_14.gridy = 1;
        // Close gets 12-pixel margins and, with no weight and the default CENTER anchor, keeps its
        // natural size centred under the tabs.
        gridBagConstraints_14.insets = new java.awt.Insets(12, 12, 12, 12);
        getContentPane().add(closeButton, gridBagConstraints_14);

        // pack sizes the frame to the preferred sizes of the laid-out components.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jTabbedPane1StateChanged(ChangeEvent evt) {//GEN-FIRST:event_jTabbedPane1StateChanged
		// Clears the previous listing before refilling, so each tab change shows only the folder's
		// current contents; a path that does not exist leaves the list empty.
		calibrationVector.removeAllElements();
    	File cDir = new File(modelTextField.getText());
    	if(cDir.exists())
    	{
    		// listFiles returns files and subfolders alike, in no guaranteed order.
    		File[] files = cDir.listFiles();
    		// listFiles returns null when the path is not a directory
    		if (files != null)
				Collections.addAll(calibrationVector, files);
    	}
    	// setListData installs a model over the refilled vector, so the list redraws with the new
    	// entries.
    	jList1.setListData(calibrationVector);
    	
		// The Work folder list is rebuilt the same way, from fileTextField into fileVector and
		// jList2, and a null result from listFiles is skipped here too.
		fileVector.removeAllElements();
    	File fDir = new File(fileTextField.getText());
    	if(fDir.exists())
    	{
    		File[] files = fDir.listFiles();
    		if (files != null)
				Collections.addAll(fileVector, files);
    	}
    	jList2.setListData(fileVector);
    }//GEN-LAST:event_jTabbedPane1StateChanged

    private void closeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
    	// Ends the JVM at once, together with any other windows, without going through the frame's
    	// window listeners.
    	System.exit(0);
    }//GEN-LAST:event_closeButtonActionPerformed

    private void browseModelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browseModelButtonActionPerformed
    }//GEN-LAST:event_browseModelButtonActionPerformed

    private void browseFileButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browseFileButtonActionPerformed
    }//GEN-LAST:event_browseFileButtonActionPerformed

	private void runButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_runButtonActionPerformed
		scriptEditorPanel.getScript();
	}//GEN-LAST:event_runButtonActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(() -> {
            // Built inside invokeLater so the components are created and shown on the event
            // dispatch thread; setLocationRelativeTo(null) centres the frame on the screen.
            ScriptFrame f = new ScriptFrame();
            f.pack();
			f.setLocationRelativeTo(null);
            f.setVisible(true);
        });
    }

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton browseFileButton;
	private javax.swing.JButton browseModelButton;
	private javax.swing.JButton closeButton;
	private javax.swing.JTextField fileTextField;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	/**
	 * Raw JList types. Once filled, the lists hold File entries, which the default renderer shows
	 * through each File's toString path.
	 */
	private javax.swing.JList jList1;
	private javax.swing.JList jList2;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JTabbedPane jTabbedPane1;
	private javax.swing.JTextField modelTextField;
	private javax.swing.JButton runButton;
	private se.telsatia.map.main.script.gui.ScriptEditorPanel scriptEditorPanel;
	private javax.swing.JPanel scriptPanel;
	private javax.swing.JPanel setupPanel;
	// End of variables declaration//GEN-END:variables
	private final Vector<File> calibrationVector = new Vector<>();
	private final Vector<File> fileVector = new Vector<>();

}
