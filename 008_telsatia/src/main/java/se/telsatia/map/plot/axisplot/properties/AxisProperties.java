/*
 * Builds the axis settings panel of a plot, with one inner editor each for the title and the X and
 * Y axes, plus a Z axis when the plot has a Z label window. Two check boxes cover auto rescale and
 * aspect ratio. Each editor reads the plot's current text, auto-text flag and font, and for axes
 * also the range and tick density, when it is built. It holds the user's edits until applyChanges
 * pushes them back. The outer applyChanges delegates to every editor present, then writes each
 * check box only if it differs from the plot.
 */
package se.telsatia.map.plot.axisplot.properties;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.JFontChooser;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;

public class AxisProperties extends JPanel{

    /**
     * Type code of the title. Codes 0, 1 and 2 are the X, Y and Z axes, so this value is also the
     * title's slot in the editor array.
     */
    private final static byte TITLE=3;

    /**
     * Editor for one axis or the title. The type decides which text window, range and tick density
     * it reads and writes.
     */
    private class LocalAxisPanel extends JPanel{
        private final JCheckBox checkAuto = new JCheckBox("Auto Text");
        private final JTextFieldButtonUppDown minValue = new JTextFieldButtonUppDown(true);
        private final JTextFieldButtonUppDown maxValue = new JTextFieldButtonUppDown(true);
        private final JTextFieldButtonUppDown tickDensity = new JTextFieldButtonUppDown(4,0.1,25, true);
        private JTextComponent axisValue;
        /**
         * Font to give the text window on the next apply. It is set to null once written.
         */
        private Font selectFont=null;
        /**
         * Whether the plot lets this axis change tick density. setEnabled uses this flag for the
         * tick field instead of the caller's flag.
         */
        private final boolean supportTickDensity;
        private final byte type;

        public LocalAxisPanel(AbstractAxisPlot abstractAxisPlot, String title, byte t, boolean multiLine){
            super(new GridBagLayout());
            type=t;
            supportTickDensity=abstractAxisPlot.supportsTickDensity(type);
            minValue.setRoundDoubles(false);
            maxValue.setRoundDoubles(false);
            minValue.setDecimals(3);
            maxValue.setDecimals(3);
            FloatTextWindow flw;
            // The title has no range or tick density, so only axis types load them. The range
            // taken is the axis's range at index 0.
            if(type==TITLE){
                flw = abstractAxisPlot.getTitleWindow();
            }else{
                flw = abstractAxisPlot.getLabelWindow(type);
                setTickDensity( abstractAxisPlot.getTickDensity(type));
                AxisRange range = abstractAxisPlot.getRange(type, 0);
                setMin( range.getMin() );
                setMax( range.getMax() );
            }
            
            // Multi-line editors (the title and the Z axis) get a one-row text area that scrolls
            // vertically. The others get a single-line field.
            if(multiLine){
                axisValue = new JTextArea();
                ((JTextArea)axisValue).setRows(1);
            }else{
                axisValue = new JTextField();
            }
            tickDensity.setStepSize(0.1);
            setBorder(EvinceBorderFactory.createEvinceBorder(title));
            Font dialog10 = new java.awt.Font("Dialog", 0, 10);
            JLabel labelName = new JLabel("Name:");
            labelName.setFont(dialog10);
            checkAuto.setFont(dialog10);
            // The listener is added before the setSelected calls below, so a preselected auto box
            // greys out the text at once. An unselected box fires no event, and the text keeps its
            // default editable look.
            checkAuto.addItemListener( e -> checkAutoStateChanged());
            // With no text window, auto text is switched on and a bold SansSerif font of size 25
            // is held. applyChanges only uses that font if a window exists by then.
            if(flw==null){
                selectFont = new Font("SansSerif", 1, 25);
                checkAuto.setSelected(true);
            }else{
                checkAuto.setSelected(flw.hasAutoText());
                axisValue.setText( flw.getFloatText() );
                selectFont = flw.getFloatFont();
            }
            JButton selectFontButton = new JButton("Font");
            // The chooser starts from the held font and previews the current text. Its return
            // value replaces the held font.
            selectFontButton.addActionListener( e -> {
              selectFont = JFontChooser.showDialog(this, "Choose Font", selectFont ,axisValue.getText());
            });
            add(labelName,     new GridBagConstraints(0, 0, 1, 1, 0, 0,   GridBagConstraints.EAST,   GridBagConstraints.NONE,       new Insets(6, 6, 6, 0), 0, 0));
            add(new JScrollPane(axisValue, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), new GridBagConstraints(1, 0, 2, 1, 1, 0,   GridBagConstraints.WEST,     GridBagConstraints.BOTH,       new Insets(6, 6, 6, 0), 0, 0));
            add(checkAuto,     new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,       new Insets(6, 12, 6, 0), 0, 0));
            add(selectFontButton, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,       new Insets(6, 12, 6, 6), 0, 0));
            // Only axis types get the min, max and tick density rows. The title shows just name,
            // auto box and font button.
            if(type==0 || type==1 || type==2){
                JLabel labelMin = new JLabel("Min:");
                labelMin.setFont(dialog10);
                JLabel labelMax = new JLabel("Max:");
                labelMax.setFont(dialog10);
                add(labelMin,      new GridBagConstraints(0, 1, 1, 1, 0, 0,   GridBagConstraints.EAST,   GridBagConstraints.NONE,       new Insets(0, 6, 6, 0), 0, 0));
                add(minValue,      new GridBagConstraints(1, 1, 1, 1, 1, 0,   GridBagConstraints.WEST,   GridBagConstraints.HORIZONTAL, new Insets(0, 6, 6, 0), 0, 0));
                add(labelMax,      new GridBagConstraints(0, 2, 1, 1, 0, 0,   GridBagConstraints.EAST,   GridBagConstraints.NONE,       new Insets(0, 6, 6, 0), 0, 0));
                add(maxValue,      new GridBagConstraints(1, 2, 1, 1, 1, 0,   GridBagConstraints.WEST,   GridBagConstraints.HORIZONTAL, new Insets(0, 6, 6, 0), 0, 0));
                JPanel tickPanel = new JPanel(new GridBagLayout());
                // The tick panel spans columns 2 to 6 across rows 1 and 2, beside the min and max
                // fields.
                add(tickPanel,     new GridBagConstraints(2, 1, 5, 2, 0, 0,   GridBagConstraints.WEST,   GridBagConstraints.BOTH,       new Insets(0, 6, 6, 0), 0, 0));
                JLabel labelTick = new JLabel("Tick density:");
                labelTick.setFont(dialog10);
                tickPanel.add(labelTick,       new GridBagConstraints(0, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,   GridBagConstraints.NONE,       new Insets(0, 6, 6, 0), 0, 0));
                tickPanel.add(tickDensity,     new GridBagConstraints(1, 0, 1, 1, 1, 0,   GridBagConstraints.WEST,   GridBagConstraints.HORIZONTAL, new Insets(0, 6, 6, 6), 0, 0));
                // Tick controls are greyed out when the plot does not support tick density for
                // this axis.
                labelTick.setEnabled(supportTickDensity);
                tickDensity.setEnabled(supportTickDensity);
            }
        }

        public void applyChanges(AbstractAxisPlot abstractAxisPlot){
            // Typed text is written only when auto text is off. With auto on, the plot's text is
            // left as it is here.
            if(!checkAuto.isSelected()){
                if(type==TITLE){
                    abstractAxisPlot.setTitle( axisValue.getText() );
                }else{
                    abstractAxisPlot.setLabel(type, axisValue.getText() );
                }
            }
            // Looked up here rather than kept from construction, so whichever window the plot
            // holds now receives the auto flag and font.
            FloatTextWindow flw = (type==TITLE) ? abstractAxisPlot.getTitleWindow() : abstractAxisPlot.getLabelWindow(type);
            if(flw!=null){
                flw.setAutoText(checkAuto.isSelected());
                // Cleared once written, so later applies change the window font only after a new
                // choice in the chooser.
                if(selectFont!=null){
                    flw.setFloatFont(selectFont);
                    selectFont = null;
                }
            }
            if(type!=TITLE){
                // A disabled editor (see setAxisPanelEnabled) leaves the plot's range untouched.
                // The tick density is still written either way.
                if(isEnabled()){
                    abstractAxisPlot.getRange(type, 0).setMinMax(getMin(), getMax());
                }
                abstractAxisPlot.setTickDensity(type, getTickDensity());
            }
        }

        public double getMax(){
            return maxValue.getNumber();
        }

        public double getMin(){
            return minValue.getNumber();
        }

        /**
         * The range fields follow the enabled flag. The tick field follows only plot support, so
         * it stays active on a disabled editor whose axis supports tick density.
         */
        @Override
        public void setEnabled(boolean enabled){
            super.setEnabled(enabled);
            minValue.setEnabled(enabled);
            maxValue.setEnabled(enabled);
            tickDensity.setEnabled(supportTickDensity);
        }

        public void setMax(double d){
            maxValue.setNumber(d);
        }

        public void setMin(double d){
            minValue.setNumber(d);
        }

        /**
         * Auto text makes the field read-only with a light grey background. Manual text makes it
         * editable with a white background.
         */
        private void checkAutoStateChanged(){
            axisValue.setEditable(!checkAuto.isSelected());
            if(checkAuto.isSelected()){
                axisValue.setBackground(Color.lightGray);
            }else{
                axisValue.setBackground(Color.white);
            }
        }

        private double getTickDensity(){
            return tickDensity.getNumber();
        }

        private void setTickDensity(double d){
            tickDensity.setNumber(d);
        }
    }

    /**
     * Indexed by type: 0 is X, 1 is Y, 2 is Z and 3 is the title. Slot 2 stays null when the plot
     * has no Z label window.
     */
    private final LocalAxisPanel[] localAxisPanel = new LocalAxisPanel[4];
    private final JCheckBox autoScaleCheckBox = new JCheckBox("Auto Rescale");
    private final JCheckBox keepAspectCheckBox = new JCheckBox("Preserve Aspect Ratio");

    public AxisProperties(AbstractAxisPlot abstractAxisPlot){
        super(new GridBagLayout());

        localAxisPanel[TITLE]=new LocalAxisPanel(abstractAxisPlot, "Title", TITLE, true);
        localAxisPanel[0]=new LocalAxisPanel(abstractAxisPlot, "X-axis", (byte) 0, false);
        localAxisPanel[1]=new LocalAxisPanel(abstractAxisPlot, "Y-axis", (byte) 1, false);
        // The Z editor exists only if the plot already has a Z label window. Its text is
        // multi-line, like the title's.
        if(abstractAxisPlot.getLabelWindow((byte) 2)!=null){
            localAxisPanel[2]=new LocalAxisPanel(abstractAxisPlot, "Z-axis", (byte) 2, true);
        }
        // The last slot holds the title, placed in the top row. The axis editors follow below it
        // in X, Y, Z order, each on the next relative row.
        if(localAxisPanel[localAxisPanel.length-1]!=null){
            add( localAxisPanel[localAxisPanel.length-1],                 new GridBagConstraints(0, 0, 2, 1, 1, 0,  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        }
        // Null slots are skipped, so a missing Z editor leaves no gap.
        for(int tI=0;tI<localAxisPanel.length-1;tI++){
            if(localAxisPanel[tI]!=null)
                add( localAxisPanel[tI],                 new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 1, 0,  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        }
        autoScaleCheckBox.setFont(new java.awt.Font("Dialog", 0, 10));
        autoScaleCheckBox.setToolTipText("Automatically resize plot to show all data");
        autoScaleCheckBox.setSelected(abstractAxisPlot.isAutoRescale());
        add(autoScaleCheckBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        keepAspectCheckBox.setFont(new java.awt.Font("Dialog", 0, 10));
        keepAspectCheckBox.setToolTipText("Preserve aspect ratio when zooming/resizing window");
        keepAspectCheckBox.setSelected(abstractAxisPlot.getKeepAspectRatio());
        add(keepAspectCheckBox, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    }

    public void applyChanges(AbstractAxisPlot abstractAxisPlot) {
        // Each editor applies its own text, font, range and tick density. The order is X, Y, Z and
        // then the title.
        for(LocalAxisPanel labelPanel: localAxisPanel){
            if(labelPanel!=null){
                labelPanel.applyChanges(abstractAxisPlot);
            }
        }
        // Setters are called only on a real change, so applying unchanged settings leaves the
        // plot's rescale and aspect state untouched.
        if(abstractAxisPlot.isAutoRescale()!=autoScaleCheckBox.isSelected()){
            abstractAxisPlot.setAutoRescale( autoScaleCheckBox.isSelected() );
        }
        if(abstractAxisPlot.getKeepAspectRatio()!=keepAspectCheckBox.isSelected()){
            abstractAxisPlot.setKeepAspectRatio( keepAspectCheckBox.isSelected() );
        }
    }

    /**
     * index is an axis type from 0 to 3, and the slot must hold an editor; slot 2 is null without
     * a Z label window. A disabled editor keeps its range unchanged on apply.
     */
    public void setAxisPanelEnabled(int index, boolean enabled) {
      localAxisPanel[index].setEnabled(enabled);
    }

}
