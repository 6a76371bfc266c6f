/*
 * Saves a weighted dictionary and restores it from the file saveToFile wrote, then draws from it
 * many times to check the weighting; also checks that DictionaryMasker returns the dictionary's
 * value converted to the type of the input.
 */
package telnerex.datamasking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import org.junit.Test;

public class DictionaryTest {

    @Test
    public void savedDictionaryIsRestoredAndDrawnByWeight() throws Throwable {
        Dictionary d = new Dictionary();
        d.setName("names");
        d.add(new DictionaryItem("Ann", 1f));
        d.add(new DictionaryItem("Bob", 3f));
        File dir = Files.createTempDirectory("dict").toFile();
        d.saveToFile(new File(dir, "names").getPath());

        Dictionary restored = new Dictionary();
        // saveToFile was given the name alone; the file it wrote carries the .cvds suffix.
        restored.restoreFromFile(new File(dir, "names.cvds").getPath());
        assertEquals("names", restored.getName());
        // An item of weight 1 prints as its value alone; weight 3 is shown as [3.0].
        assertEquals("[Ann, Bob [3.0]]", restored.getItems().toString());

        restored.pr = new PseudoRandom(true);
        int bobs = 0;
        for (int i = 0; i < 4000; i++)
            if (restored.random().equals("Bob"))
                bobs++;
        // With weights 1 and 3, Bob should come up 3 times in 4, about 3000 of 4000 draws; the
        // bounds allow 200 either way.
        assertTrue("Bob drawn " + bobs + " times of 4000", bobs > 2800 && bobs < 3200);
    }

    @Test
    public void maskerGivesDictionaryValuesOfTheInputType() throws Exception {
        Dictionary d = new Dictionary();
        d.add(new DictionaryItem("42"));
        DictionaryMasker masker = new DictionaryMasker("amount", d);
        assertEquals("42", masker.mask("7"));
        assertEquals(new BigDecimal("42"), masker.mask(new BigDecimal("7.5")));
        assertEquals(42, masker.mask(7));
        // An empty dictionary masks any input to the empty string.
        assertEquals("", new DictionaryMasker("name", new Dictionary()).mask("x"));
    }
}
