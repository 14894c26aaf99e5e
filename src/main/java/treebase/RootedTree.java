package treebase;

import java.util.ArrayDeque;
import java.util.HashSet;

/**
 * A tree with a root, in which every vertex knows its ancestor: every edge joins a vertex and
 * its ancestor, and only the root has none.
 */
public abstract class RootedTree extends Tree
{
    private static final long serialVersionUID = 1L;

    /** The root; its ancestor is null. */
    protected VertexWithAncestor root;

    /**
     * A vertex that knows its parent, which the Felsenstein recursions need.
     */
    public static class VertexWithAncestor extends Graph.Vertex
    {
        private static final long serialVersionUID = 1L;

        /** The parent; null at the root. */
        protected VertexWithAncestor ancestor;

        /**
         * Creates an isolated vertex with the given id and no ancestor.
         */
        protected VertexWithAncestor(int id)
        {
            super(id);
        }

        /**
         * Returns the parent vertex, or null at the root.
         */
        public VertexWithAncestor getAncestor()
        {
            return ancestor;
        }
    }

    /**
     * Reads a tree from a Newick string such as "((A:0.1,B:0.2):0.05,C:0.3,D:0.4);". The
     * outermost node becomes the root and each node's ancestor its enclosing node. Whitespace
     * is ignored, a missing length is 0 and a length on the root is ignored. Every leaf needs
     * a label, distinct from the others, because leaves are matched to alignment rows by it.
     *
     * @throws AlgorithmException if the string is not such a tree
     */
    protected RootedTree(String newick) throws AlgorithmException
    {
        String s = newick.replaceAll("\\s", "");
        if (s.endsWith(";"))
        {
            s = s.substring(0, s.length() - 1);
        }
        int[] pos = {0};
        root = parse(s, pos, null);
        if (pos[0] != s.length())
        {
            throw new AlgorithmException("Unexpected '" + s.charAt(pos[0]) + "' at position " + pos[0] + " of Newick string.");
        }
        HashSet<String> seen = new HashSet<String>();
        for (Vertex v : vertices)
        {
            if (v.degree() <= 1 && (v.label == null || !seen.add(v.label)))
            {
                throw new AlgorithmException("Leaf without a label, or with a repeated label, in Newick string: " + v.label);
            }
        }
    }

    /**
     * Reads the node at pos[0] and everything below it, hanging it from parent.
     */
    private VertexWithAncestor parse(String s, int[] pos, VertexWithAncestor parent) throws AlgorithmException
    {
        VertexWithAncestor v = new VertexWithAncestor(nextId++);
        v.ancestor = parent;
        vertices.add(v);
        if (pos[0] < s.length() && s.charAt(pos[0]) == '(')
        {
            do
            {
                pos[0]++;
                parse(s, pos, v);
            }
            while (pos[0] < s.length() && s.charAt(pos[0]) == ',');
            if (pos[0] >= s.length() || s.charAt(pos[0]) != ')')
            {
                throw new AlgorithmException("Missing ')' at position " + pos[0] + " of Newick string.");
            }
            pos[0]++;
        }
        String label = token(s, pos);
        if (!label.isEmpty())
        {
            v.label = label;
        }
        double length = 0.0;
        if (pos[0] < s.length() && s.charAt(pos[0]) == ':')
        {
            pos[0]++;
            String number = token(s, pos);
            try
            {
                length = Double.parseDouble(number);
            }
            catch (NumberFormatException e)
            {
                throw new AlgorithmException("Bad branch length '" + number + "' in Newick string.");
            }
        }
        if (parent != null)
        {
            addEdge(parent, v, length);
        }
        return v;
    }

    /**
     * Reads characters up to the next Newick delimiter.
     */
    private static String token(String s, int[] pos)
    {
        int start = pos[0];
        while (pos[0] < s.length() && "(),:;".indexOf(s.charAt(pos[0])) < 0)
        {
            pos[0]++;
        }
        return s.substring(start, pos[0]);
    }

    /**
     * Returns the root, the vertex without an ancestor.
     */
    public VertexWithAncestor getRoot()
    {
        return root;
    }

    /**
     * Sets every ancestor from the root down. In a tree, these are fixed by the topology and
     * the root, so this also restores them exactly after a move is undone.
     */
    protected void resetAncestors()
    {
        root.ancestor = null;
        ArrayDeque<VertexWithAncestor> stack = new ArrayDeque<VertexWithAncestor>();
        stack.push(root);
        while (!stack.isEmpty())
        {
            VertexWithAncestor v = stack.pop();
            for (Edge e : v.incident)
            {
                VertexWithAncestor w = (VertexWithAncestor) e.getOtherVertex(v);
                if (w != v.ancestor)
                {
                    w.ancestor = v;
                    stack.push(w);
                }
            }
        }
    }
}
