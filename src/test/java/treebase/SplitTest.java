/*
 * Checks Split equality, hashing and ordering on bipartitions of five taxa. The first assertion
 * shows that a split equals the one named by its complement: tree a has edges for A,B and D,E, and
 * the expected set names A,B,C in place of D,E. Tallying three trees counts each bipartition once
 * per tree. The TreeMap and the ordered strings then show that compareTo and toOrderedString agree
 * with equals.
 */
package treebase;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

public class SplitTest
{
    /** CompareSplitFrequencies: getSplits gives a tree's bipartitions, which count as one key per bipartition in a HashMap tally and in a TreeMap. */
    @Test
    public void splitsAreBipartitionsEqualAcrossTreesOfOneTopology() throws AlgorithmException
    {
        List<String> taxa = Arrays.asList("A", "B", "C", "D", "E");
        Tree a = new RootedTreeWithTopologicalOperations("((A:1,B:2):3,C:4,(D:5,E:6):7);");
        HashSet<Split> expected = new HashSet<Split>();
        for (String side : new String[] {"A", "B", "C", "D", "E", "A,B", "A,B,C"})
        {
            // Each split is named by one side, and the full taxon list gives the other.
            expected.add(new Split(Arrays.asList(side.split(",")), taxa));
        }
        assertEquals(expected, a.getSplits());
        // The same topology rooted and ordered otherwise, then another topology.
        Tree b = new RootedTreeWithTopologicalOperations("(E:1,D:1,(C:1,(B:1,A:1):1):1);");
        // c swaps B and C, so it shares the five leaf splits and D,E with a and b but has A,C
        // instead of A,B.
        Tree c = new RootedTreeWithTopologicalOperations("((A:1,C:1):1,B:1,(D:1,E:1):1);");
        HashMap<Split, long[]> tally = new HashMap<Split, long[]>();
        for (Tree t : new Tree[] {a, b, c})
        {
            for (Split s : t.getSplits())
            {
                tally.computeIfAbsent(s, k -> new long[1])[0]++;
            }
        }
        TreeMap<Split, long[]> ordered = new TreeMap<Split, long[]>(tally);
        // Five leaf splits plus A,B, D,E and A,C make 8 keys.
        assertEquals(8, tally.size());
        assertEquals(8, ordered.size());
        HashSet<String> names = new HashSet<String>();
        for (Split s : ordered.keySet())
        {
            names.add(s.toOrderedString());
            // A,B comes from a and b, A,C only from c, and the other six from all three trees.
            assertEquals(s.equals(new Split(Arrays.asList("A", "B"), taxa)) ? 2 : s.equals(new Split(Arrays.asList("A", "C"), taxa)) ? 1 : 3, ordered.get(s)[0]);
            for (Split r : ordered.keySet())
            {
                // compareTo must be antisymmetric and give zero exactly for equal splits, or the
                // TreeMap would merge distinct keys or separate equal ones.
                assertEquals(Integer.signum(s.compareTo(r)), -Integer.signum(r.compareTo(s)));
                assertEquals(s.equals(r), s.compareTo(r) == 0);
            }
        }
        assertEquals(8, names.size());
    }
}
