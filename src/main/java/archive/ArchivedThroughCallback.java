package archive;

/**
 * Told the number of the last row that has been archived or deleted, so the caller can record
 * how far the work has got. The constructor takes the row number known at the start (-1: none).
 */
public abstract class ArchivedThroughCallback {
    protected final long startingRow;

    public ArchivedThroughCallback(long startingRow) {
        this.startingRow = startingRow;
    }

    public abstract void callback(long rowNumber) throws Exception;
}
