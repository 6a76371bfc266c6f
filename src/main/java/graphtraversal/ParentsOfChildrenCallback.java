/*
 * Callback given the table graph, a child table, the initial driving table, a depth and a
 * DBModelInterface; it returns an int and may throw.
 */
package graphtraversal;

import dao.DBModelInterface;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;

public interface ParentsOfChildrenCallback {
    public int function(DirectedSparseMultigraph<ExtendedTable, TableRelation> graph,
                               ExtendedTable child, ExtendedTable initialDrivingTable, int depth, DBModelInterface collectPusherSchema) throws Exception;
}
