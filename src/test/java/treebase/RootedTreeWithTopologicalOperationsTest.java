/*
 * Checks RootedTreeWithTopologicalOperations: parsing and canonical writing, NNI and SPR with
 * their reversals, refused inputs, the HomoTreeState kernels that drive the moves inside MH
 * wrappers, and Java serialization. check is the shared invariant: it validates the tree's shape
 * and returns a snapshot of each vertex's ancestor, up-edge length and label. Comparing the
 * snapshot taken before a move with the one taken after its reversal therefore shows that the same
 * vertex objects are back in the same places. splitLengths compares trees built from different
 * objects by bipartition instead. EXAMPLE6AI is public so that tests in other packages can import
 * it.
 */
package treebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.KernelWrapper;
import MCMC.State;
import MCMC.standardmodel.HKY85Parameters;
import MCMC.standardmodel.HomoTreeState;
import MCMC.standardmodel.StoredLikelihoodInformation;
import cern.jet.random.tdouble.engine.DoubleMersenneTwister;
import sequencemodels.Alignment;
import sequencemodels.HKY85Model;
import simulation.Random;
import treebase.Graph.Edge;
import treebase.Graph.Vertex;
import treebase.RootedTree.VertexWithAncestor;

public class RootedTreeWithTopologicalOperationsTest
{
    /** The 21-taxon tree of Example6Ai (and 6Aii, 6B, 8Ai, 8Aii). */
    public static final String EXAMPLE6AI = "((((((((((A:0.000823,B:0.000000):0.001646,C:0.003299):0.005830,"
            + "(F:0.008188,G:0.001858):0.023690):0.001494,(E:0.002774,D:0.008300):0.004839):0.024146,H:0.014971)"
            + ":0.033628,I:0.063138):0.023511,(J:0.379444,((L:0.167332,K:0.205401):0.281474,M:0.087712):0.312971)"
            + ":0.061884):0.581414,((((P:0.063491,O:0.042990):0.574644,Q:0.445971):0.368403,R:0.492293):0.701007,"
            + "N:2.456527):0.329389):0.562472,U:7.765066):2.306053,S:0.137783,T:0.350366);";

    /**
     * Asserts that t is a binary tree, root of degree 3, whose edges join each vertex and its
     * ancestor; returns each vertex's ancestor, up-edge length and label.
     */
    public static HashMap<Vertex, List<Object>> check(RootedTreeWithTopologicalOperations t)
    {
        // Maps each vertex to [ancestor, up-edge length, label], with nulls for the root. HashMap
        // and List equality make two snapshots equal only when every vertex has the same ancestor
        // object, length and label.
        HashMap<Vertex, List<Object>> shape = new HashMap<Vertex, List<Object>>();
        HashSet<Edge> edges = t.getEdges();
        HashSet<Edge> up = new HashSet<Edge>();
        int leaves = 0;
        for (Iterator<Vertex> it = t.getVertexIterator(); it.hasNext();)
        {
            VertexWithAncestor v = (VertexWithAncestor) it.next();
            // Degree 1 is a leaf and degree 3 an internal vertex, the root included, so the tree
            // is binary with a trifurcating root.
            assertTrue(v.degree() == 1 || v.degree() == 3);
            for (Vertex n : v.getNeighbours())
            {
                // Both ends must hold the same Edge object, not merely equal ones.
                assertSame(v.getEdge(n), n.getEdge(v));
                assertTrue(edges.contains(v.getEdge(n)));
            }
            leaves += v.degree() == 1 ? 1 : 0;
            VertexWithAncestor a = v.getAncestor();
            // Only the root has no ancestor, and the root must have none.
            assertEquals(a == null, v == t.getRoot());
            if (a != null)
            {
                up.add(v.getEdge(a));
            }
            shape.put(v, Arrays.asList(a, a == null ? null : v.getEdge(a).getLength(), v.label));
        }
        assertEquals(3, t.getRoot().degree());
        // Each edge must be some vertex's up-edge, so the ancestor links and the edge set describe
        // the same tree.
        assertEquals(edges, up);
        // A binary tree with n leaves written this way has 2n - 3 edges: 21 taxa give 39 and 5
        // give 7.
        assertEquals(2 * leaves - 3, edges.size());
        return shape;
    }

    /** Returns the length of each split's edge. */
    public static HashMap<Split, Double> splitLengths(Tree t)
    {
        HashMap<Split, Double> result = new HashMap<Split, Double>();
        for (Map.Entry<Edge, Split> e : t.generateSplits().entrySet())
        {
            // Keying by Split lets maps from trees with different Edge objects be compared.
            result.put(e.getValue(), e.getKey().getLength());
        }
        return result;
    }

    /** Returns the one vertex that edges a and b share. */
    private static Vertex shared(Edge a, Edge b)
    {
        HashSet<Vertex> s = new HashSet<Vertex>(Arrays.asList(a.getVertices()));
        s.retainAll(Arrays.asList(b.getVertices()));
        // Size 1 means the two edges are adjacent; size 2 would mean the same edge.
        assertEquals(1, s.size());
        return s.iterator().next();
    }

    /** The examples' tree string parses, and toOrderedString is canonical, spaceless and reads back. */
    @Test
    public void parsesExampleTreeAndWritesItBack() throws AlgorithmException
    {
        RootedTreeWithTopologicalOperations t = new RootedTreeWithTopologicalOperations(EXAMPLE6AI);
        check(t);
        assertEquals(21, t.numTaxa());
        assertEquals(39, t.numEdges());
        // 18.896222 is the sum of all 39 branch lengths in the string.
        assertEquals(18.896222, t.getTotalEdgeLength(), 1e-9);
        String s = t.toOrderedString();
        assertFalse(s.contains(" "));
        RootedTreeWithTopologicalOperations copy = new RootedTreeWithTopologicalOperations(s);
        check(copy);
        assertEquals(splitLengths(t), splitLengths(copy));
        // Writing the reparsed tree gives the same string, so parse-then-write leaves
        // toOrderedString unchanged.
        assertEquals(s, copy.toOrderedString());
        // Another rooting and child order of one tree gives the same string and edge order.
        Tree a = new RootedTreeWithTopologicalOperations("((A:1,B:2):3,C:4,(D:5,E:6):7);");
        Tree b = new RootedTreeWithTopologicalOperations("(E:6,D:5,(C:4,(B:2,A:1):3):7);");
        assertEquals(a.toOrderedString(), b.toOrderedString());
        // Five taxa give seven edges. Comparing lengths index by index shows that
        // getOrderedListOfEdges is also independent of rooting and child order.
        for (int i = 0; i < 7; i++)
        {
            assertEquals(a.getOrderedListOfEdges().get(i).getLength(), b.getOrderedListOfEdges().get(i).getLength(), 0);
        }
    }

    /** NNI on every internal edge, both choices: HomoTreeState.NNIProposal's contract, and reverseNNI restores the tree. */
    @Test
    public void nniFollowsContractAndReverseRestoresTree() throws AlgorithmException
    {
        RootedTreeWithTopologicalOperations t = new RootedTreeWithTopologicalOperations(EXAMPLE6AI);
        HashMap<Vertex, List<Object>> before = check(t);
        HashSet<Split> splits = t.getSplits();
        // The list is read afresh for each index, after the previous edge's moves have been
        // reversed.
        for (int i = 0; i < 39; i++)
        {
            Edge e0 = t.getOrderedListOfEdges().get(i);
            // Pendant edges have no NNI and are skipped; 39 - 21 = 18 edges are internal.
            if (!t.getInternalEdges().contains(e0))
            {
                continue;
            }
            double len = e0.getLength();
            // first holds the splits after choice false, so choice true must reach a third
            // topology. On the first pass first is null and that inequality holds trivially.
            HashSet<Split> first = null;
            for (boolean choice : new boolean[] {false, true})
            {
                HashSet<Edge> edges = t.getEdges();
                Vertex[][] v = t.getVerticesAdjacentToEdge(e0);
                // performNNI joins the same two vertices with a new edge of length 0.5 and leaves
                // e0 detached with its old length, as the next assertions show.
                Edge e1 = t.performNNI(e0, v, 0.5, choice);
                HashMap<Vertex, List<Object>> after = check(t);
                // e1 alone replaces e0; the edges that hang the swapped subtrees are kept.
                edges.remove(e0);
                edges.add(e1);
                assertEquals(edges, t.getEdges());
                assertEquals(0.5, e1.getLength(), 0);
                assertEquals(len, e0.getLength(), 0);
                assertEquals(new HashSet<Vertex>(Arrays.asList(e0.getVertices())), new HashSet<Vertex>(Arrays.asList(e1.getVertices())));
                // Only the two swapped subtree roots change ancestor; the lower end of e0 stays below.
                int moved = 0;
                for (Vertex x : before.keySet())
                {
                    // A vertex whose ancestor changed is a swapped subtree root and must keep its
                    // up-edge length. Any other change can only be the lower end of e0, now hung
                    // by e1 with length 0.5.
                    if (before.get(x).get(0) != after.get(x).get(0))
                    {
                        moved++;
                        assertEquals(before.get(x).get(1), after.get(x).get(1));
                    }
                    else if (!before.get(x).equals(after.get(x)))
                    {
                        assertEquals(0.5, after.get(x).get(1));
                    }
                }
                assertEquals(2, moved);
                HashSet<Split> now = t.getSplits();
                assertNotEquals(splits, now);
                assertNotEquals(first, now);
                first = now;
                // reverseNNI takes the same vertex array and choice and returns the restored edge
                // with its original length. The snapshot must then match exactly, so the next
                // choice starts from the original tree.
                e0 = t.reverseNNI(e0, e1, v, choice);
                assertEquals(len, e0.getLength(), 0);
                assertEquals(before, check(t));
            }
        }
    }

    /** SPR on edge pairs HomoTreeState.SPRProposal draws: the swapKeys contract, and reverseSPR restores the tree. */
    @Test
    public void sprFollowsContractAndReverseRestoresTree() throws AlgorithmException
    {
        RootedTreeWithTopologicalOperations t = new RootedTreeWithTopologicalOperations(EXAMPLE6AI);
        HashMap<Vertex, List<Object>> before = check(t);
        HashSet<Split> splits = t.getSplits();
        VertexWithAncestor root = t.getRoot();
        int pairs = 0;
        for (int i = 0; i < 39; i++)
        {
            // Every prune edge, with a quarter of the graft edges, varied with i for speed.
            for (int j = i % 4; j < 39; j += 4)
            {
                // The list is read afresh on each pass, after the previous move has been reversed.
                ArrayList<Edge> list = t.getOrderedListOfEdges();
                Edge prune = list.get(i);
                Edge graft = list.get(j);
                // Valid graft edges are all edges except the prune edge and those touching it.
                HashSet<Edge> grafts = t.getEdgeSetComplement(prune.getNeighbouringEdges());
                grafts.remove(prune);
                // j < 4 holds only on the first inner pass, so each prune edge adds its graft
                // count once. A pendant edge has 2 neighbours, leaving 39 - 3 = 36; an internal
                // edge has 4, leaving 34.
                pairs += j < 4 ? grafts.size() : 0;
                if (!grafts.contains(graft))
                {
                    // The count is taken before this skip, so pairs covers every valid graft edge,
                    // not only the tried quarter.
                    continue;
                }
                // The three new lengths land as r[2][1] = 1.0, r[0][1] = 0.25 and r[1][1] = 0.75,
                // as the assertions below check.
                Edge[][] r = t.performSPR(prune, graft, 1.0, 0.25, 0.75, prune.getLength());
                assertEquals(before.keySet(), check(t).keySet());
                // SPR keeps the vertex objects and the root and changes only which vertices the
                // edges join.
                assertSame(root, t.getRoot());
                assertNotEquals(splits, t.getSplits());
                assertEquals(3, r.length);
                assertSame(graft, r[2][0]);
                HashSet<Edge> edges = new HashSet<Edge>(list);
                // Each row is [removed edge, added edge]. Every removed edge was in the old list
                // and no added edge was, and applying all three rows to the old set gives the
                // current edge set.
                for (Edge[] row : r)
                {
                    assertTrue(edges.remove(row[0]));
                    assertTrue(edges.add(row[1]));
                }
                assertEquals(edges, t.getEdges());
                assertEquals(0.25, r[0][1].getLength(), 0);
                assertEquals(0.75, r[1][1].getLength(), 0);
                assertEquals(1.0, r[2][1].getLength(), 0);
                // The removed edges of rows 0 and 1 met at one vertex, and so do the two added
                // ones.
                shared(r[0][0], r[1][0]);
                shared(r[0][1], r[1][1]);
                // reverseSPR returns one restored edge per row, each with the length of that row's
                // removed edge.
                Edge[] back = t.reverseSPR(r);
                assertEquals(r.length, back.length);
                for (int k = 0; k < r.length; k++)
                {
                    assertEquals(r[k][0].getLength(), back[k].getLength(), 0);
                }
                shared(back[0], back[1]);
                shared(r[0][1], r[1][1]);
                assertEquals(before, check(t));
            }
        }
        // 21 pendant edges times 36 plus 18 internal edges times 34.
        assertEquals(21 * 36 + 18 * 34, pairs);
    }

    /** Moves and strings that do not fit are refused with AlgorithmException; the tree stays as it was. */
    @Test
    public void refusesMovesAndStringsThatDoNotFit() throws AlgorithmException
    {
        // On this five-taxon tree, index 0 of the ordered list is a pendant edge and index 2 an
        // internal one, as the calls below require.
        RootedTreeWithTopologicalOperations t = new RootedTreeWithTopologicalOperations("((A:1,B:2):3,C:4,(D:5,E:6):7);");
        HashMap<Vertex, List<Object>> before = check(t);
        ArrayList<Edge> es = t.getOrderedListOfEdges();
        assertThrows(AlgorithmException.class, () -> t.getVerticesAdjacentToEdge(es.get(0)));
        assertThrows(AlgorithmException.class, () -> t.performSPR(es.get(0), es.get(1), 1, 1, 1, 1));
        assertThrows(AlgorithmException.class, () -> t.performSPR(es.get(0), es.get(0), 1, 1, 1, 1));
        // The refused calls must leave the tree exactly as it was.
        assertEquals(before, check(t));
        Vertex[][] v = t.getVerticesAdjacentToEdge(es.get(2));
        Edge e1 = t.performNNI(es.get(2), v, 1, true);
        // Reversing with the other choice than the one performed is refused, and so is reversing a
        // move that has already been undone.
        assertThrows(AlgorithmException.class, () -> t.reverseNNI(es.get(2), e1, v, false));
        Edge e0 = t.reverseNNI(es.get(2), e1, v, true);
        assertThrows(AlgorithmException.class, () -> t.reverseNNI(e0, e1, v, true));
        Edge[][] r = t.performSPR(es.get(0), es.get(6), 1, 1, 1, 1);
        t.reverseSPR(r);
        // A second reversal of the same SPR result is refused.
        assertThrows(AlgorithmException.class, () -> t.reverseSPR(r));
        assertEquals(before, check(t));
        // Unbalanced brackets, a repeated taxon, a non-numeric length and a stray closing bracket.
        for (String bad : new String[] {"((A:1,B:1);", "(A:1,A:2,B:3);", "(A:x,B:1,C:1);", "(A:1,B:1,C:1));"})
        {
            assertThrows(bad, AlgorithmException.class, () -> new RootedTreeWithTopologicalOperations(bad));
        }
    }

    /** HomoTreeState's NNI and SPR kernels in their MH wrappers: new topology if kept, same tree if rejected, likelihood keyed by current edges. */
    @Test
    public void homoTreeStateKernelsJoinTheMoves() throws Exception
    {
        Random.setEngine(new DoubleMersenneTwister(7));
        RootedTreeWithTopologicalOperations t = new RootedTreeWithTopologicalOperations(EXAMPLE6AI);
        // The data come from another model than the uniform, kappa-1 parameters the states use.
        // Only the cache keys are checked below, not likelihood values.
        Alignment al = Alignment.simulateAlignment(20, t, new HKY85Model(new double[] {0.2, 0.2, 0.3, 0.3}, 2));
        GlobalState[] s = new GlobalState[2];
        // Both global states share the tree t and the alignment but get their own parameters and
        // likelihood caches. sample is given s[0] and s[1].
        for (int i = 0; i < 2; i++)
        {
            HKY85Parameters p = new HKY85Parameters(new double[] {0.25, 0.25, 0.25, 0.25}, 1, "HKY85Params");
            State ts = new HomoTreeState(t, new StoredLikelihoodInformation(al, t, p), "treeState");
            s[i] = new GlobalState(Arrays.asList(p, ts));
        }
        boolean[] accept = new boolean[1];
        // Called for the current and then the proposed state: forces acceptance or rejection.
        DensityCalculator forced = new DensityCalculator()
        {
            private static final long serialVersionUID = 1L;
            // makeCopy returns this, so any copies share this counter and its even/odd
            // alternation.
            private int calls = 0;

            public double logDensity(GlobalState x, String n, double pt, double lt)
            {
                // Even calls return 0 and odd calls plus or minus 1e9, so the log ratio settles
                // acceptance or rejection outright.
                return calls++ % 2 == 0 ? 0 : (accept[0] ? 1e9 : -1e9);
            }

            public double logDensity(GlobalState x, String n)
            {
                return logDensity(x, n, 1, 1);
            }

            public DensityCalculator makeCopy()
            {
                return this;
            }

            public void checkCompatibility(GlobalState x, String n)
            {
            }
        };
        KernelWrapper[] k = new KernelWrapper[2];
        for (int j = 0; j < 2; j++)
        {
            // The two wrappers differ only in their last two arguments, 1 - j and j: (1, 0) for
            // k[0] and (0, 1) for k[1].
            k[j] = new HomoTreeState.HomoTreeStateKernelWrapper(1, 0.1, 21, forced, 0.9, 0.1, 2, "treeState",
                    "HKY85Params", null, 0, 1 - j, j);
        }
        // Private caches are read by reflection, because their key sets must follow the tree after
        // every step.
        Field tm = StoredLikelihoodInformation.class.getDeclaredField("transMatrices");
        Field fp = StoredLikelihoodInformation.class.getDeclaredField("felsensteinProbs");
        tm.setAccessible(true);
        fp.setAccessible(true);
        for (int i = 0; i < 80; i++)
        {
            HashMap<Vertex, List<Object>> before = check(t);
            HashSet<Split> splits = t.getSplits();
            // Steps 0 and 1 accept and steps 2 and 3 reject, while the wrapper alternates by i %
            // 2, so each wrapper meets both outcomes every four steps.
            accept[0] = i % 4 < 2;
            k[i % 2].sample(s[0], s[1], 1, 1);
            HashMap<Vertex, List<Object>> after = check(t);
            if (accept[0])
            {
                assertEquals(before.keySet(), after.keySet());
                assertNotEquals(splits, t.getSplits());
            }
            else
            {
                // A rejected move must restore the same vertex objects, ancestors and lengths.
                assertEquals(before, after);
            }
            for (GlobalState g : s)
            {
                StoredLikelihoodInformation l = ((HomoTreeState) g.getSubState("treeState")).getStoredLikelihoodInformation();
                // Both states share t, so after every step, whether accepted or not, both caches
                // must hold transition matrices for exactly the current edges and Felsenstein
                // probabilities for the unchanged vertex set.
                assertEquals(t.getEdges(), ((Map<?, ?>) tm.get(l)).keySet());
                assertEquals(before.keySet(), ((Map<?, ?>) fp.get(l)).keySet());
            }
        }
    }

    /** A tree with maps keyed by its edges and vertices round-trips through one ObjectOutputStream and still moves. */
    @Test
    public void serializableObjectsRoundTrip() throws Exception
    {
        RootedTreeWithTopologicalOperations t = new RootedTreeWithTopologicalOperations(EXAMPLE6AI);
        Edge e0 = t.getOrderedListOfEdges().get(2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // One writeObject call on one stream, so references shared between the tree, the maps, the
        // vertex array and the edge come back shared among u's objects.
        out.writeObject(new Object[] {t, t.generateSplits(), check(t), t.getVerticesAdjacentToEdge(e0), e0});
        out.close();
        Object[] in = (Object[]) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        RootedTreeWithTopologicalOperations u = (RootedTreeWithTopologicalOperations) in[0];
        assertEquals(t.toOrderedString(), u.toOrderedString());
        // in[1] was generated from t before writing and must equal the map that u generates after
        // reading.
        assertEquals(u.generateSplits(), in[1]);
        HashMap<Vertex, List<Object>> shape = check(u);
        assertEquals(shape, in[2]);
        Vertex[][] v = (Vertex[][]) in[3];
        // The deserialized edge and vertex array drive a move on u and its reversal, after which
        // the snapshot must come back unchanged.
        Edge e1 = u.performNNI((Edge) in[4], v, 0.5, true);
        u.reverseNNI((Edge) in[4], e1, v, true);
        assertEquals(shape, check(u));
    }
}
