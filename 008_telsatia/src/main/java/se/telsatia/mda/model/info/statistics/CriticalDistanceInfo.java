/*
 * Supplies the critical-distance (Dcrit) limit line for series plots of observation distance
 * matrices, together with a settings panel to edit it. supportData picks the X or Y side from the
 * plotted matrix name. calculate reads the limit from the plot's model, or falls back to mean plus
 * t times spread of the plotted values when no model is found, and fills the shared axis and
 * included arrays. The panel and setValue write user changes back into that same model, so
 * calculate must hand the panel a model before its controls are used.
 */
package se.telsatia.mda.model.info.statistics;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;
import se.telsatia.mda.Statistics;

public class CriticalDistanceInfo extends AbstractStatisticsLineInfo {

  /**
   * Holds the significance level, the editable X Dcrit and the filtering switch. Every listener
   * acts on the model field, which only setModel fills, and reads isX from the enclosing info.
   */
  private class DcritSettingsPanel extends AbstractSettingsPanel {

    private final JTextFieldButtonUppDown pText = new JTextFieldButtonUppDown();
    private final JCheckBox dmodxCheck = new JCheckBox("Enable Dcrit filtering");
    private final JLabel dcritLabel = new JLabel("Set X Model Distance(Dcrit)");
    private final JTextField dcritText = new JTextField(20);
    private final JButton setDcritButton = new JButton("set");
    private AbstractModel model;

    public DcritSettingsPanel() {
      JLabel textLabel = new JLabel("Significance level");
      this.pText.setNumber(0.05);
      this.pText.setNumberChangedInterface(
          (i, v) -> {
            // On the X side the number is a significance level, so Dcrit is recomputed from it and
            // the result is shown in the text field. On the Y side the entered number is stored
            // directly as DcritY.
            if (isX) {
              model.setDcritP(v);
              model.recalculateDcrit();
              dcritText.setText(Double.toString(model.getDcritX()));
            } else {
              model.setDcritY(v);
            }
          });

      if (model != null) {
        dmodxCheck.setSelected(model.isUseDcrit());
      }
      dmodxCheck.addActionListener(e -> model.setUseDcrit(dmodxCheck.isSelected()));

      if (model != null) {
        dcritText.setText(NiceDataFormat.toString(model.getDcritX()));
      }
      // The typed text is parsed with NiceDataFormat and stored only when the button is pressed;
      // editing the field alone changes nothing in the model.
      setDcritButton.addActionListener(
          event -> model.setDcritX(NiceDataFormat.toNumber(dcritText.getText())));
      JPanel dcritPanel = new JPanel(new BorderLayout());
      dcritPanel.add(BorderLayout.WEST, dcritText);
      dcritPanel.add(BorderLayout.EAST, setDcritButton);

      this.northPanel.add(
          textLabel,
          new GridBagConstraints(
              0,
              0,
              0,
              1,
              0,
              0,
              GridBagConstraints.WEST,
              GridBagConstraints.HORIZONTAL,
              new Insets(6, 6, 0, 6),
              0,
              0));
      this.northPanel.add(
          pText,
          new GridBagConstraints(
              0,
              1,
              0,
              1,
              1,
              1,
              GridBagConstraints.WEST,
              GridBagConstraints.HORIZONTAL,
              new Insets(6, 6, 6, 6),
              0,
              0));
      this.northPanel.add(
          dcritLabel,
          new GridBagConstraints(
              0,
              2,
              0,
              1,
              1,
              1,
              GridBagConstraints.WEST,
              GridBagConstraints.HORIZONTAL,
              new Insets(6, 6, 0, 6),
              0,
              0));
      this.northPanel.add(
          dcritPanel,
          new GridBagConstraints(
              0,
              3,
              0,
              1,
              1,
              1,
              GridBagConstraints.WEST,
              GridBagConstraints.HORIZONTAL,
              new Insets(6, 6, 0, 6),
              0,
              0));
      this.northPanel.add(
          dmodxCheck,
          new GridBagConstraints(
              0,
              4,
              0,
              1,
              1,
              1,
              GridBagConstraints.WEST,
              GridBagConstraints.HORIZONTAL,
              new Insets(6, 6, 6, 6),
              0,
              0));
    }

    /**
     * Called from calculate on every recalculation, so the controls are refreshed from the current
     * model each time. The X Dcrit text is refreshed even on the Y side.
     */
    public void setModel(AbstractModel model) {
      this.model = model;
      // For Y the level field is filled with DcritY; for X it keeps the significance level.
      if (!isX) {
        this.pText.setNumber(model.getDcritY());
      }
      dcritText.setText(NiceDataFormat.toString(model.getDcritX()));
      dmodxCheck.setSelected(model.isUseDcrit());
    }
  }

  /**
   * Starts true. supportData sets it false for Y distance matrices, and no code here sets it back.
   */
  private boolean isX = true;
  private DcritSettingsPanel settingsPanel = null;

  public CriticalDistanceInfo() {
    super(new boolean[] {false, true, false});
    settingsPanel = new DcritSettingsPanel();
  }

  public CriticalDistanceInfo(boolean[] isStatisticsLine) {
    super(isStatisticsLine);
    settingsPanel = new DcritSettingsPanel();
  }

  @Override
  public void calculate(AbstractAxisLayer axisLayer, AbstractDataMatrix adm, int index) {
    // Cached so that setValue can later reach the model through the plot.
    this.layer = axisLayer;
    ModelMatrix modelMatrix = (ModelMatrix) adm;

    AbstractModel model = getModel(modelMatrix);
    boolean include = true;
    if (model != null) {
      ModelMatrix additionalModelMatrix = modelMatrix.getAdditionalMatrix();
      if (additionalModelMatrix != null) {
        // If the layer has no combo box for this axis, include stays true and basedcrit keeps its
        // previous value.
        ComboBoxAxis axis = (ComboBoxAxis) axisLayer.getSettingsBoxMap().get(getComboAxisIndex());
        if (axis != null) {
          int n = axis.getAxisIndex();
          // For example, with an additional matrix of N = 3, combo index 2 gives include true and
          // basedcrit from scalar 2. Index 1 gives include false with scalar 1, and index 3 gives
          // basedcrit -1.
          include = n == additionalModelMatrix.getN() - 1;
          if (n < additionalModelMatrix.getN()) {
            basedcrit = additionalModelMatrix.getScalar(n);
          } else {
            basedcrit = -1;
          }
        }
      } else {
        basedcrit = -1;
      }
      settingsPanel.setModel(model);
      double dcrit = isX ? model.getDcritX() : model.getDcritY();
      // All three axis slots get the same limit; only the slot at getComboAxisIndex is flagged,
      // and only when include holds and the model has Dcrit filtering on.
      axis[0] = axis[1] = axis[2] = dcrit;
      included[getComboAxisIndex()] = include && model.isUseDcrit();
    } else {
      // Without a model there is no Dcrit; use mean + t0.05 * s of the plotted values instead
      int n = calculateMeanAndVariance(axisLayer);
      // With one point or none no t quantile applies, so the line is put at zero.
      if (n <= 1) {
        axis[0] = axis[1] = axis[2] = 0;
        return;
      }
      // Degrees of freedom are n - 1; for example, 11 points use getT005(10).
      double t = Statistics.getT005(n - 1);
      axis[0] = xMean + t * xVariance;
      axis[1] = yMean + t * yVariance;
      axis[2] = zMean + t * zVariance;
    }
  }

  @Override
  public AbstractSettingsPanel createSettingsPanel() {
    return settingsPanel;
  }

  @Override
  public void setValue(int index, double x, double y, boolean addPoint) {
    // layer is set only after calculate has run, so drags before the first calculation are
    // ignored. The dragged x becomes the Dcrit of the current side, and axis[1] moves at once
    // without waiting for the next calculate.
    if (layer != null) {
      AbstractModel model = getModelFromPlotInit();
      if (isX) {
        model.setDcritX(x);
      } else {
        model.setDcritY(x);
      }
      axis[1] = x;
    }
  }

  @Override
  public boolean supportData(DataTreeInterface dti) {
    if (supportDti(dti)) {
      AbstractAxisPlot plot = (AbstractAxisPlot) dti;
      AbstractDataMatrix adm = plot.getPlotInit().getMatrix(0);
      // Only model matrices whose names match one of the four distance names, ignoring case, are
      // accepted; the Y and Y prediction names also switch this instance to Y.
      if (adm instanceof ModelMatrix
          && (adm.toString().equalsIgnoreCase("ObsDMX")
              || adm.toString().equalsIgnoreCase("ObsDMY")
              || adm.toString().equalsIgnoreCase("ObsDMXpred")
              || adm.toString().equalsIgnoreCase("ObsDMYpred"))) {
        if (adm.toString().equalsIgnoreCase("ObsDMY")
            || adm.toString().equalsIgnoreCase("ObsDMYpred")) {
          isX = false;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public String toNiceString() {
    return "Dcrit";
  }

  @Override
  public String toString() {
    return "[DCRIT]";
  }

  /**
   * Axis that the limit and its included flag use.
   */
  protected byte getComboAxisIndex() {
    return 1;
  }

  @Override
  protected int getType() {
    return 16;
  }

  protected boolean supportDti(DataTreeInterface dti) {
    return dti instanceof FloatWindowSerie;
  }

  /**
   * Prediction matrices take the model from their parent prediction and other matrices use their
   * own. A null matrix gives null, which sends calculate to its fallback.
   */
  private AbstractModel getModel(ModelMatrix modelMatrix) {
    AbstractModel model = null;
    if (modelMatrix != null) {
      if (modelMatrix.getTreeParent() instanceof AbstractPrediction) {
        AbstractPrediction prediction = (AbstractPrediction) modelMatrix.getTreeParent();
        model = prediction.getModel();
      } else {
        model = modelMatrix.getModel();
      }
    }
    return model;
  }
}
