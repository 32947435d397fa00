/*
 * Lets the user pick a missing-value cutoff with a slider. For that cutoff it lists the entries
 * returned by the model's mvToleranceCheck, each with a label, a missing percentage and an exclude
 * checkbox. setMV must run before anything else that uses the table, because it stores the model
 * and creates the table. The list is rebuilt only by setTolerance, while clicks and the buttons
 * just flip flags on the entries. excludeSelected then writes an interval to the model for each
 * flagged entry.
 */
package se.telsatia.map.dataimport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.table.CheckBoxCellRenderer;
import se.telsatia.map.common.swing.table.ProgressBarCellRenderer;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class MissingValuePanel extends CleanUpPanel {
    /**
     * Updates only the percentage label while the slider moves. The list is recomputed in the
     * mouse-release handler in jbinit.
     */
    class SliderListener implements ChangeListener {

        /**
         * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
         */
        @Override
        public void stateChanged(ChangeEvent e) {
            Object o = e.getSource();
            if (o instanceof JSlider) {
                JSlider js = (JSlider) o;
                int tol = js.getValue();
                mvToleranceLabel.setText(tol + "%");
            }

        }

    }

    /**
     * Column 0 holds the entry's label, column 1 its percentage drawn as a progress bar, and
     * column 2 its exclude flag drawn as a checkbox. All values are read from mvList.
     */
    class TableModel extends AbstractTableModel {

        /**
         * @see javax.swing.table.TableModel#getColumnClass(int)
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            Class<?> theClass;
            switch (columnIndex) {
            case 1:
                theClass = JProgressBar.class;
                break;
            case 2:
                theClass = JCheckBox.class;
                break;
            default:
                theClass = String.class;
            }
            return theClass;
        }

        /**
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        @Override
        public int getColumnCount() {
            return 3;
        }

        /**
         * @see javax.swing.table.TableModel#getColumnName(int)
         */
        @Override
        public String getColumnName(int columnIndex) {
            String retValue;
            switch (columnIndex) {
            case 1:
                retValue = "% missing";
                break;
            case 2:
                retValue = "Exclude";
                break;
            default:
                retValue = title;
            }
            return retValue;
        }

        /**
         * @see javax.swing.table.TableModel#getRowCount()
         */
        @Override
        public int getRowCount() {
            if (mvList == null)
                return 0;
            return mvList.size();
        }

        /**
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (mvList == null)
                return "";
            MvInfo mvi = mvList.get(rowIndex);
            Object o;
            switch (columnIndex) {
            case 1:
                // The cast drops any fraction before the value goes to the progress bar renderer.
                o = (int) mvi.percentage;
                break;
            case 2:
                o = mvi.excluded;
                break;
            default:
                boolean hasTitels = false;
                // With check type 1, each entry is a column, and its label is taken from the
                // primary row when that row's type is 0. Otherwise each entry is a row, and its
                // label is taken from the primary column when that column's type is 1. Without a
                // label, a 1-based index is shown, so index 4 appears as "5".
                if (checktype == 1) {
                    int rottype = model.getPrimaryRow();
                    if (model.getRowType(rottype) == 0)
                        hasTitels = true;
                    o = hasTitels ? model.getValueAt(rottype, mvi.index) : String.valueOf(mvi.index + 1);
                } else {
                    int cowtype = model.getPrimaryCol();
                    if (model.getColumnType(cowtype) == 1)
                        hasTitels = true;
                    o = hasTitels ? model.getValueAt(mvi.index, cowtype) : String.valueOf(mvi.index + 1);
                }
            }
            return o;
        }

        /**
         * @see javax.swing.table.TableModel#isCellEditable(int, int)
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // No cell is editable, so the exclude flag changes only through the mouse listener
            // added in setMV or through the Select All and Clear All buttons.
            return false;
        }

    }

    private final JSlider jSlider1 = new JSlider();
    private final JScrollPane scrollPane = new JScrollPane();
    private final JLabel mvToleranceLabel = new JLabel();
    private JTable mvTable = null;
    private String title;
    private ArrayList<MvInfo> mvList = null;
    /**
     * A value of 1 makes the entries columns of the model. Any other value makes them rows.
     */
    private int checktype = 0;
    private CellIdentifierModel model;

    public MissingValuePanel() {
        super(new BorderLayout());
        jbinit();
    }

    public void excludeSelected() {
        if (mvList != null) {
            // Any check type other than 1 is passed to the model as 0.
            int check = checktype == 1 ? 1 : 0;
            for (int i = 0; i < mvList.size(); i++) {
                MvInfo mvi = mvList.get(i);
                if (mvi.excluded) {
                    // Only flagged entries are written, each as an interval at the entry's index
                    // with the fixed byte value 2.
                    model.addInterval(check, mvi.index, (byte) 2);
                }
            }
        }

    }

    /**
     * @param type
     * @param checktype
     * @param model
     */
    public void setMV(String type, int checktype, final CellIdentifierModel model) {
        this.model = model;
        this.title = type;
        this.checktype = checktype;
        // A new table is created on every call, so listeners and renderers from a previous call
        // are not carried over.
        mvTable = new JTable();
        mvTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Consuming the event makes sure that one click toggles a flag only once.
                if (!e.isConsumed()) {
                    JTable table = (JTable) e.getSource();
                    int column = table.columnAtPoint(e.getPoint());
                    // Only clicks in the Exclude column flip the flag of the clicked row.
                    if (column == 2) {
                        if (mvList != null) {
                            int row = table.rowAtPoint(e.getPoint());
                            MvInfo mvi = mvList.get(row);
                            mvi.excluded = !mvi.excluded;
                            mvTable.repaint();
                        }
                    }
                    e.consume();
                }
            }
        });
        mvTable.setModel(new TableModel());
        mvTable.setRowHeight(22);
        mvTable.setDefaultRenderer(JProgressBar.class, new ProgressBarCellRenderer());
        mvTable.setDefaultRenderer(JCheckBox.class, new CheckBoxCellRenderer());
        scrollPane.getViewport().setView(mvTable);
        // Starts at a 50% cutoff, which fills the list as soon as the panel is configured.
        setTolerance(50);
    }

    /**
     * @see se.telsatia.map.common.cleanup.CleanUpPanel#cleanUpChild()
     */
    @Override
    protected void cleanUpChild() {
        // Only the model reference is released.
        model = null;
    }

    private void jbinit() {
        // The default JSlider range of 0 to 100 gets major ticks every 25 and minor ticks every 5.
        jSlider1.setMajorTickSpacing(25);
        jSlider1.setMinorTickSpacing(5);
        jSlider1.setPaintLabels(true);
        jSlider1.setPaintTicks(true);
        jSlider1.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                // The costly recheck runs once, when the mouse is released, instead of on every
                // value change while dragging.
                setTolerance(jSlider1.getValue());
            }
        });
        jSlider1.addChangeListener(new SliderListener());

        JButton selectAll = new JButton("Select All");
        JButton clearAll = new JButton("Clear All");

        selectAll.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setExclude(true);
            }
        });
        clearAll.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setExclude(false);
            }
        });
        JPanel mainPanel = new JPanel(new BorderLayout());
        JPanel tablePanel = new JPanel(new BorderLayout());
        JPanel sliderPanel = new JPanel();
        JPanel toleratPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel();

        mainPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        tablePanel.setBorder(BorderFactory.createEtchedBorder());
        toleratPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Missing Value Cutoff"));

        mvToleranceLabel.setMinimumSize(new Dimension(50, 17));
        mvToleranceLabel.setPreferredSize(new Dimension(70, 17));
        mvToleranceLabel.setHorizontalAlignment(SwingConstants.CENTER);
        mvToleranceLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        setMaximumSize(new Dimension(300, 320));
        setMinimumSize(new Dimension(300, 320));
        setPreferredSize(new Dimension(300, 320));
        this.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(new JLabel("Information"), java.awt.BorderLayout.NORTH);
        mainPanel.add(tablePanel, java.awt.BorderLayout.CENTER);
        tablePanel.add(scrollPane, java.awt.BorderLayout.CENTER);
        tablePanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);
        buttonPanel.add(clearAll, null);
        buttonPanel.add(selectAll, null);
        mainPanel.add(sliderPanel, java.awt.BorderLayout.SOUTH);
        sliderPanel.add(toleratPanel, null);
        toleratPanel.add(jSlider1, java.awt.BorderLayout.CENTER);
        toleratPanel.add(mvToleranceLabel, java.awt.BorderLayout.EAST);

    }

    /**
     * @param exclude
     */
    private void setExclude(boolean exclude) {
        if (mvList != null) {
            for (MvInfo mvi : mvList) {
                // Select All and Clear All set every listed entry's flag alike, without
                // recomputing the list.
                mvi.excluded = exclude;
            }
            mvTable.repaint();
        }

    }

    /**
     * @param val
     */
    private void setTolerance(int val) {
        mvToleranceLabel.setText(val + "%");
        // Keeps the slider in line with calls that do not come from the slider itself, such as the
        // initial 50 set in setMV.
        jSlider1.setValue(val);
        // The list is rebuilt from the model for the new cutoff, and the table is told that all of
        // its rows changed.
        mvList = model.mvToleranceCheck(val, checktype == 1);
        ((AbstractTableModel) mvTable.getModel()).fireTableDataChanged();
        mvTable.revalidate();
    }

}
