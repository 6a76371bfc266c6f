/*
 * Holds one media item's bar code, container, library, storage policy, copy name and subClient.
 */
package workflow.types.cmd;

import telnerex.cte.workflow.annotations.XmlType;

@XmlType(userType = false)
public class QuickMediaDetails {

	public String barCode;

	public String container;

	public String library;

	public String storagePolicy;

	public String copyName;

	public String subClient;
	
}
