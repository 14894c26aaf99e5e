package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.KernelWrapper;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.RealParameter;
import MCMC.State;

import java.util.HashSet;

import treebase.AlgorithmException;

public class Example1 {

	public static void main(String[] args) throws AlgorithmException {

		// Defining where the chains start

		GlobalState[] initialState = new GlobalState[2];
		// Two starting states, both with mu at 1, because the chain takes two.
		for (int i = 0; i < 2; i++) {
			HashSet<State> initialMu = new HashSet<State>();
			initialMu.add(new RealParameter(1d, "mu"));
			initialState[i] = new GlobalState(initialMu);
		}

		// Building the prior density calculator

		// We take the predefined Normal prior from the RealParameter class.
		DensityCalculator myPriorDC = new RealParameter.NormalPrior(0d, 4d);

		// Building the likelihood density calculator

		// Here we choose to "hard-wire" the data in the algorithm.
		class LikelihoodDC implements DensityCalculator {

			private static final long serialVersionUID = 1;

			private final double[] DATA = { 2.54727922 , 2.56699353 , -0.05154237 , 2.7850046 , -0.9303851 , 
										   4.56560957,  0.41703805 , -0.7408986 , -1.85634829 , -1.11857931 };
			private final double SD = 2.0;

			public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException {
				// The log-likelihood is cached in the global state; NaN means it has to be recomputed
				double s = x.getLogLikelihood();
				if (Double.isNaN(s)) {
					final double mu = ((RealParameter) x.getSubState("mu")).getValue();
					s = 0d;
					// Variance of each observation, equal to SD squared (2.0 * 2.0).
					final double v = 4d;
					for (int i = 0; i < DATA.length; i++) {
						s += -(DATA[i] - mu) * (DATA[i] - mu)  * 0.5 / v;
					}
					// Normalising term, constant in mu. With 10 points and v = 4 it is -5 *
					// log(8π) ≈ -16.12.
					s += -0.5 * DATA.length * Math.log(2 * Math.PI * v);	
					x.setLogLikelihood(s);
				}
				// The cached value is untempered, so one cached value serves any likelihood
				// temperature.
				return likelihoodTemperature * s;
			}

			public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
				// Temperatures of 1 give the plain log-likelihood.
				return logDensity(x, subStateName, 1d, 1d);
			}

			public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
				if (!(x.getSubState("mu") instanceof RealParameter)){
					throw new AlgorithmException("Likelihood not compatible with given state.");
				}
			}

			public DensityCalculator makeCopy() {
				// The data is fixed in the class, so a fresh instance is an equivalent copy.
				return new LikelihoodDC();
			}	
		}

		DensityCalculator myLikelihoodDC = new LikelihoodDC();

		// Building the actual kernel wrapper

		// We take the NormalProposal class from RealParameter and 
		// explicitly identify what parameter to apply the kernel to.

		Kernel myKernel = new RealParameter.NormalProposal(2.5); 

		// "mu" must match the name given to the parameter in the starting states.
		KernelWrapper myKernelWrapper = new MetropolisHastingsKernelWrapper(myKernel, myPriorDC, myLikelihoodDC, "mu");

		// Running the chain

		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);		
		myChain.run(1000,500,  2, null);
	}
}
