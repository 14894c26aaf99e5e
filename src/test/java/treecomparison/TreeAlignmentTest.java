/*
 * Checks TreeAlignment.getBestMatch between the example tree and a copy changed by one NNI. The
 * copy is rebuilt from t's ordered string, so it has its own Edge objects but the same splits
 * until the NNI replaces exactly one of them. Each edge of t must map to an edge of the copy. When
 * the copy has the same split, the match must carry it; otherwise the match must be at the least
 * distanceTo among the copy's splits.
 */
package treecomparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static treebase.RootedTreeWithTopologicalOperationsTest.EXAMPLE6AI;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import treebase.AlgorithmException;
import treebase.Graph.Edge;
import treebase.RootedTreeWithTopologicalOperations;
import treebase.Split;

public class TreeAlignmentTest
{
    /** An edge whose split the second tree lacks matches the edge with the nearest split, never null; an edge not of the first tree is refused. */
    @Test
    public void matchesMissingSplitToNearestEdge() throws AlgorithmException
    {
        RootedTreeWithTopologicalOperations t = new RootedTreeWithTopologicalOperations(EXAMPLE6AI);
        RootedTreeWithTopologicalOperations other = new RootedTreeWithTopologicalOperations(t.toOrderedString());
        Edge e0 = other.getOrderedListOfEdges().get(4);
        // Index 4 is taken as an internal edge. Its NNI removes one split and adds another,
        // leaving one split of t unmatched.
        Edge e1 = other.performNNI(e0, other.getVerticesAdjacentToEdge(e0), 1.0, true);
        HashMap<Edge, Split> s2 = other.generateSplits();
        TreeAlignment align = new TreeAlignment(t, other);
        int missing = 0;
        for (Map.Entry<Edge, Split> e : t.generateSplits().entrySet())
        {
            Edge m = align.getBestMatch(e.getKey());
            assertTrue(s2.containsKey(m));
            if (!s2.containsValue(e.getValue()))
            {
                missing++;
                for (Split s : s2.values())
                {
                    // Other splits of the copy may tie with the match, but none may be nearer.
                    assertTrue(e.getValue().distanceTo(s) >= e.getValue().distanceTo(s2.get(m)));
                }
            }
            else
            {
                assertEquals(e.getValue(), s2.get(m));
            }
        }
        assertEquals(1, missing);
        // e1 belongs only to the copy, not to the first tree, so asking for its match is refused.
        assertThrows(AlgorithmException.class, () -> align.getBestMatch(e1));
    }
}
