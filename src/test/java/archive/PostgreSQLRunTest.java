/*
 * Two tests against a PostgreSQL server at localhost:5432. One builds a small schema and runs the
 * archiver in database mode, expecting the run to end with the message Not implemented after
 * postgresql.orders.xml has been written with only the tables tied to orders. The other wraps the
 * data source in proxies that record every JDBC object not yet closed, and checks that initialize
 * followed by storeTableList leaves none.
 */
package archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;

import impl.PostgreSQLDBImpl;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The PostgreSQL implementation on the local server of .ci/setup.sh: database mode reads the graph
 * and writes the XML, then stops where the author left the collect tables unimplemented.
 */
public class PostgreSQLRunTest {

    @Test
    public void databaseModeWritesTheGraphThenStops() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/example", "archiver", "archiver");
                Statement s = c.createStatement()) {
            // All four tables are dropped in one statement, so references among them cannot block
            // the drop and each run starts from the same schema.
            s.execute("DROP TABLE IF EXISTS order_line, orders, customer, note");
            s.execute("CREATE TABLE customer(id int PRIMARY KEY)");
            // note refers to customer, as orders does, but nothing refers to note, so it lies
            // neither below orders nor above a kept table and must stay out of the graph.
            s.execute("CREATE TABLE note(id int PRIMARY KEY, customer_id int REFERENCES customer(id))");
            s.execute("CREATE TABLE orders(id int PRIMARY KEY, customer_id int REFERENCES customer(id), order_date date)");
            s.execute("CREATE TABLE order_line(id int PRIMARY KEY, order_id int REFERENCES orders(id))");
        }
        File xml = new File("postgresql.orders.xml");
        // Deleting the file first makes the read below prove this run wrote it.
        xml.delete();
        try {
            new AppStart_GUI().beginOper("postgresql.orders", true, false, false, true);
            fail();
        } catch (Exception e) {
            assertEquals("Not implemented", e.getMessage());
        }
        // The file is read after beginOper threw, so the graph must be written before the point
        // that throws.
        String graph = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        assertTrue(graph, graph.contains("name=\"public.order_line\"") && graph.contains("name=\"public.customer\"") && !graph.contains("public.note"));
    }

    /**
     * Identity-based, because the proxies forward equals and hashCode to their targets; a normal
     * set would compare the wrapped objects instead of the proxies.
     */
    private final Set<Object> open = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    /** Wraps a JDBC object so that it, and every JDBC object it hands out, counts as open until closed. */
    private Object tracked(Object target, Class<?> type) {
        // Every call is forwarded to the target; close removes the proxy from open first, and any
        // non-null result typed as a java.sql interface, such as a Connection, Statement or
        // ResultSet, is wrapped again so it is tracked too.
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
            if (m.getName().equals("close"))
                open.remove(p);
            try {
                Object result = m.invoke(target, args);
                Class<?> rt = m.getReturnType();
                return result != null && rt.isInterface() && rt.getName().startsWith("java.sql.") ? tracked(result, rt) : result;
            } catch (InvocationTargetException e) {
                // Rethrowing the cause gives the caller the target's own exception, e.g. its
                // SQLException, not the reflective wrapper.
                throw e.getCause();
            }
        });
        // Only AutoCloseable types are recorded; DataSource is not one, so the outer wrapper is
        // never counted as open.
        if (AutoCloseable.class.isAssignableFrom(type))
            open.add(proxy);
        return proxy;
    }

    @Test
    public void initializeAndTableListCloseWhatTheyOpen() throws Exception {
        PostgreSQLDBImpl db = new PostgreSQLDBImpl(new Controller(new Config()));
        db.setDataSource((DataSource) tracked(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/example", "archiver", "archiver"), DataSource.class));
        GraphProcessor graph = new GraphProcessor(null);
        graph.setDrivingTable(new ExtendedTable("public", "orders"));
        db.initialize("public", graph);
        db.storeTableList();
        // The set is the message, so a failure lists the objects left open.
        assertTrue(open.toString(), open.isEmpty());
    }
}
