package simulation;

import java.io.Serializable;

import cern.jet.random.tdouble.Gamma;

/**
 * The gamma distribution with shape k and scale theta: density proportional to
 * x^(k-1) e^(-x/theta), mean k*theta.
 */
public class GammaDistribution implements Serializable, RandomEngineSeedSetter
{
    private static final long serialVersionUID = 1;

    private final double shape;
    private final double scale;

    private Gamma gamma;

    /**
     * Creates the gamma distribution with the given shape and scale, drawing from the engine of
     * the calling thread.
     */
    public GammaDistribution(double shape, double scale)
    {
        this.shape = shape;
        this.scale = scale;
        // Colt's sampler takes a rate, so the scale is inverted wherever it is passed.
        gamma = new Gamma(shape, 1.0 / scale, Random.getEngine());
    }

    /**
     * Returns a draw with the stored shape and scale.
     */
    public double sample()
    {
        return gamma.nextDouble(shape, 1.0 / scale);
    }

    /**
     * Returns a draw with the given shape and scale; the stored parameters are left unchanged.
     */
    public double sample(double shape, double scale)
    {
        return gamma.nextDouble(shape, 1.0 / scale);
    }

    /**
     * Returns the log density at x of the gamma distribution with the given shape and scale.
     * At x = 0 it is -ln(scale) for shape 1, minus infinity for shape above 1 and plus infinity
     * for shape below 1; it is minus infinity for negative x.
     */
    public static double logpdf(double x, double shape, double scale)
    {
        // Written out because Colt's Gamma.pdf reads its second parameter as a scale while its
        // sampler reads it as a rate.
        if (x < 0.0 || x == Double.POSITIVE_INFINITY)
        {
            return Double.NEGATIVE_INFINITY;
        }
        if (x == 0.0)
        {
            if (shape == 1.0)
            {
                return -Math.log(scale);
            }
            return (shape > 1.0) ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        return (shape - 1.0) * Math.log(x) - x / scale - cern.jet.stat.tdouble.Gamma.logGamma(shape)
                - shape * Math.log(scale);
    }

    /**
     * Rebuilds the sampler on the engine current in the calling thread.
     */
    public void resetRandomEngineSeed()
    {
        gamma = new Gamma(shape, 1.0 / scale, Random.getEngine());
    }

    /**
     * Returns the log of a draw from the gamma distribution with the given shape and scale 1,
     * made with g. For shape below 1 a direct draw is often so small that it underflows to 0, so
     * it is made as Gamma(shape+1)*U^(1/shape), which has the same distribution; -ln U is drawn
     * as a Gamma(1) variable so that g is the only generator needed.
     */
    static double logSample(Gamma g, double shape)
    {
        if (shape >= 1.0)
        {
            return Math.log(g.nextDouble(shape, 1.0));
        }
        return Math.log(g.nextDouble(shape + 1.0, 1.0)) - g.nextDouble(1.0, 1.0) / shape;
    }
}
