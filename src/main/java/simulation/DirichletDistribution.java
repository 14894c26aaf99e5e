package simulation;

import java.io.Serializable;

import cern.jet.random.tdouble.Gamma;

/**
 * The Dirichlet distribution on probability vectors, given by a mean vector m and a
 * concentration c: the parameters are alpha_i = c*m_i + nudge, with nudge 0 unless given. A
 * positive nudge keeps every parameter away from 0 when a component of the mean is near 0.
 */
public class DirichletDistribution implements Serializable, RandomEngineSeedSetter
{
    private static final long serialVersionUID = 1;

    private final double[] mean;
    private final double conc;
    private final double nudge;

    private Gamma gamma;

    /**
     * Creates Dir(conc*mean), drawing from the engine of the calling thread. The mean is copied.
     */
    public DirichletDistribution(double[] mean, double conc)
    {
        this(mean, conc, 0.0);
    }

    /**
     * Creates Dir(conc*mean + nudge), drawing from the engine of the calling thread. The nudge
     * is also added in {@link #sample(double[], double)}. The mean is copied.
     */
    public DirichletDistribution(double[] mean, double conc, double nudge)
    {
        this.mean = mean.clone();
        this.conc = conc;
        this.nudge = nudge;
        gamma = new Gamma(1.0, 1.0, Random.getEngine());
    }

    /**
     * Returns a draw with the stored mean and concentration.
     */
    public double[] sample()
    {
        return sample(mean, conc);
    }

    /**
     * Returns a draw from the Dirichlet distribution with parameters conc*mean[i] + nudge, where
     * nudge is the stored one. The mean is not modified.
     */
    public double[] sample(double[] mean, double conc)
    {
        int n = mean.length;
        double[] logG = new double[n];
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++)
        {
            logG[i] = GammaDistribution.logSample(gamma, conc * mean[i] + nudge);
            max = Math.max(max, logG[i]);
        }
        // Normalising the gamma draws relative to the largest keeps small components from
        // underflowing before the division.
        double[] x = new double[n];
        double sum = 0.0;
        for (int i = 0; i < n; i++)
        {
            x[i] = Math.exp(logG[i] - max);
            sum += x[i];
        }
        for (int i = 0; i < n; i++)
        {
            x[i] /= sum;
        }
        return x;
    }

    /**
     * Returns a copy of the stored mean vector.
     */
    public double[] getMean()
    {
        return mean.clone();
    }

    /**
     * Returns the log density at x of the Dirichlet distribution with parameter vector alpha:
     * lnGamma(sum alpha) - sum lnGamma(alpha_i) + sum (alpha_i - 1) ln x_i. x is taken to lie on
     * the simplex (its sum is not checked); a component outside [0,1] gives minus infinity.
     */
    public static double logpdf(double[] x, double[] alpha)
    {
        double sumAlpha = 0.0;
        double l = 0.0;
        for (int i = 0; i < x.length; i++)
        {
            if (x[i] < 0.0 || x[i] > 1.0)
            {
                return Double.NEGATIVE_INFINITY;
            }
            sumAlpha += alpha[i];
            l -= cern.jet.stat.tdouble.Gamma.logGamma(alpha[i]);
            // A parameter of exactly 1 contributes nothing even at x_i = 0, where 0*ln(0) would be NaN.
            if (alpha[i] != 1.0)
            {
                l += (alpha[i] - 1.0) * Math.log(x[i]);
            }
        }
        return l + cern.jet.stat.tdouble.Gamma.logGamma(sumAlpha);
    }

    /**
     * Rebuilds the sampler on the engine current in the calling thread.
     */
    public void resetRandomEngineSeed()
    {
        gamma = new Gamma(1.0, 1.0, Random.getEngine());
    }
}
