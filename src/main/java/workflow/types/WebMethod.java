/*
 * Enumerates the HTTP request methods as constants for callers to choose from.
 */
package workflow.types;

public enum WebMethod {

	GET, POST, PUT, DELETE
	
}
