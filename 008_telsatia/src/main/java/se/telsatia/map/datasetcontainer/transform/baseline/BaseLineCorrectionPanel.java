/*
 * A Swing settings panel with three numeric up/down fields (start index, end index, window size)
 * and two labels that show the column descriptions at the chosen start and end. The index fields
 * are 1-based, and the labels look up columns in the transformation's original matrix. Any edit
 * goes through NumberChanged, which fires event 16 on the transformation and refreshes the labels.
 * setup sets defaults first, then defers the matrix-dependent clamping and the listener
 * registration to the event dispatch thread.
 */
package se.telsatia.map.datasetcontainer.transform.baseline;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class BaseLineCorrectionPanel extends JPanel implements JValidateNumberField.NumberChangedInterface {

  /**
   * The range starts at 1..Integer.MAX_VALUE; the deferred step in setup may narrow it to the
   * matrix column count K.
   */
  private final JTextFieldButtonUppDown startPos = new JTextFieldButtonUppDown(1, Integer.MAX_VALUE, false);
  private final JLabel startPosDescr = new JLabel();
  private final JTextFieldButtonUppDown endPos = new JTextFieldButtonUppDown(1, Integer.MAX_VALUE, false);
  private final JLabel endPosDescr = new JLabel();

  /**
   * Window size is never clamped to the matrix width, unlike the two index fields.
   */
  private final JTextFieldButtonUppDown window = new JTextFieldButtonUppDown(1, Integer.MAX_VALUE, false);
 
  private final BaseLineCorrection transformation;
  
  /**
   * @wbp.parser.constructor
   */
  public BaseLineCorrectionPanel(BaseLineCorrection noiseWhitening) {
    super(new GridBagLayout());
    this.transformation = noiseWhitening;
    setup();
  }

  /**
   * @return the end
   */
  public int getEndPos() {
    // getNumber is truncated to int; the same cast is used by the other getters.
    return (int) endPos.getNumber();
  }

  /**
   * @return the start
   */
  public int getStartPos() {
    return (int) startPos.getNumber();
  }

  public int getWindow() {
    return (int) window.getNumber();
  }

  /**
   * The result depends only on the end index field being above zero.
   */
  public boolean hasDerivative() {
    return endPos.getNumber() > 0;
  }
  
  @Override
  public void NumberChanged(int iNbr, double value) {
    // The same event code is fired for all three fields, so a window change also refreshes the
    // labels, even though they depend only on start and end.
    transformation.triggerEvent((byte) 16);
    setDescriptions();
  }

  /**
   * @param value the end to set
   */
  public void setEndPos(int value) {
    endPos.setNumber(value);
  }

  /**
   * @param value the start to set
   */
  public void setStartPos(int value) {
    startPos.setNumber(value);
  }

  public void setWindow(int size) {
    window.setNumber(size);
  }

  private void setDescriptions() {
    // With no original matrix available yet, both labels fall back to "N/A".
    AbstractDataMatrix origMatrix = transformation.getOrigMatrix(null);
    if (origMatrix != null) {
      // The field value is 1-based and the matrix column is 0-based, so start index 1 shows the
      // description of column 0.
      startPosDescr.setText(origMatrix.getColumnDescription((int) startPos.getNumber() - 1, 0));
      endPosDescr.setText(origMatrix.getColumnDescription((int) endPos.getNumber() - 1, 0));
    } else {
      startPosDescr.setText("N/A");
      endPosDescr.setText("N/A");
    }
  }

  private final void setup() {
    setBorder(EvinceBorderFactory.createEvinceBorder("Settings"));
        
    // Minimum sizes matter under GridBagLayout, which otherwise can shrink a component to its
    // minimum when space is short.
    startPos.setPreferredSize(new Dimension(70, 20));
    startPos.setMinimumSize(new Dimension(70, 20));
    endPos.setPreferredSize(new Dimension(70, 20));
    endPos.setMinimumSize(new Dimension(70, 20));
    window.setPreferredSize(new Dimension(70, 20));
    window.setMinimumSize(new Dimension(70, 20));

    // Two-column grid: right-aligned captions in column 0 and controls in column 1, in rows 0
    // through 4.
    add(new JLabel("Start index"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 12, 6, 0), 0, 0));
    add(startPos, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 6), 0, 0));
    
    add(new JLabel("Description"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 12, 6, 0), 0, 0));
    add(startPosDescr, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 6), 0, 0));

    add(new JLabel("End index"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 12, 6, 0), 0, 0));
    add(endPos, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 6), 0, 0));
    
    add(new JLabel("Description"), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 12, 6, 0), 0, 0));
    add(endPosDescr, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 6), 0, 0));

    add(new JLabel("Window size"), new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 12, 6, 0), 0, 0));
    add(window, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 6), 0, 0));

    startPos.setNumber(1);
    // Integer.MAX_VALUE stands for "up to the last column" until the deferred step clamps it to
    // the matrix width.
    endPos.setNumber(Integer.MAX_VALUE);
    window.setNumber(15);
    
    // This runs after the constructor returns, on the event dispatch thread, and only then reads
    // the transformation's original matrix.
    SwingUtilities.invokeLater(() -> {
      AbstractDataMatrix origMatrix = transformation.getOrigMatrix(null);
      if( origMatrix != null ) {
        int k = origMatrix.getK();
        // Example: with K = 200, the end index changes from MAX_VALUE to 200 and both ranges
        // become 1..200. If end is already at most K, the ranges are left at 1..MAX_VALUE.
        if( endPos.getNumber() > k ) {
          endPos.setNumber(k);
          startPos.setMinMax(1, k);
          endPos.setMinMax(1, k);
        }
      }
      // The callback is registered only after the defaults and the clamp are applied, so those
      // changes are not reported through NumberChanged.
      startPos.setNumberChangedInterface(this);
      endPos.setNumberChangedInterface(this);
      window.setNumberChangedInterface(this);

      setDescriptions();
    });
  }
}
