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

/*
 * This class runs a nucleotide Model with site-specific rates of evolution
 */
public class Example8Ai {
	

    public static void main(String[] args) throws AlgorithmException {

        // Let's simulate Some data to work with first
        String s = "((((((((((A:0.000823,B:0.000000):0.001646,C:0.003299):0.005830,(F:0.008188,G:0.001858):0.023690):0.001494,(E:0.002774,D:0.008300):0.004839):0.024146,H:0.014971):0.033628,I:0.063138):0.023511,(J:0.379444,((L:0.167332,K:0.205401):0.281474,M:0.087712):0.312971):0.061884):0.581414,((((P:0.063491,O:0.042990):0.574644,Q:0.445971):0.368403,R:0.492293):0.701007,N:2.456527):0.329389):0.562472,U:7.765066):2.306053,S:0.137783,T:0.350366);";
        RootedTreeWithTopologicalOperations myTree = new RootedTreeWithTopologicalOperations(s);
        
          
        //Make an HKY85 Model
        HKY85Model myModel=new HKY85Model(new double[]{0.2,0.2,0.3,0.3},2.0);
           
            
        int numSites = 1000;
        // Make up some rates
        double[] rates = new double[numSites];
        // The two arguments multiply to 1 (0.7 × 1/0.7), so the simulated site rates are centred
        // on 1.
        GammaDistribution rateSampler = new GammaDistribution(.7,1.0/.7);
            
        for (int i = 0; i < numSites; i++) {
        	rates[i]=rateSampler.sample();
        }
            
        // The simulated alignment is what the chains later fit, so the rates and model above only
        // shape the data, not the starting states.
        Alignment myAlignment = Alignment.simulateAlignment(myTree,rates,myModel);
        myAlignment.condenseAlignment();

  
  // *******b). Starting States ****************
  // Two identical starting states, one for each of the two chains

        GlobalState initialState[] = new GlobalState[2];
        // The tree state needs the discrete gamma rates to build its stored likelihood information
        int numCats = 4;
        // Fresh parameter objects are made on each pass, so the two chains never share mutable
        // parameter states.
        for (int i = 0; i < 2; i++) {
			SubstitutionModelParameters initialSubstParams = new HKY85Parameters(new double[]{0.25,0.25,0.25,0.25}, 1.0, "HKY85Params");
			// The rate parameters are built before the stored likelihood information because that
			// constructor takes their relative rates.
			DiscreteGammaRateParameters initialRateParams = new DiscreteGammaRateParameters(1.0,numCats,"gammaShape");
			//We set up the state slightly differently
			StoredLikelihoodInformation inf = new StoredLikelihoodInformation(myAlignment,myTree,initialSubstParams,initialRateParams.getRelativeRates());
			// The names "HKY85Params", "gammaShape" and "treeState" must match the names the
			// likelihood and kernels look up below.
			State initialTreeState = new HomoTreeState(myTree,inf,"treeState");
			HashSet<State> set = new HashSet<State>();
			set.add(initialSubstParams);
			set.add(initialRateParams);    
			set.add(initialTreeState);
			initialState[i] = new GlobalState(set); 
        } //at this point initialState is an array of two Global States
        
        
        

 
 // *******c) Density Calculators  ****************
       DensityCalculator ratePriorDC = new PositiveParameter.GammaPrior(10.0,.1);
       DensityCalculator compositionPriorDC = new ProbabilityVector.DirichletPrior(new double[]{0.25,0.25,0.25,0.25},4.0);
       DensityCalculator ttRatioPriorDC = new PositiveParameter.GammaPrior(1.0,1.0);


       // MAKE A  likelihood density calculator specific to this problem *******
       class MyLikelihoodDC implements DensityCalculator {
    	private static final long serialVersionUID = 1L;
	
    	public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException  {
    		// All three named substates must have these exact types, because logDensity casts each
    		// one without checking.
    		if (x.getSubState("HKY85Params") instanceof SubstitutionModelParameters && 
    				 x.getSubState("gammaShape") instanceof DiscreteGammaRateParameters &&
    				 x.getSubState("treeState") instanceof HomoTreeState) {
    			//The tree state must also carry stored likelihood information
    			if(((HomoTreeState)x.getSubState("treeState")).getStoredLikelihoodInformation() == null) {
    				throw new AlgorithmException("Stored likelihood information can't be null.");
    			}
    			return;
    		}
    		else
    			throw new AlgorithmException("Likelihood not compatible with given state.");
    	}
	
    	public double logDensity(GlobalState x, String subStateName, double priorTemp, double likelihoodTemp) throws AlgorithmException  {
    		// NaN marks a likelihood that has not been computed yet; any other value is the cached
    		// result.
    		double l = x.getLogLikelihood();
    		if (Double.isNaN(l)) {
    			SubstitutionModelParameters substParams = (SubstitutionModelParameters) 
    					x.getSubState("HKY85Params");
    			DiscreteGammaRateParameters rateParams = (DiscreteGammaRateParameters) 
				x.getSubState("gammaShape");
    			HomoTreeState treeState = (HomoTreeState) 
    					x.getSubState("treeState");    		    
    			l = treeState.getStoredLikelihoodInformation().logLikelihood(treeState.getTree().getRoot(), 
    					substParams, rateParams.getRelativeRates(), rateParams.getRateProbabilities());
    			// The untempered value is cached, so the same cache serves every likelihood
    			// temperature.
    			x.setLogLikelihood(l);
    		}
    		// Only the likelihood is tempered; priorTemp plays no part here.
    		return l*likelihoodTemp;
    	}
    	public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
    		// Temperatures of 1 and 1 give the plain, untempered log likelihood.
    		return logDensity(x,subStateName,1,1);
    	}

    	/**
    	 * The class has no fields, so a fresh instance is a full copy.
    	 */
    	public DensityCalculator makeCopy() {
			return new MyLikelihoodDC();
		}
    
}
       DensityCalculator myLikelihoodDC = new MyLikelihoodDC();
       

       //Make a kernel to update the substitution model parameters
       KernelWrapper substKernelWrapper = new HKY85Parameters.
       	   HKY85ParametersKernelWrapper(compositionPriorDC,ttRatioPriorDC,myLikelihoodDC,1500.0,0.3,
		   "HKY85Params", "treeState", "gammaShape");
      


       //Make the specialized Gamma Rate Kernel Kernels
   	   Kernel rateKernel = new DiscreteGammaRateParameters.
	    	  DiscreteGammaRateLogNormalProposal(0.2,"treeState","HKY85Params");
       KernelWrapper rateKernelWrapper = new MetropolisHastingsKernelWrapper(rateKernel,
   		       ratePriorDC,myLikelihoodDC,"gammaShape");
	   
	   //Now let's set things up so they all happen in the right order
	   ArrayList<KernelWrapper> kernelWrapperList=new ArrayList<KernelWrapper>();
	   // List order is the order the sweep receives the wrappers in: substitution parameters
	   // first, then the gamma shape.
	   kernelWrapperList.add(substKernelWrapper);
	   kernelWrapperList.add(rateKernelWrapper);
     
     //combine all the kernels into a sweep kernel
	   KernelWrapper myKernelWrapper = new
			   	SweepKernelWrapper("Overall proposal",kernelWrapperList);
       
   
//         *******d) Chains ****************
   

       Chain myChain = new Chain(initialState[0],initialState[1],
    		   myKernelWrapper);

   // ******* Run ********

   myChain.run(1000,500,2,null);
	}
}
