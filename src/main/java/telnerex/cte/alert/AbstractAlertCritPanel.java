package telnerex.cte.alert;

/**
 * Panel that edits the criteria of an alert.
 */
public abstract class AbstractAlertCritPanel {
}
