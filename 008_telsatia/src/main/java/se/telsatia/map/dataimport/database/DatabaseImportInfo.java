/*
 * Import descriptor for a database source that keeps an open JDBC connection with its connection
 * string and user, and passes all three to each DatabaseImportPanel it creates.
 */
package se.telsatia.map.dataimport.database;

import java.sql.Connection;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class DatabaseImportInfo extends AbstractImportInfo {

	private Connection connection;
	private final String connectionString;
	private final String user;

	public DatabaseImportInfo(Connection connection, String connectionString, String user) {
		super();
		this.connection = connection;
		this.connectionString = connectionString;
		this.user = user;
	}

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String[] getExt() {
        return null;
    }
    
	@Override
	protected void cleanUpChild() {
		// Only drops this reference; the connection is not closed, so a panel created earlier
		// keeps using it.
		connection = null;		
	}

	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager progressManager, ImportInterface importInterface) {
		return new DatabaseImportPanel(connection, connectionString, user);
	}

}
