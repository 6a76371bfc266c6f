package archive;

import dao.DBModelInterface;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

import impl.DBImplBase;

/**
 * Settings of one archiving or dump job. The archiver program gets its values from the "config"
 * bean of applicationContext.xml; fields left unset keep the defaults below.
 */
@Getter
@Setter
public class Config {
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    // source database
    private String dbName;
    private String sourceInstance;
    private String userName;
    private String password;
    private boolean integratedSecurity = false;
    private long sourceCommcellId = 0;

    // archive destination
    private String destDbName;
    private String destSchema;
    private String destInstance;
    private String destHost;
    private String destPort;
    private String destUser;
    private String destPassword;
    private boolean destIntegratedSecurity = false;
    private long destCommcellId = 0;
    /** Database model class and JDBC URL (host, port, database) of the archive destination. */
    private String destImplementor;
    private String destUrl = "jdbc:oracle:thin:@//%s:%s/%s";
    private String sourceDblink = "ARCHSRC";
    private String destDblink = "ARCHDEST";

    // collect, delete and archive
    private String archiveDriver = "CvArchiveDriver";
    private int deleteBatchSize = 10000;
    private int archiveBatchSize = 10000;
    private int MSSQLTimeout = 0;
    private boolean withNolock = false;
    private boolean bulkcopy = false;
    private boolean parquetArchiving = false;
    private boolean noStaging = false;
    private String dataFolder;
    private boolean MSSQLDelimiterSet = false;
    private String MSSQLRowDelimiter;
    private String MSSQLFieldDelimiter;

    // job
    private long currentJobId = 0;
    private int subClientId = 0;
    private String workingFolder = "";
    private List<String> dumpFileBasenames = new ArrayList<String>();
    private boolean overwriteTables = false;
    private int parallelism = 1;
    private String tnsName;

    /** True when source and destination are the same database of the same instance. */
    public boolean srcEqualsDest() {
        return sourceInstance != null && dbName != null && sourceInstance.equalsIgnoreCase(destInstance)
                && dbName.equalsIgnoreCase(destDbName);
    }

    /**
     * A database model of the destImplementor class connected to the archive destination at
     * destUrl filled with destHost, destPort and destDbName.
     */
    public DBModelInterface getArchiveDestinationDatabaseImplementor(Controller controller) throws Exception {
        if (destImplementor == null)
            throw new Exception("No archive destination implementor is configured");
        DBImplBase destDB = (DBImplBase) Class.forName(destImplementor).getConstructor(Controller.class).newInstance(controller);
        destDB.setDataSource(new DriverManagerDataSource(String.format(destUrl, destHost, destPort, destDbName), destUser, destPassword));
        destDB.initialize(destSchema, null);
        return destDB;
    }
}
