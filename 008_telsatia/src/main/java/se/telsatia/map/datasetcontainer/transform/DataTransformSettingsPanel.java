/*
 * Offers a combo box of observation inclusion modes, each a ComboItem carrying an integer type
 * code, and copies the chosen code into a transform as its creation mode. The combo is filled once
 * by jbinit during construction, so either setIncludeBy variant can select an item only after the
 * constructor has run. applySettingsToTransform then reads whatever item is selected at that
 * moment.
 */
package se.telsatia.map.datasetcontainer.transform;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.JComboBoxCell;

public class DataTransformSettingsPanel extends CleanUpPanel
{
  public final static int INCLUDEBYSELECTION = 0;
  public final static int INCLUDEALL = 1;
  public final static int INCLUDENONE = 2;
  public final static int INCLUDEBYINCLUDED = 3;

  private final JComboBoxCell includeBy = new JComboBoxCell(false);

  public DataTransformSettingsPanel()
  {
    this(null);
  }
  
  public DataTransformSettingsPanel(String caseId)
  {
    super(caseId);
    jbinit();
  }

  /**
   * Scans the items and selects the first whose type equals the code; an unknown code leaves the
   * current selection unchanged.
   */
  public void setIncludeBy(int includeBy)
  {
    for (int i = 0; i < this.includeBy.getItemCount(); i++)
      if (((ComboItem) this.includeBy.getItemAt(i)).getType() == includeBy)
      {
        this.includeBy.setSelectedIndex(i);
        break;
      }
  }

  /**
   * Matches the display text exactly and case-sensitively, so "All" selects INCLUDEALL while "all"
   * selects nothing.
   */
  public void setIncludeBy(String includeTypeString)
  {
    for (int i = 0; i < this.includeBy.getItemCount(); i++)
      if (((ComboItem) this.includeBy.getItemAt(i)).toString().equals(includeTypeString))
      {
        this.includeBy.setSelectedIndex(i);
        break;
      }
  }
  
  /**
   * With no selected item the transform keeps its existing creation mode.
   */
  protected void applySettingsToTransform(AbstractDataTransform transform)
  {
    ComboItem ci = (ComboItem) includeBy.getSelectedItem();
    if(ci != null)
      transform.setCreationMode(ci.getType());
  }

  @Override
  protected void cleanUpChild()
  {
  }

  private void jbinit()
  {
    this.setLayout(new BorderLayout());

    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(EvinceBorderFactory.createEvinceBorder("General Transformation Settings"));
    add(panel, BorderLayout.CENTER);

    // Display order differs from the code values ("Included", code 3, sits at index 1), which is
    // why the setters search for the item instead of using the code as an index.
    includeBy.addItem(new ComboItem("Selected", INCLUDEBYSELECTION));
    includeBy.addItem(new ComboItem("Included", INCLUDEBYINCLUDED));
    includeBy.addItem(new ComboItem("All", INCLUDEALL));
    includeBy.addItem(new ComboItem("None", INCLUDENONE));
    panel.add(new JLabel("Include observations by:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 12, 12, 0), 0, 0));
    panel.add(includeBy, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(12, 6, 12, 24), 0, 0));
  }
}
