/*
 * Simulates an HKY85 alignment on a fixed tree with a separate gamma-drawn rate per site, then
 * runs two chains that sample the HKY85 parameters and a single gamma shape parameter while the
 * tree stays fixed. The local likelihood calculator holds the tree and alignment itself. Only when
 * the state's cached log-likelihood is NaN does it turn the current shape into discrete category
 * rates, compute the likelihood and store it back in the state. Each sweep runs the
 * substitution-parameter kernel and then the shape kernel, and both use that one calculator.
 */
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

/*
 * This class runs a nucleotide Model with gamma rates of evolution
 */
public class Example8Aii {
	

    public static void main(String[] args) throws AlgorithmException {

        // Let's simulate Some data to work with first
        String s = "((((((((((A:0.000823,B:0.000000):0.001646,C:0.003299):0.005830,(F:0.008188,G:0.001858):0.023690):0.001494,(E:0.002774,D:0.008300):0.004839):0.024146,H:0.014971):0.033628,I:0.063138):0.023511,(J:0.379444,((L:0.167332,K:0.205401):0.281474,M:0.087712):0.312971):0.061884):0.581414,((((P:0.063491,O:0.042990):0.574644,Q:0.445971):0.368403,R:0.492293):0.701007,N:2.456527):0.329389):0.562472,U:7.765066):2.306053,S:0.137783,T:0.350366);";
        // The same tree object is used to simulate the data and, through the likelihood
        // calculator, to score it; no kernel in the sweep changes it.
        RootedTreeWithTopologicalOperations myTree = new RootedTreeWithTopologicalOperations(s);
        
          
        //Make an HKY85 Model and Alignment
        HKY85Model myModel=new HKY85Model(new double[]{0.2,0.2,0.3,0.3},2.0);
           
            
        int numSites = 1000;
        // Make up some rates
        double[] rates = new double[numSites];
        GammaDistribution rateSampler = new GammaDistribution(.7,1.0/.7);
            
        // One independent draw per site, so sites evolve at different speeds, which the discrete
        // gamma model fitted below has to absorb.
        for (int i = 0; i < numSites; i++) {
        	rates[i]=rateSampler.sample();
        }
            
        Alignment myAlignment = Alignment.simulateAlignment(myTree,rates,myModel);
        myAlignment.condenseAlignment();

  
  // *******b). Starting States ****************
  // Two identical starting states, one for each of the two chains

        GlobalState initialState[] = new GlobalState[2];
        // New substate objects are built for each chain, so the two chains never hold the same
        // parameter instances.
        for (int i = 0; i < 2; i++) {
			State initialSubstParams = new HKY85ParametersExt(new double[]{0.25,0.25,0.25,0.25}, 1.0, "HKY85Params");
			//Gamma Shape 
			State initialRateParams = new PositiveParameter(1.0, "gammaShape");
			HashSet<State> set = new HashSet<State>();
			set.add(initialSubstParams);
			set.add(initialRateParams);    
			// Only two substates are stored; there is no tree substate because the likelihood
			// calculator keeps the tree as a field.
			initialState[i] = new GlobalState(set); 
        } //at this point initialState is an array of two Global States
        
        
        

 
 // *******c) Density Calculators  ****************
       int numCats = 4;
       // ratePriorDC goes to the gammaShape kernel below, while the Dirichlet composition prior
       // and the ratio prior both go to the substitution-parameter kernel.
       DensityCalculator ratePriorDC = new PositiveParameter.GammaPrior(10.0,.1);
       DensityCalculator compositionPriorDC = new ProbabilityVector.DirichletPrior(new double[]{0.25,0.25,0.25,0.25},4.0);
       DensityCalculator ttRatioPriorDC = new PositiveParameter.GammaPrior(1.0,1.0);


       // MAKE A  likelihood density calculator specific to this problem *******
       class MyLikelihoodDC implements DensityCalculator {
    	private static final long serialVersionUID = 1L;
    	private final Tree theTree;
    	private final Alignment theAlignment;
    	private GammaQuantileCalculator quantileCalc;
    	private double relativeRates[];
    	private double rateProbabilities[];
	
    	/**
    	 * Category weights are equal, e.g. numCategories = 4 gives 0.25 each; relativeRates stays
    	 * all zero until the first uncached logDensity call fills it.
    	 */
    	public MyLikelihoodDC(Alignment a, Tree t, int numCategories) { 
    			theTree = t;
    			theAlignment = a;
    			quantileCalc = GammaQuantileCalculator.getInstance();
    			relativeRates = new double[numCategories];
    			rateProbabilities = new double[numCategories];
    			double f = 1.0/numCategories;
    			for(int i=0; i< numCategories;i++) {
    				rateProbabilities[i] = f;
    			}    			
    	}

    	public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException  {
    		// Only the substates named "HKY85Params" and "gammaShape" are checked; subStateName is
    		// ignored.
    		if (x.getSubState("HKY85Params") instanceof HKY85ParametersExt && 
    				 x.getSubState("gammaShape") instanceof PositiveParameter)
    			return;
    		else
    			throw new AlgorithmException("Likelihood not compatible with given state.");
    	}
	
    	public double logDensity(GlobalState x, String subStateName, double priorTemp, double likelihoodTemp) throws AlgorithmException  {
    		double l = x.getLogLikelihood();
    		// NaN marks a state whose likelihood has not been computed since it last changed, so
    		// only then is the full calculation done.
    		if (Double.isNaN(l)) {
    			SubstitutionModelParameters substParams = (SubstitutionModelParameters) 
    					x.getSubState("HKY85Params");
    			PositiveParameter rateParams = (PositiveParameter) 
				x.getSubState("gammaShape");
    			// Overwrites this instance's relativeRates array from the current shape value, so
    			// the rates always match the state being scored.
    			quantileCalc.setRates(relativeRates, rateParams.getValue());
    			l = StaticLikelihoodCalculator.logLikelihood(theTree, 
    					theAlignment, substParams, relativeRates, rateProbabilities, true);
    			// The untempered value is cached, so the same cache serves every likelihood
    			// temperature.
    			x.setLogLikelihood(l);
    		}
    		// Only the likelihood is scaled by likelihoodTemp; priorTemp plays no part here.
    		return l*likelihoodTemp;
    	}
    	public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
    		return logDensity(x,subStateName,1,1);
    	}

    	public DensityCalculator makeCopy() {
    		// The copy gets its own rate arrays sized from this one, so two copies never overwrite
    		// each other's rates, while the tree and alignment are the same objects.
    		return new MyLikelihoodDC(theAlignment, theTree, relativeRates.length);
		}
    
}
       // This single instance is handed to both kernel wrappers, so the cached log-likelihood in
       // the state is read and written through the same code.
       DensityCalculator myLikelihoodDC = new MyLikelihoodDC(myAlignment, myTree, numCats);
       

    
       //Make a kernel to update the substitution model parameters
       KernelWrapper substKernWrapper = new HKY85ParametersExt.
       	   HKY85ParametersExtKernelWrapper(compositionPriorDC,ttRatioPriorDC,myLikelihoodDC,1500.0,0.3,
		   "HKY85Params");

       //Make a kernel for the Gamma shape parameters
   	   Kernel rateKernel = new PositiveParameter.LogNormalProposal(0.2);
	    	  
       // Pairs the log-normal shape proposal with the gamma prior and the likelihood for the
       // substate named "gammaShape".
       KernelWrapper rateKernelWrapper = new MetropolisHastingsKernelWrapper(rateKernel,
   		       ratePriorDC,myLikelihoodDC,"gammaShape");
	   
	   //Now let's set things up so they all happen in the right order
	   ArrayList<KernelWrapper> kernelWrapperList=new ArrayList<KernelWrapper>();
	   // List order is the order the sweep applies the kernels: substitution parameters first,
	   // then the shape.
	   kernelWrapperList.add(substKernWrapper);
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
