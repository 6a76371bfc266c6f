/*
 * Walks a Dictionary through its life cycle. Items are added with weights, and the dictionary is
 * written to the temp folder and read back into a new instance. The restored copy's random draws
 * and a DictionaryMasker then replace a name and a number.
 */
package telnerex.datamasking;

import java.io.File;

/**
 * Example: builds a weighted dictionary, saves it as names.cvds, restores it, draws from it and
 * masks a string and a number with it.
 */
public class DictionaryExample {
    public static void main(String[] args) throws Throwable {
        Dictionary names = new Dictionary();
        names.setName("first names");
        names.add(new DictionaryItem("Ann", 1f));
        names.add(new DictionaryItem("Bob", 3f));
        // Both saveToFile and restoreFromFile get this same path with no extension, so they must
        // agree on the file name they derive from it.
        String file = new File(System.getProperty("java.io.tmpdir"), "names").getPath();
        names.saveToFile(file);

        Dictionary restored = new Dictionary();
        restored.restoreFromFile(file);
        System.out.println("Restored '" + restored.getName() + "' from " + file + ".cvds: " + restored.getItems());
        StringBuilder draws = new StringBuilder();
        // With weights 1 and 3, Bob should come up about three draws in four if draws follow the
        // weights.
        for (int i = 0; i < 10; i++)
            draws.append(restored.random()).append(' ');
        System.out.println("Ten draws (Bob weighs three times Ann): " + draws);

        System.out.println("Masked name: " + new DictionaryMasker("name", restored).mask("Zoe"));
        Dictionary amounts = new Dictionary();
        amounts.add(new DictionaryItem("100"));
        amounts.add(new DictionaryItem("250"));
        // The masker is given an Integer here, while the dictionary holds its replacement values
        // as text.
        System.out.println("Masked amount: " + new DictionaryMasker("amount", amounts).mask(Integer.valueOf(7)));
        System.out.println("An empty dictionary gives '" + new Dictionary().random() + "'");
    }
}
