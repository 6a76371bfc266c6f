/*
 * Replaces a value with a random dictionary entry converted to the value's own type, so a masked
 * Integer stays an Integer.
 */
package telnerex.datamasking;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DictionaryMasker implements MaskerInterface {
	
	public Dictionary getDictionary() {
		return dictionary;
	}

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public DictionaryMasker(String aname, Dictionary dict) {
		dictionary = dict;
		name = aname;
	}

	/**
	 * Only the input's type matters; a non-numeric entry, such as the empty string from an empty
	 * dictionary, makes the numeric constructors throw NumberFormatException, while null and other
	 * types get the string.
	 */
	public Object mask(Object o) throws Exception {
		String replace = dictionary.random();
		
		if (o instanceof String) {
			return replace;
		} else if (o instanceof BigDecimal) {
			return new BigDecimal(replace);
		} else if (o instanceof BigInteger) {
			return new BigInteger(replace);
		} else if (o instanceof Integer) {
			return new Integer(replace);
		} else if (o instanceof Long) {
			return new Long(replace);
		} else if (o instanceof Double) {
			return new Double(replace);
		} else if (o instanceof Float) {
			return new Float(replace);
		} else {
			//Everything else gets the replacement string.
			return replace;
		}
	}
	
	
	protected Dictionary dictionary = null;
	protected String name;
}
