package telnerex.cte.component.tree;

/**
 * Tree node of the alert rules.
 */
public class AlertMultiStateTreeNode {
}
