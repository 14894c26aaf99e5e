/*
 * Checks the static and stored Felsenstein likelihoods against an exhaustive sum over internal
 * states on a five-leaf DNA tree. alignment builds the shared data, condensed or not. bruteForce
 * uses p to multiply pi at the root by one transition probability per edge for every state
 * assignment, and weights each pattern by its copy count. Further tests show that rescaling keeps
 * the value while avoiding underflow on huge caterpillars, and that a tree leaf absent from the
 * alignment makes the likelihood throw.
 */
package sequencemodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import MCMC.standardmodel.HKY85Parameters;
import MCMC.standardmodel.StoredLikelihoodInformation;
import MCMC.standardmodel.SubstitutionModelParameters;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;

import treebase.AlgorithmException;
import treebase.Graph.Vertex;
import treebase.RootedTree;
import treebase.RootedTree.VertexWithAncestor;
import treebase.RootedTreeWithTopologicalOperations;

/**
 * The likelihood that the phylogenetic examples rest on.
 */
public class StaticLikelihoodCalculatorTest
{
    /**
     * The root has three children and two cherries, so there are three internal vertices and 4^3 =
     * 64 state assignments per site and category.
     */
    private static final String TREE = "((A:0.1,B:0.25):0.15,C:0.3,(D:0.05,E:0.4):0.2);";
    /** Rows of 14 columns, with repeated columns and gap, N and ? as "any state". */
    private static final String[] ROWS = {"AACGTAACGTT-GA", "AGCGTAGCGTC-GA", "GACTTAACTTCNCA", "TACTAAACTACACA", "TGCAAAGCAACAC?"};

    /** Returns the rows as an alignment, condensed or not. */
    private static Alignment alignment(boolean condense)
    {
        LinkedHashMap<String, int[]> rows = new LinkedHashMap<String, int[]>();
        for (int t = 0; t < ROWS.length; t++)
        {
            int[] r = new int[ROWS[t].length()];
            for (int s = 0; s < r.length; s++)
                r[s] = "AGCT".indexOf(ROWS[t].charAt(s));
            // Rows are labelled A to E in order, matching the leaf labels of TREE.
            rows.put("" + (char) ('A' + t), r);
        }
        Alignment a = new Alignment(DNAAlphabet.getInstance(), rows);
        if (condense)
            a.condenseAlignment();
        return a;
    }

    /** Returns the transition matrix of the edge from v to its ancestor, at rate r. */
    private static double[][] p(SubstitutionModelParameters m, VertexWithAncestor v, double r)
    {
        // Scaling the edge length by the category rate gives that category's matrix.
        return m.getTransitionMatrix(v.getEdge(v.getAncestor()).getLength() * r);
    }

    /** Sums pi(root) times the transition probabilities over every assignment of states to the internal vertices. */
    private static double bruteForce(RootedTree tree, Alignment aln, SubstitutionModelParameters m, double[] rates, double[] probs) throws AlgorithmException
    {
        List<VertexWithAncestor> inner = new ArrayList<VertexWithAncestor>();
        List<VertexWithAncestor> leaves = new ArrayList<VertexWithAncestor>();
        Iterator<Vertex> it = tree.getVertexIterator();
        while (it.hasNext())
        {
            VertexWithAncestor v = (VertexWithAncestor) it.next();
            (v.degree() > 1 ? inner : leaves).add(v);
        }
        double l = 0;
        for (int p = 0; p < aln.getNumSitePatterns(); p++)
        {
            double site = 0;
            for (int c = 0; c < rates.length; c++)
                for (int a = 0; a < (1 << (2 * inner.size())); a++)
                {
                    IdentityHashMap<Vertex, Integer> s = new IdentityHashMap<Vertex, Integer>();
                    for (int i = 0; i < inner.size(); i++)
                        s.put(inner.get(i), (a >> (2 * i)) & 3);
                    // Only the root has no ancestor, so it contributes pi instead of a transition
                    // probability.
                    double prod = probs[c] * m.stationaryProb(s.get(tree.getRoot()));
                    for (VertexWithAncestor v : inner)
                        if (v.getAncestor() != null)
                            prod *= p(m, v, rates[c])[s.get(v.getAncestor())][s.get(v)];
                    for (VertexWithAncestor v : leaves)
                    {
                        int x = aln.getRow(v.label)[p];
                        double[] row = p(m, v, rates[c])[s.get(v.getAncestor())];
                        // A missing leaf multiplies by its whole row, which is 1 for a stochastic
                        // matrix.
                        prod *= (x < 0) ? row[0] + row[1] + row[2] + row[3] : row[x];
                    }
                    site += prod;
                }
            // Weighting by the copy count makes the condensed and full alignments give the same
            // total.
            l += aln.getNumSitesPerPattern(p) * Math.log(site);
        }
        return l;
    }

    /** Stored and static likelihoods agree with a brute-force sum, with and without rate categories, and condensing keeps the value. */
    @Test
    public void storedStaticAndBruteForceAgree() throws AlgorithmException
    {
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations(TREE);
        HKY85Parameters m = new HKY85Parameters(new double[] {0.1, 0.2, 0.3, 0.4}, 3, "hky");
        Alignment full = alignment(false);
        Alignment cond = alignment(true);
        // Columns 7 to 10 repeat columns 2 to 5, so 14 columns condense to 10 patterns.
        assertEquals(10, cond.getNumSitePatterns());
        double[][] rates = {{1.0}, {0.3, 1.7}};
        double[][] probs = {{1.0}, {0.4, 0.6}};
        for (int k = 0; k < 2; k++)
        {
            double expected = bruteForce(tree, full, m, rates[k], probs[k]);
            StoredLikelihoodInformation stored = new StoredLikelihoodInformation(cond, tree, m, rates[k]);
            // The single-category case uses the two-argument form, which must equal rate 1 with
            // weight 1.
            double s = (k == 0) ? stored.logLikelihood(tree.getRoot(), m) : stored.logLikelihood(tree.getRoot(), m, rates[k], probs[k]);
            assertEquals(expected, s, 1e-10);
            assertEquals(expected, bruteForce(tree, cond, m, rates[k], probs[k]), 1e-10);
            for (Alignment a : new Alignment[] {full, cond})
                for (boolean rescale : new boolean[] {true, false})
                    assertEquals(expected, StaticLikelihoodCalculator.logLikelihood(tree, a, m, rates[k], probs[k], rescale), 1e-10);
        }
    }

    /** Rule: rescaling gives the unscaled value where that is representable and a finite one where it underflows; long branches make it sum log pi. */
    @Test
    public void rescalingKeepsTheValueAndAvoidsUnderflow() throws AlgorithmException
    {
        HKY85Parameters m = new HKY85Parameters(new double[] {0.1, 0.2, 0.3, 0.4}, 3, "hky");
        // With branches of length 50, each leaf is at its stationary distribution independently.
        // The likelihood of a column is then the product of pi over its observed states.
        for (int n : new int[] {150, 700})
        {
            // A caterpillar of n leaves, every branch 50 long, so the leaves are independent.
            StringBuilder s = new StringBuilder("t0:50");
            LinkedHashMap<String, int[]> rows = new LinkedHashMap<String, int[]>();
            double expected = 0;
            for (int i = 0; i < n; i++)
            {
                // Each step wraps the previous subtree as the left child of a new cherry; after t1
                // the string is "(t0:50,t1:50):50".
                if (i > 0)
                    s.insert(0, "(").append(",t" + i + ":50):50");
                // Column 3 is missing for every t leaf, so only x counts there.
                int[] r = {i % 4, (i * 7 + 1) % 4, -1};
                rows.put("t" + i, r);
                expected += Math.log(m.stationaryProb(r[0])) + Math.log(m.stationaryProb(r[1]));
            }
            RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations("(" + s + ",x:50);");
            rows.put("x", new int[] {0, 0, 0});
            // x is state 0 in all three columns, and stationaryProb(0) is 0.1 for this
            // composition.
            expected += 3 * Math.log(0.1);
            Alignment aln = new Alignment(DNAAlphabet.getInstance(), rows);
            double[] rates = {0.5, 1.5};
            double[] probs = {0.5, 0.5};
            assertEquals(expected, StaticLikelihoodCalculator.logLikelihood(tree, aln, m, rates, probs, true), 1e-8);
            double unscaled = StaticLikelihoodCalculator.logLikelihood(tree, aln, m, rates, probs, false);
            // Every four leaves in column 0 contribute 0.1·0.2·0.3·0.4 = 0.0024, about 10^-2.6. At
            // 150 leaves that is about 10^-98, which a double can hold. At 700 leaves it is about
            // 10^-456, below the smallest double, so the unscaled site likelihood is 0 and its log
            // is negative infinity.
            if (n == 150)
                assertEquals(expected, unscaled, 1e-8);
            else
                assertEquals(Double.NEGATIVE_INFINITY, unscaled, 0);
        }
    }

    /** Rule: a leaf with no row in the alignment is refused by the likelihood. */
    @Test
    public void leafWithoutRowIsRefused() throws AlgorithmException
    {
        HKY85Parameters m = new HKY85Parameters(new double[] {0.25, 0.25, 0.25, 0.25}, 2, "hky");
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations("(A:0.1,B:0.1,Z:0.1);");
        Alignment aln = alignment(true);
        try
        {
            // Z has no row among A to E, so the call must throw AlgorithmException instead of
            // returning a value.
            StaticLikelihoodCalculator.logLikelihood(tree, aln, m, new double[] {1}, new double[] {1}, true);
            fail("a leaf without a row was scored");
        }
        catch (AlgorithmException expected)
        {
        }
    }
}
