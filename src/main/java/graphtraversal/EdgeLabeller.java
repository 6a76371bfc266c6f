package graphtraversal;

import dao.DBModelInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ToolTipManager;

import org.apache.commons.collections15.Transformer;

//transformer implementation in order to set the edge label
public class EdgeLabeller implements Transformer<TableRelation, String> {
	private DBModelInterface utl;
	private GraphProcessor graphOper;

	/**
	 * Holds the model and processor only to look up the collect table for each edge.
	 */
	public EdgeLabeller(DBModelInterface utl, GraphProcessor graphOper) {
		super();
		this.utl = utl;
		this.graphOper = graphOper;
	}

	/*
	 * Override the transform method in order to set the edge label from the
	 * relationship data of the edge
	 */
	@Override
	public final String transform(TableRelation edge) {
		// Sets the delay on the shared ToolTipManager, so it applies to every tooltip in the
		// application and is reset on each label.
		ToolTipManager.sharedInstance().setDismissDelay(7000);
		StringBuilder toolTipString = new StringBuilder();
		StringBuffer colRelationsSB = new StringBuffer();
		StringBuffer collectTableSB = new StringBuffer();
		StringBuffer nRowsSB = new StringBuffer();
		List<Map.Entry<String, String>> refList = edge.getRefList();
		// Each pair is printed as value=key, joined by <br> with none after the last.
		for(int i =0; i < refList.size(); i++){
			Map.Entry<String, String> entry = refList.get(i);
			colRelationsSB.append(entry.getValue()).append("=").append(entry.getKey());
			if(i != refList.size() -1){
				colRelationsSB.append("<br>");
			}
		}
		// The key uses the driving table's schema with the edge's FK table name, so only FK tables
		// in that schema are found. A missing entry appends the text "null".
		collectTableSB.append(utl.getCollectMap().get(new ExtendedTable(graphOper.getDrivingTable().getSchema(), edge.getFkTableName())));
		ArrayList<Integer> nRows = edge.getnRows();
		// Counts are comma-joined with no trailing comma, e.g. [10, 4] gives "10,4".
		for(int i =0; i< nRows.size(); i++){
			nRowsSB.append(nRows.get(i));
			if(i != nRows.size() - 1){
				nRowsSB.append(",");
			}
		}
		/* Create Tool tip string in html format to display */
		/*
		 * Build html code to display table format value for edge object
		 */
		toolTipString.append("<html>").append("<table border = '2'>").append("<tr>")
				.append("<td>").append("Edge").append("</td>").append("<td>").append(edge.toString())
				.append("</td>").append("</tr>").append("<tr>").append("<td>").append("Relationship").append("</td>").append("<td>")
				.append(colRelationsSB.toString()).append("</td>").append("</tr>").append("<tr>").append("<td>")
				.append("Result Collection").append("</td>").append("<td>").append(collectTableSB.toString()).append("</td>").append("</tr>").append("<tr>")
				.append("<td>").append("# Rows").append("</td>").append("<td>").append(nRowsSB.toString()).append("<br>")
				.append("</td>").append("</tr>").append("</table>").append("</html>");

		return toolTipString.toString();

	}
}
