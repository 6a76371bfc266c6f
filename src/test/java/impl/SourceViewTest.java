/*
 * Runs createSourceViewNaive on a Connection built from proxies: every CREATE VIEW fails with a
 * collation conflict, and every query returns a result set whose next is always true and whose int
 * getters give 0. The connection is put into dbUnwrappedConnection under the source instance plus
 * database name of a default Config, so the method uses it instead of opening one.
 */
package impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import archive.Config;
import archive.Controller;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/** The source view of a bulk copy archive, on a source connection whose views always meet a collation conflict. */
public class SourceViewTest {

    @Test
    public void aCollationConflictIsHandledAndTheViewRetriedOnce() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // A one-element array so the lambda can count CREATE VIEW attempts.
        int[] views = { 0 };
        // Every statement of the connection: CREATE VIEW fails, the server option query says remote collation is off.
        Object statement = Proxy.newProxyInstance(loader, new Class<?>[] { PreparedStatement.class }, (s, m, args) -> {
            if (m.getName().equals("executeUpdate") && args != null && args[0].toString().startsWith("CREATE VIEW")) {
                views[0]++;
                throw new SQLException("Cannot resolve collation conflict between two columns");
            }
            if (m.getName().equals("executeQuery"))
                return Proxy.newProxyInstance(loader, new Class<?>[] { ResultSet.class }, (r, rm, rargs) -> rm.getName().equals("next") ? true
                        : rm.getReturnType() == int.class ? 0 : null);
            // Every other statement method returns a default, so any other executeUpdate succeeds
            // with 0.
            return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
        });
        // Every Connection method returns the same statement, whatever it was asked for.
        Connection source = (Connection) Proxy.newProxyInstance(loader, new Class<?>[] { Connection.class }, (c, m, args) -> statement);
        Config config = new Config();
        MSSQLDBImpl db = new MSSQLDBImpl(new Controller(config));
        db.dbUnwrappedConnection.put(config.getSourceInstance() + config.getDbName(), source);
        try {
            db.createSourceViewNaive("CREATE VIEW dbo.orders_v AS SELECT 1 x");
            fail();
        } catch (SQLException expected) {
            assertTrue(expected.getMessage().startsWith("Cannot resolve collation conflict"));
        }
        // Two attempts: the first, and one retry after the conflict is handled; the second failure
        // reaches the caller instead of a further retry.
        assertEquals(2, views[0]);
    }
}
