/*
 * Checks both forms of logLikelihoodASV against a likelihood worked out by hand on a three-leaf
 * star tree under HKY85. For each site pattern the test sums, over root states and rate
 * categories, the weight times pi times one transition probability per leaf. Sites whose
 * likelihood is within 0.001 of 1 are skipped, and each kept copy k contributes log Phi(Phi^-1(s)
 * + z[k]). With z all zero the result must also match the plain logLikelihood.
 */
package MCMC.standardmodel;

import static org.junit.Assert.assertEquals;

import cern.jet.stat.tdouble.Probability;

import java.util.LinkedHashMap;

import org.junit.Test;

import sequencemodels.Alignment;
import sequencemodels.DNAAlphabet;

import treebase.AlgorithmException;
import treebase.RootedTreeWithTopologicalOperations;

/**
 * StoredLikelihoodInformation.logLikelihoodASV, both forms.
 */
public class StoredLikelihoodInformationTest
{
    /**
     * Both logLikelihoodASV forms give the documented value, the sum over the kept sites k
     * (each copy of a pattern whose likelihood s is not within 0.001 of 1, in pattern order) of
     * log Phi(Phi^-1(s) + z[k]); with z = 0 that is the plain log-likelihood.
     */
    @Test
    public void logLikelihoodASVGivesTheDocumentedValue() throws AlgorithmException
    {
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations("(a:0.1,b:0.2,c:0.3);");
        String[] taxa = {"a", "b", "c"};
        double[] lengths = {0.1, 0.2, 0.3};
        // Columns: all missing (s = 1, dropped), constant A twice, variable, constant T, the variable one again.
        int[][] cols = {{-1, -1, -1}, {0, 0, 0}, {0, 0, 0}, {0, 1, 2}, {3, 3, 3}, {0, 1, 2}, {2, -1, 2}};
        LinkedHashMap<String, int[]> rows = new LinkedHashMap<String, int[]>();
        // Turns the column list into one row per taxon, because Alignment takes rows keyed by
        // taxon.
        for (int t = 0; t < 3; t++)
        {
            int[] r = new int[cols.length];
            for (int s = 0; s < cols.length; s++)
                r[s] = cols[s][t];
            rows.put(taxa[t], r);
        }
        Alignment aln = new Alignment(DNAAlphabet.getInstance(), rows);
        // Condensing merges identical columns into patterns, so the loop below expands each
        // pattern by its copy count to index z per site.
        aln.condenseAlignment();
        HKY85Parameters m = new HKY85Parameters(new double[] {0.1, 0.2, 0.3, 0.4}, 2, "hky");
        double[] pi = m.getStationaryDistrib();
        // One entry per kept site: 7 columns minus the all-missing one leaves 6.
        double[] z = {0.3, -0.2, 0.5, 0.1, -0.4, 0.2};
        double[] zero = new double[6];
        double[] rates = {0.4, 1.6};
        double[] probs = {0.5, 0.5};
        StoredLikelihoodInformation one = new StoredLikelihoodInformation(aln, tree, m);
        StoredLikelihoodInformation two = new StoredLikelihoodInformation(aln, tree, m, rates);
        for (int form = 0; form < 2; form++)
        {
            // The single-rate form is modelled as one category of rate 1 and weight 1, so one loop
            // serves both forms.
            double[] r = (form == 0) ? new double[] {1.0} : rates;
            double[] w = (form == 0) ? new double[] {1.0} : probs;
            double expected = 0;
            double plain = 0;
            int k = 0;
            for (int p = 0; p < aln.getNumSitePatterns(); p++)
            {
                double s = 0;
                for (int c = 0; c < r.length; c++)
                    for (int j = 0; j < 4; j++)
                    {
                        double prod = w[c] * pi[j];
                        for (int t = 0; t < 3; t++)
                        {
                            int x = aln.getRow(taxa[t])[p];
                            // A missing leaf contributes 1, the sum over a row of a stochastic
                            // matrix.
                            prod *= (x < 0) ? 1.0 : m.getTransitionMatrix(lengths[t] * r[c])[j][x];
                        }
                        s += prod;
                    }
                // The all-missing column gives s = sum of pi_j = 1, and Phi^-1(1) is infinite, so
                // such sites are excluded and use up no z entry.
                if (Math.abs(s - 1) > 0.001)
                    for (int n = 0; n < aln.getNumSitesPerPattern(p); n++, k++)
                    {
                        // Copies of one pattern take consecutive z entries, so the two constant-A
                        // copies get different shifts.
                        expected += Math.log(Probability.normal(Probability.normalInverse(s) + z[k]));
                        plain += Math.log(s);
                    }
            }
            assertEquals(6, k);
            if (form == 0)
            {
                assertEquals(expected, one.logLikelihoodASV(tree.getRoot(), m, z, 7), 1e-9);
                assertEquals(plain, one.logLikelihoodASV(tree.getRoot(), m, zero, 7), 1e-9);
                // With z = 0, Phi(Phi^-1(s)) = s, so the ASV value must reduce to the ordinary
                // log-likelihood.
                assertEquals(plain, one.logLikelihood(tree.getRoot(), m), 1e-9);
            }
            else
            {
                assertEquals(expected, two.logLikelihoodASV(tree.getRoot(), m, rates, probs, z, 7), 1e-9);
                assertEquals(plain, two.logLikelihoodASV(tree.getRoot(), m, rates, probs, zero, 7), 1e-9);
            }
        }
    }
}
