/*
 * Pairs a string value with a weight that Dictionary uses as its relative chance of being drawn.
 */
package telnerex.datamasking;

//A DictionaryItem represents a value and a weight (an abstract notion of probability).

public class DictionaryItem implements Comparable<DictionaryItem> {
	
	public DictionaryItem(String _value, Float _weight) {
		value = _value;
		weight = _weight;
	}
	
	public DictionaryItem(String _value) {
		this(_value, 1f);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Float getWeight() {
		return weight;
	}

	public void setWeight(Float weight) {
		this.weight = weight;
	}
	
    /**
     * Shows the weight only when it differs from 1, for example "Oak [2.5]".
     */
    public String toString() {
    	if (weight == 1.0f) {
    		return value;
    	} else {
    		return value + " [" + weight + "]";
    	}
    }
	
	
	/**
	 * Compares by value only, so items with the same value but different weights are equal for
	 * sorting and in Dictionary's set.
	 */
	@Override
	public int compareTo(DictionaryItem other) {
		return getValue().compareTo(other.getValue());
	}
	
	protected String value;
	protected Float weight;
}
