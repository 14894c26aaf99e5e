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

    /** The code returned for characters that do not name a single state. */
    public static final int ANY_STATE = -1;

    /** The state symbols, indexed by code. */
    private final char[] symbols;

    /**
     * Creates an alphabet whose state i is written symbols.charAt(i).
     * @param symbols the upper-case state symbols in code order
     */
    protected Alphabet(String symbols)
    {
        this.symbols = symbols.toCharArray();
    }

    /**
     * Returns the number of states.
     * @return the number of states
     */
    public int size()
    {
        return symbols.length;
    }
}
