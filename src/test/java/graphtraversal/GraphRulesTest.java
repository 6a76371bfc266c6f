/*
 * Checks graph rules on small hand-built schemas in dbo: comparison of relation lists, strongly
 * connected components from SCCFinder.tarjan, the pruning and role marking of cleanUpGraph around
 * a driving table, and equality of CollectSequence. Every relation comes from fk, which links one
 * child column to the parent's id, and tables are built fresh by t and matched to graph vertices
 * by schema and name.
 */
package graphtraversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class GraphRulesTest {

    /**
     * Two calls with the same arguments give separate relations that compareLists must treat as
     * equal.
     */
    private static TableRelation fk(String name, String child, String parent, String childCol) {
        TableRelation r = new TableRelation(name, "dbo", child, "dbo", parent);
        r.addReference(childCol, "id");
        return r;
    }

    private static ExtendedTable t(String name) {
        return new ExtendedTable("dbo", name);
    }

    @Test
    public void compareListsIgnoresOrderButNotColumns() throws Exception {
        TableRelation a = fk("fk_a", "b", "a", "a_id"), b = fk("fk_b", "c", "b", "b_id");
        // The same relations in reverse order match; a different child column, or a list one
        // relation shorter, does not.
        assertTrue(TableRelation.compareLists(Arrays.asList(a, b), Arrays.asList(fk("fk_b", "c", "b", "b_id"), fk("fk_a", "b", "a", "a_id"))));
        assertFalse(TableRelation.compareLists(Arrays.asList(a, b), Arrays.asList(a, fk("fk_b", "c", "b", "other_id"))));
        assertFalse(TableRelation.compareLists(Arrays.asList(a, b), Arrays.asList(a)));
    }

    @Test
    public void tarjanFindsTheCycle() {
        ArrayList<ExtendedTable> tables = new ArrayList<ExtendedTable>(Arrays.asList(t("a"), t("b"), t("c"), t("d")));
        // ab, bc and ca close the cycle a, b, c; cd hangs d off c, so d forms a component of its
        // own.
        ArrayList<TableRelation> fks = new ArrayList<TableRelation>(Arrays.asList(fk("ab", "b", "a", "x"), fk("bc", "c", "b", "x"),
                fk("ca", "a", "c", "x"), fk("cd", "d", "c", "x")));
        DirectedSparseMultigraph<ExtendedTable, TableRelation> g = GraphProcessor.constructGraph(tables, fks);
        // tarjan needs the graph's own vertex for a, looked up by equality from a new
        // ExtendedTable.
        ArrayList<ArrayList<ExtendedTable>> sccs = new SCCFinder().tarjan(GraphProcessor.getVertexReference(t("a"), g), g);
        // The expected string fixes the order of the components, d first, and of the tables within
        // the cycle.
        assertEquals("[[dbo.d], [dbo.c, dbo.b, dbo.a]]", sccs.toString());
    }

    /** region <- customer <- orders <- line, customer <- note: note is neither below orders nor above a kept table. */
    @Test
    public void cleanUpKeepsWhatIsBelowTheDriverAndAboveAnyKeptTable() throws Exception {
        // audit has no relation at all and must be dropped, as note is.
        ArrayList<ExtendedTable> tables = new ArrayList<ExtendedTable>(Arrays.asList(t("region"), t("customer"), t("note"), t("orders"), t("line"), t("audit")));
        // f5 makes orders refer to itself through a parent column.
        ArrayList<TableRelation> fks = new ArrayList<TableRelation>(Arrays.asList(fk("f1", "customer", "region", "x"), fk("f2", "note", "customer", "x"),
                fk("f3", "orders", "customer", "x"), fk("f4", "line", "orders", "x"), fk("f5", "orders", "orders", "parent")));
        DirectedSparseMultigraph<ExtendedTable, TableRelation> g = new GraphProcessor(null).cleanUpGraph(t("orders"),
                GraphProcessor.constructGraph(tables, fks));
        // Four tables remain: region, customer, orders and line.
        assertEquals(4, g.getVertexCount());
        assertFalse(g.containsVertex(t("note")) || g.containsVertex(t("audit")));
        ExtendedTable orders = GraphProcessor.getVertexReference(t("orders"), g), line = GraphProcessor.getVertexReference(t("line"), g);
        ExtendedTable region = GraphProcessor.getVertexReference(t("region"), g);
        // The driver and the table below it are both marked for row deletion; region, above, is a
        // parent whose rows are not deleted.
        assertTrue(orders.isDriving() && orders.isDeleteRows() && line.isChild() && line.isDeleteRows());
        assertTrue(region.isParent() && !region.isDeleteRows() && region.getChildFlag() == -1);
    }

    /** One collect table is one key, whatever sequence number it was collected at. */
    @Test
    public void collectSequencesOfOneCollectTableAreOneKey() {
        // The sequence number is left out of equality: the same table and collect table at
        // sequence 2 is found, another collect table at 1 is not.
        HashSet<CollectSequence> set = new HashSet<CollectSequence>(Arrays.asList(new CollectSequence(t("orders"), "CvCollect3", 1)));
        assertTrue(set.contains(new CollectSequence(t("orders"), "CvCollect3", 2)));
        assertFalse(set.contains(new CollectSequence(t("orders"), "CvCollect2", 1)));
    }
}
