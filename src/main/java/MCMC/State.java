package MCMC;

import java.io.Serializable;
import java.util.HashMap;

import treebase.AlgorithmException;

/**
 * A named part of a {@link GlobalState}: a parameter, a tree, or a composite of nested states.
 * Its value is written to and read from a trace as space-separated tokens.
 */
public abstract class State implements Serializable
{
    private static final long serialVersionUID = 1;

    /** Label of the state: its column name and the key under which it is found. */
    protected String name;

    /** The nested states of a composite state, keyed by name; empty for a simple state. */
    protected HashMap<String,State> subStates = new HashMap<String,State>();

    /**
     * Creates a state with the given name and no nested states.
     */
    public State(String name)
    {
        this.name = name;
    }

    /**
     * Returns the name of this state.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the space-separated column names of this state, in the order of getValueString;
     * by default the name alone, for a state written as one token.
     */
    public String getHeader()
    {
        return name;
    }

    /**
     * Returns the value as space-separated tokens, in the order of getHeader.
     */
    public abstract String getValueString();

    /**
     * Sets the value from the tokens written by getValueString, joined by single spaces.
     * Throws InsufficientInformationException when other states of the GlobalState are needed.
     */
    public abstract void setValueFromString(String str) throws AlgorithmException, OutputStringProcessing.InsufficientInformationException;

    /**
     * Returns the number of space-separated tokens in getValueString.
     */
    public abstract int getLengthStringRepr();

    /**
     * Folds this value into the running mean held by the argument, which has averaged runningCount values.
     */
    public abstract void updateRunningMean(State runningMean, int runningCount) throws AlgorithmException;
}
