/*
 * Runs Oracle Data Pump export and import jobs for a controller, keeping restart state in two
 * marker files under the configured working folder so that an interrupted run can resume. The
 * constructor creates the restart marker. If the marker already existed, the run is a restart, and
 * expdpWithRestarts or impdpWithRestarts resume the named job instead of creating the directory
 * object, database link and job again. A job-finished marker, written when a stop finds the job
 * already gone, sends the next run straight to post-processing. An import can run on a remote
 * cloud database: dump files are pushed over a database link, the job runs there, and its log is
 * read back and written locally. parse loads the XML dump settings that these methods read through
 * the getters.
 */
package telnerex.datapump;

import archive.ArchiverBase;
import archive.Config;
import archive.Controller;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import dao.DBModelInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import utilities.SystemOut;

public class DataPumpConfig
{

    /**
     * Both marker paths are formed by appending fixed names directly to the working folder string,
     * with no separator inserted. The constructor then calls restoreRestartInfo, so building this
     * object sets restartFlag and leaves the restart marker on disk until a post or error path
     * removes it.
     */
    public DataPumpConfig(Controller controller) throws Exception
    {
        this.controller = controller;
        config = controller.getConfig();
        restartFile = config.getWorkingFolder() + RESTART_FILE_NAME;
        jobFinishedFile = config.getWorkingFolder() + JOB_FINISHED_FILE_NAME;
        restoreRestartInfo();
    }
    
    // This function
    // (1) reads the contents of the cloud log file into a list
    // (2) removes the dump files, log file, and DB link
    
    private List<String> cloudPostImpdp(Connection connection, Connection rdsConnection,
            String logFileName, String directoryObjectName,
            String remoteLink, DataPump dp, boolean ignoreErrors)
                    throws Exception
    {
        // If ignoreErrors is false, a failed read propagates and none of the cleanup below runs.
        // If it is true, the failure is logged and replaced by an empty list, which callers treat
        // as nothing to write. Each dump file and the log are removed from the cloud directory by
        // basename. The link is dropped last, through the local connection where impdpWithRestarts
        // created it.
        SystemOut.println("Reading the log file " + logFileName + " back from the cloud");
        List<String> lines;
        try {
            lines = dp.readRDSFile(rdsConnection, RDS_DATA_PUMP_DIR, logFileName);
        } catch (Throwable t) {
            SystemOut.printStackTrace(t, false);
            if (!ignoreErrors) throw t;
            lines = new ArrayList<>();
        }
        SystemOut.println("Cleaning up for cloud import");
        for (String dumpFileBasename : config.getDumpFileBasenames()) {
            dp.removeRDSFile(rdsConnection, RDS_DATA_PUMP_DIR, dumpFileBasename, true);
        }
        dp.removeRDSFile(rdsConnection, RDS_DATA_PUMP_DIR, logFileName, true);
        dp.dropDatabaseLink(connection, remoteLink, true);

        return lines;
    }
  
    /**
     * Built lazily by getRDSConnection, or assigned directly when a cloud import starts. The
     * interrupt and error paths of impdpWithRestarts pass it on to stop or kill the cloud job, so
     * it has to be set before that job is started.
     */
    protected DBModelInterface rdsDB = null;
    /**
     * Refilled from the destination settings on every remoteLink() call. createDatabaseLink reads
     * them, so remoteLink() has to run before a link is created; both job methods call it first.
     */
    protected String rdsHost, rdsPort, rdsSid, rdsUser, rdsPassword;
    protected Connection getRDSConnection() throws Exception
    {
        // The destination implementor is created and registered with the controller only once.
        // Later calls reuse it and just ask it for a connection.
        if (rdsDB == null) {
            rdsDB = config.getArchiveDestinationDatabaseImplementor(controller);
            controller.setArchiveDestinationDataSource(rdsDB);
        }
        return rdsDB.getConnection();
    }
    
    /**
     * Job, directory and file names start with CVEX for exports and CVIM for imports. cleanup and
     * prune match files by the export prefix only.
     */
    protected static final String expdpPrefix = "CVEX";
    protected static final String impdpPrefix = "CVIM";
    
    // Import from the file system or cloud
    // If the job is already finished, simply do the post-impdp work
    
    public void impdpWithRestarts(DBModelInterface srcDB, long dumpJobId, String dumpFolder) throws Exception
    {
        // Also fills the rds fields. A null result means the import runs locally against
        // dumpFolder.
        String remoteLink = remoteLink();

        setupDatabase(srcDB);
        
        DataPump dp = new DataPump(controller);
        
        // Job and log names come from the current job with the import prefix, but the dump file
        // name comes from the export job that produced the dump. With current job 50 and dumpJobId
        // 42, this gives job CVIM50, directory CVIM50DIR, log CVIM50.log and dump files
        // CVEX42_%U.DMP.
        long curJobId = config.getCurrentJobId();
        String jobName = getName(curJobId, true, false);
        String directoryObjectName = getName(curJobId, true, true);
        String logFileName = getLogFileName(jobName);
        
        String expdpJobName = getName(dumpJobId, false, false);
        String dumpFileName = getDumpFileName(expdpJobName);
        
        // Keep the connection open during restart
        Connection connection = srcDB.getConnection();
        
        List<String> logFileLines = null;
        
        // If the import job is already finished, we may still need to do things like process
        // the log file
        
        if (isJobFinished()) {
            SystemOut.println("IMPDP job is already finished");
            
            // The finished check comes before the restart check because a job marked finished by
            // stopJobForRestart still has its restart marker. On the cloud path, the log is
            // fetched and the cloud files and link are removed before postImpdp writes the log
            // locally.
            if (remoteLink != null) {
                SystemOut.println("Re-connecting to RDS");
                Connection rdsConnection = getRDSConnection();
                
                logFileLines = cloudPostImpdp(connection, rdsConnection, logFileName,
                        directoryObjectName,
                        remoteLink, dp, false);
            }
            
            postImpdp(dp, connection, directoryObjectName, logFileName, dumpFolder, logFileLines);
            return;
        }
        
        try {
            // On a restart no directory object, link or file copy is created here; only restartJob
            // is called, on the local database or on the cloud one. The extra data-source
            // connection is closed by try-with-resources once restartJob returns.
            if (isRestart()) {
                // On a restart, we have not yet set up the remote link, the directory, or the file copies
                if (remoteLink == null) {
                    SystemOut.println("Restarting job " + jobName);
                    try (Connection extraConnection = srcDB.getDataSource().getConnection()) {
                        dp.restartJob(connection, jobName, null, DataPump.NUM_SECONDS_WAIT_FOR_RESTART, true, extraConnection);
                    }
                }
                else {
                    // The job runs in the cloud, so it is restarted through the RDS connection
                    
                    SystemOut.println("Establishing RDS connection for restart");
                    Connection rdsConnection = getRDSConnection();
                    
                    SystemOut.println("Restarting job " + jobName);
                    try (Connection extraConnection = rdsDB.getDataSource().getConnection()) {
                        dp.restartJob(rdsConnection, jobName, null, DataPump.NUM_SECONDS_WAIT_FOR_RESTART, true, extraConnection);
                    }
                    // After the restarted cloud job ends, its log is pulled back and the cloud
                    // files and link are removed, just as after a first cloud run.
                    logFileLines = cloudPostImpdp(connection, rdsConnection, logFileName,
                            directoryObjectName, remoteLink, dp, false);
                }
            }
            else {
                // The following steps are necessary to create the job
                SystemOut.println("Creating Oracle directory " + directoryObjectName);
                // The directory object points at dumpFolder on the local database. For a cloud
                // import it is the source that putFile copies from; for a local import it is where
                // impdp reads the dumps and writes the log.
                dp.createDirectory(connection, dumpFolder, directoryObjectName);
                
                boolean overwriteTables = config.isOverwriteTables();
                int parallelism = config.getParallelism();
                
                if (overwriteTables) SystemOut.println("Impdp job will overwrite tables");
                
                if (parallelism != 1) System.out.println("Impdp job will have parallelism " + parallelism);

                // If there is a foreign (RDS) server, instead of expecting dump files to exist, copy them to the cloud
                if (remoteLink != null) {
                    // The rdsDB field is set, so that a stop or kill after an error reaches the cloud job.
                    rdsDB = config.getArchiveDestinationDatabaseImplementor(controller);
                    controller.setArchiveDestinationDataSource(rdsDB);
                    Connection rdsConnection = rdsDB.getConnection();

                    // Any link left under the same name is dropped before it is created again. The
                    // name embeds the current job ID, for example CV_DL_50.
                    dp.dropDatabaseLink(connection, remoteLink, true);

                    // rdsPort has to be numeric. A value such as abc throws NumberFormatException
                    // here, and the Throwable handler below turns that into error cleanup.
                    dp.createDatabaseLink(connection, remoteLink, rdsUser, rdsPassword, rdsHost, Integer.parseInt(rdsPort), rdsSid);
                    
                    for (String dumpFileBasename : config.getDumpFileBasenames()) {
                        SystemOut.println("Copying " + dumpFileBasename + " to the cloud");
                        try {
                            // Each file is copied by basename from the local directory object into
                            // the cloud DATA_PUMP_DIR through the link. Any SQLException other
                            // than the existing-file case ends the copy loop and reaches the error
                            // handler.
                            dp.putFile(connection, directoryObjectName, dumpFileBasename, RDS_DATA_PUMP_DIR,
                                    dumpFileBasename, remoteLink);
                        } catch (SQLException ex) {
                            // If the file already exists, use it
                            if (!ex.toString().contains("ORA-27038")) {
                                SystemOut.printStackTrace(ex, false);
                                throw ex;
                            }
                            SystemOut.println("File already exists. Using it.");
                        }
                        
                        SystemOut.println("Done copying");
                    }
                    
                    SystemOut.println("Starting job " + jobName + " in the cloud");
                    try (Connection extraConnection = rdsDB.getDataSource().getConnection()) {
                        // The cloud job is started through rdsConnection and uses the cloud
                        // DATA_PUMP_DIR, not the local directory object, for both the dump files
                        // and the log.
                        dp.impdp(rdsConnection, new ArrayList<>(), dumpFileName, logFileName, RDS_DATA_PUMP_DIR,
                            jobName, parallelism, true, overwriteTables, null, extraConnection);
                    }
                    
                    // Bring back the log file, cleanup and preserve for post-processing
                    logFileLines = cloudPostImpdp(connection, rdsConnection, logFileName,
                            directoryObjectName, remoteLink, dp, false);
                }
                else {
                    SystemOut.println("Starting job " + jobName);
                    try (Connection extraConnection = srcDB.getDataSource().getConnection()) {
                        // A local import runs on the kept connection against the local directory
                        // object, so the dumps and the log stay in dumpFolder and logFileLines
                        // stays null.
                        dp.impdp(connection, new ArrayList<>(), dumpFileName, logFileName, directoryObjectName,
                                jobName, parallelism, true, overwriteTables, null, extraConnection);
                    }
                }
            }
        }
        catch (InterruptedException iex) {
            // This handler sits before the Throwable one, so an interrupt stops the job instead of
            // killing it. The restart marker is left in place, so the next run takes the restart
            // branch.
            SystemOut.println("IMPDP has been interrupted.  Stopping job for restart.");
            // The stop goes to the database that runs the job: rdsDB for a cloud import, srcDB
            // otherwise.
            stopJobForRestart(dp, remoteLink != null ? rdsDB : srcDB, jobName);
            throw iex;
        }
        catch (Throwable t) {
            SystemOut.println("IMPDP or associated operation failed with: " + t);
            SystemOut.printStackTrace(t, false);
            
            // Go back and grab the log file
            if (remoteLink != null) {
                // For a cloud failure the log is fetched with ignoreErrors set, so a failed read
                // yields an empty list instead of a second exception. Any lines that come back are
                // written locally before cleanup.
                Connection rdsConnection = null;
                // getRDSConnection() can fail, hence the nested try-catch block and logging
                try {
                    rdsConnection = getRDSConnection();
                } catch (Throwable t1) {
                    SystemOut.println("Ignoring exception getting RDS connection");
                    SystemOut.printStackTrace(t1, false);
                }
                if (rdsConnection != null) {
                    logFileLines = cloudPostImpdp(connection, rdsConnection,
                            logFileName, directoryObjectName, remoteLink, dp, true);
                    if (!logFileLines.isEmpty()) {
                        try {
                            processCloudLogFile(dumpFolder, logFileName, logFileLines);
                        } catch (Throwable t2) {
                            SystemOut.println("Ignoring exception while processing cloud log file");
                            SystemOut.printStackTrace(t2, false);
                        }
                    }
                }
            }
            
            // Unlike the interrupt path, this removes the restart marker, drops the directory and
            // kills the job, so the next run starts a new job rather than restarting. The original
            // failure is then rethrown.
            cleanupAfterError(remoteLink != null ? rdsDB : srcDB, dp, connection, directoryObjectName, jobName);
            throw t;
        }
        
        // Reached only after a successful first run or restart. logFileLines is null for a local
        // import and holds the fetched lines for a cloud one, which selects the branch taken in
        // postImpdp.
        postImpdp(dp, connection, directoryObjectName, logFileName, dumpFolder, logFileLines);
    }
    
    // Process lines from a cloud log file
    
    protected void processCloudLogFile(String dumpFolder, String logFileName, List<String> logFileLines)
            throws Exception
    {
        // The lines are echoed to the program output and then written in UTF-8 to logFileName
        // inside dumpFolder, one per line with the platform line separator, replacing any existing
        // file.
        SystemOut.println("Printing cloud log file " + logFileName);
        for (String line : logFileLines) {
            SystemOut.println(line);
        }
        SystemOut.println("Done printing cloud log file " + logFileName);
        
        // Always overwrite the local log file
        
        File f = new File(dumpFolder, logFileName);
        String logFilePath = f.getCanonicalPath();
        SystemOut.println("Writing log lines to " + logFilePath);
        if (f.exists()) {
            SystemOut.println("File will be overwritten");
            f.delete();
        }
        f.createNewFile();
        
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(logFilePath), Config.UTF8_CHARSET))) {
            for (String line : logFileLines) {
                bw.write(line);
                bw.newLine();
            }
        }
    }
    
    // Clean up after import
    
    protected void postImpdp(DataPump dp, Connection connection, String directoryObjectName,
            String logFileName, String dumpFolder, List<String> logFileLines) throws Exception
    {
        // The restart marker is removed first, so even if dropping the directory or reading the
        // log fails afterwards, the next run is not treated as a restart.
        removeRestartInfo();

        SystemOut.println("Dropping Oracle directory " + directoryObjectName);
        dp.dropDirectory(connection, directoryObjectName);
        
        // A null list means a local import whose log is already in dumpFolder, so it is only
        // printed. A list means the log came from the cloud and has to be written out first.
        if (logFileLines == null) {
            File f = new File(dumpFolder, logFileName);
            String logFilePath = f.getCanonicalPath();
            printFileToLog(logFilePath);
        }
        else {
            processCloudLogFile(dumpFolder, logFileName, logFileLines);
        }
    }
    
    /**
     * Copies a UTF-8 text file line by line to the program output. Closing the reader in finally
     * also closes the stream beneath it. A missing file throws FileNotFoundException before any
     * line is printed.
     */
    public static void printFileToLog(String filePath) throws Exception
    {
        SystemOut.println("Printing log file " + filePath);
        
        InputStream is = new FileInputStream(filePath);
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            for (String line; (line = br.readLine()) != null;) {
                SystemOut.println(line);
            }
        }
        finally {
            br.close();
        }
        SystemOut.println("Done printing log file " + filePath);
    }
    
    /**
     * Only ORA-31626 is tolerated. In that case dp is asked whether its last execute finished, and
     * if so the job-finished marker is written so the next run goes straight to post-processing.
     * Otherwise, and for any other SQLException, the exception propagates; non-SQL exceptions pass
     * through unchanged.
     */
    protected void stopJobForRestart(DataPump dp, DBModelInterface srcDB, String jobName) throws Exception
    {
        try {
            try (Connection newConn = srcDB.getDataSource().getConnection()) { // new connection is used to stop the job
                // It's always possible that the job has finished and that the
                // previous sql execute threw an exception. In this case we
                // attempt to stop the job which also apparently throws
                // exceptions. We want to capture these cases and consider the
                // job finished.
                
                // The marker file is removed first; it is re-created below
                // only if the previous sql is known to have finished.
                removeJobFinishedFile();
                dp.stopJob(newConn, jobName, null, true, false);
            }
        } catch (SQLException ex) {
            SystemOut.printStackTrace(ex, false);
            // Check for: ORA-31626: job does not exist
            if (!ex.toString().contains("ORA-31626:")) {
                // some other error, throw as usual
                SystemOut.println("Rethrowing: " + ex);
                throw ex;
            }
            SystemOut.println("Job was not found when stop attempted. Checking whether SQL finished.");
            // Waits three seconds before reading whether the last execute finished.
            Thread.sleep(3000);
            if (dp.didLastExecuteFinish()) {
                SystemOut.println("Marking job as finished");
                createJobFinishedFile();
            }
            else {
                SystemOut.println("Last execute did not finish. Rethrowing: " + ex);
                throw ex;
            }
        }
    }
    
    /**
     * Hands the retention days and the CVEX prefix to ArchiverBase.archiveCleanup, once for .DMP
     * files and once for .log files in dumpFolder. A retention below 1, such as 0 or -5, is raised
     * to 1.
     */
    public void cleanup(DBModelInterface srcDB, String dumpFolder, int nDaysToRetain) throws Exception
    {
        // Do not allow negative or zero values
        int nDaysSafe = ((nDaysToRetain < 1) ? 1 : nDaysToRetain);
        SystemOut.println("Retaining dmp and log files from logical dump subclient for " + nDaysSafe + " day(s)");
        
        SystemOut.println("Folder to search: " + dumpFolder);
        ArchiverBase.archiveCleanup(controller, nDaysSafe, ".DMP", dumpFolder, -1, expdpPrefix);
        ArchiverBase.archiveCleanup(controller, nDaysSafe, ".log", dumpFolder, -1, expdpPrefix);
    }
    
    /**
     * Uses a retention of 0 and a prefix that ends in the character following the job ID in each
     * file kind. Job 42 therefore matches CVEX42_01.DMP and CVEX42.log but not CVEX420_01.DMP or
     * CVEX420.log.
     */
    public void prune(DBModelInterface srcDB, String dumpFolder, long jobIdToPrune) throws Exception
    {
        SystemOut.println("Folder to search: " + dumpFolder);
        SystemOut.println("Job to search: " + jobIdToPrune);
        ArchiverBase.archiveCleanup(controller, 0, ".DMP", dumpFolder, -1, expdpPrefix + jobIdToPrune + "_");
        ArchiverBase.archiveCleanup(controller, 0, ".log", dumpFolder, -1, expdpPrefix + jobIdToPrune + ".");
    }
    
    protected void setupDatabase(DBModelInterface srcDB) throws Exception
    {
        // Establish the database. The rules are:
        //   (1) If remote_link is specified, use it and do not switch databases
        //   (2) Otherwise, switch to the specified database unless the TNS name already names it
        
        String dbName = getDatabase();
        String remoteLink = remoteLink();
        if (remoteLink != null) {
            SystemOut.println("Data Pump job will use remote_link " + remoteLink);
        }
        else if ((dbName != null) && !dbName.isEmpty()) {
            // The comparison ignores case, so TNS name orclpdb and database ORCLPDB count as the
            // same and the connections are left as they are.
            String tnsName = config.getTnsName();
            if ((tnsName != null) && tnsName.equalsIgnoreCase(dbName)) {
                SystemOut.println("TNS name and PDB (database) name are the same: " + dbName);
            }
            else {
                SystemOut.println("Connections will switch PDB to " + dbName);
                srcDB.setDatabase(dbName);
            }
        }
    }
    
    /**
     * Reads the five destination settings into the rds fields on every call, even though only the
     * link name is returned. With no host, the job is local and null comes back. With a host, all
     * four other values must be non-null or an Exception is thrown. The link name embeds the
     * current job ID; for example, job 7 gives CV_DL_7.
     */
    protected String remoteLink() throws Exception
    {
        // If the RDS host is set, all of the RDS parameters must be set

        rdsHost        = config.getDestHost();
        rdsPort        = config.getDestPort();
        rdsSid         = config.getDestDbName();
        rdsUser        = config.getDestUser();
        rdsPassword    = config.getDestPassword();
        
        if (rdsHost == null) return null;
        
        // If a remote host is specified, ensure valid arguments were passed.
        
        if ((rdsPort == null) || (rdsSid == null) ||
                (rdsUser == null) || (rdsPassword == null)) {
            throw new Exception("RDS host, port, sid, user, and password must all be set");
        }
        
        return "CV_DL_" + config.getCurrentJobId();
    }

    // Export to the file system, optionally through a remote_link
    // If the job is already finished, simply do the post-expdp work

    public void expdpWithRestarts(DBModelInterface srcDB, long jobId) throws Exception
    {
        // The locals are declared outside the try so that the catch can close a connection opened
        // before a later step failed. Java's definite-assignment rule is met because that catch
        // always rethrows.
        Connection connection = null;
        String remoteLink;
        DataPump dp;
        String jobName;
        String dumpFileName;
        String logFileName;
        Set<String> prefixes;
        String directoryObjectName;
        
        try {
            remoteLink = remoteLink();
            setupDatabase(srcDB);
            
            dp = new DataPump(controller);
            
            // Keep the connection open during restart
            connection = srcDB.getConnection();
            
            jobName = getName(jobId, false, false);
            dumpFileName = getDumpFileName(jobName);
            logFileName = getLogFileName(jobName);
            
            prefixes = getPrefixes(jobName);
            
            directoryObjectName = getName(jobId, false, true);
        } catch (Exception ex) {
            // A setup failure removes the restart marker, so the next run is a fresh start rather
            // than a restart of a job that was never started. Any opened connection is closed
            // before the exception is rethrown.
            SystemOut.println("Exception thrown in expdp initializations: " + ex);
            SystemOut.printStackTrace(ex, false);
            try {
                removeRestartInfo();
                if (connection != null) connection.close();
            } catch (Throwable t) {
                SystemOut.println("Ignore exception during restart removal or connection close: " + t);
                SystemOut.printStackTrace(t, false);
            }
            throw ex;
        }
        
        // A finished export goes straight to postExpdp, which parses the local log and collects
        // the files.
        if (isJobFinished()) {
            SystemOut.println("EXPDP job is already finished");
            postExpdp(dp, connection, directoryObjectName, logFileName, prefixes);
            return;
        }
        
        try {
            // The export job was started on the local connection, so it is restarted there even
            // when a remote link exists. The link is then dropped, as after a first run.
            if (isRestart()) {
                // On a restart, the directory and the remote link are not set up again
                
                SystemOut.println("Restarting job " + jobName);
                try (Connection extraConnection = srcDB.getDataSource().getConnection()) {
                    dp.restartJob(connection, jobName, null, DataPump.NUM_SECONDS_WAIT_FOR_RESTART, true, extraConnection);
                }

                if (remoteLink != null) {
                    dp.dropDatabaseLink(connection, remoteLink, true);
                }
            }
            else {
                // The following steps are necessary on the initial invocation.
                // They should be skipped on a restart.
                SystemOut.println("Creating Oracle directory " + directoryObjectName);
                // Unlike the import, the directory object points at the dumpDir from the parsed
                // XML settings, not at a folder supplied by the caller.
                dp.createDirectory(connection, getDumpDir(), directoryObjectName);
                
                // If there is a foreign (RDS) server, create a database link to it.
                
                if (remoteLink != null) {
                    // The link is dropped before it is created and again after the export, or
                    // after the restarted export. On a restart it is never re-created.
                    dp.dropDatabaseLink(connection, remoteLink, true);
                    dp.createDatabaseLink(connection, remoteLink, rdsUser, rdsPassword, rdsHost, Integer.parseInt(rdsPort), rdsSid);
                }
                
                SystemOut.println("Starting job " + jobName);
                try (Connection extraConnection = srcDB.getDataSource().getConnection()) {
                    // remoteLink may be null, so the same call serves local and linked exports.
                    // getSchemas is empty in full mode.
                    dp.expdp(connection, getSchemas(), dumpFileName, "", logFileName, directoryObjectName,
                            jobName, getParallelism(), true, remoteLink, extraConnection);
                }

                if (remoteLink != null) {
                    dp.dropDatabaseLink(connection, remoteLink, true);
                }
            }
        }
        catch (InterruptedException iex) {
            // As for the import, the interrupt stops the job and keeps the restart marker. The
            // stop always goes to srcDB because export jobs are started there.
            SystemOut.println("EXPDP has been interrupted.  Stopping job for restart.");
            stopJobForRestart(dp, srcDB, jobName);
            throw iex;
        }
        catch (Throwable t) {
            SystemOut.println("EXPDP or associated operation failed with: " + t);
            SystemOut.printStackTrace(t, false);
            cleanupAfterError(srcDB, dp, connection, directoryObjectName, jobName);
            throw t;
        }
        
        postExpdp(dp, connection, directoryObjectName, logFileName, prefixes);
    }
    
    // Clean up after export
    
    protected void postExpdp(DataPump dp, Connection connection, String directoryObjectName,
            String logFileName, Set<String> prefixes) throws Exception
    {
        // Removing the restart marker first means a failure while parsing or collecting will not
        // make the next run restart a completed job.
        removeRestartInfo();
        
        SystemOut.println("Dropping Oracle directory " + directoryObjectName);
        dp.dropDirectory(connection, directoryObjectName);
        
        // If we used a remote host, connect back to it so the log file is parsed with correct tablespace information
        
        SystemOut.println("Parsing expdp log file");
        Connection parseLogConnection = connection;
        // remoteLink() is called again here, which also refreshes the rds fields. With a link, a
        // new destination implementor is created and registered instead of reusing the rdsDB
        // field.
        if (remoteLink() != null) {
            SystemOut.println("Establishing RDS connection to obtain tablespace information");
            DBModelInterface rdsDB = config.getArchiveDestinationDatabaseImplementor(controller);
            controller.setArchiveDestinationDataSource(rdsDB);
            parseLogConnection = rdsDB.getConnection();
        }
        // The log is read from dumpDir. getTableLongNames and getRowsCounts are read afterwards as
        // parallel lists matched by index.
        dp.parseExpdpLog(getDumpDir(), logFileName, parseLogConnection);
        
        // An export with no table entries is treated as failed, before anything is sent to the
        // parent.
        if (dp.getTableLongNames().size() == 0) {
            throw new Exception("No tables were exported");
        }
        
        SystemOut.println("Sending table information for " + dp.getTableLongNames().size() + " tables");
        ArrayList<Long> rowsCounts = dp.getRowsCounts();
        // idx walks rowsCounts in step with the table names, so the two lists must be the same
        // length. The TreeMap keys the counts by name in sorted order, and a repeated name keeps
        // its last count.
        int idx = 0;
        Map<String, Long> tableRowsMap = new TreeMap<>();
        for (String tableLongName : dp.getTableLongNames()) {
            long rowsCount = rowsCounts.get(idx++);
            SystemOut.println("Table " + tableLongName + " with " + rowsCount + " rows dumped");
            tableRowsMap.put(tableLongName, rowsCount);
        }
        controller.sendBrowseInfoToParent(tableRowsMap);
        
        // Collect the dump files
        
        File dumpDir = new File(getDumpDir());
        // Every file in dumpDir whose name starts with one of the job's prefixes is sent to the
        // parent. For job CVEX42, CVEX42_01.DMP and CVEX42.log match, while CVEX420_01.DMP does
        // not.
        for (File file : dumpDir.listFiles()) {
            boolean prefixFlag = false;
            String basename = file.getName();
            for (String prefix : prefixes) {
                if (basename.startsWith(prefix)) {
                    prefixFlag = true;
                    break;
                }
            }
            if (prefixFlag == false) {
                SystemOut.println("Ignoring dump dir file: " + file.getCanonicalPath());
                continue;
            }
            String path = file.getCanonicalPath();
            SystemOut.println("Path to backup: " + path);
            controller.collectToParent(path, false);
        }
    }
    
    /**
     * Each step runs in its own try, so one failure never prevents the next and this method never
     * throws; the caller rethrows the original failure afterwards.
     */
    protected void cleanupAfterError(DBModelInterface srcDB, DataPump dp, Connection connection,
            String directoryObjectName, String jobName)
    {
        try {
            removeRestartInfo();
        } catch (Throwable t) {
            SystemOut.println("Ignore exception during restart removal: " + t);
            SystemOut.printStackTrace(t, false);
        }
        
        try {
            SystemOut.println("Dropping Oracle directory " + directoryObjectName);
            dp.dropDirectory(connection, directoryObjectName);
        } catch (Throwable t) {
            SystemOut.println("Ignore exception during Oracle directory removal: " + t);
            SystemOut.printStackTrace(t, false);
        }
        
        try {
            SystemOut.println("Killing job " + jobName);
            // A fresh connection from srcDB (the cloud database for a cloud import) is used to kill
            // the job, not the connection passed in.
            dp.stopJob(srcDB.getConnection(), jobName, null, false, false);
        } catch (Throwable t) {
            SystemOut.println("Ignore exception while killing job: " + t);
            SystemOut.printStackTrace(t, false);
        }
    }
    
    // Build the job name, or the directory object name, from the job ID.
    // importFlag selects the import prefix instead of the export prefix.
    
    public String getName(long jobId, boolean importFlag, boolean directoryFlag)
    {
        // For example, jobId 42 with importFlag false and directoryFlag true gives CVEX42DIR, and
        // importFlag true with directoryFlag false gives CVIM42.
        StringBuilder sb = new StringBuilder();
        sb.append((importFlag ? impdpPrefix : expdpPrefix));
        sb.append(Long.toString(jobId));
        if (directoryFlag) sb.append("DIR");
        return sb.toString();
    }
    
    /**
     * The %U substitution variable is left for Data Pump to expand into numbered dump files, so
     * CVEX42 becomes CVEX42_%U.DMP. Log names just append .log, as in CVEX42.log.
     */
    public String getDumpFileName(String name)   {return name + "_%U.DMP";}
    public String getLogFileName(String name)    {return name + ".log";}
    
    // Given a basename, extract the job ID
    
    public static long extractJobId(String basename) throws Exception
    {
        // For a dump name, the text between the last X and the last underscore is parsed, so
        // CVEX42_01.DMP gives s1 CVEX42 and job ID 42. For a log name, the text after the last X
        // with the four-character .log removed is parsed, so CVEX42.log gives 42. A name with no X
        // before the digits, such as one built with the CVIM prefix, throws. A non-numeric middle
        // throws NumberFormatException.
        long jobId = -1;
        if (basename.endsWith(".DMP")) {
            int idx = basename.lastIndexOf('_');
            if (idx <= 0) {
                throw new Exception("Bad dump basename " + basename);
            }
            String s1 = basename.substring(0, idx);
            idx = s1.lastIndexOf('X');
            if (idx <= 0) {
                throw new Exception("Invalid dump basename " + basename);
            }
            String s2 = s1.substring(idx+1);
            jobId = Long.parseLong(s2);
        }
        else if (basename.endsWith(".log")) {
            int idx = basename.lastIndexOf('X');
            if (idx <= 0) {
                throw new Exception("Bad log basename " + basename);
            }
            String s1 = basename.substring(idx+1);
            String s2 = s1.substring(0, s1.length()-4);
            jobId = Long.parseLong(s2);
        }
        else {
            throw new Exception("Invalid basename " + basename);
        }
        return jobId;
    }
    
    // Return a set of prefixes for local files to be collected.
    
    public Set<String> getPrefixes(String name)
    {
        // The trailing separators stop one job's prefixes from matching a longer job ID. For
        // CVEX42 the set is CVEX42_ and CVEX42., which matches CVEX42_01.DMP and CVEX42.log but
        // not CVEX420.log.
        TreeSet<String> ts = new TreeSet<>();
        // dumpFileName ends with "_%U.DMP", get rid of the last %U
        ts.add(name + "_");
        ts.add(name + ".");
        return ts;
    }
    
    // Return true if this run is a restart (continuation) of a job
    
    public boolean isRestart()
    {
        // Set when the constructor ran restoreRestartInfo. Removing the marker later does not
        // change it for this object.
        return restartFlag;
    }
    
    // ***** Manage the xml configuration file *****
    
    private XStream xs = null;
    
    /**
     * Builds the XStream reader on first call and reuses it for later calls. It then converts the
     * document into a DbDumpConfig and copies its values into the fields read by the getters.
     */
    public void parse(String xml) throws Exception
    {
        if (xs == null) {
            // The name coder uses a single underscore as the escape replacement, so aliases such
            // as App_DbDumpConfig match element names written with one underscore.
            xs = new XStream(new Xpp3Driver(new XmlFriendlyNameCoder("_-", "_")));
            // Permissions start by denying every type, then allow null, primitives, the three
            // config classes, String and any Collection. A document that names another class
            // therefore fails in fromXML.
            xs.addPermission(NoTypePermission.NONE);
            xs.addPermission(NullPermission.NULL);
            xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
            xs.allowTypes(new Class[] {
                    DbDumpConfig.class, DbDumpSchema.class, DataPumpSqlConnect.class, String.class });
            xs.allowTypeHierarchy(Collection.class);
            xs.alias("App_DbDumpConfig", DbDumpConfig.class);
            xs.alias("schema", DbDumpSchema.class);
            xs.alias("sqlConnect", DataPumpSqlConnect.class);
            // schema elements sit directly under the root and are gathered into the schema list.
            // The fields named below are read from XML attributes rather than child elements.
            xs.addImplicitCollection(DbDumpConfig.class, "schema");
            xs.useAttributeFor(DbDumpConfig.class, "database");
            xs.useAttributeFor(DbDumpConfig.class, "dumpDir");
            xs.useAttributeFor(DbDumpConfig.class, "fullMode");
            xs.useAttributeFor(DbDumpConfig.class, "overrideInstanceUser");
            xs.useAttributeFor(DbDumpConfig.class, "parallelism");
            xs.useAttributeFor(DataPumpSqlConnect.class, "domainName");
            xs.useAttributeFor(DataPumpSqlConnect.class, "userName");
            xs.useAttributeFor(DbDumpConfig.class, "sqlConnect");
            xs.useAttributeFor(DbDumpSchema.class, "val");
        }
        
        Object obj = null;
        try {
            obj = xs.fromXML(xml);
        } catch (Exception e) {
            SystemOut.println("DP parse failed with: " + e);
            SystemOut.printStackTrace(e, false);
            throw e;
        }
        // A well-formed document of another allowed type, such as a bare schema element, is
        // rejected here.
        if (!(obj instanceof DbDumpConfig)) {
            SystemOut.println("Expected DbDumpConfig, but got " + obj.getClass().getName());
            throw new Exception("Unexpected DP config object " + obj.getClass().getName());
        }
        dbDumpConfig = (DbDumpConfig) obj;
        
        // parallelism must be an integer string; for example, "5" gives 5. Both flags are true for
        // any value other than "0".
        database = dbDumpConfig.getDatabase();
        dumpDir = dbDumpConfig.getDumpDir();
        parallelism = Integer.parseInt(dbDumpConfig.getParallelism());
        overrideInstanceUser = !dbDumpConfig.getOverrideInstanceUser().equals("0");
        // If fullMode is true, then no schemas are specified
        fullMode = !dbDumpConfig.getFullMode().equals("0"); 
        sqlConnect = dbDumpConfig.getDataPumpSqlConnect();
        
        // Just to make sure, throw an exception here if this did not work
        if (fullMode != getSchemas().isEmpty()) {
            // Because getSchemas returns an empty list whenever fullMode is set, this branch is
            // reached only when fullMode is 0 and no schema elements were given. The settings are
            // printed before the exception is thrown.
            String msg = "Dump-subclient config fullMode and schemas list are inconsistent";
            SystemOut.println(msg);
            print();
            throw new Exception(msg);
        }
    }
    
    // Restart logic
    
    public void restoreRestartInfo() throws Exception
    {
        // createNewFile creates the marker and returns true only if it did not already exist, so
        // one atomic call both tests and sets it. The first run gets false and leaves the file;
        // any later run before removeRestartInfo gets true.
        File rf = new File(restartFile);
        
        // If this file already exists, then a restart should be processed.
        
        if (rf.createNewFile()) {
            SystemOut.println("Restart info file " + restartFile + " has been newly created");
            restartFlag = false;
        }
        else {
            SystemOut.println("This is a restart as " + restartFile + " exists");
            restartFlag = true;
        }
    }
    
    /**
     * Within this class the marker is written only by stopJobForRestart. Its presence sends both
     * job methods straight to post-processing.
     */
    protected boolean isJobFinished() throws Exception
    {
        File rf = new File(jobFinishedFile);
        return rf.exists();
    }
    
    protected void createJobFinishedFile() throws Exception
    {
        File rf = new File(jobFinishedFile);
        rf.createNewFile();
    }
    
    /**
     * A missing marker is not an error here, because File.delete just returns false.
     */
    protected void removeJobFinishedFile() throws Exception
    {
        File rf = new File(jobFinishedFile);
        rf.delete();
    }
    
    /**
     * Returns whether the restart marker existed when the delete was attempted.
     */
    public boolean removeRestartInfo() throws SecurityException, IOException
    {
        File rf = new File(restartFile);
        if (rf.exists()) {
            rf.delete();
            return true;
        }
        return false;
    }
    
    /**
     * Supplies the configuration, the destination data source registration and the parent channel
     * used for browse info and file collection.
     */
    protected Controller  controller;
    protected Config config;
    protected DbDumpConfig dbDumpConfig;
    protected boolean restartFlag = false;
    protected String restartFile;
    protected String jobFinishedFile;
    protected static final String RESTART_FILE_NAME = "RestartInfo.txt";
    protected static final String JOB_FINISHED_FILE_NAME = "JobFinished.txt";
    
    /**
     * Set by parse from the XML attributes. parallelism and the two flags keep these defaults
     * until parse runs.
     */
    protected String database;
    protected String dumpDir;
    protected boolean overrideInstanceUser = false;
    protected boolean fullMode = false;
    protected int parallelism = 1;
    protected DataPumpSqlConnect sqlConnect;
    
    public DataPumpSqlConnect getSqlConnect()  {return sqlConnect;}
    public String getDatabase()  {return database;}
    public String getDumpDir()  {return dumpDir;}
    public boolean isOverrideInstanceUser()  {return overrideInstanceUser;}
    public boolean isFullMode()  {return fullMode;}
    public int getParallelism()  {return parallelism;}
    
    /**
     * dbDumpConfig must already be set by parse, since its schema list is read before the
     * full-mode check. In full mode an empty list comes back, so expdpWithRestarts passes no
     * schemas.
     */
    public List<String> getSchemas()
    {
        List<DbDumpSchema> schemas = dbDumpConfig.getSchemas();
        ArrayList<String> strings = new ArrayList<String>();
        if (fullMode) return strings; // return empty list
        for (DbDumpSchema ds : schemas) {
            strings.add(ds.getVal());
        }
        return strings;
    }
    
    /**
     * The cloud directory that receives the copied dump files and the import log in
     * impdpWithRestarts and cloudPostImpdp.
     */
    public static final String RDS_DATA_PUMP_DIR = "DATA_PUMP_DIR";
    
    /**
     * Parses a fixed sample document with eleven schema elements, fullMode 0 and parallelism 5,
     * which passes the consistency check, and prints the result.
     */
    public void test() throws Exception
    {
        String xml =
                "<App_DbDumpConfig database=\"YLPDB\" dumpDir=\"C:\\tmp1\" fullMode=\"0\" overrideInstanceUser=\"1\" parallelism=\"5\">\r\n" +
                        "<schema val=\"APEX_040200\"/>\r\n" +
                        "<schema val=\"DVF\"/>\r\n" +
                        "<schema val=\"DVSYS\"/>\r\n" +
                        "<schema val=\"GSMADMIN_INTERNAL\"/>\r\n" +
                        "<schema val=\"GSMCATUSER\"/>\r\n" +
                        "<schema val=\"GSMUSER\"/>\r\n" +
                        "<schema val=\"LBACSYS\"/>\r\n" +
                        "<schema val=\"OJVMSYS\"/>\r\n" +
                        "<schema val=\"SYSBACKUP\"/>\r\n" +
                        "<schema val=\"SYSDG\"/>\r\n" +
                        "<schema val=\"SYSKM\"/>\r\n" +
                        "<sqlConnect domainName=\"defg\" userName=\"abc\"/>\r\n" +
                        "</App_DbDumpConfig>";
        parse(xml);
        print();
    }
    
    /**
     * Writes the parsed settings and each schema to the program output. parse also calls it before
     * throwing on inconsistent settings.
     */
    public void print()
    {
        SystemOut.println("DB '" + database + "', dumpDir " + dumpDir
                + ", parallelism " + parallelism
                + ", overrideInstanceUser " + overrideInstanceUser
                + ", fullMode " + fullMode);
        for (String schema : getSchemas()) {
            SystemOut.println("Schema " + schema);
        }
        DataPumpSqlConnect sql = getSqlConnect();
        if (sql == null) {
            SystemOut.println("No SQL connect");
        }
        else {
            SystemOut.println("SQL connect domain '" + sql.getDomainName() + "', user '" + sql.getUserName() + "'");
        }
    }
}
