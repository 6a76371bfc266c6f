package telnerex.parquet;

import java.io.IOException;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.util.HadoopOutputFile;

/**
 * Writes the records of an avro schema to a Parquet file, replacing any file of that name.
 */
public class AvroParquetFileWriter extends AvroParquetFileBase {
    private final ParquetWriter<GenericRecord> writer;

    public AvroParquetFileWriter(String path, AvroSchema schema) throws IOException {
        this.avroSchema = schema;
        writer = AvroParquetWriter.<GenericRecord>builder(HadoopOutputFile.fromPath(new Path(path), new Configuration()))
                .withSchema(schema.getSchema()).withWriteMode(ParquetFileWriter.Mode.OVERWRITE).build();
    }

    /** The schema is given to the writer, so there is no row to read it from. */
    @Override
    protected GenericRecord readOneRowForSchema() {
        return null;
    }

    @Override
    public void write(GenericRecord rec) throws IOException {
        writer.write(rec);
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
