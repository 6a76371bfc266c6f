package telnerex.cte.workflow;

/**
 * Failure of a workflow step.
 */
public class EvFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    public EvFailureException(String message) {
        super(message);
    }
}
