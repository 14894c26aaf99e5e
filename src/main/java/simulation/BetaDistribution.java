package simulation;

import java.io.Serializable;

import cern.jet.random.tdouble.Gamma;

/**
 * The beta distribution Beta(a, b) on [0,1], with density proportional to x^(a-1)(1-x)^(b-1).
 * The shapes given to the constructor are the stored ones; {@link #sample(double, double)} draws
 * with other shapes without changing them.
 * <p>
 * Draws are made as G1/(G1+G2) from gamma draws rather than with Colt's Beta: its generator keeps
 * set-up values from one call to the next, and its methods for different shape ranges share some
 * of them, so draws whose shapes switch between ranges (as in a beta random walk) come from the
 * wrong distribution.
 */
public class BetaDistribution implements Serializable, RandomEngineSeedSetter
{
    private static final long serialVersionUID = 1;

    private final double shape1;
    private final double shape2;

    private Gamma gamma;

    /**
     * Creates Beta(shape1, shape2), drawing from the engine of the calling thread.
     */
    public BetaDistribution(double shape1, double shape2)
    {
        this.shape1 = shape1;
        this.shape2 = shape2;
        gamma = new Gamma(1.0, 1.0, Random.getEngine());
    }

    /**
     * Returns a draw from Beta(shape1, shape2) with the stored shapes.
     */
    public double sample()
    {
        return sample(shape1, shape2);
    }

    /**
     * Returns a draw from Beta(a, b); the stored shapes are left unchanged.
     */
    public double sample(double a, double b)
    {
        // In logs, so that two gamma draws that underflow for small shapes do not give 0/0.
        double logRatio = GammaDistribution.logSample(gamma, b) - GammaDistribution.logSample(gamma, a);
        return 1.0 / (1.0 + Math.exp(logRatio));
    }

    /**
     * Returns the log density at x with the stored shapes.
     */
    public double logpdf(double x)
    {
        return logpdf(x, shape1, shape2);
    }

    /**
     * Returns the log density of Beta(shape1, shape2) at x: minus infinity outside [0,1]; at 0 or 1
     * it is finite when the shape that applies there is 1.
     */
    public static double logpdf(double x, double shape1, double shape2)
    {
        if (x < 0.0 || x > 1.0)
        {
            return Double.NEGATIVE_INFINITY;
        }
        return cern.jet.stat.tdouble.Gamma.logGamma(shape1 + shape2) - cern.jet.stat.tdouble.Gamma.logGamma(shape1)
                - cern.jet.stat.tdouble.Gamma.logGamma(shape2)
                + xLogY(shape1 - 1.0, x) + xLogY(shape2 - 1.0, 1.0 - x);
    }

    /**
     * Returns the first shape of the stored distribution.
     */
    public double getShape1()
    {
        return shape1;
    }

    /**
     * Returns the second shape of the stored distribution.
     */
    public double getShape2()
    {
        return shape2;
    }

    /**
     * Rebuilds the sampler on the engine current in the calling thread.
     */
    public void resetRandomEngineSeed()
    {
        gamma = new Gamma(1.0, 1.0, Random.getEngine());
    }

    /** Returns c*ln(y), taken as 0 when c is 0 so that y = 0 does not give 0*(-infinity) = NaN. */
    private static double xLogY(double c, double y)
    {
        return (c == 0.0) ? 0.0 : c * Math.log(y);
    }
}
