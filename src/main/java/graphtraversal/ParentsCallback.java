/*
 * Callback given the table graph, a parent and child table, a driving table, a limit and a
 * DBModelInterface; it returns an int and may throw.
 */
package graphtraversal;

import dao.DBModelInterface;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;

public interface ParentsCallback {
    public int function(DirectedSparseMultigraph<ExtendedTable, TableRelation> graph,
                               ExtendedTable parent, ExtendedTable child, ExtendedTable derivingTable, int max, DBModelInterface collectPusherSchema) throws Exception;
}
