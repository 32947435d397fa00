/*
 * Panel that lists the rows or columns of a data matrix with their share of missing values and
 * lets the user mark which to exclude. setMV stores the matrix, descriptions and check type,
 * builds the table and calls setTolerance, which asks matrix.missingValueCheck for the entries at
 * the chosen cutoff percentage and refreshes the table. Clicks in the third column toggle one
 * entry's excluded flag, the two buttons set all of them, and generateRemove returns the indexes
 * still flagged. setMV has to run before the slider, buttons or generateRemove are used, since
 * they read the matrix and the result vector it fills.
 */
package se.telsatia.map.datasetcontainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class MVPanel extends CleanUpPanel {

  /**
   * Draws the boolean excluded flag as a check box; the table routes column 2 here through the
   * JComboBox column class.
   */
  private class ComboBoxRenderer extends JCheckBox implements TableCellRenderer {

    public ComboBoxRenderer() {
      setBackground(Color.white);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int col) {

      // Unboxes the value, so the cell must hold a non-null Boolean.
      setSelected( (Boolean) value);

      if (isSelected) {
        setBackground(table.getSelectionBackground());
      }
      else {
        setBackground(Color.white);
      }

      return this;
    }
  }

  /**
   * Draws the missing percentage as a bar from 0 to 100 with the number painted on it.
   */
  private class ProgressBarRenderer
      extends JProgressBar
      implements TableCellRenderer {

    public ProgressBarRenderer() {
      super(0, 100);
      setBorder(null);
      setForeground(Color.red);
      setBackground(Color.white);
      setStringPainted(true);
      setBorderPainted(false);
      setPreferredSize(new Dimension(0, 18));
      setFont(new Font("Serif", Font.BOLD, 10));
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus, int row,
                                                   int column) {

      // The value comes from column 1 of the model, already truncated to int.
      setValue( (Integer) value);
      if (isSelected) {
        setBackground(table.getSelectionBackground());
      }
      else {
        setBackground(Color.white);
      }

      return this;
    }

  }

  /**
   * Keeps the percentage label in step while dragging; the list itself is recomputed only on mouse
   * release.
   */
  class SliderListener implements ChangeListener {
    public void stateChanged(ChangeEvent evt) {
      if (evt.getSource() instanceof JSlider slider) {
        mvToleranceLabel.setText(slider.getValue() + "%");
      }
    }
  }

  class TableModel extends AbstractTableModel {
    public TableModel() {

    }

    /**
     * These classes pick the renderers installed in setMV, not the real value types: column 1
     * holds Integer and column 2 Boolean.
     */
    public Class getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return String.class;
        case 1:
          return JProgressBar.class;
        case 2:
          return JComboBox.class;
        default:
          return String.class;
      }
    }

    public int getColumnCount() {
      return 3;
    }

    public String getColumnName(int index) {
      switch (index) {
        case 0:
          return title;
        case 1:
          return "% missing";
        case 2:
          return "Exclude";
        default:
          return title;
      }
    }

    public int getRowCount() {
      return resVector.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      AbstractDataMatrix.RCinfo curr = 
          resVector.elementAt(rowIndex);
      switch (columnIndex) {
        case 0:
          // Without descriptions the entry's index is shown as text; with them the index must fall
          // inside the descriptions array.
          return descriptions == null ? String.valueOf(curr.index) :
              descriptions[curr.index];
        case 1:
          // The cast drops the fraction, e.g. 37.8 shows as 37.
          return (int) curr.MV;
        case 2:
          return curr.excluded;
        default:
          return descriptions == null ? String.valueOf(curr.index) :
              descriptions[curr.index];
      }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Cells are not editable, so toggling goes through the mouse listener added in setMV instead
      // of a cell editor.
      return false;
    }
  }

  private final JSlider jSlider1 = new JSlider();
  private final JScrollPane scrollPane = new JScrollPane();
  private final JLabel mvToleranceLabel = new JLabel();
  private JTable mvTable = null;
  private String title;
  private final JLabel dynInfo = new JLabel();
  /**
   * Entries from the most recent missingValueCheck; setTolerance replaces the whole vector, and
   * the model, click toggles and generateRemove all read whichever vector is current.
   */
  private Vector<AbstractDataMatrix.RCinfo> resVector = null;
  private AbstractDataMatrix matrix;
  private String descriptions[];
  /**
   * Passed to missingValueCheck as the flag checktype == 1.
   */
  private int checktype = 0;

  public MVPanel() {
    super(new BorderLayout());
    jbinit();
  }

  public ArrayList<Integer> generateRemove() {
    // The loop stops at the shorter of the description count and the vector size; with 10
    // descriptions and 4 entries it checks 4, and without descriptions it walks the whole vector.
    int totsize = descriptions == null ? resVector.size() : descriptions.length;
    ArrayList<Integer> mvpos = new ArrayList<Integer> ();
    int curr = 0;
    for (int i = 0; i < totsize && curr < resVector.size(); i++) {
      AbstractDataMatrix.RCinfo cinfo = resVector.elementAt(curr++);
      if (cinfo.excluded) {
        // Collects the matrix index stored in the entry, not the table row number.
        mvpos.add(Integer.valueOf(cinfo.index));
      }
    }
    return mvpos;
  }

  public void setMV(AbstractDataMatrix m, String title, int checktype,
                    String descr[], int mvtoleranceSelected) {
    this.title = title;
    matrix = m;
    this.checktype = checktype;
    descriptions = descr;
    // Share of missing elements over the whole matrix, e.g. 30 of 200 gives 15.0 and the label
    // reads "Total 15% MV (30 elements)".
    double percent = (double) m.getNrMV() / m.getMatrixSize() * 100;
    dynInfo.setText("Total " + (int) percent + "% MV (" +
                    m.getNrMV() + " elements)");
    mvTable = new JTable();
    mvTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        // Each handled click is consumed at the end, so a click already consumed is not processed
        // again.
        if (evt.isConsumed()) {
          return;
        }
        JTable table = (JTable) evt.getSource();
        Point p = evt.getPoint();
        int column = table.columnAtPoint(p);
        if (column == 2) {
          int row = table.rowAtPoint(p);
          AbstractDataMatrix.RCinfo curr_rc = 
              resVector.elementAt(row);
          // Toggles the entry object inside resVector; the model reads the same object, so a
          // repaint is enough to show it.
          curr_rc.excluded = !curr_rc.excluded;
          mvTable.repaint();
        }
        evt.consume();
      }
    });
    mvTable.setModel(new TableModel());
    mvTable.setRowHeight(22);
    mvTable.setDefaultRenderer(JProgressBar.class, new ProgressBarRenderer());
    mvTable.setDefaultRenderer(JComboBox.class, new ComboBoxRenderer());
    scrollPane.getViewport().setView(mvTable);

    // Has to follow setModel, since it fires the change on mvTable's current model and also sets
    // the slider and label to the starting cutoff.
    setTolerance(mvtoleranceSelected);

  }

  @Override
  protected void cleanUpChild() {
    // Drops the matrix and descriptions; resVector and the table stay in place.
    matrix = null;
    descriptions = null;
  }

  private void jbinit() {
    jSlider1.setMajorTickSpacing(25);
    jSlider1.setMinorTickSpacing(5);
    jSlider1.setPaintLabels(true);
    jSlider1.setPaintTicks(true);
    // Recomputes the list only when the mouse is released, not on every slider change.
    jSlider1.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent evt) {
        setTolerance(jSlider1.getValue());
      }
    });
    jSlider1.addChangeListener(new SliderListener());

    JButton btnSelectAll = new JButton("Select All");
    JButton btnClearAll = new JButton("Clear All");

    btnSelectAll.addActionListener(e -> setExclude(true));
    btnClearAll.addActionListener(e -> setExclude(false));

    JPanel panel = new JPanel(new BorderLayout());
    JPanel info = new JPanel(new GridLayout(2, 1, 5, 5));
    JPanel tablePanel = new JPanel(new BorderLayout());
    JPanel sliderPanel = new JPanel(new BorderLayout());
    JPanel clearPanel = new JPanel();
    panel.setBorder(BorderFactory.createRaisedBevelBorder());
    tablePanel.setBorder(BorderFactory.createEtchedBorder());
    sliderPanel.setBorder(EvinceBorderFactory.createEvinceBorder(
        "Missing Value Cutoff"));
    mvToleranceLabel.setMinimumSize(new Dimension(50, 17));
    mvToleranceLabel.setPreferredSize(new Dimension(70, 17));
    mvToleranceLabel.setHorizontalAlignment(SwingConstants.CENTER);
    mvToleranceLabel.setHorizontalTextPosition(SwingConstants.CENTER);

    setMaximumSize(new Dimension(300, 320));
    setMinimumSize(new Dimension(300, 320));
    setPreferredSize(new Dimension(300, 320));

    add(panel, BorderLayout.CENTER);

    panel.add(info, BorderLayout.NORTH);
    info.add(new JLabel("Information"), null);
    info.add(dynInfo, null);

    panel.add(tablePanel, BorderLayout.CENTER);

    tablePanel.add(scrollPane, BorderLayout.CENTER);
    tablePanel.add(clearPanel, BorderLayout.SOUTH);
    clearPanel.add(btnClearAll, null);
    clearPanel.add(btnSelectAll, null);

    panel.add(sliderPanel, BorderLayout.SOUTH);
    sliderPanel.add(jSlider1, BorderLayout.CENTER);
    sliderPanel.add(mvToleranceLabel, BorderLayout.EAST);

  }

  /**
   * Applies to every entry in resVector, including rows not scrolled into view.
   */
  private void setExclude(final boolean exclude) {
    for (int i = 0; i < resVector.size(); i++) {
      AbstractDataMatrix.RCinfo curr_rc = 
          resVector.elementAt(i);
      curr_rc.excluded = exclude;
    }
    mvTable.repaint();
  }

  private void setTolerance(int tolerance) {
    mvToleranceLabel.setText(tolerance + "%");
    // setValue fires SliderListener, which writes the same label text again.
    jSlider1.setValue(tolerance);
    resVector = matrix.missingValueCheck(tolerance, checktype == 1);
    ((AbstractTableModel) mvTable.getModel()).fireTableDataChanged();
    mvTable.revalidate();
  }

}
