package simulation;

import java.io.Serializable;

import cern.jet.random.tdouble.Gamma;

/**
 * The inverse-gamma distribution with shape a and scale b: density proportional to
 * x^(-a-1) e^(-b/x). X has this distribution when 1/X is gamma with shape a and rate b.
 */
public class InverseGammaDistribution implements Serializable, RandomEngineSeedSetter
{
    private static final long serialVersionUID = 1;

    private final double shape;
    private final double scale;

    private Gamma gamma;

    /**
     * Creates the inverse-gamma distribution with the given shape and scale, drawing from the
     * engine of the calling thread.
     */
    public InverseGammaDistribution(double shape, double scale)
    {
        this.shape = shape;
        this.scale = scale;
        gamma = new Gamma(shape, scale, Random.getEngine());
    }

    /**
     * Returns a draw with the stored shape and scale.
     */
    public double sample()
    {
        return sample(shape, scale);
    }

    /**
     * Returns a draw with shape a and scale b; the stored parameters are left unchanged.
     */
    public double sample(double a, double b)
    {
        // Colt's second argument is a rate, which is what the reciprocal needs: 1/X ~ Gamma(a, rate b).
        return 1.0 / gamma.nextDouble(a, b);
    }

    /**
     * Returns the log density at x of the inverse-gamma distribution with shape a and scale b;
     * minus infinity for x &lt;= 0 and for infinite x.
     */
    public static double logpdf(double x, double a, double b)
    {
        if (!(x > 0.0) || x == Double.POSITIVE_INFINITY)
        {
            return (Double.isNaN(x)) ? Double.NaN : Double.NEGATIVE_INFINITY;
        }
        return a * Math.log(b) - cern.jet.stat.tdouble.Gamma.logGamma(a) - (a + 1.0) * Math.log(x) - b / x;
    }

    /**
     * Rebuilds the sampler on the engine current in the calling thread.
     */
    public void resetRandomEngineSeed()
    {
        gamma = new Gamma(shape, scale, Random.getEngine());
    }
}
