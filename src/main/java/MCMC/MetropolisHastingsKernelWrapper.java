package MCMC;

import cern.jet.random.tdouble.DoubleUniform;

import simulation.Random;

import treebase.AlgorithmException;

/**
 * Applies a kernel to one named sub-state as a Metropolis-Hastings step: the proposed value is
 * accepted with probability min(1, A), where log A is the change in tempered log prior plus log
 * likelihood, plus the log Hastings ratio returned by the kernel.
 */
public class MetropolisHastingsKernelWrapper extends KernelWrapper
{
    private static final long serialVersionUID = 1;

    protected Kernel kernel;

    /** May be null, meaning the sub-state has no prior term of its own. */
    protected DensityCalculator prior;

    /** May be null, meaning there is no likelihood term. */
    protected DensityCalculator likelihood;

    protected String subStateName;

    private DoubleUniform unif;

    private int numProposed;

    private int numAccepted;

    /**
     * Creates a step that moves the sub-state subStateName with kernel, scored by prior and
     * likelihood; either calculator may be null.
     */
    public MetropolisHastingsKernelWrapper(Kernel kernel, DensityCalculator prior, DensityCalculator likelihood, String subStateName)
    {
        this.kernel = kernel;
        this.prior = prior;
        this.likelihood = likelihood;
        this.subStateName = subStateName;
        unif = new DoubleUniform(Random.getEngine());
    }

    /**
     * Proposes a new value, and keeps it or restores the old one by the Metropolis-Hastings rule.
     */
    public void sample(GlobalState theState, GlobalState theBackup, double priorTemperature, double likelihoodTemperature) throws AlgorithmException
    {
        // The current density is taken before the backup copy, because some kernels swap stored
        // likelihood objects between state and backup when copying.
        double logOld = logDensity(theState, priorTemperature, likelihoodTemperature);
        double oldLogLikelihood = theState.getLogLikelihood();
        // Some kernels choose what to move here, so this must come before sample.
        kernel.copyToOrFromBackup(theState, theBackup, subStateName, true);
        double logA;
        try
        {
            double logHastings = kernel.sample(theState, theBackup, subStateName);
            // The kernels do not touch the cache, and it belongs to the old value.
            theState.setLogLikelihood(Double.NaN);
            logA = logDensity(theState, priorTemperature, likelihoodTemperature) - logOld + logHastings;
        }
        catch (AlgorithmException anEx)
        {
            // A failed proposal must not leave the chain on a value that was never accepted.
            kernel.copyToOrFromBackup(theState, theBackup, subStateName, false);
            theState.setLogLikelihood(oldLogLikelihood);
            throw anEx;
        }
        numProposed++;
        // A NaN ratio fails the test, so the proposal is rejected.
        if (Math.log(unif.nextDouble()) < logA)
        {
            // Nothing to do: a second copy call would undo the swap some kernels make.
            numAccepted++;
        }
        else
        {
            kernel.copyToOrFromBackup(theState, theBackup, subStateName, false);
            theState.setLogLikelihood(oldLogLikelihood);
        }
    }

    /**
     * Tempered log prior plus log likelihood; a null calculator contributes nothing.
     */
    private double logDensity(GlobalState theState, double priorTemperature, double likelihoodTemperature) throws AlgorithmException
    {
        double d = 0.0;
        if (prior != null)
            d += prior.logDensity(theState, subStateName, priorTemperature, likelihoodTemperature);
        if (likelihood != null)
            d += likelihood.logDensity(theState, subStateName, priorTemperature, likelihoodTemperature);
        return d;
    }

    /**
     * Returns 1: one proposal per sweep.
     */
    public int getNumMovesPerSweep()
    {
        return 1;
    }

    /**
     * Returns one line with the share of proposals accepted so far.
     */
    public String printFinalSummary()
    {
        String label = (kernel.getName() == null) ? subStateName : kernel.getName() + " on " + subStateName;
        return String.format("#Acceptance rate for %s = %7.7f%n", label, ((double) numAccepted) / numProposed);
    }

    /**
     * Returns a wrapper with copies of the kernel and the density calculators, and fresh counts.
     */
    public KernelWrapper makeCopy()
    {
        return new MetropolisHastingsKernelWrapper(kernel.makeCopy(), (prior == null) ? null : prior.makeCopy(),
                (likelihood == null) ? null : likelihood.makeCopy(), subStateName);
    }

    /**
     * Throws AlgorithmException if the kernel, the prior or the likelihood cannot act on the
     * sub-state of theState.
     */
    public void checkCompatibility(GlobalState theState) throws AlgorithmException
    {
        kernel.checkCompatibility(theState, subStateName);
        if (prior != null)
            prior.checkCompatibility(theState, subStateName);
        if (likelihood != null)
            likelihood.checkCompatibility(theState, subStateName);
    }

    /**
     * Rebuilds the kernel's generators and the acceptance draw on the calling thread's engine.
     */
    public void resetRandomEngineSeed()
    {
        kernel.resetRandomEngineSeed();
        unif = new DoubleUniform(Random.getEngine());
    }

    /**
     * A density that is the sum of two others, for example a joint prior made of a prior in the
     * first slot and a conditional prior in the second. Both get the same temperatures, and each
     * applies the one that concerns it.
     */
    public static class PriorLikelihoodDensityRatioCalculator implements DensityCalculator
    {
        private static final long serialVersionUID = 1;

        protected DensityCalculator priorDRC;

        protected DensityCalculator likelihoodDRC;

        /**
         * Creates the sum of the two given densities.
         */
        public PriorLikelihoodDensityRatioCalculator(DensityCalculator prior, DensityCalculator likelihood)
        {
            priorDRC = prior;
            likelihoodDRC = likelihood;
        }

        /**
         * Returns the untempered sum of the two log densities.
         */
        public double logDensity(GlobalState theState, String subStateName) throws AlgorithmException
        {
            return logDensity(theState, subStateName, 1.0, 1.0);
        }

        /**
         * Returns the sum of the two tempered log densities.
         */
        public double logDensity(GlobalState theState, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException
        {
            return priorDRC.logDensity(theState, subStateName, priorTemperature, likelihoodTemperature)
                    + likelihoodDRC.logDensity(theState, subStateName, priorTemperature, likelihoodTemperature);
        }

        /**
         * Returns the sum of copies of the two densities.
         */
        public DensityCalculator makeCopy()
        {
            return new PriorLikelihoodDensityRatioCalculator(priorDRC.makeCopy(), likelihoodDRC.makeCopy());
        }

        /**
         * Throws AlgorithmException if either density cannot evaluate the named sub-state.
         */
        public void checkCompatibility(GlobalState theState, String subStateName) throws AlgorithmException
        {
            priorDRC.checkCompatibility(theState, subStateName);
            likelihoodDRC.checkCompatibility(theState, subStateName);
        }
    }
}
