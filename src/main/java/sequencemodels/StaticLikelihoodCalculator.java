package sequencemodels;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import MCMC.standardmodel.SubstitutionModelParameters;

import treebase.AlgorithmException;
import treebase.Graph.Vertex;
import treebase.RootedTree;
import treebase.Tree;

/**
 * Static helpers for substitution-model likelihoods: normalising rate matrices and computing
 * the Felsenstein likelihood of an alignment on a tree from scratch. Nothing is kept between
 * calls, so the methods may run concurrently.
 */
public final class StaticLikelihoodCalculator
{
    /** Partial likelihoods of a site below this, 2^-256, are rescaled (by 2^SCALE_EXPONENT, exactly). */
    private static final double SCALE_THRESHOLD = 8.636168555094445E-78;
    private static final int SCALE_EXPONENT = 256;
    private static final double LOG_2 = Math.log(2.0);

    private StaticLikelihoodCalculator()
    {
    }

    /**
     * Scales a rate matrix to a mean substitution rate of 1 at stationarity, so that branch
     * lengths are expected substitutions per site. Q is divided in place by
     * c = -sum_i pi_i Q_ii, and c is returned so callers can scale their own rate parameters
     * the same way. If c is not positive (a matrix with no change) Q is left as it is and 1 is
     * returned.
     * @param Q the rate matrix, changed in place
     * @param pi the stationary distribution of Q
     * @return the factor c that Q was divided by
     */
    public static double normalizeQ(double[][] Q, double[] pi)
    {
        double c = 0.0;
        for (int i = 0; i < pi.length; i++)
        {
            c -= pi[i] * Q[i][i];
        }
        if (!(c > 0.0) || Double.isInfinite(c))
        {
            return 1.0;
        }
        for (double[] row : Q)
        {
            for (int j = 0; j < row.length; j++)
            {
                row[j] /= c;
            }
        }
        return c;
    }

    /**
     * Adds a weighted array into another: dest[i][j] += weight * src[i][j] for every entry of
     * src.
     * @param src the array to add
     * @param dest the accumulator, at least as large as src
     * @param weight the factor applied to src
     */
    public static void arrayAdd(double[][] src, double[][] dest, double weight)
    {
        for (int i = 0; i < src.length; i++)
        {
            double[] s = src[i];
            double[] d = dest[i];
            for (int j = 0; j < s.length; j++)
            {
                d[j] += weight * s[j];
            }
        }
    }

    /**
     * Computes the log-likelihood of an alignment on a tree, with rate variation across sites
     * given by a discrete mixture: sum over site patterns of count * log sum_k
     * rateProbabilities[k] * L_k, where L_k is the Felsenstein likelihood of the pattern with
     * every branch length multiplied by relativeRates[k]. The computation pivots on the root of
     * the tree, with the root state distributed as model.stationaryProb and matrices read as
     * P[parent state][child state], exactly as StoredLikelihoodInformation does, so the two
     * give the same value. Leaves are the vertices of degree 1; their data come from
     * alignment.getRow(label), negative codes meaning any state.
     * @param tree the tree, a RootedTree whose root is internal
     * @param alignment the data, condensed or not
     * @param model the substitution model
     * @param relativeRates the rate of each category; its length is the number of categories
     * @param rateProbabilities the weight of each category, used as given (not renormalised)
     * @param rescale true to rescale small partial likelihoods (by exact powers of 2) so that
     *                large trees do not underflow; the value is the same as without it, which
     *                is what false computes
     * @return the log-likelihood
     * @throws AlgorithmException if the graph is not a tree, or a leaf has no label, no row
     *                            or an invalid code
     */
    public static double logLikelihood(Tree tree, Alignment alignment, SubstitutionModelParameters model,
        double[] relativeRates, double[] rateProbabilities, boolean rescale) throws AlgorithmException
    {
        Vertex root = ((RootedTree) tree).getRoot();
        int numCats = relativeRates.length;
        int numStates = alignment.getAlphabet().size();
        int numSites = alignment.getNumSitePatterns();

        // Parents come before their children in order, so a backward pass is a post-order.
        IdentityHashMap<Vertex, Vertex> parent = new IdentityHashMap<Vertex, Vertex>();
        List<Vertex> order = preOrder(root, parent);

        // partials[v] is [category][pattern][state], the likelihood of the data below v.
        IdentityHashMap<Vertex, double[][][]> partials = new IdentityHashMap<Vertex, double[][][]>();
        IdentityHashMap<Vertex, int[]> leafCodes = new IdentityHashMap<Vertex, int[]>();
        // Powers of 2^SCALE_EXPONENT taken out of each pattern's likelihood.
        int[] scaleCounts = new int[numSites];
        double[][][] p = new double[numCats][numStates][numStates];

        for (int idx = order.size() - 1; idx >= 0; idx--)
        {
            Vertex v = order.get(idx);
            if (v.degree() <= 1)
            {
                // A leaf's message to its parent is read straight from the codes.
                leafCodes.put(v, readLeaf(alignment, v, numStates, numSites));
                continue;
            }
            double[][][] fv = new double[numCats][numSites][numStates];
            boolean first = true;
            for (Vertex w : v.getNeighbours())
            {
                if (w == parent.get(v))
                {
                    continue;
                }
                double len = w.getEdge(v).getLength();
                for (int cat = 0; cat < numCats; cat++)
                {
                    // Same expression as StoredLikelihoodInformation.updateTransMatrix.
                    model.getTransitionMatrix(len * relativeRates[cat], p[cat]);
                }
                int[] wCodes = leafCodes.remove(w);
                double[][][] fw = (wCodes == null) ? partials.remove(w) : null;
                for (int cat = 0; cat < numCats; cat++)
                {
                    double[][] pc = p[cat];
                    for (int site = 0; site < numSites; site++)
                    {
                        double[] out = fv[cat][site];
                        for (int j = 0; j < numStates; j++)
                        {
                            double s;
                            if (wCodes == null)
                            {
                                double[] in = fw[cat][site];
                                s = 0.0;
                                for (int k = 0; k < numStates; k++)
                                {
                                    s += pc[j][k] * in[k];
                                }
                            }
                            else if (wCodes[site] >= 0)
                            {
                                s = pc[j][wCodes[site]];
                            }
                            else
                            {
                                s = 0.0;
                                for (int k = 0; k < numStates; k++)
                                {
                                    s += pc[j][k];
                                }
                            }
                            // The first child sets the entry and later ones multiply in, the
                            // order of operations StoredLikelihoodInformation uses.
                            out[j] = first ? s : s * out[j];
                        }
                    }
                }
                first = false;
            }
            if (rescale)
            {
                rescalePartials(fv, scaleCounts);
            }
            partials.put(v, fv);
        }

        double[][][] fRoot = partials.get(root);
        double[][] x = new double[numSites][numStates];
        for (int k = 0; k < numCats; k++)
        {
            arrayAdd(fRoot[k], x, rateProbabilities[k]);
        }
        double l = 0.0;
        for (int site = 0; site < numSites; site++)
        {
            double s = 0.0;
            for (int j = 0; j < numStates; j++)
            {
                s += x[site][j] * model.stationaryProb(j);
            }
            double logS = Math.log(s) - scaleCounts[site] * (SCALE_EXPONENT * LOG_2);
            l += alignment.getNumSitesPerPattern(site) * logS;
        }
        return l;
    }

    /** Reads and checks the row of a leaf. */
    private static int[] readLeaf(Alignment alignment, Vertex v, int numStates, int numSites)
        throws AlgorithmException
    {
        if (v.label == null)
        {
            throw new AlgorithmException("A leaf of the tree has no label.");
        }
        int[] codes = alignment.getRow(v.label);
        if (codes.length < numSites)
        {
            throw new AlgorithmException("The row of " + v.label + " is shorter than the number of patterns.");
        }
        for (int site = 0; site < numSites; site++)
        {
            if (codes[site] >= numStates)
            {
                throw new AlgorithmException("The row of " + v.label + " holds a code outside the alphabet.");
            }
        }
        return codes;
    }

    /** Scales up patterns whose partials have all become tiny, recording the power taken out. */
    private static void rescalePartials(double[][][] f, int[] scaleCounts)
    {
        int numSites = scaleCounts.length;
        for (int site = 0; site < numSites; site++)
        {
            double max = 0.0;
            for (double[][] cat : f)
            {
                for (double y : cat[site])
                {
                    max = Math.max(max, y);
                }
            }
            // A zero pattern stays zero; scaling it would never end.
            while (max > 0.0 && max < SCALE_THRESHOLD)
            {
                max = Math.scalb(max, SCALE_EXPONENT);
                for (double[][] cat : f)
                {
                    double[] row = cat[site];
                    for (int j = 0; j < row.length; j++)
                    {
                        row[j] = Math.scalb(row[j], SCALE_EXPONENT);
                    }
                }
                scaleCounts[site]++;
            }
        }
    }

    /**
     * Lists the vertices reachable from root in pre-order (each parent before its children) and
     * records each one's parent in parent, with null for the root.
     * @throws AlgorithmException if the graph has a cycle
     */
    static List<Vertex> preOrder(Vertex root, IdentityHashMap<Vertex, Vertex> parent) throws AlgorithmException
    {
        List<Vertex> order = new ArrayList<Vertex>();
        ArrayDeque<Vertex> stack = new ArrayDeque<Vertex>();
        parent.put(root, null);
        stack.push(root);
        while (!stack.isEmpty())
        {
            Vertex v = stack.pop();
            order.add(v);
            for (Vertex w : v.getNeighbours())
            {
                if (w == parent.get(v))
                {
                    continue;
                }
                if (parent.containsKey(w))
                {
                    throw new AlgorithmException("The graph is not a tree.");
                }
                parent.put(w, v);
                stack.push(w);
            }
        }
        return order;
    }
}
