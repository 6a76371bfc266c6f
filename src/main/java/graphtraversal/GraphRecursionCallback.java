/*
 * Callback given a table, the table graph and a Stack of tables; it returns a boolean and declares
 * no checked exception.
 */
package graphtraversal;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;

import java.util.Stack;

public interface GraphRecursionCallback {
    public boolean function(ExtendedTable table, DirectedSparseMultigraph<ExtendedTable, TableRelation> graph, Stack<ExtendedTable> stack);
}
