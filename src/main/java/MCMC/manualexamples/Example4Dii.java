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
 * An example that fits a Bayesian model using MCMC, with combined Gibbs and Metropolis-Hastings parameter proposals.
 * <p>
 * This is an alternative to the analysis laid out in Example4Di.java,
 * this time using a single class to hold the whole set of probabilities together with their mean and concentration.
 * </p><p>
 * Here a single kernel wrapper is used for the whole state: the mean <i>u</i> is proposed using Metropolis-Hastings sampling
 * with a Beta proposal, and the individual <i>p<sub>i</sub></i> probabilities are sampled from their full conditional densities.
 * No prior or kernel is given for the concentration <i>c</i>.
 * </p>
 * @see Example4Di
 */
public class Example4Dii {
	public static void main(String[] args) throws AlgorithmException {
		int[] y = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1,
				1, 1, 1, 1, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 5, 2, 5, 2, 7,
				7, 3, 3, 2, 9, 10, 4, 4, 4, 4, 4, 4, 4, 10, 4, 4, 4, 5, 11,
				12, 5, 5, 6, 5, 6, 6, 6, 6, 16, 15, 15, 9, 4};
		int[] n = {20, 20, 20, 20, 20, 20, 20, 19, 19, 19, 19, 18, 18,
				17, 20, 20, 20, 20, 19, 19, 18, 18, 27, 25, 24, 23, 20, 20,
				20, 20, 20, 20, 10, 49, 19, 46, 17, 49, 47, 20, 20, 13, 48,
				50, 20, 20, 20, 20, 20, 20, 20, 48, 19, 19, 19, 22, 46, 49,
				20, 20, 23, 19, 22, 20, 20, 20, 52, 46, 47, 24, 14};

		int sampleSize = 71;
		GlobalState[] initialState = new GlobalState[2];
		for(int i=0; i<2; i++) {
			HashSet<State> set = new HashSet<State>();
			// One state named "theta" holds all 71 probabilities along with their mean and
			// concentration. The value 1000.0 matches the fixed concentration of Example4Di.
			set.add(new SetOfProbabilitiesAndMeanAndConcentration(sampleSize, 1000.0, "theta"));
			initialState[i] = new GlobalState(set);
		}

		DensityCalculator meanPrior = new UnitIntervalParameter.UniformPrior();
		// Same mean proposal settings as Example4Di.
		Kernel thetaMeanKernel = new UnitIntervalParameter.BetaProposalWithNudge(2000.0, 0.005);
		// A single wrapper covers the whole state, so there is no sweep list, and the name "theta"
		// must match the state above. The null arguments leave the concentration without a prior
		// or kernel, as the class comment states.
		KernelWrapper myKernelWrapper = new SetOfProbabilitiesAndMeanAndConcentration.SetOfProbabilitiesAndMeanAndConcKernelWrapper(y, n, meanPrior, null, thetaMeanKernel, null, "theta");

		// begin the Markov chain
		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);
		myChain.run(1000, 500, 2, null);
		return;
	}
}
