/*
 * Builds the titled Swing panels of the axis-plot settings, one static factory per settings combo
 * box. Each factory pulls any companion controls the combo exposes, such as size limits, font
 * size, bin range, line style, shape or color scale, and gives them fixed preferred sizes. It then
 * lays everything out with GridBagLayout. The grid is the same in every panel: column 0 holds a
 * narrow label from createBy, the combo stretches across row 0 to its right, and companion
 * controls sit on later rows starting at column 1, so they indent under the combo. Swing lets a
 * component have only one parent, so adding those controls here removes them from any container
 * they were in before. Only createBinsPanel adds behaviour, tying its range fields' enabled state
 * to a check box.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.plot.axisplot.settings.Color.ScalePanel;
import se.telsatia.map.plot.axisplot.settings.Shape.ShapeRenderingBox;

/**
 * Extending GridBagConstraints lets the anchor and fill constants (WEST, NONE, HORIZONTAL, CENTER,
 * SOUTHEAST) be written unqualified; every add call still builds its own GridBagConstraints
 * instance.
 */
public class SettingsBoxHelper extends GridBagConstraints implements SettingsBoxInterface {

    /**
     * Gaps in pixels; wider gaps are derived from these, e.g. SI+4 = 6 between a label and its
     * field, and LI+18 = 24 as the left indent of the bins Min and Max labels.
     */
    private static final int SI = 2;  // Small Insets
    private static final int LI = 6;  // Large Insets

    /**
     * Stacks up to three axis rows, and a null combo drops its row, so passing only a Y combo
     * gives a one-row panel; contribution changes only the first row's label text, "Comp:" instead
     * of "X:".
     */
    public static JPanel createAxisPanel(ComboBoxAxis boxXAxis  ,
                                         boolean contribution         ,
                                         ComboBoxAxis acomboBoxYAxis ,
                                         ComboBoxAxis acomboBoxZAxis) {

        JPanel panelAxis = new JPanel(new GridBagLayout());
        panelAxis.setBorder(EvinceBorderFactory.createEvinceBorder("Data range"));

        if (boxXAxis != null) {
          if (contribution) panelAxis.add(createBy("Comp:"), new GridBagConstraints(0,0,1,1,0,0,WEST,NONE,new Insets(0,SI,SI,0),0,0));
          else              panelAxis.add(createBy("X:"   ), new GridBagConstraints(0,0,1,1,0,0,WEST,NONE,new Insets(0,SI,SI,0),0,0));
          // weightx 1 on the combo column gives it all the spare width, while the label column
          // stays at the 22-pixel width set by createBy.
          panelAxis.add(boxXAxis ,new GridBagConstraints(1,0,1,1,1,0,SOUTH,HORIZONTAL,new Insets(0,0,SI,SI),0,0));
        }

        // Y and Z use rows 2 and 3 while nothing occupies row 1; GridBagLayout gives an empty row
        // no height, so Y sits directly under X.
        if (acomboBoxYAxis != null) {
          panelAxis.add(createBy("Y:") ,new GridBagConstraints(0,2,1,1,0,0,CENTER,HORIZONTAL,new Insets(0,SI,SI,0),0,0));
          panelAxis.add(acomboBoxYAxis ,new GridBagConstraints(1,2,1,1,1,0,SOUTHEAST,HORIZONTAL,new Insets(0,0,SI,SI),0,0));
        }

        if (acomboBoxZAxis != null) {
          panelAxis.add(createBy("Z:") ,new GridBagConstraints(0,3,1,1,0,0,CENTER,HORIZONTAL,new Insets(0,SI,SI,0),0,0));
          panelAxis.add(acomboBoxZAxis ,new GridBagConstraints(1,3,1,1,1,0,SOUTHEAST,HORIZONTAL,new Insets(0,0,SI,SI),0,0));
        }

        return(panelAxis);

    }
    /**
     * Delegates with contribution set to false, so the first row is labelled "X:".
     */
    public static JPanel createAxisPanel(ComboBoxAxis boxXAxis       ,
                                         ComboBoxAxis acomboBoxYAxis ,
                                         ComboBoxAxis acomboBoxZAxis) {
        return(createAxisPanel(boxXAxis,false,acomboBoxYAxis,acomboBoxZAxis));
    }

   /**
    * Axis Label Settings Panel
    * @param acomboBoxAxisLabels ComboBox Axis Labels
    * @param atitle Axis name used in the border title
    * @return JPanel
    */
    public static JPanel createAxisLabelPanel(ComboBoxDescription acomboBoxAxisLabels, String atitle) {
        // The minimum size of 162 by 59 stops layouts that honour minimum sizes from squeezing the
        // titled panel below that.
        JPanel panelAxisLabel = new JPanel(new GridBagLayout());
        panelAxisLabel.setBorder(EvinceBorderFactory.createEvinceBorder(atitle+"-axis labels"));
        panelAxisLabel.setMinimumSize(new Dimension(162,59));

      /* By */
        panelAxisLabel.add(createBy("By:"),new GridBagConstraints(0,0,1,1,0,0,CENTER,NONE,new Insets(0,SI,SI,0),0,0));
        panelAxisLabel.add(acomboBoxAxisLabels,new GridBagConstraints(1,0,4,1,1,0,CENTER,HORIZONTAL,new Insets(0,0,SI,SI),0,0));

        return(panelAxisLabel);
    }

    /**
     * Create Size Panel
     * @param acomboBoxSize ComboBox Size
     * @return JPanel
     */
    public static JPanel createSizePanel(ComboBoxSize acomboBoxSize) {

        // The min and max fields come from the size combo itself, so this panel shows and edits
        // that combo's own fields.
        JValidateNumberField boxMinSize = acomboBoxSize.getBoxMinSize();
        JValidateNumberField boxMaxSize = acomboBoxSize.getBoxMaxSize();
        // Both fields are pinned to 32 by 18 so the Min and Max pairs share one compact row.
        boxMinSize.setPreferredSize(new Dimension(32,18));
        boxMaxSize.setPreferredSize(new Dimension(32,18));

        JPanel panelSize = new JPanel(new GridBagLayout());
        panelSize.setBorder(EvinceBorderFactory.createEvinceBorder("Size"));

      /* By */
        panelSize.add(createBy("By:"),new GridBagConstraints(0,0,1,1,0,0,CENTER,NONE,new Insets(0,2,SI,0),0,0));
        // Spanning columns 1 to 4 puts the combo over the Min label, Min field, Max label and Max
        // field on row 1, while column 0 stays empty on that row, indenting it under "By:".
        panelSize.add(acomboBoxSize,new GridBagConstraints(1,0,4,1,1,0,CENTER,HORIZONTAL,new Insets(0,0,SI,SI),0,0));

      /* Min */
        panelSize.add(new JLabel("Min:"),new GridBagConstraints(1,1,1,1,0,0,CENTER,NONE,new Insets(0,0,SI,0),0,0));
        // The SI+4 left inset (6 pixels) separates each field from its label; the Max field also
        // takes SI on the right to clear the border.
        panelSize.add(boxMinSize,new GridBagConstraints(2,1,1,1,0,0,WEST,NONE,new Insets(0,SI+4,SI,0),0,0));

      /* Max */
        panelSize.add(new JLabel("Max:"),new GridBagConstraints(3,1,1,1,0,0,CENTER,NONE,new Insets(0,SI+4,SI,0),0,0));
        panelSize.add(boxMaxSize,new GridBagConstraints(4,1,1,1,0,0,WEST,NONE,new Insets(0,SI+4,SI,SI),0,0));

        return(panelSize);

    }

    /**
     * Shape Settings Panel
     * @param acomboBoxShape ComboBox Data Shape
     * @return JPanel
     */
    public static JPanel createShapePanel(ComboBoxShape acomboBoxShape) {
        ShapeRenderingBox boxShapeFixed = acomboBoxShape.getBoxShapeFixed();
        // Only the width is pinned to 90; the height is read back from the box's current preferred
        // size so its natural height is kept.
        boxShapeFixed.setPreferredSize(new Dimension(90, (int) boxShapeFixed.getPreferredSize().getHeight()));
        JPanel panelShape = new JPanel(new GridBagLayout());
        panelShape.setBorder(EvinceBorderFactory.createEvinceBorder("Shape"));

      /* By */
        panelShape.add(createBy("By:"),new GridBagConstraints(0,0,1,1,0,0,CENTER,NONE,new Insets(0,SI,SI,0),0,0));
        // Spans columns 1 and 2, the same width as the Shape label and shape box beneath it.
        panelShape.add(acomboBoxShape,new GridBagConstraints(1,0,2,1,1,0,CENTER,HORIZONTAL,new Insets(0,0,SI,SI),0,0));

      /* Shape */
        panelShape.add(new JLabel("Shape:"),new GridBagConstraints(1,1,1,1,0,0,CENTER,NONE,new Insets(0,0,SI,0),0,0));
        panelShape.add(boxShapeFixed,new GridBagConstraints(2,1,1,1,0,0,WEST,NONE,new Insets(0,SI+4,SI,SI),0,0));

        return(panelShape);
    }

    /**
     * Label Settings Panel
     * @param acomboBoxDesc ComboBox Description
     * @return JPanel
     */
    public static JPanel createLabelPanel(ComboBoxDescription acomboBoxDesc) {

        // The font size field belongs to the description combo, and is sized 32 by 18 like the
        // other numeric fields.
        JValidateNumberField boxFontSize = acomboBoxDesc.getBoxFontSize();
        boxFontSize.setPreferredSize(new Dimension(32,18));
        JPanel panelLabel = new JPanel(new GridBagLayout());
        panelLabel.setBorder(EvinceBorderFactory.createEvinceBorder("Label"));

      /* By */
        panelLabel.add(createBy("By:"),new GridBagConstraints(0,0,1,1,0,0,CENTER,NONE,new Insets(0,SI,SI,0),0,0));
        panelLabel.add(acomboBoxDesc,new GridBagConstraints(1,0,4,1,1,0,CENTER,HORIZONTAL,new Insets(0,0,SI,SI),0,0));

      /* Fontsize */
        panelLabel.add(new JLabel("Fontsize:"),new GridBagConstraints(1,1,1,1,0,0,CENTER,NONE,new Insets(0,0,SI,0),0,0));
        // weightx 1 with anchor WEST gives this column the spare width but keeps the field at its
        // preferred size against the left of its cell.
        panelLabel.add(boxFontSize,new GridBagConstraints(2,1,1,1,1,0,WEST,NONE,new Insets(0,SI+4,SI,SI),0,0));

        return(panelLabel);
    }

    /**
     * Create Bins Panel
     * @param acomboBoxBins ComboBox Bins
     * @return JPanel
     */
    public static JPanel createBinsPanel(ComboBoxBins acomboBoxBins) {

        // Unlike the other panels, the first row is labelled "Bins:" and holds the bins box rather
        // than the combo, which supplies its controls only.
        JTextFieldButtonUppDown boxBins  = acomboBoxBins.getBoxBins ();
        JCheckBox             checkRange = acomboBoxBins.getRangeCheckBox();
        JTextFieldButtonUppDown boxMin   = acomboBoxBins.getMinField();
        JTextFieldButtonUppDown boxMax   = acomboBoxBins.getMaxField();
        JPanel panelBins = new JPanel(new GridBagLayout());
        panelBins.setBorder(EvinceBorderFactory.createEvinceBorder("Bin Settings"));

      /* Bins */
        panelBins.add(new JLabel("Bins:"),new GridBagConstraints(0,0,1,1,0,0,CENTER,NONE,new Insets(0,SI,SI,0),0,0));
      /* Edit Repeat Box */
        panelBins.add(boxBins,new GridBagConstraints(1,0,2,1,1,0,CENTER,HORIZONTAL,new Insets(0,LI,SI,SI),0,0));

      /* Minimum Range Settings */
        panelBins.add(checkRange,new GridBagConstraints(1,1,0,1,1,0,WEST,NONE,new Insets(0,LI+10,0,0),0,0));
        // The range check box above uses gridwidth 0, which is GridBagConstraints.REMAINDER, so it
        // runs to the last column; the Min and Max labels sit at a 24-pixel indent, deeper than
        // the check box's LI+10 = 16.
        panelBins.add(new JLabel("Min:"),new GridBagConstraints(1,2,1,1,0,0,WEST,NONE,new Insets(0,LI+18,0,0),0,0));
        // The starting enabled state has to be copied from the check box here, because the
        // listener added below reacts only to later changes.
        boxMin.setEnabled(checkRange.isSelected());
        panelBins.add(boxMin,new GridBagConstraints(2,2,1,1,0,0,WEST,HORIZONTAL,new Insets(0,LI,0,SI),0,0));

      /* Maximum Range Settings */
        panelBins.add(new JLabel("Max:"),new GridBagConstraints(1,3,1,1,0,0,WEST,NONE,new Insets(0,LI+18,LI,0),0,0));
        // The top inset LI puts 6 pixels between the Min and Max fields, and the bottom LI leaves
        // space above the border.
        panelBins.add(boxMax,new GridBagConstraints(2,3,1,1,0,0,WEST,HORIZONTAL,new Insets(LI,LI,LI,SI),0,0));
        // Set after boxMax is added, but from the same check box state, so Min and Max start out
        // either both enabled or both disabled.
        boxMax.setEnabled(checkRange.isSelected());

      /* Add An Item Listener to the Check Box */

      /* Listener */
        checkRange.addItemListener(event -> {
            // getStateChange is SELECTED when the box is ticked and DESELECTED when it is cleared,
            // so both fields are enabled exactly while the range option is ticked.
            boxMin.setEnabled( event.getStateChange() == ItemEvent.SELECTED);
            boxMax.setEnabled( event.getStateChange() == ItemEvent.SELECTED);
        });

        return(panelBins);
    }


    /* Comment Settings Panel */
    public static JPanel createCommentPanel(ComboBoxComment acomboBoxComment) {
        JPanel panelComment = new JPanel(new GridBagLayout());
        panelComment.setBorder(EvinceBorderFactory.createEvinceBorder("Comment"));

      /* By */
        panelComment.add(createBy("By:"),new GridBagConstraints(0,0,1,1,0,0,CENTER,NONE,new Insets(0,SI,SI,0),0,0));
        // The combo spans columns 1 to 3; it is the panel's only control besides the "By:" label.
        panelComment.add(acomboBoxComment,new GridBagConstraints(1,0,3,1,1,0,CENTER,HORIZONTAL,new Insets(0,0,SI,SI),0,0));

      /* Return the Settings Panel */
        return(panelComment);
    }

    /* Line Settings Panel */
    public static JPanel createLinesPanel(ComboBoxLines acomboBoxLines) {
        JComboBoxCell boxLineStyle = acomboBoxLines.getLineStyleBox();
        // Pins the style box width to 90 and keeps its natural height, the same way as the shape
        // box.
        boxLineStyle.setPreferredSize(new Dimension(90,(int) boxLineStyle.getPreferredSize().getHeight()));
        JValidateNumberField boxLineWidth = acomboBoxLines.getLineWidthBox();
        // The width field takes the 32 by 18 size used for the other numeric fields.
        boxLineWidth.setPreferredSize(new Dimension(32,18));
        JPanel panelLines = new JPanel(new GridBagLayout());
        panelLines.setBorder(EvinceBorderFactory.createEvinceBorder("Lines"));

      /* By */
        panelLines.add(createBy("By:"),new GridBagConstraints(0,0,1,1,0,0,CENTER,NONE,new Insets(0,SI,SI,0),0,0));
        panelLines.add(acomboBoxLines,new GridBagConstraints(1,0,3,1,1,0,CENTER,HORIZONTAL,new Insets(0,0,SI,SI),0,0));

      /* Style */
        panelLines.add(new JLabel("Style:"),new GridBagConstraints(1,1,1,1,0,0,CENTER,NONE,new Insets(0,0,SI,0),0,0));
        // The style and width controls go in column 3, inside the 1 to 3 span of the combo above,
        // and their labels go in column 1.
        panelLines.add(boxLineStyle,new GridBagConstraints(3,1,1,1,0,0,WEST,NONE,new Insets(0,SI+4,SI,SI),0,0));

      /* Width */
        panelLines.add(new JLabel("Width:"),new GridBagConstraints(1,2,1,1,0,0,CENTER,NONE,new Insets(0,0,SI,0),0,0));
        panelLines.add(boxLineWidth,new GridBagConstraints(3,2,1,1,0,0,WEST,NONE,new Insets(0,SI+4,SI,SI),0,0));

      /* Return the Settings Panel */
        return(panelLines);
    }

    /**
     * Range Settings Panel
     * @param acomboBoxDataRange ComboBox Data Range
     * @return JPanel
     */
    public static JPanel createRangePanel(ComboBoxRange acomboBoxDataRange) {
        // The border title is the same as the one used by createAxisPanel, but the panel holds a
        // single combo row.
        JPanel panelRange = new JPanel(new GridBagLayout());
        panelRange.setBorder(EvinceBorderFactory.createEvinceBorder("Data range"));

      /* By */
        panelRange.add(createBy("By:"),new GridBagConstraints(0,0,1,1,0,0,CENTER,HORIZONTAL,new Insets(0,SI,SI,0),0,0));
        // The "By:" label here fills horizontally, unlike the NONE fill in the other panels, and
        // the combo is anchored SOUTHEAST.
        panelRange.add(acomboBoxDataRange,new GridBagConstraints(1,0,1,1,1,0,SOUTHEAST,HORIZONTAL,new Insets(0,0,SI,SI),0,0));

      /* Return the Settings Panel */
        return(panelRange);
    }

    /**
     * Statistics Settings Panel
     * @param acomboBoxStatistics ComboBox Statistics
     * @return JPanel
     */
    public static JPanel createStatisticsPanel(ComboBoxStatistics acomboBoxStatistics) {
        JPanel panelStatistics = new JPanel(new GridBagLayout());
        panelStatistics.setBorder(EvinceBorderFactory.createEvinceBorder("Statistics"));

      /* By */
        panelStatistics.add(createBy("By:"),new GridBagConstraints(0,0,1,1,0,0,CENTER,NONE,new Insets(0,SI,SI,0),0,0));
        // The combo takes a single column with weightx 1, so it absorbs all extra width.
        panelStatistics.add(acomboBoxStatistics,new GridBagConstraints(1,0,1,1,1,0,CENTER,HORIZONTAL,new Insets(0,0,SI,SI),0,0));

      /* Return the Settings Panel */
        return(panelStatistics);
    }

    /**
     * Color Settings Panel
     * @param acomboBoxColor ComboBox Data Color
     * @return JPanel
     */
    public static JPanel createColorPanel(ComboBoxColor acomboBoxColor) {

        ScalePanel scalePanel = acomboBoxColor.getScalePanel();
        JPanel panelColor   = new JPanel(new GridBagLayout());
        // The color scale panel is pinned to a small 35 by 12 swatch so it fits beside its label.
        scalePanel.setPreferredSize(new Dimension(35,12));
        panelColor.setBorder(EvinceBorderFactory.createEvinceBorder("Color"));

      /* By */
        panelColor.add(createBy("By:"),new GridBagConstraints(0,0,1,1,0,0,CENTER,NONE,new Insets(0,SI,SI,0),0,0));
        panelColor.add(acomboBoxColor,new GridBagConstraints(1,0,2,1,1,0,CENTER,HORIZONTAL,new Insets(0,0,SI,SI),0,0));

      /* Color */
        panelColor.add(new JLabel("Color:"),new GridBagConstraints(1,1,1,1,0,0,CENTER,NONE,new Insets(0,0,SI,0),0,0));
        // Column 2 sits under the right half of the combo's two-column span, indented 6 pixels
        // from the "Color:" label.
        panelColor.add(scalePanel,new GridBagConstraints(2,1,1,1,0,0,WEST,NONE,new Insets(0,SI+4,SI,SI),0,0));

      /* Return the Settings Panel */
        return(panelColor);
    }

  /* Private Part */

  /* Create the By Text and Put it into a Label for Creation */
    private static JLabel createBy(String atext) {
        JLabel lbl = new JLabel(atext);
        // The width is forced to 22 while the label's own height is kept, so the label column has
        // the same width in every panel whatever the text ("By:", "X:", "Y:", "Comp:").
        lbl.setPreferredSize(new Dimension(22,(int) lbl.getPreferredSize().getHeight()));
        return(lbl);
    }

}
