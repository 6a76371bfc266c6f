package archive;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The archiver's run on the SQL Server stand-in's example database, through beginOper as the
 * program calls it.
 */
public class AppStartGUITest {

    /** Collect tables are numbered by table name: customer, order_line, orders, product, region, shipment. */
    private static Map<String, Integer> expected(int customer, int orderLine, int orders, int product, int region, int shipment) {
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
        Map<String, Integer> archived = expected(2, 4, 3, 3, 2, 1);
        assertEquals(archived, app.beginOper("mssql.orders", true, false, false, true));
        Map<String, Integer> deleted = expected(0, 4, 3, 0, 0, 1);
        for (String collect : deleted.keySet())
            assertEquals(collect, deleted.get(collect), app.getSrcDB().getCollectRowCounts(collect).get(1));

        assertEquals(archived, new AppStart_GUI().beginOper("mssql.orders", true, false, false, false));
    }
}
