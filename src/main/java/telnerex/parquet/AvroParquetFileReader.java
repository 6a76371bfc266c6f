package telnerex.parquet;

import java.io.IOException;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.util.HadoopInputFile;

/**
 * Reads the records of a Parquet file one by one; the first record read gives the avro schema.
 */
public class AvroParquetFileReader extends AvroParquetFileBase {
    private final ParquetReader<GenericRecord> reader;
    /** A record read ahead by readOneRowForSchema, handed out by the next read. */
    private GenericRecord readAhead = null;

    public AvroParquetFileReader(String path) throws IOException {
        inputPath = new Path(path);
        reader = AvroParquetReader.<GenericRecord>builder(HadoopInputFile.fromPath(inputPath, new Configuration()))
                .withDataModel(GenericData.get()).build();
    }

    /** The next record, or null at the end of the file. */
    public GenericRecord read() throws Exception {
        if (readAhead != null) {
            GenericRecord rec = readAhead;
            readAhead = null;
            return rec;
        }
        return readFileBase(reader.read());
    }

    @Override
    protected GenericRecord readOneRowForSchema() throws Exception {
        readAhead = read();
        return readAhead;
    }

    @Override
    public void write(GenericRecord rec) throws IOException {
        throw new IOException("A Parquet file reader does not write");
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
