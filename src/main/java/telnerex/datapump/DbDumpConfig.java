package telnerex.datapump;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * An App_DbDumpConfig document as XStream reads it: the attributes of the root element, its
 * sqlConnect element and its schema elements.
 */
@Getter
class DbDumpConfig {
    private String database;
    private String dumpDir;
    private String fullMode;
    private String overrideInstanceUser;
    private String parallelism;
    private DataPumpSqlConnect sqlConnect;
    private List<DbDumpSchema> schema;

    DataPumpSqlConnect getDataPumpSqlConnect() {
        return sqlConnect;
    }

    /** The schema elements; none gives an empty list. */
    List<DbDumpSchema> getSchemas() {
        return schema == null ? new ArrayList<DbDumpSchema>() : schema;
    }
}
