/*
 * Callback given a table and a target DBModelInterface; it returns an int and may throw.
 */
package graphtraversal;

import dao.DBModelInterface;

public interface FinalArchiveDriverCallback {
    public int function(ExtendedTable table, DBModelInterface targetDb) throws Exception;
}
