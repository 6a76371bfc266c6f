/*
 * Runs one archive with the delete flag set and the first flag false, then checks over plain JDBC
 * which rows remain in each example table. It also checks the graph window the run leaves open:
 * the number of tables it shows and the tool tips of its vertices and edges. The window is found
 * by title among all AWT frames, and the viewer's private tool tip transformers are read by
 * reflection.
 */
package archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import graphtraversal.ExtendedTable;
import graphtraversal.TableRelation;

import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A run with Delete ticked on a fresh stand-in database (this class runs in a JVM of its own),
 * not in test mode, so the deletions are committed and the graph window opens (under a display).
 */
public class DeleteRunTest {

    /**
     * Ids are read in ascending order, so each table's remaining rows compare as one list string
     * such as [3, 4].
     */
    private static List<String> ids(Statement s, String table) throws Exception {
        List<String> ids = new ArrayList<String>();
        try (ResultSet rs = s.executeQuery("SELECT id FROM " + table + " ORDER BY id")) {
            while (rs.next())
                ids.add(rs.getString(1));
        }
        return ids;
    }

    @Test
    public void deleteRemovesExactlyTheDeletableRows() throws Exception {
        // The run must finish first: the row checks read what it committed, and the window check
        // needs the frame it opened.
        new AppStart_GUI().beginOper("mssql.orders", false, false, true, true);
        checkGraphWindowToolTips();
        Class.forName("standin.mssql.MSSQLStandInDriver");
        try (Connection c = DriverManager.getConnection("jdbc:mssqlstandin:example", "sa", ""); Statement s = c.createStatement()) {
            // Remaining ids: orders 3 and 4, order_line 4 and 5, shipment 2; customer and region
            // keep ids 1 to 3 and 1 to 2, and product is checked by count only.
            assertEquals("[3, 4]", ids(s, "orders").toString());
            assertEquals("[4, 5]", ids(s, "order_line").toString());
            assertEquals("[2]", ids(s, "shipment").toString());
            assertEquals("[1, 2, 3]", ids(s, "customer").toString());
            assertEquals("[1, 2]", ids(s, "region").toString());
            try (ResultSet rs = s.executeQuery("SELECT COUNT(1) FROM product")) {
                rs.next();
                assertEquals(3, rs.getInt(1));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static String toolTip(VisualizationViewer<ExtendedTable, TableRelation> vv, String field, Object item) throws Exception {
        // The transformer named by field is a private field of VisualizationViewer, so it is read
        // by reflection and applied directly to the vertex or edge.
        Field f = VisualizationViewer.class.getDeclaredField(field);
        f.setAccessible(true);
        return ((org.apache.commons.collections15.Transformer<Object, String>) f.get(vv)).transform(item);
    }

    /** The window shows the kept graph with the tool tips of VertexLabeller and EdgeLabeller. */
    @SuppressWarnings("unchecked")
    private static void checkGraphWindowToolTips() throws Exception {
        // The last frame with this title wins; if none matches, window stays null and the cast
        // below throws.
        Frame window = null;
        for (Frame frame : Frame.getFrames())
            if (frame.getTitle().equals("Traversal on dbo.orders"))
                window = frame;
        // The viewer is expected to be the first component of the JFrame's content pane.
        VisualizationViewer<ExtendedTable, TableRelation> vv = (VisualizationViewer<ExtendedTable, TableRelation>) ((Container) ((javax.swing.JFrame) window).getContentPane()).getComponent(0);
        Graph<ExtendedTable, TableRelation> graph = vv.getGraphLayout().getGraph();
        assertEquals(6, graph.getVertexCount());
        for (ExtendedTable table : graph.getVertices()) {
            String tip = toolTip(vv, "vertexToolTipTransformer", table);
            // The orders tip must hold its qualified name, its collect table CvCollect3, its role,
            // both counts and a column in an HTML table cell.
            if (table.getName().equals("orders"))
                assertTrue(tip, tip.contains("dbo.orders") && tip.contains("CvCollect3") && tip.contains("Driving, rows deleted")
                        && tip.contains("archived 3, deleted 3") && tip.contains("<td>id integer</td>"));
            if (table.getName().equals("customer"))
                assertTrue(tip, tip.contains("Parent, rows archived only") && tip.contains("archived 2, deleted 0"));
        }
        for (TableRelation edge : graph.getEdges()) {
            String tip = toolTip(vv, "edgeToolTipTransformer", edge);
            // The edge tip names the relation as name, parent and child joined by dots, the column
            // pair as parent=child, and the child's collect table, CvCollect2 for order_line.
            if (edge.getName().equals("fk_line_order"))
                assertTrue(tip, tip.contains("fk_line_order.dbo.orders.dbo.order_line") && tip.contains("id=order_id")
                        && tip.contains("CvCollect2"));
        }
        // Every frame is disposed so no window outlives the test.
        for (Frame frame : Frame.getFrames())
            frame.dispose();
    }
}
