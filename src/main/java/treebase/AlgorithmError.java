package treebase;

/**
 * Unchecked error thrown when an algorithm reaches a state that should not be possible.
 */
public class AlgorithmError extends Error
{
    private static final long serialVersionUID = 1;

    /**
     * Creates an error with the given message.
     */
    public AlgorithmError(String message)
    {
        super(message);
    }
}
