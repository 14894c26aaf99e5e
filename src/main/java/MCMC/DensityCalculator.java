package MCMC;

import java.io.Serializable;

import treebase.AlgorithmException;

/**
 * Interface for classes that compute prior densities for GlobalState objects.
 */
public interface DensityCalculator extends Serializable
{
    /**
     * Returns the log prior density of the subState with the given name.
     */
    abstract public double logDensity(GlobalState theState, String subStateName) throws AlgorithmException;

    /**
     * Returns the log prior density of the subState with the given name, weighted by the
     * given prior and likelihood temperatures.
     */
    abstract public double logDensity(GlobalState theState, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException;
    
    /**
     * Makes a copy of this density calculator.
     */
    public DensityCalculator makeCopy();
    
    /**
     * Throws AlgorithmException if the named substate is of a type this calculator cannot
     * evaluate; the priors shown here test that it is a UnitIntervalParameter.
     */
    public void checkCompatibility(GlobalState theState, String subStateName) throws AlgorithmException;
}
