/*
 * Runs the archiver end to end through beginOper on the example database reached by the
 * standin.mssql driver. It checks the per-collect-table row counts that beginOper returns, that a
 * schema with no foreign keys ends the run with a RuntimeException, and that validateAppContext
 * writes bean definitions for a configuration found only in jdbc.properties. Private state is
 * reached by reflection: the static ini field and the private static validateAppContext method.
 */
package archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.ini4j.Ini;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The archiver's run on the SQL Server stand-in's example database, through beginOper as the
 * program calls it.
 */
public class AppStartGUITest {

    /** Collect tables are numbered by table name: customer, order_line, orders, product, region, shipment. */
    private static Map<String, Integer> expected(int customer, int orderLine, int orders, int product, int region, int shipment) {
        // Keyed by collect table name so assertEquals can compare the whole map with beginOper's
        // result; any extra or missing collect, or any differing count, fails the comparison.
        Map<String, Integer> m = new HashMap<String, Integer>();
        m.put("CvCollect1", customer);
        m.put("CvCollect2", orderLine);
        m.put("CvCollect3", orders);
        m.put("CvCollect4", product);
        m.put("CvCollect5", region);
        m.put("CvCollect6", shipment);
        return m;
    }

    @Test
    public void databaseModeThenXmlModeCollectTheSameRows() throws Exception {
        AppStart_GUI app = new AppStart_GUI();
        // Archived rows per table, e.g. order_line 4, orders 3, customer 2.
        Map<String, Integer> archived = expected(2, 4, 3, 3, 2, 1);
        assertEquals(archived, app.beginOper("mssql.orders", true, false, false, true));
        // Only orders, order_line and shipment are expected to have deleted rows; customer,
        // product and region stay at 0.
        Map<String, Integer> deleted = expected(0, 4, 3, 0, 0, 1);
        // Element 1 of each collect's row counts in the source database is compared with the
        // deleted count; the collect name is the assertion message, so a failure names the table.
        for (String collect : deleted.keySet())
            assertEquals(collect, deleted.get(collect), app.getSrcDB().getCollectRowCounts(collect).get(1));

        // A fresh AppStart_GUI with the last flag false, the XML mode of the test name, must
        // return exactly the counts of the database run.
        assertEquals(archived, new AppStart_GUI().beginOper("mssql.orders", true, false, false, false));
    }

    @Test
    public void schemaWithoutForeignKeysEndsTheRun() throws Exception {
        // Loading the driver class registers it with DriverManager, so the jdbc:mssqlstandin URL
        // resolves.
        Class.forName("standin.mssql.MSSQLStandInDriver");
        try (Connection c = DriverManager.getConnection("jdbc:mssqlstandin:example", "sa", ""); Statement s = c.createStatement()) {
            // A table with a primary key but no foreign key anywhere in its schema leaves the
            // traversal nothing to follow.
            s.execute("CREATE SCHEMA nofk");
            s.execute("CREATE TABLE nofk.item(id int PRIMARY KEY)");
        }
        // ini is static, hence get(null); beginOper reads the section added here under the name
        // mssql.nofk.
        Field f = AppStart_GUI.class.getDeclaredField("ini");
        f.setAccessible(true);
        Ini ini = (Ini) f.get(null);
        ini.put("mssql.nofk", "drivingTableOwner", "nofk");
        ini.put("mssql.nofk", "drivingTable", "item");
        ini.put("mssql.nofk", "drivingTableQuery", "id > 0");
        try {
            new AppStart_GUI().beginOper("mssql.nofk", true, false, false, true);
            fail();
        } catch (RuntimeException e) {
            // The exact message is compared, so changing its text breaks this test.
            assertEquals("No foreign keys found.", e.getMessage());
        }
    }

    @Test
    public void configurationOnlyInJdbcPropertiesGetsItsBeansWrittenBack() throws Exception {
        // The resource files are copied, so the edits below touch only the copies.
        Path dir = Files.createTempDirectory("appcontext");
        Path props = Files.copy(Paths.get("resources/jdbc.properties"), dir.resolve("jdbc.properties"));
        Path context = Files.copy(Paths.get("resources/applicationContext.xml"), dir.resolve("applicationContext.xml"));
        // Appending (second argument true) adds a mssqlnew configuration with only a driver and a
        // URL, which has no bean in the context file yet.
        try (FileWriter w = new FileWriter(props.toFile(), true)) {
            w.write("\nmssqlnew.jdbc.driverClassName=standin.mssql.MSSQLStandInDriver\nmssqlnew.jdbc.url=jdbc:mssqlstandin:example\n");
        }
        Method m = AppStart_GUI.class.getDeclaredMethod("validateAppContext", String.class, String.class);
        m.setAccessible(true);
        // The method is private and static, so it is invoked with a null target.
        m.invoke(null, props.toString(), context.toString());

        NodeList beans = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(context.toFile()).getElementsByTagName("bean");
        Map<String, Element> byId = new HashMap<String, Element>();
        for (int i = 0; i < beans.getLength(); i++) {
            Element bean = (Element) beans.item(i);
            // put returns the bean already stored under that id, so anything but null means an id
            // was written twice.
            assertEquals("bean " + bean.getAttribute("id") + " once", null, byId.put(bean.getAttribute("id"), bean));
        }
        assertEquals("impl.MSSQLDBImpl", byId.get("mssqlnew").getAttribute("class"));
        assertEquals("mssqlnewds", ((Element) byId.get("mssqlnew").getElementsByTagName("property").item(0)).getAttribute("ref"));
        NodeList dsProps = byId.get("mssqlnewds").getElementsByTagName("property");
        assertEquals(4, dsProps.getLength());
        // The data source's second property must be the URL as a placeholder into jdbc.properties,
        // not the literal URL.
        assertEquals("${mssqlnew.jdbc.url}", ((Element) dsProps.item(1)).getAttribute("value"));
        assertEquals(16, byId.size());
    }
}
