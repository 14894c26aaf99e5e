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

/*
 * Runs MCMCMC with powered chains on a two-component normal mixture model.
 */
public class Example9 {

	public static void main(String[] args) throws AlgorithmException {

// *******a). Setting up Temperatures ****************
   // First let's set up Temperatures for powered chains.  
   // Eight powered chains, with temperatures decreasing geometrically from 1 to .001
   int n = 8;
   double[] tempVec = new double[n];
   double min = .001;
   // c is the ratio between neighbouring temperatures: with n = 8 and min = .001, c = .001^(1/7) ≈
   // 0.3728.
   double c = Math.pow(min,1/(double)(n-1));
   tempVec[0] = 1.0;
   for(int i=1;i<n; i++) {
	   // This gives about 1, 0.373, 0.139, 0.0518, 0.0193, 0.0072, 0.0027 and 0.001; the last
	   // entry equals min.
	   tempVec[i] = tempVec[i-1]*c;
   }

// *******b). Starting States ****************
   //Now for each temperature we have two different chains, 
   //say for comparison purposes.
   // Each powered chain starts with mu1 = mu2 = 0 and phi = .5
   	GlobalState myStates[][] = new GlobalState[2][n]; 
   	
   	//Set up the Chains as described
   	for(int j = 0; j<2; j++) {
   		// Each row holds n = 8 states, one for each entry of tempVec, and every state gets its own
   		// parameter objects.
   		for(int i=0;i<n;i++) {
   			State mu1 = new RealParameter(0.0,"mu1");
   			State mu2 = new RealParameter(0.0,"mu2");
   			State phi = new UnitIntervalParameter(.5, "phi");
   			HashSet<State> myList = new HashSet<State>();
   			myList.add(mu1);
   			myList.add(mu2);
   			myList.add(phi);
   			GlobalState myState=new GlobalState(myList);
   			myStates[j][i] = myState;
   		}
   	}

// *******c) Density Calculators  ****************
    
   //the prior distribution on phi will be set to Uniform(0,1)
   //and the prior on each normal mean is set to Normal(0,10)
   
		DensityCalculator mu1PriorDC = new RealParameter.NormalPrior(0.0,10);
		DensityCalculator mu2PriorDC = new RealParameter.NormalPrior(0.0,10);
   
		DensityCalculator phiPriorDC = new UnitIntervalParameter.UniformPrior();
   
		class LikelihoodDC implements DensityCalculator {
		private static final long serialVersionUID = 1L;
		
		//input data
		double[] data = {-5.7, -3.79, -3.71, -6.73, -5.9, -5.87, -5.8, -5.77, -5.08, -5.16, -5.19, -4.1, -3.72, -6.71, -4.17, -4.58, -4.8, -5.23, -5.26, -5.55, 5.64, 6.28, 6.16, 6.36, 5.46, 6.26, 4.41, 4.3, 5.48, 6.58, 4.22, 4.1, 5.2, 4.86, 5.67, 6.84, 3.97, 4.09, 5.55, 3.91, 4.83, 5.62, 3.93, 3.08, 4.95, 6.61, 6.33, 5.09, 4.36, 4.3, 5.59, 2.86, 5.4, 3.54, 6.22, 5.8, 4.5, 7.12, 4.81, 3.78, 6.08, 5.31, 5.35, 5.21, 4.69, 5.77, 3.2, 6.48, 5.14, 4.74, 5.09, 7.33, 5.41, 6.27, 6.02, 4.67, 5.46, 4.49, 3.18, 6.34, 4.59, 6.16, 6.16, 4.62, 4.27, 3.98, 6.96, 4.5, 6.21, 5.53, 5.6, 5.29, 3.22, 3.83, 5.69, 5.85, 5.91, 4.83, 5.83, 3.82};
		//sample size
		int n=data.length;

		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException  {
    		if (x.getSubState("mu1") instanceof RealParameter && 
       			(x.getSubState("mu2") instanceof RealParameter || 
       			!(x.getSubState("phi") instanceof UnitIntervalParameter)))
    			return;
    		else
    			throw new AlgorithmException("Likelihood not compatible with given state.");
		}

		public double logDensity(GlobalState x, String subStateName, double priorTemp, double likelihoodTemp) throws AlgorithmException  {
    		double s = x.getLogLikelihood();
    		// NaN marks a likelihood that has not been computed yet; the result is then cached on
    		// the state.
    		if (Double.isNaN(s)) {
    			double mu1 = ((RealParameter) x.getSubState("mu1")).getValue();
    			double mu2 = ((RealParameter) x.getSubState("mu2")).getValue();
    			double phi = ((UnitIntervalParameter) x.getSubState("phi")).getValue();
    		
    			s = 0;
    			// Swapping mu1 with mu2 and phi with 1-phi leaves this sum unchanged, so the
    			// posterior has two mirrored modes.
    			for(int i=0;i<n;i++) {
    				// Each point comes from a mixture of two normals with variance fixed at 1. If
    				// both densities underflow to 0, the log is -Infinity.
    				s = s+ Math.log(phi*NormalDistribution.pdf(data[i],mu1,1.0)
    						+(1-phi)* NormalDistribution.pdf(data[i],mu2,1.0));
    			}    		    
    			x.setLogLikelihood(s);
    		}
    		// Only the likelihood is scaled by temperature; the cache holds the untempered sum.
    		return s*likelihoodTemp;
		}
		public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
    		return logDensity(x,subStateName,1,1);
		}

		public DensityCalculator makeCopy() {
			return new LikelihoodDC();
		}
		}
       DensityCalculator myLikelihoodDC = new LikelihoodDC();
       
//         *******d) Set up  Kernel Wrappers ****************
   	   // Make a kernel for each parameter.  For mu1 and mu2 
	   // (RealParameters) we will use a Normal Proposal.
	   // The Kernel Wrappers require a StationarityProbability Calculator
	   // (the prior distribution for each parameter)
	   // and a LikelihoodCalc
	   
       Kernel mu1Kernel = new RealParameter.NormalProposal(1);
       Kernel mu2Kernel = new RealParameter.NormalProposal(1);
       Kernel phiKernel = new UnitIntervalParameter.BetaProposalWithNudge(3,.005);
       
       KernelWrapper mu1KernelWrapper = new MetropolisHastingsKernelWrapper(mu1Kernel,
		       mu1PriorDC,myLikelihoodDC,"mu1");
       KernelWrapper mu2KernelWrapper = new MetropolisHastingsKernelWrapper(mu2Kernel,
		       mu2PriorDC,myLikelihoodDC,"mu2");
       KernelWrapper phiKernelWrapper = new MetropolisHastingsKernelWrapper(phiKernel,
		       phiPriorDC,myLikelihoodDC,"phi");
       
       ArrayList<KernelWrapper> kernelWrapperList=new ArrayList<KernelWrapper>();
       kernelWrapperList.add(mu1KernelWrapper);
       kernelWrapperList.add(mu2KernelWrapper);
       kernelWrapperList.add(phiKernelWrapper);
       
//       Now combine all the Kernels into a SweepKernel
       KernelWrapper myKernelWrapper = new
       	SweepKernelWrapper("Overall proposal",kernelWrapperList);

       /**
        * Calculates the log density ratio of two global states
        * from the given density calculators
        */
       class MyGlobalDensityRatioCalculator implements PoweredChain.GlobalDensityRatioCalculator {
		private static final long serialVersionUID = 1L;
		
		private DensityCalculator mu1DC;
    	   private DensityCalculator mu2DC;
    	   private DensityCalculator phiDC;
    	   private DensityCalculator likeDC;

		public MyGlobalDensityRatioCalculator(DensityCalculator mu1DC,DensityCalculator mu2DC,
				   DensityCalculator phiDC,DensityCalculator likeDC)  { 
			   this.mu1DC = mu1DC;
			   this.mu2DC = mu2DC;
			   this.phiDC = phiDC;
			   this.likeDC = likeDC;
		   }
		   
    	   public double globalLogDensityRatio(GlobalState x, GlobalState y) throws AlgorithmException {
		// Sum of the untempered log prior and log likelihood differences between x and y. The
		// likelihood ignores the substate name, so null is passed.
		return  ( mu1DC.logDensity(x,"mu1") - mu1DC.logDensity(y,"mu1") +
			mu2DC.logDensity(x,"mu2") - mu2DC.logDensity(y,"mu2") +
			phiDC.logDensity(x,"phi") - phiDC.logDensity(y,"phi") +
				(likeDC.logDensity(x,null)- likeDC.logDensity(y,null)));
    	   }

    	   public PoweredChain.GlobalDensityRatioCalculator makeCopy() {
				// Each calculator is copied, so a copy of the ratio calculator shares no
				// calculator objects with the original.
				return new MyGlobalDensityRatioCalculator(mu1DC.makeCopy(),mu2DC.makeCopy(),
																								phiDC.makeCopy(),likeDC.makeCopy());
			}	   
       }
       PoweredChain.GlobalDensityRatioCalculator myDRC = new MyGlobalDensityRatioCalculator(mu1PriorDC,mu2PriorDC, phiPriorDC,myLikelihoodDC);
//         *******e) Make the Chains ****************

       MCMCMC myChain = new MCMCMC(myStates[0],myStates[1],
    		   myKernelWrapper,myDRC, tempVec,true);

//         ******* Run and save information in mixTest.dat****************
//		Acceptance rates are written to mixTestAccRates.dat
           
      myChain.run(1000000,10000,10,10,"mixTest.dat",null,
        		   new File("mixTestAccRates.dat"));
     }
}
