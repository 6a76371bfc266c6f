package impl;

import archive.ArchiveMapRow;
import archive.ArchiveNameManagerBase;
import archive.CollectMapRow;
import archive.Config;
import archive.Controller;
import archive.WrappedDataSource;

import dao.DBModelInterface;

import databasemodel.Column;
import databasemodel.DatabaseLink;

import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;
import graphtraversal.TableRelation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;
import org.springframework.jdbc.core.JdbcTemplate;

import utilities.CaseInsensitiveList;
import utilities.SystemOut;
import utilities.Timer;

/**
 * What the database models share: the data source and its connections, the tables of the graph
 * with their collect tables and primary keys, the SQL pieces built from the keys, and the state of
 * the delete session. Operations that only one database provides are left to the subclasses;
 * the ones no subclass provides say "Not implemented", as PostgreSQLDBImpl does.
 */
public abstract class DBImplBase implements DBModelInterface {
    protected final Controller controller;
    protected final Config config;
    protected DataSource dataSource;
    protected JdbcTemplate queryRunner;
    protected String schemaName;
    protected String databaseName;
    protected String databaseProductName;
    protected GraphProcessor graphOper;
    protected Timer timer = new Timer();
    protected Map<ExtendedTable, String> collectMap = new HashMap<ExtendedTable, String>();
    protected CaseInsensitiveList tableList = new CaseInsensitiveList();
    protected List<String> allStmts = new ArrayList<String>();
    protected List<String> clidxTbl = new ArrayList<String>();
    protected List<String> dblinks = new CaseInsensitiveList();
    protected Map<String, DatabaseLink> databaseLinks = new HashMap<String, DatabaseLink>();
    protected Map<String, Connection> dbUnwrappedConnection = new HashMap<String, Connection>();
    protected boolean integratedSecurity = false;
    protected Connection sessionCon;
    protected Savepoint savepoint;
    private String database;
    private long commCellId = -1;
    private final Map<String, List<Column>> primaryKeys = new HashMap<String, List<Column>>();
    private final Map<String, String> restartMap = new LinkedHashMap<String, String>();

    DBImplBase(Controller controller) {
        this.controller = controller;
        this.config = controller.getConfig();
    }

    // ----- data source and connections

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void setDataSource(WrappedDataSource ds) {
        this.dataSource = ds.getDataSource();
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    /** A new connection, switched to the database set by setDatabase if there is one. */
    @Override
    public Connection getConnection() throws SQLException {
        Connection conn = dataSource.getConnection();
        if (database != null)
            conn.setCatalog(database);
        return conn;
    }

    @Override
    public void setDatabase(String name) {
        this.database = name;
    }

    @Override
    public String getDatabase() {
        return database;
    }

    Connection getUnwrappedConnection(String instanceAndDatabase) {
        return dbUnwrappedConnection.get(instanceAndDatabase);
    }

    @Override
    public JdbcTemplate getQueryRunner() {
        return queryRunner;
    }

    @Override
    public String getDatabaseProduct() {
        return databaseProductName;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String getSchemaName() {
        return schemaName;
    }

    @Override
    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    @Override
    public void setIntegratedSecurity(boolean useIntegratedSecurity) {
        this.integratedSecurity = useIntegratedSecurity;
    }

    /** Commits the delete session opened by createSavePoint. */
    @Override
    public void commit() {
        try {
            if (sessionCon != null)
                sessionCon.commit();
        } catch (SQLException e) {
            SystemOut.printStackTrace(e, true);
        }
    }

    boolean isBulkcopy() {
        return config.isBulkcopy();
    }

    boolean isWithNolock() {
        return config.isWithNolock();
    }

    // ----- tables, columns and primary keys

    /** Reads the columns and primary key columns of each table from the database metadata. */
    @Override
    public void setColumns(ArrayList<ExtendedTable> tables) {
        try (Connection conn = dataSource.getConnection()) {
            DatabaseMetaData md = conn.getMetaData();
            for (ExtendedTable table : tables)
                table.populateFromMetaData(md);
        } catch (SQLException e) {
            SystemOut.printStackTrace(e, true);
        }
    }

    @Override
    public boolean exists(String tableName) {
        String[] names = tableName.split("\\.");
        try (Connection conn = getConnection()) {
            return names.length == 2 ? CheckTableExistsInDatabase(conn, names[0], names[1])
                    : CheckTableExistsInDatabase(conn, schemaName, tableName);
        } catch (Exception e) {
            SystemOut.println("Ignoring exception during existence check for " + tableName + ": " + e);
            return false;
        }
    }

    /** The graph table with this full name; an unknown name throws. */
    ExtendedTable lookupTable(String tableFullName) throws Exception {
        for (ExtendedTable table : collectMap.keySet())
            if (table.getFullName().equalsIgnoreCase(tableFullName))
                return table;
        throw new Exception("Table " + tableFullName + " is not in the graph");
    }

    boolean isDeleteRows(String schema, String table) throws Exception {
        return lookupTable(schema + "." + table).isDeleteRows();
    }

    /** The key columns of a graph table, from the controller; looked up once per table. */
    private List<Column> primaryKeys(String tableFullName) throws Exception {
        String key = tableFullName.toLowerCase();
        List<Column> pks = primaryKeys.get(key);
        if (pks == null) {
            pks = new ArrayList<Column>(controller.lookupPrimaryKeys(tableFullName));
            if (pks.isEmpty())
                throw new Exception("Table " + tableFullName + " has no primary keys");
            primaryKeys.put(key, pks);
        }
        return pks;
    }

    @Override
    public String commaSeparatedPrimaryKeys(String table) throws Exception {
        return commaSeparatedPrimaryKeys(table, Integer.MAX_VALUE);
    }

    /** The first maxColumns key columns, e.g. "id, line". */
    @Override
    public String commaSeparatedPrimaryKeys(String table, int maxColumns) throws Exception {
        StringBuilder sb = new StringBuilder();
        List<Column> pks = primaryKeys(table);
        for (int i = 0; i < pks.size() && i < maxColumns; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(pks.get(i).getColumnName());
        }
        return sb.toString();
    }

    /** Joins the key columns of two aliases, e.g. "C.id = T.id AND C.line = T.line". */
    @Override
    public String andSeparatedPrimaryKeys(String table, String left, String right) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Column pk : primaryKeys(table)) {
            if (sb.length() > 0)
                sb.append(" AND ");
            sb.append(left).append(".").append(pk.getColumnName()).append(" = ").append(right).append(".").append(pk.getColumnName());
        }
        return sb.toString();
    }

    /** Join of child T to parent F: "T.fk_column = F.pk_column" for each column pair. */
    void computeWhereClauseParentToChild(StringBuffer sb, TableRelation relation) {
        appendJoin(sb, relation, true);
    }

    /** Join of parent T to child F: "T.pk_column = F.fk_column" for each column pair. */
    void computeWhereClauseChildToParent(StringBuffer sb, TableRelation relation) {
        appendJoin(sb, relation, false);
    }

    private static void appendJoin(StringBuffer sb, TableRelation relation, boolean toChild) {
        List<Map.Entry<String, String>> refs = relation.getRefList();
        for (int i = 0; i < refs.size(); i++) {
            if (i > 0)
                sb.append(" AND ");
            Map.Entry<String, String> ref = refs.get(i);
            sb.append("T.").append(toChild ? ref.getKey() : ref.getValue()).append(" = F.").append(toChild ? ref.getValue() : ref.getKey());
        }
    }

    /** Column of a collect table that holds the sequence number of the push that added the row. */
    @Override
    public String seqColName() {
        return "CvSeqNo";
    }

    /** Identity column of a collect table that is archived to Parquet. */
    String idColName() {
        return "CvRowId";
    }

    /** Column that orders the pruning of the collected rows. */
    protected String executionSeqNum() {
        return seqColName();
    }

    /** Type of the schema version column of the map tables. */
    protected String schemaVersionType() {
        return "integer";
    }

    // ----- collect map

    @Override
    public Map<ExtendedTable, String> getCollectMap() {
        return collectMap;
    }

    /** Sets the collect table of each graph table; the controller then knows the graph's tables. */
    @Override
    public void setCollectMap(Map<ExtendedTable, String> cmm) {
        this.collectMap = cmm;
        controller.setTables(cmm.keySet());
    }

    @Override
    public String getCollectTable(ExtendedTable et) {
        return collectMap.get(et);
    }

    @Override
    public ExtendedTable mapCollectToSourceTable(String collectTableName) {
        return getKeyByValue(collectMap, collectTableName);
    }

    ExtendedTable getKeyByValue(Map<ExtendedTable, String> map, String value) {
        for (Map.Entry<ExtendedTable, String> entry : map.entrySet())
            if (entry.getValue().equalsIgnoreCase(value))
                return entry.getKey();
        return null;
    }

    @Override
    public List<String> getClidxTbl() {
        return clidxTbl;
    }

    @Override
    public void dropCollectIndex(String collectTable) {
        String indexName = "idx_" + collectTable;
        dropIndex(indexName, collectTable);
        clidxTbl.remove(indexName);
    }

    /** Records which source table a numbered collect table belongs to, for a restarted job. */
    void addToRestartMap(long collectID, String collectTableName, String sourceTableName) {
        SystemOut.println("Restart map: collect " + collectID + " " + collectTableName + " for " + sourceTableName);
        restartMap.put(collectTableName, sourceTableName);
    }

    @Override
    public String getTempTableOwner(String mapSchema, String tempTable) {
        return schemaName;
    }

    @Override
    public String getTempTableFullName(String tempTable) {
        return getTempTableOwner(schemaName, tempTable) + "." + tempTable;
    }

    @Override
    public String transformName(String name) {
        return name;
    }

    // ----- links and commcell

    @Override
    public boolean linkEstablished(String linkName) {
        return dblinks.contains(linkName);
    }

    @Override
    public void setCommCellId(long commCellId) {
        this.commCellId = commCellId;
    }

    @Override
    public long getCommCellId() {
        return commCellId;
    }

    // ----- not implemented for every database

    private void notImplemented(String what) {
        SystemOut.println(databaseProductName + " " + what + " Not implemented");
    }

    @Override
    public int executeStatement(String sql, int errorsAllowed) {
        notImplemented("executeStatement");
        return 0;
    }

    @Override
    public Map<String, Boolean> gettempCollectMap() {
        notImplemented("gettempCollectMap");
        return null;
    }

    @Override
    public int pushInitialRows(String pushSQL, ExtendedTable table, int batchSize) {
        notImplemented("pushInitialRows");
        return 0;
    }

    @Override
    public void createDestinationDatabaseLink(String strDstLnkNm, String host, String port, String dbName, String user, String password, String schema) {
        notImplemented("createDestinationDatabaseLink");
    }

    @Override
    public void shrinkTable(String table) {
        notImplemented("shrinkTable");
    }

    @Override
    public long computeMaxID(String table) {
        notImplemented("computeMaxID");
        return 0;
    }

    @Override
    public void upgradeArchiveMapTable(String collectionSchema, String tableNameArchiveMap) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public double getAverageRowSize(String rSchema, String etName) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public String getCollectTableNameFor(String collectSchema) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void deleteCollectTableFromMap(String collectTable) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void insertArchiveMapRow(String collectMapSchema, String mapRowKey, int mapRowSeqNo, String archiveTableName, long nRecords,
            String archiveStatus, String archiveSessionId, String equals) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void cleanupArchiveMapRows(String collectMapSchema) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void cleanupArchiveMapRows(String collectMapSchema, long cutoffTime) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public List<ArchiveMapRow> lookupArchiveMapRows(String collectMapSchema, String tableName, long startTime, int maxRows) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public List<ArchiveMapRow> lookupArchiveMapRowsByTime(String collectMapSchema, long cutoffTime) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public List<ArchiveMapRow> lookupArchiveMapRowsByStatus(String collectMapSchema, String status) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public int lookupCurrentSchemaVersion() throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public long lookupCommCellId(String collectMapSchema, String archiveDatabaseId, String commCell) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public String lookupCommCellGuid(String collectMapSchema, String commCell, int id) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void insertCommCellId(String collectMapSchema, String guid, long commCellId) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void readCollectMapForArchiveJob(long archiveJobId, boolean forArchive) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public List<CollectMapRow> readCollectInfoForCurrentJob(String collectMapSchema) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public int modifyCollectRow(String collectMapSchema, CollectMapRow cmRow) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public int modifyArchiveRow(String collectMapSchema, ArchiveMapRow amRow) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void preArchive() throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void cleanupArchive(long archivingMaxId) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void cleanupDestination() throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void upgradeCollectTablesIfNeeded() throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void postArchive(GraphProcessor graphOper, DBModelInterface sourceUtil, DBModelInterface destUtil,
            ArchiveNameManagerBase archiveNameManagerBase, boolean renameTables) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void postPruning() throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void createCollectTables() throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void dropCollectTables(boolean createNewTables, boolean commitAfterwards) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public String computeCreateIndex(Table etbl, Index i) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public boolean dataMaskingDropsConstraints() throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public ArrayList<Column> replacePrimaryKeys(ExtendedTable etbl) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public List<String> getSystemSchemasToExclude() throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void alterFKConstraint(TableRelation relation, boolean enable) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public String alterPKConstraint(String schema, String table, boolean enable) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public String dropPKConstraint(Table etbl, String pkName) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public String dropFKConstraint(TableRelation rltn) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public String addPrimaryKey(Table tbl) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public void alterAllTriggers(String schemaName, boolean enable) throws Exception {
        throw new Exception("Not implemented");
    }
}
