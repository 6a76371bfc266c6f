package workflow.types.data;

import telnerex.cte.workflow.annotations.XmlField;
import telnerex.msgs.CvEntities.CommCellEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Container for row-based data retrieved from a database or some other
 * tabular data source. The structure is very similar to a java.sql.ResultSet
 * however the information is stored in-memory.</p>
 */
public class DataSet implements ResultSet, Iterable<DataRow> {

	/**
	 * These serialized counts are plain fields; getRowCount and getColumnCount never read or
	 * update them.
	 */
	@XmlField(name = "rowCount")
	public Integer rowCount;

	@XmlField(name = "columnCount")
	public Integer columnCount;

	@XmlField(name = "commCell")
	public List<CommCellEntity> commCell = new ArrayList<>();

	@XmlField(name = "row")
	private List<DataRow> rows = new ArrayList<>();

	private MetaData metaData;

	/**
	 * -1 means before the first row; hasNext must be called before any get.
	 */
	private int rowIndex = -1;

	/**
	 * <p>Moves to the next row in the buffer. Returns false when no rows remain.</p>
	 */
	@Override
	public boolean hasNext() {
		// Advances the cursor as a side effect, so calling hasNext twice skips a row.
		if (rowIndex + 1 < rows.size()) {
			rowIndex++;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object get(String columnName) {
		// Reads the current row; before the first hasNext, index -1 throws
		// IndexOutOfBoundsException.
		return rows.get(rowIndex).get(columnName);
	}

	@Override
	public Object get(int columnIndex) {
		return rows.get(rowIndex).get(columnIndex);
	}

	public DataSet() {
	}

	public DataSet(List<DataRow> rows, List<CommCellEntity> commCell) {
		// Both lists are kept as given; metaData stays null, so column names come from the first
		// row.
		this.rows = rows;
		this.commCell = commCell;
	}

	public DataSet(java.sql.ResultSet resultSet, CommCellEntity commCell) throws SQLException {
		this.commCell.add(commCell);
		initResult(resultSet);
	}

	public DataSet(java.sql.ResultSet resultSet, List<CommCellEntity> commCellEntity) throws SQLException {
		this.commCell = commCellEntity;
		initResult(resultSet);
	}

	/**
	 * Reads every remaining row into memory; all rows share one MetaData instance.
	 */
	private void initResult(java.sql.ResultSet resultSet) throws SQLException {
		this.metaData = new MetaData(resultSet.getMetaData());
		while (resultSet.next()) {
			rows.add(new DataRow(metaData, resultSet));
		}
	}

	/**
	 * <p>Adds a row to the data set.</p>
	 * @param row to add
	 */
	public void add(DataRow row) {
		rows.add(row);
	}

	/**
	 * <p>Gets the number of rows in the data set.</p>
	 */
	public int getRowCount() {
		return rows.size();
	}

	/**
	 * <p>Gets the number of columns in the data set.</p>
	 */
	public int getColumnCount() {
		// Prefers metadata, then the first row; an empty set without metadata gives 0.
		if (metaData != null) {
			return metaData.getColumnCount();
		} else if (rows.size() > 0) {
			return rows.get(0).getColumnCount();
		} else {
			return 0;
		}
	}

	/**
	 * <p>Gets entire column by index.</p>
	 */
	public List<Object> getColumn(int columnIndex) {
		List<Object> column = new ArrayList<>();
		for (DataRow row : rows) {
			column.add(row.get(columnIndex));
		}
		return column;
	}

	/**
	 * <p>Gets entire column by name.</p>
	 */
	public List<Object> getColumn(String columnName) {
		List<Object> column = new ArrayList<>();
		// Each row adds one entry, so the list length equals the row count; unknown names add
		// null.
		for (DataRow row : rows) {
			column.add(row.get(columnName));
		}
		return column;
	}

	/**
	 * <p>Gets the name of the column given the column index.</p>
	 * @return name of the column. Returns an empty string if data set is empty.
	 */
	public String getColumnName(int columnIndex) {
		if (metaData != null) {
			return metaData.getColumnName(columnIndex);
		} else if (rows.size() > 0) {
			return rows.get(0).getColumnName(columnIndex);
		} else {
			return "";
		}
	}

	/**
	 * <p>Gets metadata object.</p>
	 */
	public MetaData getMetaData() {
		return metaData;
	}

	/**
	 * <p>Returns the number of rows in the data set.</p>
	 * @see #getRowCount()
	 */
	public int size() {
		return rows.size();
	}

	/**
	 * <p>Returns first comm cell from list.</p>
	 */
	public CommCellEntity getCommCell() {
		// A null or empty list gives null.
		if (commCell != null && commCell.size() > 0) {
			return commCell.get(0);
		} else {
			return null;
		}
	}

	/**
	 * <p>Returns full list of comm cell.</p>
	 */
	public List<CommCellEntity> getCommCells() {
		return commCell;
	}

	/**
	 * Moves the index pointer to first row in buffer.
	 */
	public void moveFirst() {
		// Resets to before the first row; the next hasNext moves to row 0.
		rowIndex = -1;
	}

	/**
	 * <p>Gets first row found. Does not change the position of the row pointer. Does
	 * not interfere with buffer iteration.</p>
	 */
	public DataRow getFirst() {
		if (rows.size() > 0) {
			return rows.get(0);
		} else {
			return null;
		}
	}

	/**
	 * <p>Returns all rows in the buffer. Does not change the position of the row
	 * pointer. Does not interfere with buffer iteration.</p>
	 */
	public List<DataRow> getRows() {
		// Live list; adding to it changes this data set.
		return this.rows;
	}

	@Override
	public Iterator<DataRow> iterator() {
		return rows.iterator();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) {
			if (i > 0) {
				// Rows are separated by the platform line separator; columns within a row by
				// commas.
				buffer.append(System.getProperty("line.separator"));
			}
			buffer.append(String.valueOf(rows.get(i)));
		}
		return buffer.toString();
	}
	
}
