/*
 * Implements the SQL Server side of the archiving model. It reads catalog metadata and foreign
 * keys, fills collect tables with the primary keys of rows picked by a driving-table query, and
 * extends them along foreign keys with generated INSERT ... SELECT "pusher" statements. It then
 * copies the collected rows into archive tables, either by OPENQUERY inserts over a linked server
 * or by SQLServerBulkCopy with optional bcp staging to files. It deletes archived rows from the
 * source in committed batches, and builds views that union archive data with source data.
 * initialize must run first because it sets queryRunner and the product version. createSavePoint
 * opens the sessionCon used by deleteRows, rollBack and getDataCount, and addLinkedServer sets the
 * uniLinkServerName used by the collation, remote-query and bulkcopy view code.
 */
package impl;

import archive.ArchiveMapRow;
import archive.ArchiveNameManagerBase;
import archive.ArchivedThroughCallback;
import archive.Config;
import archive.Controller;

import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;

import dao.DBModelInterface;

import databasemodel.Column;
import databasemodel.DatabaseLink;
import databasemodel.ForeignKey;
import databasemodel.Table;

import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;
import graphtraversal.TableRelation;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.jdbc.support.rowset.SqlRowSet;

import utilities.CaseInsensitiveList;
import utilities.GraphConstants;
import utilities.StringUtils;
import utilities.SystemOut;

public class MSSQLDBImpl extends DBImplBase
{
    /**
     * Created on the first bulkcopyArchiveTable call from the destination's unwrapped connection,
     * then reused for every later table; each call resets its options, destination table and
     * column mappings before writing.
     */
    private SQLServerBulkCopy bulkCopy;
    /**
     * Null until addLinkedServer runs, and overwritten by each later call, so it names the most
     * recently added link. It is read by columnCollation's remote branch,
     * collationConflictHandler, dropLinkedServer and the bulkcopy source view.
     */
    private String uniLinkServerName;
    /**
     * Filled by initialize from the driver metadata; isSequenceSupported parses its first
     * dot-separated part, so initialize must have run before the collect map table or its rows are
     * created.
     */
    private String databaseProductVersion;
    /**
     * Appended directly after the table reference and before WHERE, so the hint binds to that one
     * table and not to the whole statement.
     */
    private static final String WITH_NO_LOCK = " WITH (NOLOCK)";
    /**
     * Cast target applied inside the query text that runs on the remote or source side: XML
     * columns are read as nvarchar(max), which can cross a linked server or bulk copy.
     */
    protected static final String FROM_XML = "nvarchar(max)";
    /**
     * Cast target applied on the receiving side to turn the nvarchar(max) text back into XML;
     * computeColumnsList also logs each XML column when this value is requested.
     */
    protected static final String TO_XML = "XML";

    /**
     * The controller is handed to the base class. Only the no-staging case changes anything here:
     * the static sequence name is replaced, and because the field is static every instance sees
     * the new name.
     */
    public MSSQLDBImpl(Controller controller)
    {
        super(controller);

        // if no_staging enabled.
        if (isNoStaging()) {
            CollectIDSequenceGen = collectOwner + "." + "CvCollectTLRestoreMapSequence";
        }
    }

    /**
     * Returns null until addLinkedServer has run on this instance.
     */
    public String getLinkedServerName() {
        return uniLinkServerName;
    }

    // Records the details of a database link, keyed by the lowercased link name.
    private void setLinkDetails(String linkName, String linkDBName, String linkCatalogName, String port, String user,
            String password, String host)
    {
        String dbName = getDatabaseName();
        SystemOut.println("For DB " + dbName + " setLinkDetails link " + linkName + " DB " + linkDBName + " catalog " + linkCatalogName);
        // Both the map key and the stored name, database and catalog are lowercased, so a lookup
        // matches only when it uses a lowercased link name, as createArchiveTable, createView and
        // createSourceView do.
        databaseLinks.put(linkName.toLowerCase(), new DatabaseLink(linkName.toLowerCase(),
                linkDBName.toLowerCase(), linkCatalogName.toLowerCase(), port, user, password, host));
    }


    /**
     * Must be called before any method that uses queryRunner, databaseName or
     * databaseProductVersion. The driving table and archive prefix are lowercased so that later
     * comparisons with lowercased catalog names match. If reading the catalog or metadata throws,
     * only the stack trace is printed and queryRunner stays unset.
     */
    @Override
    public final void initialize(String schemaName, GraphProcessor graphOper)
    {
        // Lowercase the driving table names and the archive prefix
        if(graphOper != null)
        {
            String schema = graphOper.getDrivingTable().getSchema();
            String name = graphOper.getDrivingTable().getName();
            // The swap happens only when both parts are present; otherwise the driving table and
            // the archive prefix keep their original case.
            if(schema != null && name != null)
            {
                ExtendedTable drivingTableLowerCase = new ExtendedTable(schema.toLowerCase(), name.toLowerCase());
                graphOper.setDrivingTable(drivingTableLowerCase);
                graphOper.setArchivePrefix(graphOper.getArchivePrefix().toLowerCase());
            }
        }

        this.schemaName  = schemaName;
        this.graphOper   = graphOper;

        //get a connection from the data source, closed when the details are read
        try (Connection conn = dataSource.getConnection())
        {
            // The catalog of the data source's connection becomes the database name, lowercased to
            // match the other lowercased names.
            databaseName = conn.getCatalog().toLowerCase();

            DatabaseMetaData dm = conn.getMetaData();
            databaseProductName = dm.getDatabaseProductName(); // Store database platform name
            databaseProductVersion = dm.getDatabaseProductVersion(); // Store database platform version
            // The template borrows connections from the same data source per call, so its
            // statements run outside the sessionCon transaction that deleteRows commits.
            queryRunner    = new JdbcTemplate(dataSource);
        }
        catch (SQLException e)
        {
            SystemOut.printStackTrace(e, true);
        }
    }

    /**
     * Loads all table names found in the source database into tableList.
     */
    @Override
    public void storeTableList()
    {
        // Reads the table names in the driving table's schema, so initialize must already have set
        // graphOper. On a metadata failure only the message is printed and tableList keeps what it
        // had.
        GetAllTables getAllTables = new GetAllTables(graphOper.getDrivingTable().getSchema());

        try
        {
            tableList.addAll((CaseInsensitiveList)JdbcUtils.extractDatabaseMetaData(dataSource, getAllTables));
        }
        catch (MetaDataAccessException e)
        {
            SystemOut.println(e.toString());
        }
    }

    @Override
    public final ArrayList<TableRelation> readAllForeignKeys(String schemaName) throws Exception
    {
        // Foreign keys are read for the tables already in tableList, so storeTableList should run
        // first. On a metadata failure an empty list is returned instead of throwing.
        KeyReader keyReader = new KeyReader(schemaName, tableList);
        ArrayList<TableRelation> retList = new ArrayList<TableRelation>();
        try
        {
            retList = (ArrayList)JdbcUtils.extractDatabaseMetaData(dataSource, keyReader);
        }
        catch(MetaDataAccessException e)
        {
            SystemOut.printStackTrace(e, true);
        }

        return retList;
    }

    /**
     * Builds a collect table with one column per source primary key plus the sequence column. For
     * example, keys id "int identity" and code "varchar" of size 10 give "CREATE TABLE c ([id]
     * int, [code] varchar(10) COLLATE <source collation>, <seq> int)". A key column with no type
     * aborts before any SQL runs.
     */
    @Override
    public final void createCollectTable(String collectTable, ExtendedTable sourceTable,
            boolean createIndex) throws Exception
    {
        SystemOut.println("Creating collect " + collectTable + " for source table " + sourceTable.getFullName());

        // Keys come from the controller's lookup of the source table, so the collect columns have
        // the same names as the source keys, which is what the delete and pusher joins rely on.
        Collection<Column> pks = controller.lookupPrimaryKeys(sourceTable.getFullName());
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        sb.append(collectTable);
        sb.append(" (");
        int numColumns = 0;
        for(Column col : pks)
        {
            String name = col.getColumnName();
            String type = col.getColumnType();
            if (type == null || type.length() == 0)
                throw new Exception("Source table " + sourceTable.getFullName() + " column " + name + " has null type (collect " + collectTable + ")");
            // The type is split on whitespace so that an "identity" token can be dropped while any
            // other modifiers are kept in order.
            String tokens[] = type.split("\\s");
            StringBuffer sbType = new StringBuffer();
            for(String token: tokens)
            {
                if(token.equalsIgnoreCase("identity"))
                {
                    // The key is stored as a plain column in the collect table, without identity.
                    continue;
                }
                if(sbType.length() != 0)
                    sbType.append(" ");
                sbType.append(token);
            }
            // numColumns counts the columns already written, so a comma goes before every column
            // except the first.
            if(numColumns++ != 0)
                sb.append(", ");
            sb.append("[" + name + "] "+ sbType);
            String s = sbType.toString();
            // The substring test covers char, varchar, nchar, nvarchar, binary and varbinary
            // alike, and each gets the source column size as its length.
            if (s.contains("char") || s.contains("binary"))
                sb.append("(" + col.getColumnSize() + ")");
            if (s.contains("char"))
            {

                //Collation issues.
                String collationName = columnCollation(name, sourceTable, false);
                sb.append(" COLLATE " + collationName);

            }
        }
        // The sequence column holds the step value bound by the pushers, or the -1 and 0 markers
        // written by runDriverQuery and archiveDriver; getCollectRowCounts and deleteRows filter
        // on it.
        sb.append(", " + seqColName() + " int");

        // If archiving to parquet, add an identity primary key
        if (config.isParquetArchiving()) {
            sb.append(", " + idColName() + " bigint identity primary key");
        }

        sb.append(")");

        String sql = sb.toString();
        SystemOut.println("createCollectTable SQL: " + sql);
        queryRunner.execute(sql);
        // Recording the name lets dropTable and the existence bookkeeping find it later.
        tableList.add(collectTable);

        if(createIndex)
            createIndex(collectTable, sourceTable);
    }

    /**
     * Returns the collation of a column, reading it from the table's cache first. The query
     * matches the object by name only and takes the first row. The local form reads sys.columns of
     * the configured source database; the remote form sends the same query through OPENQUERY on
     * the linked server. If no row comes back, an empty string is cached and returned.
     */
    private String columnCollation(String columnName, ExtendedTable table, boolean isRemoteQuery) throws Exception
    {
        if(table.isContainColumnCollation(columnName))
            return table.getColumnCollection(columnName);

        //Executing the remote query in MSSQL based on the  database
        String sql = "";
        if(!isRemoteQuery)
        {
            sql = String.format("SELECT collation_name FROM [%s].sys.columns WHERE object_id IN (SELECT object_id FROM [%s].sys.objects WHERE name='%s') AND name = '%s'",
                                                                               config.getDbName(),  config.getDbName(),    table.getName(), columnName);
        }
        else
        {
            // The inner query is itself a string literal inside OPENQUERY, so its quotes are
            // doubled: a table name t becomes ''t'' in the outer text.
            sql = String.format("SELECT collation_name FROM OPENQUERY(\"%s\", 'SELECT collation_name FROM [%s].sys.columns WHERE object_id IN (SELECT object_id FROM [%s].sys.objects WHERE name=''%s'') AND name = ''%s''')",
                                                                            uniLinkServerName,  config.getDbName(),  config.getDbName(),           table.getName(),     columnName);
        }

        SystemOut.println("Column Collation query: " + sql);
        SqlRowSet rowSet = queryRunner.queryForRowSet(sql);
        String collationName = "";
        if(rowSet.next())
        {
            collationName = rowSet.getString("collation_name");
        }

        // The result is cached even when it is empty, so each column is queried at most once per
        // ExtendedTable instance.
        table.setColumnCollection(columnName, collationName);
        SystemOut.println(String.format("Collation Name for column: [%s] is [%s]", columnName, table.getColumnCollection(columnName)));

        return collationName;
    }

    @Override
    public final void dropTable(String collectTable)
    {
        // The name leaves tableList before the DROP runs, so a failed DROP still leaves it out of
        // the list.
        String sql = "DROP TABLE " + collectTable;
        tableList.remove(collectTable);
        queryRunner.execute(sql);
    }

    @Override
    public final ArrayList<Integer> getCollectRowCounts(String collectTable) {
        ArrayList<String> sql = new ArrayList<String>();
        ArrayList<Integer> count  = new ArrayList<Integer>();

        // The first count is every collected key; the second excludes rows marked -1. For 100 rows
        // of which 30 are marked -1, the list is [100, 70].
        sql.add("SELECT COUNT(1) FROM " + collectTable);
        sql.add("SELECT COUNT(1) FROM " + collectTable + " WHERE " + seqColName() + " != -1");

        //Execute the SQL
        for(String sqlStr: sql)
        {
            count.add(queryRunner.queryForObject(sqlStr, Integer.class));
        }

        return count;
    }

    @Override
    public final int runDriverQuery(ExtendedTable drivingTable, String whereCondition) throws Exception
    {
        // Rows for a driving table that is marked for deletion are stamped 0, and all others -1,
        // so later steps can tell apart rows that are archived and deleted from rows that are only
        // archived.
        String seqNo = (drivingTable.isDeleteRows()) ? "0" : "-1";
        String collect = collectMap.get(drivingTable);

        SystemOut.println("runDriverQuery for drivingTable: " + drivingTable.getFullName());
        String pks = commaSeparatedPrimaryKeys(drivingTable.getFullName());

        String sql = "";
        // Under bulkcopy the schema and name go through the MSSQL quoting helpers so that names
        // with brackets or special characters still parse; otherwise the plain full name is used.
        if(isBulkcopy())
        {
            String MSSQLFullName = StringUtils.MSSQLStyleQuery(drivingTable.getSchema()) + "." + StringUtils.MSSQLStyleEscapeSquareBracket(drivingTable.getName());
            SystemOut.println(MSSQLFullName);

             sql = "INSERT INTO " + collect +
                        " SELECT " +
                                    pks +
                                    ", " +
                                    seqNo +
                        " FROM " + MSSQLFullName;
        }else{
             sql = "INSERT INTO " + collect +
                        " SELECT " +
                                    pks +
                                    ", " +
                                    seqNo +
                        " FROM " + drivingTable.getFullName();
        }

        // Appending table hint with "NO_LOCK" for Query.
        sql += isWithNolock() ? WITH_NO_LOCK : "";
        // The caller's condition is wrapped in parentheses so that an OR inside it, such as "a = 1
        // OR b = 2", stays within this one predicate.
        sql += " WHERE (" + whereCondition + ")";


        SystemOut.println("Driver Query: " + sql);

        // Returns the number of key rows inserted into the collect table; timer.step() is called
        // only after the insert succeeds.
        int nRows = queryRunner.update(sql);
        timer.step();
        return nRows;
    }


    /**
     *
     * @param fk - TableRelation object
     * @return - Sql query string (parent to child)
     * @throws Exception - Sql Exception
     */
    @Override
    public final String getPusherParentToChild(TableRelation fk) throws Exception
    {
        StringBuffer fromToWhereClause = new StringBuffer();
        boolean deleteRows = isDeleteRows(fk.getFkTableSchema(), fk.getFkTableName());
        // When the child table is marked for deletion, parent rows stamped -1 in the parent's
        // collect table do not pull in children.
        String exclusionClause = deleteRows ? " AND AF." + seqColName() + " != -1" : "";
        ExtendedTable fromTable = new ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());
        ExtendedTable toTable = new ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());

        // The join text is written into the buffer passed in; it is appended to the statement
        // later, inside the EXISTS on F.
        computeWhereClauseParentToChild(fromToWhereClause, fk);

        StringBuffer sql = new StringBuffer();
        String toPks = commaSeparatedPrimaryKeys(toTable.getFullName());
        String toTableCollect = collectMap.get(toTable);
        String fromTableCollect = collectMap.get(fromTable);
        String toAndString = andSeparatedPrimaryKeys(toTable.getFullName(), "C", "T");
        String fromAndString = andSeparatedPrimaryKeys(fromTable.getFullName(), "F", "AF");

        // The target collect table is bracketed and the source table is escaped in bulkcopy mode;
        // otherwise both are used as plain names.
        if (isBulkcopy())
        {
            //INSERT INTO Collect_Table SELECT <pks>, <seqno> FROM sourceTable
            sql.append("INSERT INTO ").append("[" + toTableCollect + "] ").append("select " + toPks + ", ? from ").append(StringUtils.MSSQLStyleQuery(toTable.getSchema()) + "." + StringUtils.MSSQLStyleEscapeSquareBracket(toTable.getName()) + " T");
        }
        else
        {
            //INSERT INTO Collect_Table SELECT <pks>, <seqno> FROM sourceTable
            sql.append("INSERT INTO ").append(toTableCollect + " ").append("select " + toPks + ", ? from ").append(toTable.getFullName() + " T");
        }

        //Appending with_no_lock to the table if it is configured on the subclient.
        if(isWithNolock()) sql.append(" WITH (NOLOCK)");

        if (isBulkcopy())
        {
            //NOT EXISTS (SELECT 1 FROM Collect_Table WHERE sourceTable.pk1 = Collect_Table.pk1 )
            sql.append(" WHERE ").append("NOT EXISTS (SELECT 1 FROM ").append(toTableCollect + " C ").append("WHERE " + toAndString + ") ").append("AND ").append(
            //EXISTS (SELECT 1 FROM sourceTable WHERE
            "EXISTS ( select 1 from ").append(StringUtils.MSSQLStyleQuery(fromTable.getSchema()) + "." + StringUtils.MSSQLStyleEscapeSquareBracket(fromTable.getName()) + " F");
        }
        else
        {
            //NOT EXISTS (SELECT 1 FROM Collect_Table WHERE sourceTable.pk1 = Collect_Table.pk1 )
            sql.append(" WHERE ").append("NOT EXISTS (SELECT 1 FROM ").append(toTableCollect + " C ").append("WHERE " + toAndString + ") ").append("AND ").append(
            //EXISTS (SELECT 1 FROM sourceTable WHERE
            "EXISTS ( select 1 from ").append(fromTable.getFullName() + " F");
        }

        //Appending with_no_lock to the table if it is configured on the subclient.
        if(isWithNolock()) sql.append(" WITH (NOLOCK)");

        //EXISTS (SELECT 1 FROM Collect_Table WHERE seqNo != -1
        // AND sourceTable.pk1 = Collect_Table.pk1 )
        sql.append(" WHERE EXISTS(").append("select 1 from " + fromTableCollect + " AF ").append(
                                        "WHERE " + fromAndString + exclusionClause + ") AND (").append(fromToWhereClause.toString()).append(")")
                                        .append(")");

        // Collecting all generated SQL statements
        allStmts.add(sql.toString());
        // The statement is also kept in allStmts; indexOf reports the position of its first
        // occurrence, so an identical earlier statement prints that earlier index.
        SystemOut.println(allStmts.indexOf(sql.toString()) + "." + sql.toString());
        return sql.toString();
    }

    /**
     *
     * @param fk - TableRelation object
     * @return - Sql query string (child to parent)
     * @throws Exception - Sql Exception
     */
    @Override
    public final String getPusherChildToParent(TableRelation fk) throws Exception
    {
        StringBuffer fromToWhereClause = new StringBuffer();
        ExtendedTable fromTable = new ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());
        ExtendedTable toTable = new ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());

        computeWhereClauseChildToParent(fromToWhereClause, fk);

        StringBuffer sql = new StringBuffer();
        String toPks = commaSeparatedPrimaryKeys(toTable.getFullName());
        String toTableCollect = collectMap.get(toTable);
        String fromTableCollect = collectMap.get(fromTable);
        String toAndString = andSeparatedPrimaryKeys(toTable.getFullName(), "C", "T");
        String fromAndString = andSeparatedPrimaryKeys(fromTable.getFullName(), "F", "AF");

        if (isBulkcopy())
        {
            //INSERT INTO Collect_Table SELECT <pks> FROM sourceTable
            sql.append("INSERT INTO ").append("[" + toTableCollect + "] ").append("select " + toPks + ", ? from ").append(StringUtils.MSSQLStyleQuery(toTable.getSchema()) + "." + StringUtils.MSSQLStyleEscapeSquareBracket(toTable.getName()) + " T");
        }
        else
        {
            //INSERT INTO Collect_Table SELECT <pks> FROM sourceTable
            sql.append("INSERT INTO ").append(toTableCollect + " ").append("select " + toPks + ", ? from ").append(toTable.getFullName() + " T");
        }

        //Appending with_no_lock to the table if it is configured on the subclient.
        if(isWithNolock()) sql.append(" WITH (NOLOCK)");

        if (isBulkcopy())
        {
            //NOT EXISTS (SELECT 1 FROM Collect_Table WHERE sourceTable.pk1 = Collect_Table.pk1 )
            sql.append(" WHERE ").append("NOT EXISTS (SELECT 1 FROM ").append(toTableCollect + " C ").append("WHERE " + toAndString + ") ").append("AND ").append(
            //EXISTS (SELECT 1 FROM sourceTable WHERE
            "EXISTS ( select 1 from ").append(StringUtils.MSSQLStyleQuery(fromTable.getSchema()) + "." + StringUtils.MSSQLStyleEscapeSquareBracket(fromTable.getName()) + " F");
        }
        else
        {
            //NOT EXISTS (SELECT 1 FROM Collect_Table WHERE sourceTable.pk1 = Collect_Table.pk1 )
            sql.append(" WHERE ").append("NOT EXISTS (SELECT 1 FROM ").append(toTableCollect + " C ").append("WHERE " + toAndString + ") ").append("AND ").append(
            //EXISTS (SELECT 1 FROM sourceTable WHERE
            "EXISTS ( select 1 from ").append(fromTable.getFullName() + " F");
        }

        //Appending with_no_lock to the table if it is configured on the subclient.
        if(isWithNolock()) sql.append(" WITH (NOLOCK)");

        //EXISTS (SELECT 1 FROM Collect_Table WHERE sourceTable.pk1 = Collect_Table.pk1 )
        sql.append(" WHERE EXISTS(").append("select 1 from " + fromTableCollect + " AF ").append(
                                        "WHERE " + fromAndString + ") AND (").append(fromToWhereClause.toString()).append(")")
                                        .append(")");

        // Collecting all generated SQL statements
        allStmts.add(sql.toString());
        SystemOut.println(allStmts.indexOf(sql.toString()) + "." + sql.toString());
        return sql.toString();
    }

    /**
     *
     * Archive driver does not populate driver table with the same logic as pushers
     * @param fk - TableRelation object
     * @return - Sql query string
     * @throws Exception - Sql Exception
     */

    @Override
    public final String getArchivePusher(TableRelation fk) throws Exception
    {
        StringBuffer fromToWhereClause = new StringBuffer();
        ExtendedTable fromTable = new ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());
        ExtendedTable toTable = new ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());

        fromToWhereClause.append("(");
        for(int i = 0; i < fk.getRefList().size(); i++)
        {
            Map.Entry<String,String> kd = fk.getRefList().get(i);
            fromToWhereClause.append("T." + kd.getValue()).append(" = ").append("F." + kd.getKey());

            // The AND goes between pairs but not after the last one; an empty reference list
            // leaves "()".
            if(i != fk.getRefList().size() - 1)
                fromToWhereClause.append(" AND ");
        }
        fromToWhereClause.append(")");



        StringBuffer sql = new StringBuffer();
        String toPks = commaSeparatedPrimaryKeys(toTable.getFullName());
        String toAndString = andSeparatedPrimaryKeys(toTable.getFullName(), "C", "T");
        String fromAndString = andSeparatedPrimaryKeys(fromTable.getFullName(), "F", "AFDriving");

        sql.append("INSERT /*+ append */ INTO " + config.getArchiveDriver())
            .append(" select " + toPks + ", ? from  " + toTable.getFullName() + " T"); //SELECT pks, -1 sequence
        if(isWithNolock()) sql.append(" WITH (NOLOCK)");
            sql.append(" WHERE EXISTS ( select 1 from " + fromTable + " F"); //Checks to make sure the parent row is in the source table
        if(isWithNolock()) sql.append(" WITH (NOLOCK)");

        sql.append(" WHERE EXISTS (select 1 from " +  collectMap.get(fromTable) + " AFDriving WHERE " + fromAndString + ") AND (" + fromToWhereClause +  ")")
            .append(") ")
            .append("AND NOT EXISTS (SELECT 1 FROM " + config.getArchiveDriver() + " C WHERE " + toAndString + ")"); //Checks to make sure the row is not already in the driver table.

        return sql.toString();
    }

    /**
     * Create a btree index on the collect table
     */
    @Override
    public final void createIndex(String collectTable, ExtendedTable sourceTable) throws Exception
    {
        // The collect table's key columns are listed up to this cap of 16 when building the index.
        int MSSQL_INDEX_COLUMNS_LIMIT = 16;
        String indexName = "idx_" + collectTable;
        String sql = "CREATE INDEX " + indexName + " ON " + collectTable + "(" + commaSeparatedPrimaryKeys(sourceTable.getFullName(),MSSQL_INDEX_COLUMNS_LIMIT) + ")";
        // Recording the name in clidxTbl is what lets dropCollectTables call dropCollectIndex for
        // this table later.
        clidxTbl.add(indexName);
        queryRunner.execute(sql);
    }

    @Override
    public void dropIndex(String indexName, String tableName)
    {
        // Only the index name is bracketed; tableName is used exactly as passed.
        String sql = "DROP INDEX [" + indexName + "] ON " + tableName;
        queryRunner.execute(sql);
    }

    /**
     * Collects the distinct parent and child tables named by the foreign keys in first-seen order,
     * and adds the driving table when no key touches it, compared case-insensitively by full name.
     * It then loads the columns of every table in the list through setColumns, so the list it
     * returns has columns filled.
     */
    @Override
    public final ArrayList<ExtendedTable> setKnownTables(ArrayList<TableRelation> retList, ExtendedTable drivingTable)
    {
        boolean drivingTableFound = false;

        LinkedHashSet<ExtendedTable> tableDatabase = new LinkedHashSet<ExtendedTable>();
        for (ForeignKey fk : retList)
        {
            SystemOut.println(fk.getName() + " : " + fk.getFkTableSchema() + " " + fk.getFkTableName() + " -- > "
                    + fk.getPkTableSchema() + " " + fk.getPkTableName());

            ExtendedTable table1 = new ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());
            ExtendedTable table2 = new ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());

            if (table1.getFullName().equalsIgnoreCase(drivingTable.getFullName()) ||
                    table2.getFullName().equalsIgnoreCase(drivingTable.getFullName()))
                drivingTableFound = true;

            tableDatabase.add(table1);
            tableDatabase.add(table2);

            for(Map.Entry<String,String> kd : fk.getRefList())
                SystemOut.println("{" + kd.getKey() + "} = {" + kd.getValue() + "}");
        }
        for(Table tblName : tableDatabase)
            SystemOut.println(tblName.getFullName());

        if(!drivingTableFound)
            tableDatabase.add(drivingTable);

        ArrayList<ExtendedTable> tabList = new ArrayList<ExtendedTable>(tableDatabase);
        setColumns(tabList);

        return tabList;
    }

    /**
     * Marks the rows of the driving table's collect table that are present in the archive driver
     * by setting their sequence column to -1.
     */
    @Override
    public final int archiveDriver(ExtendedTable drivingTable) throws Exception
    {
        String collect  = collectMap.get(drivingTable);
        String aDriver  = config.getArchiveDriver();
        // The keys are compared between the collect table, qualified by its own name, and the
        // archive driver under alias AD, so only rows whose full key is in the driver are marked.
        String pksString = andSeparatedPrimaryKeys(drivingTable.getFullName(), collect, "AD");

        String sql  = "UPDATE " +
                            collect +
                      " SET " +
                            seqColName() + " = -1" +
                      " WHERE EXISTS " +
                            "(SELECT 1 FROM " + aDriver + " AD WHERE " +
                            pksString +
                      ")";

        // Returns how many collect rows were marked -1.
        return queryRunner.update(sql);
    }

    /**
     * Opens a new connection into sessionCon with auto-commit off, so deleteRows can commit batch
     * by batch and rollBack can return to the savepoint. Failures are only printed and leave the
     * previous savepoint in place.
     */
    @Override
    public final void createSavePoint(String saveState)
    {
        try
        {
            sessionCon = dataSource.getConnection();
            sessionCon.setAutoCommit(false);

            //Set the savepoint.
            savepoint = sessionCon.setSavepoint(saveState);
        } catch (Exception e)
        {
            SystemOut.printStackTrace(e, true);
        }
    }

    /**
     * The execution sequence for MSSQL is the sequence column itself.
     */
    @Override
    protected String executionSeqNum()
    {
        return seqColName();
    }

    /**
     * Delete rows from source that are in collectTable with seqNo.
     *
     * A temporary view selects the TOP n pks from the collect table with seqNo; in each batch
     * the matching rows are deleted from the source table and from the collect table,
     * until no collect rows are deleted.
     */
    @Override
    public final int deleteRows(String collectTable, ExtendedTable sourceTable, int seqNo, long rowThrough, ArchivedThroughCallback callback) throws Exception
    {
        int nBatchSizePlus1 = config.getDeleteBatchSize() + 1;
        PreparedStatement ps_delete_source = null;
        PreparedStatement ps_delete_collect = null;
        savepoint = null;

        //PK columns from the source table
        String srcPksComparison = andSeparatedPrimaryKeys(sourceTable.getFullName(), "V", sourceTable.getFullName());

        //PK columns from the collect table
        String collPksComparison = andSeparatedPrimaryKeys(sourceTable.getFullName(), "V", collectTable); // NOTE: uses names from source table
        String srcPks = commaSeparatedPrimaryKeys(sourceTable.getFullName());
        // Each batch takes one row more than the configured delete batch size.
        String top = " TOP(" + nBatchSizePlus1 + ") ";
        String orderBy = " ORDER BY " + srcPks;
        String seqClause = seqColName() + " = " + seqNo;

        String tempView = collectTable + "_v";
        // A view left over from an earlier failed run would make CREATE VIEW fail; dropView
        // ignores the error when no view exists.
        dropView(tempView);
        String viewSql = "CREATE VIEW " + tempView + " AS SELECT" + top + srcPks + " FROM " + collectTable + " WHERE " + seqClause + orderBy;
        SystemOut.println("Create View SQL : " + viewSql);
        // The view is created on sessionCon, the same connection that runs the deletes.
        try (Statement viewStmt = sessionCon.createStatement())
        {
            viewStmt.execute(viewSql);
        }

        // DELETE FROM sourceTable WHERE pks in (SELECT pks FROM Collect_Table WHERE seqNo);
        StringBuffer srcSql = new StringBuffer();
        srcSql.append("DELETE FROM " + sourceTable.getFullName() + " WHERE EXISTS");
        srcSql.append("(SELECT 1 FROM " + tempView + " V WHERE " + srcPksComparison + ")");

        // DELETE FROM Collect_Table WHERE pks in (SELECT pks FROM Collect_Table WHERE seqNo);
        StringBuffer collSql = new StringBuffer();
        collSql.append("DELETE FROM " + collectTable + " WHERE EXISTS");
        collSql.append("(SELECT 1 FROM " + tempView + " V WHERE " + collPksComparison + ")");

        try
        {
            String sql = srcSql.toString();
            SystemOut.println("Delete query (source table) : " + sql);
            ps_delete_source = sessionCon.prepareStatement(sql);

            sql = collSql.toString();
            SystemOut.println("Delete query (collect table) : " + sql);
            ps_delete_collect = sessionCon.prepareStatement(sql);

            boolean hasMore = true;
            long totalRows = 0;
            while (hasMore)
            {

                // Called before each batch, so the parent process is contacted once per batch even
                // when that batch turns out to be empty.
                controller.pollParent();

                // A fresh savepoint per batch means the rollback in the catch block undoes only
                // the uncommitted batch; batches that were already committed stay deleted.
                savepoint = sessionCon.setSavepoint();

                // update the source table; note this does not take effect until after the commit below
                int srcRowsDeleted = ps_delete_source.executeUpdate();

                totalRows += srcRowsDeleted;

                // delete the collect rows
                int collectRowsDeleted = ps_delete_collect.executeUpdate();

                SystemOut.println("srcRowsDeleted=" + srcRowsDeleted + "; collectRowsDeleted=" + collectRowsDeleted);

                // if we deleted no rows, we are done
                if (collectRowsDeleted == 0)
                    hasMore = false;

                // Commit both deletes.
                sessionCon.commit();

                // Note that we pass the source rows count here, not the latest collect row count, since we are "pruning"
                // the source rows.
                controller.pruningToParent(srcRowsDeleted);

            }
            // The view is dropped only on success; after a failure it stays until the next call
            // drops it at the start.
            dropView(tempView);

            controller.pruningDoneToParent(sourceTable.getFullName(), totalRows);

        } catch (Exception e)
        {
            SystemOut.printStackTrace(e, true);
            // The original exception is rethrown after the rollback; if the rollback itself fails,
            // that SQLException is thrown instead.
            if(savepoint != null)
            {
                try
                {
                    sessionCon.rollback(savepoint);
                } catch (SQLException e1)
                {
                    e1.printStackTrace();
                    throw e1;
                }
            }
            throw e;
        } finally
        {
            if(ps_delete_source != null)
            {
                try
                {
                    ps_delete_source.close();
                } catch (SQLException e)
                {
                    SystemOut.printStackTrace(e, true);
                }
            }

            if(ps_delete_collect != null)
            {
                try
                {
                    ps_delete_collect.close();
                } catch (SQLException e)
                {
                    SystemOut.printStackTrace(e, true);
                }
            }
        }
        return 0;
    }

    @Override
    public String getArchiveSelectStatement(String collectTable, ExtendedTable sourceTable, ArchiveNameManagerBase archiveManager,
                                            DBModelInterface srcDB, long startingRow, int batchSize) throws Exception
    {
        DatabaseLink srcLink = databaseLinks.get(config.getSourceDblink().toUpperCase());
        String pksClause = andSeparatedPrimaryKeys(sourceTable.getFullName(), "T", "C");
        String sql = "SELECT * FROM " + sourceTable.getFullName() + " T";
        sql += isWithNolock() ? WITH_NO_LOCK : "";
        sql += " WHERE EXISTS" + "(select 1 from " + collectTable + " C " + "WHERE " + pksClause + ")";
        return sql;
    }

    /**
     * Every collect and archive table on MSSQL lives under the same owner.
     */
    protected String getTempTableOwner()
    {
        return collectOwner;
    }

    /**
     * After storing the map, the primary keys of every mapped source table are looked up once, so
     * later calls read them from the cache. A table with no key, or any other failure, is only
     * logged, and the rest of the map is still processed.
     */
    @Override
    public void setCollectMap(Map<ExtendedTable, String> cMap)
    {
        super.setCollectMap(cMap);

        // force primary key lookup to be done, so that subsequent usage will be from cached
        // primary keys

        for(Map.Entry<ExtendedTable, String> entry : collectMap.entrySet())
        {
            ExtendedTable sourceTable = entry.getKey();
            try
            {
                commaSeparatedPrimaryKeys(sourceTable.getFullName());
            }
            catch (Exception ex)
            {
                if (ex.toString().contains("has no primary keys"))
                    SystemOut.println("Source table " + sourceTable.getFullName() + " has no primary keys");
                else
                    SystemOut.println("Ignoring exception for " + sourceTable.getFullName() + ": " + ex.toString());
            }
        }
    }

    /**
     * Builds the SELECT that reads archived rows from the source database, qualified by dbName.
     * XML columns are cast to nvarchar(max), and character columns get their collation fetched
     * remotely unless no-staging is set. Rows are limited to keys in the dbo collect table. The
     * bulkcopy form brackets the database name, so "a]b" becomes "[a]]b]".
     */
    protected String getRemoteArchiveSelectStatement(String collectTable, ExtendedTable tbl, ArchiveNameManagerBase archiveManager,
            DBModelInterface srcDB, String dbName) throws Exception
    {
        DatabaseLink srcLink = databaseLinks.get(config.getSourceDblink().toUpperCase());
        getUnwrappedConnection(config.getSourceInstance() + config.getDbName());

        // XML columns are cast to nvarchar(max).
        String fromXml = computeColumnsList(tbl, FROM_XML, !isNoStaging());
        String pksClause = andSeparatedPrimaryKeys(tbl.getFullName(), "T", "C");

        String sql = "SELECT " + fromXml + " FROM " + dbName + "." + tbl.getFullName() + " T";

        // For bulkcopy the database name is enclosed in brackets, with closing brackets escaped.
        String mssqlDbName = dbName.replace("]", "]]");
        String sqlBulkcopy = "SELECT " + fromXml + " FROM [" + mssqlDbName + "]." + StringUtils.MSSQLStyleEscapeSquareBracket(tbl.getSchema()) + "." + StringUtils.MSSQLStyleEscapeSquareBracket(tbl.getName()) + " T";
        sql += isWithNolock() ? WITH_NO_LOCK : "";
        sqlBulkcopy += isWithNolock() ? WITH_NO_LOCK : "";

        sql += " WHERE EXISTS" + "(select 1 from " + dbName + "." + getTempTableOwner() + "." + collectTable +  " C " + "WHERE " + pksClause + ")";
        sqlBulkcopy += " WHERE EXISTS" + "(select 1 from [" + mssqlDbName + "]." + getTempTableOwner() + "." + collectTable +  " C " + "WHERE " + pksClause + ")";

        return isBulkcopy() ? sqlBulkcopy : sql;
    }

    /**
     * Finds the source table behind the collect table, passes the archive table name back through
     * the archiveTableName buffer, and copies the rows either by bulk copy or by INSERT over
     * OPENQUERY. It returns the number of rows that path reports.
     */
    @Override
    public final long archiveRows(String collectTable, ArchiveNameManagerBase archiveManager, DBModelInterface srcDB,
            StringBuffer archiveTableName, ArchivedThroughCallback callback) throws Exception
    {
        ExtendedTable tbl = getKeyByValue(collectMap, collectTable);
        String nameFromArchiveManager = archiveManager.getArchiveTableName(tbl);
        archiveTableName.append(nameFromArchiveManager);

        // Select statement uses collect table, provides values for pks
        String archiveSelectStmt = getRemoteArchiveSelectStatement(collectTable, tbl, archiveManager, srcDB, config.getDbName());

        return isBulkcopy() ?
        bulkcopyArchiveTable(collectTable, tbl, nameFromArchiveManager, archiveSelectStmt) :
        createAndPopulateArchiveTable(collectTable, tbl, nameFromArchiveManager, archiveSelectStmt);
    }

    /**
     * Rolls sessionCon back to the last savepoint and then always closes it, so createSavePoint
     * must run again before deleteRows or getDataCount. A missing connection or savepoint surfaces
     * as an exception that is printed, not thrown.
     */
    @Override
    public void rollBack()
    {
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
            if (null != sessionCon)
            {
                try
                {
                    sessionCon.close();
                }
                catch (SQLException e)
                {
                    SystemOut.printStackTrace(e, true);
                }
            }
        }
    }

    protected String computeColumnsList(ExtendedTable tbl, String castTo) throws Exception {
        return computeColumnsList(tbl, castTo, false);
    }

    /**
     * Builds a comma-separated select list over every column of the table. Outside bulkcopy, an
     * XML column doc with castTo nvarchar(max) becomes "CAST(doc AS nvarchar(max)) doc", and a
     * varchar column name becomes "name COLLATE <collation> AS [name]". In bulkcopy, names go
     * through MSSQLStyleQuery and sql_variant columns are cast to NVARCHAR(255).
     */
    protected String computeColumnsList(ExtendedTable tbl, String castTo, boolean isRemoteQuery) throws Exception
    {
        StringBuffer colNameList = new StringBuffer();
        int sz = tbl.getColumns().size();
        int counter = 0;
        boolean hasXml = false;
        for(Column col : tbl.getColumns())
        {

            String colName = col.getColumnName();
            String colType = col.getColumnType();
            // The bulkcopy branch differs only in name quoting and in the sql_variant cast; XML
            // handling is the same in both branches.
            if (isBulkcopy()) {
                if (colType.equalsIgnoreCase("xml"))
                {
                    if (castTo.equalsIgnoreCase(TO_XML))
                        SystemOut.println("Table " + StringUtils.MSSQLStyleQuery(tbl.getFullName()) + " column " + col.toString() + " is xml");
                    hasXml = true;
                    colNameList.append ("CAST(" + StringUtils.MSSQLStyleQuery(colName) + " AS " + castTo + ") " + StringUtils.MSSQLStyleQuery(colName));
                }
                // This branch to convert SQL_VARIANT to nvarchar
                else if (colType.contains("variant")){
                    colNameList.append("CAST(" + StringUtils.MSSQLStyleQuery(colName) + " AS NVARCHAR(255))" + " " + StringUtils.MSSQLStyleQuery(colName));
                }
                else
                    colNameList.append(StringUtils.MSSQLStyleQuery(colName));
            } else if (colType.equalsIgnoreCase("xml"))
            {
                if (castTo.equalsIgnoreCase(TO_XML))
                    SystemOut.println("Table " + tbl.getFullName() + " column " + col.toString() + " is xml");

                hasXml = true;
                colNameList.append ("CAST(" + colName + " AS " + castTo + ") " + colName);
            }
            else
                colNameList.append (colName);


            // Any type containing "char" gets an explicit collation and alias, so values read
            // across servers carry the source column's collation.
            if (colType.contains("char")){
                String collationName = columnCollation(colName, tbl, isRemoteQuery);
                colNameList.append(" COLLATE " + collationName + " AS [" + colName + "]");
            }

            // counter is compared with the column count so the separator goes between entries but
            // not after the last one.
            if(++counter < sz)
                colNameList.append(", ");
        }


        return colNameList.toString();
    }

    /**
     * In bulkcopy mode the name is matched against sys.objects, which covers every object type, so
     * a table of that name also counts. Otherwise the JDBC table lookup in exists is used.
     */
    public boolean viewExists(String viewName) throws Exception
    {
        if(isBulkcopy())
        {

            String queryS = StringUtils.MSSQLStyleOpenQueryAndCompare(viewName);
            viewName = "N'" + queryS + "'";

            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT * FROM sys.objects WHERE name = " + viewName);
                 ResultSet rs = pstmt.executeQuery())
            {
                boolean isExist = rs.next();
                SystemOut.println(viewName + " exist in database: " + isExist + " query: SELECT * FROM sys.objects WHERE name = " + viewName);
                return isExist;
            }
        }
        else
        {
            return exists(viewName);
        }
    }

    /**
     * A two-part "schema.name" is looked up as given; any other form is looked up under dbo with
     * the whole string as the name, so "db.dbo.t" is searched as a table literally named
     * "db.dbo.t". Any failure, including a connection failure, returns false.
     */
    @Override
    public boolean exists(String tableName)
    {
        try (Connection conn = getConnection())
        {
            String names[] = tableName.split("\\.");
            if(names.length == 2)
            {
                return CheckTableExistsInDatabase(conn, names[0], names[1]);
            }
            else
            {
                return CheckTableExistsInDatabase(conn, collectOwner, tableName);
            }

        }
        catch(Exception e)
        {
            SystemOut.println("Ignoring exception during existence check for " + tableName);
            SystemOut.printStackTrace(e, false);
            return false;
        }
    }

    @Override
    public boolean CheckTableExistsInDatabase(Connection con, String tableOwner, String tableName) throws Exception
    {
        DatabaseMetaData meta = con.getMetaData();
        // A null catalog and types search every catalog and table type, views included. The owner
        // and name are patterns, so "_" and "%" act as wildcards.
        try (ResultSet res = meta.getTables(null, tableOwner, tableName, null))
        {
            return res.next();
        }
    }

    /**
     * Create the empty archive table from the source table through the source database link.
     * If the link provider is not registered, the link is recreated with SQLNCLI10 and the creation retried.
     *
     * @param collectTable - collect table to iterate
     * @param sourceTable - full name of the source table
     * @param archiveTableName - table name for this archive table
     * @throws Exception - sql exception, lack of create table permission
     */
    protected void createArchiveTable(String collectTable, ExtendedTable sourceTable,
            String archiveTableName) throws Exception
    {
        if (!exists(archiveTableName))
        {
            DatabaseLink archiveSrcLink = databaseLinks.get(config.getSourceDblink().toLowerCase());
            String linkName = archiveSrcLink.getLinkName();
            String tablePath = archiveSrcLink.getLinkDatabase() + "." + sourceTable.getSchema() + "." + sourceTable.getName();

            if(isBulkcopy())
            {
                // In bulkcopy mode each of the three name parts is escaped separately before being
                // embedded in the OPENQUERY text.
                tablePath = StringUtils.MSSQLStyleEscapeAll(archiveSrcLink.getLinkDatabase()) + "." + StringUtils.MSSQLStyleEscapeAll(sourceTable.getSchema())+ "." + StringUtils.MSSQLStyleEscapeAll(sourceTable.getName());
            }

            // "SELECT INTO ' FROM OPENQUERY (<link_name>, 'SELECT xml_col,..from <dest DB>.<tbl> WHERE 1 = 0')"
            // WHERE 1 = 0 causes no data to be transferred, we just obtain column headers

            for(Column col : sourceTable.getColumns())
                SystemOut.debugln("Table " + sourceTable.getFullName() + " has column " + col.toString());

            // Two lists are needed: fromXml runs remotely inside OPENQUERY and sends XML as
            // nvarchar(max), while toXml runs locally and casts it back to XML, so the archive
            // column is created as XML.
            String fromXml = computeColumnsList(sourceTable, FROM_XML);
            String toXml = computeColumnsList(sourceTable, TO_XML);

            // SELECT <columns> FROM OPENQUERY(<LINKED_SERVER_NAME>, <query>)
            String sql = "SELECT " + toXml + " INTO " + archiveTableName +
                         " FROM OPENQUERY(" + linkName + ", 'SELECT " + fromXml + " FROM " + tablePath + " WHERE 1 = 0')";

            SystemOut.println("Query to create archive table: " + sql);
            try
            {
                queryRunner.execute(sql);
            }
            catch (Exception ex)
            {
                if (ex.toString().contains("has not been registered") && !sqlncli10Flag)
                {
                    SystemOut.println("Retrying on dest with sqlncli10Flag true after catching: "+ ex.toString());
                    sqlncli10Flag = true;

                    try
                    {
                        dropDatabaseLink(linkName);

                    }
                    catch (Exception ex2)
                    {
                        SystemOut.println("Ignoring drop database link exception: " + ex2.toString());
                    }

                    String user = archiveSrcLink.getUser();
                    String password = archiveSrcLink.getPassword();
                    String host = archiveSrcLink.getHost();
                    String port = archiveSrcLink.getPort();
                    String dbName = archiveSrcLink.getLinkDatabase();
                    String schema = archiveSrcLink.getLinkCatalog();

                    createDatabaseLink(linkName, user, password, host, port, dbName, schema);
                    createArchiveTable(collectTable, sourceTable, archiveTableName);
                }
                else
                {
                    throw ex;
                }
            }
            tableList.add(archiveTableName);
        }
    }

    private void printResultSet(ResultSet rs) throws Exception
    {
        while(rs.next())
        {
            for(int i =1; i<=rs.getMetaData().getColumnCount(); i++)
            {
                if (i > 1)
                    SystemOut.println(", ");
                SystemOut.println(rs.getMetaData().getColumnName(i) + ": " + rs.getString(i));
            }
        }
        SystemOut.println(" ");
    }

    /**
     * Replaces any existing archive table, creates it empty over the linked server, and streams
     * the source query's result set into it with SQLServerBulkCopy. It uses the connections
     * registered by openUnwrappedConnections. Unless no-staging is set, it exports the archive
     * table to a file with bcp. It returns the archive table's row count.
     */
    protected int bulkcopyArchiveTable(String collectTable, ExtendedTable sourceTable, String archiveTableName, String srcQuery)
            throws Exception {
        SystemOut.println("Start Archive BulkCopy");
        if (exists(archiveTableName))
            dropTable(archiveTableName);

        // Create the empty archive table
        createArchiveTable(collectTable, sourceTable, archiveTableName);

        // unwrapped connections to the source and destination servers
        Connection srcConn = getUnwrappedConnection(config.getSourceInstance() + config.getDbName());
        // Both connections come from the map that openUnwrappedConnections fills, keyed by
        // instance name plus database name.
        Connection destConn = getUnwrappedConnection(config.getDestInstance() + config.getDestDbName());

        // option is set when performing write to MSSQL destination
        SQLServerBulkCopyOptions option = new SQLServerBulkCopyOptions();

        // keep the source identity values in the destination
        option.setKeepIdentity(true);

        // setting batch size and timeout of the bulk copy
        option.setBatchSize(config.getArchiveBatchSize());
        // The same timeout bounds both the bulk copy and the source query that feeds it.
        option.setBulkCopyTimeout(config.getMSSQLTimeout());

        if(bulkCopy == null)
            bulkCopy = new SQLServerBulkCopy(destConn);

        SystemOut.println("Archive for Source Resultset: " + srcQuery);

        //Use the source ResultSet to bulk copy the data from source table to destination table
        Statement stmt = srcConn.createStatement();

        stmt.setQueryTimeout(config.getMSSQLTimeout());
        ResultSet rs = stmt.executeQuery(srcQuery);
        ResultSetMetaData rsmd = rs.getMetaData();
        String colName = "";

        bulkCopy.setBulkCopyOptions(option);
        bulkCopy.setDestinationTableName(config.getDestSchema()+ "." + archiveTableName);
        // The mappings are cleared because the bulk copy object is shared across tables and would
        // otherwise keep the previous table's columns.
        bulkCopy.clearColumnMappings();

        // Skip columns of unsupported types in the column mappings.
        for (int i = 1; i <= rsmd.getColumnCount(); i++){
            String colTypeName = rsmd.getColumnTypeName(i);
            if (isUnsupportedColumnType(colTypeName) ) {
                SystemOut.println("Skipping column [" + rsmd.getColumnLabel(i) + "] because column type [" + colTypeName + "] is not supported.");
            } else {
                colName = rsmd.getColumnLabel(i);
                bulkCopy.addColumnMapping(i, colName);
            }
        }

        // direct to destination table
        bulkCopy.writeToServer(rs);
        // The statement is closed only after writeToServer has read the whole result set.
        stmt.close();

        String bcpDestDbName = StringUtils.escapeCharBCP(config.getDestDbName());
        String bcpDestSchema = StringUtils.escapeCharBCP(config.getDestSchema());

        // The staged file is produced from the destination copy, named as database.schema.table
        // with the first two escaped for bcp.
        String qS = String.format("SELECT * FROM %s.%s.%s", bcpDestDbName, bcpDestSchema, archiveTableName);
        SystemOut.println("BCP query: " + qS);

        SystemOut.println(String.format("[COMPLETED]:BulkCopy from '[%s].[%s]' to '[%s].[%s].[%s]'", config.getDbName(),
                sourceTable.toString(), config.getDestDbName(), config.getDestSchema(), archiveTableName));

        // Export to dataFolder
        // If there is -noStaging option, staging is not needed.
        if (!isNoStaging())
            stageToFile(qS, sourceTable.getSchema() + "." + sourceTable.getName());

        // the archive table is new, so its rows are the rows copied
        return queryRunner.queryForObject("SELECT COUNT(*) FROM " + archiveTableName, Integer.class);
    }

    /**
     * Opens and registers one connection per side unless that key is already registered. Keys are
     * the instance name concatenated with the database name, so instance "srv1" and database
     * "sales" give "srv1sales". Integrated security uses a connection URL; otherwise the server,
     * database and credentials go in as properties.
     */
    protected void openUnwrappedConnections(Config config) throws Exception
    {

        // Opens unwrapped JDBC connections to the destination and source databases, if not already open.
        if(getUnwrappedConnection(config.getDestInstance() + config.getDestDbName()) != null)
        {
            SystemOut.println("[WARMING] The Connection for " + config.getDestInstance() + " already exists.");
        } else {
            Properties pro = new Properties();
            Connection destConn = null;
            if (config.isDestIntegratedSecurity())
            {
                String connectionString=String.format("jdbc:sqlserver://%s;DatabaseName=%s;integratedSecurity=true", config.getDestInstance(), config.getDestDbName());
                destConn  = DriverManager.getConnection(connectionString);
            }
            else
            {
                pro.put("serverName", config.getDestInstance());
                pro.put("DatabaseName", config.getDestDbName());
                pro.put("userName", config.getDestUser());
                pro.put("password", config.getDestPassword());

                destConn = DriverManager.getConnection("jdbc:sqlserver://;", pro);
            }

            dbUnwrappedConnection.put(config.getDestInstance() + config.getDestDbName(), destConn);
        }
        if(getUnwrappedConnection(config.getSourceInstance() + config.getDbName()) != null)
        {
            SystemOut.println("[WARMING] The Connection for " + config.getSourceInstance() + " already exists.");
        } else {
            Properties pro = new Properties();
            Connection srcConn = null;
            if (config.isIntegratedSecurity())
            {
                String connectionString = String.format("jdbc:sqlserver://%s;DatabaseName=%s;integratedSecurity=true", config.getSourceInstance(), config.getDbName());
                srcConn = DriverManager.getConnection(connectionString);
            }
            else
            {
                pro.put("serverName", config.getSourceInstance());
                pro.put("DatabaseName", config.getDbName());
                pro.put("userName", config.getUserName());
                pro.put("password", config.getPassword());
                srcConn = DriverManager.getConnection("jdbc:sqlserver://;", pro);
            }
            dbUnwrappedConnection.put(config.getSourceInstance() + config.getDbName(), srcConn);
        }
        for(Map.Entry<String, Connection> e : dbUnwrappedConnection.entrySet()){
            SystemOut.println(String.format("(key, value): (%s, %s)", e.getKey(), e.getValue().toString()));
        }
    }

    /**
     * Add Linked Server to sending Server with provided Linked Server name, CommCell id and target Instance.
     * @param endpoint - connection
     * @param config
     * @param targetInstance
     * @throws Exception
     */
    private void addLinkedServer(Config config, String targetInstance, Connection endpoint) throws Exception
    {

        long comcellId = targetInstance.equals(config.getSourceInstance()) ? config.getSourceCommcellId() : config.getDestCommcellId();

        // replace "\\" if existed in server name
        uniLinkServerName = String.format("Cv_%s_%s", targetInstance.replace("\\", "_"), comcellId);

        if (isNoStaging()) {
            uniLinkServerName = uniLinkServerName + "_" + config.getCurrentJobId();
        }
        // The link name is passed as a parameter, so the sys.servers lookup needs no quoting of
        // the generated name.
        PreparedStatement pstmt = endpoint.prepareStatement(
                "SELECT * FROM sys.servers WHERE name = ?");

        pstmt.setString(1, uniLinkServerName);
        ResultSet rs = pstmt.executeQuery();

        boolean isLinkedServerExist = rs.next();
        pstmt.close();
        if (isLinkedServerExist) {
            SystemOut.println(String.format("Instance [%s] already configured as Linked Server.", uniLinkServerName));
            pstmt = endpoint.prepareStatement("{call master.sys.sp_dropserver(?, ?)}");
            pstmt.setString(1, uniLinkServerName);
            pstmt.setString(2, "droplogins");
            pstmt.executeUpdate();
            pstmt.close();

            SystemOut.println("Linked Server droped");
        }

        // call sp_addlinkedserver() function to establish Linked Server
        pstmt = endpoint.prepareStatement("{call master.sys.sp_addlinkedserver(?, ?, ?, ?)}");
        pstmt.setString(1, uniLinkServerName);
        pstmt.setString(2, "SQLSERVER");
        // The provider is fixed as SQLNCLI here, unlike createDatabaseLink, which picks SQLNCLI11
        // or SQLNCLI10.
        pstmt.setString(3, "SQLNCLI");
        // remote server name
        pstmt.setString(4, targetInstance);
        pstmt.executeUpdate();
        pstmt.close();

        // Local Server Login
        String usrName = targetInstance.equals(config.getSourceInstance()) ? config.getUserName() : config.getDestUser();
        String pswd = targetInstance.equals(config.getSourceInstance()) ? config.getPassword() : config.getDestPassword();

        pstmt = endpoint.prepareStatement("{call master.sys.sp_addlinkedsrvlogin (?, ?, ?, ?, ?)}");
        pstmt.setString(1, uniLinkServerName); // LSERVER
        pstmt.setString(2, "false"); // do not use own credentials
        pstmt.setString(3, null); // any local login
        pstmt.setString(4, usrName); // rmtuser
        pstmt.setString(5, pswd); // rmtpassword
        pstmt.executeUpdate();
        pstmt.close();

        // Collation conflict handler, change server option use remote collation to false
        collationConflictHandler(endpoint);

        // Remote Server Login
        String q = String.format("select name AS LinkedServerName from sys.linked_logins as L, sys.servers as S where S.server_id = L.server_id and S.name = N'%s'", uniLinkServerName);
        Statement stmt = endpoint.createStatement();
        rs = stmt.executeQuery(q);

        boolean isUserInResult = rs.next();
        stmt.close();
        if (!isUserInResult) {
            throw new Exception("Current User does not have access to remote SQL Server");
        }

        SystemOut.println("Add [" + targetInstance + "] as Link Server.");
    }

    /**
     * Adds, on the destination server, a link that points at the source instance; the unwrapped
     * connections are opened first if they are missing.
     */
    public void addinDestLinkedServer(Config config) throws Exception
    {
        // initializing unwrapped connection
        openUnwrappedConnections(config);

        Connection destConn = getUnwrappedConnection(config.getDestInstance() + config.getDestDbName());

        addLinkedServer(config, config.getSourceInstance(), destConn);
    }

    /**
     * Adds, on the source server, a link that points at the destination instance; because
     * uniLinkServerName is overwritten, it names this link afterwards.
     */
    public void addinSrcLinkedServer(Config config) throws Exception
    {
        // initializing unwrapped connection
        openUnwrappedConnections(config);

        Connection srcConn = getUnwrappedConnection(config.getSourceInstance() + config.getDbName());
        addLinkedServer(config, config.getDestInstance(), srcConn);
    }

    /**
     * stageToFile runs the bcp command to export the result of the query on the destination
     * server into a file in the data folder
     *
     * @param qS  query string to select from dest table
     * @param tableName  name used for the staged file
     */
    void stageToFile(String qS, String tableName) throws Exception
    {
        mkdir();

        // queryout the table on destination server outputs to stage file
        String bcp = String.format("bcp \"%s\" queryout \"%s\\%s\" -U \"%s\" -P \"%s\" -c -S %s ", qS, config.getDataFolder(), tableName + ".tdata", config.getDestUser(), config.getDestPassword(), config.getDestInstance());
        String _bcp_ = String.format("bcp \"%s\" queryout \"%s\\%s\" -U \"%s\" -P \"%s\" -c -S %s ", qS, config.getDataFolder(), tableName + ".tdata", config.getDestUser(), "***********", config.getDestInstance());

        if (config.isDestIntegratedSecurity())
        {
            _bcp_ += " -T ";
            bcp += " -T ";
        }

        if (config.isMSSQLDelimiterSet())
        {
            bcp += String.format("-r %s -t %s", config.getMSSQLRowDelimiter(), config.getMSSQLFieldDelimiter());
        }

        SystemOut.println("Stage to file BCP query: " + _bcp_);

        // Both output streams are drained on their own threads so that bcp cannot block on a full
        // pipe. The joins make sure all output is printed before the exit code is checked, and a
        // non-zero exit code raises an exception.
        Process p = Runtime.getRuntime().exec(bcp);
        Thread errBcp = new Thread(new bcpRunner(p.getErrorStream(), System.err));
        Thread outBcp = new Thread(new bcpRunner(p.getInputStream(), System.out));
        errBcp.start();
        outBcp.start();
        int ret = p.waitFor();

        // wait for the output readers before continuing
        errBcp.join();
        outBcp.join();
        if (ret != 0)
        {
            throw new Exception("[ERROR]: bcp queryout stage to file terminated with failures.");
        }

        SystemOut.println("[COMPLETED]: bcp export");
    }

    /**
     * check the input of data folder
     */
    private void mkdir() throws Exception
    {
        String dataFolderPath = config.getDataFolder();
        if(!(dataFolderPath == null || dataFolderPath.isEmpty())){
            File dir = new File(dataFolderPath);
            boolean isDir = !dir.exists() ? dir.getName().lastIndexOf(".") == -1 : dir.isDirectory();
            if (!isDir)
            {
                throw new Exception("[ERROR] Values followed by -dataFolder is NOT directory.");
            }

            if (!dir.exists())
            {
                // mkdirs() returns true if the directory was created, along with all necessary parent directories
                if(dir.mkdirs() == false){
                    throw new Exception("[ERROR] Current user does not have access the directory or file:\t." + dataFolderPath);
                }
            }
        }else{
            throw new Exception("[ERROR] For MSSQL case, -dataFolder is mandatory when providing -bulkcopy flag.");
        }

    }

    /**
     * The source query from getRemoteArchiveSelectStatement is embedded in single quotes inside
     * OPENQUERY and runs on the linked server, while the outer select casts XML back locally.
     * Returns the number of rows inserted.
     */
    protected int createAndPopulateArchiveTable(String collectTable, ExtendedTable sourceTable, String archiveTableName,
            String srcQuery) throws Exception
    {
        if(exists(archiveTableName))
            dropTable(archiveTableName);

        // Create the empty archive table
        createArchiveTable(collectTable, sourceTable, archiveTableName);
        DatabaseLink archiveSrcLink = databaseLinks.get(config.getSourceDblink().toLowerCase());
        String linkName = archiveSrcLink.getLinkName();
        String tablePath = archiveSrcLink.getLinkDatabase() + "." + sourceTable.getFullName();

        // INSERT INTO LOCAL DB (local dest table)
        // SELECT xml_col,... < dest column list
        // FROM OPENQUERY (<linkname>,'SELECT xml_col,... < source column list FROM <sourceDatabase>.<sourceTable> WHERE EXISTS (SELECT...')"
        String toXml = computeColumnsList(sourceTable, TO_XML);

        // SELECT <columns> FROM OPENQUERY(<LINKED_SERVER_NAME>, <query>)
        String sql = "INSERT INTO "  + archiveTableName +
                     " SELECT " + toXml +
                     " FROM OPENQUERY(" + linkName + ", '" + srcQuery + "')";

        SystemOut.println("Query to populate archive table: " + sql);
        return queryRunner.update(sql);
    }

    /**
     * The view takes the source table's bare name and unions the archive table reached through the
     * destination link with the source table reached through the source link. It is created only
     * when nothing of that name exists. UNION removes duplicate rows.
     */
    @Override
    public void createView(String collectTable, String archiveTableName)
    {
        ExtendedTable tbl = getKeyByValue(collectMap, collectTable);
        String sql = null;

        // 2) create view "SELECT * FROM <remote_db_link>.<remote_database>.<schema>.<archive_name>"
        // UNION "SELECT * FROM <source_db_link>.<source_db>.<schema>.<src_table_name>"
        DatabaseLink destLink = databaseLinks.get(config.getDestDblink().toLowerCase());
        DatabaseLink srcLink = databaseLinks.get(config.getSourceDblink().toLowerCase());

        // create view "SELECT... destLink.destDatabase.destSchema.archiveName UNION source_table"

        String destPath = destLink.getLinkName() + "." + destLink.getLinkDatabase() + "." + destLink.getLinkCatalog() + "." + archiveTableName;
        String srcPath = srcLink.getLinkName() + "." + srcLink.getLinkDatabase() + "." + tbl.getFullName();
        String viewName = tbl.getName();

        if(!exists(viewName))
        {
            sql = "CREATE VIEW " + viewName + " AS" +
                  " SELECT * FROM " + destPath +
                  " UNION" +
                  " SELECT * FROM " + srcPath;

            SystemOut.println("View query : " + sql);
            queryRunner.execute(sql);
        }
    }

    /**
     * Every failure, including a missing view, is logged and swallowed, so callers can use this to
     * clear a name before creating a view.
     */
    @Override
    public void dropView(String viewName)
    {
        if(isBulkcopy())
        {
            viewName = StringUtils.MSSQLStyleEscapeSquareBracket(viewName);
        }


        try
        {
            SystemOut.println("Dropping " + viewName);
            String sql = "DROP VIEW " + viewName;
            queryRunner.execute(sql);
        }
        catch (Exception ex)
        {
            SystemOut.println ("Ignoring exception: " + ex.toString());
        }
    }

    /**
     * Runs on the destination's unwrapped connection instead of queryRunner; failures are only
     * logged, so the caller is not told when the view was not created.
     */
    public void createDestViewNaive(String sql) throws Exception
    {

        try
        {
            // get a sql Connection
            Connection destConn = getUnwrappedConnection(config.getDestInstance() + config.getDestDbName());
            Statement stmt = destConn.createStatement();

            SystemOut.println("Create Dest View by SqlJDBC Connection:" + sql);
            stmt.executeUpdate(sql);
            stmt.close();
        }
        catch (Exception e)
        {
            SystemOut.println("Create Destination View error with Message: " + e.getMessage());
        }
    }

    /**
     * Replaces the destination view with one over the current archive table, each earlier archived
     * table that still exists, and the source table when source and destination are the same. With
     * current A2 and archived A1 it gives "CREATE VIEW v AS SELECT * FROM dbo.A2 UNION SELECT *
     * FROM dbo.A1". Outside bulkcopy a failed create is retried after a drop, then as UNION ALL.
     */
    @Override
    public void createDestView(String srcTableFullName, String viewName, String archiveTableName,
                               List<ArchiveMapRow> pastArchiveTables) throws Exception
    {
        if(viewExists(viewName))
        {
            SystemOut.println("There exist " + viewName + " in database, drop it first.");
            dropView(viewName);
        }

        StringBuffer sb = new StringBuffer(); // statement with deduplicating UNION
        StringBuffer sb2 = new StringBuffer(); // UNION ALL, in case dedupped UNION causes exception
        StringBuffer bulkcopySb = new StringBuffer(); // uses UNION ALL for bulkcopy-style archive
        String archiveTableFullName = getTempTableOwner() + "." + archiveTableName;

        // "SELECT * FROM dbo.<archiveTableName>"
        sb.append("CREATE VIEW " + viewName + " AS" +
                  " SELECT * FROM " + archiveTableFullName);

        // create view "SELECT * FROM dbo.<curArchiveTableName>"
        sb2.append("CREATE VIEW " + viewName + " AS" +
                   " SELECT * FROM " + archiveTableFullName);


        // bulkcopy-style view lists the columns with XML converted to nvarchar(max)
        ExtendedTable destTable = lookupTable(srcTableFullName);
        // The source table's columns are used as the select list for every archive table in the
        // union, so each must have those same column names.
        String sXML = computeColumnsList(destTable, FROM_XML); // computes the columns as nvarchar(max) for the view.
        bulkcopySb.append ("CREATE VIEW " + StringUtils.MSSQLStyleEscapeSquareBracket(viewName) + " AS" +
                           " SELECT " + sXML +
                           " FROM " + archiveTableFullName);

        if(pastArchiveTables != null)
        {
            for(ArchiveMapRow amr : pastArchiveTables)
            {
                // skip unless archived, and also skip if this is the current archive table,
                // as we took care of that above

                if (!amr.isArchivedStatus() || amr.getArchiveTableName().equals(archiveTableName))
                    continue;

                archiveTableFullName = getTempTableOwner() + "." + amr.getArchiveTableName();
                if (!exists(archiveTableFullName))
                {
                    SystemOut.println("Archive table " + archiveTableFullName + " does not exist and is not included in dest view");
                    continue;
                }

                sb.append(" UNION SELECT * FROM " + archiveTableFullName);
                sb2.append(" UNION ALL SELECT * FROM " + archiveTableFullName);
                bulkcopySb.append(" UNION ALL SELECT " + sXML + " FROM " + archiveTableFullName);
            }
        }
        if (config.srcEqualsDest())
        {
            sb.append(" UNION SELECT * FROM " + srcTableFullName);
            sb2.append(" UNION ALL SELECT * FROM " + srcTableFullName);
            bulkcopySb.append(" UNION ALL SELECT " + sXML + " FROM " + srcTableFullName);
        }
        try
        {
            if(isBulkcopy())
            {
                createDestViewNaive(bulkcopySb.toString());
                // The bulkcopy path returns here; errors inside createDestViewNaive are only
                // logged, so the UNION and UNION ALL fallbacks below do not run for it.
                return;
            }

            queryRunner.execute(sb.toString());
            SystemOut.println("Dest view query : " + sb.toString());
        }
        catch (Exception ex)
        {
            SystemOut.println("Dropping view and retrying after exception: " + ex.toString());
            dropView(viewName);
            try
            {
                queryRunner.execute(sb.toString());
            } catch (Exception ex2)
            {
                SystemOut.println("Retrying with UNION ALL after exception: " + ex2.toString());
                queryRunner.execute(sb2.toString());
            }
        }
    }


    /**
     * Matched as a substring of the exception text to tell collation conflicts apart from other
     * view failures.
     */
    final String COLLATION_CONFLICT = "Cannot resolve collation conflict";

    /**
     * Creates the view on the source's unwrapped connection. Failures other than a collation
     * conflict are logged and the method returns normally. A collation conflict switches the link
     * off remote collation and retries once; an error from that retry propagates. The statement is
     * closed on every path.
     */
    public void createSourceViewNaive(String sql) throws Exception
    {
        // get the source connection
        Connection srcConn = getUnwrappedConnection(config.getSourceInstance() + config.getDbName());
        Statement stmt = srcConn.createStatement();

        SystemOut.println("Create Source View by sqljdbc Connection: " + sql);

        try {
            stmt.executeUpdate(sql);
        } catch (Exception e) {
            if(!e.toString().contains(COLLATION_CONFLICT))
            {
                // View creation failure is not treated as an error
                SystemOut.println("We not are treating view creation as Error, tables still staged to director.");
                return;
            }

            // Handle Collation conflict, then retry once; a conflict that remains is thrown
            collationConflictHandler(srcConn);
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Turns off "use remote collation" on the current link and reads the option back. It throws
     * unless sys.servers returns 0 for it; a missing row leaves the value at -1 and also throws.
     * uniLinkServerName must already be set by addLinkedServer.
     */
    private void collationConflictHandler(Connection conn) throws Exception
    {
        SystemOut.println("Solving Collation Confliction problem:");
        PreparedStatement pstmt = conn.prepareStatement(
                "{call master.sys.sp_serveroption(?, ?, ?)}");

        pstmt.setString(1, uniLinkServerName);
        pstmt.setString(2, "use remote collation");
        pstmt.setString(3, "false");
        pstmt.executeUpdate();
        pstmt.close();

        String q = String.format("SELECT uses_remote_collation " +
                                 " FROM sys.servers " +
                                 " WHERE name = '%s'", uniLinkServerName);
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(q);

        int isUseRemoteCollation = -1;

        if(rs.next()) isUseRemoteCollation = rs.getInt("uses_remote_collation");
        stmt.close();
        if(isUseRemoteCollation != 0)
        {
            SystemOut.println("Change use remote collation fail");
            throw new SQLException();
        }

        SystemOut.println("Collation Confliction solved");
    }

    /**
     * The three-argument form always throws; callers must pass the MSSQL-style source name through
     * the four-argument overload.
     */
    @Override
    public void createSourceView(String sourceTableFullName, String sourceViewName, String destViewName) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Replaces the source-side view with the union of the destination archive view, read through
     * OPENQUERY, and the live source table. Outside bulkcopy it uses UNION and the configured
     * link, with the same provider retry as createArchiveTable and a UNION ALL fallback. In
     * bulkcopy it uses UNION ALL through uniLinkServerName, with the XML-cast column list on both
     * sides.
     */
    public void createSourceView(String sourceTableFullName, String sourceTableFullNameMsSqlStyle, String sourceViewName, String destViewName) throws Exception
    {
        for(Map.Entry<String, DatabaseLink> entry : databaseLinks.entrySet())
        {
            SystemOut.println("Link entry " + entry.getKey() + " name " + entry.getValue().getLinkName() + " DB " +
                    entry.getValue().getLinkDatabase() + " catalog "+ entry.getValue().getLinkCatalog());
        }
        DatabaseLink destLink = databaseLinks.get(config.getDestDblink().toLowerCase()); // link from source to destination
        String destOwner = getTempTableOwner();
        String linkDb = destLink.getLinkDatabase();
        // 1 drop the source view if it exists
        if(viewExists(sourceViewName))
        {
            SystemOut.println("There exist " + sourceViewName + " in database, drop it first.");
            dropView(sourceViewName);
        }

        if(isBulkcopy())
        {
            // Database, owner and view names are fully escaped because they are embedded in the
            // OPENQUERY text and the CREATE VIEW; the source view name needs only bracket
            // escaping.
            linkDb = StringUtils.MSSQLStyleEscapeAll(linkDb);
            destOwner = StringUtils.MSSQLStyleEscapeAll(destOwner);
            destViewName = StringUtils.MSSQLStyleEscapeAll(destViewName);
            sourceViewName = StringUtils.MSSQLStyleEscapeSquareBracket(sourceViewName);
        }

        // 2) create view "SELECT archive_columns_list FROM OPENQUERY(archive_db_link, 'SELECT view_column_list FROM destLink.destOwner.destination_archive_view')"
        // UNION "SELECT * FROM source_schema.source_table"
        String destPath = linkDb + "." + destOwner + "." + destViewName;
        ExtendedTable sourceTable = lookupTable(sourceTableFullName);

        String fromXml = computeColumnsList(sourceTable, FROM_XML);
        String toXml = computeColumnsList(sourceTable, TO_XML);

        String srcSchema = StringUtils.MSSQLStyleEscapeSquareBracket(sourceTable.getSchema());
        String srcTable = StringUtils.MSSQLStyleEscapeSquareBracket(sourceTable.getName());

        String sql = "CREATE VIEW " + destOwner + "." + sourceViewName + " AS" +
                     " SELECT " + toXml +
                     " FROM OPENQUERY(" + destLink.getLinkName() + ", 'SELECT " + fromXml + " FROM " + destPath + "') UNION" +
                     " SELECT * FROM " + sourceTableFullNameMsSqlStyle;

        String sql2 = "CREATE VIEW " + destOwner + "." + sourceViewName + " AS" +
                     " SELECT " + toXml +
                     " FROM OPENQUERY(" + destLink.getLinkName() + ", 'SELECT " + fromXml + " FROM " + destPath + "') UNION ALL" +
                     " SELECT * FROM " + sourceTableFullNameMsSqlStyle;

        String sqlBulkcopy = "CREATE VIEW " + destOwner + "." + sourceViewName + " AS" +
                          " SELECT " + toXml +
                          " FROM OPENQUERY(\"" + uniLinkServerName + "\", 'SELECT " + fromXml + " FROM " + destPath + "') UNION ALL" +
                          " SELECT " + toXml +
                          " FROM " + srcSchema + "." + srcTable;
        SystemOut.println("Source view query : " + sqlBulkcopy);

        try
        {
            if(isBulkcopy())
            {
                createSourceViewNaive(sqlBulkcopy);
                return;
            }
            else
                queryRunner.execute(sql);
        }
        catch (Exception ex)
        {
            if (ex.toString().contains("has not been registered") && !sqlncli10Flag)
            {
                SystemOut.println("Retrying on source with sqlncli10Flag true after catching: "+ ex.toString());
                sqlncli10Flag = true;

                String linkName = destLink.getLinkName();

                try
                {
                    dropDatabaseLink(linkName);

                }
                catch (Exception ex2)
                {
                    SystemOut.println("Ignoring drop database link exception: " + ex2.toString());
                }

                String user = destLink.getUser();
                String password = destLink.getPassword();
                String host = destLink.getHost();
                String port = destLink.getPort();
                String dbName = destLink.getLinkDatabase();
                String schema = destLink.getLinkCatalog();

                createDatabaseLink(linkName, user, password, host, port, dbName, schema);
                createSourceView(sourceTableFullName, sourceTableFullNameMsSqlStyle, sourceViewName, destViewName);
            }
            else
            {
                SystemOut.println("Dropping view and retrying after exception: " + ex.toString());
                dropView(sourceViewName);

                try
                {
                    queryRunner.execute(sql);
                }
                catch (Exception ex2)
                {
                    SystemOut.println("Retrying with UNION ALL after catching exception: " + ex2.toString());
                    queryRunner.execute(sql2);
                }
            }
        }
    }

    /**
     * Each view is named after its source table's bare name and dropped from schemaName. Only
     * names that exists finds are dropped, and each is then removed from tableList.
     */
    @Override
    public void dropViews()
    {
        // 1) drop existing collect views
        for(Map.Entry<ExtendedTable, String> entry : collectMap.entrySet())
        {
            String viewName = entry.getKey().getName();
            if(exists(viewName))
            {
                SystemOut.println("Dropping " + viewName);
                String sql = "DROP VIEW " + schemaName + "." + viewName;
                queryRunner.execute(sql);
                tableList.remove(viewName);
            }
        }
    }

    @Override
    public int truncateTable(String tableName)
    {
        String query = "TRUNCATE TABLE " + tableName;
        return queryRunner.update(query);
    }

    /**
     * With "droplogins", sp_dropserver also removes the login mappings of the link, so it can be
     * dropped even after logins were added.
     */
    @Override
    public void dropDatabaseLink(String linkName)
    {
        queryRunner.update("{call sp_dropServer(?, ?)}", linkName, "droplogins");
        dblinks.remove(linkName);
    }

    /**
     * Once set it stays set for this instance: createDatabaseLink then uses SQLNCLI10 directly,
     * and the "not registered" retries in createArchiveTable and createSourceView are skipped.
     */
    protected boolean sqlncli10Flag = false;

    /**
     * Calls sp_addlinkedserver with the server name, product "SQLSERVER", the given provider, and
     * the host as the data source.
     */
    protected void sp_addlinkedServer(String dllName, String linkName, String host)
    {
        SystemOut.println("sp_addlinkedServer dll " + dllName + " linkName " + linkName + " host " + host);

        queryRunner.update("{call sp_addlinkedserver(?, ?, ?, ?)}",
                linkName,       // linkName
                "SQLSERVER",    // sqlsrv
                dllName,  // provider
                host            // host
        );
    }

    /**
     * A port is appended to the host after a comma, so host h and port p give "h,p". SQLNCLI11 is
     * tried first and SQLNCLI10 is used if that fails or was already requested. Logins are mapped
     * with either integrated security or the given user. The server options enable data access and
     * RPC for the link, and its details are stored with setLinkDetails.
     */
    @Override
    public void createDatabaseLink(String linkName, String username, String password, String host,
            String port, String databaseName, String schemaName)
    {
        SystemOut.println("create database link named " + linkName + " host " + host + " port " + port + " DB " + databaseName + " userName " + username + " schemaName " + schemaName);
        String hostString = (port == null) ? host : host+","+port;

        // Use SQLNCLI11 unless SQLNCLI10 was requested; fall back to SQLNCLI10 if SQLNCLI11 fails

        if (sqlncli10Flag)
            sp_addlinkedServer("SQLNCLI10", linkName, hostString);
        else
        {
            try
            {
                sp_addlinkedServer("SQLNCLI11", linkName, hostString);
            }
            catch (Exception ex)
            {
                SystemOut.println("Retrying with SQLNCLI10 as SQLNCLI11 may be missing");
                sqlncli10Flag = true;
                sp_addlinkedServer("SQLNCLI10", linkName, hostString);
            }
        }
       if (integratedSecurity) {
          SystemOut.println("Using windows integrated security for dblink");
        }


        // A null local login maps every local login to the remote credentials; the second argument
        // decides whether logins connect as themselves under integrated security.
        queryRunner.update("{call sp_addlinkedsrvlogin (?, ?, ?, ?, ?)}",
                linkName,
                integratedSecurity ? "True" : "False",
                null,
                username,
                password
                );

        // execute the serverOption queries
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "collation compatible", "false");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "collation compatible", "false");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "data access", "true");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "dist", "false");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "pub", "false");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "rpc", "true");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "rpc out", "true");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "sub", "false");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "connect timeout", "0");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "collation name", null);
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "lazy schema validation", "false");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "query timeout", "0");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "use remote collation", "true");
        queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "remote proc transaction promotion", "true");

        setLinkDetails(linkName, databaseName, schemaName, port, username, password, host);
        SystemOut.println("Create database link completed");
    }

    @Override
    public void storeDBLinks()
    {
        // Row server_id 0 in sys.servers is the local server, so only linked servers are listed.
        String sql = "SELECT srv.name FROM sys.servers srv WHERE srv.server_id != 0";
        queryRunner.query(sql, new ResultSetExtractor<ArrayList<String>>()
        {
            @Override
            public ArrayList<String> extractData(ResultSet rs) throws SQLException, DataAccessException
            {
                // The names are added to dblinks as a side effect; the extractor's return value is
                // not used.
                while(rs.next())
                    dblinks.add(rs.getString(1));
                return null;
            }
        });
    }

    //Returns the number of rows in the table mapped to the given collect table
    @Override
    public int getDataCount(String collectTblName)
    {
        // Runs on sessionCon, so createSavePoint must have opened it; the table counted is the
        // source table mapped to the collect table in collectMap.
        JdbcTemplate template = new JdbcTemplate(new SingleConnectionDataSource(sessionCon, false));
        return template.queryForObject("select count(1) from " + getKeyByValue(collectMap, collectTblName), Integer.class);
    }


    /**
     * Picks the columns used as a key when a table has none: every column whose type is supported
     * and whose size is below 1000000000. For columns of sizes 10, 50 and 1000000000, the first
     * two are kept. The result is cached on the table, and an empty result is computed again on
     * the next call because only a non-empty subset is reused.
     */
    @Override
    public ArrayList<Column> replacePrimaryKeys(ExtendedTable table) throws Exception
    {
        ArrayList<Column> columnsSubset = table.getColumnsSubset();

        // reuse an existing columnsSubset
        if(columnsSubset != null && columnsSubset.size() != 0)
        {
            return columnsSubset;
        }
        else
        {
            // Use the columns of supported types whose size is below 1000000000 as key columns.
            columnsSubset = new ArrayList<Column>();
            for (Column col : table.getColumns())
            {
                if(isUnsupportedColumnType(col.getColumnType()))
                {
                    SystemOut.println("Skipping column [" + col.getColumnName() + "] because " +
                            "column type [" + col.getColumnType() + "] is not supported as primary key.");
                    continue;
                }

                int size = col.getColumnSize();

                if ( size < 1000000000 )
                {
                    columnsSubset.add(col);
                }
            }
            table.setColumnsSubset(columnsSubset);
            return columnsSubset;
        }
    }

    /**
     * Static, so every instance and every collect, map and archive table name uses the same owner.
     */
    private static String collectOwner = "dbo"; // on MSSQL, collect tables are created under dbo in the source database.
    /**
     * Static default name of the collect-id sequence; the constructor replaces it under
     * no-staging, and insertCollectMapRow and dropSequence use whatever value it holds at the time
     * of the call.
     */
    private static String CollectIDSequenceGen = collectOwner + "." + "CvCollectMapSequence";

    private boolean isNoStaging()
    {
        return config.isNoStaging();
    }

    /**
     * The part before the first dot of the product version is read as an integer and must be at
     * least 11. A version string that is not numeric there throws NumberFormatException, and one
     * that was never read (initialize not run) fails when split.
     */
    private boolean isSequenceSupported()
    {
        // check the version number to ensure support for sequence
        String instanceVersion = databaseProductVersion.split("\\.")[0];
        if (Integer.parseInt(instanceVersion) < 11)
        {
            // SEQUENCES NOT supported for < SQL 2012
            return false;
        }
        return true;
    }

    /**
     * The owner argument is not used; the table always goes under dbo. Where sequences exist,
     * CollectTableID comes from the sequence and the column is plain NOT NULL; otherwise it is an
     * IDENTITY column, and insertCollectMapRow reads the id back after inserting.
     */
    @Override
    public void createCollectMapTable(String collectMapTblOwner, String collectMapTblName)
            throws Exception
    {
        String cr_table_sql = "CREATE TABLE " + collectOwner + "."; // create collect table in table owner dbo
        // CREATE SEQUENCE <SequenceName>
        String cr_seq_sql = "CREATE SEQUENCE ";

        cr_seq_sql = cr_seq_sql + CollectIDSequenceGen; // if no_staging is enabled, CollectIDSequenceGen is dbo.CvCollectTLRestoreMapSequence.
        cr_seq_sql = cr_seq_sql + " as bigint" +
                " increment by 1" +
                " start with 1" +
                " no maxvalue";

        boolean useSequence = isSequenceSupported();

        if (useSequence)
        {
            SystemOut.println(cr_seq_sql);
            queryRunner.execute(cr_seq_sql);
        }
        else
        {
            // not supported for < SQL 2012
            SystemOut.println(String.format("SQL Server version [%s] does not support SEQUENCEs.", databaseProductVersion));
        }

        // CREATE TABLE dbo.<collectMapTblName>...
        cr_table_sql = cr_table_sql + collectMapTblName +
                "( CollectTableID bigint" + (useSequence ? " NOT NULL" : " NOT NULL IDENTITY") + " PRIMARY KEY, CvJobId bigint," +
                "CvCommcellId bigint," +
                "subclientId bigint," +
                "SourceTableFullName varchar(100)," +
                "CollectTableName varchar(100)," +
                "CollectTableStatus varchar(100)" +
                " ) ";

        SystemOut.println(cr_table_sql);

        queryRunner.execute(cr_table_sql);
        tableList.add(collectMapTblName);
    }

    /**
     * Adds a map row and returns the collect table name, which is COLLECTTBL followed by the id,
     * so id 42 gives COLLECTTBL + "42". The owner part of the map name is ignored, and a name
     * without a dot throws an array index exception. Without sequences the row is inserted as
     * "NoName", the newest id is read back, and the name is then updated. Each statement must
     * touch exactly one row.
     */
    @Override
    public String insertCollectMapRow(String mapTableFullName, String sourceTableName)
            throws Exception
    {
        long currentJobId = config.getCurrentJobId();
        long commcellId = getCommCellId();
        int subClientId = config.getSubClientId();
        String names[] = mapTableFullName.split("\\.");
        String mapTableOwnerToIgnore = names[0];
        String mapTableName = names[1];
        //Get the NEXT VAL using the sequence.
        long collectID = -1;
        boolean useSequence = isSequenceSupported();


        if (useSequence)
        {
            collectID = queryRunner.queryForLong("SELECT NEXT VALUE FOR " + CollectIDSequenceGen);
        }

        //Create Collect table.
        String status = "CREATED";
        String fullCollectName = collectOwner + "." + mapTableName; // collect map will be in dbo.
        String collectTableName = "NoName";
        int row = -1;

        if (useSequence)
        {
            SystemOut.cvDebug("GraphConstants.COLLECTTBL: %s", GraphConstants.COLLECTTBL);

            collectTableName = GraphConstants.COLLECTTBL + collectID;
            String insSql = "INSERT INTO " + fullCollectName + " (CollectTableID,cvJobId,cvCommcellId,subclientId,sourceTableFullName,collectTableName,collectTableStatus) ";
            insSql += " VALUES(?,?,?,?,?,?,?)";
            row = queryRunner.update(insSql, collectID, currentJobId, commcellId, subClientId, sourceTableName, collectTableName, status);
        }
        else
        {
            // auto collectID get generated with IDENTITY
            // cvJobId,cvCommcellId,subclientId,sourceTableFullName,collectTableStatus
            String insSql = "INSERT INTO " + fullCollectName + " (cvJobId,cvCommcellId,subclientId,sourceTableFullName,collectTableName,collectTableStatus) ";
            insSql += " VALUES(?,?,?,?,?,?)";
            row = queryRunner.update(insSql, currentJobId, commcellId, subClientId, sourceTableName, "NoName", status);


            // retrieve fresh collectID
            collectID = queryRunner.queryForLong("SELECT TOP(1) CollectTableID FROM " + fullCollectName + " ORDER BY CollectTableID DESC");

            // Update the collect table name in the map row
            collectTableName = GraphConstants.COLLECTTBL + collectID;
            String query = "update " + fullCollectName + " set collectTableName='" + collectTableName + "' where CollectTableID=" + collectID;
            SystemOut.println("Collect map update query: " + query);

            int row2 = queryRunner.update(query);
            if (row2 != 1)
                throw new Exception("Query " + query + " returned " + row2 + " rows, expected 1");
        }

        if (row != 1)
            throw new Exception("insertCollectMapRow: inserted " + row + " rows for " + sourceTableName + " with id " + collectID);

        SystemOut.println("insertCollectMapRow: inserted row for " + sourceTableName + " with id " + collectID);
        // The id, collect name and source table are recorded so that a restarted job can find the
        // same collect table.
        addToRestartMap(collectID, collectTableName, sourceTableName); // add to restart map
        return collectTableName;
    }

    /**
     * Creates each mapped collect table that does not exist yet, and then the archive driver
     * table, which has the driving table's keys and no index. Tables that already exist, as after
     * a restart, are kept with their rows.
     */
    @Override
    public void createCollectTables() throws SQLException, Exception
    {

        // 1] Create collect tables
        for (Map.Entry<ExtendedTable, String> entry : collectMap.entrySet())
        {
            String collectTblName = entry.getValue(); // collect20 etc
            if (CheckTableExistsInDatabase(getConnection(), collectOwner, collectTblName)) // collect20 exists?
                continue; // may occur for a restarted backup
            createCollectTable(collectTblName, entry.getKey(), controller.isCreateIndexImmediately());

        }

        if (CheckTableExistsInDatabase(getConnection(), collectOwner, config.getArchiveDriver()))
            return; // driver exists, do not re-create.
        createCollectTable(config.getArchiveDriver(), controller.getDrivingTableInGraph(), false);

    }

    /**
     * Drops the collect tables that exist. When cleanupTempTablesOnly is set, names starting with
     * the COLLECTTBL prefix are kept. The archive driver is dropped last. An index is dropped
     * first only when this instance created it, as recorded in clidxTbl; otherwise the table is
     * dropped directly.
     */
    @Override
    public void dropCollectTables(boolean deleteFromMap, boolean cleanupTempTablesOnly) throws Exception
    {
        for (Map.Entry<ExtendedTable, String> entry : collectMap.entrySet())
        {
            String collectTblName = entry.getValue();
            if (cleanupTempTablesOnly && collectTblName.startsWith(GraphConstants.COLLECTTBL))
                continue; // when cleaning temp tables only, leave regular collect tables alone

            if (!CheckTableExistsInDatabase(getConnection(), collectOwner, collectTblName)) // collect20 exists?
                continue; // may occur for a restarted backup

            SystemOut.println("Dropping " + collectTblName);
            if(clidxTbl.contains("idx_" + collectTblName))
            {
                dropCollectIndex(collectTblName);
            }
            dropTable(collectTblName);
            if (deleteFromMap)
                deleteCollectTableFromMap(collectTblName);
        }
        // At the end drop the driver tbl
        String collectTblName = config.getArchiveDriver(); // Driver*
        if (exists(collectTblName))
        {
            SystemOut.println("Dropping " + collectTblName);
            if(clidxTbl.contains("idx_" + collectTblName))
            {
                SystemOut.println("Dropping index");
                dropCollectIndex(collectTblName);
            }
            dropTable(collectTblName);
        }
    }

    @Override
    protected String schemaVersionType()
    {
        // Type used by the base class for the schema version column, which matches the
        // SchemaVersion int column of the archive map table.
        return "int";
    }

    /**
     * The owner argument is not used; the map table always goes under dbo and is then added to
     * tableList.
     */
    @Override
    public void createArchiveMapTable(String archiveMapTblOwner, String archiveMapTblName)
            throws Exception
    {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        sb.append(collectOwner + "."); // create archive map table in table owner dbo
        sb.append(archiveMapTblName
                 + " ( "
                 + "ArchiveTableId bigint,"
                 + "CvJobId bigint,"
                 + "CvCommcellId bigint,"
                 + "subclientId bigint,"
                 + "numRowsArchived bigint,"
                 + "SourceTableFullName varchar(100),"
                 + "ArchiveTableName varchar(100),"
                 + "ArchiveTableStatus varchar(100),"
                 + "SourceViewName varchar(100),"
                 + "DestViewName varchar(100),"
                 + "CompletionTime bigint,"
                 + "SchemaVersion int"
                 + " )");

        String sql = sb.toString();
        SystemOut.println(sql);
        queryRunner.execute(sql);
        tableList.add(archiveMapTblName);
    }

    /**
     * The owner argument is not used; the table always goes under dbo with one GUID column and one
     * id column.
     */
    @Override
    public void createCommCellMapTable(String commcellMapTblOwner, String commcellMapTblName)
            throws Exception
    {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        sb.append(collectOwner + "."); // create commcell map table in table owner dbo
        sb.append(commcellMapTblName
                + " ( "
                + "CvCommcellGuid varchar(100),"
                + "CvCommcellId bigint"
                + " )");

        String sql = sb.toString();
        SystemOut.println(sql);
        queryRunner.execute(sql);
        tableList.add(commcellMapTblName);
    }

    /**
     * Only the "sys" schema is excluded, matched by the exact string.
     */
    private List<String> System_Schemas_To_Exclude = Arrays.asList("sys") ;

    @Override
    public List<String> getSystemSchemasToExclude() throws Exception
    {
        return System_Schemas_To_Exclude;
    }

    /**
     * Both arguments are ignored, because every temporary table is created under dbo.
     */
    @Override
    public String getTempTableOwner(String schema, String name)
    {
        // all collect tables on MSSQL are created under the "dbo" schema at the source.
        return collectOwner;
    }

    /**
     * Merge all archive tables to destination for one specific source table.
     * @param mergedTableName the destination table name
     * @param archiveTableName
     * @param sourceTableFullName
     * @throws Exception when merge failed
     */
    @Override
    public void mergeIntoSingleDestTable(String mergedTableName, String archiveTableName, String sourceTableFullName) throws Exception
    {
        StringBuffer sb = new StringBuffer();

        if (!CheckTableExistsInDatabase(getConnection(), collectOwner, mergedTableName))
            sb.append("SELECT * INTO " + mergedTableName + " FROM " + archiveTableName);
        else
        {
            String joinCriteria = andSeparatedPrimaryKeys(sourceTableFullName, "A", mergedTableName);
            sb.append("INSERT /*+ append */ INTO " + mergedTableName + " SELECT * FROM " + archiveTableName);
            sb.append (" A WHERE NOT EXISTS (SELECT 1 FROM " + mergedTableName + " WHERE ");
            sb.append (joinCriteria+")");
        }

        SystemOut.println("Dest Merged Table create query: " + sb.toString() + "; connect user:" + config.getDestUser() + "; source: " + sourceTableFullName);
        queryRunner.execute(sb.toString());
    }

    @Override
    public String transformName(String name)
    {
        // Names are lowercased to match the lowercased names stored by initialize and
        // setLinkDetails.
        return name.toLowerCase();
    }


    // drop table on source DB or Dest DB
    public void dropTable(String instFlag, String tableName) throws Exception
    {
        String instance = "";
        String dbName = "";

        if (instFlag.compareToIgnoreCase("Dest")  == 0 )
        {
            instance = config.getDestInstance();
            dbName = config.getDestDbName();
        }
        else
        {
            instance = config.getSourceInstance();
            dbName = config.getDbName();
        }
        SystemOut.println(String.format("drop table [%s] on instance: [%s]", dbName + "."  + tableName, instance));
        Connection conn = getUnwrappedConnection(instance + dbName);
        PreparedStatement pstmt = conn.prepareStatement(
                "drop table [" + dbName + "]." +  tableName);
        pstmt.executeUpdate();
    }

    // drop the collect map sequence.
    public void dropSequence() throws Exception
    {
        Connection conn = getUnwrappedConnection(config.getSourceInstance() + config.getDbName());
        PreparedStatement pstmt = conn.prepareStatement(
                "drop sequence " + CollectIDSequenceGen);
        try
        {
            pstmt.executeUpdate();
        }
        catch (Exception ex)
        {
            if (!ex.toString().contains("Unknown object type"))
                throw ex;
            SystemOut.cvDebug("This version of SQL Server does not support SEQUENCEs.");

        }
    }

    // Drops the linked server if it exists.
    public void dropLinkedServer(Connection endpoint) throws Exception {
        PreparedStatement pstmt = endpoint.prepareStatement(
                "SELECT * FROM sys.servers WHERE name = ?");

        pstmt.setString(1, uniLinkServerName);
        ResultSet rs = pstmt.executeQuery();

        boolean isLinkedServerExist = rs.next();
        if (isLinkedServerExist) {
            pstmt = endpoint.prepareStatement("{call master.sys.sp_dropserver(?, ?)}");
            pstmt.setString(1, uniLinkServerName);
            pstmt.setString(2, "droplogins");
            pstmt.executeUpdate();
            SystemOut.println("Linked Server" +  uniLinkServerName + " droped");
        }
    }

    // rename the existing table to a rollback name, then rename the archive table to the source table name.
    // drop the rollback table at the end
    public void renameArchiveTable(String archiveName, String srcTableName) throws Exception
    {
        // sys.sp_rename is called in the destination database.

        String srcTableNameRollback =  srcTableName + "_rollback";

        Connection conn = getUnwrappedConnection(config.getDestInstance() + config.getDestDbName());
        PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM sys.objects WHERE name = ?");
        pstmt.setString(1, srcTableName);

        ResultSet rs = pstmt.executeQuery();
        boolean isExist = rs.next();

        if(isExist)
        {

            SystemOut.println(String.format("Found table [%s] already exist, rename as [%s]", srcTableName, srcTableNameRollback));
            pstmt = conn.prepareStatement("{call [" + config.getDestDbName() + "].sys.sp_rename(?, ?)}");
            pstmt.setString(1, srcTableName);
            pstmt.setString(2, srcTableNameRollback);
            pstmt.execute();
        }
        // rename the Restore table as source table name
        try
        {
            SystemOut.println(String.format("Rename [%s] to [%s]", archiveName, srcTableName));
            pstmt = conn.prepareStatement("{call [" + config.getDestDbName() + "].sys.sp_rename(?, ?)}");
            pstmt.setString(1, archiveName);
            pstmt.setString(2, srcTableName);
            pstmt.execute();
        }
        catch (Exception e)
        {
             // if fail, rename the renamed as originally name back
            if(isExist)
            {
                SystemOut.println(String.format("rollback rename [%s] to [%s]", srcTableNameRollback, srcTableName));
                pstmt = conn.prepareStatement("{call [" + config.getDestDbName() + "].sys.sp_rename(?, ?)}");
                pstmt.setString(1, srcTableNameRollback);
                pstmt.setString(2, srcTableName);
                pstmt.execute();
            }
            throw e;
        }

        // At the end, drop the table renamed prior to rename
        if (isExist)
        {
            SystemOut.println(String.format("drop table [%s]", srcTableNameRollback));
            pstmt = conn.prepareStatement(
                    "drop table [" + srcTableNameRollback + "]");
            pstmt.execute();
        }

    }

    /**
     * Brackets each dot-separated part. "dbo.t" gives "[dbo].[t]", "t" gives "[t]", and a name
     * that both starts with "[" and ends with "]" is returned unchanged.
     */
    protected String safeName(String name)
    {
        if(name.startsWith("[") && name.endsWith("]"))
        {
            return name;
        }
        if(!name.contains("."))
        {
            return "[" + name + "]";
        }
        String[] tblStr = name.split("\\.");
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < tblStr.length; i++)
        {
            if(i > 0)
                sb.append(".");
            sb.append("[" + tblStr[i] + "]");
        }
        return sb.toString();
    }

    /**
     * Adds an int identity column and a primary key on it to a table that has no key, and returns
     * the script that removes both. The column name is the first of CV_PK_Col_1, CV_PK_Col_2 and
     * so on that the table does not already have, so a table with CV_PK_Col_1 gets CV_PK_Col_2.
     * The constraint is named from the schema and short name.
     */
    @Override
    public String addPrimaryKey(org.apache.ddlutils.model.Table table) throws Exception
    {
         String colName = null;
         for (int i = 1; i <= 1000; i ++)
         {
             colName = "CV_PK_Col_" + i;
             if (table.findColumn(colName) == null)
                 break;
         }
         if (colName == null)
             throw new Exception ("Unable to name PK column for table " + table.getLongName());

         String pkConstraintName = "PK_CV_" + table.getSchema() + "_" + table.getShortName();
         String tableLongName =table.getLongName();

         String sql = "ALTER TABLE " + tableLongName + " ADD [" + colName + "] int identity(1,1) not null";
         SystemOut.println("Running: " + sql);
         queryRunner.execute(sql);

         sql = "ALTER TABLE " + tableLongName + " ADD CONSTRAINT [" + pkConstraintName + "] PRIMARY KEY( [" + colName + "] )";
         SystemOut.println("Running: " + sql);
         queryRunner.execute(sql);

         // The returned script drops the constraint before the column, because a column cannot be
         // dropped while a constraint depends on it.
         sql = "ALTER TABLE " + tableLongName + " DROP CONSTRAINT [" + pkConstraintName + "];\n";
         sql += "ALTER TABLE " + tableLongName + " DROP COLUMN [" + colName + "];";
         return sql;
    }

    @Override
    public boolean dataMaskingDropsConstraints() throws Exception {
        // Reports that this platform drops constraints during data masking.
        return true;
    }

    /**
     * Disabling uses "DISABLE". Enabling uses "WITH CHECK CHECK", which re-enables the constraint
     * and checks the existing rows, so the enable fails if any child row has no parent.
     */
    @Override
    public void alterFKConstraint(TableRelation relation, boolean enableFlag) throws Exception
    {
        SystemOut.println("AlterFKConstraint " + relation + " to " + (enableFlag ? "enable" : "disable"));
        String tableName = relation.getFkFullTableName();
        String action = enableFlag ? "WITH CHECK CHECK" : "DISABLE";
        String constraintName = relation.getName();
        String sql = "ALTER TABLE " + safeName(tableName) + " " + action + " CONSTRAINT [" +  constraintName + "]" ;
        SystemOut.println("Running SQL for FK: " + sql);
        queryRunner.execute(sql);
        SystemOut.println("Alter table has completed");
    }

    @Override
    public String alterPKConstraint(String fullName, String pkName, boolean enableFlag) throws Exception
    {
         // Always throws, whatever the arguments.
         throw new Exception ("Not supported");
    }

    /**
     * Drops the primary key and returns the DDL that recreates it. A null name is looked up in
     * INFORMATION_SCHEMA, with the first part of the long name as schema and the second as table.
     * sys.indexes decides whether to recreate it CLUSTERED: columns id and region give "ALTER
     * TABLE [dbo].[t] ADD CONSTRAINT [PK_t] PRIMARY KEY CLUSTERED ([id], [region])". If no index
     * row is found, nothing is dropped and an exception is thrown.
     */
    @Override
    public String dropPKConstraint(org.apache.ddlutils.model.Table table, String pkName) throws Exception
    {
        String fullName = table.getLongName();
        SystemOut.println("dropPK table " + fullName + " named " + pkName);
        String sql = null;
        String names[] = Table.splitLongName(fullName);
        SqlRowSet rows = null;
        if (pkName == null)
        {
            sql = "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = '"+ names[0] +
                    "' AND TABLE_NAME = '"+ names[1] + "' AND CONSTRAINT_TYPE = 'PRIMARY KEY'";

            SystemOut.println("Running SQL to determine PK name: " + sql);
            try {
                rows = queryRunner.queryForRowSet(sql);
            }
            catch (Throwable t)
            {
                SystemOut.println ("Exception finding PK name: " + t);
                throw t;
            }
            if (!rows.first())
                throw new Exception ("Could not find PK name for " + fullName);
            pkName = rows.getString(1);
            SystemOut.println("PK name: " + pkName);

        }
        boolean isClustered = true;
        sql = "SELECT type_desc FROM sys.indexes WHERE object_id = OBJECT_ID('" + fullName +"') AND is_primary_key = 1";
        SystemOut.println("Running SQL to determine PK type: " + sql);
        try {
            rows = queryRunner.queryForRowSet(sql);
        }
        catch (Throwable t)
        {
            SystemOut.println ("Exception finding PK type: " + t);
            throw t;
        }
        if (rows.first())
        {
            String s = rows.getString(1);
            SystemOut.println("PK type: " + s);
            isClustered = s.equalsIgnoreCase("clustered");

            sql = "ALTER TABLE " + safeName(fullName) + " DROP CONSTRAINT [" + pkName + "]";
            SystemOut.println("Running SQL to drop PK: " + sql);
            queryRunner.execute(sql);
            SystemOut.println("Alter table has completed");

            StringBuffer sb = new StringBuffer();
            org.apache.ddlutils.model.Column [] pkColumns = table.getPrimaryKeyColumns();
            for (int i = 0; i < pkColumns.length; i ++)
            {
                org.apache.ddlutils.model.Column col = pkColumns[i];
                if (i > 0)
                    sb.append(", ");
                sb.append("[" + col.getName() + "]");
            }
            sql = "ALTER TABLE " + safeName(fullName) + " ADD CONSTRAINT [" +
                   pkName + "] PRIMARY KEY "+ (isClustered ? "CLUSTERED " : "") + "(" + sb  + ")" ;
            SystemOut.println("SQL to recreate PK: " + sql);
            return sql;
        }
        throw new Exception ("Could not find PK type for " + fullName);
    }

    /**
     * Drops the foreign key and returns the DDL that restores it, checked against existing rows.
     * Each reference pair maps a child column (key) to a parent column (value), so the pair
     * dept_id to id gives "FOREIGN KEY ([dept_id]) REFERENCES [dbo].[dept] ([id])".
     */
    @Override
    public String dropFKConstraint(TableRelation tableRelation) throws Exception
    {
        SystemOut.println("dropFKConstraint " + tableRelation);
        String tableName = tableRelation.getFkFullTableName();
        String constraintName = tableRelation.getName();
        String sql = "ALTER TABLE " + safeName(tableName) + " DROP CONSTRAINT [" + constraintName + "]";
        SystemOut.println("Running SQL to drop FK: " + sql);
        queryRunner.execute(sql);
        SystemOut.println("Alter table has completed");

        StringBuffer sbChild = new StringBuffer();
        StringBuffer sbParent = new StringBuffer();
        for (int i = 0; i < tableRelation.getRefList().size(); i++) {
            Map.Entry<String, String> kd = tableRelation.getRefList().get(i);
            String childColumn = kd.getKey();
            String parentColumn = kd.getValue();
            if (i > 0)
            {
                sbParent.append(", ");
                sbChild.append(", ");
            }
            sbParent.append("[" + parentColumn + "]");
            sbChild.append("[" + childColumn + "]");
        }
        sql = "ALTER TABLE " + safeName(tableName) + " WITH CHECK ADD CONSTRAINT [" + constraintName + "] FOREIGN KEY (" +
                sbChild + ") REFERENCES " + safeName(tableRelation.getPkFullTableName()) +  " (" + sbParent + ")";
        SystemOut.println("SQL to recreate FK: " + sql);
        return sql;
    }

    /**
     * Builds, without running it, the CREATE INDEX for an existing index, using the type text that
     * sys.indexes reports. A unique clustered index on a and b gives "CREATE UNIQUE CLUSTERED
     * INDEX [ix] ON [dbo].[t]([a], [b])". An index not found in sys.indexes raises an exception.
     */
    @Override
    public String computeCreateIndex(org.apache.ddlutils.model.Table table, Index index) throws Exception
    {
        String sql = "SELECT type_desc FROM sys.indexes WHERE object_id = OBJECT_ID('" +  table.getLongName() +
            "') AND name = '" + index.getName() + "'";

        SqlRowSet rows = null;
        SystemOut.println("Running SQL to determine index type: " + sql);
        try {
            rows = queryRunner.queryForRowSet(sql);
        }
        catch (Throwable t)
        {
            SystemOut.println ("Exception finding index type: " + t);
            throw t;
        }
        if (rows.first())
        {
            String indexType = rows.getString(1);
            SystemOut.println("Index type: " + indexType);

            StringBuffer sb = new StringBuffer();
            String uniquePrefix = index.isUnique() ? "UNIQUE " : "";
            sb.append("CREATE " + uniquePrefix + indexType + " INDEX [" + index.getName() + "] ON " + safeName(table.getLongName()) + "(");
            for (int i = 0; i < index.getColumnCount(); i ++)
            {
                IndexColumn col = index.getColumn(i);
                if (i > 0)
                    sb.append(", ");
                sb.append("[" + col.getName() + "]");
            }
            sb.append(")");
            String ddl = sb.toString();
            SystemOut.println("DDL for Index: " + ddl);
            return ddl;
        }
        throw new Exception ("Could not find index type for " + table.getLongName() + " index " + index.getName());
    }

    @Override
    public void alterAllTriggers(String fullName, boolean enableFlag) throws Exception
    {
        String action = enableFlag ? "ENABLE" : "DISABLE";
        // "ENABLE" or "DISABLE TRIGGER ALL ON" applies to every trigger of the table at once.
        String sql = action + " TRIGGER ALL ON " + safeName(fullName);
        SystemOut.println("Running SQL: " +  sql);
        queryRunner.execute(sql);
    }

    /**
     * MSSQL only: Unsupported column types which need to be skipped during Bulkcopy.
     */
    private static final Set<String> unsupportedColumnTypeSet = new HashSet<String>() {{
        add("timestamp");
      }};


    /**
     * Check if a column type is one of the unsupported column types.
     * @return true if it is unsupported, false otherwise
     */
    private boolean isUnsupportedColumnType(String columnTypeName)
    {
        return unsupportedColumnTypeSet.contains(columnTypeName);
    }
}
