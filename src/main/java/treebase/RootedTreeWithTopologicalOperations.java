package treebase;

import java.util.ArrayDeque;
import java.util.HashSet;

/**
 * A rooted binary tree with the NNI and SPR moves of the tree samplers, and their exact undos.
 * The moves keep every vertex object, the root and the degrees; the stored likelihood
 * information is keyed by these objects, so the contracts below say which edges are replaced.
 */
public class RootedTreeWithTopologicalOperations extends RootedTree
{
    private static final long serialVersionUID = 1L;

    /**
     * Reads a tree from a Newick string, as toOrderedString() writes it; see
     * {@link RootedTree#RootedTree(String)}.
     *
     * @throws AlgorithmException if the string is not such a tree
     */
    public RootedTreeWithTopologicalOperations(String newick) throws AlgorithmException
    {
        super(newick);
    }

    /**
     * Records the neighbourhood of an internal edge before an NNI around it, for performNNI and
     * reverseNNI: {{upper, lower}, {the two children of lower}, {the child of upper that NNI
     * swaps}}. At the root, the swapped child is the first other child in edge order.
     *
     * @throws AlgorithmException if e is not an internal edge between vertices of degree 3
     */
    public Vertex[][] getVerticesAdjacentToEdge(Edge e) throws AlgorithmException
    {
        if (!edges.contains(e))
        {
            throw new AlgorithmException("NNI edge is not in the tree.");
        }
        VertexWithAncestor w = lowerEnd(e);
        VertexWithAncestor u = w.ancestor;
        if (u.degree() != 3 || w.degree() != 3)
        {
            throw new AlgorithmException("NNI needs an internal edge between vertices of degree 3.");
        }
        Vertex[] children = new Vertex[2];
        int n = 0;
        for (Edge f : w.incident)
        {
            if (f != e)
            {
                children[n++] = f.getOtherVertex(w);
            }
        }
        Vertex swapped = null;
        for (Edge f : u.incident)
        {
            Vertex x = f.getOtherVertex(u);
            if (f != e && x != u.ancestor && swapped == null)
            {
                swapped = x;
            }
        }
        return new Vertex[][] {{u, w}, children, {swapped}};
    }

    /**
     * Performs an NNI around e0: one child subtree of its lower vertex w, chosen by choice,
     * swaps places with a child subtree of its upper vertex u, as recorded in v. The two edges
     * that hang these subtrees are kept and re-pointed, and only their roots change ancestor;
     * so only w, u and the ancestors of u need new Felsenstein arrays.
     *
     * @param e0 an internal edge, removed from the tree; it keeps its endpoints and length
     * @param v the result of getVerticesAdjacentToEdge(e0), taken just before
     * @param newLength the length of the new edge
     * @param choice which child of w moves: the second if true, the first if false
     * @return the new edge that replaces e0: it joins the same u and w, w still the lower one
     * @throws AlgorithmException if v does not describe e0 in the current tree
     */
    public Edge performNNI(Edge e0, Vertex[][] v, double newLength, boolean choice) throws AlgorithmException
    {
        VertexWithAncestor u = (VertexWithAncestor) v[0][0];
        VertexWithAncestor w = (VertexWithAncestor) v[0][1];
        VertexWithAncestor a = (VertexWithAncestor) v[1][choice ? 1 : 0];
        VertexWithAncestor c = (VertexWithAncestor) v[2][0];
        if (!edges.contains(e0) || e0.getOtherVertex(u) != w || w.ancestor != u
                || a.ancestor != w || c.ancestor != u || w.getEdge(a) == null || u.getEdge(c) == null)
        {
            throw new AlgorithmException("NNI vertices do not match the edge in the current tree.");
        }
        Edge e1 = newEdge(e0.ends[0], e0.ends[1], newLength);
        swapSubtrees(u, w, a, c, e0, e1);
        return e1;
    }

    /**
     * Undoes performNNI(e0, v, newLength, choice), which returned e1: the subtrees go back and e0
     * itself returns to the tree, with its old length, in place of e1.
     *
     * @return e0, which again joins u and w
     * @throws AlgorithmException if the tree is not as performNNI left it
     */
    public Edge reverseNNI(Edge e0, Edge e1, Vertex[][] v, boolean choice) throws AlgorithmException
    {
        VertexWithAncestor u = (VertexWithAncestor) v[0][0];
        VertexWithAncestor w = (VertexWithAncestor) v[0][1];
        VertexWithAncestor a = (VertexWithAncestor) v[1][choice ? 1 : 0];
        VertexWithAncestor c = (VertexWithAncestor) v[2][0];
        if (!edges.contains(e1) || e1.getOtherVertex(u) != w || w.ancestor != u
                || a.ancestor != u || c.ancestor != w || u.getEdge(a) == null || w.getEdge(c) == null)
        {
            throw new AlgorithmException("Reverse NNI does not match the last NNI on this tree.");
        }
        // The same swap with the roles of the two subtrees exchanged puts everything back.
        swapSubtrees(u, w, c, a, e1, e0);
        return e0;
    }

    /**
     * Moves the subtree at a (below w) under u and the subtree at c (below u) under w, and puts
     * newE in the place of oldE; replacements are in place so that a second call undoes the first.
     */
    private void swapSubtrees(VertexWithAncestor u, VertexWithAncestor w, VertexWithAncestor a, VertexWithAncestor c,
            Edge oldE, Edge newE)
    {
        Edge ea = w.getEdge(a);
        Edge ec = u.getEdge(c);
        ea.replaceEnd(w, u);
        ec.replaceEnd(u, w);
        w.replaceIncident(ea, ec);
        u.replaceIncident(ec, ea);
        a.ancestor = u;
        c.ancestor = w;
        u.replaceIncident(oldE, newE);
        w.replaceIncident(oldE, newE);
        edges.remove(oldE);
        edges.add(newE);
    }

    /**
     * Performs an SPR: the subtree beyond prune is cut off and re-attached in the middle of
     * graft. The prune point P is the endpoint of prune on graft's side; its two other edges
     * M1 and M2 merge into one edge, and P itself becomes the attachment vertex, so that no
     * vertex is created or lost and the root stays. Ancestors are then set again from the root.
     *
     * @param prune the edge above the subtree that moves; it stays in the tree
     * @param graft an edge not sharing an endpoint with prune
     * @param lenMerged the length of the merged edge
     * @param lenHalf1 the length of the half of graft at graft.getVertices()[0]
     * @param lenHalf2 the length of the other half
     * @param lenPrune the length of the prune edge afterwards
     * @return rows of {removed edge, its replacement}: {M1, half 1}, {M2, half 2}, {graft, merged
     *         edge}, and a fourth row {prune, new prune edge} only when lenPrune differs from
     *         prune's length. M1 and M2 share P, and so do the two halves.
     * @throws AlgorithmException if the edges do not allow the move
     */
    public Edge[][] performSPR(Edge prune, Edge graft, double lenMerged, double lenHalf1, double lenHalf2,
            double lenPrune) throws AlgorithmException
    {
        if (!edges.contains(prune) || !edges.contains(graft) || prune == graft)
        {
            throw new AlgorithmException("SPR needs two different edges of the tree.");
        }
        Vertex p = sideOf(prune, graft);
        if (p.degree() != 3)
        {
            throw new AlgorithmException("SPR needs a prune point of degree 3.");
        }
        Edge m1 = null;
        Edge m2 = null;
        for (Edge f : p.incident)
        {
            if (f != prune)
            {
                if (m1 == null)
                {
                    m1 = f;
                }
                else
                {
                    m2 = f;
                }
            }
        }
        if (graft == m1 || graft == m2)
        {
            throw new AlgorithmException("SPR graft edge must not share an endpoint with the prune edge.");
        }
        Vertex x = m1.getOtherVertex(p);
        Vertex y = m2.getOtherVertex(p);
        Vertex g1 = graft.ends[0];
        Vertex g2 = graft.ends[1];
        Edge merged = newEdge(x, y, lenMerged);
        Edge half1 = newEdge(g1, p, lenHalf1);
        Edge half2 = newEdge(p, g2, lenHalf2);
        x.replaceIncident(m1, merged);
        y.replaceIncident(m2, merged);
        g1.replaceIncident(graft, half1);
        g2.replaceIncident(graft, half2);
        p.replaceIncident(m1, half1);
        p.replaceIncident(m2, half2);
        edges.remove(m1);
        edges.remove(m2);
        edges.remove(graft);
        edges.add(merged);
        edges.add(half1);
        edges.add(half2);
        resetAncestors();
        if (lenPrune == prune.length)
        {
            return new Edge[][] {{m1, half1}, {m2, half2}, {graft, merged}};
        }
        // A new length needs a new edge object, so that reverseSPR can restore the old one.
        Edge newPrune = newEdge(prune.ends[0], prune.ends[1], lenPrune);
        exchange(prune, newPrune);
        return new Edge[][] {{m1, half1}, {m2, half2}, {graft, merged}, {prune, newPrune}};
    }

    /**
     * Undoes performSPR, given the table it returned: the removed edges themselves return to the
     * tree, with their old endpoints and lengths, and the ancestors are as before.
     *
     * @return the restored edges, entry i in place of edgesFromTo[i][1]
     * @throws AlgorithmException if the tree is not as performSPR left it
     */
    public Edge[] reverseSPR(Edge[][] edgesFromTo) throws AlgorithmException
    {
        if (edgesFromTo.length < 3 || edgesFromTo.length > 4)
        {
            throw new AlgorithmException("Reverse SPR needs the table returned by performSPR.");
        }
        Edge m1 = edgesFromTo[0][0];
        Edge m2 = edgesFromTo[1][0];
        Edge graft = edgesFromTo[2][0];
        Edge half1 = edgesFromTo[0][1];
        Edge half2 = edgesFromTo[1][1];
        Edge merged = edgesFromTo[2][1];
        Vertex p = m1.ends[0] == m2.ends[0] || m1.ends[0] == m2.ends[1] ? m1.ends[0] : m1.ends[1];
        Vertex x = m1.getOtherVertex(p);
        Vertex y = m2.getOtherVertex(p);
        Vertex g1 = graft.ends[0];
        Vertex g2 = graft.ends[1];
        if (!edges.contains(half1) || !edges.contains(half2) || !edges.contains(merged)
                || half1.getOtherVertex(p) != g1 || half2.getOtherVertex(p) != g2 || merged.getOtherVertex(x) != y
                || edges.contains(m1) || edges.contains(m2) || edges.contains(graft))
        {
            throw new AlgorithmException("Reverse SPR does not match the last SPR on this tree.");
        }
        if (edgesFromTo.length == 4)
        {
            exchange(edgesFromTo[3][1], edgesFromTo[3][0]);
        }
        p.replaceIncident(half1, m1);
        p.replaceIncident(half2, m2);
        x.replaceIncident(merged, m1);
        y.replaceIncident(merged, m2);
        g1.replaceIncident(half1, graft);
        g2.replaceIncident(half2, graft);
        edges.remove(half1);
        edges.remove(half2);
        edges.remove(merged);
        edges.add(m1);
        edges.add(m2);
        edges.add(graft);
        resetAncestors();
        Edge[] result = new Edge[edgesFromTo.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = edgesFromTo[i][0];
        }
        return result;
    }

    /**
     * Returns the endpoint of prune from which graft can be reached without crossing prune.
     */
    private Vertex sideOf(Edge prune, Edge graft)
    {
        HashSet<Vertex> seen = new HashSet<Vertex>();
        ArrayDeque<Vertex> stack = new ArrayDeque<Vertex>();
        stack.push(prune.ends[0]);
        seen.add(prune.ends[0]);
        while (!stack.isEmpty())
        {
            Vertex v = stack.pop();
            for (Edge f : v.incident)
            {
                Vertex w = f.getOtherVertex(v);
                if (f != prune && seen.add(w))
                {
                    stack.push(w);
                }
            }
        }
        return seen.contains(graft.ends[0]) ? prune.ends[0] : prune.ends[1];
    }

    /**
     * Puts newE, which has the same endpoints, in the place of oldE.
     */
    private void exchange(Edge oldE, Edge newE)
    {
        oldE.ends[0].replaceIncident(oldE, newE);
        oldE.ends[1].replaceIncident(oldE, newE);
        edges.remove(oldE);
        edges.add(newE);
    }

    /**
     * Returns the endpoint of e whose ancestor is the other endpoint.
     */
    private static VertexWithAncestor lowerEnd(Edge e) throws AlgorithmException
    {
        VertexWithAncestor a = (VertexWithAncestor) e.ends[0];
        VertexWithAncestor b = (VertexWithAncestor) e.ends[1];
        if (a.ancestor == b)
        {
            return a;
        }
        if (b.ancestor == a)
        {
            return b;
        }
        throw new AlgorithmException("Edge does not join a vertex and its ancestor. This should not be possible.");
    }
}
