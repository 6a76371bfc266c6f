/*
 * Holds a data agent's name, description and active flag as public XML-mapped fields; active is
 * boxed and may be null.
 */
package workflow.types.cmd;

import telnerex.cte.workflow.annotations.XmlField;
import telnerex.cte.workflow.annotations.XmlType;

@XmlType(userType=false)
public class DataAgentDetails {

	@XmlField(documentation="Name of the data agent")
	public String dataAgent;
	
	@XmlField(documentation = "")
	public String description;
	
	@XmlField(documentation = "is data agent active on client")
	public Boolean active;
	
}
