package telnerex.cte.net;

/**
 * An item known by id and name.
 */
public class IdNameItem {
}
