package telnerex.cte.alert.model;

/**
 * An alert definition.
 */
public class Alert {
}
