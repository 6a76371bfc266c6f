/*
 * Builds the avro schema of a table for backup and reads it back for restore.
 * fromResultSetMetaData maps each JDBC column to a PrimitiveType and creates an AvroField with its
 * backup setter. Each field becomes a nullable avro field under its encoded name, with the real
 * column name kept in a "columnName" property. fromJSON reverses this, taking the column name from
 * that property and the type from the logical or primitive avro type. For restore,
 * setRestoreConnection must come before createTableStatement, which asks that connection for its
 * product name; both restore statements list fields in the same order, so the i-th "?" belongs to
 * fields.get(i).
 */
package telnerex.parquet;

import archive.Controller;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;

import telnerex.parquet.AvroField.PrimitiveType;

/**
 * The avro schema of a backed-up table: one nullable field per column. Built from the JDBC
 * metadata of a query for backup, or read back from a file's JSON schema for restore, where it
 * also gives the statements that create and fill the restore table.
 */
public class AvroSchema {
    /**
     * Used only in fromResultSetMetaData, where it goes to each field's backup setter; AvroField
     * uses it only for decimal columns.
     */
    private final Controller controller;
    private Schema schema;
    private final List<AvroField> fields = new ArrayList<AvroField>();
    /**
     * Stays null until setRestoreConnection is called; createTableStatement reads the product name
     * from it.
     */
    private Connection restoreConnection;

    public AvroSchema(Controller controller) {
        this.controller = controller;
    }

    /**
     * Null until fromResultSetMetaData or fromJSON has run.
     */
    Schema getSchema() {
        return schema;
    }

    List<AvroField> getFields() {
        // Returns the live list, which both build methods clear and refill.
        return fields;
    }

    /** The field of a column, by name ignoring case; null if there is none. */
    AvroField lookupField(String columnName) {
        // A linear scan, so if two column names differ only by case the first one in column order
        // is returned.
        for (AvroField field : fields)
            if (field.getName().equalsIgnoreCase(columnName))
                return field;
        return null;
    }

    /**
     * Builds the schema from the columns of a query on table: integers, character strings,
     * decimals and numerics (stored as variable-length bytes in variableDecimalByteMode, as
     * fixed-size bytes otherwise), floating point, booleans, dates and timestamps.
     */
    public void fromResultSetMetaData(String table, ResultSetMetaData md, boolean variableDecimalByteMode) throws Exception {
        // Clearing first makes a second build replace the fields instead of appending to them.
        fields.clear();
        List<Schema.Field> avroFields = new ArrayList<Schema.Field>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String name = md.getColumnName(i);
            int precision = md.getPrecision(i);
            int scale = md.getScale(i);
            PrimitiveType type = primitiveType(md.getColumnType(i), md.getColumnTypeName(i), name);
            AvroField field = new AvroField(name, type, precision, scale);
            field.setupColumnBackupSetter(controller, table, variableDecimalByteMode);
            fields.add(field);
            // Every column is a union of null and its type with a null default, so any value may
            // be null. Avro restricts names, so the field uses the encoded name and the property
            // keeps the real one for fromJSON.
            Schema.Field avroField = new Schema.Field(field.getEncodedName(),
                    Schema.createUnion(Arrays.asList(Schema.create(Schema.Type.NULL), avroType(field, variableDecimalByteMode))), null, Schema.Field.NULL_DEFAULT_VALUE);
            avroField.addProp("columnName", name);
            avroFields.add(avroField);
        }
        // The record name is encoded too, e.g. "dbo.Orders" gives "dbo_x002E_Orders"; the plain
        // table name goes into the "tableName" property.
        schema = Schema.createRecord(AvroField.encodeName(table), "Rows of " + table, "telnerex.parquet", false, avroFields);
        schema.addProp("tableName", table);
    }

    /**
     * TINYINT and SMALLINT widen to INT. JDBC FLOAT is double precision, so it maps to DOUBLE, and
     * REAL maps to FLOAT. Any other type throws with its type name.
     */
    private static PrimitiveType primitiveType(int sqlType, String typeName, String column) throws Exception {
        switch (sqlType) {
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return PrimitiveType.INT;
        case Types.BIGINT: return PrimitiveType.LONG;
        case Types.REAL: return PrimitiveType.FLOAT;
        case Types.FLOAT: case Types.DOUBLE: return PrimitiveType.DOUBLE;
        case Types.DECIMAL: case Types.NUMERIC: return PrimitiveType.DECIMAL;
        case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
        case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: return PrimitiveType.STRING;
        case Types.BIT: case Types.BOOLEAN: return PrimitiveType.BOOLEAN;
        case Types.DATE: return PrimitiveType.DATE;
        case Types.TIMESTAMP: return PrimitiveType.TIMESTAMP;
        default: throw new Exception("Column " + column + " has the unsupported type " + typeName);
        }
    }

    private static Schema avroType(AvroField field, boolean variableDecimalByteMode) {
        switch (field.getType()) {
        case INT: return Schema.create(Schema.Type.INT);
        case LONG: return Schema.create(Schema.Type.LONG);
        case FLOAT: return Schema.create(Schema.Type.FLOAT);
        case DOUBLE: return Schema.create(Schema.Type.DOUBLE);
        case BOOLEAN: return Schema.create(Schema.Type.BOOLEAN);
        case DATE: return LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT));
        case TIMESTAMP: return LogicalTypes.timestampMillis().addToSchema(Schema.create(Schema.Type.LONG));
        case DECIMAL:
            // A precision of 0 means it is unknown and becomes 38, the same default used by
            // getDecimalSize and createTableStatement.
            int precision = field.getPrecision() > 0 ? field.getPrecision() : 38;
            // Each decimal column gets its own named fixed type sized by getDecimalSize, e.g.
            // precision 10 gives 5 bytes.
            Schema bytes = variableDecimalByteMode ? Schema.create(Schema.Type.BYTES)
                    : Schema.createFixed(field.getEncodedName() + "_fixed", null, "telnerex.parquet", getDecimalSize(field.getPrecision()));
            return LogicalTypes.decimal(precision, DecimalBackupSetter.getEffectiveScale(field.getScale())).addToSchema(bytes);
        default:
            Schema string = Schema.create(Schema.Type.STRING);
            // The "maxLength" property carries the column precision; fromJSON reads it back as the
            // string field's precision.
            string.addProp("maxLength", field.getPrecision());
            return string;
        }
    }

    /** Reads the schema of a file back: each field's column, type, precision and scale. */
    void fromJSON(String json) throws Exception {
        schema = new Schema.Parser().parse(json);
        fields.clear();
        for (Schema.Field f : schema.getFields()) {
            // Unwraps the union by keeping the last non-null branch; fields built by
            // fromResultSetMetaData have exactly one.
            Schema branch = f.schema();
            if (branch.getType() == Schema.Type.UNION)
                for (Schema s : branch.getTypes())
                    if (s.getType() != Schema.Type.NULL)
                        branch = s;
            // A field without the "columnName" property uses its avro name as the column name.
            String name = f.getProp("columnName") != null ? f.getProp("columnName") : f.name();
            LogicalType logical = branch.getLogicalType();
            PrimitiveType type;
            int precision = 0, scale = 0;
            if (logical instanceof LogicalTypes.Decimal) {
                type = PrimitiveType.DECIMAL;
                precision = ((LogicalTypes.Decimal) logical).getPrecision();
                scale = ((LogicalTypes.Decimal) logical).getScale();
            } else if (logical instanceof LogicalTypes.Date) {
                type = PrimitiveType.DATE;
            } else if (logical instanceof LogicalTypes.TimestampMillis) {
                type = PrimitiveType.TIMESTAMP;
            } else if (branch.getType() == Schema.Type.STRING) {
                type = PrimitiveType.STRING;
                Object size = branch.getObjectProp("maxLength");
                precision = size instanceof Number ? ((Number) size).intValue() : 0;
            } else {
                // INT, LONG, FLOAT, DOUBLE and BOOLEAN have the same names in both enums. Any
                // other avro type, such as BYTES without a decimal logical type, makes valueOf
                // throw IllegalArgumentException.
                type = PrimitiveType.valueOf(branch.getType().name());
            }
            // Fields read back get no backup setter, and their effective name starts out as the
            // column name.
            fields.add(new AvroField(name, type, precision, scale));
        }
    }

    void setRestoreConnection(Connection connection) {
        this.restoreConnection = connection;
    }

    static String computeDBMS(Connection connection) throws Exception {
        return connection.getMetaData().getDatabaseProductName();
    }

    static boolean isPostgreSQL(String dbms) {
        return "PostgreSQL".equalsIgnoreCase(dbms);
    }

    /** CREATE TABLE for the restore database, with the columns under their effective names. */
    String createTableStatement(String table) throws Exception {
        // Only SQL Server gets its own spellings for DOUBLE, BOOLEAN and TIMESTAMP; every other
        // DBMS gets the standard names.
        boolean mssql = "Microsoft SQL Server".equalsIgnoreCase(computeDBMS(restoreConnection));
        StringBuilder sb = new StringBuilder("CREATE TABLE " + table + " (");
        for (int i = 0; i < fields.size(); i++) {
            AvroField f = fields.get(i);
            sb.append(i == 0 ? "" : ", ").append(f.getEffectiveName()).append(" ");
            switch (f.getType()) {
            case INT: sb.append("INTEGER"); break;
            case LONG: sb.append("BIGINT"); break;
            case FLOAT: sb.append("REAL"); break;
            case DOUBLE: sb.append(mssql ? "FLOAT" : "DOUBLE PRECISION"); break;
            case BOOLEAN: sb.append(mssql ? "BIT" : "BOOLEAN"); break;
            case DATE: sb.append("DATE"); break;
            case TIMESTAMP: sb.append(mssql ? "DATETIME2" : "TIMESTAMP"); break;
            case DECIMAL:
                sb.append("NUMERIC(").append(f.getPrecision() > 0 ? f.getPrecision() : 38).append(", ").append(DecimalBackupSetter.getEffectiveScale(f.getScale())).append(")");
                break;
            // STRING falls here: VARCHAR of the stored maxLength, or 4000 when that is 0.
            default: sb.append("VARCHAR(").append(f.getPrecision() > 0 ? f.getPrecision() : 4000).append(")");
            }
        }
        return sb.append(")").toString();
    }

    /** INSERT with one parameter per field, in field order. */
    String insertStatementToPrepare(String table) {
        StringBuilder cols = new StringBuilder();
        StringBuilder params = new StringBuilder();
        for (AvroField f : fields) {
            cols.append(cols.length() == 0 ? "" : ", ").append(f.getEffectiveName());
            // One placeholder per field, e.g. three fields give "VALUES (?, ?, ?)".
            params.append(params.length() == 0 ? "?" : ", ?");
        }
        return "INSERT INTO " + table + " (" + cols + ") VALUES (" + params + ")";
    }

    /** Bytes of a two's complement integer of precision digits (16, for 38 digits, when unknown). */
    static int getDecimalSize(int precision) {
        int digits = precision > 0 ? precision : 38;
        // Needs digits·log2(10) bits plus one sign bit, rounded up to bytes. For 38 digits: 126.2
        // + 1 = 127.2 bits, /8 = 15.9, giving 16 bytes. For 9 digits: 29.9 + 1 = 30.9 bits, /8 =
        // 3.9, giving 4 bytes.
        return (int) Math.ceil((digits * Math.log(10) / Math.log(2) + 1) / 8);
    }
}
