/*
 * Declares the database operations that the graph traversal and archiving code calls on one
 * database. These cover connection and metadata access, reading foreign keys into TableRelation
 * edges, and creating and dropping collect, map, index, view and link objects. They also generate
 * pusher SQL for each relation direction, move and delete rows, and keep collect-map and
 * archive-map rows. Several methods take a second DBModelInterface (archiveRows,
 * getArchiveSelectStatement, postArchive), so one instance can act on a source while being handed
 * a destination. Six of the seven graphtraversal callback interfaces receive an instance as their
 * last argument; GraphRecursionCallback is the one that does not.
 */
package dao;

import archive.ArchiveMapRow;
import archive.ArchiveNameManagerBase;
import archive.ArchivedThroughCallback;
import archive.CollectMapRow;
import archive.WrappedDataSource;

import databasemodel.Column;

import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;
import graphtraversal.TableRelation;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;
import org.springframework.jdbc.core.JdbcTemplate;

import utilities.Timer;

public interface DBModelInterface {
    public void initialize(String db, GraphProcessor graphoper);
    public void storeTableList();
    public DataSource getDataSource();
    public String getDatabaseProduct();
    public String getDatabaseName();
    public String getSchemaName();
    /**
     * readAllForeignKeys returns the same ArrayList<TableRelation> type that setKnownTables
     * accepts together with a starting table, so a schema's foreign keys can be passed straight on
     * to yield the list of ExtendedTable vertices.
     */
    public ArrayList<TableRelation> readAllForeignKeys(String schema) throws Exception;
    public ArrayList<ExtendedTable> setKnownTables(ArrayList<TableRelation> relations, ExtendedTable srcTbl);
    public void createCollectTables() throws SQLException, Exception;
    public JdbcTemplate getQueryRunner();
    public void createIndex(final String idxName, final ExtendedTable et) throws Exception;
    public void createCollectTable(final String collectionTableName, final ExtendedTable extendedTable, boolean generateIds) throws Exception;
    public void createCollectMapTable(final String collectionSchema, final String tableNameCollectMap) throws Exception;
    public void upgradeArchiveMapTable(final String collectionSchema, final String tableNameArchiveMap) throws Exception;
    public void createArchiveMapTable(final String collectionSchema, final String tableNameArchiveMap) throws Exception;
    public void createCommCellMapTable(final String collectionSchema, final String tableNameArchiveMap) throws Exception;
    public void dropCollectTables(boolean createNewTables, boolean commitAfterwards) throws Exception;
    public void dropTable(String tbName) throws Exception;
    public void dropCollectIndex(String idxName);
    public void dropIndex(String idxName, String tbName);
    public String computeCreateIndex(Table etbl, Index i) throws Exception;
    public boolean dataMaskingDropsConstraints() throws Exception;
    public ArrayList<Integer> getCollectRowCounts(String collectionSchema);
    public int runDriverQuery(ExtendedTable table, String sql) throws Exception;
    /**
     * Unlike runDriverQuery, executeStatement and exists declare no checked exception, so callers
     * only learn of failures through the returned value or an unchecked exception.
     */
    public int executeStatement(String sql, int errorsAllowed);
    public boolean exists(String sql);
    public boolean CheckTableExistsInDatabase(Connection cn, String tableSchema, String tableName) throws Exception;
    public List<String> getClidxTbl();
    //map full name (schema + table) to the collect tablename
    public Map<ExtendedTable, String> getCollectMap();
    public Map<String, Boolean> gettempCollectMap();
    /**
     * Takes a map of the shape getCollectMap returns. EdgeLabeller reads that map with a freshly
     * built ExtendedTable(drivingSchema, fkTableName), so keys match through hashCode and equals,
     * not identity. A missing entry comes back null and is appended as the text "null" in the
     * tooltip.
     */
    public void setCollectMap(Map<ExtendedTable, String> cmm);
    //Generate  sql text for pushers, one for parent to child, and one for child  to parent relation
    public String getPusherParentToChild(TableRelation relation) throws Exception;
    /**
     * Takes the same TableRelation edge type held in the traversal graph and produces text for the
     * reverse direction of getPusherParentToChild on that relation.
     */
    public String getPusherChildToParent(TableRelation relation) throws Exception;
    public String getArchivePusher(TableRelation rel) throws Exception;
    public int archiveDriver(ExtendedTable origTableName) throws Exception;
    /**
     * Receives pusher SQL, the table, a batch size, an upper id bound and an
     * ArchivedThroughCallback. getArchiveSelectStatement takes a matching id bound and batch size.
     */
    public int deleteRows(String pushSql, ExtendedTable table, int defaultBatchSize, long maxArchivedId, ArchivedThroughCallback callback) throws Exception;
    /**
     * etlSessionId is a StringBuffer, which is mutable, so an implementation can write a session
     * id into it for the caller. The result is a long, while deleteRows returns an int.
     */
    public long archiveRows(String pushSql, ArchiveNameManagerBase archiveNameManager, DBModelInterface destDb, StringBuffer etlSessionId, ArchivedThroughCallback callback) throws Exception;
    /**
     * createSavePoint takes a savepoint name but rollBack takes none, and neither they nor commit
     * declare checked exceptions.
     */
    public void createSavePoint(String savePointName);
    public void rollBack();
    public String getCollectTable(ExtendedTable et);
    public void commit();
    public void dropViews();
    public void createView(final String viewName, final String viewSQL);
    public void dropView(String viewname);
    /**
     * seqRows has the element type returned by the lookupArchiveMapRows methods, so rows read from
     * the archive map can feed a destination view directly.
     */
    public void createDestView(final String viewName, final String destTableName, final String destinationSchema, final List<ArchiveMapRow> seqRows) throws Exception;
    public void createSourceView(String viewName, String collectTblName, String archiveNameManagerSchema) throws Exception;
    public void setTimer(Timer timer);
    public int pushInitialRows(String pushSQL, ExtendedTable table, int batchSize);
    public int truncateTable(String tableName);
    public void dropDatabaseLink(String linkName);
    public void createDatabaseLink(String string, String host, String port,
            String dbName, String user, String password, String schema);
    public void storeDBLinks();
    public boolean linkEstablished(String linkName);
    public int getDataCount(String arg0);
    public void setDataSource(WrappedDataSource ds);
    public void setDatabase(String name);
    public String getDatabase();
    /**
     * Takes the same parameter list as createDatabaseLink. linkEstablished answers by the same
     * kind of link name that dropDatabaseLink takes.
     */
    public void createDestinationDatabaseLink(String strDstLnkNm, String host, String port, String dbName, String user, String password, String schema);
    /**
     * The table is passed here as a String, while the archive name manager table is an
     * ExtendedTable. dMaxArcvID and rowsDefaultBatchSize parallel the id bound and batch size that
     * deleteRows takes.
     */
    public String getArchiveSelectStatement(String et, ExtendedTable archiveNameManagerTable, ArchiveNameManagerBase archiveNameManagerBase, DBModelInterface destDb,
            long dMaxArcvID, int rowsDefaultBatchSize) throws Exception;
    /**
     * Goes from a collect table name back to its ExtendedTable, the reverse of getCollectTable,
     * which maps an ExtendedTable to a name.
     */
    public ExtendedTable mapCollectToSourceTable(String collectTableName);
    public Connection getConnection() throws SQLException;
    public double getAverageRowSize(String rSchema, String etName) throws Exception;
    public String getCollectTableNameFor(String collectSchema) throws Exception;
    public String insertCollectMapRow(String string, String et) throws Exception;
    public void deleteCollectTableFromMap(String encodeText) throws Exception;
    public void insertArchiveMapRow(String collectMapSchema, String mapRowKey, int mapRowSeqNo, String archiveTableName, long nRecords, 
            String archiveStatus, String archiveSessionId, String equals) throws Exception;

    public void cleanupArchiveMapRows(String collectMapSchema) throws Exception;
    /**
     * This overload narrows cleanup by a long cutoffTime, the same type that
     * lookupArchiveMapRowsByTime takes.
     */
    public void cleanupArchiveMapRows(String collectMapSchema, long cutoffTime) throws Exception;
    public List<ArchiveMapRow> lookupArchiveMapRows(String collectMapSchema, String tableName, long startTime, int maxRows) throws Exception;
    public List<ArchiveMapRow> lookupArchiveMapRowsByTime(String collectMapSchema, long cutoffTime) throws Exception;
    public List<ArchiveMapRow> lookupArchiveMapRowsByStatus(String collectMapSchema, String status) throws Exception;
    public int lookupCurrentSchemaVersion() throws Exception;
    /**
     * lookupCommCellId yields a long id for a commCell and lookupCommCellGuid goes from name and
     * int id to a guid. insertCommCellId stores a guid with a long id. setCommCellId and
     * getCommCellId hold the id on the instance, and only the getter declares Exception.
     */
    public long lookupCommCellId(String collectMapSchema, String archiveDatabaseId, String commCell) throws Exception;
    public String lookupCommCellGuid(String collectMapSchema, String commCell, int id) throws Exception;
    public void insertCommCellId(String collectMapSchema, String guid, long commCellId) throws Exception;
    public void setCommCellId(long commCellId);
    public long getCommCellId() throws Exception;
    public void readCollectMapForArchiveJob(long archiveJobId, boolean forArchive) throws Exception;
    public List<CollectMapRow> readCollectInfoForCurrentJob(String collectMapSchema) throws Exception;
    public int modifyCollectRow(String collectMapSchema, CollectMapRow cmRow) throws Exception;
    /**
     * Both modify methods take a whole row object and return an int, whereas the insert methods
     * take the fields one by one.
     */
    public int modifyArchiveRow(String collectMapSchema, ArchiveMapRow amRow) throws Exception;
    public String getTempTableOwner(String mapSchema, String tempTable);
    public String getTempTableFullName(String string);
    public void shrinkTable(String string);
    public void preArchive() throws Exception;
    public void cleanupArchive(long archivingMaxId) throws Exception;
    public void mergeIntoSingleDestTable(String destTableName, String destinationSchema, String destinationTableSchema) throws Exception;
    public void cleanupDestination() throws Exception;
    //concatenate the primary keys of a table into comma separated values
    public String commaSeparatedPrimaryKeys(String table) throws Exception;
    public String commaSeparatedPrimaryKeys(String srcTableName, int i) throws Exception;
    public String seqColName();
    public String andSeparatedPrimaryKeys(String leftja, String rightja, String parentNameString) throws Exception;
    public void setColumns(ArrayList<ExtendedTable> tbl) throws Exception;
    /**
     * Returns a list of the databasemodel Column type that ExtendedTable.populateFromMetaData
     * builds from JDBC metadata.
     */
    public ArrayList<Column> replacePrimaryKeys(ExtendedTable etbl) throws Exception;
    public void upgradeCollectTablesIfNeeded() throws Exception;
    /**
     * Receives the graph processor plus both a source and a destination DBModelInterface, so it
     * can reach both databases besides the instance it is called on.
     */
    public void postArchive(GraphProcessor graphOper, DBModelInterface sourceUtil, DBModelInterface destUtil, ArchiveNameManagerBase archiveNameManagerBase, boolean renameTables) throws Exception;
    public List<String> getSystemSchemasToExclude() throws Exception;
    public void setIntegratedSecurity(boolean useIntegratedSecurity);
    public void postPruning() throws Exception;
    public String transformName(String name);
    public long computeMaxID(final String table);
    public void alterFKConstraint(TableRelation relation, boolean enable) throws Exception;
    /**
     * Unlike alterFKConstraint and alterAllTriggers, which return nothing, the primary and foreign
     * key alter, drop and add methods return a String.
     */
    public String alterPKConstraint(String schema, String table, boolean enable) throws Exception;
    public String dropPKConstraint(Table etbl, String pkName) throws Exception;
    public String dropFKConstraint(TableRelation rltn) throws Exception;
    public String addPrimaryKey(Table tbl) throws Exception;
    public void alterAllTriggers(String schemaName, boolean enable) throws Exception;
}
