/*
 * Adds traversal state to a Table. The parent, child, driving and delete-rows flags start at -1
 * and count as set only when positive. Archived and deleted row counts also start at -1. It keeps
 * a per-column collation map that rejects conflicting values and a sorted set of pseudo queries
 * joined by newlines. populateFromMetaData refills columns and key columns from JDBC
 * DatabaseMetaData.
 */
package graphtraversal;

import databasemodel.Column;
import databasemodel.Table;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/*
 * Extend Table class by defining whether table is parent or child.
 */
public class ExtendedTable extends Table {
	/**
	 * Here -1 means untouched: visited() tests for exactly -1, while isParent and isChild need a
	 * value above 0. A flag set to 0 therefore marks the table visited without making it a parent
	 * or child.
	 */
	private int parentFlag = -1;
	private int childFlag = -1;
	private int drivingFlag = -1;
	private int deleteRowsFlag = -1;
	/**
	 * Keys are column names as given, so lookups are case-sensitive here, unlike the
	 * case-insensitive name match in populateFromMetaData.
	 */
	private HashMap<String, String> columnCollationMap = new HashMap<String, String>();

	/**
	 * The first collation for a column is stored, and a later one equal ignoring case is a no-op.
	 * For example, "Latin1" then "latin1" passes, but a third, different name throws SQLException.
	 * An empty collation throws Exception, and a null one fails at isEmpty.
	 */
	public void setColumnCollection(String column, String collation) throws Exception {
		if (!collation.isEmpty()) {
			if (!this.columnCollationMap.containsKey(column)) {
				this.columnCollationMap.put(column, collation);
				return;
			} else if (this.columnCollationMap.get(column).compareToIgnoreCase(collation) == 0)
				return;
			else
				throw new SQLException(
						"Detacted table column collation change, abort here.");
		} else
			throw new Exception("Collation Name is empty.");
	}

	public String getColumnCollection(String column) {
		return this.columnCollationMap.get(column);
	}

	public boolean isContainColumnCollation(String columnName) {
		return this.columnCollationMap.containsKey(columnName);
	}
	
	public int getDrivingFlag() {
        return drivingFlag;
    }

    public void setDrivingFlag(int drivingFlag) {
        this.drivingFlag = drivingFlag;
    }

    public int getDeleteRowsFlag() {
        return deleteRowsFlag;
    }

    public void setDeleteRowsFlag(int deleteFlag) {
        this.deleteRowsFlag = deleteFlag;
    }

    public ExtendedTable(final String tableOwner, final String name) {
		super(tableOwner, name);
	}

	public final int getParentFlag() {
		return parentFlag;
	}

	public final void setParentFlag(int parentFlag) {
		this.parentFlag = parentFlag;
	}

	public final int getChildFlag() {
		return childFlag;
	}

	public final void setChildFlag(int childFlag) {
		this.childFlag = childFlag;
	}

	/*
	 * Function to test if this table has already been visited
	 */
	public final boolean visited() {
		// True once either the parent or child flag has left -1; the driving and delete flags play
		// no part.
		if (parentFlag == -1 && childFlag == -1)
			return false;
		else
			return true;
	}

	@Override
	public final String toString() {
		return this.fullName;
	}

	@Override
	public final int hashCode() {
		// Delegates to Table, so HashMap keys such as the collect map behave exactly as Table
		// hashes; final keeps subclasses from changing it.
		return super.hashCode();
	}

	private int archivedRowCount = -1;
	private int deletedRowCount = -1;

	public int getArchivedRowCount() {
		return archivedRowCount;
	}

	public void setArchivedRowCount(int archivedRowCount) {
		this.archivedRowCount = archivedRowCount;
	}

	public int getDeletedRowCount() {
		return deletedRowCount;
	}

	public void setDeletedRowCount(int deletedRowCount) {
		this.deletedRowCount = deletedRowCount;
	}

	private Object attachedObject = null;

	public Object getAttachedObject() {
		return attachedObject;
	}

	public void setAttachedObject(Object attachedObject) {
		this.attachedObject = attachedObject;
	}

	public boolean isParent() {
		return parentFlag > 0;
	}

	public boolean isChild() {
		return childFlag > 0;
	}

	public boolean isDriving() {
		return drivingFlag > 0;
	}

    public boolean isDeleteRows() {
        return deleteRowsFlag > 0;
    }
	
    /**
     * The TreeSet drops duplicate queries and iterates in string order.
     */
    protected Set<String> pseudoQueries = new TreeSet<String>();

    public void clearPseudoQueries() {
        pseudoQueries.clear();
    }

    public void addPseudoQuery(String s) {
        pseudoQueries.add(s);
    }

    public Collection<String> getPseudoQueries() {
        return pseudoQueries;
    }

    /**
     * For the set {"b", "a"} this returns "a\nb"; an empty set gives "".
     */
    public String getCompositePseudoQuery() {
        StringBuffer sb = new StringBuffer();
        for(String pseudoQuery : getPseudoQueries()) {
            if(sb.length() != 0) {
                sb.append("\n") ;
            }
            sb.append(pseudoQuery);
        }
        return sb.toString();
    }

    public void populateFromMetaData(DatabaseMetaData metaData) throws SQLException {
		// Clears first so repeated calls do not pile up duplicate columns.
		this.clearColumns();
        String schema = getSchema();
        String name = getName();
        // Gather the column metadata
        ResultSet columns = metaData.getColumns(null, schema, name, "%");
        while (columns.next()) {
            addColumn(new Column(columns.getString("COLUMN_NAME"), columns.getString("TYPE_NAME"), columns.getInt("COLUMN_SIZE")));
        }

        // Gather the primary keys
        ResultSet pkColumns = metaData.getPrimaryKeys(null, schema, name);
        while (pkColumns.next()) {
            String colName = pkColumns.getString("COLUMN_NAME");
            // If a key column is not among the loaded columns, it is added with a null type and
            // size -1.
            String colType = null;
            int colSize = -1;
            for(Column col : getColumns()) {
                // The match ignores case and the loop does not break, so the last matching column
                // supplies type and size.
                if(col.getColumnName().equalsIgnoreCase(colName)) {
                    colType = col.getColumnType();
                    colSize = col.getColumnSize();
                }
            }
            addKeyColumn(new Column(colName, colType, colSize));
        }

        columns.close();
        pkColumns.close();
    }
}
