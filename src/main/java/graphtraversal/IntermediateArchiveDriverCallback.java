/*
 * Callback given a table and a DBModelInterface; it returns an int and may throw.
 */
package graphtraversal;

import dao.DBModelInterface;

public interface IntermediateArchiveDriverCallback {
    public int function(ExtendedTable table, DBModelInterface archiveDefinition) throws Exception;
}
