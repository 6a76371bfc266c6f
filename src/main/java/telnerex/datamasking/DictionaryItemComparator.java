/*
 * Orders dictionary items by value alone, the same order as DictionaryItem.compareTo.
 */
package telnerex.datamasking;

import java.util.Comparator;

	class DictionaryItemComparator implements Comparator<DictionaryItem> {
		public int compare(DictionaryItem d1, DictionaryItem d2) {
			return d1.getValue().compareTo(d2.getValue());
		}
		
	}
