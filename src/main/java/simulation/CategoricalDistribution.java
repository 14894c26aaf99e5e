package simulation;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import cern.jet.random.tdouble.DoubleUniform;

/**
 * A distribution on the indices 0..n-1 with given weights. The static methods draw an element
 * uniformly from a set, with a uniform generator supplied by the caller.
 */
public class CategoricalDistribution implements Serializable, RandomEngineSeedSetter
{
    private static final long serialVersionUID = 1;

    /** cumulative[i] is the sum of the weights of categories 0..i. */
    private final double[] cumulative;

    private DoubleUniform uniform;

    /**
     * Creates the distribution with P(i) proportional to probs[i]. The weights should sum to 1,
     * but they are normalised here, so rounding does not matter.
     */
    public CategoricalDistribution(double[] probs)
    {
        cumulative = new double[probs.length];
        double total = 0.0;
        for (int i = 0; i < probs.length; i++)
        {
            total += probs[i];
            cumulative[i] = total;
        }
        uniform = new DoubleUniform(Random.getEngine());
    }

    /**
     * Creates the uniform distribution on 0..n-1. n may be 0 (MCMCMC builds its second chain
     * selector with one category fewer than there are chains), but then it cannot be sampled.
     */
    public CategoricalDistribution(int n)
    {
        cumulative = new double[n];
        for (int i = 0; i < n; i++)
        {
            cumulative[i] = i + 1;
        }
        uniform = new DoubleUniform(Random.getEngine());
    }

    /**
     * Returns a category index in 0..n-1, drawn with the stored weights; a category of weight 0
     * is never returned.
     */
    public int sample()
    {
        int n = cumulative.length;
        double u = uniform.nextDouble() * cumulative[n - 1];
        // Strict comparison skips zero-weight categories, whose cumulative value equals the previous one.
        for (int i = 0; i < n; i++)
        {
            if (u < cumulative[i])
            {
                return i;
            }
        }
        // Reached only if rounding puts u at the total: return the last category of positive weight.
        int i = n - 1;
        while (i > 0 && cumulative[i] == cumulative[i - 1])
        {
            i--;
        }
        return i;
    }

    /**
     * Returns an element of s drawn uniformly; s is left unchanged. s must not be empty.
     */
    public static <T> T sampleFromSetWithReplacement(Set<T> s, DoubleUniform u)
    {
        Iterator<T> it = iteratorAtRandomElement(s, u);
        return it.next();
    }

    /**
     * Returns an element of s drawn uniformly and removes it from s, so that repeated calls on
     * the same set never return the same element twice. s must not be empty.
     */
    public static <T> T sampleFromSetWithoutReplacement(Set<T> s, DoubleUniform u)
    {
        Iterator<T> it = iteratorAtRandomElement(s, u);
        T element = it.next();
        it.remove();
        return element;
    }

    /**
     * Rebuilds the uniform generator on the engine current in the calling thread.
     */
    public void resetRandomEngineSeed()
    {
        uniform = new DoubleUniform(Random.getEngine());
    }

    /** Returns an iterator whose next element is one of s chosen uniformly. */
    private static <T> Iterator<T> iteratorAtRandomElement(Set<T> s, DoubleUniform u)
    {
        int k = u.nextIntFromTo(0, s.size() - 1);
        Iterator<T> it = s.iterator();
        for (int i = 0; i < k; i++)
        {
            it.next();
        }
        return it;
    }
}
