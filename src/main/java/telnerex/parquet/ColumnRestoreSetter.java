package telnerex.parquet;

import java.sql.PreparedStatement;

/**
 * Binds one avro field value to its parameter (subscript) of the restore insert statement.
 */
abstract class ColumnRestoreSetter {
    protected final int subscript;
    protected final PreparedStatement ps;
    protected final int targetType;

    ColumnRestoreSetter(int subscript, PreparedStatement ps, int targetType) {
        this.subscript = subscript;
        this.ps = ps;
        this.targetType = targetType;
    }

    void setNull() throws Exception {
        ps.setNull(subscript, targetType);
    }

    /** Binds the value and returns the number of bytes it holds. */
    abstract long set(Object obj) throws Exception;
}
