package telnerex.cte.alert.model;

/**
 * A type of alert within an alert category.
 */
public class AlertType {
}
