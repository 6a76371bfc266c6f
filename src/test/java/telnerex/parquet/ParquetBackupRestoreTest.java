/*
 * Round-trips an H2 table through a Parquet file: backup builds an AvroSchema from a SELECT's
 * metadata and writes the rows, restore reads them back into a named target table, and rows()
 * renders a table as text so a copy can be compared with its source. Both sides share one
 * Controller.
 */
package telnerex.parquet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import archive.Config;
import archive.Controller;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.junit.Before;
import org.junit.Test;

public class ParquetBackupRestoreTest {
    private Connection conn;
    private Statement st;
    private String file;
    private final Controller controller = new Controller(new Config());

    @Before
    public void setUp() throws Exception {
        // An unnamed in-memory H2 URL gives each connection its own private database, so every
        // test starts from just these three rows.
        conn = DriverManager.getConnection("jdbc:h2:mem:");
        st = conn.createStatement();
        st.execute("CREATE TABLE acct(id INT PRIMARY KEY, name VARCHAR(20), amount NUMERIC(7,2), rate DOUBLE, opened DATE, seen TIMESTAMP, active BOOLEAN)");
        // Row 2 has nulls and a negative amount; row 3 has the smallest positive amount and a null
        // boolean.
        st.execute("INSERT INTO acct VALUES (1, 'Ann', 12345.67, 0.5, '2019-03-01', '2019-03-01 10:11:12', TRUE),"
                + " (2, NULL, -1.50, NULL, NULL, NULL, FALSE), (3, 'Cid', 0.01, -2.25, '2023-02-02', '2023-02-02 00:00:00', NULL)");
        file = new File(Files.createTempDirectory("parquet").toFile(), "acct.parquet").getPath();
    }

    private long backup(boolean variableDecimalByteMode, List<String> amountMask, int rows) throws Exception {
        return backup("ACCT", variableDecimalByteMode, amountMask, rows);
    }

    private long backup(String table, boolean variableDecimalByteMode, List<String> amountMask, int rows) throws Exception {
        // Ordering by id fixes the row order, which the byte check and the row limits rely on.
        ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY id");
        AvroSchema schema = new AvroSchema(controller);
        schema.fromResultSetMetaData("PUBLIC." + table, rs.getMetaData(), variableDecimalByteMode);
        if (amountMask != null)
            schema.lookupField("amount").getColumnBackupSetter().setNInfo(amountMask);
        AvroParquetFileWriter writer = new AvroParquetFileWriter(file, schema);
        // A row limit of 0 writes every row (three for acct); the returned count is the number of
        // rows written.
        long n = writer.write(conn, rs, rows);
        writer.close();
        return n;
    }

    private void restore(Connection target, String table, int rowsToRestore) throws Exception {
        AvroParquetFileReader reader = new AvroParquetFileReader(file);
        reader.setControllerForRestore(controller);
        reader.getAvroSchema();
        // The name callback ignores the schema and temporary flag and always names the given
        // target table.
        reader.startRestore(target, (schema, temporary) -> table, false, rowsToRestore, true, false);
        boolean failed = false;
        try {
            for (GenericRecord rec = reader.read(); rec != null; rec = reader.read())
                reader.restoreRecord(rec);
        } catch (Exception e) {
            failed = true;
            throw e;
        } finally {
            // endRestore learns from the flag whether the loop threw, and the reader is closed on
            // both paths; the exception still reaches the caller.
            reader.endRestore(failed);
            reader.close();
        }
    }

    private List<String> rows(String table) throws Exception {
        List<String> rows = new ArrayList<String>();
        ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY id");
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                sb.append(rs.getObject(i)).append("|");
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    public void restoredRowsEqualTheBackedUpRows() throws Exception {
        assertEquals(3, backup(true, null, 0));
        restore(conn, "acct_copy", 0);
        assertEquals(rows("acct"), rows("acct_copy"));
    }

    /** Fixed-size decimals are sign-extended two's complement: -1.50 is unscaled -150 = FF..FF 6A. */
    @Test
    public void fixedSizeDecimalsKeepTheirSign() throws Exception {
        backup(false, null, 0);
        AvroParquetFileReader reader = new AvroParquetFileReader(file);
        reader.read();
        // The second record is id 2, whose amount is -1.50, since rows were written in id order.
        byte[] bytes = ((GenericFixed) reader.read().get("AMOUNT")).bytes();
        reader.close();
        byte[] expected = new byte[AvroSchema.getDecimalSize(7)];
        Arrays.fill(expected, (byte) 0xFF);
        // 0x6A is 256 - 150 = 106, the low byte of -150; every byte before it is sign fill.
        expected[expected.length - 1] = (byte) 0x6A;
        assertArrayEquals(expected, bytes);
        restore(conn, "acct_copy", 0);
        assertEquals(rows("acct"), rows("acct_copy"));
    }

    /** Masked values beyond NUMERIC(7,2) are clamped to the largest value of that precision. */
    @Test
    public void maskedValuesAreClampedToThePrecision() throws Exception {
        backup(true, Arrays.asList("100000", "200000"), 0);
        restore(conn, "acct_masked", 0);
        // Both mask values exceed NUMERIC(7,2), which leaves five integer digits, so every
        // non-null amount must read back as 99999.99.
        ResultSet rs = st.executeQuery("SELECT amount FROM acct_masked WHERE amount IS NOT NULL");
        while (rs.next())
            assertEquals("99999.99", rs.getBigDecimal(1).toPlainString());
    }

    @Test
    public void backupAndRestoreStopAtTheirRowLimits() throws Exception {
        // A limit of 2 writes only ids 1 and 2.
        assertEquals(2, backup(true, null, 2));
        try {
            restore(conn, "acct_one", 1);
            // fail() throws an AssertionError, which the catch of Exception below does not take,
            // so the test fails if restore does not stop.
            fail();
        } catch (Exception e) {
            assertEquals("Stopped restore at limit of 1 rows", e.getMessage());
        }
        // The row restored before the limit stays in the target table.
        assertEquals(1, rows("acct_one").size());
    }

    /** PostgreSQL (the local server of .ci/setup.sh) cannot take columns named primary or group. */
    @Test
    public void restoreIntoPostgreSQLRenamesPrimaryAndGroup() throws Exception {
        st.execute("CREATE TABLE grp(id INT PRIMARY KEY, \"primary\" VARCHAR(5), \"group\" INT)");
        st.execute("INSERT INTO grp VALUES (1, 'a', 2)");
        backup("GRP", true, null, 0);
        try (Connection pg = DriverManager.getConnection("jdbc:postgresql://localhost:5432/example", "archiver", "archiver");
                Statement pgst = pg.createStatement()) {
            pgst.execute("DROP TABLE IF EXISTS grp_restored");
            restore(pg, "grp_restored", 0);
            // The restored columns carry a trailing underscore.
            ResultSet rs = pgst.executeQuery("SELECT id, primary_, group_ FROM grp_restored");
            rs.next();
            assertEquals("1 a 2", rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3));
        }
    }
}
