package sequencemodels;

/**
 * The amino-acid alphabet, coded in the order A R N D C E Q G H I L K M F P S T W Y V
 * (E before Q, as the LG table is laid out).
 */
public final class AminoAcidAlphabet extends Alphabet
{
    private static final long serialVersionUID = 1L;

    private static final AminoAcidAlphabet INSTANCE = new AminoAcidAlphabet();

    private AminoAcidAlphabet()
    {
        super(20);
    }

    /**
     * Returns the single instance.
     * @return the amino-acid alphabet
     */
    public static AminoAcidAlphabet getInstance()
    {
        return INSTANCE;
    }

    /** Keeps the singleton when an alignment or model is read back from a stream. */
    private Object readResolve()
    {
        return INSTANCE;
    }
}
