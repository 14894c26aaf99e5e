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
import MCMC.standardmodel.SubstitutionModelParameters;

import java.util.ArrayList;
import java.util.HashSet;

import sequencemodels.Alignment;
import sequencemodels.GammaQuantileCalculator;
import sequencemodels.HKY85Model;
import sequencemodels.StaticLikelihoodCalculator;

import simulation.GammaDistribution;

import treebase.AlgorithmException;
import treebase.RootedTreeWithTopologicalOperations;
import treebase.Tree;

/**
 * Example 6Aii: This example uses the "manual setup"
 * to peform Bayesian analysis on a typical phylogenetic
 * model on a fixed tree, with the likelihood computed
 * by StaticLikelihoodCalculator.
 */
public class Example6Aii{

	/**
	 * The tree and alignment are held by the likelihood, not by the state. Only the HKY85
	 * parameters and the gamma shape are sampled; the tree stays fixed.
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
				
		// Each starting state holds just two substates. There is no tree state and no stored
		// likelihood information.
		for (int i=0;i<2;i++){
			
			//The HKY85Parameters
			State initialSubstParams=new HKY85ParametersExt(
					new double[]{0.25,0.25,0.25,0.25}, 1, "HKY85Params");
			
			//The gamma shape parameter
			State initialRateParams= new PositiveParameter(1,"gammaShape");
			
			//Then create the global state...
			HashSet<State> set=new HashSet<State>();
			set.add(initialSubstParams);
			set.add(initialRateParams);
			initialState[i]=new GlobalState(set);
		}
		
		
		//Specify the prior of the parameters
		//(in this example, the prior consists of three parts)
		int numCats=4;
		DensityCalculator ratePriorDC=new PositiveParameter.GammaPrior(10,0.1);
		DensityCalculator compositionPriorDC=new ProbabilityVector.DirichletPrior(new double[]{0.25,0.25,0.25,0.25},4);
		DensityCalculator ttRatioPriorDC=new PositiveParameter.GammaPrior(1,1);
		
		//Specify likelihood...
		class MyLikelihoodDC implements DensityCalculator{

			//Because the class 'implements' serializable (through the interface
			//DensityCalculator), a serialVersionUID needs to be specified
			private static final long serialVersionUID = 1L;
			
			private final Tree theTree;
			private final Alignment theAlignment;
			/**
			 * relativeRates is a reused buffer that is rewritten on each uncached evaluation.
			 * rateProbabilities is set once in the constructor and never changed.
			 */
			private GammaQuantileCalculator quantileCalc;
			private double[] relativeRates;
			private double[] rateProbabilities;

			/**
			 * numCategories is the number of rate categories and should be at least 1. With four, each category
			 * gets probability 0.25, so the probabilities sum to 1.
			 */
			public MyLikelihoodDC(Alignment a, Tree t, int numCategories){
				theTree=t;
				theAlignment=a;
				quantileCalc=GammaQuantileCalculator.getInstance();
				relativeRates=new double[numCategories];
				rateProbabilities=new double[numCategories];
				//Equal probability for each rate category
				double f=1.0/numCategories;
				for (int i=0;i<numCategories;i++) rateProbabilities[i]=f;
			}
			public void checkCompatibility(GlobalState x, String subStateName)
					throws AlgorithmException {
				// This check is stricter than the casts in logDensity: the substitution state must
				// be an HKY85ParametersExt.
				if (!(x.getSubState("HKY85Params") instanceof HKY85ParametersExt
						&& x.getSubState("gammaShape") instanceof PositiveParameter))
					throw new AlgorithmException("Likelihood not compatible with given state.");
			}

			public double logDensity(GlobalState x, String subStateName,
					double priorTemp, double likelihoodTemp)
					throws AlgorithmException {
				
				double l=x.getLogLikelihood();
				
				// NaN marks an uncached value. The untempered log-likelihood is what gets cached.
				if (Double.isNaN(l)){
					
					//Collect all the parameters in the state
					SubstitutionModelParameters substParams
					=(SubstitutionModelParameters)x.getSubState("HKY85Params");
					PositiveParameter rateParams=
						(PositiveParameter)x.getSubState("gammaShape");
					
					// This fills relativeRates in place from the current shape before every
					// uncached evaluation. Without it, the likelihood would use the rates left by
					// an earlier shape.
					quantileCalc.setRates(relativeRates, rateParams.getValue());
					
					//Calculate the log likelihood score
					l=StaticLikelihoodCalculator.logLikelihood(
							theTree,theAlignment,substParams, relativeRates, rateProbabilities,true);
					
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
				// The copy shares the tree and alignment but gets its own rate buffers. These are
				// sized by relativeRates.length, which equals the original category count.
				return new MyLikelihoodDC(theAlignment,theTree,relativeRates.length);
			}
			
		}
		
		DensityCalculator myLikelihoodDC=new MyLikelihoodDC(myAlignment,myTree,numCats);
		
		//Set up the kernels

		//The substitution parameter kernel
		KernelWrapper substKernWrapper=
			new HKY85ParametersExt.HKY85ParametersExtKernelWrapper(
			compositionPriorDC,
			ttRatioPriorDC,
			myLikelihoodDC,
			1500,
			0.3,
			"HKY85Params");
		//The rate kernel
		
		Kernel rateKernel=new PositiveParameter.LogNormalProposal(0.2);
		KernelWrapper rateKernelWrapper=
			new MetropolisHastingsKernelWrapper(rateKernel,ratePriorDC,myLikelihoodDC, "gammaShape");
	
		//Put the two kernels together into a sweep
		ArrayList<KernelWrapper> kernelWrapperList=new ArrayList<KernelWrapper>();
		// The sweep receives the substitution kernel first, then the shape kernel.
		kernelWrapperList.add(substKernWrapper);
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
