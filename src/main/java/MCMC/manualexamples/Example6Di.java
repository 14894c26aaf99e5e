/*
 * Fits a hierarchical binomial model in which each group's success probability theta[j] has a beta
 * prior built from a shared mean and concentration. Each sweep makes one Metropolis-Hastings move
 * on thetaMean, scored by the beta density of every theta. It then makes one Gibbs draw per theta
 * from its beta full conditional, in list order. All kernels read and write named sub-states of
 * the same GlobalState, so the "theta[j+1]" names built here must match the names every kernel
 * looks up.
 */
package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.DensityCalculator;
import MCMC.GibbsKernelWrapper;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.KernelWrapper;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.PositiveParameter;
import MCMC.State;
import MCMC.SweepKernelWrapper;
import MCMC.UnitIntervalParameter;

import java.util.ArrayList;
import java.util.HashSet;

import simulation.BetaDistribution;

import treebase.AlgorithmException;

/**
 * A simple binomial example--we do an overdispersed binomial problem,
 * with a beta as the parent distribution of success rates.  The probabilities,
 * their mean and their concentration are kept as separate sub-states.
 */
public class Example6Di {
	public static void main(String[] args) throws AlgorithmException {
		
		// Enter the data: successes y out of totals n.
		// Since we're effectively repeating, I arrange it so the zero's go first.
		int[] y = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,3,2,2,2,2,2,2,2,
				2,2,1,5,2,5,2,7,7,3,3,2,9,10,4,4,4,4,4,4,4,10,4,4,4,5,11,12,5,
				5,6,5,6,6,6,6,16,15,15,9,4};
		// y and n are paired by index, and sampleSize comes from y alone, so both arrays must keep
		// the same length and order.
		int[] n = {20,20,20,20,20,20,20,19,19,19,19,18,18,17,20,20,20,20,19,19,18,18,27,
				25,24,23,20,20,20,20,20,20,10,49,19,46,17,49,47,20,20,13,48,50,20,20,
				20,20,20,20,20,48,19,19,19,22,46,49,20,20,23,19,22,20,20,20,52,46,47,24,14};
		
		int sampleSize= y.length;
		
		// set up the initial state for this chain
		GlobalState[] initialState = new GlobalState[2];
		// Each chain gets its own set of parameter objects. Both chains start at theta 0.5, mean
		// 0.5 and concentration 1000.
		for (int i=0; i<2; i++) {
			HashSet<State> set = new HashSet<State>();
			
			for (int j=0; j<sampleSize; j++) {
				// Names are one-based, theta[1] to theta[sampleSize], which matches the lookups in
				// the density and in the Gibbs kernels.
				UnitIntervalParameter theta = new UnitIntervalParameter(0.5, "theta["+(j+1)+"]");
				set.add(theta);
			}
			UnitIntervalParameter thetaMean = new UnitIntervalParameter(0.5, "thetaMean");
			set.add(thetaMean);
			// No kernel in the sweep built below targets thetaConcentration. With mean 0.5, this
			// value gives beta prior shapes of 500 and 500.
			PositiveParameter thetaConc = new PositiveParameter(1000, "thetaConcentration");
			set.add(thetaConc);

			initialState[i] = new GlobalState(set);
		}
		
		// uniform prior on the mean, from the UnitIntervalParameter class
		DensityCalculator thetaMeanPrior = new UnitIntervalParameter.UniformPrior();
		
		// the likelihood object
		class ProbabilitiesConditionalDensity implements DensityCalculator {
			private static final long serialVersionUID = 1L;
			private final int numThetas;
			
			public ProbabilitiesConditionalDensity(int n) {
				numThetas = n;
			}
			
			public double logDensity(GlobalState x, String subStateName)
			throws AlgorithmException {
				return logDensity(x, subStateName, 1., 1.);
			}
			
			/**
			 * Returns the summed beta log density of every theta, with shape1 = mean*conc and
			 * shape2 = (1-mean)*conc. For example, mean 0.5 and conc 1000 give Beta(500, 500). The
			 * sum is scaled by priorTemp, and likelihoodTemp and subStateName are not used.
			 */
			public double logDensity(GlobalState x, String subStateName,
					double priorTemp, double likelihoodTemp)
					throws AlgorithmException {
				double mean = ((UnitIntervalParameter) x.getSubState("thetaMean")).getValue();
				double conc = ((PositiveParameter) x.getSubState("thetaConcentration")).getValue();
				double shape1 = mean*conc;
				double shape2 = (1-mean)*conc;
				
				double l = 0.0;
				for (int i=0; i<numThetas; i++) {
					UnitIntervalParameter thetaState = (UnitIntervalParameter) x.getSubState("theta["+(i+1)+"]");
					l += BetaDistribution.logpdf(thetaState.getValue(), shape1, shape2);
				}
				
				return l*priorTemp;
			}

			public DensityCalculator makeCopy() {
				return new ProbabilitiesConditionalDensity(numThetas);
			}

			/**
			 * Checks the type of every sub-state that logDensity casts, so an incompatible state
			 * raises AlgorithmException here.
			 */
			public void checkCompatibility(GlobalState x, String subStateName)
			throws AlgorithmException {
				if (! (x.getSubState("thetaMean") instanceof UnitIntervalParameter)) {
					throw new AlgorithmException("Conditional density not compatible with given state.");
				}
				if (! (x.getSubState("thetaConcentration") instanceof PositiveParameter)) {
					throw new AlgorithmException("Conditional density not compatible with given state.");
				}				
				for (int i=0; i<numThetas; i++) {
					if (! (x.getSubState("theta["+(i+1)+"]") instanceof UnitIntervalParameter)) {
						throw new AlgorithmException("Conditional density not compatible with given state.");
					}
				}
			}
			
		}
		DensityCalculator thetaMeanLikelihood = new ProbabilitiesConditionalDensity(sampleSize);
		
		

		ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();

		// set up the MH version of the move on mean theta
		Kernel thetaMeanKernel = new UnitIntervalParameter.BetaProposalWithNudge(2000.0, 0.005);
		// This wrapper pairs the uniform prior with the beta density of the thetas. It is added
		// first, so each sweep moves the mean before redrawing any theta.
		KernelWrapper thetaMeanKernelWrapper = new MetropolisHastingsKernelWrapper(thetaMeanKernel, thetaMeanPrior, thetaMeanLikelihood, "thetaMean");
		kernelWrapperList.add(thetaMeanKernelWrapper);
		
		// let's make a kernel to update theta
		for (int i=0; i<sampleSize; i++) {
			// Gibbs update of one probability from its beta full conditional
			class ProbabilityFCD extends GibbsKernelWrapper.GibbsKernelShortcut {

				private static final long serialVersionUID = 1L;
				/**
				 * index is zero-based, and the sub-state it updates is theta[index+1].
				 */
				private final int index;
				private final int y;
				private final int n;
				/**
				 * The shapes 1,1 only create the sampler, because each draw passes its own shapes
				 * to sample(a, b).
				 */
				private BetaDistribution betaSampler;
					
				public ProbabilityFCD(int i, int count, int total) {
					index = i;
					y = count;
					n = total;
					betaSampler = new BetaDistribution(1, 1);
				}
				
				public void sample(GlobalState theState, String subStateName,
						double priorTemp, double likelihoodTemp) throws AlgorithmException {
					double mean = ((UnitIntervalParameter) theState.getSubState("thetaMean")).getValue();
					double conc = ((PositiveParameter) theState.getSubState("thetaConcentration")).getValue();
					double priorShape1 = mean*conc;
					double priorShape2 = (1-mean)*conc;
					
					// update theta
					double a = likelihoodTemp*y + priorTemp*(priorShape1-1) + 1.0;
					// With both temperatures at 1, the draw is from Beta(y + mean*conc, n - y +
					// (1-mean)*conc). For example, y = 0, n = 20, mean 0.5 and conc 1000 give a =
					// 500 and b = 520. Temperatures of 0 reduce both shapes to 1.
					double b = likelihoodTemp*(n-y) + priorTemp*(priorShape2-1) + 1.0;
					
					
					double newTheta = betaSampler.sample(a, b);
					
					UnitIntervalParameter thetaState = (UnitIntervalParameter) theState.getSubState("theta["+(index+1)+"]");
					
					// The value is overwritten in place, so the next kernel in the sweep already
					// sees the new theta.
					thetaState.setValue(newTheta);
					
				}
				
				
				public double sample(GlobalState theState, String subStateName)
						throws AlgorithmException {
					sample(theState, subStateName, 1., 1.);
					// The draw uses both temperatures at 1, and the method returns NaN instead of
					// a density.
					return Double.NaN;
				}

				public void resetRandomEngineSeed() {
					betaSampler.resetRandomEngineSeed();
				}

				public Kernel makeCopy() {
					return new ProbabilityFCD(index, y, n);
				}

				public void checkCompatibility(GlobalState x, String subStateName)
						throws AlgorithmException {
					if (! (x.getSubState("theta[" + (index+1) + "]") instanceof UnitIntervalParameter)) {
						throw new AlgorithmException("Gibbs Kernel not compatible with given state.");
					}
				}
			}
			// There is one Gibbs wrapper per theta, each bound to its own y[i], n[i] and sub-state
			// theta[i+1].
			GibbsKernelWrapper.GibbsKernel thetaKernel = new ProbabilityFCD(i, y[i], n[i]);
			KernelWrapper thetaKernelWrapper = new GibbsKernelWrapper(thetaKernel, "theta[" + (i+1) + "]");
			kernelWrapperList.add(thetaKernelWrapper);
		}

		// set up the combined, sweep kernel wrapper, indicating the order for the sweep using kernelWrapperList
		KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal", kernelWrapperList);

		// let's do multiple chains
		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);

		myChain.run(1000, 500, 2, null);
	
	}
}
