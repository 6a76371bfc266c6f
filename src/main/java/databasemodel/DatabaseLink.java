package databasemodel;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A database link (SQL Server linked server): its name, the database and catalog (schema) it
 * reaches, and the port, credentials and host it was created with.
 */
@Getter
@AllArgsConstructor
public class DatabaseLink {
    private final String linkName;
    private final String linkDatabase;
    private final String linkCatalog;
    private final String port;
    private final String user;
    private final String password;
    private final String host;
}
