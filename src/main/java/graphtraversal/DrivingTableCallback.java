/*
 * Callback given a table, a script string and a DBModelInterface; it returns an int.
 */
package graphtraversal;

import dao.DBModelInterface;

public interface DrivingTableCallback {
    public int function(ExtendedTable table, String script, DBModelInterface collectPusherSchema) throws Exception;

}
