/*
 * Carries out the DBImplBase operations against one database schema, using a data source and a
 * Spring JdbcTemplate. initialize must run first: it stores the schema and graph processor, reads
 * the catalog and product names, and creates queryRunner, which the drop, truncate and view
 * methods use. storeTableList then fills the inherited tableList, which readAllForeignKeys hands
 * to KeyReader and which dropTable and dropViews update by removing names. setKnownTables turns
 * the foreign keys into a set of tables plus the driving table and loads their columns.
 * createSavePoint and rollBack share one session connection and savepoint.
 */
package impl;

import archive.ArchiveMapRow;
import archive.ArchiveNameManagerBase;
import archive.ArchivedThroughCallback;
import archive.Controller;

import dao.DBModelInterface;

import databasemodel.ForeignKey;
import databasemodel.Table;

import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;
import graphtraversal.TableRelation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

import utilities.CaseInsensitiveList;
import utilities.SystemOut;

public class PostgreSQLDBImpl extends DBImplBase
{
	public PostgreSQLDBImpl(Controller control)
	{
		super(control);
		
	}

	@Override
	public void initialize(String schemaName, GraphProcessor graphOper)
	{
		this.schemaName = schemaName;
		this.graphOper = graphOper;	
		
		// The connection is only borrowed to read metadata and is closed by try-with-resources; on
		// an SQLException the error is logged and this call does not assign databaseName,
		// databaseProductName or queryRunner.
		try (Connection conn = dataSource.getConnection()) {
			
			databaseName = conn.getCatalog().toLowerCase();
			DatabaseMetaData dm = conn.getMetaData();	
			databaseProductName = dm.getDatabaseProductName();
			queryRunner = new JdbcTemplate(dataSource);
		} catch (SQLException e) {

			SystemOut.printStackTrace(e, true);
		}
		
		
	}
	

	@Override
	public void storeTableList()
	{
		// The schema searched is the driving table's schema, not the schemaName given to
		// initialize, so graphOper must already hold a driving table.
		GetAllTables getAllTables = new GetAllTables(graphOper.getDrivingTable().getSchema());
		try 
		{					
			// extractDatabaseMetaData opens a connection, runs GetAllTables.processMetaData and
			// returns its CaseInsensitiveList, whose names are appended to tableList; on failure
			// only the error text is printed and tableList is left as it was.
			tableList.addAll((CaseInsensitiveList)JdbcUtils.extractDatabaseMetaData(dataSource, getAllTables));
			
		} catch (MetaDataAccessException e) {
			SystemOut.println(e.toString());
		}
		
	}	

	@Override
	public ArrayList<TableRelation> readAllForeignKeys(String dbName) 
	throws Exception
	{	
		
		// KeyReader gets the schema from initialize and the names gathered by storeTableList, so
		// both must have run before this call.
		KeyReader keyReader = new KeyReader(  schemaName, tableList);	
		ArrayList<TableRelation> retList = new ArrayList<TableRelation>();
		try 
		{
			// If the metadata read fails, the exception is logged and the empty list created above
			// is returned, so the caller receives no relations rather than an exception.
			retList  =   (ArrayList<TableRelation>) JdbcUtils.extractDatabaseMetaData( 
					dataSource, 
					keyReader);
		}
		catch (MetaDataAccessException e) {
			
			SystemOut.printStackTrace(e, true);
		}
		
		return retList;
	}	
	
	
	@Override
	public ArrayList<ExtendedTable> setKnownTables(ArrayList<TableRelation> retList,
			ExtendedTable drivingTable)
	{
		
		boolean drivingTableFound = false;
		
		// LinkedHashSet drops repeated tables through ExtendedTable equality and keeps first-seen
		// order, with the referenced table added before the referencing one: keys A->B and then
		// C->B give B, A, C.
		LinkedHashSet<ExtendedTable> tableDatabase =  new LinkedHashSet<ExtendedTable>();
		
		for(ForeignKey fk : retList)
		{
			SystemOut.println(fk.getName() + 
					" : "	+ fk.getFkTableSchema() + " " +  fk.getFkTableName() + 
					" -- > " + fk.getPkTableSchema() + " " + fk.getPkTableName());

			ExtendedTable table1 = new 	ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());			
			ExtendedTable table2 = new 	ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());
			
			// Full names are compared without regard to case, so the driving table counts as found
			// even when it is a different object or differs in letter case.
			if ((table1.getFullName().equalsIgnoreCase(drivingTable.getFullName()))
					||(table2.getFullName().equalsIgnoreCase(drivingTable.getFullName())))
			{
				drivingTableFound = true;
			}
			
			tableDatabase.add(table1);
			
			tableDatabase.add(table2);
			
			for (Map.Entry<String, String> kd : fk.getRefList()) 
			{
				SystemOut.println("{" + kd.getKey() + "} = {" + kd.getValue() +"}");
			}
		}//end for
		for(Table tblName : tableDatabase)
		{
			SystemOut.println(tblName.getFullName());
		}	
		
		
		
		// make sure the driving table is included even if no foreign key references it
		if (!drivingTableFound)
		{
			// Added last, after all tables taken from foreign keys.
			tableDatabase.add(drivingTable);
		}
		
		ArrayList<ExtendedTable> tabList =  new ArrayList<ExtendedTable>(tableDatabase);
		
		// The inherited setColumns works on the same list that is returned, so the caller receives
		// the tables after their columns are set.
		setColumns( tabList );		
		
		return tabList;
	}

	@Override
	public void createIndex(String collectTable, ExtendedTable sourceTable) throws Exception
	{	
		throw new Exception("Not implemented");
	
	}

	@Override
	public void createCollectTable(String collectTblName, ExtendedTable sourceTable,
				boolean createIndex) throws Exception 
	{
		throw new Exception("Not implemented");
		
	
	}

	@Override
	public void createCollectMapTable(String collectMapTblOwner,
			String collectMapTblName) throws Exception
	{	
		throw new Exception("Not implemented");
		
	}

	@Override
	public void createArchiveMapTable(String archiveMapTblOwner,
			String archiveMapTblName) throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public void createCommCellMapTable(String commcellMapTblOwner,
			String commcellMapTblName) throws Exception
	{	
		throw new Exception("Not implemented");
	
	}

	@Override
	public void dropTable(String collectTable) throws Exception
	{
		// The name leaves tableList before the statement runs, so the cached list no longer holds
		// it even if the DROP then fails.
		String sql = "DROP TABLE " + collectTable;
		tableList.remove(collectTable);
		queryRunner.execute(sql);
	}

	@Override
	public void dropIndex(String indexName, String tableName)
	{
		String sql = "DROP INDEX " + indexName + " ON " + tableName;
		queryRunner.execute(sql);
		
	}

	@Override
	public ArrayList<Integer> getCollectRowCounts(String collectTable)
	{
		
		SystemOut.println("PostgreSQL getCollectRowCounts Not implemented");
		
		return null;

	}

	@Override
	public int runDriverQuery(ExtendedTable drivingTable,
			String whereCondition) throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public String getPusherParentToChild(TableRelation relation)
			throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public String getPusherChildToParent(TableRelation relation)
			throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public String getArchivePusher(TableRelation relation) throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public int archiveDriver(ExtendedTable drivingTable)
			throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public int deleteRows(String collectTable, ExtendedTable sourceTable,
			int seqNo, long rowThrough, ArchivedThroughCallback callback)
			throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public long archiveRows(String collectTable,
			ArchiveNameManagerBase archiveManager, DBModelInterface srcDB,
			StringBuffer archiveTableName, ArchivedThroughCallback callback)
			throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public boolean CheckTableExistsInDatabase(Connection con,
			String tableOwner, String tableName) throws Exception
	{	
		
		// The check uses the caller's connection rather than the data source; tableName is a
		// metadata pattern, so "_" and "%" act as wildcards, and true means at least one table
		// matched.
		DatabaseMetaData meta = con.getMetaData();
		try (ResultSet res = meta.getTables(null, tableOwner, tableName, null)) {
			return res.next();
		}
	}

	/**
	 * Opens a new connection kept in sessionCon, turns off auto-commit so work on it stays in one
	 * transaction, and marks a named savepoint; the connection stays open for rollBack to use and
	 * close, and any failure is only logged.
	 */
	@Override
	public void createSavePoint(String saveState)
	{
		try {
			sessionCon = dataSource.getConnection();
			sessionCon.setAutoCommit(false);
			savepoint = sessionCon.setSavepoint(saveState);
		} catch (Exception e) {
			SystemOut.printStackTrace(e, true);
		} 
		
	}

	@Override
	public void rollBack()
	{
		// Rolls sessionCon back to the savepoint set by createSavePoint; errors are logged rather
		// than thrown.
		try 
		{
			sessionCon.setAutoCommit(false);
			sessionCon.rollback(savepoint);
			SystemOut.println("Rollback to " + savepoint.getSavepointName() + " complete!");
		} 
		catch (Exception e) 
		{
			SystemOut.printStackTrace(e, true);
		}
		finally
		{
			// The connection is closed here whenever it exists, even after a failed rollback, so
			// another createSavePoint is needed before the next rollBack.
			if (null != sessionCon)
			{
				try {
					sessionCon.close();
				} catch (SQLException e) {
					SystemOut.printStackTrace(e, true);

				}
			}
		}
		
	}

	@Override
	public void dropViews()
	{
		// Each collectMap key table's name is treated as a view in schemaName; only names that the
		// inherited exists accepts are dropped, and each dropped name is also removed from
		// tableList.
		for(Map.Entry<ExtendedTable, String> entry : collectMap.entrySet())
		{
			String viewName = entry.getKey().getName();
			if (exists(viewName))
			{
				SystemOut.println("Dropping " + viewName);
				String sql = "DROP VIEW " + schemaName + "." + viewName;
				queryRunner.execute(sql);
				tableList.remove(viewName);
			}
		}	
		
	}

	@Override
	public void createView(String collectTable, String archiveTableName)
	{
		SystemOut.println("PostgreSQL createView collect " + collectTable + " archiveTable " + archiveTableName + " Not implemented");
		
	}

	@Override
	public void dropView(String viewName)
	{
		SystemOut.println("PostgreSQL dropView " + viewName + " Not implemented");
		
	}

	@Override
	public void createDestView(String srcTableFullName, String viewName,
			String archiveTableName, List<ArchiveMapRow> pastArchiveTables)
			throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public void createSourceView(String sourceTableFullName,
			String sourceViewName, String destViewName) throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public int truncateTable(String tableName)
	{
		String query = "TRUNCATE TABLE " + tableName;
		// Runs through queryRunner.update, so the caller gets the update count the driver reports
		// for the TRUNCATE statement.
		return queryRunner.update(query);
	}

	@Override
	public void dropDatabaseLink(String linkName)
	{
		SystemOut.println("PostgreSQL dropDatabaseLink " + linkName + " Not implemented");
		
	}

	@Override
	public void createDatabaseLink(String linkName, String username,
			String password, String host, String port,
			String databaseName, String schemaName)
	{
		SystemOut.println("PostgreSQL createDatabaseLink " + linkName + " Not implemented");
		
	}

	@Override
	public void storeDBLinks()
	{
		SystemOut.println("PostgreSQL storeDBLinks Not implemented");
		
	}

	@Override
	public int getDataCount(String collectTblName)
	{
		SystemOut.println("PostgreSQL getDataCount " + collectTblName + " Not implemented");
		
		return 0;
	}

	@Override
	public String getArchiveSelectStatement(String collectTable,
			ExtendedTable sourceTable, ArchiveNameManagerBase archiveManager,
			DBModelInterface srcDB, long startingRow, int batchSize)
			throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public String insertCollectMapRow(String mapTableFullName, String sourceName) throws Exception
	{
		throw new Exception("Not implemented");
		
	}

	@Override
	public void mergeIntoSingleDestTable(String mergedTableName,
			String archiveTableName, String sourceTableFullName) throws Exception	{
		throw new Exception("Not implemented");

		
	}	

}
