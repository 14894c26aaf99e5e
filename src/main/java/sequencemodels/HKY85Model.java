package sequencemodels;

import java.io.Serializable;

import treebase.AlgorithmError;

/**
 * The HKY85 model used to simulate DNA alignments. It is parameterised as
 * MCMC.standardmodel.HKY85Parameters: states A, G, C, T; transitions (A-G, C-T) have rate
 * kappa times the stationary probability of the target base, transversions rate 1 times it;
 * the rate matrix is normalised to a mean rate of 1, so branch lengths are expected
 * substitutions per site. Data simulated with (pi, kappa) are therefore scored best by an
 * HKY85Parameters with the same composition and TT ratio.
 */
public class HKY85Model implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Stationary distribution in A, G, C, T order. */
    private final double[] pi;
    /** Transition and transversion rates after normalisation. */
    private final double alpha;
    private final double beta;

    /**
     * Creates the model.
     * @param pi the base composition in A, G, C, T order; rescaled to sum to 1
     * @param kappa the transition/transversion rate ratio
     * @throws AlgorithmError if pi is not of length 4
     */
    public HKY85Model(double[] pi, double kappa)
    {
        if (pi.length != 4)
        {
            throw new AlgorithmError("HKY85 model requires composition vector of length 4.");
        }
        double sum = 0.0;
        for (double p : pi)
        {
            sum += p;
        }
        this.pi = new double[4];
        for (int i = 0; i < 4; i++)
        {
            this.pi[i] = pi[i] / sum;
        }

        // Build Q exactly as HKY85Parameters does and let normalizeQ supply the scale factor,
        // so the two classes cannot disagree about the time unit.
        double piA = this.pi[0], piG = this.pi[1], piC = this.pi[2], piT = this.pi[3];
        double piR = piA + piG, piY = piC + piT;
        double a = kappa, b = 1.0;
        double[][] q = {
            {-(a * piG + b * piY), a * piG, b * piC, b * piT},
            {a * piA, -(a * piA + b * piY), b * piC, b * piT},
            {b * piA, b * piG, -(a * piT + b * piR), a * piT},
            {b * piA, b * piG, a * piC, -(a * piC + b * piR)}};
        double fac = StaticLikelihoodCalculator.normalizeQ(q, this.pi);
        alpha = a / fac;
        beta = b / fac;
    }

    /**
     * Returns the transition probabilities over a branch.
     * @param t the branch length (expected substitutions per site), times any site rate
     * @return a new 4x4 matrix whose (i,j) entry is the probability of j at the end given i at
     *         the start
     */
    public double[][] getTransitionMatrix(double t)
    {
        double piR = pi[0] + pi[1];
        double piY = pi[2] + pi[3];
        // One decay for moving between purines and pyrimidines, and one per class for the
        // split within it.
        double eB = Math.exp(-beta * t);
        double eR = Math.exp(-(piR * alpha + piY * beta) * t);
        double eY = Math.exp(-(piY * alpha + piR * beta) * t);
        double[][] p = new double[4][4];
        for (int i = 0; i < 4; i++)
        {
            boolean iPurine = i < 2;
            for (int j = 0; j < 4; j++)
            {
                boolean jPurine = j < 2;
                double x;
                if (iPurine != jPurine)
                {
                    x = pi[j] * (1.0 - eB);
                }
                else
                {
                    double piClass = jPurine ? piR : piY;
                    double piOther = jPurine ? piY : piR;
                    double eClass = jPurine ? eR : eY;
                    x = pi[j] + pi[j] * (piOther / piClass) * eB
                        + ((i == j) ? (piClass - pi[j]) : -pi[j]) / piClass * eClass;
                }
                // Rounding can leave a value a hair outside [0,1].
                p[i][j] = Math.min(Math.max(x, 0.0), 1.0);
            }
        }
        return p;
    }

    /**
     * Returns the stationary distribution.
     * @return a copy of the composition, in A, G, C, T order
     */
    public double[] getStationaryDistrib()
    {
        return pi.clone();
    }

    /**
     * Returns the alphabet of the model.
     * @return the DNA alphabet
     */
    public Alphabet getAlphabet()
    {
        return DNAAlphabet.getInstance();
    }
}
