package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.KernelWrapper;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.State;
import MCMC.SweepKernelWrapper;
import MCMC.UnitIntervalParameter;

import java.util.ArrayList;
import java.util.HashSet;

import treebase.AlgorithmException;

public class Example4A {

	// Here each group x = 1, 2,..., has its own probability theta_x, 
	// with independent Beta(1, 1) priors and a binomial likelihood.

	public static void main(String[] args) throws AlgorithmException {

		// Must equal the length of y and n (71). The likelihood looks up theta[1] to
		// theta[y.length].
		int sampleSize = 71;

		// Defining where the chains start

		GlobalState[] initialState = new GlobalState[2];
		for (int i = 0; i < 2; i++) {
			HashSet<State> set = new HashSet<State>();
			for (int j = 0; j < sampleSize; j++) {
				// Names are 1-based. Every lookup builds "theta[" + (i + 1) + "]" to match.
				final UnitIntervalParameter theta = new UnitIntervalParameter(0.5, "theta[" + (j + 1) + "]");
				set.add(theta);
			}
			initialState[i] = new GlobalState(set);
		}

		// Building the prior density calculator

		// A single prior density calculator object is shared by all the parameters.
		DensityCalculator thetaPriorDC = new UnitIntervalParameter.BetaPrior(1d, 1d); 

		// Building the likelihood density calculator

		// Here we choose to "hard-wire" the data in the algorithm.
		class LikelihoodDC implements DensityCalculator {

			private static final long serialVersionUID = 1;	

			private final int[] y = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 
									1, 1, 1, 1, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 5, 2, 5, 2, 7, 
									7, 3, 3, 2, 9, 10, 4, 4, 4, 4, 4, 4, 4, 10, 4, 4, 4, 5, 11, 
									12, 5, 5, 6, 5, 6, 6, 6, 6, 16, 15, 15, 9, 4};
			private final int[] n = {20, 20, 20, 20, 20, 20, 20, 19, 19, 19, 19, 18, 18, 17, 20, 
									20, 20, 20, 19, 19, 18, 18, 27, 25, 24, 23, 20, 20, 20, 20, 20, 
									20, 10, 49, 19, 46, 17, 49, 47, 20, 20, 13, 48, 50, 20, 20, 20, 
									20, 20, 20, 20, 48, 19, 19, 19, 22, 46, 49, 20, 20, 23, 19, 22, 
									20, 20, 20, 52, 46, 47, 24, 14};

			public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException {
				double s = x.getLogLikelihood();
				if (Double.isNaN(s)) {
					double[] theta = new double[y.length];
					// Reads all 71 parameters, so any single update with a NaN cache recomputes
					// the whole sum.
					for (int i = 0; i < y.length; i++) theta[i] = ((UnitIntervalParameter) x.getSubState("theta[" + (i + 1) + "]")).getValue();
					s = 0d;
					// Binomial log-likelihood without the binomial coefficient, which does not
					// depend on theta. For y = 2, n = 20, theta = 0.1 the term is 2 ln 0.1 + 18 ln
					// 0.9 ≈ -6.50.
					for (int i = 0; i < y.length; i++) s += y[i] * Math.log(theta[i]) + (n[i] - y[i]) * Math.log(1 - theta[i]);	
					x.setLogLikelihood(s);
				}
				return likelihoodTemperature * s;
			}

			public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
				return logDensity(x, subStateName, 1d, 1d);
			}

			public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
				for (int i = 0; i < y.length; i++) if (!(x.getSubState("theta[" + (i + 1) + "]") instanceof UnitIntervalParameter)) throw new AlgorithmException("Likelihood not compatible with given state.");
			}

			public DensityCalculator makeCopy() {
				return new LikelihoodDC();
			}
		}

		DensityCalculator myLikelihoodDC = new LikelihoodDC();

		// Building the actual kernel wrapper

		// One kernel wrapper per theta parameter, all put together into a sweep.

		ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
		for (int i = 0; i < sampleSize; i++) {
			// Each parameter gets its own kernel instance.
			Kernel thetaKernel = new UnitIntervalParameter.BetaProposalWithNudge(2.5, 0.005); 
			// All wrappers share one prior and one likelihood calculator. Only the substate name
			// differs.
			KernelWrapper thetaKernelWrapper = new MetropolisHastingsKernelWrapper(thetaKernel, thetaPriorDC, myLikelihoodDC, "theta[" + (i + 1) + "]"); 
			kernelWrapperList.add(thetaKernelWrapper);
		}

		KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal", kernelWrapperList);

		// Running the chain

		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);	
		myChain.run(1000, 500, 2, null);
	}
}
