package databasemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A table named schema.name with its columns and primary key columns. Tables are equal when their
 * full names match ignoring case.
 */
public class Table {
    private final String schema;
    private final String name;
    protected String fullName;
    private final List<Column> columns = new ArrayList<Column>();
    private final List<Column> keyColumns = new ArrayList<Column>();
    private ArrayList<Column> columnsSubset = null;

    protected Table(String schema, String name) {
        this.schema = schema;
        this.name = name;
        this.fullName = schema + "." + name;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    /** Removes the columns and the key columns. */
    public void clearColumns() {
        columns.clear();
        keyColumns.clear();
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void addKeyColumn(Column column) {
        keyColumns.add(column);
    }

    public List<Column> getKeyColumns() {
        return keyColumns;
    }

    /** Columns chosen to stand in for the primary key of a table that has none. */
    public ArrayList<Column> getColumnsSubset() {
        return columnsSubset;
    }

    public void setColumnsSubset(ArrayList<Column> columnsSubset) {
        this.columnsSubset = columnsSubset;
    }

    /** Splits "schema.name" at its first dot; a name without a dot gives {null, name}. */
    public static String[] splitLongName(String longName) {
        int dot = longName.indexOf('.');
        return dot < 0 ? new String[] { null, longName } : new String[] { longName.substring(0, dot), longName.substring(dot + 1) };
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Table && fullName.equalsIgnoreCase(((Table) obj).fullName);
    }

    @Override
    public int hashCode() {
        return fullName.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return fullName;
    }
}
