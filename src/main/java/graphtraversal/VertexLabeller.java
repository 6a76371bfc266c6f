/*
 * Builds the HTML tool tip for a table vertex in a JUNG graph view. It is a bordered two-column
 * table holding the table's full name, its collect table from the database model's collect map,
 * its role, its four role flags, its archived and deleted row counts and its key columns. The
 * flags and counts show what GraphProcessor's cleanUpGraph and traverseForArchiving set on the
 * table.
 */
package graphtraversal;

import dao.DBModelInterface;

import databasemodel.Column;

import javax.swing.ToolTipManager;

import org.apache.commons.collections15.Transformer;

//transformer implementation in order to set the vertex tool tip
public class VertexLabeller<V> implements Transformer<V, String> {
	private DBModelInterface utl;
	private GraphProcessor graphOper;

	public VertexLabeller(DBModelInterface utl, GraphProcessor graphOper) {
		super();
		this.utl = utl;
		this.graphOper = graphOper;
	}

	/*
	 * Tool tip of a table: its collect table, its role flags, the rows collected for it and its
	 * key columns, as an html table like EdgeLabeller's.
	 */
	@Override
	public final String transform(V vertex) {
		// The delay is set on the shared Swing manager at each call, so every tool tip in the
		// application stays up for seven seconds.
		ToolTipManager.sharedInstance().setDismissDelay(7000);
		// A vertex that is not an ExtendedTable throws ClassCastException here.
		ExtendedTable table = (ExtendedTable) vertex;
		StringBuffer keysSB = new StringBuffer();
		for (Column col : table.getKeyColumns()) {
			// Each key column goes on its own line; a table without keys leaves the Key cell
			// empty.
			if (keysSB.length() != 0) {
				keysSB.append("<br>");
			}
			keysSB.append(col.getColumnName()).append(" ").append(col.getColumnType());
		}
		// Driving is tested first; any table that is neither driving nor a parent is shown as
		// Child.
		String role = table.equals(graphOper.getDrivingTable()) ? "Driving" : table.isParent() ? "Parent" : "Child";
		StringBuilder toolTipString = new StringBuilder();
		toolTipString.append("<html>").append("<table border = '2'>");
		row(toolTipString, "Table", table.getFullName());
		row(toolTipString, "Result Collection", utl.getCollectMap().get(table));
		row(toolTipString, "Role", role + (table.isDeleteRows() ? ", rows deleted" : ", rows archived only"));
		row(toolTipString, "Flags", "driving=" + table.getDrivingFlag() + " parent=" + table.getParentFlag()
				+ " child=" + table.getChildFlag() + " delete=" + table.getDeleteRowsFlag());
		row(toolTipString, "# Rows", "archived " + table.getArchivedRowCount() + ", deleted " + table.getDeletedRowCount());
		row(toolTipString, "Key", keysSB.toString());
		toolTipString.append("</table>").append("</html>");
		return toolTipString.toString();
	}

	/**
	 * A null value is appended as the text "null".
	 */
	private static void row(StringBuilder sb, String name, String value) {
		sb.append("<tr>").append("<td>").append(name).append("</td>").append("<td>").append(value).append("</td>").append("</tr>");
	}
}
