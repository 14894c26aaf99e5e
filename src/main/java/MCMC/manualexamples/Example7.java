/*
 * Runs Metropolis-coupled MCMC on a two-component normal mixture with unit variances, unknown
 * means mu1 and mu2, and weight phi on the first component. Each of two runs has eight copies of
 * the model, at temperatures that fall geometrically from 1 to 0.001, all from identical starting
 * states. Every copy is advanced by a sweep of three Metropolis-Hastings kernels that share one
 * likelihood object. A global density ratio calculator gives MCMCMC the log posterior difference
 * between two states.
 */
package MCMC.manualexamples;

import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.KernelWrapper;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.RealParameter;
import MCMC.State;
import MCMC.SweepKernelWrapper;
import MCMC.UnitIntervalParameter;
import MCMC.parallelMCMC.MCMCMC;
import MCMC.parallelMCMC.PoweredChain;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import simulation.NormalDistribution;

import treebase.AlgorithmException;

public class Example7 {
	public static void main(String[] args) throws AlgorithmException {
		// Temperatures decrease geometrically, c^(chainNumber-1), going
		// from 1 down to a minimum of [min].
		
		// first, set up a temperature vector
		int n = 8;
		double[] tempVec = new double[n];
		double min = 0.001;
		// c is chosen so that c^(n-1) equals min. Here c = 0.001^(1/7), about 0.373, which gives
		// temperatures 1, 0.373, 0.139 and so on, down to 0.001 for the eighth chain.
		double c = Math.pow(min, 1./(n-1));
		tempVec[0] = 1.0;
		for (int i=1; i<n;i++) {
			tempVec[i] = tempVec[i-1] * c;
		}

		// set up the initial state for each chain (all the same)
		GlobalState[][] myStates = new GlobalState[2][n];
		// myStates[j][i] is the start for run j at temperature i. Every entry is a separate object
		// at mu1 = mu2 = 0 and phi = 0.5.
		for (int j=0; j<2; j++) {
			for (int i=0; i<n; i++) {
				// the state variables
				State mu1 = new MCMC.RealParameter(0, "mu1");
				State mu2 = new MCMC.RealParameter(0, "mu2");
				State phi = new MCMC.UnitIntervalParameter(0.5,"phi");
				
				// Stick them in a HashSet
				HashSet<State> myList = new HashSet<State>();
				
				myList.add(mu1);
				myList.add(mu2);
				myList.add(phi);
		
				GlobalState myState = new GlobalState(myList);
				
				myStates[j][i] = myState;
			}
		}
		
		
		// the priors on mu1, mu2, phi
		DensityCalculator mu1PriorDC = new RealParameter.NormalPrior(0.0, 10.0);
		DensityCalculator mu2PriorDC = new RealParameter.NormalPrior(0.0, 10.0);
		DensityCalculator phiPriorDC = new UnitIntervalParameter.UniformPrior();
		
		// the likelihood object
		class LikelihoodDC implements DensityCalculator {
			private static final long serialVersionUID = 1L;
			/**
			 * The values fall into two groups: negatives between about -3.7 and -6.7, and
			 * positives between about 2.9 and 7.3.
			 */
			double[] data = {-5.70,-3.79,-3.71,-6.73,-5.90,-5.87,-5.80,-5.77,-5.08,-5.16,-5.19,-4.10,-3.72,-6.71,
					-4.17,-4.58,-4.80,-5.23,-5.26,-5.55,5.64,6.28,6.16,6.36,5.46,6.26,4.41,4.30,5.48,6.58,4.22,4.10,5.20,4.86,
					5.67,6.84,3.97,4.09,5.55,3.91,4.83,5.62,3.93,3.08,4.95,6.61,6.33,5.09,4.36,4.30,5.59,2.86,5.40,3.54,6.22,
					5.80,4.50,7.12,4.81,3.78,6.08,5.31,5.35,5.21,4.69,5.77,3.20,6.48,5.14,4.74,5.09,7.33,5.41,6.27,6.02,4.67,
					5.46,4.49,3.18,6.34,4.59,6.16,6.16,4.62,4.27,3.98,6.96,4.50,6.21,5.53,5.60,5.29,3.22,3.83,5.69,5.85,5.91,
					4.83,5.83,3.82
				};
			int n = data.length;
			public void checkCompatibility(GlobalState x, String subStateName)
			throws AlgorithmException {
				if ((x.getSubState("mu1") instanceof RealParameter)	// should change these to symbolic values
					&& ((x.getSubState("mu2") instanceof RealParameter)
					|| (! (x.getSubState("phi") instanceof UnitIntervalParameter)))) {
					return;
				} else {
					throw new AlgorithmException("Likelihood not compatible with given state.");
				}
			}
			public double logDensity(GlobalState x, String subStateName,
					double priorTemp, double likelihoodTemp)
					throws AlgorithmException {
				// The log likelihood is cached on the state, and a NaN value causes it to be
				// recomputed and stored. The stored value is untempered, the return is scaled by
				// likelihoodTemp only, and priorTemp is not used.
				double s = x.getLogLikelihood();
				if (Double.isNaN(s)) {
					double mu1 = ((MCMC.RealParameter) x.getSubState("mu1")).getValue();
					double mu2 = ((MCMC.RealParameter) x.getSubState("mu2")).getValue();
					double phi = ((MCMC.UnitIntervalParameter) x.getSubState("phi")).getValue();

					// residual standard deviation is fixed at 1
					s = 0;
					for (int i=0; i<n; i++) {
						// Each point contributes log(phi*N(x; mu1, 1) + (1-phi)*N(x; mu2, 1)). At
						// the start mu1 = mu2 = 0, so phi cancels and each term is the log of the
						// standard normal density at x.
						s += Math.log(phi*NormalDistribution.pdf(data[i], mu1, 1.0)
									+ (1-phi)*NormalDistribution.pdf(data[i], mu2, 1.0));
					}
					x.setLogLikelihood(s);
				}
				return s*likelihoodTemp;
			}

			public double logDensity(GlobalState x, String subStateName)
			throws AlgorithmException {
				return logDensity(x, subStateName, 1., 1.);
			}

			public DensityCalculator makeCopy() {
				// The copy needs only the built-in data, because the cached value lives in the
				// GlobalState, not in this object.
				return new LikelihoodDC();
			}
		}
		DensityCalculator myLikelihoodDC = new LikelihoodDC();

		// set up the MH kernels
		Kernel mu1Kernel = new RealParameter.NormalProposal(1.0);
		Kernel mu2Kernel = new RealParameter.NormalProposal(1.0);
		Kernel phiKernel = new UnitIntervalParameter.BetaProposalWithNudge(3.0,0.005);
		
		// All three wrappers share one likelihood object and differ only in their prior and the
		// sub-state they move. The sweep runs them in the order mu1, mu2, phi.
		KernelWrapper mu1KernelWrapper = new MetropolisHastingsKernelWrapper(mu1Kernel, mu1PriorDC, myLikelihoodDC, "mu1");
		KernelWrapper mu2KernelWrapper = new MetropolisHastingsKernelWrapper(mu2Kernel, mu2PriorDC, myLikelihoodDC, "mu2");
		KernelWrapper phiKernelWrapper = new MetropolisHastingsKernelWrapper(phiKernel, phiPriorDC, myLikelihoodDC, "phi");


		// collect the above kernelWrappers into an ArrayList
		ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
		kernelWrapperList.add(mu1KernelWrapper);
		kernelWrapperList.add(mu2KernelWrapper);
		kernelWrapperList.add(phiKernelWrapper);
		// set up the combined, sweep kernel wrapper
		KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal", kernelWrapperList);

		// set up the Global Density Ratio calculator
		class MyGlobalDensityRatioCalculator implements PoweredChain.GlobalDensityRatioCalculator {
			
			private static final long serialVersionUID = 1L;
			private DensityCalculator mu1DC;
			private DensityCalculator mu2DC;
			private DensityCalculator phiDC;
			private DensityCalculator likeDC;
			
			public MyGlobalDensityRatioCalculator(DensityCalculator mu1DC, DensityCalculator mu2DC, DensityCalculator phiDC, DensityCalculator likeDC) {
				this.mu1DC = mu1DC;
				this.mu2DC = mu2DC;
				this.phiDC = phiDC;
				this.likeDC = likeDC;
			}
			
			public double globalLogDensityRatio(GlobalState x, GlobalState y) throws AlgorithmException {
				// Each term is a density at x minus the same density at y, summed over the three
				// priors and the likelihood. The likelihood's two-argument overload uses
				// temperatures of 1, so its part is untempered, and it ignores the null sub-state
				// name.
				return mu1DC.logDensity(x,"mu1") - mu1DC.logDensity(y,"mu1")
					+ mu2DC.logDensity(x,"mu2") - mu2DC.logDensity(y,"mu2")
					+ phiDC.logDensity(x,"phi") - phiDC.logDensity(y,"phi")
					+ likeDC.logDensity(x,null) - likeDC.logDensity(y,null);
			}

			public PoweredChain.GlobalDensityRatioCalculator makeCopy() {
				// Builds the copy from copies of all four calculators instead of reusing the ones
				// held here.
				return new MyGlobalDensityRatioCalculator(mu1DC.makeCopy(), mu2DC.makeCopy(), phiDC.makeCopy(), likeDC.makeCopy());
			}
			
		}
		PoweredChain.GlobalDensityRatioCalculator myDRC = new MyGlobalDensityRatioCalculator(mu1PriorDC, mu2PriorDC, phiPriorDC, myLikelihoodDC);
		
		// Run our MCMCMC
		MCMCMC myChain = new MCMCMC(myStates[0], myStates[1], myKernelWrapper, myDRC, tempVec, true);
		
		// The output file names are relative paths, so the files land in the working directory.
		myChain.run(1000000, 10000, 10, 10, "mixTest.dat", null, new File("mixTestAccRates.dat"));
	}
}
