/*
 * Checks that DBKeywordMasker prefixes a keyword with DFLT_ and strips the prefix again while
 * leaving a non-keyword as it is, and that RuntimeContext.instance gives one shared object whose
 * locale info reflects the locale set on it.
 */
package telnerex.cte.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Locale;

import org.junit.Test;

import telnerex.cte.util.db.DBKeywordMasker;

public class UtilitiesTest {

    @Test
    public void keywordsAreMaskedAndUnmasked() {
        assertEquals("DFLT_order", DBKeywordMasker.maskKeyword("order"));
        assertEquals("orders", DBKeywordMasker.maskKeyword("orders"));
        assertEquals("order", DBKeywordMasker.unmaskKeyword("DFLT_order"));
    }

    @Test
    public void runtimeContextGivesTheLoggedInLocale() {
        RuntimeContext rc = RuntimeContext.instance();
        // The same instance on every call, so a locale set here holds for any later code in the
        // JVM.
        assertSame(rc, RuntimeContext.instance());
        rc.setLoggedInLocale(Locale.CANADA_FRENCH);
        assertEquals("CA", rc.getLoggedInLocaleInfo().getCountry());
        assertEquals("fr", rc.getLoggedInLocaleInfo().getLanguage());
    }
}
