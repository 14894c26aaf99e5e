package simulation;

import java.io.Serializable;

import cern.jet.random.tdouble.Normal;

/**
 * The log-normal distribution: X = exp(Y) with Y ~ N(mu, sigma^2). Used for random walks on the
 * log scale, which keep a positive parameter positive.
 */
public class LogNormalDistribution implements Serializable, RandomEngineSeedSetter
{
    private static final long serialVersionUID = 1;

    private Normal normal;

    /**
     * Creates a sampler drawing from the engine of the calling thread; mu and sigma are given
     * with each draw.
     */
    public LogNormalDistribution()
    {
        normal = new Normal(0.0, 1.0, Random.getEngine());
    }

    /**
     * Returns exp(Y) with Y drawn from N(mu, sigma^2), where sigma is a standard deviation. The
     * result is the positive value itself, not its log.
     */
    public double sample(double mu, double sigma)
    {
        return Math.exp(normal.nextDouble(mu, sigma));
    }

    /**
     * Rebuilds the sampler on the engine current in the calling thread.
     */
    public void resetRandomEngineSeed()
    {
        normal = new Normal(0.0, 1.0, Random.getEngine());
    }
}
