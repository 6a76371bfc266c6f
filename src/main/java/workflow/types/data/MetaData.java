package workflow.types.data;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Column names of a data set, by 0-based index; names are looked up ignoring case.
 */
public class MetaData {
    private final List<String> columnNames = new ArrayList<>();
    private final Map<String, Integer> columnIndexes = new HashMap<>();

    MetaData(ResultSetMetaData rsmd) throws SQLException {
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            String name = rsmd.getColumnLabel(i);
            columnNames.add(name);
            columnIndexes.putIfAbsent(name.toLowerCase(), i - 1);
        }
    }

    String getColumnName(int index) {
        return columnNames.get(index);
    }

    /** The index of the column, or null for an unknown name. */
    Integer getColumnIndex(String name) {
        return columnIndexes.get(name.toLowerCase());
    }

    int getColumnCount() {
        return columnNames.size();
    }
}
