/*
 * Extends a chain with a temperature and its rank in a temperature ordering, links to neighbouring
 * chains, and a calculator of log density ratios between whole states. Each sampling step passes
 * the chain's temperature to its kernel, and each output row adds the log-likelihood and
 * temperature to the state's values.
 */
package MCMC.parallelMCMC;

import MCMC.GlobalState;
import MCMC.KernelWrapper;

import java.io.PrintWriter;
import java.io.Serializable;

import treebase.AlgorithmException;

public class PoweredChain extends ChainExt
{
	private static final long serialVersionUID = 1L;
	 
	protected double temperature;
	/**
	 * Rank of this chain's temperature; setTemperature changes it together with temperature.
	 */
	protected int temperatureOrderIndex;
	/**
	 * Null when there is no neighbour on that side, which the has-neighbour methods test for.
	 */
	protected PoweredChain leftNeighbour;
	protected PoweredChain rightNeighbour;
	/**
	 * Serializable, so it is saved along with the chain.
	 */
	protected GlobalDensityRatioCalculator theDensityRatioCalculator;
	
	public PoweredChain(GlobalState initialState, GlobalState initialBackupState, 
			            KernelWrapper kern, GlobalDensityRatioCalculator theDRC,
			            double temp, int order)
	{
		super(initialState, initialBackupState, kern);
		
		theDensityRatioCalculator = theDRC;
		temperature = temp;
		temperatureOrderIndex = order;
	}

	public boolean hasLeftNeighbour() 
	{
		if (leftNeighbour == null) return false;
		else return true;
	}

	public boolean hasRightNeighbour() 
	{
		if (rightNeighbour == null) return false;
		else return true;
	}
	
	public PoweredChain getLeftNeighbour() 
	{
		return leftNeighbour;
	}
	
	public PoweredChain getRightNeighbour()
	{
		return rightNeighbour;
	}
	
	public void setLeftNeighbour(PoweredChain chain)
	{
		leftNeighbour = chain;
	}
	
	public void setRightNeighbour(PoweredChain chain)
	{
		rightNeighbour = chain;
	}
	
	public double getTemperature() { return temperature; }
	
	public int getTemperatureIndex() { return temperatureOrderIndex; }
	
	public void setTemperature(double t, int index)
	{
		temperature = t;
		temperatureOrderIndex = index;
	}
	
	public GlobalDensityRatioCalculator getDensityRatioCalculator()
	{
		return theDensityRatioCalculator;
	}

	public void printHeader(PrintWriter out)
	{
		// Column names that match the three parts of each row from output.
		out.println(theState.getHeader().trim() + " LogLikelihood Temperature");
	}
	
	public void output(PrintWriter out)
	{
		out.println(theState.getValueString().trim() + " " +
					String.format("%7.7f", realValuedLogLikelihood) + " " + 
					temperature );
	}
	
	public void generateSample() throws AlgorithmException
    {
    	// The same temperature is passed in both temperature slots.
    	theKernel.sample(theState, theBackupState, temperature, temperature);
    }
	
	public interface GlobalDensityRatioCalculator extends Serializable
	{
		/**
		 * Log of the ratio of densities of the two given states.
		 */
		public double globalLogDensityRatio(GlobalState state1, GlobalState state2)
				throws AlgorithmException;
		
		public GlobalDensityRatioCalculator makeCopy();
	}	
	
}
