package workflow.types.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import telnerex.msgs.CvEntities.CommCellEntity;

/**
 * Example: reads a JDBC result (an in-memory H2 table) into a DataSet and walks it by column name
 * and index.
 */
public class DataSetExample {
    public static void main(String[] args) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:example"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE client(id INT, name VARCHAR(20))");
            s.execute("INSERT INTO client VALUES (1, 'alpha'), (2, 'beta')");
            DataSet ds = new DataSet(s.executeQuery("SELECT id, name FROM client ORDER BY id"), new CommCellEntity());
            System.out.println(ds.getRowCount() + " rows of " + ds.getColumnCount() + " columns");
            while (ds.hasNext())
                System.out.println("id=" + ds.get("id") + " name=" + ds.get(1) + " missing=" + ds.get("missing"));
        }
    }
}
