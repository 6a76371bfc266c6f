/*
 * Holds one row of column values together with metadata that maps names to indexes. A row is built
 * from an array, a list or the current position of a JDBC result set, and values are read by index
 * or, through the metadata, by name.
 */
package workflow.types.data;

import telnerex.cte.workflow.annotations.XmlField;

import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DataRow implements Iterable {

	/**
	 * The ResultSet constructor relies on this initial list because it only calls add; the other
	 * constructors replace it.
	 */
	@XmlField(name = "col")
	private List<Object> values = new ArrayList<>();

	private MetaData metaData;

	public DataRow(MetaData metaData, Object[] columns) {
		this.metaData = metaData;
		// Arrays.asList gives a fixed-size view, so add on such a row throws
		// UnsupportedOperationException.
		this.values = Arrays.asList(columns);
	}

	public DataRow(MetaData metaData, List<Object> columns) {
		this.metaData = metaData;
		this.values = columns;
	}

	public DataRow(MetaData metaData, java.sql.ResultSet resultSet) throws SQLException {
		this.metaData = metaData;
		for (int i = 0; i < resultSet.getMetaData().getColumnCount(); i++) {
			// JDBC columns are numbered from 1, so column i is read as i + 1.
			Object value = resultSet.getObject(i + 1);
			// CLOB values are read into strings
			if (value instanceof Clob) {
				try {
					this.values.add(IOUtils.toString(((Clob) value).getCharacterStream()));
				} catch (IOException e) {
					// Wrapping the IOException keeps SQLException as the constructor's only
					// checked exception.
					throw new SQLException(e);
				}
			} else {
				this.values.add(value);
			}
		}
	}

	public int getColumnCount() {
		return this.values.size();
	}

	public String getColumnName(int index) {
		return this.metaData.getColumnName(index);
	}

	public void add(Object value) {
		this.values.add(value);
	}

	public Object get(int index) {
		return this.values.get(index);
	}

	/**
	 * An unknown name returns null, the same result as a column whose value is null.
	 */
	public Object get(String columnName) {
		Integer index = this.metaData.getColumnIndex(columnName);
		if (index != null) {
			return this.values.get(index);
		}
		return null;
	}

	public List<Object> getColumns() {
		return values;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public Iterator iterator() {
		return values.iterator();
	}

	@Override
	public String toString() {
		// For values 1, null and "a" this builds "1,null,a".
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < getColumnCount(); i++) {
			if (i > 0) {
				buffer.append(",");
			}
			buffer.append(String.valueOf(get(i)));
		}
		return buffer.toString();
	}

}
