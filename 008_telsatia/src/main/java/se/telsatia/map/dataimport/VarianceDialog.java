/*
 * Lists the rows or columns of a CellIdentifierModel whose variance falls below an adjustable
 * cutoff, and lets the user mark which ones to exclude. set or showModal stores the model and
 * orientation, builds the table and fills the list at a cutoff of 0.001. Later cutoff changes from
 * the number field rebuild the list from variances that are computed once and then cached. The
 * inner TableModel reads the shared mvList directly. excludeSelected turns each marked entry into
 * an exclusion interval on the model, either from the OK button or from autoExclude without
 * showing the dialog.
 */
package se.telsatia.map.dataimport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.table.CheckBoxCellRenderer;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Class for excluding near zero variance rows or columns.
 *
 *
 */
public class VarianceDialog extends CleanUpDialog {

    /**
     * Table model listing the entries below the variance cutoff.
     *
     */
    class TableModel extends AbstractTableModel {

        /**
         * Column 2 reports JCheckBox so the CheckBoxCellRenderer registered in set draws the
         * exclude flag, while the other columns render as text.
         */
        @Override
        public Class<?> getColumnClass(int c) {
            switch (c) {
                case 2:
                    return JCheckBox.class;
                default:
                    return String.class;
            }
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int c) {
            switch (c) {
                case 2:
                    return "Exclude";
                case 1:
                    return "Variance";
                case 0:
                    return title;
            }

            return title;

        }

        /**
         * Before setTolerance has built the list, the table shows no rows.
         */
        @Override
        public int getRowCount() {
            if (mvList == null) {
                return 0;
            }
            return mvList.size();
        }

        @Override
        public Object getValueAt(int r, int c) {
            final MvInfo nrs = mvList.get(r);
            switch (c) {
                default:
                    // checktype 1 means columns, so the label comes from the primary row; any
                    // other value means rows, labelled from the primary column.
                    if (checktype == 1) {
                        final int primRow = model.getPrimaryRow();
                        if (primRow < 0) {
                            // With no primary row, the label is the zero-based index.
                            return String.valueOf(nrs.index);
                        }
                        if (model.getRowType(primRow) == 0) {
                            return model.getValueAt(primRow, nrs.index);
                        }
                    } else {
                        final int primCol = model.getPrimaryCol();
                        if (primCol < 0) {
                            return String.valueOf(nrs.index);
                        }
                        if (model.getColumnType(primCol) == 1) {
                            return model.getValueAt(nrs.index, primCol);
                        }
                    }

                    // When the primary row or column exists but has another type, the label is the
                    // one-based index, so index 4 shows as 5.
                    return String.valueOf(nrs.index + 1);

                case 1:
                    // %4f pads to at least four characters and uses six decimals, so a value of
                    // 0.0005 shows as 0.000500.
                    return new String(String.format("%4f", nrs.percentage));
                case 2:
                    return nrs.excluded;
            }
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            return false;
        }
    }

    /**
     * Use variance info for excluding.
     *
     * @param checktype Check for Rows or Columns.
     * @param model CellIdentifierModel instance.
     */
    public static void autoExclude(int checktype, CellIdentifierModel model) {
        // Runs without showing the dialog: set lists every entry below 0.001 already marked
        // excluded, so excludeSelected excludes all of them.
        final VarianceDialog dlg = new VarianceDialog();
        dlg.set("", checktype, model);
        dlg.excludeSelected();

    }
    private final JScrollPane scrollPane = new JScrollPane();
    private final JTextFieldButtonUppDown tolerance = new JTextFieldButtonUppDown(0.0, Double.MAX_VALUE, true);
    private JTable table = null;
    private String title;
    /**
     * Entries currently under the cutoff; setTolerance rebuilds it in place, and the table model
     * and mouse handler read it.
     */
    private ArrayList<MvInfo> mvList = null;
    /**
     * 1 selects columns; any other value selects rows.
     */
    private int checktype = 0;
    private CellIdentifierModel model;

    /**
     * Variance per row or column, filled on the first setTolerance call that has a model and
     * reused for later cutoffs.
     */
    private double[] variances = null;


    /**
     * Constructor.
     */
    public VarianceDialog() {
        // Modal dialog with no owner frame; jbInit builds the layout before any model is set.
        super((java.awt.Frame) null, "Variance", true);
        jbInit();
    }

    /**
     * Exclude selected.
     */
    public void excludeSelected() {
        int excl = 0;
        // The first argument of addInterval is 1 for columns and 0 for rows, matching checktype,
        // and each marked entry is added with type 2.
        if (checktype == 1) {
            excl = 1;
        }

        for (MvInfo mvinfo : mvList) {
            if (mvinfo.excluded) {
                model.addInterval(excl, mvinfo.index, (byte) 2);
            }
        }
    }

    /**
     * Set up the instance.
     *
     * @param t Table Title.
     * @param checktype Check for Rows or Columns.
     * @param model CellIdentifierModel instance.
     */
    public void set(String t, int checktype, CellIdentifierModel model) {
        this.model = model;

        title = t;
        this.checktype = checktype;
        table = new JTable();
        // A click in the Exclude column flips that entry's flag and repaints; the event is
        // consumed so a repeat delivery is ignored.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.isConsumed()) {
                    return;
                } else {
                    final JTable src = ((JTable) e.getSource());
                    final int cp = src.columnAtPoint(e.getPoint());
                    if (cp == 2) {

                        final int rp = src.rowAtPoint(e.getPoint());
                        MvInfo ni = mvList.get(rp);
                        ni.excluded = !ni.excluded;
                        src.repaint();

                    }
                    e.consume();
                }
            }
        });

        // The table model reads mvList on demand, so it can be attached before the list exists.
        table.setModel(new TableModel());
        table.setRowHeight(22);
        table.setDefaultRenderer(JCheckBox.class, new CheckBoxCellRenderer());

        scrollPane.getViewport().setView(table);
        tolerance.setNumber(0.001);
        // Fills the list at the initial cutoff; this must come after the table is created, because
        // setTolerance revalidates it.
        setTolerance(0.001);
    }

    /**
     * Set up and show modal.
     *
     * @param title Table title.
     * @param checktype Check for Rows or Columns.
     * @param model CellIdentifierModel instance.
     */
    public void showModal(String title, int checktype, CellIdentifierModel model) {
        setTitle("Auto-Exclude (" + title + ")");

        set(title, checktype, model);

        pack();

        setLocationRelativeTo(null);

        // Because the dialog is modal, this call blocks until OK or Cancel disposes it; only OK
        // applies the exclusions.
        setVisible(true);

    }

    @Override
    protected void cleanUpChild() {
    }

    private void jbInit() {
        getContentPane().setLayout(new BorderLayout());

        final JPanel mainPanel = new JPanel(new BorderLayout());

        // The main panel is held at a fixed 300 by 320 size.
        mainPanel.setMaximumSize(new Dimension(300, 320));
        mainPanel.setMinimumSize(new Dimension(300, 320));

        mainPanel.setPreferredSize(new Dimension(300, 320));

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        final JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createRaisedBevelBorder());
        mainPanel.add(panel, BorderLayout.CENTER);

        final JButton buttonSelectAll = new JButton("Select All");
        final JButton buttonClearAll = new JButton("Clear All");

        buttonSelectAll.addActionListener(e -> setExclude(true));

        buttonClearAll.addActionListener(e -> setExclude(false));

        JPanel p = new JPanel();
        p.add(buttonClearAll, null);
        p.add(buttonSelectAll, null);

        tolerance.setStepSize(0.001);
        // Each cutoff change rebuilds the list; until set stores a model, setTolerance returns at
        // once.
        tolerance.setNumberChangedInterface((i, d) -> {
            setTolerance(d);
        });

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Variance Cutoff"));
        centerPanel.add(tolerance, BorderLayout.CENTER);

        mainPanel.add(centerPanel, BorderLayout.SOUTH);

        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(p, BorderLayout.SOUTH);

        final JButton buttonCancel = new JButton("Cancel");
        final JButton buttonOK = new JButton("OK");
        final JButton buttonHelp = new JButton("Help");

        buttonCancel.setMnemonic('C');
        buttonCancel.addActionListener(e -> dispose());
        buttonOK.setMnemonic('O');

        // OK applies the current flags to the model before closing.
        buttonOK.addActionListener(e -> {
            excludeSelected();
            dispose();
        });

        buttonHelp.setMnemonic('H');

        JPanel controlPanel = new JPanel(new BorderLayout());
        getContentPane().add(controlPanel, BorderLayout.SOUTH);

        final JPanel panel2 = new JPanel();
        controlPanel.add(panel2, BorderLayout.EAST);
        panel2.add(buttonOK, null);
        panel2.add(buttonCancel, null);

        buttonOK.requestFocus();

    }

    /**
     * Backs Select All and Clear All: sets the flag on every listed entry, then repaints so the
     * checkboxes update.
     */
    private void setExclude(boolean ex) {
        for (MvInfo n : mvList) {
            n.excluded = ex;
        }
        table.repaint();
    }

    private void setTolerance(double d) {
        // Guards against callbacks from the number field that arrive before set has stored a
        // model.
        if (model == null) {
            return;
        }

        final boolean isCol = checktype == 1;

        final int noOfRearc = isCol ? model.getColumnCount() : model.getRowCount();

        // Variances are computed once and reused when the cutoff changes
        if (variances == null) {
            variances = new double[noOfRearc];
            for (int i = 0; i < noOfRearc; i++) {
                variances[i] = model.getVariance(isCol, i);
            }
        }

        if (mvList == null) {
            mvList = new ArrayList<>(noOfRearc);

        } else {
            mvList.clear();
        }

        // Keeps entries with 0 <= variance < cutoff, each marked excluded. With a cutoff of 0.001
        // and variances {0.0, 0.002, -1.0}, only index 0 is listed, and negative variances are
        // never listed.
        for (int i = 0; i < noOfRearc; i++) {
            double vari = variances[i];
            if (vari < d && vari >= 0) {
                mvList.add(new MvInfo(vari, i, true));
            }
        }

        // Revalidation lets the table pick up the new row count.
        table.revalidate();

    }

}
