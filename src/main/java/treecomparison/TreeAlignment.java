package treecomparison;

import java.util.HashMap;
import java.util.Map;

import treebase.AlgorithmException;
import treebase.Graph.Edge;
import treebase.Split;
import treebase.Tree;

/**
 * Matches every edge of one tree with an edge of another: the edge with the same split where
 * there is one, otherwise the edge whose split is nearest. Used to average branch lengths over
 * trees of differing topologies.
 */
public class TreeAlignment
{
    /** The match in the second tree of each edge of the first. */
    private final HashMap<Edge, Edge> match = new HashMap<Edge, Edge>();

    /**
     * Aligns the edges of tree1 with those of tree2, as the two trees are now. The trees
     * normally have the same leaf labels; otherwise splits are compared over the labels they have.
     *
     * @throws AlgorithmException if tree1 has edges and tree2 has none
     */
    public TreeAlignment(Tree tree1, Tree tree2) throws AlgorithmException
    {
        HashMap<Edge, Split> splits1 = tree1.generateSplits();
        HashMap<Edge, Split> splits2 = tree2.generateSplits();
        HashMap<Split, Edge> bySplit = new HashMap<Split, Edge>();
        for (Map.Entry<Edge, Split> entry : splits2.entrySet())
        {
            // Only a vertex of degree 2 repeats a split; either of its edges will do.
            bySplit.putIfAbsent(entry.getValue(), entry.getKey());
        }
        for (Map.Entry<Edge, Split> entry : splits1.entrySet())
        {
            Edge e2 = bySplit.get(entry.getValue());
            if (e2 == null)
            {
                e2 = nearest(entry.getValue(), bySplit);
            }
            match.put(entry.getKey(), e2);
        }
    }

    /**
     * Returns the edge of the second tree that matches edge e1 of the first: the one with the
     * same split if there is one, otherwise one whose split is nearest; never null.
     *
     * @throws AlgorithmException if e1 was not an edge of the first tree when aligned
     */
    public Edge getBestMatch(Edge e1) throws AlgorithmException
    {
        Edge e2 = match.get(e1);
        if (e2 == null)
        {
            throw new AlgorithmException("Edge is not in the first tree of the alignment.");
        }
        return e2;
    }

    /**
     * Returns the edge whose split needs the fewest labels moved to become s; ties go to the
     * smallest split, so the result is repeatable.
     */
    private static Edge nearest(Split s, HashMap<Split, Edge> bySplit) throws AlgorithmException
    {
        Split best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Split t : bySplit.keySet())
        {
            int d = s.distanceTo(t);
            if (d < bestDistance || (d == bestDistance && t.compareTo(best) < 0))
            {
                best = t;
                bestDistance = d;
            }
        }
        if (best == null)
        {
            throw new AlgorithmException("The second tree of the alignment has no edges.");
        }
        return bySplit.get(best);
    }
}
