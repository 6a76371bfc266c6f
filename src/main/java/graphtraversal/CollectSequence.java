/*
 * Holds a collect table name with its sequence number, source table and a lowest-sequence flag.
 * Equality and hashing use only the name, so entries that differ only in number, source or flag
 * are equal, and a hash set keeps one per name.
 */
package graphtraversal;

/**
 * Pairs a collect table name with a sequence number and the source table it came from.
 */
public class CollectSequence {
	private String clctTblName;
	private int seqNo;
	private ExtendedTable srcTable;
	/**
	 * Stays false until setLowestSeqNo is called.
	 */
	private boolean lowestSeqNo = false;

	public boolean isLowestSeqNo() {
		return lowestSeqNo;
	}

	public void setLowestSeqNo(boolean lowestSeqNo) {
		this.lowestSeqNo = lowestSeqNo;
	}

	public ExtendedTable getSrcTable() {
		return srcTable;
	}

	
	public CollectSequence(ExtendedTable srcTable, String clctTblName, int seqNo) {
		super();
		this.srcTable = srcTable;
		this.clctTblName = clctTblName;
		this.seqNo = seqNo;
	}

	public String getClctTblName() {
		return clctTblName;
	}

	public int getSeqNo() {
		return seqNo;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the name feeds the hash, matching equals; a null name gives 31 * 1 + 0 = 31.
		result = prime * result
				+ ((clctTblName == null) ? 0 : clctTblName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CollectSequence other = (CollectSequence) obj;
		// Two null names count as equal.
		if (clctTblName == null) {
			if (other.clctTblName != null)
				return false;
		} else if (!clctTblName.equals(other.clctTblName))
			return false;
		return true;
	}
}
