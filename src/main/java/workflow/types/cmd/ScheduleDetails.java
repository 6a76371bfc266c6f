/*
 * Holds a schedule time as text with Integer fields for backup, restore and admin jobs.
 */
package workflow.types.cmd;

import telnerex.cte.workflow.annotations.XmlType;

@XmlType(userType = false)
public class ScheduleDetails {

	public String time;
	
	public Integer backupJobs;
	
	public Integer restoreJobs;
	
	public Integer adminJobs;
	
}
