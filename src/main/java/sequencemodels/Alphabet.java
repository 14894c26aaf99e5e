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

    /**
     * Returns the code of a character, ignoring case.
     * @param c a sequence character
     * @return its code in 0..size()-1, or {@link #ANY_STATE} if it names no single state
     */
    public int getIndex(char c)
    {
        char u = Character.toUpperCase(c);
        for (int i = 0; i < symbols.length; i++)
        {
            if (symbols[i] == u)
            {
                return i;
            }
        }
        return ANY_STATE;
    }

    /**
     * Returns the symbol of a code.
     * @param i a code; negative codes give '?'
     * @return the state symbol
     * @throws ArrayIndexOutOfBoundsException if i is not less than size()
     */
    public char getChar(int i)
    {
        return (i < 0) ? '?' : symbols[i];
    }
}
