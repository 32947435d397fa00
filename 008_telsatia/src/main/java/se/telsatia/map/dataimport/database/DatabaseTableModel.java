/*
 * Serves the rows of a SQL query, fetched over JDBC, as a table data source. The user, connection
 * string and query are stored as properties, but the password is not. checkConnection prompts for
 * the password through PasswordDialog whenever no connection is open, then loads the column
 * metadata and counts the rows once. getValueAt_Transpose reads cells from a cached window of
 * rows, fetched with a LIMIT clause appended to the query and refetched whenever a requested row
 * falls outside it.
 */
package se.telsatia.map.dataimport.database;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.main.Main_GUI;

public class DatabaseTableModel extends AbstractDataSource
{
    /**
     * Stays null until the password dialog's Connect button opens it; checkConnection prompts
     * again each time it finds it null.
     */
    private Connection connection = null;
    private String connectionString = null;
    private String user = null;
    private String query = null;
    /**
     * First table row held in results; -1 until the first window is fetched.
     */
    private int currentStartRow=-1;
    /**
     * Rows per fetched window, reset to 20000/columns so a window holds about 20000 cells; for
     * example, 5 columns give 4000 rows.
     */
    private int maxResultSize=1000;
    private ResultSet results=null;
    /**
     * Set once by checkConnection; while it is non-null, checkConnection skips the reload and
     * reports success.
     */
    private ResultSetMetaData metaData = null;

    /**
     * Restores the settings written by SavePropertyLocal under the same three keys; no connection
     * is opened here, so the first access prompts for the password.
     */
    public DatabaseTableModel(final RandomInputStream in, MapProperty property) throws IOException
    {
        super(in, property);
        DatabaseSelectionPanel.addDrivers();
        user = property.getPropertyStringUTF("dbUser");
        connectionString = property.getPropertyStringUTF("dbConnect");
        query = property.getPropertyStringUTF("dbQuery");
    }

    /**
     * Wraps an already open connection of known size; cols must be non-zero because it divides the
     * 20000-cell window.
     */
    public DatabaseTableModel(Connection con, String connectionString, String user, String query, int rows, int cols) {
        super((byte) 0);
        this.rows = rows; this.columns = cols;
        this.maxResultSize = 20000/cols;
        this.connection = con;
        this.connectionString = connectionString;
        this.user = user;
        this.query = query;
    }

    @Override
    public void closeConnections() {
    }

    public ImageIcon getIcon() {
        return null;
    }

    @Override
    public String getInformation() {
        return "";
    }

    @Override
    public String getName() {
        return "Database connection";
    }

    @Override
    public byte getTreeType() {
        return 2;
    }

    @Override
    public boolean isVisibleInTree() {
        return false;
    }

    /**
     * Row 0 returns the column names; rows from 1 up map to query row row-1 through the LIMIT
     * offset.
     */
    @Override
    public Object getValueAt_Transpose(int row, int col) {
        // A null parent makes the password prompt use the main window as its owner.
        if (!checkConnection(null)) return "No connection";
        if (row==0) {
            try {
                if (metaData==null) return null;
                return metaData.getColumnName(col+1);
            } catch (SQLException ex) {
                return null;
            }
        }
        // Refetches when nothing is cached or row lies outside [currentStartRow,
        // currentStartRow+maxResultSize); the new window starts at row itself, so stepping back
        // even one row runs a new query.
        if (results==null || row<currentStartRow || row>=currentStartRow+maxResultSize) {
            try {
                // LIMIT offset,count syntax; e.g. row=1 with a window of 2500 gives LIMIT 0,2500.
                String q=query+" LIMIT "+(row-1)+","+maxResultSize;
                System.out.println(q);
                Statement statement = connection.createStatement(0, ResultSet.CONCUR_READ_ONLY);
                results = statement.executeQuery(q);
                results.next();
                currentStartRow=row;
            }
            catch (SQLException e) {return null;} //TODO handle exceptions
        }
        try {
            // absolute is 1-based within the window: with currentStartRow=1 and row=5 it moves to
            // the fifth fetched row, query offset 4, which is row-1.
            results.absolute(row-currentStartRow+1);
            return results.getString(col+1);
        } catch (SQLException ex) {
            return null;
        }
    }

    @Override
    public void refreshDataSourceLocal(ProgressManager main_progress) throws IOException
    {
        // Prompts for the password over the progress window if not yet connected, and leaves the
        // size unchanged when no connection results.
        if (!checkConnection(main_progress.getWindow())) return;
        try {
            // Columns come from the prepared statement's metadata, and rows from stepping once
            // through the complete result, so counting costs a full run of the query.
            PreparedStatement st = connection.prepareStatement(query);
            columns = st.getMetaData().getColumnCount();
            maxResultSize=20000/columns;
            ResultSet res = st.executeQuery();
            this.rows=0;
            while(res.next()) this.rows++;
        } catch (SQLException ex) {
        }
    }

    @Override
    public void SavePropertyLocal(RandomOutputStream out) throws IOException {
        // The password is not written, so a model reloaded from these keys starts without a
        // connection.
        super.SavePropertyLocal(out);
        out.writePropertyStringUTF("dbUser", user);
        out.writePropertyStringUTF("dbConnect", connectionString);
        out.writePropertyStringUTF("dbQuery", query);
    }

    @Override
    protected void ClearDataLocal() throws IOException {
        super.ClearDataLocal();
        // Dropping the window makes the next getValueAt_Transpose call run a fresh LIMIT query.
        results = null;
    }

    /**
     * Modal prompt that shows the connection string and user and, on Connect, opens the outer
     * model's connection with the typed password.
     */
    private class PasswordDialog extends CleanUpDialog
    {
        private final JPasswordField dbPass = new JPasswordField(20);
        public PasswordDialog(JDialog parent) {
            super(parent, "Database password required!", true);
            init();
        }
        public PasswordDialog(JFrame parent) {
            super(parent, "Database password required!", true);
            init();
        }
        @Override
        protected void cleanUpChild() {
        }
        /**
         * Labels sit in grid column 0 and values in column 1 across rows 0 to 3; the dialog is
         * then packed and centred on its owner.
         */
        private void init() {
            getContentPane().setLayout(new GridBagLayout());
            getContentPane().add(new JLabel("Database:"), new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));
            getContentPane().add(new JLabel(connectionString), new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));
            getContentPane().add(new JLabel("User:"), new GridBagConstraints(0, 1, 1, 1, 1d, 0d, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));
            getContentPane().add(new JLabel(user), new GridBagConstraints(1, 1, 1, 1, 1d, 0d, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));
            getContentPane().add(new JLabel("Password:"), new GridBagConstraints(0, 2, 1, 1, 1d, 0d, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));
            getContentPane().add(dbPass, new GridBagConstraints(1, 2, 1, 1, 1d, 0d, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));
            final JButton connectButton = new JButton("Connect");
            connectButton.addActionListener((ActionEvent e) -> {
                try {
                    // The dialog closes first; if getConnection throws, connection stays null and
                    // the caller of checkConnection finds no connection.
                    dispose();
                    char[] pwCh = dbPass.getPassword();
                    String ps = new String(pwCh);
                    // The char array is overwritten with zeros once it has been copied into the
                    // String passed to the driver.
                    for (int i=0; i<pwCh.length; i++) pwCh[i]='\0';
                    connection = DriverManager.getConnection(connectionString, user, ps);
                    Object foo=null;
                } catch (SQLException ex) {
                }
            });
            getContentPane().add(connectButton, new GridBagConstraints(0, 3, 1, 1, 1d, 0d, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));
            final JButton purgeButton = new JButton("Purge case");
            purgeButton.setEnabled(false);
            getContentPane().add(purgeButton, new GridBagConstraints(1, 3, 1, 1, 1d, 0d, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 8, 0));
            pack();
            setLocationRelativeTo(getParent());
        }
    }

    private boolean checkConnection(Window parent) {
        if (connection==null) {
            // The size is zeroed while unconnected, so the table reports empty until the query
            // loads.
            rows=0; columns=0;
            if (parent==null) parent = Main_GUI.get();
            PasswordDialog dia;
            // A parent that is not a JDialog is cast to JFrame, so callers must pass one of the
            // two.
            if (parent instanceof JDialog)
                dia = new PasswordDialog((JDialog) parent);
            else
                dia = new PasswordDialog((JFrame) parent);
            // Because the dialog is modal, setVisible blocks here; when it returns, connection is
            // either set or still null.
            dia.setVisible(true);
            dia.cleanUp();
        }
        // Loads the metadata, column count, window size and row count once per model; later calls
        // find metaData set and return true without querying.
        if (connection!=null &&metaData==null) try {
            PreparedStatement st = connection.prepareStatement(query);
            metaData = st.getMetaData();
            st = connection.prepareStatement(query);
            columns = st.getMetaData().getColumnCount();
            maxResultSize=20000/columns;
            ResultSet res = st.executeQuery();
            this.rows=0;
            while(res.next()) this.rows++;
            return true;
        } catch (SQLException ex) {
        }
        // False here means there is no connection or the load failed.
        return metaData!=null;
    }
}
