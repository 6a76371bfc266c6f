/*
 * Holds a job's id, type, status and phase as public fields.
 */
package workflow.types.cmd;

import telnerex.cte.workflow.annotations.XmlType;

@XmlType(userType = false)
public class JobDetails {

	public Integer jobId;
	
	public String jobType;
	
	public String status;
	
	public String phase;
	
}
