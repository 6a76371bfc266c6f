package archive;

import dao.DBModelInterface;

import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;

/**
 * Names the archive tables: the graph's archive prefix followed by the source table's schema and
 * name, in the form the destination database uses for names (dbo.orders becomes arch_dbo_orders).
 */
public class ArchiveNameManagerBase {
    private final GraphProcessor graphOper;
    private final DBModelInterface destDB;

    /** The first argument is not used; callers pass null. */
    public ArchiveNameManagerBase(Object unused, GraphProcessor graphOper, DBModelInterface destDB) {
        this.graphOper = graphOper;
        this.destDB = destDB;
    }

    public String getArchiveTableName(ExtendedTable table) {
        return destDB.transformName(graphOper.getArchivePrefix() + table.getSchema() + "_" + table.getName());
    }
}
