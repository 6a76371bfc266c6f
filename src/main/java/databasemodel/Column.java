/*
 * Holds one column's name, type name and size, all fixed at construction. toString gives name
 * type(size), for example amount NUMERIC(6).
 */
package databasemodel;

/**
 * A column as the JDBC metadata describes it: name, type name and size.
 */
public class Column {
    /**
     * The size is stored unchecked, so zero or negative values pass straight through to toString.
     */
    private final String columnName;
    private final String columnType;
    private final int columnSize;

    public Column(String columnName, String columnType, int columnSize) {
        this.columnName = columnName;
        this.columnType = columnType;
        this.columnSize = columnSize;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnType() {
        return columnType;
    }

    public int getColumnSize() {
        return columnSize;
    }

    @Override
    public String toString() {
        return columnName + " " + columnType + "(" + columnSize + ")";
    }
}
