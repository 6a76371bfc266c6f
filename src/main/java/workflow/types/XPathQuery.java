package workflow.types;

import telnerex.cte.workflow.EvFailureException;

import java.util.List;

/**
 * Runs xpath queries; both methods report failure through EvFailureException, and select returns
 * an untyped list.
 */
public interface XPathQuery {

	/** Gets a single node referred to by the path.
	 * 
	 * @param path the xpath query to run
	 * @return the node found
	 */
	public Object selectSingleNode(String path) throws EvFailureException;
	
	/** Runs the supplied XPATH query and returns a list of nodes found.
	 * 
	 * @param path the xpath query to run
	 * @return a list of nodes that satisfy the query
	 */
	public List select(String path) throws EvFailureException;
	
}
