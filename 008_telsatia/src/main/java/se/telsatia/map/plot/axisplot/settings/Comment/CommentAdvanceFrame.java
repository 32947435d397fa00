/*
 * Builds the "Advanced Comment Settings" dialog, which chooses where a plot's comment text comes
 * from. The constructor walks the settings box's leading main combo items and adds one card for
 * each known type code: class panels for 7, 101 and 19, a free-text panel for 1, and a "No
 * comment!" panel for 2. SyncronizeComboBox loads the box's custom comment, class index and type
 * into the dialog. applyChanges writes the custom comment back and calls
 * settingsBox.setSelected(type, fromAxis). Save writes nothing, and cleanUpChild releases the
 * class panels and the custom panel and then nulls their fields.
 */
package se.telsatia.map.plot.axisplot.settings.Comment;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.settings.AbstractAdvanceSettings;
import se.telsatia.map.plot.axisplot.settings.AbstractClassPanel;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;

public class CommentAdvanceFrame extends AbstractAdvanceSettings
{
    /**
     * The three class panels back the cards for types 7, 101 and 19. They are not final so
     * cleanUpChild can null them after releasing them.
     */
    private ClassPanel classPanelPrimary;
    private ClassPanel classPanelSecondary;
    private ClassPanel classPanelPrediction;
    private CustomCommentPanel customPanel;
    /**
     * Final because cleanUpChild never releases or replaces it.
     */
    private final NoCommentPanel noCommentPanel;
    
    /*
     * Classes panels
     */
    private class ClassPanel extends AbstractClassPanel
    {
        @Override
        public void pageShown()
        {
        	
        }
        
        /**
         * Installs an ItemSelector through setItemSelector, so that a change of class type
         * rebuilds the category list.
         */
        public ClassPanel(AbstractDataInfo dataInfo)
        {
            super(dataInfo);
            setItemSelector(new ItemSelector());
        }
        
        @Override
        protected DataTreeInterface getSpecificDti()
        {
            // settingsBox is the outer dialog's box. Without one there is no tree, and null is
            // returned.
            if (settingsBox != null) {
                return settingsBox.getMatrix();
            }
            return null;
        }

        @Override
        protected void updateComboItems()
        {
            if (settingsBox != null) {
                settingsBox.updateClasses();
            }
        }

        @Override
        protected void updateItemsLocal(boolean all)
        {
            // The cast is null when nothing is selected, and then only the "Category" header row
            // is built.
            ClassTypes classtype = (ClassTypes) comboClassTypes.getSelectedItem();
            // Clearing first keeps repeated calls from stacking labels on top of the old ones.
            centerPanel.removeAll();
            
            centerPanel.add(new JLabel("Category"), new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,6,0,0),0,0));
            
            if (classtype != null) {
                int size = classtype.size();
                // Caps the list at 255 categories. For example, a class type of size 300 gives
                // rows 1 to 255 and drops the rest; row 0 is the header.
                if (size > 255) {
                    size = 255;
                }
                
                for (int i = 0; i < size; i++) {
                    centerPanel.add(new JLabel(classtype.getTypeDescription(i)),
                            new GridBagConstraints(0,i+1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,6,0,0),0,0));
                }
            }
        }
        
        private class ItemSelector implements ItemListener
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // A null event counts as a selection, so the listener can be called directly. A
                // deselect event only triggers the repaint, so a combo change rebuilds the list
                // once, not twice.
                if (e == null || e.getStateChange() == ItemEvent.SELECTED) {
                    updateItems(false);
                }
                // Repaints the whole outer frame for every event, including deselects.
                CommentAdvanceFrame.this.repaint();
            }
        }
    }
    
    /*
     * Custom comment panel
     */
    private class CustomCommentPanel extends AbstractSettingsPanel
    {
        /**
         * The text area wraps long comments at word boundaries and fills its cell in both
         * directions.
         */
        private final JTextArea customComment = new JTextArea();
        
        public CustomCommentPanel() {
        	customComment.setLineWrap(true);
        	customComment.setWrapStyleWord(true);
            centerPanel.add(customComment, new GridBagConstraints(0,0,1,1,1.0,1.0,
                    GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(6,6,6,6),0,0));
        }
       
        public String getComment() {
            return customComment.getText();
        }
        
        public void setComment(String customComment) {
            this.customComment.setText(customComment);
        }
    }
    
    /*
     * No comment panel
     */
    private class NoCommentPanel extends AbstractSettingsPanel
    {
        public NoCommentPanel() {
            this.centerPanel.add(new JLabel("No comment!"));
        }
    }
    
    /*
     * Comment Advanced Frame
     */
    public CommentAdvanceFrame(AbstractPlotSettingsBox settingsBox, PlotInit plotInit)
    {
        // settingsTabbed, settingsCardPanel and settingsBox, used below, come from the superclass.
        super("Advanced Comment Settings", settingsBox, plotInit);
        
        // Init comment panels
        this.classPanelPrimary = new ClassPanel(settingsBox.getDataInfoFromAxis(0));
        // The secondary panel reads axis 1. The prediction panel reads axis 0, the same as the
        // primary panel.
        this.classPanelSecondary = new ClassPanel(settingsBox.getDataInfoFromAxis(1));
        this.classPanelPrediction = new ClassPanel(settingsBox.getDataInfoFromAxis(0));
        
        this.customPanel = new CustomCommentPanel();
        this.noCommentPanel = new NoCommentPanel();
        
        /*** Add tabs ***/
        
        // Comment
        this.settingsTabbed.addTab("Comment", this.settingsCardPanel);
        
        // Add comment boxes
        int count = settingsBox.getItemCount();
        // Only the run of main items at the start of the box is scanned. The loop ends at the
        // first entry that is not a main ComboItem.
        for (int i = 0; i < count; i++) {
            Object obj = settingsBox.getItemAt(i);
            
            if (obj instanceof ComboItem && ((ComboItem)obj).isMainitem()) {
                ComboItem item = (ComboItem) obj;
                
                // Main items with any type other than 7, 101, 19, 1 or 2 get no card.
                switch (item.getType()) {
                    case 7:
                        this.settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(7), 
                                7, this.classPanelPrimary);
                        break;
                    case 101:
                        this.settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(101), 
                                101, this.classPanelSecondary);
                        break;
                    case 19:
                        this.settingsCardPanel.addRadioButton(settingsBox.getNiceMainString(19), 
                                19, this.classPanelPrediction);
                        break;
                    case 1:
                        this.settingsCardPanel.addRadioButton("Custom Comment", 
                                1, this.customPanel);
                        break;
                    case 2:
                        this.settingsCardPanel.addRadioButton("No Comment", 
                                2, this.noCommentPanel);
                        break;
                }
            }
            else {
                // Stop at first subitem
                break;
            }
        }
    }

    @Override
    public void Save(RandomOutputStream out) throws IOException
    {
        // NOP
    }

    @Override
    public void SyncronizeComboBox(AbstractDataMatrix matrix, int type,
            int fromAxis)
    {
        // Requires the box to be a ComboBoxComment. The custom text is refreshed on every sync,
        // whatever the type.
        this.customPanel.setComment(((ComboBoxComment)settingsBox).getCustomComment());
        if (7 == type) {
            this.classPanelPrimary.setClassIndex(type, fromAxis);
        }
        else if (101 == type) {
            this.classPanelSecondary.setClassIndex(type, fromAxis);
        }
        else if (19 ==  type) {
            this.classPanelPrediction.setClassIndex(type, fromAxis);
        }
        
        // Shows the card registered for the type. For type 7, for example, that is the primary
        // class panel with the class index just set.
        this.settingsCardPanel.setSelected(type);
    }
    
    @Override
    protected void applyChanges()
    {
        // fromAxis stays 0 for the custom and no-comment types. For class types it carries the
        // chosen class index.
        int type = this.settingsCardPanel.getSelected();
        int fromAxis = 0;
        ((ComboBoxComment)settingsBox).setCustomComment(this.customPanel.getComment());
        if (type == 7) {
            fromAxis = this.classPanelPrimary.getClassIndex();
        }
        else if (type == 101) {
            fromAxis = this.classPanelSecondary.getClassIndex();
        }
        else if (type == 19) {
            fromAxis = this.classPanelPrediction.getClassIndex();
        }
        // The custom text was stored above before the type is selected, so the box already holds
        // it when the selection changes.
        this.settingsBox.setSelected(type, fromAxis);
    }
    
    @Override
    protected void cleanUpChild()
    {
        super.cleanUpChild();
        
        // Each panel is checked for null before it is released, so a second call does nothing.
        if (this.classPanelPrimary != null) {
            this.classPanelPrimary.cleanUp();
            this.classPanelPrimary = null;
        }
        
        if (this.classPanelSecondary != null) {
            this.classPanelSecondary.cleanUp();
            this.classPanelSecondary = null;
        }
        
        if (this.classPanelPrediction != null) {
            this.classPanelPrediction.cleanUp();
            this.classPanelPrediction = null;
        }
        
        if (this.customPanel != null) {
            this.customPanel.cleanUp();
            this.customPanel = null;
        }
    }
}
