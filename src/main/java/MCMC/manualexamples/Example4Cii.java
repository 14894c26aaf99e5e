package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.GibbsKernelWrapper;
import MCMC.GlobalState;
import MCMC.KernelWrapper;
import MCMC.State;

import java.util.HashSet;

import treebase.AlgorithmException;

/**
 * An example that fits a Bayesian model using MCMC, using full conditionals using a class with the entire set of probabilities.
 * <p>
 * This is an alternative to the procedure coded in Example4Ci.java, which uses a hard-coded full conditional for every single p<sub>i</sub>.
 * This version holds the whole set of the p<sub>i</sub> in a single state, and uses a single Gibbs kernel to sample all of them.
 * </p>
 * @see Example4Ci
 * @see Example4Di
 */
public class Example4Cii {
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
			// All 71 probabilities live in one state named "theta", and the kernel wrapper below
			// must use the same name.
			set.add(new SetOfProbabilities(sampleSize, "theta"));
			initialState[i] = new GlobalState(set);
		}

		// y and n are index-aligned as in Example4Ci, and the two 1.0 values match the Beta(1,1)
		// prior used there.
		GibbsKernelWrapper.GibbsKernel thetasKernel = new SetOfProbabilities.SetOfProbabilitiesFCD(y, n, 1.0, 1.0);
		// One Gibbs kernel updates the whole set, so no sweep wrapper is needed.
		KernelWrapper myKernelWrapper = new GibbsKernelWrapper(thetasKernel, "theta");

		// begin the Markov chain
		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);
		myChain.run(1000, 500, 2, null);
		return;
	}
}
