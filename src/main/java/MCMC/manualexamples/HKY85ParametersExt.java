package MCMC.manualexamples;

import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.PositiveParameter;
import MCMC.ProbabilityVector;
import MCMC.SweepKernelWrapper;
import MCMC.standardmodel.HKY85Parameters;
import MCMC.standardmodel.HomoTreeState;

import treebase.AlgorithmException;

/**
 * Here we extend the HKY85Parameters class.
 * <p>All we need to do
 * is to implement two extra kernels needed to update
 * the composition and tt ratio.
 * <p>The sample() and checkCompatibility() methods of these kernels contain no surprises.
 * Note that these kernels are defined as private static classes, enclosed in the HKY85ParametersExt
 * class. The name of the enclosing state is passed to their constructors and kept in instance variables,
 * thus ensuring that the proposals are applied to the correct place in the overall state.
 *
 */
public class HKY85ParametersExt extends HKY85Parameters
{
	public HKY85ParametersExt(double[] composition, double ttRatio, String name) throws AlgorithmException{
		super(composition, ttRatio, name);
	}
	//******* Private classes

	private static class SimpleTTRatioLogNormalProposal extends PositiveParameter.LogNormalProposal
	{
		private static final long serialVersionUID = 1L;
		protected String nameEnclosingState; 
		protected SimpleTTRatioLogNormalProposal(double sd, String nameEnclosingState) {
			super(sd);
			this.nameEnclosingState=nameEnclosingState;
		}
		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException{
			// Looks up the enclosing state by the name fixed at construction, not by subStateName.
			// subStateName must be the name of that state's tt-ratio parameter.
			if(!(x.getSubState(nameEnclosingState) instanceof HKY85ParametersExt))
				throw new AlgorithmException("Proposal for tt-ratio not compatible with given state.");
			if(!((HKY85ParametersExt)x.getSubState(nameEnclosingState)).getTTRatio().getName().equals(subStateName))
				throw new AlgorithmException("Incorrect name provided for enclosing state "+
						"in HKY85ParametersExt.SimpleTTRatioLogNormalProposal.");
			// Rejected whenever a HomoTreeState holds stored likelihood information, because this
			// proposal changes the tt ratio without updating that information.
			if(x.getSubState(HomoTreeState.class)!=null && 
					((HomoTreeState)x.getSubState(HomoTreeState.class)).getStoredLikelihoodInformation()!=null)
				throw new AlgorithmException("Stored likelihood information is not null in HomoTreeState. "+
						"Must use proposal which updates stored information.");
		}
		public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, 
				String subStateName, boolean whichWay){
			HKY85ParametersExt xh=(HKY85ParametersExt) theState.getSubState(nameEnclosingState);
			HKY85ParametersExt bh=(HKY85ParametersExt) theBackup.getSubState(nameEnclosingState);
			// true copies the tt ratio from the state into the backup; false restores it from the
			// backup.
			if(whichWay)
			{
				bh.setTTRatio(xh.getTTRatioValue());
			}
			else {
				xh.setTTRatio(bh.getTTRatioValue());				
			}
		}
		public Kernel makeCopy(){
			return new SimpleTTRatioLogNormalProposal(sigma, nameEnclosingState);
		}
		public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
			HKY85ParametersExt substParams=(HKY85ParametersExt) theState.getSubState(nameEnclosingState);
			double currv=substParams.getTTRatioValue();
			// The proposal is drawn using the log of the current value and sigma, so it stays
			// positive. logDensityRatio returns its log density ratio to the Metropolis-Hastings
			// step.
			double propv=sampler.sample(Math.log(currv), sigma);
			substParams.setTTRatio(propv);
			return logDensityRatio(currv,propv);
		}
	}

	private static class SimpleCompositionDirichletProposal extends ProbabilityVector.DirichletProposal
	{
		private static final long serialVersionUID = 1L;
		protected String nameEnclosingState; 
		protected SimpleCompositionDirichletProposal(double conc, String nameEnclosingState) 
		throws AlgorithmException{
			// The composition is a vector of four probabilities.
			super(4,conc);
			this.nameEnclosingState=nameEnclosingState;
		}
		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException{
			// Same checks as the tt-ratio proposal, against the composition parameter of the
			// enclosing state.
			if(!(x.getSubState(nameEnclosingState) instanceof HKY85ParametersExt))
				throw new AlgorithmException("Proposal for composition not compatible with given state.");
			if(!((HKY85ParametersExt)x.getSubState(nameEnclosingState)).getComposition().getName().equals(subStateName))
				throw new AlgorithmException("Incorrect name provided for enclosing state "+
						"in HKY85ParametersExt.SimpleCompositionDirichletProposal.");
			if(x.getSubState(HomoTreeState.class)!=null && 
					((HomoTreeState)x.getSubState(HomoTreeState.class)).getStoredLikelihoodInformation()!=null)
				throw new AlgorithmException("Stored likelihood information is not null in HomoTreeState. "+
						"Must use proposal which updates stored information.");
		}
		public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, 
				String subStateName, boolean whichWay){
			HKY85ParametersExt xh=(HKY85ParametersExt) theState.getSubState(nameEnclosingState);
			HKY85ParametersExt bh=(HKY85ParametersExt) theBackup.getSubState(nameEnclosingState);
			if(whichWay)
			{
				bh.setComposition(xh.getCompositionValue());
			}
			{
				xh.setComposition(bh.getCompositionValue());				
			}
		}
		public Kernel makeCopy(){
			Kernel p;
			try{
				p=new SimpleCompositionDirichletProposal(concParam, nameEnclosingState);
			}catch(AlgorithmException anEx){
				// Returns null when the constructor throws; the exception is only reported on
				// standard output.
				System.out.println("Problem making copy of CompositionDirichletProposal. This should not be possible.");
				p=null;
			}
			return p;
		}
		public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
			HKY85ParametersExt substParams=(HKY85ParametersExt) theState.getSubState(nameEnclosingState);
			double[] currv=substParams.getCompositionValue();
			// Dirichlet draw built from the current composition and concParam.
			double[] propv=sampler.sample(currv, concParam);
			substParams.setComposition(propv);
			return logDensityRatio(currv,propv);
		}
	}

	//**** Public class

	/**
	 * Here all we have to do is to implement an overall kernel which will update
	 * the composition and tt-ratio.
	 * The priors for composition and tt-ratio are needed, as is the conditional
	 * likelihood density.
	 * <p>We follow Example 3, for state SetOfProbabilitesAndMeanAndConcentration.
	 */
	public static class HKY85ParametersExtKernelWrapper extends SweepKernelWrapper{
		public HKY85ParametersExtKernelWrapper(DensityCalculator compositionPrior,DensityCalculator ttRatioPrior, 
				DensityCalculator likelihoodDC, double cp, double sd, String name) throws AlgorithmException
		{
			super("Overall proposal for HKY85 parameters");

			// Both proposals get the enclosing state's name so that they update that state's
			// parameters.
			Kernel compositionKernel=
				new SimpleCompositionDirichletProposal(cp, name);
			Kernel ttRatioKernel=
				new SimpleTTRatioLogNormalProposal(sd, name);

			// The composition is updated before the tt ratio in each sweep; both steps use the
			// same likelihood. The names name+"Composition" and name+"TTRatio" must equal the
			// names of the composition and tt-ratio sub-states, or checkCompatibility throws.
			addKernelWrapper(new MetropolisHastingsKernelWrapper(compositionKernel, compositionPrior, likelihoodDC,name+"Composition"));
			addKernelWrapper(new MetropolisHastingsKernelWrapper(ttRatioKernel, ttRatioPrior, likelihoodDC, name+"TTRatio"));

		}
	}

}
