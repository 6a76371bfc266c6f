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
	 * The result takes the type of the input. For numeric types the dictionary string is parsed,
	 * so a non-numeric entry or the "" returned by an empty dictionary throws
	 * NumberFormatException. A null or other input gets the string itself.
	 */
	public Object mask(Object o) throws Exception {
		String replace = dictionary.random();
		
		if (o instanceof String) {
			return replace;
		} else if (o instanceof BigDecimal) {
			BigDecimal bd = new BigDecimal(replace);
			return bd;
		} else if (o instanceof BigInteger) {
			BigInteger bi = new BigInteger(replace);
			return bi;
		} else if (o instanceof Integer) {
			Integer i = new Integer(replace);
			return i;
		} else if (o instanceof Long) {
			Long l = new Long(replace);
			return l;
		} else if (o instanceof Double) {
			Double d = new Double(replace);
			return d;
		} else if (o instanceof Float) {
			Float f = new Float(replace);
			return f;
		} else {
			//Everything else gets the replacement string.
			return replace;
		}
	}
	
	
	protected Dictionary dictionary = null;
	protected String name;
}
