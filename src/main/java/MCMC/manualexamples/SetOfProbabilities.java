/*
 * Holds a fixed-length vector of probabilities, theta, as one State and provides a Gibbs kernel
 * that redraws every entry from its Beta full conditional, given binomial counts and totals and a
 * common Beta prior. The state writes itself as space-separated fixed-point numbers and reads the
 * same format back, so getValueString and setValueFromString must stay in step with
 * getLengthStringRepr. The kernel finds its state in the GlobalState by the sub-state name it is
 * given and writes each new draw through setThetaValue.
 */
package MCMC.manualexamples;

import MCMC.GibbsKernelWrapper;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.OutputStringProcessing;
import MCMC.State;

import java.util.Locale;

import simulation.BetaDistribution;

import treebase.AlgorithmException;

/*
 * Example 1:
 * Here we extend the State class, in order to include an
 * array of probabilities.
 * We use a vector of independent Beta priors with
 * common, constant shape parameters.
 * We define a kernel called SetOfProbabilitiesFCD which
 * implements a Gibbs update (sampler from fully conditional
 * distributions) for the theta parameters, given binomial
 * counts and totals.
 */

public class SetOfProbabilities extends State{
	private static final long serialVersionUID = 1L;
	/**
	 * Length is fixed by the constructor; values read from strings are checked to lie in [0,1].
	 */
	protected double[] theta;
	public SetOfProbabilities(int numThetas, String name){
		super(name);
		theta=new double[numThetas];
		for(int i=0; i<numThetas; i++)
			theta[i]=0.5;		
	}
	public SetOfProbabilities(double[] t,String name){
		super(name);
		theta=new double[t.length];
		// Copying means later changes to the caller's array do not reach this state.
		System.arraycopy(t,0,theta,0,theta.length);
	}
	public void setThetaValue(int i, double t)
	{
		// There is no range check on t; i must be below theta.length.
		theta[i]=t;
	}
	public String getHeader()
	{
		String str=new String();
		for(int i=0; i<theta.length; i++)
			str=str+name+"["+(i+1)+"] ";
		return str.trim();
	}
	public String getValueString(){
		String str=new String();
		for(int i=0; i<theta.length; i++)
			str=str+String.format(Locale.ROOT,"%7.7f ",theta[i]);	// read back by Double.parseDouble
		// trim removes the trailing space, so splitting on single spaces yields exactly
		// theta.length fields.
		return str.trim();
	}
	public void setValueFromString(String str) 
	throws AlgorithmException,OutputStringProcessing.InsufficientInformationException{	
		String[] strArr=str.split(" ");
		// A value string with too many or too few fields is rejected before any parsing.
		if(strArr.length!=getLengthStringRepr())
			throw new AlgorithmException("String does not represent a vector of the correct length.");
		double[] val=new double[strArr.length];
		try{
			for(int i=0; i<strArr.length; i++){
				val[i]=Double.parseDouble(strArr[i]);
				if(val[i]<0.0 || val[i]>1.0)
					throw new AlgorithmException("String does not represent a vector of probabilities.");
			}
		}catch(NumberFormatException anEx)
		{throw new AlgorithmException(
		"Warning: string does not contain parsable double.");}
		// theta changes only after every field has parsed and passed the range check, so a failing
		// string leaves the state untouched.
		System.arraycopy(val,0,theta,0,theta.length);
	}
	public int getLengthStringRepr(){
		return theta.length;
	}
	public void updateRunningMean(State runningMean, int runningCount)
	throws AlgorithmException{
		SetOfProbabilities x=(SetOfProbabilities)runningMean;
		if(x.theta.length!=theta.length)
			throw new AlgorithmException("Running mean not compatible with current vector of probabilities.");
		for(int i=0; i<theta.length; i++)
			x.theta[i]=(x.theta[i]*runningCount+theta[i])/(runningCount+1);
	}
	//*********** public static classes****
	public static class SetOfProbabilitiesFCD extends GibbsKernelWrapper.GibbsKernelShortcut{
		private static final long serialVersionUID = 1L;
		/**
		 * y[i] is the count of successes out of n[i] trials for theta[i].
		 */
		protected final int[] y;
		protected final int[] n;
		protected BetaDistribution betaSampler;
		protected final double priorShape1;
		protected final double priorShape2;
		public SetOfProbabilitiesFCD(int[] counts, int[] totals, double shape1, double shape2){
			y=new int[counts.length];
			n=new int[totals.length];
			System.arraycopy(counts,0,y,0,counts.length);
			System.arraycopy(totals,0,n,0,totals.length);
			betaSampler=new BetaDistribution(1.0,1.0);
			priorShape1=shape1;
			priorShape2=shape2;
		}
		public void sample(GlobalState theState, String subStateName, double priorTemp, double likelihoodTemp) 
		throws AlgorithmException{
			SetOfProbabilities thetaState=(SetOfProbabilities)theState.getSubState(subStateName);
			for(int i=0; i<y.length; i++){
				// Tempered Beta posterior shapes: with y=3, n=10, prior shapes 1 and 1, and both
				// temperatures 1, a=4 and b=8.
				double a=likelihoodTemp*y[i]+priorTemp*(priorShape1-1)+1;
				double b=likelihoodTemp*(n[i]-y[i])+priorTemp*(priorShape2-1)+1;
				double newTheta;
				newTheta=betaSampler.sample(a,b);
				// Loops over y.length, so n and theta must each have at least that many entries.
				thetaState.setThetaValue(i,newTheta);
			}
		}
        /* Standard (non-tempered) sampler. */
        public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
        	sample(theState, subStateName, 1.0, 1.0);
        	// NaN is returned in place of a log density ratio.
        	return Double.NaN;
        }
		public void resetRandomEngineSeed(){
			betaSampler.resetRandomEngineSeed();
		}
		public Kernel makeCopy(){
			// The constructor copies y and n again, so the copy gets its own arrays and a fresh
			// Beta sampler.
			return new SetOfProbabilitiesFCD(y,n,priorShape1,priorShape2);
		}
		public void checkCompatibility(GlobalState x, String subStateName) 
		throws AlgorithmException{
			// Only the type of the named sub-state is checked, not the length of theta against the
			// counts.
			if(!(x.getSubState(subStateName) instanceof SetOfProbabilities))
				throw new AlgorithmException("Gibbs Kernel not compatible with given state.");
		}

	}
}
