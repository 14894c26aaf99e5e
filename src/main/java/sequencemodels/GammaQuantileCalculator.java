package sequencemodels;

import java.io.Serializable;

import cern.jet.stat.tdouble.Gamma;

/**
 * Computes the relative rates of the discrete gamma model of rate variation across sites
 * (Yang 1994): the gamma distribution with shape alpha and mean 1 is cut into equally
 * probable categories, and each category is represented by its mean, so the rates average 1.
 * The object holds no state, so the single instance may be shared by threads.
 */
public final class GammaQuantileCalculator implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final GammaQuantileCalculator INSTANCE = new GammaQuantileCalculator();

    /** Relative accuracy at which a quantile search stops. */
    private static final double TOLERANCE = 1e-14;

    private GammaQuantileCalculator()
    {
    }

    /**
     * Returns the single instance.
     * @return the calculator
     */
    public static GammaQuantileCalculator getInstance()
    {
        return INSTANCE;
    }

    /** Keeps the singleton when a state holding it is read back from a stream. */
    private Object readResolve()
    {
        return INSTANCE;
    }

    /**
     * Fills rates with the means of K = rates.length equally probable categories of the gamma
     * distribution with shape alpha and scale 1/alpha (mean 1). The rates increase with the
     * index and average exactly 1 up to rounding. One category gives {1.0}.
     * @param rates the array to fill, of length K
     * @param alpha the shape parameter, positive
     */
    public void setRates(double[] rates, double alpha)
    {
        int k = rates.length;
        if (k == 0)
        {
            return;
        }
        if (k == 1)
        {
            rates[0] = 1.0;
            return;
        }
        // Work with y = alpha*x, which is Gamma(alpha, 1). The mean of x over (a, b] is then
        // P(alpha+1, y_b) - P(alpha+1, y_a), because x f(x) is the Gamma(alpha+1) density
        // (rescaled) times the mean 1.
        double lower = 0.0;
        for (int i = 0; i < k - 1; i++)
        {
            double y = standardGammaQuantile((i + 1.0) / k, alpha);
            double upper = Gamma.incompleteGamma(alpha + 1.0, y);
            rates[i] = k * (upper - lower);
            lower = upper;
        }
        // The top category uses the complement, which keeps precision when lower is near 1.
        double yLast = standardGammaQuantile((k - 1.0) / k, alpha);
        rates[k - 1] = k * Gamma.incompleteGammaComplement(alpha + 1.0, yLast);
    }

    /**
     * Returns y with P(a, y) = p, for the regularised lower incomplete gamma function P,
     * i.e. the p-quantile of the gamma distribution with shape a and scale 1. Safeguarded
     * Newton steps are taken on log y, which copes with the tiny quantiles of small shapes.
     */
    private static double standardGammaQuantile(double p, double a)
    {
        double logGammaA = Gamma.logGamma(a);
        // Bracket the root in u = log y, starting around the mean a.
        double u = Math.log(a);
        double lo = u - 1.0;
        double hi = u + 1.0;
        double step = 1.0;
        while (Gamma.incompleteGamma(a, Math.exp(lo)) > p)
        {
            step *= 2.0;
            lo -= step;
            if (lo < -745.0)
            {
                // The quantile is below the smallest double; the category rate there is 0.
                return 0.0;
            }
        }
        step = 1.0;
        while (Gamma.incompleteGamma(a, Math.exp(hi)) < p)
        {
            step *= 2.0;
            hi += step;
        }
        u = 0.5 * (lo + hi);
        for (int it = 0; it < 200; it++)
        {
            double y = Math.exp(u);
            double f = Gamma.incompleteGamma(a, y) - p;
            if (f > 0.0)
            {
                hi = u;
            }
            else
            {
                lo = u;
            }
            // dP/du = y * density(y) = exp(a log y - y - log Gamma(a)).
            double d = Math.exp(a * u - y - logGammaA);
            double next = (d > 0.0) ? u - f / d : Double.NaN;
            if (!(next > lo && next < hi))
            {
                next = 0.5 * (lo + hi);
            }
            if (Math.abs(next - u) <= TOLERANCE * Math.max(1.0, Math.abs(u)) || hi - lo <= TOLERANCE)
            {
                return Math.exp(next);
            }
            u = next;
        }
        return Math.exp(u);
    }
}
