package telnerex.cte.alert.model;

/**
 * Loads the entities an alert can be associated with.
 */
public interface AlertEntityLoader {
}
