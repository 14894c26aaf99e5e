/*
 * Extends the vector of probabilities with two sub-states, a mean in the unit interval and a
 * positive concentration, stored in subStates under the state's name plus "Mean" and
 * "Concentration". Given these, each theta entry has a Beta(mean*concentration,
 * (1-mean)*concentration) density. That density acts as the likelihood in Metropolis-Hastings
 * steps for the mean and the concentration, and the same shapes act as the prior in a Gibbs redraw
 * of theta. The public sweep wrapper runs these steps in order: mean, then concentration, then
 * theta. In the string form, the two extra values follow the theta entries.
 */
package MCMC.manualexamples;

import MCMC.DensityCalculator;
import MCMC.GibbsKernelWrapper;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.OutputStringProcessing;
import MCMC.PositiveParameter;
import MCMC.State;
import MCMC.SweepKernelWrapper;
import MCMC.UnitIntervalParameter;

import java.util.Locale;

import simulation.BetaDistribution;

import treebase.AlgorithmException;

/**
 * Example 3:
 * Here we extend SetOfProbabilities (Example 1), with
 * an additional UnitIntervalParameter for the mean and
 * an additional PositiveParameter for the concentration.
 * The set of probabilities then has a Beta distribution,
 * conditional on these extra parameters, with shapes
 * mean*concentration and (1-mean)*concentration.
 * This conditional density is provided as a DensityCalculator
 * (a small private static class), so that it can be plugged into
 * the MetropolisHastingsKernelWrappers updating the mean and
 * the concentration.
 * The set of probabilities itself is updated by a Gibbs kernel
 * using the current mean and concentration.
 *
 */
public class SetOfProbabilitiesAndMeanAndConcentration  extends SetOfProbabilities{
	private static final long serialVersionUID = 1L;

	public SetOfProbabilitiesAndMeanAndConcentration(int numThetas, double conc, String name){
		super(numThetas,name);
		// The key name+"Mean" must match the lookups in getThetaMean and setThetaMean; the mean
		// starts at 0.5.
		UnitIntervalParameter mean=new UnitIntervalParameter(0.5, name+"Mean");
		PositiveParameter concentration=new PositiveParameter(conc,name+"Concentration");
		subStates.put(mean.getName(),mean);
		subStates.put(concentration.getName(),concentration);		
	}	
	public SetOfProbabilitiesAndMeanAndConcentration(double[] t, double meanT, 
			double concT,String name){
		super(t,name);
		UnitIntervalParameter mean=new UnitIntervalParameter(meanT, name+"Mean");
		PositiveParameter concentration=new PositiveParameter(concT,name+"Concentration");
		subStates.put(mean.getName(),mean);
		subStates.put(concentration.getName(),concentration);		
	}	
	private UnitIntervalParameter getThetaMean(){
		// The lookup uses the same key as the constructor; a state whose name has changed would
		// not find its entry.
		return (UnitIntervalParameter)subStates.get(name+"Mean");
	}
	public double getThetaMeanValue(){
		return getThetaMean().getValue();
	}
	private void setThetaMean(double value){
		((UnitIntervalParameter)subStates.get(name+"Mean")).setValue(value);
	}	
	private PositiveParameter getThetaConc(){
		return (PositiveParameter)subStates.get(name+"Concentration");
	}
	public double getThetaConcValue(){
		return getThetaConc().getValue();
	}
	private void setThetaConc(double value){
		((PositiveParameter)subStates.get(name+"Concentration")).setValue(value);
	}
	public String getHeader()
	{
		return super.getHeader()+" "+getThetaMean().getName()+" "+getThetaConc().getName();
	}
	public String getValueString(){
		// Order is theta entries, then mean, then concentration; setValueFromString reads the last
		// two fields in that order.
		String str=super.getValueString() + " " + String.format(Locale.ROOT,"%7.7f",getThetaMeanValue()) +
		" " + String.format(Locale.ROOT,"%7.7f ",getThetaConcValue());
		return str.trim();
	}
	public void setValueFromString(String str) 
	throws AlgorithmException,OutputStringProcessing.InsufficientInformationException{	
		String[] strArr=str.split(" ");
		if(strArr.length!=getLengthStringRepr())
			throw new AlgorithmException("String does not represent a vector of the correct length.");
		double[] val=new double[strArr.length];
		double mean, conc;
		try{
			// The last two fields are left out of the probability check, as they hold the mean and
			// concentration.
			for(int i=0; i<strArr.length-2; i++){
				val[i]=Double.parseDouble(strArr[i]);
				if(val[i]<0.0 || val[i]>1.0)
					throw new AlgorithmException("String does not represent a vector of probabilities.");
			}
			mean=Double.parseDouble(strArr[strArr.length-2]);
			if(mean<0.0 || mean>1.0) throw new AlgorithmException("String doesnot represent a probability parameter.");
			conc=Double.parseDouble(strArr[strArr.length-1]);
			// Concentration must be non-negative; there is no upper bound.
			if(conc<0.0) throw new AlgorithmException("String doesnot represent a positive parameter.");
		}catch(NumberFormatException anEx)
		{throw new AlgorithmException(
		"Warning: string does not contain parsable double.");}
		// Theta, mean and concentration are set only after all fields have parsed and passed their
		// checks.
		System.arraycopy(val,0,theta,0,theta.length);
		setThetaMean(mean);
		setThetaConc(conc);
	}
	public int getLengthStringRepr(){
		// Two fields more than the parent: one each for the mean and the concentration.
		return theta.length+2;
	}
	public void updateRunningMean(State runningMean, int runningCount)
	throws AlgorithmException{
		// The parent updates the theta entries; the mean and concentration sub-states then update
		// their own running values.
		super.updateRunningMean(runningMean,runningCount);
		SetOfProbabilitiesAndMeanAndConcentration x=(SetOfProbabilitiesAndMeanAndConcentration)runningMean;
		getThetaMean().updateRunningMean(x.getThetaMean(),runningCount);
		getThetaConc().updateRunningMean(x.getThetaConc(),runningCount);
	}
	//********* static private classes
	private static class SetOfProbabilitiesConditionalDensity implements DensityCalculator{
		private static final long serialVersionUID = 1L;
		private final String enclosingStateName;
		private SetOfProbabilitiesConditionalDensity(String nameEnclosingState){
			enclosingStateName=nameEnclosingState;
		}
		public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
			return logDensity(x,subStateName,1.0,1.0);
		}	
		public double logDensity(GlobalState x, String subStateName,double priorTemp,double likelihoodTemp) throws AlgorithmException {
			// The state is found by the enclosing name, not subStateName, so the same instance
			// serves as the likelihood for both the mean step and the concentration step.
			SetOfProbabilitiesAndMeanAndConcentration xx=(SetOfProbabilitiesAndMeanAndConcentration)x.getSubState(enclosingStateName);
			double mean=xx.getThetaMeanValue();
			double concentration=xx.getThetaConcValue();
			double l=0.0;
			// With mean 0.25 and concentration 8, the shapes are 2 and 6.
			double shape1=mean*concentration;
			double shape2=(1-mean)*concentration;
			for(int i=0; i<xx.theta.length; i++)
				l+=BetaDistribution.logpdf(xx.theta[i],shape1,shape2);
			// Only priorTemp scales the sum; likelihoodTemp is not applied.
			return l*priorTemp;
		}
		public DensityCalculator makeCopy(){
			return new SetOfProbabilitiesConditionalDensity(enclosingStateName);
		}
		public void checkCompatibility(GlobalState x, String subStateName) 
		throws AlgorithmException{
			if(!(x.getSubState(enclosingStateName) 
					instanceof SetOfProbabilitiesAndMeanAndConcentration))
				throw new AlgorithmException("Prior for set of probabilities not compatible with given state.");
		}
	}
	private static class SetOfProbabilitiesFCDExt extends SetOfProbabilitiesFCD{
		private static final long serialVersionUID = 1L;
		private SetOfProbabilitiesFCDExt(int[] counts, int[] totals){
			// The parent's fixed prior shapes are not read here; shapes come from the current mean
			// and concentration at each draw.
			super(counts,totals,Double.NaN,Double.NaN);
		}
		/* sample from tempered FCD. */
		public void sample(GlobalState theState, String subStateName, double priorTemp, double likelihoodTemp) 
		throws AlgorithmException{
			SetOfProbabilitiesAndMeanAndConcentration thetaState=
					(SetOfProbabilitiesAndMeanAndConcentration)theState.getSubState(subStateName);
			double mean=thetaState.getThetaMeanValue();
			double concentration=thetaState.getThetaConcValue();
			double shape1=mean*concentration;
			double shape2=(1-mean)*concentration;
			for(int i=0; i<y.length; i++){
				// With mean 0.25, concentration 8 (shapes 2 and 6), y=3, n=10 and both
				// temperatures 1, this gives a=5 and b=13.
				double a=likelihoodTemp*y[i]+priorTemp*(shape1-1)+1;
				double b=likelihoodTemp*(n[i]-y[i])+priorTemp*(shape2-1)+1;
				double newTheta;
				newTheta=betaSampler.sample(a,b);
				thetaState.setThetaValue(i,newTheta);
			}
		}
		
		public Kernel makeCopy(){
			// y and n are copied by the parent constructor, so the copy does not share arrays.
			return new SetOfProbabilitiesFCDExt(y,n);
		}
		public void checkCompatibility(GlobalState x, String subStateName) 
		throws AlgorithmException{
			if(!(x.getSubState(subStateName) 
					instanceof SetOfProbabilitiesAndMeanAndConcentration))
				throw new AlgorithmException("Gibbs Kernel not compatible with given state.");
		}	
	}	
	//**** Public class
	/**
	 * Sweep over the theta mean and concentration
	 * parameters (Metropolis-Hastings steps, with the
	 * conditional density of theta as likelihood),
	 * followed by a Gibbs update of theta.
	 * If the mean or concentration kernel or its
	 * DensityCalculator is null, that step is not used
	 * in the sweep.
	 */
	public static class SetOfProbabilitiesAndMeanAndConcKernelWrapper 
	extends SweepKernelWrapper{
		public SetOfProbabilitiesAndMeanAndConcKernelWrapper(
				int[] counts, int[] totals, DensityCalculator  thetaMeanDC,
				DensityCalculator thetaConcDC,Kernel thetaMeanKernel, 
				Kernel thetaConcKernel, String name)
		{
			super("Overall proposal for SetOfProbabilitiesAndMeanAndConc");
			DensityCalculator likelihoodDC=new SetOfProbabilitiesConditionalDensity(name);
			// A step is added only when both its kernel and its prior are non-null, so either
			// hyperparameter can be held fixed.
			if(thetaMeanDC!=null && thetaMeanKernel!=null)
				addKernelWrapper(new MetropolisHastingsKernelWrapper(
						thetaMeanKernel, thetaMeanDC, likelihoodDC,name+"Mean"));
			if(thetaConcDC!=null && thetaConcKernel!=null)
				addKernelWrapper(new MetropolisHastingsKernelWrapper(
						thetaConcKernel, thetaConcDC, likelihoodDC, name+"Concentration"));		
			// Added last, so theta is redrawn using the mean and concentration just updated in
			// this sweep.
			addKernelWrapper(new GibbsKernelWrapper(new SetOfProbabilitiesFCDExt(counts,totals),
					name));
		}
	}
}
