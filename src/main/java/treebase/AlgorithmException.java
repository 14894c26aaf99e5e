package treebase;

/**
 * Checked exception thrown when an algorithm meets input or a state it cannot handle.
 */
public class AlgorithmException extends Exception
{
    private static final long serialVersionUID = 1;

    /**
     * Creates an exception with the given message.
     */
    public AlgorithmException(String message)
    {
        super(message);
    }
}
