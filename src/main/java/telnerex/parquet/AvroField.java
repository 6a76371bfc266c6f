package telnerex.parquet;

import archive.Controller;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * One column of a backed-up table: its name, the name its avro field has (encoded to the
 * characters avro allows), the name its restored column gets (effective), its type with
 * precision and scale, and the setters that move its values in and out of avro records.
 */
class AvroField {
    enum PrimitiveType {
        INT, LONG, FLOAT, DOUBLE, BOOLEAN, STRING, DECIMAL, DATE, TIMESTAMP
    }

    private final String name;
    private final String encodedName;
    private String effectiveName;
    private final PrimitiveType type;
    private final int precision;
    private final int scale;
    private ColumnBackupSetter columnBackupSetter;
    private ColumnRestoreSetter columnRestoreSetter;

    AvroField(String name, PrimitiveType type, int precision, int scale) {
        this.name = name;
        this.encodedName = encodeName(name);
        this.effectiveName = name;
        this.type = type;
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * Avro names allow letters, digits and '_' and do not start with a digit; any other character
     * becomes _xHHHH_ (its code in hex), and a leading digit gets a '_' before it.
     */
    static String encodeName(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (c < 128 && (Character.isLetterOrDigit(c) || c == '_'))
                sb.append(c);
            else
                sb.append(String.format("_x%04X_", (int) c));
        }
        if (sb.length() == 0 || Character.isDigit(sb.charAt(0)))
            sb.insert(0, '_');
        return sb.toString();
    }

    String getName() {
        return name;
    }

    String getEncodedName() {
        return encodedName;
    }

    String getEffectiveName() {
        return effectiveName;
    }

    void setEffectiveName(String effectiveName) {
        this.effectiveName = effectiveName;
    }

    PrimitiveType getType() {
        return type;
    }

    int getPrecision() {
        return precision;
    }

    int getScale() {
        return scale;
    }

    ColumnBackupSetter getColumnBackupSetter() {
        return columnBackupSetter;
    }

    /** Chooses the backup setter: decimals through DecimalBackupSetter, the rest by type. */
    void setupColumnBackupSetter(Controller controller, String table, boolean variableDecimalByteMode) throws Exception {
        if (type == PrimitiveType.DECIMAL)
            columnBackupSetter = new DecimalBackupSetter(controller, table, name, precision, scale, variableDecimalByteMode);
        else
            columnBackupSetter = new TypedBackupSetter(name, type);
    }

    ColumnRestoreSetter getColumnRestoreSetter() {
        return columnRestoreSetter;
    }

    void setupColumnRestoreSetter(Connection connection, int subscript, PreparedStatement ps) {
        columnRestoreSetter = type == PrimitiveType.DECIMAL ? new DecimalRestoreSetter(subscript, ps, Types.DECIMAL, scale)
                : new TypedRestoreSetter(subscript, ps, sqlType(), type);
    }

    /** The java.sql.Types code of the column. */
    int sqlType() {
        switch (type) {
        case INT: return Types.INTEGER;
        case LONG: return Types.BIGINT;
        case FLOAT: return Types.REAL;
        case DOUBLE: return Types.DOUBLE;
        case BOOLEAN: return Types.BOOLEAN;
        case DECIMAL: return Types.DECIMAL;
        case DATE: return Types.DATE;
        case TIMESTAMP: return Types.TIMESTAMP;
        default: return Types.VARCHAR;
        }
    }

    /** The remaining bytes of the buffer, leaving its position unchanged. */
    static byte[] toArray(ByteBuffer bb) {
        ByteBuffer dup = bb.duplicate();
        byte[] b = new byte[dup.remaining()];
        dup.get(b);
        return b;
    }

    static void putBinary(GenericRecord rec, String name, byte[] bytes) {
        rec.put(name, ByteBuffer.wrap(bytes));
    }

    /**
     * Stores a big-endian two's complement value in a fixed field of the given size, widened on
     * the left with the fill byte (0xFF for negative values, 0 otherwise).
     */
    static void putFixed(GenericRecord rec, String name, byte[] bytes, int size, byte fill) throws Exception {
        if (bytes.length > size)
            throw new Exception("Value of " + bytes.length + " bytes does not fit the " + size + "-byte field " + name);
        byte[] fixed = new byte[size];
        Arrays.fill(fixed, 0, size - bytes.length, fill);
        System.arraycopy(bytes, 0, fixed, size - bytes.length, bytes.length);
        Schema fieldSchema = rec.getSchema().getField(name).schema();
        for (Schema branch : fieldSchema.getType() == Schema.Type.UNION ? fieldSchema.getTypes() : Collections.singletonList(fieldSchema))
            if (branch.getType() == Schema.Type.FIXED)
                fieldSchema = branch;
        rec.put(name, new GenericData.Fixed(fieldSchema, fixed));
    }

    /** Backup of the non-decimal types: numbers, strings, booleans, dates as days, timestamps as milliseconds. */
    static class TypedBackupSetter extends ColumnBackupSetter {
        private final PrimitiveType type;

        TypedBackupSetter(String name, PrimitiveType type) {
            super(name);
            this.type = type;
        }

        @Override
        protected Object transform(Object obj) throws Exception {
            switch (type) {
            case INT: return ((Number) obj).intValue();
            case LONG: return ((Number) obj).longValue();
            case FLOAT: return ((Number) obj).floatValue();
            case DOUBLE: return ((Number) obj).doubleValue();
            case BOOLEAN: return (Boolean) obj;
            case DATE:
                return (int) (obj instanceof LocalDate ? (LocalDate) obj : new java.sql.Date(((java.util.Date) obj).getTime()).toLocalDate()).toEpochDay();
            case TIMESTAMP:
                return obj instanceof LocalDateTime ? Timestamp.valueOf((LocalDateTime) obj).getTime() : ((java.util.Date) obj).getTime();
            default: return obj.toString();
            }
        }
    }

    /** Restore of the non-decimal types; the byte count is the size of the value bound. */
    static class TypedRestoreSetter extends ColumnRestoreSetter {
        private final PrimitiveType type;

        TypedRestoreSetter(int subscript, PreparedStatement ps, int targetType, PrimitiveType type) {
            super(subscript, ps, targetType);
            this.type = type;
        }

        @Override
        long set(Object obj) throws Exception {
            if (obj == null) {
                setNull();
                return 0;
            }
            switch (type) {
            case STRING:
                String s = obj.toString();
                ps.setString(subscript, s);
                return s.getBytes(StandardCharsets.UTF_8).length;
            case DATE:
                ps.setDate(subscript, java.sql.Date.valueOf(LocalDate.ofEpochDay((Integer) obj)));
                return 4;
            case TIMESTAMP:
                ps.setTimestamp(subscript, new Timestamp((Long) obj));
                return 8;
            default:
                ps.setObject(subscript, obj, targetType);
                return type == PrimitiveType.INT || type == PrimitiveType.FLOAT ? 4 : type == PrimitiveType.BOOLEAN ? 1 : 8;
            }
        }
    }
}
