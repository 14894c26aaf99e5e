package sequencemodels;

/**
 * The nucleotide alphabet, coded A=0, G=1, C=2, T=3. Purines come first, so the HKY85
 * transitions are the pairs (0,1) and (2,3).
 */
public final class DNAAlphabet extends Alphabet
{
    private static final long serialVersionUID = 1L;

    private static final DNAAlphabet INSTANCE = new DNAAlphabet();

    private DNAAlphabet()
    {
        super(4);
    }

    /**
     * Returns the single instance.
     * @return the DNA alphabet
     */
    public static DNAAlphabet getInstance()
    {
        return INSTANCE;
    }

    /** Keeps the singleton when an alignment or model is read back from a stream. */
    private Object readResolve()
    {
        return INSTANCE;
    }
}
