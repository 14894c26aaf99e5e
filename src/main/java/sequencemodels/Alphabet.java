package sequencemodels;

import java.io.Serializable;

/**
 * A finite set of character states, coded 0 to size()-1. Alignments and substitution models
 * work with these codes; a negative code stands for "any state" (a gap, an unknown or an
 * ambiguous character).
 */
public abstract class Alphabet implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The code an alignment stores for "any state". */
    public static final int ANY_STATE = -1;

    /** The number of states. */
    private final int size;

    /**
     * Creates an alphabet of the given number of states.
     * @param size the number of states
     */
    protected Alphabet(int size)
    {
        this.size = size;
    }

    /**
     * Returns the number of states.
     * @return the number of states
     */
    public int size()
    {
        return size;
    }
}
