package se.telsatia.map.data;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.properties.DataProperties;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowProperties;

/**
 *  AbstractTable is super class of all tables
 */

public abstract class AbstractTable
        extends AbstractWindow {
    public static final ImageIcon tableIcon = new ImageIcon(Main_GUI.class.getResource(
            "gif/table_layout_button.png"));
    protected DataTreeInterface dti = null;
    private int defaultCellWidth = 75;

    /**
     * Constructor for new Table
     * @param hi Init Object
     */

    public AbstractTable(DataInit hi) {
        super("AbstractTable", hi);
        init(hi.getDataTreeInterface());
    }

    /**
     * Constructor for loading from file
     * @param dis inputstream for data retrieval
     * @param mpi tree based property file
     * @throws java.io.IOException
     */

    public AbstractTable(RandomInputStream dis, MapProperty mpi) throws IOException {
        super(dis, mpi);
        // Display settings are only restored when a subclass supplies a simple table. Defaults
        // apply when a key is missing: grid on, width 50, height 16, text size 11.
        SimpleTable st = getSimpleTable();
        if (st != null) {
            st.setShowGrid(mpi.getPropertyBoolean("sgrids", true));
            st.setCellWidth(mpi.getPropertyInt("cellwidth", 50));
            st.setRowHeight(mpi.getPropertyInt("cellheight", 16));

            int t = mpi.getPropertyInt("textsize", 11);
            Font f = st.getFont();
            // A new font is only built when the saved size differs from the current one.
            if (f.getSize() != t) {
                st.setFont(new Font(f.getFontName(), f.getStyle(), t));
            }
        }
        // A table cannot exist without its data tree, so loading fails if the reference cannot be
        // resolved.
        DataTreeInterface idti = mpi.resolveNodeFromName(
                dis, "dti");
        if (idti == null)
            throw new IOException("AbstractTable:dti==null");

        init(idti);
    }

    /**
     * add a drop-target
     */

    public void addDropTarget(DropTargetListener dtl) {
    }

    /**
     * This method should be called when a table have been created and needs to
     * update the states of available functions in the project-gui
     */

    public void DataSelected() {
        if (window_gui != null) {
            window_gui.selectedWindowUpdated(this);
        }
    }

    /**
     * get from a name-string
     * @param nm
     * @return the data tree interface for "data"; other names throw a RuntimeException
     */

    public DataTreeInterface get(String nm) {
        // "data" is the only name recognised, matched without regard to case; anything else
        // throws.
        if (nm.equalsIgnoreCase("data")) {
            return dti;
        }

        throw new RuntimeException("No such name: " + nm);
    }

    /**
     * get the init object that was used to create this table
     */

    public DataInit getDataInit() {
        // The cast holds because both constructors build or load a DataInit.
        return (DataInit) init;
    }

    public DataTreeInterface getDataTreeInterface() {
        return dti;
    }

    public int getDefaultCellWidth() {
        return defaultCellWidth;
    }

    public ImageIcon getIcon(byte select_type) {
        return tableIcon;
    }

    public Container getInnerTable() {
        return null;
    }

    public byte getNodeType() {
        // table node type
        return 6;
    }

    public List getSelectedValues() {
        return null;
    }

    /**
     * @return the simple table of this window, or null
     */

    public SimpleTable getSimpleTable() {
        return null;
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        return Printable.NO_SUCH_PAGE;
    }

    public void resetToPreferredSizes() {
    }

    /**
     *
     * @param dos
     * @throws java.io.IOException
     */

    public void SavePropertyLocal(RandomOutputStream dos) throws IOException {
        // Only the data tree reference is written here. The cell and font settings read in the
        // loading constructor are saved elsewhere.
        dos.writePropertyNode("dti", dti);
    }

    /**
     * This tableroutine handles MessageListener-signalization.
     *
     * @param message
     * @param value
     */

    abstract public byte SendGlobalMessage(byte message, byte value);

    /**
     *
     * @param ce_var
     */

    public void setCellHeight(Double ce_var) {
        SimpleTable st = getSimpleTable();
        if (st != null) {
            // The fractional part is truncated, so 16.9 becomes 16.
            st.setRowHeight((int) ce_var.doubleValue());
        }
    }

    /**
     *
     * @param ce_var
     */

    public void setCellWidth(Double ce_var) {
        SimpleTable st = getSimpleTable();
        if (st != null) {
            st.setCellWidth((int) ce_var.doubleValue());
        }
    }

    /**
     *
     * @param w
     */

    public void setDefaultCellWidth(int w) {
        defaultCellWidth = w;
    }

    public String toString() {
        if (dti != null) {
            return dti.toString();
        } else {
            return "Data Table";
        }
    }

    /**
     * update information about this table
     */

    public void UpdateInfo() {
        if (window_gui != null) {
            window_gui.selectedWindowUpdated(this);
        }
    }

    protected void cleanUpChild() {
        super.cleanUpChild();

        dti = null;
    }

    /**
     * create properties for this table
     * @return properties for this table
     */

    protected AbstractWindowProperties createProperties() {
        return new DataProperties(this);
    }

    protected String getHelpID() {
        return "evinceTable2";
    }

    protected AbstractInit loadInit(RandomInputStream dis, MapProperty mpi) throws IOException {
        return new DataInit(dis, mpi);
    }

    public void paint(Graphics g) {
        // Until the content is ready, this paints a 16-point message centred on the background
        // instead of the table. The baseline is at half the height, so the text sits just above
        // the centre.
        if (!isContentReady()) {
            Graphics2D g2 = (Graphics2D) g;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setColor(getForeground());

            Font f = g2.getFont();
            g2.setFont(new Font(f.getName(), f.getStyle(), 16));

            FontMetrics fm = g2.getFontMetrics();

            String nf = getContentInformation();
            if (nf != null) {
                int sw = fm.stringWidth(nf);

                g2.drawString(nf, getWidth() / 2 - sw / 2, getHeight() / 2);
            }
        } else {
            super.paint(g);
        }
    }

    /**
     * init method called from constructor
     * @param idti
     */

    private void init(DataTreeInterface idti) {
        dti = idti;

        setLayout(new BorderLayout());
        AbstractAction a = new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                showSelectionDialog();
            }
        };

        // Ctrl+F opens the selection dialog in every table.
        registerKeyAction(KeyStroke.getKeyStroke('F', KeyEvent.CTRL_MASK), a);
    }
}
