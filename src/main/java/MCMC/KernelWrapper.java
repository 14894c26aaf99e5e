package MCMC;

import java.io.Serializable;

import simulation.RandomEngineSeedSetter;

import treebase.AlgorithmException;

/**
 * Decides how the moves proposed by kernels are applied to a GlobalState: accepted or rejected
 * (Metropolis-Hastings), always kept (Gibbs), or several wrappers in turn (sweep).
 */
public abstract class KernelWrapper implements Serializable, RandomEngineSeedSetter
{
    private static final long serialVersionUID = 1;

    /**
     * Makes one elementary move on theState at the given temperatures; theBackup holds what is
     * needed to undo it. A chain calls this getNumMovesPerSweep() times per sweep.
     */
    public abstract void sample(GlobalState theState, GlobalState theBackup, double priorTemperature, double likelihoodTemperature) throws AlgorithmException;

    /**
     * Returns the number of elementary moves, that is of sample calls, in one sweep.
     */
    public abstract int getNumMovesPerSweep();

    /**
     * Returns a summary of the moves made so far, such as acceptance rates; every line starts
     * with '#' so that trace readers can skip it, and ends with a line separator.
     */
    public abstract String printFinalSummary();

    /**
     * Returns an independent copy, with its own kernels, for use by another chain.
     */
    public abstract KernelWrapper makeCopy();

    /**
     * Throws AlgorithmException when a kernel or density of this wrapper cannot act on theState;
     * a chain asks this once, before it samples.
     */
    public abstract void checkCompatibility(GlobalState theState) throws AlgorithmException;
}
