/*
 * Checks the substitution-model and alignment rules against independent computations. The
 * transition-matrix test builds an HKY85 rate matrix by hand and lets
 * StaticLikelihoodCalculator.normalizeQ rescale it in place. It then compares HKY85Model and
 * HKY85Parameters with expm, which works from the same normalised matrix through times. The other
 * tests check discrete-gamma rates against tabulated values and a mean of one. They also compare
 * simulated site frequencies with the model's own matrices under a seeded engine, and trace how
 * condenseAlignment merges columns.
 */
package sequencemodels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import MCMC.standardmodel.HKY85Parameters;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.util.LinkedHashMap;

import org.junit.Test;

import treebase.AlgorithmException;
import treebase.RootedTreeWithTopologicalOperations;

/**
 * The transition matrices, discrete-gamma rates, simulation and condensing that the
 * phylogenetic examples rest on.
 */
public class SubstitutionRulesTest
{
    /**
     * Stationary base frequencies shared by the tests. They sum to 1, which the rate-one
     * normalisation and the root-frequency check rely on.
     */
    private static final double[] PI = {0.1, 0.2, 0.3, 0.4};

    /** Returns exp(Q t) by scaling, a Taylor series and squaring. */
    private static double[][] expm(double[][] q, double t)
    {
        int n = q.length;
        double[][] p = new double[n][n];
        double[][] term = new double[n][n];
        // p and term both start as the identity, the k = 0 term of the series.
        for (int i = 0; i < n; i++)
            p[i][i] = term[i][i] = 1;
        for (int k = 1; k < 25; k++)
        {
            // Each pass turns term into (Q t / 1024)^k / k! by dividing by k rather than keeping a
            // factorial, so 24 terms of the series of the scaled matrix are summed.
            term = times(term, q, t / 1024 / k);
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++)
                    p[i][j] += term[i][j];
        }
        // Ten squarings raise the sum to the power 2^10 = 1024, which undoes the division by 1024
        // because exp(Qt) = exp(Qt/1024)^1024.
        for (int s = 0; s < 10; s++)
            p = times(p, p, 1);
        return p;
    }

    /** Returns f times the product a b. */
    private static double[][] times(double[][] a, double[][] b, double f)
    {
        int n = a.length;
        // c starts at zero so the loop accumulates each entry. f is applied to every product, so
        // expm can fold t / 1024 / k into one call.
        double[][] c = new double[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                for (int k = 0; k < n; k++)
                    c[i][j] += f * a[i][k] * b[k][j];
        return c;
    }

    /** Rule: HKY85Model and HKY85Parameters give exp(Qt) for Q normalised to one substitution per unit time: rows sum to 1 and P(0) is the identity. */
    @Test
    public void transitionMatricesAreExpOfNormalisedQ() throws AlgorithmException
    {
        double kappa = 3;
        double[][] q = new double[4][4];
        double c = 0;
        // Off-diagonal rates are kappa or 1 times the target frequency, and each diagonal holds
        // minus its row's off-diagonal sum, so every row of Q sums to zero. c accumulates the
        // expected rate sum PI[i] * (-q[i][i]) before scaling. With kappa 3 the transition pairs
        // give 2 * (0.06 + 0.36) and the transversions 2 * 0.21, so c = 1.26.
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                if (i != j)
                {
                    // A,G and C,T are the transition pairs.
                    q[i][j] = ((i < 2) == (j < 2) ? kappa : 1) * PI[j];
                    q[i][i] -= q[i][j];
                    c += PI[i] * q[i][j];
                }
        // normalizeQ is expected to return that rate and to divide q by it in place, since q is
        // reused below and its rate is then checked to be 1.
        assertEquals(c, StaticLikelihoodCalculator.normalizeQ(q, PI), 1e-12);
        double rate = 0;
        for (int i = 0; i < 4; i++)
            rate -= PI[i] * q[i][i];
        assertEquals(1.0, rate, 1e-12);
        HKY85Model model = new HKY85Model(PI, kappa);
        HKY85Parameters params = new HKY85Parameters(PI, kappa, "hky");
        for (double t : new double[] {0, 0.01, 0.3, 2.5})
        {
            // The reference comes from the normalised q, so t is measured in expected
            // substitutions per site.
            double[][] expected = expm(q, t);
            double[][] filled = new double[4][4];
            // The overload that fills a caller's array is checked as well, and all three results
            // go through the same loop below.
            params.getTransitionMatrix(t, filled);
            for (double[][] p : new double[][][] {model.getTransitionMatrix(t), params.getTransitionMatrix(t), filled})
                for (int i = 0; i < 4; i++)
                {
                    assertArrayEquals(expected[i], p[i], 1e-10);
                    assertEquals(1.0, p[i][0] + p[i][1] + p[i][2] + p[i][3], 1e-12);
                    // At t = 0 the diagonal must be 1 within 1e-15, far tighter than the series
                    // comparison above.
                    if (t == 0)
                        assertEquals(1.0, p[i][i], 1e-15);
                }
        }
        double[][] zero = new double[2][2];
        // A matrix with no substitutions has rate zero, and normalizeQ is expected to return
        // exactly 1 for it rather than that zero rate.
        assertEquals(1.0, StaticLikelihoodCalculator.normalizeQ(zero, new double[] {0.5, 0.5}), 0);
    }

    /** Rule: discrete-gamma category rates are Yang's means, increase and average 1; one category is rate 1. */
    @Test
    public void discreteGammaRatesAverageOne()
    {
        GammaQuantileCalculator g = GammaQuantileCalculator.getInstance();
        double[] r = new double[4];
        // setRates fills the caller's array for gamma shape 0.5, and the array length gives the
        // number of categories.
        g.setRates(r, 0.5);
        // Yang (1994), table 1, alpha 0.5 and four categories.
        assertArrayEquals(new double[] {0.0334, 0.2519, 0.8203, 2.8944}, r, 5e-5);
        // Shapes from 0.01 to 50 cover very skewed and nearly even rates. With k = 1 the single
        // rate must equal 1 by the mean check.
        for (double alpha : new double[] {0.01, 0.7, 50})
            for (int k : new int[] {1, 2, 4, 9})
            {
                r = new double[k];
                g.setRates(r, alpha);
                double sum = 0;
                for (int i = 0; i < k; i++)
                {
                    sum += r[i];
                    // Rates must strictly increase, so no two categories may collapse to one
                    // value, even at alpha 50.
                    assertTrue(i == 0 || r[i] > r[i - 1]);
                }
                // The mean over categories is 1, not the sum: with four categories the rates sum
                // to 4.
                assertEquals(1.0, sum / k, 1e-9);
            }
    }

    /** Rule: simulation draws roots from pi and each site evolves by P(length * rate); rate 0 copies the root, negative rates are refused. */
    @Test
    public void simulationFollowsTheModel() throws AlgorithmException
    {
        // Seeding the shared engine makes both simulations repeat the same draws on every run, so
        // the 0.015 tolerances below see the same numbers each time.
        simulation.Random.setEngine(new DoubleMersenneTwister(11));
        // C hangs from the root on a zero-length edge, so its state is the root state at every
        // site. A and B sit at 0.2 and 0.1.
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations("(A:0.2,B:0.1,C:0.0);");
        HKY85Model m = new HKY85Model(PI, 3);
        int n = 40000;
        double[] rates = new double[n];
        // Even sites get rate 0 and odd sites rate 2.5. One column is made per entry, which the
        // pattern count below checks.
        for (int i = 0; i < n; i++)
            rates[i] = (i % 2 == 0) ? 0 : 2.5;
        Alignment aln = Alignment.simulateAlignment(tree, rates, m);
        // The plain overload makes n/2 columns, whose A-versus-C differences are checked against
        // P(0.2), the A edge at rate 1.
        Alignment plain = Alignment.simulateAlignment(n / 2, tree, m);
        // A count of n patterns shows the simulated columns are left uncondensed even though many
        // repeat.
        assertEquals(n, aln.getNumSitePatterns());
        int[] a = aln.getRow("A");
        int[] b = aln.getRow("B");
        int[] c = aln.getRow("C");
        int[] pa = plain.getRow("A");
        int[] pc = plain.getRow("C");
        double[] freq = new double[4];
        int[] differ = new int[2];
        for (int i = 0; i < n; i++)
        {
            if (i % 2 == 0)
                assertTrue(a[i] == c[i] && b[i] == c[i]);
            else
            {
                // C is the root state; odd sites have A at distance 0.5 and B at 0.25.
                freq[c[i]] += 2.0 / n;
                differ[0] += (a[i] != c[i]) ? 1 : 0;
                // The plain alignment has n/2 columns, and i / 2 over the odd i = 1, 3, ..., n-1
                // visits each of them once.
                differ[1] += (pa[i / 2] != pc[i / 2]) ? 1 : 0;
            }
        }
        assertArrayEquals(PI, freq, 0.015);
        for (int k = 0; k < 2; k++)
        {
            double[][] p = m.getTransitionMatrix(k == 0 ? 0.5 : 0.2);
            double same = 0;
            // For a root drawn from PI, the chance that an end matches it after time t is sum
            // PI[i] * P_ii(t), so 1 - same is the expected share of differing sites.
            for (int i = 0; i < 4; i++)
                same += PI[i] * p[i][i];
            // differ[k] counts over n/2 sites, hence the factor 2/n.
            assertEquals(1 - same, differ[k] * 2.0 / n, 0.015);
        }
        try
        {
            // Two sites, one with rate -1, must be refused with AlgorithmException.
            Alignment.simulateAlignment(tree, new double[] {1, -1}, m);
            fail("negative rate accepted");
        }
        catch (AlgorithmException expected)
        {
        }
    }

    /** Rule: condensing merges identical columns (any-state codes alike) into counted patterns in first-occurrence order, and is idempotent. */
    @Test
    public void condensingCountsPatterns()
    {
        LinkedHashMap<String, int[]> rows = new LinkedHashMap<String, int[]>();
        // The columns are (0,2), (1,3), (0,2), (-1,3), (0,2) and (-7,3). The two negative codes
        // count as one any-state column, which is written back as -1.
        rows.put("x", new int[] {0, 1, 0, -1, 0, -7});
        rows.put("y", new int[] {2, 3, 2, 3, 2, 3});
        Alignment aln = new Alignment(DNAAlphabet.getInstance(), rows);
        // The second pass runs on the already condensed alignment and must leave the three
        // patterns and their counts unchanged.
        for (int pass = 0; pass < 2; pass++)
        {
            aln.condenseAlignment();
            assertEquals(3, aln.getNumSitePatterns());
            try
            {
                assertArrayEquals(new int[] {0, 1, -1}, aln.getRow("x"));
                assertArrayEquals(new int[] {2, 3, 3}, aln.getRow("y"));
            }
            catch (AlgorithmException anEx)
            {
                fail(anEx.getMessage());
            }
            // Counts follow first occurrence: (0,2) three times, (1,3) once, and the any-state
            // column with 3 twice.
            assertEquals(3, aln.getNumSitesPerPattern(0));
            assertEquals(1, aln.getNumSitesPerPattern(1));
            assertEquals(2, aln.getNumSitesPerPattern(2));
        }
    }
}
