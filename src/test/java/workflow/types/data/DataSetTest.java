/*
 * Checks that a DataSet built from a JDBC result set steps through rows and reads columns by name
 * or index, and that workflow types keep their XML annotations at run time.
 */
package workflow.types.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

import telnerex.cte.workflow.annotations.XmlField;
import telnerex.cte.workflow.annotations.XmlType;
import telnerex.msgs.CvEntities.CommCellEntity;
import workflow.types.cmd.SessionOptions;

public class DataSetTest {

    @Test
    public void rowsOfAJdbcResultAreReadByNameAndIndex() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:dataset"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE client(id INT, name VARCHAR(20))");
            s.execute("INSERT INTO client VALUES (1, 'alpha'), (2, 'beta')");
            DataSet ds = new DataSet(s.executeQuery("SELECT id, name FROM client ORDER BY id"), new CommCellEntity());
            assertEquals(2, ds.getRowCount());
            assertEquals(2, ds.getColumnCount());
            // Indexes start at 0, so 1 is the second column, NAME, which H2 reports in upper case.
            assertEquals("NAME", ds.getColumnName(1));
            // hasNext moves to the next row; get then reads from that row, matches names
            // regardless of case and gives null for an unknown one.
            assertTrue(ds.hasNext());
            assertEquals(1, ds.get("id"));
            assertEquals("alpha", ds.get(1));
            assertNull(ds.get("missing"));
            assertTrue(ds.hasNext());
            assertEquals("beta", ds.get("Name"));
            assertFalse(ds.hasNext());
        }
    }

    /** Workflow types carry their XML annotations at run time. */
    @Test
    public void typesCarryTheirXmlAnnotations() throws Exception {
        // getAnnotation returns null unless the annotation is retained at run time, so these
        // lookups need runtime retention.
        assertFalse(SessionOptions.class.getAnnotation(XmlType.class).userType());
        XmlField option = SessionOptions.class.getField("useImpersonatedAccount").getAnnotation(XmlField.class);
        assertEquals("true", option.defaultValue());
        assertEquals("", option.name());
        assertEquals("row", DataSet.class.getDeclaredField("rows").getAnnotation(XmlField.class).name());
    }
}
