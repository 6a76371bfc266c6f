package workflow.types;

/**
 * The simple types an xpath result can be converted to.
 */
public enum SimpleType {
    STRING, INTEGER, BOOLEAN, DOUBLE
}
