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

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import treebase.AlgorithmException;

/**
 * Normal model with unknown mean and variance, sampled with a sweep of
 * Metropolis-Hastings kernels; the chain output is written to files.
 */
public class Example7B {
	public static void main(String[] args) throws AlgorithmException {
		
		// set up the initial state for this chain
		GlobalState[] initialState = new GlobalState[2];
		// Each chain gets its own mu and sigmasq objects, so the two chains never share a
		// parameter.
		for (int i=0; i<2; i++) {
			// the state variables
			State initialMu = new RealParameter(1.0, "mu");
			State initialSigmasq = new PositiveParameter(1.0, "sigmasq");
			
			// Stick them in a HashSet
			HashSet<State> set = new HashSet<State>();
			set.add(initialMu);
			set.add(initialSigmasq);
			
			initialState[i] = new GlobalState(set);
		}
		
		
		// a normal prior on mu from the RealParameter class, an inverse gamma prior on sigmasq
		DensityCalculator muPriorDC = new RealParameter.NormalPrior(0.0, 4.0);
		DensityCalculator sigmasqPriorDC = new PositiveParameter.InverseGammaPrior(3.0, 2.0);
		
		// the likelihood object
		class LikelihoodDC implements DensityCalculator {
			private static final long serialVersionUID = 1L;
			private double[] data = {2.54727922,
					2.56699353,
					-0.05154237,
					2.7850046,
					-0.9303851,
					4.56560957,
					0.41703805,
					-0.7408986,
					-1.85634829,
					-1.11857931};

			public void checkCompatibility(GlobalState x, String subStateName)
			throws AlgorithmException {
				if ((x.getSubState("mu") instanceof RealParameter)	// should change these to symbolic values
					&& (x.getSubState("sigmasq") instanceof PositiveParameter)) {
					return;
				} else {
					throw new AlgorithmException("Likelihood not compatible with given state.");
				}
			}
			public double logDensity(GlobalState x, String subStateName,
					double priorTemperature, double likelihoodTemperature)
					throws AlgorithmException {
				// A NaN here means no log-likelihood is stored for this state. The computed value
				// is saved back, so both kernels reuse it until it is cleared.
				double s = x.getLogLikelihood();
				if (Double.isNaN(s)) {
					double mu = ((RealParameter) x.getSubState("mu")).getValue();
					double sigmasq = ((PositiveParameter) x.getSubState("sigmasq")).getValue();
					s = 0;
					for (int i=0; i<data.length; i++) {
						s += - ((data[i]-mu)*(data[i]-mu)) * 0.5/sigmasq;
					}
					// Normal log-likelihood: -sum (x-mu)^2/(2 sigmasq) - (n/2) log(2 pi sigmasq),
					// with n=10 data values. At mu=0 and sigmasq=1 it is about -33.2. sigmasq must
					// be positive for the log.
					s += -0.5 * data.length * Math.log(2*Math.PI*sigmasq);
					x.setLogLikelihood(s);
				}
				// Only likelihoodTemperature scales the result; priorTemperature is not used.
				return s*likelihoodTemperature;
			}

			public double logDensity(GlobalState x, String subStateName)
			throws AlgorithmException {
				return logDensity(x, subStateName, 1., 1.);
			}

			public DensityCalculator makeCopy() {
				return new LikelihoodDC();
			}
		}
		DensityCalculator myLikelihoodDC = new LikelihoodDC();

		// set up the MH kernels
		Kernel muKernel = new RealParameter.NormalProposal(2.5);
		Kernel sigmasqKernel = new PositiveParameter.LogNormalProposal(1.);
		
		KernelWrapper muKernelWrapper = new MetropolisHastingsKernelWrapper(muKernel, muPriorDC, myLikelihoodDC, "mu");
		KernelWrapper sigmasqKernelWrapper = new MetropolisHastingsKernelWrapper(sigmasqKernel, sigmasqPriorDC, myLikelihoodDC, "sigmasq");

		// collect all the MH kernel wrappers into an ArrayList
		ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
		kernelWrapperList.add(muKernelWrapper);
		// The sweep updates mu first, then sigmasq.
		kernelWrapperList.add(sigmasqKernelWrapper);
		// set up the combined, sweep kernel wrapper
		KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal", kernelWrapperList);
		
		// let's do multiple chains
		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);
		myChain.run(1000, 500, 2, new File("mymcmc1.dat"), new File("mymcmc1.ser"), false, true);
		
		
	}
}
