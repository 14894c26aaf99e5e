package sequencemodels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cern.jet.random.tdouble.engine.DoubleRandomEngine;

import simulation.Random;

import treebase.AlgorithmException;
import treebase.Graph.Vertex;
import treebase.RootedTree;

/**
 * A set of aligned sequences, one row of state codes per taxon, stored as site patterns with
 * counts. Until {@link #condenseAlignment()} is called every column is its own pattern with
 * count 1; afterwards identical columns are merged. Codes are those of the alignment's
 * {@link Alphabet}; a negative code means any state.
 */
public class Alignment implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Alphabet alphabet;
    /** Rows keyed by taxon label, each holding one code per pattern. */
    private final LinkedHashMap<String, int[]> rows;
    /** Number of alignment columns behind each pattern. */
    private int[] patternCounts;

    /**
     * Creates an alignment from rows of state codes. Each column starts as its own pattern.
     * @param alphabet the alphabet of the codes
     * @param rows the rows keyed by taxon label, all of the same length; they are copied, in
     *             the map's iteration order, and every negative code is stored as -1
     */
    public Alignment(Alphabet alphabet, Map<String, int[]> rows)
    {
        this.alphabet = alphabet;
        this.rows = new LinkedHashMap<String, int[]>();
        int numSites = 0;
        for (Map.Entry<String, int[]> e : rows.entrySet())
        {
            int[] r = e.getValue();
            numSites = r.length;
            int[] copy = new int[numSites];
            for (int i = 0; i < numSites; i++)
            {
                // One code for "any state" lets condensing merge columns that differ only in it.
                copy[i] = (r[i] < 0) ? Alphabet.ANY_STATE : r[i];
            }
            this.rows.put(e.getKey(), copy);
        }
        patternCounts = new int[numSites];
        Arrays.fill(patternCounts, 1);
    }

    /**
     * Simulates an alignment on a tree under an HKY85 model, one column per entry of rates.
     * The root state of each site is drawn from the model's stationary distribution and the
     * states evolve down every edge with transition matrix P(length * rates[i]). Rows are
     * keyed by the labels of the leaves (vertices of degree 1). Draws come from the calling
     * thread's engine.
     * @param tree the tree, with branch lengths in expected substitutions per site
     * @param rates the relative rate of each site; its length is the number of sites
     * @param m the substitution model
     * @return the simulated alignment, not condensed
     * @throws AlgorithmException if a leaf has no label, two leaves share one, or a branch
     *                            length or rate is negative
     */
    public static Alignment simulateAlignment(RootedTree tree, double[] rates, HKY85Model m)
        throws AlgorithmException
    {
        for (double r : rates)
        {
            if (!(r >= 0.0))
            {
                throw new AlgorithmException("Site rates must be non-negative, got " + r + ".");
            }
        }
        return simulate(tree, rates, rates.length, m);
    }

    /**
     * Simulates an alignment of numSites columns without rate variation, i.e. with every
     * site rate equal to 1; otherwise as {@link #simulateAlignment(RootedTree, double[], HKY85Model)}.
     * @param numSites the number of columns
     * @param tree the tree, with branch lengths in expected substitutions per site
     * @param m the substitution model
     * @return the simulated alignment, not condensed
     * @throws AlgorithmException if a leaf has no label, two leaves share one, or a branch
     *                            length is negative
     */
    public static Alignment simulateAlignment(int numSites, RootedTree tree, HKY85Model m)
        throws AlgorithmException
    {
        return simulate(tree, null, numSites, m);
    }

    /** Simulates with the given site rates, or with rate 1 everywhere when rates is null. */
    private static Alignment simulate(RootedTree tree, double[] rates, int numSites, HKY85Model m)
        throws AlgorithmException
    {
        Vertex root = tree.getRoot();
        IdentityHashMap<Vertex, Vertex> parent = new IdentityHashMap<Vertex, Vertex>();
        List<Vertex> order = StaticLikelihoodCalculator.preOrder(root, parent);

        DoubleRandomEngine engine = Random.getEngine();
        double[] pi = m.getStationaryDistrib();
        IdentityHashMap<Vertex, int[]> states = new IdentityHashMap<Vertex, int[]>();
        int[] rootStates = new int[numSites];
        for (int i = 0; i < numSites; i++)
        {
            rootStates[i] = draw(pi, engine.nextDouble());
        }
        states.put(root, rootStates);

        // order is a pre-order, so every parent has its states before its children.
        for (Vertex w : order)
        {
            Vertex v = parent.get(w);
            if (v == null)
            {
                continue;
            }
            int[] parentStates = states.get(v);
            double len = w.getEdge(v).getLength();
            if (!(len >= 0.0))
            {
                throw new AlgorithmException("Cannot simulate along a branch of length " + len + ".");
            }
            int[] childStates = new int[numSites];
            double[][] p = (rates == null) ? m.getTransitionMatrix(len) : null;
            for (int i = 0; i < numSites; i++)
            {
                if (rates != null)
                {
                    p = m.getTransitionMatrix(len * rates[i]);
                }
                childStates[i] = draw(p[parentStates[i]], engine.nextDouble());
            }
            states.put(w, childStates);
        }

        LinkedHashMap<String, int[]> rows = new LinkedHashMap<String, int[]>();
        for (Vertex v : order)
        {
            if (v.degree() <= 1)
            {
                if (v.label == null)
                {
                    throw new AlgorithmException("Cannot simulate data for a leaf without a label.");
                }
                if (rows.put(v.label, states.get(v)) != null)
                {
                    throw new AlgorithmException("Two leaves share the label " + v.label + ".");
                }
            }
        }
        if (rows.isEmpty())
        {
            throw new AlgorithmException("The tree has no leaves.");
        }
        return new Alignment(m.getAlphabet(), rows);
    }

    /** Returns the category that a uniform u selects from probabilities p. */
    private static int draw(double[] p, double u)
    {
        double cum = 0.0;
        int last = 0;
        for (int j = 0; j < p.length; j++)
        {
            if (p[j] > 0.0)
            {
                cum += p[j];
                last = j;
                if (u < cum)
                {
                    return j;
                }
            }
        }
        // Rows that sum to a hair under 1 leave u beyond the last cut point.
        return last;
    }

    /**
     * Merges identical columns into site patterns, in place. The patterns keep the order of
     * their first occurrence and their counts add up, so the counts still sum to the number
     * of columns. Calling it again changes nothing.
     */
    public void condenseAlignment()
    {
        int numPatterns = patternCounts.length;
        int[][] table = rows.values().toArray(new int[0][]);
        HashMap<Column, Integer> index = new HashMap<Column, Integer>();
        int[] newOf = new int[numPatterns];
        List<Integer> firstOld = new ArrayList<Integer>();
        for (int s = 0; s < numPatterns; s++)
        {
            int[] col = new int[table.length];
            for (int t = 0; t < table.length; t++)
            {
                col[t] = table[t][s];
            }
            Column key = new Column(col);
            Integer p = index.get(key);
            if (p == null)
            {
                p = firstOld.size();
                index.put(key, p);
                firstOld.add(s);
            }
            newOf[s] = p;
        }
        int[] counts = new int[firstOld.size()];
        for (int s = 0; s < numPatterns; s++)
        {
            counts[newOf[s]] += patternCounts[s];
        }
        for (Map.Entry<String, int[]> e : rows.entrySet())
        {
            int[] old = e.getValue();
            int[] row = new int[counts.length];
            for (int p = 0; p < counts.length; p++)
            {
                row[p] = old[firstOld.get(p)];
            }
            e.setValue(row);
        }
        patternCounts = counts;
    }

    /**
     * Returns the number of site patterns: the number of distinct columns after
     * {@link #condenseAlignment()}, the number of columns before it.
     * @return the number of patterns
     */
    public int getNumSitePatterns()
    {
        return patternCounts.length;
    }

    /**
     * Returns how many alignment columns a site pattern stands for.
     * @param pattern the pattern index, from 0 to getNumSitePatterns()-1
     * @return the number of columns with this pattern
     */
    public int getNumSitesPerPattern(int pattern)
    {
        return patternCounts[pattern];
    }

    /**
     * Returns the alphabet of the codes.
     * @return the alphabet
     */
    public Alphabet getAlphabet()
    {
        return alphabet;
    }

    /**
     * Returns the codes of one taxon, one per site pattern, in the order of
     * {@link #getNumSitesPerPattern(int)}. A negative code means any state.
     * @param label the taxon label (the leaf label of the tree)
     * @return a copy of the row
     * @throws AlgorithmException if the alignment has no row with this label
     */
    public int[] getRow(String label) throws AlgorithmException
    {
        int[] row = rows.get(label);
        if (row == null)
        {
            throw new AlgorithmException("The alignment has no sequence labelled " + label + ".");
        }
        return row.clone();
    }

    /** A column of codes used as a hash key while condensing. */
    private static final class Column
    {
        private final int[] codes;
        private final int hash;

        Column(int[] codes)
        {
            this.codes = codes;
            this.hash = Arrays.hashCode(codes);
        }

        @Override
        public int hashCode()
        {
            return hash;
        }

        @Override
        public boolean equals(Object o)
        {
            return (o instanceof Column) && Arrays.equals(codes, ((Column) o).codes);
        }
    }
}
