package telnerex.datamasking;

import java.util.Comparator;

	/**
	 * Orders items by value alone, the same as DictionaryItem.compareTo.
	 */
	class DictionaryItemComparator implements Comparator<DictionaryItem> {
		public int compare(DictionaryItem d1, DictionaryItem d2) {
			String s1 = d1.getValue();
			String s2 = d2.getValue();
			int ret = s1.compareTo(s2);
			return ret;
		}
		
	}
