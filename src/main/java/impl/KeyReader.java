package impl;

import graphtraversal.TableRelation;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.support.DatabaseMetaDataCallback;

/**
 * Metadata callback that reads the foreign keys of the given tables of one schema. Each foreign
 * key becomes one TableRelation with its column pairs in key order.
 */
class KeyReader implements DatabaseMetaDataCallback {
    private final String schemaName;
    private final Collection<String> tables;

    KeyReader(String schemaName, Collection<String> tables) {
        this.schemaName = schemaName;
        this.tables = tables;
    }

    @Override
    public Object processMetaData(DatabaseMetaData dbmd) throws SQLException {
        Map<String, TableRelation> keys = new LinkedHashMap<String, TableRelation>();
        for (String table : tables) {
            // getImportedKeys orders the rows by referenced table and key sequence
            try (ResultSet rs = dbmd.getImportedKeys(null, schemaName, table)) {
                while (rs.next()) {
                    String fkSchema = rs.getString("FKTABLE_SCHEM");
                    String fkTable = rs.getString("FKTABLE_NAME");
                    String pkSchema = rs.getString("PKTABLE_SCHEM");
                    String pkTable = rs.getString("PKTABLE_NAME");
                    String name = rs.getString("FK_NAME");
                    if (name == null)
                        name = "FK_" + fkTable + "_" + pkTable;
                    String id = fkSchema + "." + fkTable + "." + name;
                    TableRelation relation = keys.get(id);
                    if (relation == null) {
                        relation = new TableRelation(name, fkSchema, fkTable, pkSchema, pkTable);
                        keys.put(id, relation);
                    }
                    relation.addReference(rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME"));
                }
            }
        }
        return new ArrayList<TableRelation>(keys.values());
    }
}
