/*
 * Stand-in for SQL Server, the archiver's main database, which does not run here. A JDBC driver
 * for URLs jdbc:mssqlstandin:<database> that hands every statement to an in-memory H2 database
 * in MSSQLServer mode (default schema dbo) and adds only what H2 lacks for the statements the
 * archiver's collect and delete paths send: it drops COLLATE clauses (H2 has no column
 * collation), reports column type names in lower case as SQL Server does, and has the
 * sys.objects and sys.columns views (collation SQL_Latin1_General_CP1_CI_AS) that the collation
 * look-up reads. The first connection in a JVM to a database loads the example database
 * (example.sql); later connections see its current state.
 */
package standin.mssql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class MSSQLStandInDriver implements Driver {
    private static final String PREFIX = "jdbc:mssqlstandin:";
    private static final Set<String> loaded = new HashSet<String>();

    static {
        try {
            DriverManager.registerDriver(new MSSQLStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String database = url.substring(PREFIX.length());
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:mem:" + database
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1", info);
        try (Statement s = h2.createStatement()) {
            synchronized (loaded) {
                if (loaded.add(database))
                    s.execute("RUNSCRIPT FROM 'classpath:/standin/mssql/example.sql'");
            }
            s.execute("SET SCHEMA dbo");
        }
        return wrap(Connection.class, h2);
    }

    /** Drops "COLLATE <name>" from a statement. */
    static String translate(String sql) {
        return sql.replaceAll("(?i)\\s+COLLATE\\s+\\w+", "");
    }

    /**
     * Wraps a JDBC object so that SQL text passed to it is translated, and statements and
     * metadata it hands out are wrapped the same way.
     */
    private static <T> T wrap(final Class<T> type, final Object target) {
        return type.cast(Proxy.newProxyInstance(MSSQLStandInDriver.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (args != null && args.length > 0 && args[0] instanceof String && !(target instanceof DatabaseMetaData)
                        && !(target instanceof ResultSet))
                    args[0] = translate((String) args[0]);
                Object result;
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result instanceof Statement && method.getReturnType() == Statement.class)
                    return wrap(Statement.class, result);
                if (result instanceof DatabaseMetaData)
                    return wrap(DatabaseMetaData.class, result);
                if (target instanceof DatabaseMetaData && method.getName().equals("getColumns"))
                    return wrap(ResultSet.class, result);
                if (target instanceof ResultSet && method.getName().equals("getString") && "TYPE_NAME".equals(args[0]) && result != null)
                    return ((String) result).toLowerCase();
                return result;
            }
        }));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
