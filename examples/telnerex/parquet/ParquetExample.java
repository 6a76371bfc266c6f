/*
 * Round-trips an in-memory H2 table through a Parquet file. The open result set's metadata becomes
 * an AvroSchema, and the writer streams the rows out. The reader then recreates them in a new
 * table over the same connection, and the final query prints that table.
 */
package telnerex.parquet;

import archive.Config;
import archive.Controller;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.avro.generic.GenericRecord;

/**
 * Example: backs up an H2 table to a Parquet file, masking its amount column with random values
 * between 0 and 500, and restores the file into a new table.
 */
public class ParquetExample {
    public static void main(String[] args) throws Exception {
        Controller controller = new Controller(new Config());
        String file = new File(System.getProperty("java.io.tmpdir"), "payment.parquet").getPath();
        // An H2 in-memory database lasts only while a connection to it is open, so backup, restore
        // and the final query all share this one connection.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:example"); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE payment(id INT PRIMARY KEY, payer VARCHAR(20), amount NUMERIC(6,2), paid DATE)");
            st.execute("INSERT INTO payment VALUES (1, 'Ann', 120.50, '2019-03-01'), (2, 'Bob', -7.25, '2021-01-10')");

            ResultSet rs = st.executeQuery("SELECT * FROM payment ORDER BY id");
            AvroSchema schema = new AvroSchema(controller);
            // The schema comes from the metadata of the same result set the writer then reads, so
            // its fields line up with the rows column for column.
            schema.fromResultSetMetaData("PUBLIC.PAYMENT", rs.getMetaData(), true);
            // The bounds 0 and 500 of the random amounts are set on the field before the writer
            // exists, so the written amounts are the masked ones.
            schema.lookupField("amount").getColumnBackupSetter().setNInfo(Arrays.asList("0", "500"));
            AvroParquetFileWriter writer = new AvroParquetFileWriter(file, schema);
            System.out.println(writer.write(conn, rs, 0) + " rows backed up to " + file);
            writer.close();

            AvroParquetFileReader reader = new AvroParquetFileReader(file);
            reader.getAvroSchema();
            // The name callback ignores both of its arguments and always targets payment_restored.
            reader.startRestore(conn, (avroSchema, temporary) -> "payment_restored", false, 0, true, false);
            // read returns null after the last record, which ends the loop.
            for (GenericRecord rec = reader.read(); rec != null; rec = reader.read())
                reader.restoreRecord(rec);
            reader.endRestore(false);
            reader.close();

            ResultSet restored = st.executeQuery("SELECT * FROM payment_restored ORDER BY id");
            while (restored.next())
                System.out.println(restored.getInt(1) + " " + restored.getString(2) + " " + restored.getBigDecimal(3) + " " + restored.getDate(4));
        }
    }
}
