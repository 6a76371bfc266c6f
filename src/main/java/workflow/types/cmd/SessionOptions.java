/*
 * Holds session settings: whether to use an impersonated account, plus a token given inline or
 * read from a file.
 */
package workflow.types.cmd;

import telnerex.cte.workflow.annotations.XmlField;
import telnerex.cte.workflow.annotations.XmlType;

@XmlType(userType=false)
public class SessionOptions {

	/**
	 * The declared default is true, but the Java field itself starts null until it is set.
	 */
	@XmlField(defaultValue="true", documentation="Use impersonated account to run the qcommand")
	public Boolean useImpersonatedAccount;
	
	@XmlField(documentation="Reads token from a file")
	public String tokenFile;
	
	@XmlField(documentation="Token string")
	public String token;

}
