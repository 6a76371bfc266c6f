package utilities;

/**
 * Names shared by the graph traversal and the database models.
 */
public class GraphConstants {
    /** Prefix of every collect table name, e.g. CvCollect1. */
    public static final String COLLECTTBL = "CvCollect";
}
