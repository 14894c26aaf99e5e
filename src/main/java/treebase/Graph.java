package treebase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * An undirected graph of vertices joined by edges with lengths. Vertices and edges compare by
 * identity, so that they can key maps while their neighbours and lengths change.
 */
public abstract class Graph implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** All vertices of the graph. */
    protected HashSet<Vertex> vertices = new HashSet<Vertex>();

    /** All edges of the graph. */
    protected HashSet<Edge> edges = new HashSet<Edge>();

    /** The id given to the next vertex or edge; ids make hash codes, and so iteration orders, repeatable. */
    protected int nextId = 0;

    /**
     * A vertex of a graph. Its edges are kept in a list whose order only changes by in-place
     * replacement, so that undoing a move restores it exactly.
     */
    public static class Vertex implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** Read before any object field on deserialization, so hashing a half-read cyclic graph is safe. */
        private final int id;

        /** The taxon name of a leaf, as in the Newick string; null for unlabelled vertices. */
        public String label;

        /** The incident edges. */
        protected ArrayList<Edge> incident = new ArrayList<Edge>(3);

        /**
         * Creates an isolated vertex with the given id.
         */
        protected Vertex(int id)
        {
            this.id = id;
        }

        /**
         * Returns the number of incident edges; leaves have degree 1.
         */
        public int degree()
        {
            return incident.size();
        }

        /**
         * Returns a new set, owned by the caller, of the adjacent vertices.
         */
        public HashSet<Vertex> getNeighbours()
        {
            HashSet<Vertex> result = new HashSet<Vertex>();
            for (Edge e : incident)
            {
                result.add(e.getOtherVertex(this));
            }
            return result;
        }

        /**
         * Returns the edge joining this vertex to the given neighbour, or null if they are not adjacent.
         */
        public Edge getEdge(Vertex other)
        {
            for (Edge e : incident)
            {
                if (e.getOtherVertex(this) == other)
                {
                    return e;
                }
            }
            return null;
        }

        /**
         * Puts newEdge in the place of oldEdge among the incident edges.
         */
        protected void replaceIncident(Edge oldEdge, Edge newEdge)
        {
            int i = incident.indexOf(oldEdge);
            if (i < 0)
            {
                throw new AlgorithmError("Edge is not incident to the vertex. This should not be possible.");
            }
            incident.set(i, newEdge);
        }

        /**
         * Returns the creation id; equality stays identity.
         */
        @Override
        public int hashCode()
        {
            return id;
        }
    }

    /**
     * An edge joining two vertices, with a length. A removed edge keeps its endpoints and length,
     * which the undo of a move reads.
     */
    public static class Edge implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final int id;

        /** The branch length. */
        protected double length;

        /** The two endpoints, in no particular order. */
        protected Vertex[] ends;

        /**
         * Creates an edge between a and b, without registering it with them.
         */
        protected Edge(int id, Vertex a, Vertex b, double length)
        {
            this.id = id;
            this.ends = new Vertex[] {a, b};
            this.length = length;
        }

        /**
         * Returns the branch length.
         */
        public double getLength()
        {
            return length;
        }

        /**
         * Sets the branch length.
         */
        public void setLength(double length)
        {
            this.length = length;
        }

        /**
         * Returns a new array of the two endpoints, in either order.
         */
        public Vertex[] getVertices()
        {
            return ends.clone();
        }

        /**
         * Returns a new set of the edges that share an endpoint with this one, excluding this edge.
         */
        public HashSet<Edge> getNeighbouringEdges()
        {
            HashSet<Edge> result = new HashSet<Edge>();
            for (Vertex v : ends)
            {
                result.addAll(v.incident);
            }
            result.remove(this);
            return result;
        }

        /**
         * Returns the endpoint other than v, or null if v is not an endpoint.
         */
        protected Vertex getOtherVertex(Vertex v)
        {
            return ends[0] == v ? ends[1] : (ends[1] == v ? ends[0] : null);
        }

        /**
         * Re-points the endpoint oldV to newV, keeping its position in the array.
         */
        protected void replaceEnd(Vertex oldV, Vertex newV)
        {
            ends[ends[0] == oldV ? 0 : 1] = newV;
        }

        /**
         * Returns the creation id; equality stays identity.
         */
        @Override
        public int hashCode()
        {
            return id;
        }
    }

    /**
     * Creates an edge between a and b with the next id, without adding it to the graph.
     */
    protected Edge newEdge(Vertex a, Vertex b, double length)
    {
        return new Edge(nextId++, a, b, length);
    }

    /**
     * Creates an edge between a and b and adds it to the graph and to both endpoints.
     */
    protected Edge addEdge(Vertex a, Vertex b, double length)
    {
        Edge e = newEdge(a, b, length);
        a.incident.add(e);
        b.incident.add(e);
        edges.add(e);
        return e;
    }

    /**
     * Returns an iterator over all edges; it does not support removal.
     */
    public Iterator<Edge> getEdgeIterator()
    {
        return Collections.unmodifiableSet(edges).iterator();
    }

    /**
     * Returns an iterator over all vertices; it does not support removal.
     */
    public Iterator<Vertex> getVertexIterator()
    {
        return Collections.unmodifiableSet(vertices).iterator();
    }

    /**
     * Returns a new set, owned by the caller, of all edges.
     */
    public HashSet<Edge> getEdges()
    {
        return new HashSet<Edge>(edges);
    }

    /**
     * Returns a new set of the edges whose endpoints both have degree above 1.
     */
    public HashSet<Edge> getInternalEdges()
    {
        HashSet<Edge> result = new HashSet<Edge>();
        for (Edge e : edges)
        {
            if (e.ends[0].degree() > 1 && e.ends[1].degree() > 1)
            {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Returns a new set of the edges of this graph that are not in the given collection.
     */
    public HashSet<Edge> getEdgeSetComplement(Collection<?> excluded)
    {
        HashSet<Edge> result = new HashSet<Edge>(edges);
        result.removeAll(excluded);
        return result;
    }

    /**
     * Returns the number of edges.
     */
    public int numEdges()
    {
        return edges.size();
    }

    /**
     * Returns the number of leaves, the vertices of degree at most 1.
     */
    public int numTaxa()
    {
        int n = 0;
        for (Vertex v : vertices)
        {
            if (v.degree() <= 1)
            {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the sum of all edge lengths.
     */
    public double getTotalEdgeLength()
    {
        double sum = 0.0;
        for (Edge e : edges)
        {
            sum += e.length;
        }
        return sum;
    }
}
