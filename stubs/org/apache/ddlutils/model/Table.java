/*
 * Stand-in: replaces DdlUtils 1.0's org.apache.ddlutils.model.Table, which lacks the long and
 * short names the project calls (the project was built against an extended DdlUtils that no
 * registry serves). Only the members the project uses are here; the rest of DdlUtils comes from
 * its jar.
 */
package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a DdlUtils database model: schema, name and columns.
 */
public class Table {
    private String schema;
    private String name;
    private final List<Column> columns = new ArrayList<Column>();

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    /** The column of that name, ignoring case, or null. */
    public Column findColumn(String columnName) {
        for (Column column : columns)
            if (column.getName().equalsIgnoreCase(columnName))
                return column;
        return null;
    }

    public Column[] getPrimaryKeyColumns() {
        List<Column> pks = new ArrayList<Column>();
        for (Column column : columns)
            if (column.isPrimaryKey())
                pks.add(column);
        return pks.toArray(new Column[0]);
    }

    /** The name without its schema. */
    public String getShortName() {
        return name;
    }

    /** schema.name, or the name alone when there is no schema. */
    public String getLongName() {
        return getLongName(schema, name);
    }

    public static String getLongName(String schema, String name) {
        return schema == null || schema.isEmpty() ? name : schema + "." + name;
    }
}
