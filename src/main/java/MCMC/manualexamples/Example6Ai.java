package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.KernelWrapper;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.PositiveParameter;
import MCMC.ProbabilityVector;
import MCMC.State;
import MCMC.SweepKernelWrapper;
import MCMC.standardmodel.DiscreteGammaRateParameters;
import MCMC.standardmodel.HKY85Parameters;
import MCMC.standardmodel.HomoTreeState;
import MCMC.standardmodel.StoredLikelihoodInformation;
import MCMC.standardmodel.SubstitutionModelParameters;

import java.util.ArrayList;
import java.util.HashSet;

import sequencemodels.Alignment;
import sequencemodels.HKY85Model;

import simulation.GammaDistribution;

import treebase.AlgorithmException;
import treebase.RootedTreeWithTopologicalOperations;

/**
 * Example 6Ai: This example uses the "manual setup"
 * to peform Bayesian analysis on a typical phylogenetic model
 * with discrete gamma distributed rates.
 */
public class Example6Ai{

	/**
	 * The data are simulated under frequencies {0.2,0.2,0.3,0.3} with gamma-distributed site
	 * rates. The chain starts from equal frequencies and shape 1, and samples the HKY85 parameters
	 * and the gamma shape on a tree that no kernel here proposes changes to.
	 */
	public static void main(String[] args) throws AlgorithmException{
		
		//Generate or read the tree
		
		String s="((((((((((A:0.000823,B:0.000000):0.001646,C:0.003299):0.005830,(F:0.008188,G:0.001858):0.023690)"+
		":0.001494,(E:0.002774,D:0.008300):0.004839):0.024146,H:0.014971):0.033628,I:0.063138):0.023511,(J:0.37944"+
		"4,((L:0.167332,K:0.205401):0.281474,M:0.087712):0.312971):0.061884):0.581414,((((P:0.063491,O:0.042990):"+
		"0.574644,Q:0.445971):0.368403,R:0.492293):0.701007,N:2.456527):0.329389):0.562472,U:7.765066):2.306053,S"+
		":0.137783,T:0.350366);";		
		RootedTreeWithTopologicalOperations myTree=new RootedTreeWithTopologicalOperations(s);
		
		//Generate sequence evolution model
		
		HKY85Model myModel=new HKY85Model(new double[]{0.2,0.2,0.3,0.3},2);
		
		//Generate the alignment
		
		//First, draw the site rates from a gamma distribution
		int numSites=1000;
		double[] rates=new double[numSites];
		GammaDistribution rateSampler=new GammaDistribution(0.7,1/0.7);
		for (int i=0;i<numSites;i++){
			rates[i]=rateSampler.sample();
		}
		//Simulate alignment with given distribution of rates
		Alignment myAlignment=Alignment.simulateAlignment(myTree, rates, myModel);
		//Condense it for speed
		myAlignment.condenseAlignment();
		
		
		//Initialize global states
		
		GlobalState[] initialState=new GlobalState[2];
				
		// This is the number of discrete gamma rate categories. The initial stored likelihood
		// information is built with this many relative rates.
		int numCats=4;
		
		// Each starting state gets its own parameter objects and its own
		// StoredLikelihoodInformation. Only the tree object and the alignment are passed to both.
		for (int i=0;i<2;i++){
			
			//The HKY85Parameters
			SubstitutionModelParameters initialSubstParams=new HKY85Parameters(
					new double[]{0.25,0.25,0.25,0.25}, 1, "HKY85Params");
			
			//The discrete gamma rate parameters
			DiscreteGammaRateParameters initialRateParams=new DiscreteGammaRateParameters(1,numCats,"gammaShape");
			
			//The tree
			StoredLikelihoodInformation inf=new StoredLikelihoodInformation(
					myAlignment, myTree, initialSubstParams, initialRateParams.getRelativeRates());
			State initialTreeState=new HomoTreeState(myTree,inf,"treeState");
			
			//Then create the global state...
			HashSet<State> set=new HashSet<State>();
			set.add(initialSubstParams);
			set.add(initialRateParams);
			set.add(initialTreeState);
			initialState[i]=new GlobalState(set);
		}
		
		
		//Specify the prior of the parameters
		//(in this example, the prior consists of three parts)
		
		DensityCalculator ratePriorDC=new PositiveParameter.GammaPrior(10,0.1);
		DensityCalculator compositionPriorDC=new ProbabilityVector.DirichletPrior(new double[]{0.25,0.25,0.25,0.25},4);
		DensityCalculator ttRatioPriorDC=new PositiveParameter.GammaPrior(1,1);
		
		//Specify likelihood...
		class MyLikelihoodDC implements DensityCalculator{

			//Because the class 'implements' serializable (through the interface
			//DensityCalculator), a serialVersionUID needs to be specified
			private static final long serialVersionUID = 1L;

			public void checkCompatibility(GlobalState x, String subStateName)
					throws AlgorithmException {
				// The names HKY85Params, gammaShape and treeState must match the ones given to the
				// states and the kernel wrappers.
				if (!(x.getSubState("HKY85Params") instanceof SubstitutionModelParameters
						&& x.getSubState("gammaShape") instanceof DiscreteGammaRateParameters
						&& x.getSubState("treeState") instanceof HomoTreeState))
					throw new AlgorithmException("Likelihood not compatible with given state.");
				// logDensity dereferences this object without a null check, so a null is rejected
				// here instead.
				if (((HomoTreeState)x.getSubState("treeState")).getStoredLikelihoodInformation()==null)
					throw new AlgorithmException("Stored likelihood information can't be null.");
			}

			public double logDensity(GlobalState x, String subStateName,
					double priorTemp, double likelihoodTemp)
					throws AlgorithmException {
				
				double l=x.getLogLikelihood();
				
				// NaN marks an uncached value. The cache holds the untempered log-likelihood, and
				// the temperature is applied only to the returned value.
				if (Double.isNaN(l)){
					
					//Collect all the parameters in the state
					SubstitutionModelParameters substParams
					=(SubstitutionModelParameters)x.getSubState("HKY85Params");
					// Relative rates and category probabilities are read from this parameter on
					// each uncached evaluation, so a new shape reaches the likelihood only through
					// them.
					DiscreteGammaRateParameters rateParams
					=(DiscreteGammaRateParameters)x.getSubState("gammaShape");
					HomoTreeState treeState=
						(HomoTreeState)x.getSubState("treeState");
					
					//Do the calculations based on the data
					l=treeState.getStoredLikelihoodInformation().logLikelihood(
							treeState.getTree().getRoot(),
							substParams, 
							rateParams.getRelativeRates(),
							rateParams.getRateProbabilities());
					
					//Cache the log-likelihood again
					x.setLogLikelihood(l);
				}
				
				//Incorporate the likelihood temperature and return
				return l*likelihoodTemp;
			}
			

			public double logDensity(GlobalState x, String subStateName)
					throws AlgorithmException {
				return logDensity(x, subStateName, 1.0, 1.0);
			}

			//Required by interface:
			public DensityCalculator makeCopy() {
				// There are no fields, so a fresh instance is an equivalent copy.
				return new MyLikelihoodDC();
			}
			
		}
		
		// Both kernel wrappers share this one likelihood instance.
		DensityCalculator myLikelihoodDC=new MyLikelihoodDC();
		
		//Set up the kernels

		//The substitution parameter kernel
		KernelWrapper substKernelWrapper=new 
			HKY85Parameters.HKY85ParametersKernelWrapper(
			compositionPriorDC,
			ttRatioPriorDC,
			myLikelihoodDC,
			1500,
			0.3,
			"HKY85Params",
			"treeState",
			"gammaShape");
		//The rate parameter kernel
		
		Kernel rateKernel=
			new DiscreteGammaRateParameters.DiscreteGammaRateLogNormalProposal(0.2, "treeState", "HKY85Params");
		// This wrapper updates only gammaShape, under the gamma prior ratePriorDC. The proposal is
		// also given the tree and substitution state names.
		KernelWrapper rateKernelWrapper=
			new MetropolisHastingsKernelWrapper(rateKernel,ratePriorDC,myLikelihoodDC, "gammaShape");
	
		//Put the two kernels together into a sweep
		ArrayList<KernelWrapper> kernelWrapperList=new ArrayList<KernelWrapper>();
		// The sweep receives the substitution kernel first, then the rate kernel.
		kernelWrapperList.add(substKernelWrapper);
		kernelWrapperList.add(rateKernelWrapper);
		
		KernelWrapper myKernelWrapper=new SweepKernelWrapper("Overall proposal",kernelWrapperList);
		
		
		//Specify the chain
		Chain myChain=new Chain(initialState[0],initialState[1],myKernelWrapper);
		//Run it
		myChain.run(1000,
				 	500,
				 	2, null);
	}
}
