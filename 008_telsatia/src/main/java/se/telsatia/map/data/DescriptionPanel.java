/*
 * Builds the identifier settings form: a name field, a choice between filling with indices or from
 * pasted clipboard data, and the paste area. The name is read through getName, and fillColumn
 * writes the pasted data into a column once the layer is created.
 */
package se.telsatia.map.data;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.dataimport.raw.paste.PastePanel;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;

public class DescriptionPanel extends JPanel {
    private final JTextField name = new JTextField("New Identifier");
    private final JRadioButton fillFromClipboard = new JRadioButton("From Clipboard");
    private final PastePanel pastePanel = new PastePanel(true);
    
    /**
     * Creates a new DescriptionPanel.
     */
    public DescriptionPanel()
    {
        super(new BorderLayout());
        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Identifier Settings"));
        
        add(topPanel, BorderLayout.CENTER);
        
        final JRadioButton fillWithIndices = new JRadioButton("With Indices");
        
        ButtonGroup fillingGroup = new ButtonGroup();
        fillingGroup.add(fillFromClipboard);
        fillingGroup.add(fillWithIndices);
        fillWithIndices.setSelected(true);
        // The paste area is enabled only while the clipboard option is selected; calling the
        // listener once with null applies the initial state, which disables it because indices is
        // preselected.
        ActionListener listener = e -> pastePanel.setEnabled(fillFromClipboard.isSelected());
            fillFromClipboard.addActionListener(listener);
            fillWithIndices.addActionListener(listener);
            listener.actionPerformed(null);
        
        
        // Grid rows 0, 2, 3 and 4 are used; the radio buttons and the paste area span both
        // columns, and only the paste area has vertical weight, so it takes any extra height.
        topPanel.add(new JLabel("Name:"), new GridBagConstraints(0,0, 1,1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 0, 6), 0, 0));
        topPanel.add(name, new GridBagConstraints(1,0, 1,1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 6), 0, 0));
        topPanel.add(fillWithIndices, new GridBagConstraints(0,2, 2,1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(6, 6, 0, 6), 0, 0));
        topPanel.add(fillFromClipboard, new GridBagConstraints(0,3, 2,1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(6, 6, 0, 6), 0, 0));
        topPanel.add(pastePanel, new GridBagConstraints(0,4, 2,1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(6, 6, 0, 6), 0, 0));
    }
    
    public void fillColumn(InnerColumnString column) {
        if(fillFromClipboard.isSelected()) {
            fillColumnFromClipboard(column);
        }
    }
    
    @Override
    public String getName() {
        return name.getText();
    }
    
    private void fillColumnFromClipboard(InnerColumnString column) {
        String[][] strs = pastePanel.getPastedData();
        // Only the first pasted row is used; values go to indices 0 up to the shorter of column
        // size and row length, e.g. a column of 5 and 3 pasted values sets indices 0 to 2 and
        // leaves 3 and 4 as they were. An empty paste result changes nothing.
        if(strs.length >= 1) {
            int i = 0;
            int min = Math.min(column.getSize(), strs[0].length);
            for(i = 0; i < min; i++) {
                column.setValue(i, strs[0][i]);
            }
        }
    }
    
   
    

}
