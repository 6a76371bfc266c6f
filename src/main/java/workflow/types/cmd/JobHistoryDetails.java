/*
 * Holds one job history entry's id, status, subClient and storage policy.
 */
package workflow.types.cmd;

import telnerex.cte.workflow.annotations.XmlType;

@XmlType(userType=false)
public class JobHistoryDetails {

	public Integer jobId;
	
	public String status;
	
	public String subClient;
	
	public String storagePolicy;
	
}
