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
 * Create a Markov chain with the classes <code>MCMC.DensityCalculator</code>, <code>MCMC.RealParameter</code>,
 * <code>MCMC.PositiveParameter</code>, <code>MCMC.KernelWrapper</code>, and <code>MCMC.Chain</code>.
 * <p>
 * The parameters are <i>mu</i> and <i>sigmasq</i>, the mean and variance of a normal likelihood for ten coded data values.
 * <i>mu</i> has a Normal prior and <i>sigmasq</i> an inverse gamma prior; both are sampled in a sweep of
 * Metropolis-Hastings proposals.
 * </p><p>
 * The chain trace is written to "mymcmc1.dat" and the chain is serialized to "mymcmc1.ser".
 * </p>
 * @see Example5A
 * @see Example5C
 */
public class Example5B {
	public static void main(String[] args) throws AlgorithmException {
		// usually two different chains are run in order to check convergence
		// Thus, we must create two different initial states
		GlobalState[] initialState = new GlobalState[2];
		// Both chains start from mu 1.0 and sigmasq 1.0.
		for(int i=0; i<2; i++) {
			State initialMu = new RealParameter(1.0, "mu");
			State initialSigmasq = new PositiveParameter(1.0, "sigmasq");
			HashSet<State> set = new HashSet<State>();
			set.add(initialMu);
			set.add(initialSigmasq);
			initialState[i] = new GlobalState(set);
		}

		DensityCalculator muPriorDC = new RealParameter.NormalPrior(0.0, 4.0);
		DensityCalculator sigmasqPriorDC = new PositiveParameter.InverseGammaPrior(3.0, 2.0);

		/********************************************************/
		// local class implementing DensityCalculator for the likelihood
		class LikelihoodDC implements DensityCalculator {
			private static final long serialVersionUID = 1L;

			private double[] data = {2.54727922, 2.56699353, -0.05154237,
					2.78500460, -0.93038510, 4.56560957, 0.41703805, -0.74089860,
					-1.85634829, -1.11857931};

			public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
				if(x.getSubState("mu") instanceof RealParameter && x.getSubState("sigmasq") instanceof PositiveParameter) {
					return;
				}
				throw new AlgorithmException("Likelihood not compatible with given state.");
			}

			public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException {
				// Reuses the log-likelihood cached on the state. NaN means none is stored, so it
				// is computed and saved. The cache holds the untempered value, so it stays valid
				// under any temperature.
				double s = x.getLogLikelihood();
				if(Double.isNaN(s)) {
					double mu = ((RealParameter) x.getSubState("mu")).getValue();
					double sigmasq = ((PositiveParameter) x.getSubState("sigmasq")).getValue();
					s = 0.0;
					for(int i=0; i < data.length; i++) {
						// Adds -(x-mu)^2/(2 sigmasq) for each of the ten data values.
						s += -(data[i] - mu)*(data[i] - mu)*0.5/sigmasq;
					}
					// Normalising term -n/2 log(2 pi sigmasq). With n=10 and sigmasq 1 it is about
					// -9.19.
					s += -0.5*data.length*Math.log(2*Math.PI*sigmasq);
					x.setLogLikelihood(s);
				}
				return s*likelihoodTemperature;	// raising a likelihood to a temperature is equivalent to just multiplying its log
			}

			public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
				return this.logDensity(x, subStateName, 1.0, 1.0);
			}

			public DensityCalculator makeCopy() {
				// data is a field initialiser, so the copy holds the same ten values.
				return new LikelihoodDC();
			}
		}
		/********************************************************/
		DensityCalculator myLikelihoodDC = new LikelihoodDC();

		Kernel muKernel = new RealParameter.NormalProposal(2.5);
		Kernel sigmasqKernel = new PositiveParameter.LogNormalProposal(1.0);
		KernelWrapper muKernelWrapper = new MetropolisHastingsKernelWrapper(muKernel, muPriorDC, myLikelihoodDC, "mu");
		// Both wrappers share this likelihood, and its cached value lives on the GlobalState
		// rather than in the object.
		KernelWrapper sigmasqKernelWrapper = new MetropolisHastingsKernelWrapper(sigmasqKernel, sigmasqPriorDC, myLikelihoodDC, "sigmasq");

		// sample mu and sigmasq in turn
		ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
		// mu is listed first, so it is updated before sigmasq in each sweep.
		kernelWrapperList.add(muKernelWrapper);
		kernelWrapperList.add(sigmasqKernelWrapper);
		KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal", kernelWrapperList);

		// begin the Markov chain
		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);
		// The trace goes to mymcmc1.dat and the chain to mymcmc1.ser, which Example5C reloads.
		myChain.run(1000, 500, 2, new File("mymcmc1.dat"), new File("mymcmc1.ser"), false, true);
		return;
	}
}
