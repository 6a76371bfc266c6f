/*
 * Carries a client's name, operating system and active flag as public fields marked for XML
 * mapping.
 */
package workflow.types.cmd;

import telnerex.cte.workflow.annotations.XmlField;
import telnerex.cte.workflow.annotations.XmlType;

@XmlType(userType = false)
public class ClientDetails {

	@XmlField(documentation = "Client name")
	public String client;

	@XmlField(documentation = "")
	public String operatingSystem;

	@XmlField(documentation = "")
	public Boolean active;

}
