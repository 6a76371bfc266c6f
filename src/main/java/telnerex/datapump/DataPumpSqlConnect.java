package telnerex.datapump;

import lombok.Getter;

/**
 * The sqlConnect element of an App_DbDumpConfig document: how to connect as a database user.
 */
@Getter
class DataPumpSqlConnect {
    private String domainName;
    private String userName;
}
