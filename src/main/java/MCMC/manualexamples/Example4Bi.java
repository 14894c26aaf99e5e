/*
 * Fits 71 group probabilities theta[1]..theta[71], each with a Beta(1, 1) prior and a binomial
 * likelihood from its own count y and trial number n. Each group gets a likelihood calculator that
 * holds only its index, y and n, so the wrapper updating theta[i + 1] evaluates just that group's
 * term rather than the full sum. The wrappers are built in group order and collected into one
 * sweep. The sweep runs from two identical starting states with every theta at 0.5.
 */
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

public class Example4Bi {

	public static void main(String[] args) throws AlgorithmException {

		// Preparing the data 

		int[] y = { 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 1 , 1 , 1 , 1 ,  1 ,  1 ,  1 , 1 , 3 , 2 , 2 , 2 , 2 , 2 , 2 , 2 ,  2 , 2 , 1 ,  5 ,  2 ,  5 , 2 , 7 ,  7 , 3 , 3 , 2 ,  9 , 10 , 4 , 4 , 4 , 4 ,  4 ,  4 ,  4 ,  10 ,  4 ,  4 ,  4 , 5 , 11 , 12 , 5 , 5 , 6 , 5 ,  6 ,  6 ,  6 ,  6 , 16 , 15 , 15 , 9 , 4 };
		int[] n = { 20 , 20 , 20 , 20 , 20 , 20 , 20 , 19 , 19 , 19 , 19 , 18 , 18 , 17 , 20 , 20 , 20 , 20 ,  19 ,  19 ,  18 ,  18 , 27 , 25 , 24 , 23 , 20 , 20 , 20 , 20 ,  20 , 20 , 10 , 49 , 19 , 46 , 17 , 49 , 47 , 20 , 20 , 13 , 48 , 50 , 20 , 20 , 20 , 20 ,  20 ,  20 ,  20 ,  48 ,  19 ,  19 ,  19 , 22 , 46 , 49 , 20 , 20 , 23 , 19 , 22 ,  20 ,  20 ,  20 , 52 , 46 , 47 , 24 , 14 };
		// sampleSize follows y, and n is indexed in step with y, so the two arrays must have the
		// same length.
		int sampleSize = y.length;

		// Preparing the state

		GlobalState[] initialState = new GlobalState[2];
		for (int i = 0; i < 2; i++) {
			HashSet<State> set = new HashSet<State>();
			for (int j = 0; j < sampleSize; j++) {
				final UnitIntervalParameter theta = new UnitIntervalParameter(0.5, "theta[" + (j + 1) + "]");
				set.add(theta);
			}
			initialState[i] = new GlobalState(set);
		}

		// Building the prior density calculator

		// Again, the prior density calculator is one and the same to all the parameters

		DensityCalculator thetaPriorDC = new UnitIntervalParameter.BetaPrior(1d, 1d); 

		// Building the likelihood density calculators

		// Each calculator only covers the binomial term of its own theta parameter.
		class LikelihoodDC implements DensityCalculator {

			private static final long serialVersionUID = 1;	

	 		/**
	 		 * Zero-based group index; the matching sub-state name is theta[index + 1].
	 		 */
	 		private final int index;
	 		private final int y;
	 		private final int n;

			public LikelihoodDC(final int index, final int y, final int n) {
				this.index = index;
				this.y = y;
				this.n = n;
			}

			/**
			 * Recomputes on every call the log of theta^y (1 - theta)^(n - y), omitting the
			 * binomial coefficient, which does not depend on theta. The global state's
			 * log-likelihood is never set. For group 0 (y = 0, n = 20) at theta = 0.5 the result
			 * is 20 * log 0.5, about -13.86. A theta of exactly 0 or 1 gives negative infinity
			 * whenever the matching count is positive.
			 */
			public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException {	
				final double theta = ((UnitIntervalParameter) x.getSubState("theta[" + (index + 1) + "]")).getValue();
				final double s = y * Math.log(theta) + (n - y) * Math.log(1 - theta);
				return likelihoodTemperature * s;
			}

			public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
				return logDensity(x, subStateName, 1d, 1d);
			}

			public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
				if (!(x.getSubState("theta[" + (index + 1) + "]") instanceof UnitIntervalParameter)) throw new AlgorithmException("Likelihood not compatible with given state.");
			}

			public DensityCalculator makeCopy() {
				// The copy keeps the same group, so it still reads the same theta.
				return new LikelihoodDC(index, y, n);
			}
		}

		DensityCalculator[] myLikelihoodDC = new LikelihoodDC[sampleSize];
		for (int i = 0; i < sampleSize; i++) myLikelihoodDC[i] = new LikelihoodDC(i, y[i], n[i]);

		// Building the actual kernel wrapper

		ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
		for (int i = 0; i < sampleSize; i++) {
			Kernel thetaKernel = new UnitIntervalParameter.BetaProposalWithNudge(2.5, 0.005);
			// Wrapper i pairs theta[i + 1] with likelihood calculator i; all wrappers share the
			// single prior object.
			KernelWrapper thetaKernelWrapper = new MetropolisHastingsKernelWrapper(thetaKernel, thetaPriorDC, myLikelihoodDC[i], "theta[" + (i + 1) + "]"); 
			kernelWrapperList.add(thetaKernelWrapper);
		}

		KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal", kernelWrapperList);

		// Running the chain

		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);	
		myChain.run(1000, 500, 2, null);
	}
}
