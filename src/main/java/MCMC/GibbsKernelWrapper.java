package MCMC;

import java.io.Serializable;

import simulation.RandomEngineSeedSetter;

import treebase.AlgorithmException;

/**
 * Applies a Gibbs kernel to one named sub-state: the kernel draws from the full conditional
 * distribution, so every draw is kept.
 */
public class GibbsKernelWrapper extends KernelWrapper
{
    private static final long serialVersionUID = 1;

    protected GibbsKernel kernel;

    protected String subStateName;

    /**
     * Creates a step that redraws the sub-state subStateName with kernel.
     */
    public GibbsKernelWrapper(GibbsKernel kernel, String subStateName)
    {
        this.kernel = kernel;
        this.subStateName = subStateName;
    }

    /**
     * Draws a new value from the tempered full conditional; the backup is not needed.
     */
    public void sample(GlobalState theState, GlobalState theBackup, double priorTemperature, double likelihoodTemperature) throws AlgorithmException
    {
        try
        {
            kernel.sample(theState, subStateName, priorTemperature, likelihoodTemperature);
        }
        finally
        {
            // The cached log-likelihood belonged to the old value.
            theState.setLogLikelihood(Double.NaN);
        }
    }

    /**
     * Returns 1: one draw per sweep.
     */
    public int getNumMovesPerSweep()
    {
        return 1;
    }

    /**
     * Returns an empty string: Gibbs draws are always kept, so there is no rate to report.
     */
    public String printFinalSummary()
    {
        return "";
    }

    /**
     * Returns a wrapper with a copy of the kernel.
     */
    public KernelWrapper makeCopy()
    {
        return new GibbsKernelWrapper((GibbsKernel) kernel.makeCopy(), subStateName);
    }

    /**
     * Throws AlgorithmException if the kernel cannot draw the sub-state of theState.
     */
    public void checkCompatibility(GlobalState theState) throws AlgorithmException
    {
        kernel.checkCompatibility(theState, subStateName);
    }

    /**
     * Rebuilds the kernel's generators on the calling thread's engine.
     */
    public void resetRandomEngineSeed()
    {
        kernel.resetRandomEngineSeed();
    }

    /**
     * A kernel that draws a sub-state from its full conditional distribution, tempered as the
     * density calculators are: the prior part by priorTemperature, the likelihood part by
     * likelihoodTemperature.
     */
    public interface GibbsKernel extends Serializable, RandomEngineSeedSetter
    {
        /**
         * Sets the named sub-state to a draw from its tempered full conditional.
         */
        public void sample(GlobalState theState, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException;

        /**
         * Returns a copy of this kernel, which is also a GibbsKernel.
         */
        public Kernel makeCopy();

        /**
         * Throws AlgorithmException if this kernel cannot draw the named sub-state of x.
         */
        public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException;
    }

    /**
     * Base class for Gibbs kernels: a Kernel with nothing to back up, since its draws are never
     * rejected.
     */
    public static abstract class GibbsKernelShortcut extends Kernel implements GibbsKernel
    {
        private static final long serialVersionUID = 1;

        /**
         * Does nothing: a Gibbs draw is never undone.
         */
        public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay)
        {
        }
    }
}
