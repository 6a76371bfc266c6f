package telnerex.cte.common.ui;

/**
 * A path chosen by browsing a client's file system.
 */
public class NetBrowsePath {
}
