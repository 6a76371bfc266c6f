package telnerex.datamasking;

/**
 * Replaces a value by a masked value of the same type.
 */
public interface MaskerInterface {
    public Object mask(Object o) throws Exception;
}
