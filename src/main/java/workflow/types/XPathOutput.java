/*
 * Describes one named output taken from an XPath query: the query text, the type its result is
 * converted to and whether a list is returned. The fields are public and also exposed through
 * getters and setters, so both paths read and write the same state.
 */
package workflow.types;

import telnerex.cte.workflow.annotations.XmlField;

public class XPathOutput {

	@XmlField(documentation = "the name of the output")
	public String outputName;

	@XmlField(documentation = "the xpath query to execute")
	public String xpath;
	
	@XmlField(documentation = "determines the type the xpath result should be converted to")
	public SimpleType outputType;
	
	/**
	 * This is a boxed Boolean, so it is null until set; callers must handle null.
	 */
	@XmlField(documentation = "allows the query to return a list of values")
	public Boolean outputAsList;
	
	public String getOutputName() {
		return outputName;
	}
	public void setOutputName(String name) {
		this.outputName = name;
	}
	public String getXpath() {
		return xpath;
	}
	public void setXpath(String xpath) {
		this.xpath = xpath;
	}
	public SimpleType getOutputType() {
		return outputType;
	}
	public void setOutputType(SimpleType outputType) {
		this.outputType = outputType;
	}
	public Boolean getOutputAsList() {
		return outputAsList;
	}
	public void setOutputAsList(Boolean outputAsList) {
		this.outputAsList = outputAsList;
	}
}
