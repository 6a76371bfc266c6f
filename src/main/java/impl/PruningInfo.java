/*
 * Holds one pruning step in one of two forms: a source name with its collect table, execution
 * sequence number and batch size, or a raw SQL statement with a flag saying whether its errors are
 * ignored. Each constructor fills only the fields of its own form and the rest keep their
 * defaults, null for the strings, -1 for the numbers and false for the flag.
 */
package impl;

class PruningInfo
{	
	public String getSrcName() {
		return srcName;
	}

	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}
	
	public String getCollectName() {
		return collectName;
	}

	public void setCollectName(String collectName) {
		this.collectName = collectName;
	}

	public int getExecutionSeqNum() {
		return executionSeqNum;
	}

	public void setExecutionSeqNum(int executionSeqNum) {
		this.executionSeqNum = executionSeqNum;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	private String srcName = null;
	private String collectName = null;
	private String sql= null;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
	
	/**
	 * -1 marks a sequence number or batch size that was never supplied, as when the SQL
	 * constructor is used.
	 */
	private int executionSeqNum = -1;
	private int batchSize = -1;
	private boolean ignoreErrors = false;

	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}

	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	public PruningInfo(String srcName, String collectName, int executionSeqNum, int batchSize)
	{
		this.srcName = srcName;
		this.collectName = collectName;
		this.executionSeqNum = executionSeqNum;
		this.batchSize = batchSize;
	}
	
	public PruningInfo(String sql, boolean ignoreErrors)
	{
		this.sql = sql;
		this.ignoreErrors = ignoreErrors;
	}	
}
