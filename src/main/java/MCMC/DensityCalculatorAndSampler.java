package MCMC;

import simulation.RandomEngineSeedSetter;

import treebase.AlgorithmException;

/**
 * Interface for classes that compute prior densities and offer
 * sampling methods for GlobalState objects.
 */
public interface DensityCalculatorAndSampler extends DensityCalculator, RandomEngineSeedSetter
{
    /**
     * Randomly sets substate of the global state with given name from this prior.
     */
    abstract public void sample(GlobalState theState, String subStateName) throws AlgorithmException;
}
