package MCMC;

import java.io.Serializable;

import simulation.RandomEngineSeedSetter;

import treebase.AlgorithmException;

/**
 * Specifies how analysis algorithm should implement moves among GlobalStates.
 * 
 * By convention, the state of the object should contain all specifications of 
 * the "experiment" associated with a given chain, e.g. data, model, prior, likelihood.
 */
public abstract class Kernel implements Serializable, RandomEngineSeedSetter
{
    private static final long serialVersionUID = 1;
    
    /**
     * Not set in this class; each subclass shown here assigns it in its constructor, and getName
     * returns it unchanged.
     */
    protected String name; // used to identify the object for purposes of output string

    /**
     * Returns the name of this Kernel, which should be a short and
     * somehow informative string designed to fit in columns of output.
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Makes in-place random alteration of a given state, and
     * returns the log ratio of Hastings ratio of the proposal to the prior.
     */
    public abstract double sample(GlobalState theState, String subStateName) throws AlgorithmException;

    /**
     * Makes in-place random alteration of a given state, and
     * returns the log ratio of Hastings ratio of the proposal to the prior.
     * 
     * If a kernel changes many states, then this is a way to not have to update a complete copy of state,
     * but to keep the ability to back track canceled updates.
     */
    public double sample(GlobalState theState, GlobalState theBackup, String subStateName) throws AlgorithmException
    {
        /** default implementation calls one with only one state */
        return sample(theState, subStateName);
    }
    
    /**
     * Copies the substate of the state of the kernel that should be in a mutually-static relationship
     * with the given substate of the argument.
     */
    public abstract void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean direction);
    
    /**
     * Returns a copy of this kernel.
     */
    public abstract Kernel makeCopy();
    
    /**
     * Should throw AlgorithmException when this kernel cannot act on the named substate of x. The
     * proposals shown here check for a UnitIntervalParameter, and a mixture checks every
     * component.
     */
    public abstract void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException;
}
