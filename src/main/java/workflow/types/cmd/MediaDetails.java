/*
 * Holds one media item's bar code, location, library, storage policy and copy name.
 */
package workflow.types.cmd;

import telnerex.cte.workflow.annotations.XmlType;

@XmlType(userType=false)
public class MediaDetails {

	public String barCode;
	
	public String location;
	
	public String library;
	
	public String storagePolicy;
	
	public String copyName;
}
