/*
 * Samples the mean mu and variance sigmasq of a normal model for ten hard-wired data points. Both
 * chains start at mu = 1 and sigmasq = 1. A sweep holds one Metropolis-Hastings wrapper per
 * parameter, and each wrapper pairs its own proposal and prior with one shared likelihood
 * calculator. That calculator reads both parameters and caches the summed log-likelihood on the
 * global state.
 */
package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.KernelWrapper;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.PositiveParameter;
import MCMC.RealParameter;
import MCMC.State;
import MCMC.SweepKernelWrapper;

import java.util.ArrayList;
import java.util.HashSet;

import treebase.AlgorithmException;

public class Example2 {

	public static void main(String[] args) throws AlgorithmException {

		// Defining where the chains start

		GlobalState[] initialState = new GlobalState[2];
		for (int i = 0; i < 2; i++) {
			State initialMu = new RealParameter(1d, "mu");
			State initialSigmasq = new PositiveParameter(1d, "sigmasq");
			HashSet<State> initial = new HashSet<State>();
			initial.add(initialMu);
			initial.add(initialSigmasq);
			initialState[i] = new GlobalState(initial);
		}

		// Building the prior density calculators

		DensityCalculator muPriorDC = new RealParameter.NormalPrior(0d, 4d);
		DensityCalculator sigmasqPriorDC = new PositiveParameter.InverseGammaPrior(3d, 2d);

		// Building the likelihood density calculator

		class LikelihoodDC implements DensityCalculator {

			private static final long serialVersionUID = 1;

			// Below we dump the data directly into the algorithm.
			private double[] data = { 	2.54727922 , 2.56699353 , -0.05154237 , 2.7850046 , -0.9303851 , 
						  				4.56560957,  0.41703805 , -0.7408986 , -1.85634829 , -1.11857931 };

			/**
			 * Sums the normal log-density of every data point given mu and sigmasq and stores the
			 * total on the global state. It returns that total scaled by likelihoodTemperature,
			 * whichever sub-state the caller names.
			 */
			public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException {
				double s = x.getLogLikelihood();
				// The sum is rebuilt only while the cached value is NaN, so an already stored
				// total is reused.
				if (Double.isNaN(s)) {
					final double mu = ((RealParameter) x.getSubState("mu")).getValue();
					final double sigmasq = ((PositiveParameter) x.getSubState("sigmasq")).getValue();
					s = 0d;
					for (int i = 0; i < data.length; i++) {
						// Deviation term; for the first point with mu = 1 and sigmasq = 1 it is
						// -(1.54727922)^2 * 0.5, about -1.197.
						s += -(data[i] - mu) * (data[i] - mu) * 0.5 / sigmasq;
					}
					// Normalising term for all ten points: with sigmasq = 1 it adds -5 * log(2
					// pi), about -9.189.
					s += -0.5 * data.length * Math.log(2 * Math.PI * sigmasq);	
					x.setLogLikelihood(s);
				}
				return likelihoodTemperature * s;
			}

			public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
				return logDensity(x, subStateName, 1d, 1d);
			}

			public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
				// Both sub-states must exist with these types, because logDensity casts them.
				if (!(x.getSubState("mu") instanceof RealParameter) || !(x.getSubState("sigmasq") instanceof PositiveParameter)) throw new AlgorithmException("Likelihood not compatible with given state.");
			}

			public DensityCalculator makeCopy() {
				return new LikelihoodDC();
			}	
		}

		DensityCalculator myLikelihoodDC = new LikelihoodDC();

		// Building the actual kernel wrappers

		Kernel muKernel = new RealParameter.NormalProposal(2.5);
		Kernel sigmasqKernel = new PositiveParameter.LogNormalProposal(1d);

		KernelWrapper muKernelWrapper = new MetropolisHastingsKernelWrapper(muKernel, muPriorDC, myLikelihoodDC, "mu");
		// Both wrappers receive the same likelihood object; its cache lives in the GlobalState,
		// not in the calculator.
		KernelWrapper sigmasqKernelWrapper = new MetropolisHastingsKernelWrapper(sigmasqKernel, sigmasqPriorDC, myLikelihoodDC, "sigmasq");

		// Putting together into an overall (sweep) kernel

		ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
		// The list order is the order in which the wrappers are handed to the sweep: mu first,
		// then sigmasq.
		kernelWrapperList.add(muKernelWrapper);
		kernelWrapperList.add(sigmasqKernelWrapper);

		KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal", kernelWrapperList);

		// Running the chain

		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);		
		myChain.run(1000, 500,  2, null);
	}
}
