/*
 * Moves rows between JDBC and Avro records destined for or read from Parquet, leaving the actual
 * record I/O to subclasses through write(GenericRecord), readOneRowForSchema and close. Backup
 * runs through write(Connection, ResultSet, int), which builds one record per result row from
 * avroSchema using each field's ColumnBackupSetter and hands it to the abstract write. Restore is
 * a call sequence: startRestore resets counters and stores settings, restoreRecord is called per
 * record (the first one creates the table and prepares the insert), and endRestore flushes the
 * last batch. Both directions share avroSchema, the interrupted flag and the controller, which is
 * polled between batches so that a parent can stop the work.
 */
package telnerex.parquet;

import archive.Controller;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.Footer;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.hadoop.util.HiddenFileFilter;

import utilities.SystemOut;

/**
 * Base class for both reading and writing an AvroParquet file.
 */
public abstract class AvroParquetFileBase {
    //Below is the avro schema either set from calling function or read from file
    protected AvroSchema avroSchema = null;

    /**
     * Get the avro schema for this object.
     * If the avro schema was set by the caller it will be returned.
     * If not, the first available row will be read, from where the avro schema will be obtained.
     * @return AvroSchema
     * @throws Exception
     */
    public AvroSchema getAvroSchema() throws Exception {
        // Lazily loads the schema: readOneRowForSchema is expected to fill avroSchema, as
        // readFileBase does for the first non-null record; if it does not, null is returned.
        if (avroSchema == null) readOneRowForSchema();
        return avroSchema;
    }

    /**
     * Read one row so that the avro schema becomes available.
     * @return GenericRecord or null if no rows
     * @throws Exception
     */
    protected abstract GenericRecord readOneRowForSchema() throws Exception;

    public abstract void write(GenericRecord rec) throws IOException;

    /**
     * Shared stop flag for backup and restore, set when polling the controller throws
     * InterruptedException or through setInterrupted; backup checks it only at progress-print
     * points, and readFileBase refuses to read further once it is true.
     */
    protected boolean interrupted = false;

    public boolean isInterrupted() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    //Local copy of connection type to indicate source database
    protected String dbms = null;

    //The following applies to backup only
    public static final int DEFAULT_FETCH_SIZE = 1000;
    /**
     * Passed to ResultSet.setFetchSize as a hint for how many rows the driver fetches per round
     * trip.
     */
    private int fetchSize = DEFAULT_FETCH_SIZE;

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    /**
     * Progress is printed every printInterval rows in both directions; it is used as a modulo
     * divisor, so zero would raise ArithmeticException.
     */
    protected int printInterval = 50000;

    public int getPrintInterval() {
        return printInterval;
    }

    public void setPrintInterval(int printInterval) {
        this.printInterval = printInterval;
    }

    /**
     * Requires avroSchema to be set before the call, since every record is created from it; rows
     * is a row limit where 0 means no limit, and the return value is the number of records
     * written.
     */
    public long write(Connection connection, ResultSet rs, int rows) throws Exception {
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        long numWritten = 0;
        long numWrittenCurrentBatch = 0;
        // Records the source product name in dbms before the first row is converted.
        dbms = connection.getMetaData().getDatabaseProductName();
        rs.setFetchSize(fetchSize);
        while (rs.next()) {
            // A fresh record per row; SQL NULL columns are skipped and so keep the record's
            // initial null value.
            GenericRecord rec = new GenericData.Record(avroSchema.getSchema());
            for (int i = 1; i <= columnCount; i++) {
                Object obj = rs.getObject(i);
                if (obj != null) {
                    // Columns are matched to schema fields by JDBC column name, so the schema must
                    // hold a field for every column the query returns.
                    AvroField field = avroSchema.lookupField(rsmd.getColumnName(i));
                    ColumnBackupSetter cs = field.getColumnBackupSetter();
                    if (cs == null) throw new Exception("Missing column setter for column " + field.getName());
                    cs.set(rec, obj);
                }
            }
            write(rec);
            numWritten++;
            // Stop checks happen only here: with printInterval 50000 and rows 120000, progress
            // prints at 50000, 100000 and 120000 and the method returns at 120000; an interruption
            // flagged in between is only noticed at the next such point.
            if (numWritten % printInterval == 0 || (rows > 0 && numWritten >= rows)) {
                SystemOut.println("" + numWritten + " rows archived");
                if (interrupted) {
                    SystemOut.println("Interrupted at " + numWritten + " rows");
                    return numWritten;
                }
                if (rows != 0 && numWritten >= rows) {
                    SystemOut.println("Stopping at " + numWritten + " rows");
                    return numWritten;
                }
            }
            // The counter only advances when polling is enabled (batch size above 0); with 1000
            // the controller is polled after rows 1000, 2000 and so on, and the counter restarts
            // even when no controller is set.
            if (batchSizeForInterruption > 0 && ++numWrittenCurrentBatch >= batchSizeForInterruption) {
                if (controller != null) {
                    try {
                        controller.pollParent();
                    } catch (InterruptedException iex) {
                        SystemOut.println("Parquet/avro writing interrupted after writing " + numWritten + " rows");
                        interrupted = true;
                        // Rethrown after setting the flag so the caller sees the interruption and
                        // later isInterrupted calls report it.
                        throw iex;
                    }
                }
                numWrittenCurrentBatch = 0;
            }
        }
        return numWritten;
    }

    public abstract void close() throws IOException;

    /**
     * Per-batch counters, zeroed after each flushed batch and compared against batchSizeForRestore
     * and batchSizeBytes; totalRestored and totalBytesRestored keep the running totals.
     */
    private long numRestored = 0;
    private long numBytesRestored = 0;

    public long getNumBytesRestored() {
        return numBytesRestored;
    }

    public void setNumBytesRestored(long numBytesRestored) {
        this.numBytesRestored = numBytesRestored;
    }

    public long getNumRestored() {
        return numRestored;
    }

    private long totalRestored = 0;

    public long getTotalRestored() {
        return totalRestored;
    }

    public void setTotalRestored(long totalRestored) {
        this.totalRestored = totalRestored;
    }

    public void setNumRestored(long numRestored) {
        this.numRestored = numRestored;
    }

    //Reset the counters and keep the restore settings for later records
    public void startRestore(Connection conn, TableNameCallback tableNameCallback, boolean temporaryTable, int rowsToRestore, boolean createTable, boolean printRows) throws Exception {
        // Must be called before the first restoreRecord: a totalRestored of 0 is what makes that
        // call create the table and prepare the insert.
        this.numBytesRestored = this.numRestored = this.totalBytesRestored = this.totalRestored = 0;
        this.rowsToRestore = rowsToRestore;
        this.tableNameCallback = tableNameCallback;
        this.temporaryTable = temporaryTable;
        this.connection = conn;
        this.createTable = createTable;
        this.printRows = printRows;
    }

    private int rowsToRestore = 0;
    private TableNameCallback tableNameCallback = null;
    private boolean temporaryTable = false;
    private Connection connection = null;
    private boolean createTable = false;
    private boolean printRows = false;

    public void printRow(GenericRecord rec, long rowNumber) throws Exception {
        // Prints each schema field of one record, labelled with rowNumber.
        if (avroSchema == null || avroSchema.getFields().isEmpty())
            throw new Exception("No schema or fields");
        for (AvroField field : avroSchema.getFields()) {
            Object obj = rec.get(field.getName());
            if (obj == null) {
                SystemOut.println("" + rowNumber + ": " + field.getName() + " not set");
            } else {
                if (obj instanceof ByteBuffer) {
                    ByteBuffer bb = (ByteBuffer) obj;
                    byte[] b = AvroField.toArray(bb);
                    // Byte buffers are read by the field's declared type: STRING as UTF-8, DECIMAL
                    // as a big-endian two's-complement unscaled value (bytes 0x04 0xD2 with scale
                    // 2 print 12.34), and any other binary field prints only its length.
                    if (field.getType() == AvroField.PrimitiveType.STRING) {
                        try {
                            String s = new String(b, "UTF-8");
                            SystemOut.println("" + rowNumber + ": " + field.getName() + "='" + s + "'");
                        } catch (UnsupportedEncodingException ex) {
                            SystemOut.println("" + rowNumber + ": " + field.getName() + " could not decode UTF8");
                        }
                    } else if (field.getType() == AvroField.PrimitiveType.DECIMAL) {
                        BigInteger bi = new BigInteger(b);
                        BigDecimal bd = new BigDecimal(bi, field.getScale());
                        SystemOut.println("" + rowNumber + ": " + field.getName() + "=" + bd);
                    } else {
                        SystemOut.println("" + rowNumber + ": " + field.getName() + " " + b.length + " binary bytes");
                    }
                } else SystemOut.println("" + rowNumber + ": " + field.getName() + "='" + obj + "'");
            }
        }
    }

    /**
     * DEFAULT_BATCH_SIZE is a compile-time constant, so using it before its declaration still
     * gives 1000.
     */
    private int batchSizeForRestore = DEFAULT_BATCH_SIZE;
    public static final int DEFAULT_BATCH_SIZE = 1000;
    private long batchSizeBytes = DEFAULT_BATCH_SIZE_BYTES;
    /**
     * 512 * 1024 * 1024 is 536870912, which fits in int before widening to long.
     */
    public static final long DEFAULT_BATCH_SIZE_BYTES = 512 * 1024 * 1024; //512 MBytes

    public long getBatchSizeBytes() {
        return batchSizeBytes;
    }

    public void setBatchSizeBytes(long batchSizeBytes) {
        this.batchSizeBytes = batchSizeBytes;
    }

    public int getBatchSizeForRestore() {
        return batchSizeForRestore;
    }

    public void setBatchSizeForRestore(int batchSize) {
        this.batchSizeForRestore = batchSize;
    }

    private long totalBytesRestored = 0;

    public long getTotalBytesRestored() {
        return totalBytesRestored;
    }

    /**
     * Prepared once on the first restored record and reused for every later row; endRestore closes
     * it.
     */
    private PreparedStatement ps = null;

    //Parquet path, used to read the schema directly from the file header
    protected Path inputPath = null;

    //Get avro schema directly from header row of parquet file
    public AvroSchema getAvroSchemaDirectlyFromHeader() throws Exception {
        // Only reached when no record has supplied a schema, e.g. an empty input; reads the schema
        // Avro-Parquet writers store in the footer key-value metadata under parquet.avro.schema.
        if (avroSchema == null) {
            if (inputPath == null) throw new Exception("Cannot create table as there is no input path");
            Configuration conf = new Configuration();
            FileSystem fs = inputPath.getFileSystem(conf);
            // HiddenFileFilter skips names starting with "_" or "." so summary and marker files
            // are not read as data; only the first footer returned is consulted, and its schema is
            // taken for all files.
            List<FileStatus> statuses = Arrays.asList(fs.listStatus(inputPath, HiddenFileFilter.INSTANCE));
            List<Footer> footers = ParquetFileReader.readAllFootersInParallelUsingSummaryFiles(conf, statuses, false);
            Iterator<Footer> footersIterator = footers.iterator();
            if (!footersIterator.hasNext()) throw new Exception("Parquet file has no footers");
            Footer footer = footersIterator.next();
            FileMetaData metaData = footer.getParquetMetadata().getFileMetaData();
            String avroSchemaString = metaData.getKeyValueMetaData().get("parquet.avro.schema");
            if (avroSchemaString == null) throw new Exception("Parquet file has no Avro schema in meta-data");
            avroSchema = new AvroSchema(this.controller);
            avroSchema.fromJSON(avroSchemaString);
        }
        return avroSchema;
    }

    //Create the restore table if requested and return the table name to use
    protected String createTable() throws Exception {
        // For an empty input no record set avroSchema, so it is taken from the Parquet footer
        // instead.
        if (avroSchema == null)
            avroSchema = getAvroSchemaDirectlyFromHeader();
        String nameToUse = tableNameCallback.getLongName(avroSchema, temporaryTable);
        // A name such as ".T1" is reduced to "T1".
        if (nameToUse.startsWith(".")) {
            SystemOut.println("Converting invalid long name " + nameToUse + " into a short name");
            nameToUse = nameToUse.substring(1);
        }
        avroSchema.setRestoreConnection(connection);
        if (createTable) {
            String restoreDBMS = AvroSchema.computeDBMS(connection);
            // Renaming happens before the CREATE statement is built so it uses the effective
            // names, e.g. "group" becomes "group_".
            if (AvroSchema.isPostgreSQL(restoreDBMS)) {
                //Rename columns named "primary" or "group", these are a problem on restore to PostgreSQL
                for (AvroField field : avroSchema.getFields()) {
                    String name = field.getName();
                    if (name.equalsIgnoreCase("primary") || name.equalsIgnoreCase("group")) {
                        renameColumn(field);
                    }
                }
            }
            String createStmt = avroSchema.createTableStatement(nameToUse);
            SystemOut.println("Create table statement:\n" + createStmt);
            try (Statement stmt = connection.createStatement()) { //closed even when the creation fails
                stmt.execute(createStmt);
            }
        }
        return nameToUse;
    }

    protected void renameColumn(AvroField field) throws Exception {
        String name = field.getName();
        String newName = name + "_";
        field.setEffectiveName(newName);
        String fcn = "Column";
        String msg = "originally named " + name + " is being renamed to " + newName;
        SystemOut.println(fcn + " " + msg);
        // Needs a controller; on restore it is set through setControllerForRestore.
        controller.warningToParent(fcn, msg);
    }

    public void restoreRecord(GenericRecord rec) throws Exception {
        //At the end, rec will be null
        if (rec == null) return;
        // Printed row numbers are 1-based because totalRestored has not yet been incremented.
        if (printRows) printRow(rec, totalRestored + 1);
        // First record only: startRestore zeroed totalRestored, so the table, insert statement and
        // per-column setters are created here once.
        if (totalRestored == 0) {
            if (avroSchema == null) throw new Exception("There is no schema");
            if (connection == null) throw new Exception("There is no DBMS connection");
            String nameToUse = createTable();
            String insertStmt = avroSchema.insertStatementToPrepare(nameToUse);
            SystemOut.println("Raw insert statement:\n" + insertStmt);
            ps = connection.prepareStatement(insertStmt);
            //Set up a restore setter for each column subscript
            int subscript = 0;
            for (AvroField field : avroSchema.getFields()) {
                subscript++;
                // Subscripts run 1..n in schema field order, which must match the parameter order
                // of the insert statement built from the same schema.
                field.setupColumnRestoreSetter(connection, subscript, ps);
            }
        }
        numRestored++;
        totalRestored++;
        for (AvroField field : avroSchema.getFields()) {
            // Each setter binds its value into ps and returns the byte count used for the
            // byte-based batch limit.
            long bytesRestored = field.getColumnRestoreSetter().set(rec.get(field.getEncodedName()));
            numBytesRestored += bytesRestored;
            totalBytesRestored += bytesRestored;
        }
        ps.addBatch();
        // Strict comparisons: with the default 1000 rows a batch is sent once 1001 rows are
        // pending, or earlier once more than batchSizeBytes of values have been bound.
        if (numRestored > batchSizeForRestore || numBytesRestored > batchSizeBytes) {
            //Note, if exception is thrown there may be non-zero row count and endRestore will continue
            if (controller != null) {
                try {
                    // Polling before executeBatch means an interruption leaves the pending rows
                    // unsent.
                    controller.pollParent();
                } catch (InterruptedException iex) {
                    SystemOut.println("Parquet/avro restore interrupted after restoring " + totalRestored + " rows");
                    interrupted = true;
                    throw iex;
                }
            }
            ps.executeBatch();
            // Commits only under manual commit mode, so each flushed batch is committed
            // separately.
            if (!connection.getAutoCommit()) connection.commit();
            numBytesRestored = 0;
            numRestored = 0;
        }
        // The limit is enforced by throwing after the row is batched; that row and any pending
        // ones are still flushed if endRestore(true) follows, because totalRestored is non-zero.
        if (rowsToRestore != 0 && totalRestored >= rowsToRestore)
            throw new Exception("Stopped restore at limit of " + rowsToRestore + " rows");
        if (totalRestored % printInterval == 0)
            SystemOut.println("" + totalRestored + " rows restored");
    }

    //Flush remaining batched rows
    //exceptionThrown is a hint as to whether a previous exception occurred or not
    public void endRestore(boolean exceptionThrown) throws Exception {
        // With exceptionThrown and no rows restored there is nothing to flush and no table is
        // created; with rows restored the pending batch is still executed.
        if (exceptionThrown) {
            // only check totalRestored if there was an exception
            if (totalRestored == 0) {
                SystemOut.println("endRestore logic is skipped due to an exception");
                return;
            } else {
                SystemOut.println("endRestore logic is executed despite an exception, because at least one row was restored");
            }
        }
        SystemOut.println("Total rows restored: " + totalRestored);
        // Zero rows without an exception still creates the table from the footer schema, so an
        // empty backup restores as an empty table.
        if (totalRestored == 0) {
            //For empty input (0 rows), create the table and return
            createTable();
        } else if (ps != null) {
            try {
                ps.executeBatch();
                if (!connection.getAutoCommit()) connection.commit();
            } finally {
                // Closed even if the final batch fails.
                ps.close();
            }
        }
    }

    protected Schema readSchema = null;

    /**
     * Subclasses pass each record read here; the first non-null one supplies the schema, converted
     * through its JSON text into an AvroSchema, and an interrupted restore stops further reading
     * by throwing.
     */
    protected GenericRecord readFileBase(GenericRecord rec) throws Exception {
        if (interrupted) throw new Exception("Restore interrupted");
        if (readSchema == null && rec != null) {
            readSchema = rec.getSchema();
            SystemOut.println("Retrieved avro schema from file:\n" + readSchema.toString(true));
            avroSchema = new AvroSchema(this.controller);
            avroSchema.fromJSON(readSchema.toString());
        }
        return rec;
    }

    protected Controller controller = null;
    /**
     * Number of written rows between controller polls during backup; zero or negative disables
     * polling there, while restore polls at every flushed batch whenever a controller is set,
     * regardless of this value.
     */
    protected int batchSizeForInterruption = -1;

    //Both read and write
    public void setInterruptionInfo(Controller controller, int batchSize) {
        this.controller = controller;
        this.batchSizeForInterruption = batchSize;
    }

    public void setControllerForRestore(Controller controller) {
        this.controller = controller;
    }
}
