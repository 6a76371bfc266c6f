/*
 * Runs Oracle Data Pump export, import, stop and restart jobs over JDBC, along with
 * directory-object, server-file and database-link operations, mostly with SQL text loaded from
 * resource files beside this class and bound by position. Every statement goes through execute(),
 * which either runs it on the calling thread or, when a controller is connected to its parent and
 * polling is asked for, runs it on a worker thread while the caller wakes every 30 seconds to call
 * a periodic Runnable and poll the parent. expdp, impdp and restartJob store jobName and
 * extraConnection in fields and pass this instance as that Runnable, so run() can report progress
 * through the second connection. parseExpdpLog fills two parallel lists, table names and row
 * counts, that the getters expose. These fields hold one job and one parse per instance at a time.
 */
package telnerex.datapump;

import archive.Controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.text.StrTokenizer;

import utilities.SystemOut;

/**
 * Implements Runnable so an instance can hand itself to execute() as the periodic progress
 * callback.
 */
public class DataPump implements Runnable {

	/**
	 * May be null; execute() then always runs statements on the calling thread, and restartJob
	 * skips parent polling.
	 */
	protected Controller controller;
	/**
	 * Used by test() as restartJob's retry count; with about one second between retries, 360
	 * allows roughly six minutes.
	 */
	public static final int NUM_SECONDS_WAIT_FOR_RESTART = 360;

	// ctor
	public DataPump(Controller controller) {
		this.controller = controller;
		// Gives the getters empty lists rather than null before any log has been parsed.
		initParsing();
	}

	public void createDirectory(Connection connection, String directoryPath,
			String directoryObjectName) throws Exception {

		String sql = getResourceFileContents("CreateDirectory.sql");

		// remove a trailing '/' or '\' from the dir path
		int len = directoryPath.length();
		// The len > 1 check keeps a lone "/" intact. Only one separator is removed: "c:/dumpdir/"
		// becomes "c:/dumpdir", but "dir//" becomes "dir/".
		if (len > 1 && (directoryPath.endsWith("/") || directoryPath.endsWith("\\"))) {
			directoryPath = directoryPath.substring(0, len - 1);
		}

		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, directoryPath);
		pStmt.setString(2, directoryObjectName);

		// pollParent is false, so this runs on the calling thread and the statement is closed
		// afterwards.
		execute(pStmt, false, true/* closeFlag */, false, null);
	}

	public void dropDirectory(Connection connection,
			String directoryObjectName) throws Exception {

		String sql = getResourceFileContents("DropDirectory.sql");

		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, directoryObjectName);
		execute(pStmt, false, true/* closeFlag */, false, null);
	}

	/**
	 * Manual sequence that parses a log, creates a directory object, starts an export, stops it
	 * and restarts it. The log is parsed before the export runs, so it must already exist from an
	 * earlier run; otherwise FileReader throws FileNotFoundException.
	 */
	public static void test(DataPump dp, List<String> schemas,
			DataSource sourceDataSource) throws Exception {

		String logFileName = "MYDUMP.log";
		String dumpDir = "c:/dumpdir";

		String exportJobName = "My export job";
		String dirName = "MYDUMPDIR";

		Connection conn = sourceDataSource.getConnection();

		dp.parseExpdpLog(dumpDir, logFileName, conn);
		// "MYDUMPDIR" references "c:/dumpdir"
		dp.createDirectory(conn, dumpDir, dirName);

		// extraConnection is null, so run() prints no progress during this call.
		dp.expdp(conn, schemas, "MYDUMP%U.dmp", "1T",
				logFileName, dirName, exportJobName, 2, false, null, null);

		// Gives the export ten seconds to start before it is stopped.
		Thread.sleep(10000);

		Connection conn2 = sourceDataSource.getConnection();
		// forRestart true binds "restart" as the third parameter of StopJob.sql.
		dp.stopJob(conn2, exportJobName, null/* userName */, true, false);

		// test restart
		Connection conn3 = sourceDataSource.getConnection();
		dp.restartJob(conn3, exportJobName, null/* userName */,
				NUM_SECONDS_WAIT_FOR_RESTART, true, null);

		// The directory is dropped on the first connection, and the connections are then closed in
		// reverse order of opening.
		dp.dropDirectory(conn, dirName);
		conn3.close();
		conn2.close();
		conn.close();
	}

	public void stopJob(Connection connection, String jobName, String userName,
			boolean forRestart, boolean pollParent) throws Exception {

		String sql = getResourceFileContents("StopJob.sql");

		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, jobName);
		if (userName != null && !userName.isEmpty()) {

			// A user such as "scott (job_info)" becomes "SCOTT"; a null or empty user binds ""
			// instead.
			String userString = userName.toUpperCase();

			// user string may carry extra text after the user name,
			// e.g. 'USER (JOB_INFO)'; take the first word only
			String sarr[] = userString.split(" ");

			pStmt.setString(2, sarr[0]);
		} else {
			pStmt.setString(2, "");
		}
		pStmt.setString(3, forRestart ? "restart" : "");

		// trackFinished is false, so executeFinished is left as it was.
		execute(pStmt, pollParent, true/* closeFlag */, false/* trackFinished */,
				null /* runAtInterval */);
	}

	// job tracked for progress reporting in run()
	protected String jobName = null;

	// connection used by run() to query job progress
	protected Connection extraConnection = null;

	/**
	 * Retries only on errors whose text contains ORA-31626, at most numSecondsToRetry times. With
	 * 2, attempts one and two fail and bump retryCount to 1 and then 2; the third failure sees 2 <
	 * 2 false and throws, so there are three attempts in all. Zero or a negative value gives a
	 * single attempt.
	 */
	public void restartJob(Connection connection, String jobName,
			String userName, int numSecondsToRetry,
			boolean waitForJob, Connection extraConnection
	) throws Exception {

		String sql = getResourceFileContents("RestartJob.sql");

		String owner;

		if (userName != null && !userName.isEmpty()) {

			String userString = userName.toUpperCase();

			// user string may carry extra text after the user name,
			// e.g. 'USER (JOB_INFO)'; take the first word only
			String sarr[] = userString.split(" ");

			owner = sarr[0];
		} else {
			owner = "";
		}

		int retryCount = 0;
		SQLException saveException = null;

		// retry once a second while the job cannot be restarted yet (ORA-31626)

		do {			
			try {

				// Set on every attempt so that run(), called from execute(), reports on this job.
				this.extraConnection = extraConnection;
				this.jobName = jobName;

				// execute closes the statement, so each attempt prepares and binds its own
				PreparedStatement pStmt = connection.prepareStatement(sql);
				// Each attempt binds a fresh statement because execute() closes the previous one.
				pStmt.setString(1, jobName);
				pStmt.setString(2, owner);
				pStmt.setString(3, waitForJob ? "wait" : "");

				execute(pStmt, true, true /* closeFlag */,
						true /* trackFinished */, this /* runAtInterval */);

				// Success leaves through this return; the loop ends only by return or throw.
				saveException = null;
				return;

			} catch (SQLException ex) {

				saveException = ex;

				// The error code is matched against the exception's toString() text, not against
				// getErrorCode().
				if (retryCount < numSecondsToRetry && ex.toString()
						.contains("ORA-31626:")) {

					// pollParent throws InterruptedException if the parent
					// is going away; stop retrying in that case
					if (controller != null) {
						try {
							controller.pollParent();
						}
						catch (InterruptedException iex) {
							SystemOut.println(
								"restart attempt has been interrupted "+
								"at retry "+retryCount);
							// Rethrown as-is, which ends the retry loop at once.
							throw iex;
						}
					}

					SystemOut.println("Sleep 1 sec and retry #" + 
						(retryCount+1) + " after exception " + ex);
					Thread.sleep(1000L);
					retryCount++;

					// if we got here, we'll redo the execution
				}
				else {

					// we tried to restart the job for numSecondsToRetry seconds to no avail.
					// Throw the original excpetion
					SystemOut.println(
						"Failing with exception " +
						"after " + retryCount + " tries: " + ex);
					SystemOut.printStackTrace(ex, false /* toConsoleAllTheSame */);

					// Reached immediately for any other SQL error, or once the retries are used
					// up; non-SQL exceptions from execute() skip the catch and propagate without
					// retry.
					throw ex;

				}
			}
		}
		while (retryCount <= numSecondsToRetry);
	}

	/**
	 * Binds nine parameters in Export.sql order; a null fileSize or remoteLink is bound as "" and
	 * schemas are joined by prepareSchemas.
	 */
	public void expdp(Connection connection,
			List<String> schemas, String dumpFileName, String fileSize,
			String logFileName,
			String dumpDirectoryVariable,
			String jobName,
			int parallelism,
			boolean waitForJob,
			String remoteLink,
			Connection extraConnection
	) throws Exception {

		String sql = getResourceFileContents("Export.sql");

		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, prepareSchemas(schemas));
		pStmt.setString(2, dumpFileName);
		pStmt.setString(3, fileSize == null ? "" : fileSize);
		pStmt.setString(4, logFileName);
		pStmt.setString(5, dumpDirectoryVariable);
		pStmt.setString(6, jobName);
		pStmt.setInt(7, parallelism);
		pStmt.setString(8, waitForJob ? "wait" : "");
		pStmt.setString(9, remoteLink == null ? "" : remoteLink);

		// Stored before execute() so the periodic run() can see which job to report.
		this.jobName = jobName;
		this.extraConnection = extraConnection;

		execute(pStmt, true, true /* closeFlag */,
				true /* trackFinished */, this /* runAtInterval */);
	}

	/**
	 * Wraps the input in single quotes unchanged, e.g. abc gives 'abc'; a null input gives 'null'.
	 */
	public static String quote(String input) {

		StringBuilder sb = new StringBuilder();

		sb.append("'");
		sb.append(input);
		sb.append("'");

		return sb.toString();
	}

	// the members filled with parseExpdpLog
	protected ArrayList<String> tableLongNames;
	/**
	 * Parallel to tableLongNames: index i in both lists comes from the same log line.
	 */
	protected ArrayList<Long> rowsCounts;

	public ArrayList<String> getTableLongNames() {
		return tableLongNames;
	}

	public ArrayList<Long> getRowsCounts() {
		return rowsCounts;
	}

	/**
	 * Replaces both lists rather than clearing them, so lists handed out earlier by the getters
	 * keep their old contents.
	 */
	protected void initParsing() {

		tableLongNames = new ArrayList<String>();
		rowsCounts = new ArrayList<Long>();
	}

	/**
	 * Placed between a table's long name and its tablespace in the entries of tableLongNames.
	 */
	public final String TABLESPACE_SEPARATOR = "\".\".\"";

	// Parse expdp log to get list of tables and
	// their respective row counts.
	// parse lines like the following, "," means there's a space char:
	// ".","."","TABLE_NAME".","number_of_rows" .
	public void parseExpdpLog(String directoryPath,
			String logFileName,
			Connection connection) throws Exception {

		// Resets the lists so a second parse does not append to the first one's results.
		initParsing();

		File logFile = new File(directoryPath, logFileName);

		FileReader fileReader = new FileReader(logFile);
		BufferedReader bufferedReader = new BufferedReader(fileReader);

		String line;

		while ((line = bufferedReader.readLine()) != null) {
			SystemOut.println(line);

			// Splits on spaces, with the double quote as the quote character, so the first two
			// tokens of a table line are each a single period.
			StrTokenizer st = new StrTokenizer(line, ' ', '"');

			String tokens[] = st.getTokenArray();

			// actual line minimal length
			if (tokens.length >= 8 &&

				// first two tokens have one period
				tokens[0].equals(".") &&
				tokens[1].equals(".")) {

				// each line contains table name, first in escapted quotes

				int firstDblQuote = line.indexOf('\"');
				// A line with no quote, or with only one, throws and aborts the whole parse; the
				// fileReader is not closed on that path.
				int lastDblQuote = line.lastIndexOf('\"');
				if (firstDblQuote == lastDblQuote ||
					firstDblQuote < 0 ||
					lastDblQuote < 0) {
					throw new Exception("Last name not found in log line: " + line);
				}

				// Keeps both outer quotes, e.g. a line holding "HR"."EMP" yields "HR"."EMP" with
				// its quotes.
				String longName = line.substring(firstDblQuote, lastDblQuote+1);

				// before adding a table long name with its matching row count,
				// we first get the tablespace of the table from the database
				// and concatenate with long name.

				String tablespace = getTablespace(connection, longName);
				
				StringBuilder sb = new StringBuilder();

				// result format:
				// longName + TABLESPACE_SEPARATOR + tablespace
				sb.append(longName);
				sb.append(TABLESPACE_SEPARATOR);
				sb.append(tablespace);

				tableLongNames.add(sb.toString());

				// rows count is the next to last toke
				String nextToLastField = tokens[tokens.length - 2];
				// The next-to-last token is taken, so a line ending "... 107 rows" gives 107; a
				// non-numeric token throws NumberFormatException.
				Long numRows = Long.parseLong(nextToLastField);
				rowsCounts.add(numRows);
			}
		}

		fileReader.close();
	}

	/**
	 * Returned when dba_tables has no row for the table or its tablespace_name is null.
	 */
	public final String NO_TABLESPACE = "*NONE*";
	
	/**
	 * Splits on the quoted period, e.g. "HR"."EMP" gives the parts "HR and EMP", then strips the
	 * outer quotes to get HR and EMP. Any other number of parts throws, and the connection must be
	 * able to read dba_tables.
	 */
	public String getTablespace(Connection connection, String longName)
	throws Exception {
		
		// query tablespace_name from dba_tables for the given owner and table_name

		// longName format:
		// "SCHEMA"."TABLE"
		String[] names = longName.split("\".\"");
		if (names.length != 2)
			throw new Exception("Invalid table long name "+longName);
			
		String name1 = names[0];
		String name2 = names[1];
			
		if (name1.startsWith("\"") &&
			name2.endsWith("\"")) {
						
			String schema = name1.substring(1);
			String name = name2.substring(0, name2.length()-1);
			
			String sql = "select tablespace_name from dba_tables where owner=? and table_name=?";
			SystemOut.println("Running " + sql + " for " + schema + "." + name);
			
			String tablespace = null;

			try (PreparedStatement ps = connection.prepareStatement(sql);) {

				ps.setString(1, schema);
				ps.setString(2, name);
				
				ResultSet rs = ps.executeQuery();
				
				if (rs.next()) {
					tablespace = rs.getString(1);			
				}
			}
			
			// getString returns null both when no row matched and when the column itself is null.
			if (tablespace == null)
				return NO_TABLESPACE;
				
			return tablespace;
		}				
		else {
			
			throw new Exception(
				"Table long name missing double quote "+longName);
		}		
	}

	/**
	 * For [hr, scott] this gives 'HR','SCOTT' and logs each schema; an empty list gives "". The
	 * whole string is uppercased, quotes included.
	 */
	protected String prepareSchemas(List<String> schemas) {

		StringBuilder sb = new StringBuilder();

		int count = 0;
		for (String schema : schemas) {

			if (count > 0)
				sb.append(",");

			sb.append("'");
			SystemOut.println("Data Pump job processes schema " + schema);
			sb.append(schema);
			sb.append("'");

			count++;
		}

		return sb.toString().toUpperCase();
	}

	/**
	 * Mirrors expdp but has no file size, and binds "overwrite" at position 8 when overwriteTables
	 * is set.
	 */
	public void impdp(Connection connection,
			List<String> schemas, String dumpFileName, String logFileName,
			String oracleDirectoryObjectName,
			String jobName,
			int parallelism,
			boolean waitForJob,
			boolean overwriteTables,
			String remoteLink,
			Connection extraConnection
	) throws Exception {

		String sql = getResourceFileContents("Import.sql");

		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, prepareSchemas(schemas));
		pStmt.setString(2, dumpFileName);
		pStmt.setString(3, logFileName);
		pStmt.setString(4, oracleDirectoryObjectName);
		pStmt.setString(5, jobName);
		pStmt.setInt(6, parallelism);
		pStmt.setString(7, waitForJob ? "wait" : "");
		pStmt.setString(8,
				overwriteTables ? "overwrite" : "");
		pStmt.setString(9, remoteLink == null ? "" : remoteLink);

		this.jobName = jobName;
		this.extraConnection = extraConnection;

		execute(pStmt, true, true /* closeFlag */,
				true /* trackFinished */, this /* runAtInterval */);
	}

	/**
	 * Reads a server-side text file through the RDSADMIN.RDS_FILE_UTIL.READ_TEXT_FILE table
	 * function. Runs of null rows collapse into a single marker line, so rows "a", null, null, "b"
	 * give ["a", "*** 2 null line(s) encountered ***", "b"].
	 */
	public List<String> readRDSFile(Connection connection,
		String directory,
		String basename) throws Exception {

		ArrayList<String> ret = new ArrayList<String>();

		String sql = "select * from table(RDSADMIN.RDS_FILE_UTIL.READ_TEXT_FILE(?,?))";
		SystemOut.println("Running " + sql + " for " + directory + ", " + basename);

		int numNullLines = 0;

		try (PreparedStatement stmt = connection.prepareStatement(sql)) {

			stmt.setString(1, directory);
			stmt.setString(2, basename);

			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {

				String line = rs.getString(1);

				if (line == null) {

					numNullLines++;
				} else {
					if (numNullLines > 0) {

						ret.add(nullLinesString(numNullLines));
						numNullLines = 0;
					}

					ret.add(line);
				}
			}
			// end of reading RDS file

			// report trailing null lines
			if (numNullLines > 0) {

				// Without this, nulls after the last real line would be dropped silently.
				ret.add(nullLinesString(numNullLines));
			}
		}

		return ret;
	}

	private String nullLinesString(int numNullLines) {

		StringBuilder sb = new StringBuilder();

		sb.append("*** ");
		sb.append(numNullLines);
		sb.append(" null line(s) encountered ***");

		return sb.toString();
	}

	/**
	 * The name resolves relative to this class's package on the classpath, and the contents are
	 * decoded as UTF-8.
	 */
	protected String getResourceFileContents(String fileName)
			throws IOException {

		try (InputStream in = getClass().getResourceAsStream(fileName)) {
			return IOUtils.toString(in, "UTF-8");
		}
	}

	// exception caught by the statement-executing thread in execute()
	protected Exception caughtException = null;
	/**
	 * Set false before and true after a tracked executeAndClose; it stays false when the statement
	 * throws.
	 */
	protected boolean executeFinished = false;

	public boolean didLastExecuteFinish() {
		return executeFinished;
	}

	/**
	 * The statement is closed in the finally block even when execution fails.
	 */
	protected void executeAndClose(PreparedStatement pStmt, boolean trackFinished)
			throws SQLException {

		if (trackFinished)
			executeFinished = false;

		try {
			pStmt.execute();

			// getMoreResults returns false at the first update count or when results run out, so
			// the loop stops there.
			while (pStmt.getMoreResults()) {
				// always clear implicit results
				pStmt.getResultSet();
			}
		}
		finally {
			pStmt.close();
		}

		if (trackFinished)
			executeFinished = true;
	}

	// pStmt is final for running in a thread
	protected void execute(final PreparedStatement pStmt,
			boolean pollParent, final boolean closeFlag,
			final boolean trackFinished,
			final Runnable periodicRun
	) throws Exception {

		// The direct path is taken when there is no controller, no parent connection, or no
		// polling requested; exceptions then propagate unchanged.
		if (controller == null || !controller.connectedToParent() || !pollParent) {

			// execute without thread
			if (closeFlag) {
				executeAndClose(pStmt, trackFinished);
			}
			else {
				pStmt.execute();
			}
			return;
		}

		// Cleared so an exception from an earlier call is not rethrown by this one.
		caughtException = null;

		Thread t = new Thread() {
			public void run() {

				// execute with thread
				try {
					if (closeFlag) {
						executeAndClose(pStmt, trackFinished);
					}
					else {
						pStmt.execute();
					}
				} catch (SQLException e) {

					SystemOut.println("Caught exception while executing Data Pump related statement: " + e);
					// Only SQLException is captured; other exceptions end the worker thread
					// without reaching the caller.
					caughtException = e;

				}
			}
		};

		t.start();

		// poll every NUM_MILLISECONDS_BETWEEN_POLLS ms until
		// thread done, then rethrow exception

		int NUM_MILLISECONDS_BETWEEN_POLLS = 30000;

		while (true) {

			// Waits up to 30 seconds and returns early when the worker ends, so a finished
			// statement is noticed without waiting out the full interval.
			t.join(NUM_MILLISECONDS_BETWEEN_POLLS);

			if (!t.isAlive()) {
				break;
			}
			else {
				// periodicRun is this instance in expdp, impdp and restartJob, which prints job
				// progress.
				if (periodicRun != null)
					periodicRun.run();

				// polling existence of parent abandons waiting thread
				controller.pollParent();
			}
		}

		// Read only after the worker has ended; join() makes the worker's write visible here.
		if (caughtException != null)
			throw caughtException;
	}

	/**
	 * Unlike expdp, a null remoteLink is bound as null, not as "".
	 */
	public void putFile(Connection connection,
			String sourceDirectory,
			String sourceFileName,
			String destDirectory,
			String destFileName,
			String remoteLink) throws Exception {

		String sql = getResourceFileContents("PutFile.sql");

		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, sourceDirectory);
		pStmt.setString(2, sourceFileName);
		pStmt.setString(3, destDirectory);
		pStmt.setString(4, destFileName);
		pStmt.setString(5, remoteLink);

		execute(pStmt, false, true /* closeFlag */,
				false /* trackFinished */, null /* runAtInterval */);
	}

	/**
	 * Same five bindings as putFile, run through GetFile.sql.
	 */
	public void getFile(Connection connection,
			String sourceDirectory,
			String sourceFileName,
			String destDirectory,
			String destFileName,
			String remoteLink) throws Exception {

		String sql = getResourceFileContents("GetFile.sql");

		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, sourceDirectory);
		pStmt.setString(2, sourceFileName);
		pStmt.setString(3, destDirectory);
		pStmt.setString(4, destFileName);
		pStmt.setString(5, remoteLink);

		execute(pStmt, false, true /* closeFlag */,
				false /* trackFinished */, null /* runAtInterval */);
	}

	public void dropDatabaseLink(Connection connection,
		String linkName,
		boolean ignoreErrors) throws SQLException {

		// The link name is concatenated into DDL, so it is first passed through
		// DBMS_ASSERT.QUALIFIED_SQL_NAME; a failure there propagates even when ignoreErrors is
		// set.
		String sql = "DROP DATABASE LINK "
				+ assertSqlName(connection, "qualified_sql_name", linkName);

		try (PreparedStatement stmt = connection.prepareStatement(sql)) {

			SystemOut.println("Running " + sql);

			if (ignoreErrors) {

				// do not care if DB link does not exist

				try {
					stmt.execute();
				} catch (SQLException ex) { // go quietly
				}
			} else {
				stmt.execute();
			}
		}
	}

	public void removeRDSFile(Connection connection,
			String directoryName,
			String fileBasename,
			boolean ignoreErrors) throws Exception {

		String sql = getResourceFileContents("RemoveRDSFile.sql");

		try (PreparedStatement pStmt = connection.prepareStatement(sql)) {

			pStmt.setString(1, directoryName);
			pStmt.setString(2, fileBasename);

			SystemOut.println("Removing " + fileBasename + " from RDS directory " + directoryName);

			if (ignoreErrors) {

				// do not care if file does not exist

				try {
					pStmt.execute();
				} catch (SQLException ex) {
					// Unlike dropDatabaseLink, the ignored error is still logged with its stack
					// trace.
					SystemOut.printStackTrace(ex, false /* toConsoleAllTheSame */);
				}
			} else {
				pStmt.execute();
			}
		}
	}

	// checks a name with the given DBMS_ASSERT function and returns it
	private String assertSqlName(Connection connection, String function,
			String name) throws SQLException {

		// The function name is concatenated, so callers pass only the fixed names
		// "qualified_sql_name" or "simple_sql_name"; a name the function rejects makes
		// executeQuery throw an SQLException.
		String sql = "select sys.dbms_assert." + function + "(?) from dual";

		try (PreparedStatement ps = connection.prepareStatement(sql)) {

			ps.setString(1, name);

			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new SQLException("Invalid SQL name: " + name);
				return rs.getString(1);
			}
		}
	}

	// Statement format:
	// CREATE DATABASE LINK <link> CONNECT TO <user> IDENTIFIED BY "<password>"
	// USING '(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=<host>)(PORT=<port>))(CONNECT_DATA=(SID=<sid>)))'
	public void createDatabaseLink(Connection connection,
			String linkName,
			String user,
			String password,
			String hostname,
			int port,
			String sid
	) throws Exception {

		// check user and password

		if (user.isEmpty())
			throw new Exception("User is empty");

		// User names containing spaces are rejected before they reach DBMS_ASSERT.
		if (user.contains(" "))
			throw new Exception("Invalid user: " + user);

		if (password.isEmpty())
			throw new Exception("Password is empty");

		// The password goes between double quotes in the statement, so a double quote in it is
		// rejected.
		if (password.contains("\""))
			throw new Exception("Password contains a double quote");

		String linkNameChecked = assertSqlName(connection, "qualified_sql_name", linkName);
		String userChecked = assertSqlName(connection, "simple_sql_name", user);
		// Host and SID sit inside the single-quoted USING literal, so quotes are doubled, e.g. a'b
		// becomes a''b; port is an int and is appended as digits.
		String hostnameLiteral = hostname.replace("'", "''");
		String sidLiteral = sid.replace("'", "''");

		StringBuilder sb = new StringBuilder();
		// Builds the same text with the password replaced by a marker, so the logged statement
		// never contains it.
		StringBuilder sbHidden = new StringBuilder();

		sb.append("CREATE DATABASE LINK ");
		sb.append(linkNameChecked);
		sb.append(" CONNECT TO ");
		sb.append(userChecked);
		sb.append(" IDENTIFIED BY ");
		sb.append("\"");
		sb.append(password);
		sb.append("\"");
		sb.append(" USING '(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=");
		sb.append(hostnameLiteral);
		sb.append(")(PORT=");
		sb.append(port);
		sb.append("))(CONNECT_DATA=(SID=");
		sb.append(sidLiteral);
		sb.append(")))'");

		// hide password
		sbHidden.append("CREATE DATABASE LINK ");
		sbHidden.append(linkNameChecked);
		sbHidden.append(" CONNECT TO ");
		sbHidden.append(userChecked);
		sbHidden.append(" IDENTIFIED BY ");
		sbHidden.append("**PasswordHidden**");
		sbHidden.append(" USING '(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=");
		sbHidden.append(hostnameLiteral);
		sbHidden.append(")(PORT=");
		sbHidden.append(port);
		sbHidden.append("))(CONNECT_DATA=(SID=");
		sbHidden.append(sidLiteral);
		sbHidden.append(")))'");

		SystemOut.println("Running statement for DB link:");
		SystemOut.println(sbHidden.toString());

		String sql = sb.toString();

		try (PreparedStatement pStmt = connection.prepareStatement(sql)) {

			// no polling of parent here

			pStmt.execute();
		}
	}

	/**
	 * Called by execute() every 30 seconds while a tracked job runs. It reads the first
	 * V$SESSION_LONGOPS row whose opname equals jobName; with sofar 37 and totalwork 120, 3700 /
	 * 120 + 0.5 = 31.33 gives 31 percent, and totalwork 0 gives 100. Errors are logged and
	 * swallowed so the wait loop in execute() keeps going.
	 */
	@Override
	public void run() {

		// jobName and extraConnection are set by restartJob(), expdp()
		// and impdp(); used to print job progress

		if (jobName != null &&
			extraConnection != null) {

			String sql = "select sofar, totalwork from V$SESSION_LONGOPS where opname=?";

			// catch all so not to kill whoever's calling us
			try {
				try (PreparedStatement ps = extraConnection.prepareStatement(sql)) {

					ps.setString(1, jobName);

					ResultSet rs = ps.executeQuery();

					if (rs.next()) {

						int sofar = rs.getInt(1);
						int totalwork = rs.getInt(2);

						int percent = (totalwork == 0) ? 100 :
							// roundup
							(int) ((100.0 * sofar) / totalwork + 0.5);

						SystemOut.println("Job progress: " + sofar +
								" MB out of " + totalwork + " MB, " + percent + " percent");

						// Relies on a non-null controller, which holds on the threaded path of
						// execute() that calls this method.
						controller.dataPumpProgressToParent(sofar, totalwork);
					}
				}

			} catch (Exception e) {
				SystemOut.println("Ignoring exception from " + sql);
				SystemOut.printStackTrace(e, false /* toConsoleAllTheSame */);
			}
		}
	}
}
