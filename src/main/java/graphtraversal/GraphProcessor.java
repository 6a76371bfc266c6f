package graphtraversal;

import dao.DBModelInterface;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the table graph (an edge runs from the referenced, parent table to the referencing,
 * child table), keeps the part that matters for the driving table, gives every relation its
 * pushers and collects the rows to archive.
 *
 * Collecting runs the driving query, then rounds of pushers until a round adds no row. Children
 * of deletable rows are pushed with a new sequence number per push; parents of any collected row
 * are pulled in with sequence number -1 (archive only). Each push that adds rows is recorded as a
 * CollectSequence and on its relation.
 */
public class GraphProcessor {
    private ExtendedTable drivingTable;
    private String archivePrefix = "ARCH_";
    private final ArrayList<CollectSequence> collectSeq = new ArrayList<CollectSequence>();
    private int nextSeqNo;

    /** Runs the driving query into the driving table's collect table. */
    private final DrivingTableCallback driverPush = new DrivingTableCallback() {
        @Override
        public int function(ExtendedTable table, String script, DBModelInterface db) throws Exception {
            int seqNo = table.isDeleteRows() ? 0 : -1;
            int n = db.runDriverQuery(table, script);
            collectSeq.add(new CollectSequence(table, db.getCollectMap().get(table), seqNo));
            return n;
        }
    };

    /** Pushes the children of the deletable rows of queue's from table into its to table. */
    private final ChildrenCallback childrenPush = new ChildrenCallback() {
        @Override
        public int function(DirectedSparseMultigraph<ExtendedTable, TableRelation> graph, Queue queue, int maxDep, int depth,
                DBModelInterface db) throws Exception {
            int added = 0;
            for (TableRelation relation : sorted(graph.findEdgeSet(queue.getFromTbl(), queue.getToTbl()))) {
                int n = push(relation, relation.getParentToChildQuery(), nextSeqNo, queue.getToTbl(), db);
                if (n > 0)
                    nextSeqNo++;
                added += n;
            }
            return added;
        }
    };

    /** Pulls the parents of the collected rows of child into parent, archive only. */
    private final ParentsCallback parentsPush = new ParentsCallback() {
        @Override
        public int function(DirectedSparseMultigraph<ExtendedTable, TableRelation> graph, ExtendedTable parent, ExtendedTable child,
                ExtendedTable derivingTable, int max, DBModelInterface db) throws Exception {
            int added = 0;
            for (TableRelation relation : sorted(graph.findEdgeSet(parent, child)))
                added += push(relation, relation.getChildToParentQuery(), -1, parent, db);
            return added;
        }
    };

    /** The argument is not used; callers pass null. */
    public GraphProcessor(Object unused) {
    }

    public ExtendedTable getDrivingTable() {
        return drivingTable;
    }

    public void setDrivingTable(ExtendedTable drivingTable) {
        this.drivingTable = drivingTable;
    }

    /** Prefix of the archive table names. */
    public String getArchivePrefix() {
        return archivePrefix;
    }

    public void setArchivePrefix(String archivePrefix) {
        this.archivePrefix = archivePrefix;
    }

    public ArrayList<CollectSequence> getCollectSeq() {
        return collectSeq;
    }

    /** The graph's own vertex equal to table (same full name), or null. */
    public static ExtendedTable getVertexReference(ExtendedTable table, DirectedSparseMultigraph<ExtendedTable, TableRelation> graph) {
        for (ExtendedTable vertex : graph.getVertices())
            if (vertex.equals(table))
                return vertex;
        return null;
    }

    public static DirectedSparseMultigraph<ExtendedTable, TableRelation> constructGraph(ArrayList<ExtendedTable> tables,
            ArrayList<TableRelation> relations) {
        DirectedSparseMultigraph<ExtendedTable, TableRelation> graph = new DirectedSparseMultigraph<ExtendedTable, TableRelation>();
        for (ExtendedTable table : tables)
            graph.addVertex(table);
        for (TableRelation relation : relations) {
            ExtendedTable parent = getVertexReference(new ExtendedTable(relation.getPkTableSchema(), relation.getPkTableName()), graph);
            ExtendedTable child = getVertexReference(new ExtendedTable(relation.getFkTableSchema(), relation.getFkTableName()), graph);
            graph.addEdge(relation, parent, child);
        }
        return graph;
    }

    /**
     * Keeps the driving table, every table below it and every table above a kept table; the rest
     * is removed. Tables below the driving table (and the driving table) have their rows deleted;
     * the tables only above are parents whose rows are archived only.
     */
    public DirectedSparseMultigraph<ExtendedTable, TableRelation> cleanUpGraph(ExtendedTable drivingTable,
            DirectedSparseMultigraph<ExtendedTable, TableRelation> graph) throws Exception {
        ExtendedTable driver = getVertexReference(drivingTable, graph);
        if (driver == null)
            throw new Exception("Driving table " + drivingTable + " is not in the graph");
        Set<ExtendedTable> below = reach(graph, Collections.singleton(driver), true);
        Set<ExtendedTable> kept = reach(graph, below, false);
        for (ExtendedTable vertex : new ArrayList<ExtendedTable>(graph.getVertices()))
            if (!kept.contains(vertex))
                graph.removeVertex(vertex);
        for (ExtendedTable vertex : graph.getVertices()) {
            boolean isBelow = below.contains(vertex);
            vertex.setDrivingFlag(vertex == driver ? 1 : 0);
            vertex.setChildFlag(vertex == driver ? 0 : isBelow ? 1 : -1);
            vertex.setParentFlag(isBelow ? 0 : 1);
            vertex.setDeleteRowsFlag(isBelow ? 1 : 0);
        }
        return graph;
    }

    /** The start tables and all tables reached from them along successors (down) or predecessors. */
    private static Set<ExtendedTable> reach(DirectedSparseMultigraph<ExtendedTable, TableRelation> graph, Collection<ExtendedTable> start,
            boolean down) {
        Set<ExtendedTable> seen = new LinkedHashSet<ExtendedTable>(start);
        Deque<ExtendedTable> todo = new ArrayDeque<ExtendedTable>(start);
        while (!todo.isEmpty()) {
            ExtendedTable table = todo.poll();
            for (ExtendedTable next : down ? graph.getSuccessors(table) : graph.getPredecessors(table))
                if (seen.add(next))
                    todo.add(next);
        }
        return seen;
    }

    /** Gives each relation its parent-to-child and child-to-parent pusher. */
    public void setQueries(DirectedSparseMultigraph<ExtendedTable, TableRelation> graph, DBModelInterface db) throws Exception {
        for (TableRelation relation : sorted(graph.getEdges())) {
            relation.setParentToChildQuery(db.getPusherParentToChild(relation));
            relation.setChildToParentQuery(db.getPusherChildToParent(relation));
        }
    }

    /**
     * Fills the collect tables: the driving query, then rounds over the table pairs (in relation
     * order) until a whole round adds no row. Afterwards each table knows its archived and
     * deleted row counts. The last argument is not used; callers pass null.
     */
    public void traverseForArchiving(ExtendedTable drivingTable, String drivingQuery, DirectedSparseMultigraph<ExtendedTable, TableRelation> graph,
            DBModelInterface db, Object unused) throws Exception {
        collectSeq.clear();
        nextSeqNo = 1;
        ExtendedTable driver = getVertexReference(drivingTable, graph);
        driverPush.function(driver, drivingQuery, db);
        List<Queue> pairList = new ArrayList<Queue>();
        Set<String> pairNames = new HashSet<String>();
        for (TableRelation relation : sorted(graph.getEdges())) {
            ExtendedTable parent = graph.getSource(relation);
            ExtendedTable child = graph.getDest(relation);
            if (pairNames.add(parent.getFullName() + ">" + child.getFullName()))
                pairList.add(new Queue(parent, child));
        }
        int depth = 0;
        int added;
        do {
            added = 0;
            depth++;
            for (Queue pair : pairList) {
                if (pair.getToTbl().isDeleteRows())
                    added += childrenPush.function(graph, pair, Integer.MAX_VALUE, depth, db);
                added += parentsPush.function(graph, pair.getFromTbl(), pair.getToTbl(), driver, Integer.MAX_VALUE, db);
            }
        } while (added > 0);
        for (ExtendedTable table : graph.getVertices()) {
            ArrayList<Integer> counts = db.getCollectRowCounts(db.getCollectMap().get(table));
            table.setArchivedRowCount(counts.get(0));
            table.setDeletedRowCount(counts.get(1));
        }
    }

    private int push(TableRelation relation, String sql, int seqNo, ExtendedTable target, DBModelInterface db) {
        int n = db.getQueryRunner().update(sql, seqNo);
        if (n > 0) {
            relation.addSeqNo(seqNo);
            relation.addnRows(n);
            collectSeq.add(new CollectSequence(target, db.getCollectMap().get(target), seqNo));
        }
        return n;
    }

    private static List<TableRelation> sorted(Collection<TableRelation> relations) {
        List<TableRelation> list = new ArrayList<TableRelation>(relations);
        Collections.sort(list);
        return list;
    }
}
