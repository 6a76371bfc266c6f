package workflow.types.data;

/**
 * Cursor over rows: hasNext moves to the next row, get reads a column of the current row by name
 * or by 0-based index.
 */
public interface ResultSet {
    boolean hasNext();

    Object get(String columnName);

    Object get(int columnIndex);
}
