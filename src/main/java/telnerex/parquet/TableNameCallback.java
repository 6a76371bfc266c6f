package telnerex.parquet;

/**
 * Names the table that a Parquet file is restored into.
 */
public interface TableNameCallback {
    /** The table name (schema.name or name) for the file's schema; temporaryTable asks for a work table. */
    String getLongName(AvroSchema avroSchema, boolean temporaryTable) throws Exception;
}
