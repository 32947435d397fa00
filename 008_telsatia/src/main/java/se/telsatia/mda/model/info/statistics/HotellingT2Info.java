/*
 * Supplies the Hotelling T2 limit line for series plots of Hotelling T2 matrices, with a panel to
 * edit the significance level, the limit and an on/off switch. supportData accepts a plot whose
 * first matrix matches the T2 names. calculate reads the limit from the model behind that matrix,
 * refreshes the panel with that model and fills the shared axis and included arrays. Panel actions
 * and setValue write back into the same model, so calculate must supply a model before they are
 * used. Subclasses change the plot type and axis through the protected hooks.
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
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;

public class HotellingT2Info extends AbstractStatisticsLineInfo {

  /**
   * Every listener acts on the model field, which only setModel fills.
   */
  private class HotellingT2SettingsPanel extends AbstractSettingsPanel {

    private final JTextFieldButtonUppDown pText = new JTextFieldButtonUppDown();
    private final JCheckBox hotellingT2Check = new JCheckBox("Enable Hotelling T2");
    private final JLabel hotellingT2Label = new JLabel("Set Hotelling T2");
    private final JTextField hotellingT2Text = new JTextField(20);
    private final JButton setHotellingT2Button = new JButton("set");
    private AbstractModel model;

    public HotellingT2SettingsPanel() {
      JLabel textLabel = new JLabel("Significance level");
      this.pText.setNumber(0.05);
      // Each change of the level stores it in the model, recomputes the T2 limit and shows the new
      // value in the text field.
      this.pText.setNumberChangedInterface(
          (i, v) -> {
            model.setHotellingt2P(v);
            model.recalculateHotellingT2();
            hotellingT2Text.setText(Double.toString(model.getHotellingt2()));
          });

      if (model != null) {
        hotellingT2Check.setSelected(model.isUseHotelling());
      }
      hotellingT2Check.addActionListener(e -> model.setUseHotelling(hotellingT2Check.isSelected()));

      if (model != null) {
        hotellingT2Text.setText(NiceDataFormat.toString(model.getHotellingt2()));
      }
      // The typed value is parsed and stored only when the button is pressed.
      setHotellingT2Button.addActionListener(
          event -> model.setHotellingt2(NiceDataFormat.toNumber(hotellingT2Text.getText())));
      JPanel hotellingT2Panel = new JPanel(new BorderLayout());
      hotellingT2Panel.add(BorderLayout.WEST, hotellingT2Text);
      hotellingT2Panel.add(BorderLayout.EAST, setHotellingT2Button);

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
          hotellingT2Label,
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
          hotellingT2Panel,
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
          hotellingT2Check,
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
     * Called on each calculate, so all three controls reflect the current model.
     */
    public void setModel(AbstractModel model) {
      this.model = model;
      // The significance field is given the model's significance level.
      this.pText.setNumber(model.getHotellingt2P());
      hotellingT2Text.setText(NiceDataFormat.toString(model.getHotellingt2()));
      hotellingT2Check.setSelected(model.isUseHotelling());
    }
  }

  private HotellingT2SettingsPanel settingsPanel = null;

  public HotellingT2Info() {
    // The default places the line on the second axis only.
    super(new boolean[] {false, true, false});
    this.settingsPanel = new HotellingT2SettingsPanel();
  }

  public HotellingT2Info(boolean[] isStatisticsLine) {
    super(isStatisticsLine);
    this.settingsPanel = new HotellingT2SettingsPanel();
  }

  @Override
  protected String getName() {
    return "Value";
  }

  @Override
  public void calculate(AbstractAxisLayer axisLayer, AbstractDataMatrix adm, int index) {
    // Stored so setValue can reach the model later.
    this.layer = axisLayer;
    ModelMatrix modelMatrix = (ModelMatrix) adm;

    AbstractModel model = getModel(modelMatrix);
    boolean include = true;
    // When no model is found nothing is updated, so axis values and included flags keep what they
    // held before.
    if (model != null) {
      ModelMatrix additionalModelMatrix = modelMatrix.getAdditionalMatrix();
      if (additionalModelMatrix != null) {
        // No combo box for this axis leaves include true and basedcrit unchanged.
        ComboBoxAxis axis = (ComboBoxAxis) axisLayer.getSettingsBoxMap().get(getComboAxisIndex());
        if (axis != null) {
          int n = axis.getAxisIndex();
          // For example, with an additional matrix of N = 4, combo index 3 gives include true and
          // basedcrit from scalar 3. Index 2 still sets basedcrit from scalar 2 but hides the
          // line, and index 4 or more gives -1.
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
      this.axis[0] = this.axis[1] = this.axis[2] = model.getHotellingt2();
      // Flagged only if the selected index is the last one of the additional matrix and the model
      // has Hotelling T2 enabled.
      included[getComboAxisIndex()] = include && model.isUseHotelling();
    }
  }

  @Override
  public AbstractSettingsPanel createSettingsPanel() {
    return settingsPanel;
  }

  @Override
  public void setValue(int index, double x, double y, boolean addPoint) {
    // Ignored until calculate has set layer. The dragged x becomes the model's T2 limit, and
    // axis[1] moves at once.
    if (layer != null) {
      AbstractModel model = getModelFromPlotInit();
      model.setHotellingt2(x);
      axis[1] = x;
    }
  }

  @Override
  public boolean supportData(DataTreeInterface dti) {
    if (supportDti(dti)) {
      AbstractAxisPlot plot = (AbstractAxisPlot) dti;
      AbstractDataMatrix adm = plot.getPlotInit().getMatrix(0);
      // The name is passed through removeSpace before the case-insensitive comparison with
      // HotellingT2 and HotellingT2pred.
      String name = EvinceScriptCommands.removeSpace(adm.toString());
      if (adm instanceof ModelMatrix
          && (name.equalsIgnoreCase("HotellingT2") || name.equalsIgnoreCase("HotellingT2pred")))
        return true;
    }
    return false;
  }

  @Override
  public String toNiceString() {
    return "Hotelling T2";
  }

  @Override
  public String toString() {
    return "[HOTELLING T2]";
  }

  /**
   * Axis that the limit and its included flag use; the histogram subclass returns 0.
   */
  protected byte getComboAxisIndex() {
    return 1;
  }

  @Override
  protected int getType() {
    return 29;
  }

  /**
   * Series plots only; the histogram subclass overrides this.
   */
  protected boolean supportDti(DataTreeInterface dti) {
    return dti instanceof FloatWindowSerie;
  }

  /**
   * Prediction matrices use their parent prediction's model and other matrices their own; a null
   * matrix gives null.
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
