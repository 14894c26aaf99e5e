package MCMC;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeMap;

import treebase.AlgorithmException;

/**
 * The full state of a chain: named top-level States, which may hold nested states, and a cache of
 * the untempered log-likelihood of the current value.
 */
public class GlobalState implements Serializable
{
    private static final long serialVersionUID = 1;

    /** Top-level states keyed by name; a sorted map, so that columns come out in name order. */
    private final TreeMap<String,State> states = new TreeMap<String,State>();

    /** Untempered log-likelihood of the current value; NaN means not computed. */
    private double logLikelihood = Double.NaN;

    /**
     * Creates a global state from the given top-level states, which must have distinct names.
     */
    public GlobalState(Collection<? extends State> theStates) throws AlgorithmException
    {
        for (State s : theStates)
        {
            if (s.getName() == null)
                throw new AlgorithmException("A state in a GlobalState must have a name.");
            // Lookups are by name, so a second state of the same name could never be found.
            if (states.containsKey(s.getName()))
                throw new AlgorithmException("Two states in a GlobalState share the name " + s.getName() + ".");
            states.put(s.getName(), s);
        }
    }

    /**
     * Returns the state with the given name: a top-level one if there is one, otherwise the first
     * nested one found, searching each top-level state's sub-states in name order, recursively.
     * Returns null if there is none.
     */
    public State getSubState(String name)
    {
        State s = states.get(name);
        if (s != null)
            return s;
        return findNested(states.values(), name, null);
    }

    /**
     * Returns the first state that is an instance of the given class, in the order of
     * getSubState(String): top level first, then nested states. Returns null if there is none.
     */
    public State getSubState(Class<?> type)
    {
        for (State s : states.values())
            if (type.isInstance(s))
                return s;
        return findNested(states.values(), null, type);
    }

    /**
     * Searches inside each parent in turn: its direct sub-states first, then deeper ones, all in
     * name order. Matches on name if it is not null, otherwise on type.
     */
    private static State findNested(Collection<State> parents, String name, Class<?> type)
    {
        for (State parent : parents)
        {
            // Sub-states sit in a HashMap; sorting them keeps the search order fixed.
            Collection<State> children = new TreeMap<String,State>(parent.subStates).values();
            for (State child : children)
                if (name != null ? name.equals(child.getName()) : type.isInstance(child))
                    return child;
            State found = findNested(children, name, type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Returns the cached untempered log-likelihood, or NaN if it has not been computed for the
     * current value.
     */
    public double getLogLikelihood()
    {
        return logLikelihood;
    }

    /**
     * Sets the cached untempered log-likelihood; NaN marks it as not computed.
     */
    public void setLogLikelihood(double logLikelihood)
    {
        this.logLikelihood = logLikelihood;
    }

    /**
     * Returns the column names of the top-level states, in name order, separated by single
     * spaces. Nested states are written by their parents.
     */
    public String getHeader()
    {
        ArrayList<String> parts = new ArrayList<String>();
        for (State s : states.values())
            parts.add(s.getHeader().trim());
        return String.join(" ", parts);
    }

    /**
     * Returns the values of the top-level states, in the order of getHeader, separated by single
     * spaces.
     */
    public String getValueString()
    {
        ArrayList<String> parts = new ArrayList<String>();
        for (State s : states.values())
            parts.add(s.getValueString().trim());
        return String.join(" ", parts);
    }

    /**
     * Returns the number of tokens in getValueString.
     */
    int getLengthStringRepr()
    {
        int n = 0;
        for (State s : states.values())
            n += s.getLengthStringRepr();
        return n;
    }

    /**
     * Sets every top-level state from a string in the format of getValueString: each state gets
     * its getLengthStringRepr() tokens, joined by single spaces. States that need others to be set
     * first are collected and reported in one InsufficientInformationException, thrown after all
     * the others are set; the caller then completes them with the recover objects it carries.
     */
    public void setValueFromString(String str) throws AlgorithmException, OutputStringProcessing.InsufficientInformationException
    {
        // The cached value belongs to the old state.
        logLikelihood = Double.NaN;
        String[] tokens = str.trim().split("\\s+");
        if (tokens.length != getLengthStringRepr())
            throw new AlgorithmException("String has " + tokens.length + " values, but the states need "
                    + getLengthStringRepr() + ".");
        ArrayList<OutputStringProcessing.RecoverStringInformation> recover = new ArrayList<OutputStringProcessing.RecoverStringInformation>();
        ArrayList<String> partStrings = new ArrayList<String>();
        ArrayList<String> subStateNames = new ArrayList<String>();
        int start = 0;
        for (State s : states.values())
        {
            int end = start + s.getLengthStringRepr();
            String part = String.join(" ", Arrays.copyOfRange(tokens, start, end));
            start = end;
            try
            {
                s.setValueFromString(part);
            }
            catch (OutputStringProcessing.InsufficientInformationException anEx)
            {
                recover.addAll(anEx.recover);
                partStrings.addAll(anEx.partString);
                subStateNames.addAll(anEx.subStateNames);
            }
        }
        if (!recover.isEmpty())
            throw new OutputStringProcessing.InsufficientInformationException(recover, partStrings, subStateNames);
    }
}
