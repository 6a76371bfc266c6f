package archive;

import dao.DBModelInterface;

import databasemodel.Column;

import graphtraversal.ExtendedTable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import utilities.SystemOut;

/**
 * Runs a job for the agent's parent process: holds the job's Config and the tables of the graph
 * being archived, and reports progress to the parent. No parent process is connected in the
 * archiver program, so the reports are written to the log.
 */
public class Controller {
    @Getter
    private final Config config;
    @Getter
    private DBModelInterface archiveDestinationDataSource;
    @Getter
    @Setter
    private boolean createIndexImmediately = false;
    private final Map<String, ExtendedTable> tables = new HashMap<String, ExtendedTable>();

    public Controller(Config config) {
        this.config = config;
    }

    public boolean connectedToParent() {
        return false;
    }

    /** Throws when the job has been asked to stop (the running thread was interrupted). */
    public void pollParent() throws InterruptedException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException("Job interrupted");
    }

    public void setArchiveDestinationDataSource(DBModelInterface destDB) {
        this.archiveDestinationDataSource = destDB;
    }

    /** The tables of the graph being worked on; they give the primary keys and the driving table. */
    public void setTables(Collection<ExtendedTable> graphTables) {
        tables.clear();
        for (ExtendedTable t : graphTables)
            tables.put(t.getFullName().toLowerCase(), t);
    }

    /** The key columns of a graph table; empty for a table that is not in the graph. */
    public Collection<Column> lookupPrimaryKeys(String tableFullName) {
        ExtendedTable t = tables.get(tableFullName.toLowerCase());
        return t == null ? Collections.<Column>emptyList() : t.getKeyColumns();
    }

    public ExtendedTable getDrivingTableInGraph() {
        for (ExtendedTable t : tables.values())
            if (t.isDriving())
                return t;
        return null;
    }

    public void warningToParent(String function, String message) {
        SystemOut.println("[to parent] warning " + function + " " + message);
    }

    public void pruningToParent(int rowsDeleted) {
        SystemOut.println("[to parent] pruned " + rowsDeleted + " rows");
    }

    public void pruningDoneToParent(String tableFullName, long totalRows) {
        SystemOut.println("[to parent] pruning of " + tableFullName + " done, " + totalRows + " rows");
    }

    public void dataPumpProgressToParent(int soFar, int totalWork) {
        SystemOut.println("[to parent] data pump progress " + soFar + " of " + totalWork);
    }

    public void collectToParent(String path, boolean deleteAfterCollect) {
        SystemOut.println("[to parent] collect " + path + (deleteAfterCollect ? " (delete after)" : ""));
    }

    public void sendBrowseInfoToParent(Map<String, Long> tableRows) {
        SystemOut.println("[to parent] browse info for " + tableRows.size() + " tables: " + tableRows);
    }
}
