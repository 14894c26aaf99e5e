/*
 * Uses the same 71-group beta-binomial model, but each theta sub-state caches its own binomial log
 * term. A custom proposal clears that cache when it samples and carries the term through backup
 * and restore together with the value. Each group's calculator fills its own theta's cache. The
 * group-0 calculator clears the global log-likelihood, and the last calculator sums all 71 cached
 * terms into it, so the total is written back only after a pass in group order.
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

public class Example4Bii {

	public static void main(String[] args) throws AlgorithmException {

		// Preparing the data 

		int[] y = { 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 1 , 1 , 1 , 1 ,  1 ,  1 ,  1 , 1 , 3 , 2 , 2 , 2 , 2 , 2 , 2 , 2 ,  2 , 2 , 1 ,  5 ,  2 ,  5 , 2 , 7 ,  7 , 3 , 3 , 2 ,  9 , 10 , 4 , 4 , 4 , 4 ,  4 ,  4 ,  4 ,  10 ,  4 ,  4 ,  4 , 5 , 11 , 12 , 5 , 5 , 6 , 5 ,  6 ,  6 ,  6 ,  6 , 16 , 15 , 15 , 9 , 4 };
		int[] n = { 20 , 20 , 20 , 20 , 20 , 20 , 20 , 19 , 19 , 19 , 19 , 18 , 18 , 17 , 20 , 20 , 20 , 20 ,  19 ,  19 ,  18 ,  18 , 27 , 25 , 24 , 23 , 20 , 20 , 20 , 20 ,  20 , 20 , 10 , 49 , 19 , 46 , 17 , 49 , 47 , 20 , 20 , 13 , 48 , 50 , 20 , 20 , 20 , 20 ,  20 ,  20 ,  20 ,  48 ,  19 ,  19 ,  19 , 22 , 46 , 49 , 20 , 20 , 23 , 19 , 22 ,  20 ,  20 ,  20 , 52 , 46 , 47 , 24 , 14 };
		// Hard-coded to match the 71 entries of y and n; the calculators take y.length as the
		// group count, so the two values must agree.
		int sampleSize = 71;

		// Preparing the state

		// A unit-interval parameter that also caches its own contribution to the log-likelihood
		class UnitIntervalParameterWithLikelihood extends UnitIntervalParameter {

			private static final long serialVersionUID = 0;

			/**
			 * NaN marks the term as not yet computed, so the first evaluation fills it.
			 */
			private double logLikelihood = Double.NaN;

			public UnitIntervalParameterWithLikelihood(double u, String s) {
				super(u, s);
			}

			public void setLogLikelihood(double l) {
				logLikelihood = l;
			}

			public double getLogLikelihood() {
				return logLikelihood;
			}
		}

		GlobalState[] initialState = new GlobalState[2];
		for (int i = 0; i < 2; i++) {
			HashSet<State> set = new HashSet<State>();
			for (int j = 0; j < sampleSize; j++) {
				final UnitIntervalParameter theta = new UnitIntervalParameterWithLikelihood(0.5, "theta[" + (j + 1) + "]");
				set.add(theta);
			}
			initialState[i] = new GlobalState(set);
		}

		// Building the prior density calculator

		// Again, the prior density calculator is one and the same to all the parameters

		DensityCalculator thetaPriorDC = new UnitIntervalParameter.BetaPrior(1d, 1d); 

		// Building the likelihood density calculators

		// Each calculator reuses the cached term of its own theta parameter; the last one 
		// also stores the sum of all terms as the log-likelihood of the global state.
		class LikelihoodDC implements DensityCalculator {

			private static final long serialVersionUID = 1;	

	 		private final int index;
	 		private final int y;
	 		private final int n;
	 		private final int nRatGroups;

			public LikelihoodDC(final int index, final int y, final int n, final int nRatGroups) {
				this.index = index;
				this.y = y;
				this.n = n;
				this.nRatGroups = nRatGroups;
			}

			public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException {	
				// The cast throws ClassCastException for a plain UnitIntervalParameter, so the
				// state must be built from the subclass, as the loop above does.
				final UnitIntervalParameterWithLikelihood thetaState = ((UnitIntervalParameterWithLikelihood) x.getSubState("theta[" + (index + 1) + "]"));

				double s = thetaState.getLogLikelihood();
				if (Double.isNaN(s)) {
					final double theta = thetaState.getValue();
					s = y * Math.log(theta) + (n - y) * Math.log(1 - theta);
					thetaState.setLogLikelihood(s);
				}
				// Group 0 clears the global total here, so the total stays NaN until the last
				// group sums it again.
				if (index == 0) x.setLogLikelihood(Double.NaN);
				// The last group adds its own s to the cached terms of groups 0 to nRatGroups - 2.
				// Any group whose term is still NaN makes the whole sum NaN. With every theta at
				// 0.5, group 0 contributes 20 * log 0.5, about -13.86, to this total.
				if (index == nRatGroups - 1) {
					double l = s;
					for (int i = 0; i < nRatGroups - 1; i++) l += ((UnitIntervalParameterWithLikelihood) x.getSubState("theta[" + (i + 1) + "]")).getLogLikelihood();
					x.setLogLikelihood(l);
				}
				// Returns only this group's term, not the total, scaled by likelihoodTemperature.
				return likelihoodTemperature * s;
			}

			public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
				return logDensity(x, subStateName, 1d, 1d);
			}

			public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
				if (!(x.getSubState("theta[" + (index + 1) + "]") instanceof UnitIntervalParameter)) throw new AlgorithmException("Likelihood not compatible with given state.");
			}

			public DensityCalculator makeCopy() {
				return new LikelihoodDC(index, y, n, nRatGroups);
			}
		}

		DensityCalculator[] myLikelihoodDC = new LikelihoodDC[sampleSize];
		for (int i = 0; i < sampleSize; i++) myLikelihoodDC[i] = new LikelihoodDC(i, y[i], n[i], y.length);

		// Building the actual kernel wrapper

		ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
		for (int i = 0; i < sampleSize; i++) {
			// Declared inside the loop, but it is a single local class; each iteration only
			// creates a new instance of it.
			class BetaProposalWithNudgeAndLikelihood extends UnitIntervalParameter.BetaProposalWithNudge {

				private static final long serialVersionUID = 0;

				public BetaProposalWithNudgeAndLikelihood(double t, double del) {
					super(t, del);
				}	

				/**
				 * whichWay true copies the value and the cached term from the state into the
				 * backup; false copies both back, so a restored value always arrives with its
				 * matching term.
				 */
				public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay) {
					// The cached log-likelihood is backed up and restored along with the value
					UnitIntervalParameterWithLikelihood x = (UnitIntervalParameterWithLikelihood) theState.getSubState(subStateName);
					UnitIntervalParameterWithLikelihood b = (UnitIntervalParameterWithLikelihood) theBackup.getSubState(subStateName);
					if (whichWay) {
						b.setValue(x.getValue());
						b.setLogLikelihood(x.getLogLikelihood());
					} else {
						x.setValue(b.getValue());
						x.setLogLikelihood(b.getLogLikelihood());
					}
				}

				public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
					// The parent draws the new value, and its return value q is passed on
					// unchanged.
					double q = super.sample(theState, subStateName);
					UnitIntervalParameterWithLikelihood curr = (UnitIntervalParameterWithLikelihood) theState.getSubState(subStateName);
					// The proposed value invalidates the cached log-likelihood
					curr.setLogLikelihood(Double.NaN);
					return q;
				}

				public Kernel makeCopy() {
					// tuningParam and nudge are inherited fields, so the copy keeps the settings
					// passed in below (2.5 and 0.005).
					return new BetaProposalWithNudgeAndLikelihood(tuningParam, nudge);
				}

				public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
					// Requires the subclass, because both copyToOrFromBackup and sample cast to
					// it.
					if (!(x.getSubState(subStateName) instanceof UnitIntervalParameterWithLikelihood)) throw new AlgorithmException("Unit interval parameter (with likelihood) proposal not compatible with given state.");
				}
			}
			Kernel thetaKernel = new BetaProposalWithNudgeAndLikelihood(2.5, 0.005);
			// Wrapper i pairs theta[i + 1] with calculator i. The list puts group 0 first and
			// group nRatGroups - 1 last, and logDensity's clear-then-sum steps depend on that
			// order.
			KernelWrapper thetaKernelWrapper = new MetropolisHastingsKernelWrapper(thetaKernel, thetaPriorDC, myLikelihoodDC[i], "theta[" + (i + 1) + "]"); 
			kernelWrapperList.add(thetaKernelWrapper);
		}

		KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal", kernelWrapperList);

		// Running the chain
		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);	
		myChain.run(1000, 500, 2, null);
	}
}
