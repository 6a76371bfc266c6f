/*
 * Callback given the table graph, a Queue holding a from/to table pair, depth limits and a
 * DBModelInterface; it returns an int.
 */
package graphtraversal;

import dao.DBModelInterface;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;

public interface ChildrenCallback {
    public int function(DirectedSparseMultigraph<ExtendedTable, TableRelation> graph,
                               Queue queue, int maxDep, int depth, DBModelInterface collectPusherSchema) throws Exception;
    
}
