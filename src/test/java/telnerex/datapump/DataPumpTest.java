/*
 * Tests DataPumpConfig and DataPump against a temporary working folder set in a fresh Config for
 * each test. The cases cover the config document and the refusal of broken ones, job names and the
 * id parsed back from file names, reading an export log together with a dba_tables query, removal
 * of old and of per-job dump files, the bind counts of the SQL resources, and how restartJob
 * retries statements that fail a set number of times.
 */
package telnerex.datapump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import archive.Config;
import archive.Controller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

public class DataPumpTest {
    private File work;
    private Controller controller;

    @Before
    public void setUp() throws Exception {
        // A new folder per test, so file-based tests never see each other's files.
        work = Files.createTempDirectory("datapump").toFile();
        Config config = new Config();
        config.setWorkingFolder(work.getPath() + File.separator);
        controller = new Controller(config);
    }

    /**
     * Any exception from parse counts as a refusal; fail throws an AssertionError, which is an
     * Error and so is not swallowed by catching Exception.
     */
    private static void refused(DataPumpConfig dpc, String xml) {
        try {
            dpc.parse(xml);
            fail("accepted " + xml);
        } catch (Exception expected) {
        }
    }

    @Test
    public void configDocumentIsParsedAndCheckedForConsistency() throws Exception {
        DataPumpConfig dpc = new DataPumpConfig(controller);
        dpc.test();
        assertEquals("YLPDB", dpc.getDatabase());
        assertEquals(5, dpc.getParallelism());
        assertEquals(11, dpc.getSchemas().size());
        assertEquals("abc", dpc.getSqlConnect().getUserName());
        // An unclosed element and a complete root element with no children must both be refused.
        refused(dpc, "<App_DbDumpConfig database=\"X\"");
        refused(dpc, "<App_DbDumpConfig database=\"X\" dumpDir=\"d\" fullMode=\"0\" overrideInstanceUser=\"0\" parallelism=\"1\"/>");
    }

    @Test
    public void namesAndJobIds() throws Exception {
        DataPumpConfig dpc = new DataPumpConfig(controller);
        // The two flags choose the CVIM and DIR parts: true, true gives CVIM42DIR and false, false
        // gives CVEX42.
        assertEquals("CVIM42DIR", dpc.getName(42, true, true));
        assertEquals("CVEX42", dpc.getName(42, false, false));
        // The id is read from a CVEX name with either a _01 dump suffix or a .log extension; a
        // CVIM name is refused.
        assertEquals(42, DataPumpConfig.extractJobId("CVEX42_01.DMP"));
        assertEquals(42, DataPumpConfig.extractJobId("CVEX42.log"));
        // Both prefixes end in a separator, so the files of job 420 never match job 42.
        assertEquals(new TreeSet<String>(Arrays.asList("CVEX42.", "CVEX42_")), dpc.getPrefixes("CVEX42"));
        try {
            DataPumpConfig.extractJobId("CVIM42_01.DMP");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void expdpLogGivesTablesWithTablespacesAndRowCounts() throws Exception {
        Files.write(new File(work, "CVEX42.log").toPath(), Arrays.asList(
                ". . exported \"SCOTT\".\"EMP\"                               8.781 KB      14 rows",
                ". . exported \"SCOTT\".\"DEPT\"                              6.023 KB       4 rows",
                "Job \"SYS\".\"CVEX42\" successfully completed"), StandardCharsets.UTF_8);
        // An in-memory H2 database supplies dba_tables, where only EMP has a row.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE dba_tables(owner VARCHAR(30), table_name VARCHAR(30), tablespace_name VARCHAR(30))");
            s.execute("INSERT INTO dba_tables VALUES ('SCOTT', 'EMP', 'USERS')");
            DataPump dp = new DataPump(controller);
            dp.parseExpdpLog(work.getPath(), "CVEX42.log", c);
            // Each long name joins the quoted owner and table with the tablespace; DEPT, absent
            // from dba_tables, gets *NONE*.
            assertEquals(Arrays.asList("\"SCOTT\".\"EMP\"\".\".\"USERS", "\"SCOTT\".\"DEPT\"\".\".\"*NONE*"), dp.getTableLongNames());
            // Row counts are taken from the rows column as longs, in log order.
            assertEquals(Arrays.asList(14L, 4L), dp.getRowsCounts());
        }
    }

    @Test
    public void cleanupKeepsNewerFilesAndPruneOnlyTheJobsFiles() throws Exception {
        File dumps = new File(work, "dumps");
        dumps.mkdir();
        // Ten days back, old enough for cleanup with the limit of 5 below to remove the CVEX41
        // files.
        long old = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
        for (String name : new String[] { "CVEX41_01.DMP", "CVEX41.log", "CVEX42_01.DMP", "CVEX42.log", "CVEX420_01.DMP", "CVEX420.log", "notes.log" }) {
            File f = new File(dumps, name);
            f.createNewFile();
            if (name.startsWith("CVEX41") || name.equals("notes.log"))
                f.setLastModified(old);
        }
        DataPumpConfig dpc = new DataPumpConfig(controller);
        // notes.log is just as old but survives, since it is not a job's file.
        dpc.cleanup(null, dumps.getPath(), 5);
        assertFalse(new File(dumps, "CVEX41_01.DMP").exists() || new File(dumps, "CVEX41.log").exists());
        // prune removes only job 42's files; CVEX420 files share the digits but stay.
        dpc.prune(null, dumps.getPath(), 42);
        assertEquals(new TreeSet<String>(Arrays.asList("CVEX420_01.DMP", "CVEX420.log", "notes.log")), new TreeSet<String>(Arrays.asList(dumps.list())));
    }

    @Test
    public void sqlResourcesBindWhatTheirCallersSet() throws Exception {
        // Each resource's count of ? placeholders, matching the binds its caller sets.
        Map<String, Integer> binds = new HashMap<String, Integer>();
        binds.put("CreateDirectory.sql", 2);
        binds.put("DropDirectory.sql", 1);
        binds.put("Export.sql", 9);
        binds.put("Import.sql", 9);
        binds.put("StopJob.sql", 3);
        binds.put("RestartJob.sql", 3);
        binds.put("PutFile.sql", 5);
        binds.put("GetFile.sql", 5);
        binds.put("RemoveRDSFile.sql", 2);
        DataPump dp = new DataPump(controller);
        for (Map.Entry<String, Integer> e : binds.entrySet()) {
            String sql = dp.getResourceFileContents(e.getKey());
            // Each resource must be a whole PL/SQL block ending in END;.
            assertTrue(e.getKey(), sql.contains("END;"));
            assertEquals(e.getKey(), (long) e.getValue(), sql.chars().filter(ch -> ch == '?').count());
        }
    }

    // A connection whose statements fail with the given errors, one per execution, and then succeed;
    // like a driver's, a closed statement refuses to run.
    private static Connection failingConnection(int[] executions, String... errors) {
        ClassLoader loader = DataPumpTest.class.getClassLoader();
        return (Connection) Proxy.newProxyInstance(loader, new Class<?>[] { Connection.class }, (c, cm, cargs) -> {
            // Each statement has its own closed flag, while executions is shared, so errors are
            // used up in order across all statements.
            boolean[] closed = { false };
            return Proxy.newProxyInstance(loader, new Class<?>[] { PreparedStatement.class }, (s, m, args) -> {
                if (m.getName().equals("close"))
                    closed[0] = true;
                else if (m.getName().equals("execute")) {
                    if (closed[0])
                        throw new SQLException("statement is already closed");
                    // Post-increment: execution n, counted from 0, throws errors[n] while n is
                    // below the number of errors, and every later one succeeds.
                    if (executions[0]++ < errors.length)
                        throw new SQLException(errors[executions[0] - 1]);
                }
                // Every other method returns false or null, so a successful execute reports no
                // result set.
                return m.getReturnType() == boolean.class ? false : null;
            });
        });
    }

    @Test
    public void restartRetriesOnlyWhileTheStoppedJobIsNotAttachable() throws Exception {
        DataPump dp = new DataPump(controller);
        int[] executions = { 0 };
        // ORA-31626 is retried: one failure and one retry make two executions.
        dp.restartJob(failingConnection(executions, "ORA-31626: job does not exist"), "CVEX42", null, 360, true, null);
        assertEquals(2, executions[0]);
        // True once the retried execute has succeeded.
        assertTrue(dp.didLastExecuteFinish());
        executions[0] = 0;
        try {
            // Any other error, here ORA-39002, is not retried and reaches the caller after one
            // execution.
            dp.restartJob(failingConnection(executions, "ORA-39002: invalid operation"), "CVEX42", null, 360, true, null);
            fail();
        } catch (SQLException expected) {
            assertTrue(expected.getMessage().startsWith("ORA-39002"));
        }
        assertEquals(1, executions[0]);
    }
}
