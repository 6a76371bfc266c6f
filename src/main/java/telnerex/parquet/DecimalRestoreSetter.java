/*
 * Turns a decimal stored in a backup record, either an Avro fixed or a bytes value holding the
 * unscaled two's-complement integer, back into a BigDecimal and binds it to one parameter of the
 * restore insert. The returned byte count feeds the byte-based batch limit in restoreRecord, and a
 * null value binds SQL NULL and counts as 0 bytes.
 */
package telnerex.parquet;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.avro.generic.GenericFixed;

/**
 * Restore the given object into a prepared statement.
 */
class DecimalRestoreSetter extends ColumnRestoreSetter {

    private int scale = -1;

    public DecimalRestoreSetter(int subscript, PreparedStatement ps, int targetType, int scale) {
        super(subscript, ps, targetType);
        this.scale = scale;
    }

    private int handleDecimal(byte[] b) throws SQLException {
        BigInteger bi = new BigInteger(b);
        // A negative scale is treated as 0, as in the backup setter; bytes 0xFF 0x85 with scale 2
        // give -123 unscaled, bound as -1.23.
        BigDecimal bd = new BigDecimal(bi, DecimalBackupSetter.getEffectiveScale(scale));
        ps.setObject(subscript, bd, targetType);
        return b.length;
    }

    @Override
    public long set(Object obj) throws Exception {
        if (obj == null) {
            setNull();
            return 0;
        } else if (obj instanceof GenericFixed) {
            GenericFixed gf = (GenericFixed) obj;
            byte[] b = gf.bytes();
            return handleDecimal(b);
        } else if (obj instanceof ByteBuffer) {
            ByteBuffer bb = (ByteBuffer) obj;
            byte[] b = AvroField.toArray(bb);
            return handleDecimal(b);
        }
        throw new Exception("Unexpected object type " + obj.getClass().getName() + " for (decimal) subscript " + subscript);
    }
}
