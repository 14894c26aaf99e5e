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

/**
 * Example 6A: This example uses the "manual setup"
 * to peform Bayesian analysis on a simple model.
 */
public class Example6A{

	public static void main(String[] args) throws AlgorithmException{
		
		//The number of theta parameters
		int sampleSize=71;
		
		//Generate initial state
		//First create two states...
		GlobalState[] initialState=new GlobalState[2];
		for (int i=0;i<2;i++){
			//Create the theta parameters...
			HashSet<State> set=new HashSet<State>();
			for (int j=0;j<sampleSize;j++){
				// Names run from theta[1] to theta[71], starting at 1. The likelihood and each
				// kernel look parameters up by exactly this string.
				UnitIntervalParameter theta=new UnitIntervalParameter(0.5,"theta["+(j+1)+"]");
				set.add(theta);					
			}
			//Create the "global state" from the above parameters, and add it to array
			initialState[i]=new GlobalState(set);
			
		}
		
		//Specify the prior to the theta parameters...
		
		DensityCalculator thetaPriorDC=new UnitIntervalParameter.BetaPrior(1,1);
		
		//Specify likelihood...
		class LikelihoodDC implements DensityCalculator{

			//Because the class 'implements' serializable (through the interface
			//DensityCalculator), a serialVersionUID needs to be specified
			private static final long serialVersionUID = 1L;
			
			//The observed counts y out of n trials for each theta
			private final int[] y={0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,
				3,2,2,2,2,2,2,2,2,2,1,5,2,5,2,7,7,3,3,2,9,10,
				4,4,4,4,4,4,4,10,4,4,4,5,11,12,5,5,6,5,6,
				6,6,6,16,15,15,9,4};
			
			/**
			 * y and n must each hold exactly sampleSize (71) entries, with 0 <= y[i] <= n[i]. The
			 * likelihood loops over y.length and reads n at the same index.
			 */
			private final int[] n={20,20,20,20,20,20,20,19,19,19,19,18,18,17,20,
				20,20,20,19,19,18,18,27,25,24,23,20,20,20,20,
				20,20,10,49,19,46,17,49,47,20,20,13,48,50,20,
				20,20,20,20,20,20,48,19,19,19,22,46,49,20,20,
				23,19,22,20,20,20,52,46,47,24,14};
			
			
			
			public double logDensity(GlobalState x, String subStateName,
					double priorTemperature, double likelihoodTemperature)
					throws AlgorithmException {
				
				double s=x.getLogLikelihood();
				
				// NaN marks an uncached value. The untempered sum is cached, so it stays valid
				// whatever temperature is passed.
				if (Double.isNaN(s)){
					
					//Collect all thetas from the state
					double[] theta=new double[y.length];
					for (int i=0;i<y.length;i++){
						theta[i]=((UnitIntervalParameter)x.getSubState("theta["+(i+1)+"]")).getValue();
					}
					//Do the calculations based on the data
					s=0;
					for (int i=0;i<y.length;i++){
						// This is the binomial log-likelihood without the log binomial
						// coefficient, which is a constant that cancels in Metropolis-Hastings
						// ratios. For example, y=0, n=20, theta=0.5 adds 20*ln(0.5), about -13.86.
						s+=y[i]*Math.log(theta[i])+(n[i]-y[i])*Math.log(1-theta[i]);
					}
					//Cache the log-likelihood again
					x.setLogLikelihood(s);
				}
				
				//Incorporate the likelihood temperature and return
				return s*likelihoodTemperature;
			}
			

			public double logDensity(GlobalState x, String subStateName)
					throws AlgorithmException {
				return logDensity(x, subStateName, 1.0, 1.0);
			}

			
			public void checkCompatibility(GlobalState x, String subStateName)
					throws AlgorithmException {
				//Check that the states in question (theta[1] to theta[sampleSize])
				//are all UnitIntervalParameter objects. We don't  need to check that
				//they are neatly numbered 1,...,sampleSize because otherwise 
				//likelihood calculation would fail anyway
				for (int i=0;i<y.length;i++){
					if (!(x.getSubState("theta["+(i+1)+"]") instanceof UnitIntervalParameter))
						throw new AlgorithmException("Likelihood not compatible with given state.");
				}
			}
			
			//Required by interface:
			public DensityCalculator makeCopy() {
				// The only fields are constant data arrays, so a fresh instance is an equivalent
				// copy.
				return new LikelihoodDC();
			}
			
		}
		
		// All 71 kernel wrappers share this one likelihood instance.
		DensityCalculator myLikelihoodDC=new LikelihoodDC();
				
		
		//Set up the kernel
		
		//Initialize collection of KernelWrappers
		ArrayList<KernelWrapper> kernelWrapperList=new ArrayList<KernelWrapper>();
		
		// There is one Metropolis-Hastings wrapper per theta, and each updates only its own named
		// parameter.
		for (int i=0;i<sampleSize;i++){
			//A Metropolis-Hastings kernel for each theta
			Kernel thetaKernel=new UnitIntervalParameter.BetaProposalWithNudge(2.5,0.005);
			KernelWrapper thetaKernelWrapper=new MetropolisHastingsKernelWrapper(thetaKernel,
																		thetaPriorDC,
																		myLikelihoodDC,
																		"theta["+(i+1)+"]");
			//Add to the collection 
			kernelWrapperList.add(thetaKernelWrapper);
		}
		
		
		KernelWrapper myKernelWrapper=new SweepKernelWrapper("Overall proposal",kernelWrapperList);
		
		
		//Specify the chain
		Chain myChain=new Chain(initialState[0],initialState[1],myKernelWrapper);
		//Run it
		myChain.run(1000,
				 	500,
				 	2, null);

	}

}
