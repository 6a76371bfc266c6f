/*
 * Collects the names of every table in one schema through JDBC metadata, as a Spring metadata
 * callback; when no schema was given it falls back to the connection's user name.
 */
package impl;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.support.DatabaseMetaDataCallback;

import utilities.CaseInsensitiveList;

class GetAllTables implements DatabaseMetaDataCallback 
{
	
	/**
	 * Null unless the one-argument constructor set it; processMetaData replaces null with the user
	 * name and keeps it for later calls.
	 */
	String schemaName;
	
	public GetAllTables(String schemaName)
	{
		this.schemaName = schemaName;
		
	}
	
	public GetAllTables()
	{
		
	}
	
	/*
	 * Collects the names of all tables in the schema, defaulting to the connected user's schema
	 * @see org.springframework.jdbc.support.DatabaseMetaDataCallback#processMetaData(java.sql.DatabaseMetaData)
	 */
    @Override
    public Object processMetaData(DatabaseMetaData dbmd) 
    throws SQLException
    {
    	CaseInsensitiveList tableList = new CaseInsensitiveList();
    	
    	if (null == schemaName)
    	{
			schemaName = dbmd.getUserName();
    	}
		// A null catalog and null type filter with the "%" pattern match all tables of any type in
		// the schema, and try-with-resources closes the result set even if reading fails.
		try (ResultSet rs = dbmd.getTables(null, schemaName, "%",null)) {
			while (rs.next()) {
				// Column 3 of a getTables row is TABLE_NAME under the JDBC contract.
				tableList.add(rs.getString(3));
			}
		}
		return tableList;
    }

}
