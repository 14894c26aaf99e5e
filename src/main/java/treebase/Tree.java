package treebase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * An unrooted tree whose leaves carry taxon labels. It gives the splits of its edges and a
 * canonical Newick string, both independent of any rooting.
 */
public abstract class Tree extends Graph
{
    private static final long serialVersionUID = 1L;

    /**
     * Computes the split of every edge of the current topology. The tree may change between
     * calls, so nothing is cached.
     *
     * @return a new map from each edge to the bipartition of leaf labels that it induces
     */
    public HashMap<Edge, Split> generateSplits()
    {
        HashMap<Edge, Split> result = new HashMap<Edge, Split>();
        if (vertices.isEmpty())
        {
            return result;
        }
        TreeSet<String> taxa = new TreeSet<String>();
        for (Vertex v : vertices)
        {
            if (v.degree() <= 1 && v.label != null)
            {
                taxa.add(v.label);
            }
        }
        collectSplits(vertices.iterator().next(), null, taxa, result);
        return result;
    }

    /**
     * Returns a new set of the splits of the current topology, one for each edge, trivial ones included.
     */
    public HashSet<Split> getSplits()
    {
        return new HashSet<Split>(generateSplits().values());
    }

    /**
     * Returns the leaf labels beyond v, seen from the neighbour from, and records the split of
     * each edge on the way.
     */
    private ArrayList<String> collectSplits(Vertex v, Vertex from, TreeSet<String> taxa, HashMap<Edge, Split> out)
    {
        ArrayList<String> below = new ArrayList<String>();
        if (v.degree() <= 1 && v.label != null)
        {
            below.add(v.label);
        }
        for (Edge e : v.incident)
        {
            Vertex w = e.getOtherVertex(v);
            if (w != from)
            {
                ArrayList<String> side = collectSplits(w, v, taxa, out);
                out.put(e, new Split(side, taxa));
                below.addAll(side);
            }
        }
        return below;
    }

    /**
     * Returns a canonical Newick string with lengths and no spaces: the same unrooted tree with
     * the same lengths always gives the same string. It is written from the neighbour of the
     * leaf with the smallest label, children ordered by their smallest leaf label, and lengths
     * in Double.toString form, which the String constructor reads back exactly.
     */
    public String toOrderedString()
    {
        StringBuilder sb = new StringBuilder();
        Vertex start = canonicalStart();
        if (start != null)
        {
            walk(start, null, smallestLabels(start), sb, null);
        }
        return sb.append(';').toString();
    }

    /**
     * Returns a new list of all edges in an order that depends only on the tree: the order in
     * which toOrderedString writes them.
     */
    public ArrayList<Edge> getOrderedListOfEdges()
    {
        ArrayList<Edge> result = new ArrayList<Edge>();
        Vertex start = canonicalStart();
        if (start != null)
        {
            walk(start, null, smallestLabels(start), null, result);
        }
        return result;
    }

    /**
     * Returns the vertex the canonical walk starts from: the neighbour of the leaf with the
     * smallest label, so that the choice does not depend on the root or on hash order.
     */
    private Vertex canonicalStart()
    {
        Vertex first = null;
        for (Vertex v : vertices)
        {
            if (v.degree() <= 1 && v.label != null && (first == null || v.label.compareTo(first.label) < 0))
            {
                first = v;
            }
        }
        if (first == null)
        {
            return vertices.isEmpty() ? null : vertices.iterator().next();
        }
        return first.degree() == 1 ? first.incident.get(0).getOtherVertex(first) : first;
    }

    /**
     * Maps every vertex to the smallest leaf label beyond it, seen from start; used to order children.
     */
    private HashMap<Vertex, String> smallestLabels(Vertex start)
    {
        HashMap<Vertex, String> result = new HashMap<Vertex, String>();
        smallestLabel(start, null, result);
        return result;
    }

    private String smallestLabel(Vertex v, Vertex from, HashMap<Vertex, String> out)
    {
        String min = v.degree() <= 1 ? v.label : null;
        for (Edge e : v.incident)
        {
            Vertex w = e.getOtherVertex(v);
            if (w != from)
            {
                String m = smallestLabel(w, v, out);
                if (m != null && (min == null || m.compareTo(min) < 0))
                {
                    min = m;
                }
            }
        }
        out.put(v, min);
        return min;
    }

    /**
     * Visits the subtree beyond v in canonical order, writing Newick to sb and edges to list
     * where these are not null.
     */
    private void walk(Vertex v, Vertex from, final HashMap<Vertex, String> minLabel, StringBuilder sb, ArrayList<Edge> list)
    {
        ArrayList<Vertex> children = new ArrayList<Vertex>(v.getNeighbours());
        children.remove(from);
        // Unlabelled subtrees sort last; labelled ones by their smallest label.
        Collections.sort(children, new Comparator<Vertex>()
        {
            public int compare(Vertex a, Vertex b)
            {
                String la = minLabel.get(a);
                String lb = minLabel.get(b);
                if (la == null)
                {
                    return (lb == null) ? 0 : 1;
                }
                return (lb == null) ? -1 : la.compareTo(lb);
            }
        });
        if (!children.isEmpty() && sb != null)
        {
            sb.append('(');
        }
        for (int i = 0; i < children.size(); i++)
        {
            if (i > 0 && sb != null)
            {
                sb.append(',');
            }
            if (list != null)
            {
                list.add(v.getEdge(children.get(i)));
            }
            walk(children.get(i), v, minLabel, sb, list);
        }
        if (sb != null)
        {
            if (!children.isEmpty())
            {
                sb.append(')');
            }
            if (v.label != null)
            {
                sb.append(v.label);
            }
            if (from != null)
            {
                sb.append(':').append(Double.toString(v.getEdge(from).getLength()));
            }
        }
    }
}
