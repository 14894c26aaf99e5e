package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.KernelWrapper;
import MCMC.State;
import MCMC.UnitIntervalParameter;

import java.util.HashSet;

import treebase.AlgorithmException;

/**
 * A simple binomial example--we do an overdispersed binomial problem,
 * with a beta as the parent distribution of success rates.  Here the
 * probabilities, their mean and their concentration are kept together in one sub-state.
 */
public class Example6Dii {
	public static void main(String[] args) throws AlgorithmException {
		
		// Enter the data: successes y out of totals n.
		// Since we're effectively repeating, I arrange it so the zero's go first.
		int[] y = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,3,2,2,2,2,2,2,2,
				2,2,1,5,2,5,2,7,7,3,3,2,9,10,4,4,4,4,4,4,4,10,4,4,4,5,11,12,5,
				5,6,5,6,6,6,6,16,15,15,9,4};
		int[] n = {20,20,20,20,20,20,20,19,19,19,19,18,18,17,20,20,20,20,19,19,18,18,27,
				25,24,23,20,20,20,20,20,20,10,49,19,46,17,49,47,20,20,13,48,50,20,20,
				20,20,20,20,20,48,19,19,19,22,46,49,20,20,23,19,22,20,20,20,52,46,47,24,14};
		
		int sampleSize= y.length;
		
		// set up the initial state for this chain
		GlobalState[] initialState = new GlobalState[2];
		for (int i=0; i<2; i++) {
			HashSet<State> set = new HashSet<State>();

			// All sampleSize probabilities, their mean and the concentration 1000.0 live in a
			// single sub-state named "theta". That sub-state is built anew for each chain.
			set.add(new SetOfProbabilitiesAndMeanAndConcentration(sampleSize, 1000.0, "theta"));

			initialState[i] = new GlobalState(set);
		}
		
		// uniform prior on the mean, from the UnitIntervalParameter class
		DensityCalculator thetaMeanPrior = new UnitIntervalParameter.UniformPrior();
		
		// set up the MH version of the move on mean theta
		Kernel thetaMeanKernel = new UnitIntervalParameter.BetaProposalWithNudge(2000.0, 0.005);

		// One kernel wrapper drives the whole combined sub-state. It takes the raw counts and
		// totals, the uniform prior and the beta proposal for the mean. The data arrays are the
		// same as in the version with separate sub-states.
		KernelWrapper myKernelWrapper = new SetOfProbabilitiesAndMeanAndConcentration.SetOfProbabilitiesAndMeanAndConcKernelWrapper(y,n,thetaMeanPrior,null,thetaMeanKernel,null,"theta");

		// let's do multiple chains
		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);

		myChain.run(1000, 500, 2, null);
	
	}
}
