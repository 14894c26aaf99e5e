package simulation;

import java.io.Serializable;

import cern.jet.random.tdouble.Normal;
import cern.jet.stat.tdouble.Probability;

/**
 * The normal distribution N(mean, sd^2). The second parameter everywhere is the standard
 * deviation, not the variance.
 */
public class NormalDistribution implements Serializable, RandomEngineSeedSetter
{
    private static final long serialVersionUID = 1;

    private static final double LOG_SQRT_2PI = 0.5 * Math.log(2.0 * Math.PI);

    private final double mean;
    private final double sd;

    private Normal normal;

    /**
     * Creates N(mean, sd^2), drawing from the engine of the calling thread.
     */
    public NormalDistribution(double mean, double sd)
    {
        this.mean = mean;
        this.sd = sd;
        normal = new Normal(mean, sd, Random.getEngine());
    }

    /**
     * Returns a draw with the stored mean and standard deviation.
     */
    public double sample()
    {
        return normal.nextDouble(mean, sd);
    }

    /**
     * Returns a draw from N(mean, sd^2); the stored parameters are left unchanged.
     */
    public double sample(double mean, double sd)
    {
        return normal.nextDouble(mean, sd);
    }

    /**
     * Returns the density of N(mean, sd^2) at x.
     */
    public static double pdf(double x, double mean, double sd)
    {
        return Math.exp(logpdf(x, mean, sd));
    }

    /**
     * Returns the log density of N(mean, sd^2) at x, computed directly so that it stays finite
     * in the tails where the density underflows.
     */
    public static double logpdf(double x, double mean, double sd)
    {
        double z = (x - mean) / sd;
        return -LOG_SQRT_2PI - Math.log(sd) - 0.5 * z * z;
    }

    /**
     * Returns P(X &lt;= x) for the stored distribution.
     */
    public double cdf(double x)
    {
        double z = (x - mean) / sd;
        // Handled here because the quantile of 0 or 1 is infinite and is passed back in.
        if (z == Double.NEGATIVE_INFINITY)
        {
            return 0.0;
        }
        if (z == Double.POSITIVE_INFINITY)
        {
            return 1.0;
        }
        return Probability.normal(z);
    }

    /**
     * Returns the x with cdf(x) = p for the stored distribution: minus infinity for p = 0, plus
     * infinity for p = 1 (where Colt would throw), and NaN for p outside [0,1].
     */
    public double quantile(double p)
    {
        if (p == 0.0)
        {
            return Double.NEGATIVE_INFINITY;
        }
        if (p == 1.0)
        {
            return Double.POSITIVE_INFINITY;
        }
        if (!(p > 0.0 && p < 1.0))
        {
            return Double.NaN;
        }
        return mean + sd * Probability.normalInverse(p);
    }

    /**
     * Rebuilds the sampler on the engine current in the calling thread.
     */
    public void resetRandomEngineSeed()
    {
        normal = new Normal(mean, sd, Random.getEngine());
    }
}
