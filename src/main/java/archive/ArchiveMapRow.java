package archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One row of the archive map: an archive table made for a source table and its status.
 */
@Getter
@AllArgsConstructor
public class ArchiveMapRow {
    public static final String ARCHIVED = "ARCHIVED";

    private final String archiveTableName;
    private final String archiveTableStatus;

    public boolean isArchivedStatus() {
        return ARCHIVED.equalsIgnoreCase(archiveTableStatus);
    }
}
