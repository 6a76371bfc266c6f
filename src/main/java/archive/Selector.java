package archive;

/**
 * Maps the names the archiver program works with to Spring bean ids and classes. A section of
 * GraphSettings.ini is named "configuration.anything" (or just "configuration"); the
 * configuration names a bean in applicationContext.xml and the key prefix in jdbc.properties.
 * Configurations whose name starts with "postgres" are PostgreSQL ones, all others SQL Server.
 */
public class Selector {

    static String selectionCriteria(String section) {
        int dot = section.indexOf('.');
        return dot < 0 ? section : section.substring(0, dot);
    }

    static String getDBInstance(String configuration) {
        return configuration.toLowerCase().startsWith("postgres") ? "impl.PostgreSQLDBImpl" : "impl.MSSQLDBImpl";
    }

    /** Bean of the source database's view schema for a database product. */
    static String getViewInstance(String databaseProduct) {
        return productPrefix(databaseProduct) + "view";
    }

    /** Bean of the archive destination database for a database product. */
    static String getDestInstance(String databaseProduct) {
        return productPrefix(databaseProduct) + "dest";
    }

    private static String productPrefix(String databaseProduct) {
        if (databaseProduct.equalsIgnoreCase("Microsoft SQL Server"))
            return "mssql";
        if (databaseProduct.equalsIgnoreCase("PostgreSQL"))
            return "postgresql";
        throw new IllegalArgumentException("No archive beans for database product " + databaseProduct);
    }
}
