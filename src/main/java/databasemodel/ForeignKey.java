package databasemodel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A foreign key from the referencing (fk) table to the referenced (pk) table. Each entry of the
 * reference list maps a referencing column (key) to the referenced column (value), in key order.
 * Keys are ordered and equal by fk table, pk table and name, ignoring case.
 */
public class ForeignKey implements Comparable<ForeignKey> {
    private final String name;
    private final String fkTableSchema;
    private final String fkTableName;
    private final String pkTableSchema;
    private final String pkTableName;
    private final List<Map.Entry<String, String>> refList = new ArrayList<Map.Entry<String, String>>();

    protected ForeignKey(String name, String fkTableSchema, String fkTableName, String pkTableSchema, String pkTableName) {
        this.name = name;
        this.fkTableSchema = fkTableSchema;
        this.fkTableName = fkTableName;
        this.pkTableSchema = pkTableSchema;
        this.pkTableName = pkTableName;
    }

    public String getName() {
        return name;
    }

    public String getFkTableSchema() {
        return fkTableSchema;
    }

    public String getFkTableName() {
        return fkTableName;
    }

    public String getPkTableSchema() {
        return pkTableSchema;
    }

    public String getPkTableName() {
        return pkTableName;
    }

    public List<Map.Entry<String, String>> getRefList() {
        return refList;
    }

    /** Appends the pair referencing column = referenced column. */
    public void addReference(String fkColumn, String pkColumn) {
        refList.add(new AbstractMap.SimpleImmutableEntry<String, String>(fkColumn, pkColumn));
    }

    private String sortKey() {
        return (fkTableSchema + "." + fkTableName + "|" + pkTableSchema + "." + pkTableName + "|" + name).toLowerCase();
    }

    @Override
    public int compareTo(ForeignKey other) {
        return sortKey().compareTo(other.sortKey());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ForeignKey && compareTo((ForeignKey) obj) == 0;
    }

    @Override
    public int hashCode() {
        return sortKey().hashCode();
    }

    /**
     * Compares two reference lists pair by pair, ignoring case; a shorter list that matches the
     * start of the longer one comes first.
     */
    protected static int compareRefLists(List<Map.Entry<String, String>> first, List<Map.Entry<String, String>> second) {
        for (int i = 0; i < Math.min(first.size(), second.size()); i++) {
            int c = first.get(i).getKey().compareToIgnoreCase(second.get(i).getKey());
            if (c == 0)
                c = first.get(i).getValue().compareToIgnoreCase(second.get(i).getValue());
            if (c != 0)
                return c;
        }
        return Integer.compare(first.size(), second.size());
    }
}
