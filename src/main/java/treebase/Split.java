package treebase;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * A bipartition of taxon labels, as induced by an edge of a tree. Two splits are equal when
 * they separate the same labels, whichever tree, edge or root they come from.
 */
public class Split implements Comparable<Split>, Serializable
{
    private static final long serialVersionUID = 1L;

    /** The sorted labels of the side without the smallest label overall. */
    private final String[] part;

    /** The sorted labels of the side with the smallest label overall. */
    private final String[] rest;

    /**
     * Creates the split of taxa into side and the remaining labels.
     *
     * @param side the labels on one side
     * @param taxa all labels
     */
    public Split(Collection<String> side, Collection<String> taxa)
    {
        TreeSet<String> a = new TreeSet<String>(side);
        TreeSet<String> b = new TreeSet<String>(taxa);
        b.removeAll(a);
        // Fixing which side comes first makes the form independent of the edge's orientation.
        boolean swap = !a.isEmpty() && (b.isEmpty() || a.first().compareTo(b.first()) < 0);
        part = (swap ? b : a).toArray(new String[0]);
        rest = (swap ? a : b).toArray(new String[0]);
    }

    /**
     * Returns the fewest labels that must change sides to turn this split into other, counted
     * as the smaller symmetric difference between this split's first side and either side of
     * other; 0 when they are equal.
     */
    public int distanceTo(Split other)
    {
        return Math.min(difference(part, other.part), difference(part, other.rest));
    }

    private static int difference(String[] x, String[] y)
    {
        HashSet<String> d = new HashSet<String>(Arrays.asList(x));
        for (String s : y)
        {
            if (!d.remove(s))
            {
                d.add(s);
            }
        }
        return d.size();
    }

    /**
     * Returns the split as "B,C|A,D,E", the side without the smallest label first; the same
     * split always gives the same string.
     */
    public String toOrderedString()
    {
        return String.join(",", part) + "|" + String.join(",", rest);
    }

    /**
     * Returns whether o is a split of the same labels into the same two sides.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Split))
        {
            return false;
        }
        Split s = (Split) o;
        return Arrays.equals(part, s.part) && Arrays.equals(rest, s.rest);
    }

    /**
     * Returns a hash code consistent with equals.
     */
    @Override
    public int hashCode()
    {
        return 31 * Arrays.hashCode(part) + Arrays.hashCode(rest);
    }

    /**
     * Orders splits by the size of their first side, then label by label; 0 exactly when equal.
     */
    @Override
    public int compareTo(Split s)
    {
        int c = compare(part, s.part);
        return c != 0 ? c : compare(rest, s.rest);
    }

    private static int compare(String[] x, String[] y)
    {
        if (x.length != y.length)
        {
            return Integer.compare(x.length, y.length);
        }
        for (int i = 0; i < x.length; i++)
        {
            int c = x[i].compareTo(y[i]);
            if (c != 0)
            {
                return c;
            }
        }
        return 0;
    }
}
