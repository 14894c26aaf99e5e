/*
 * Holds the gamma shape alpha as a positive parameter and keeps a table of per-category relative
 * rates that is recomputed from alpha whenever the value changes, with every category given
 * probability 1/numCats. The nested proposal makes a log-normal move on alpha, then refreshes the
 * tree's stored likelihood information for the whole tree so that it matches the new rates. Backup
 * and restore exchange the stored likelihood objects between the live and backup states.
 */
package MCMC.standardmodel;

import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.PositiveParameter;
import MCMC.State;

import sequencemodels.GammaQuantileCalculator;

import treebase.AlgorithmException;

/**
 * A class to store site-rate heterogeneity in discrete gamma model.
 * Assumes category probabilities are equal, hence alpha also specifies categories.
 */
public class DiscreteGammaRateParameters extends PositiveParameter {	
	private static final long serialVersionUID = 1L;
	
	protected final int numCats;
	/**
	 * Filled in place by quantCalc.setRates each time alpha is set, so it always reflects the
	 * current value.
	 */
	protected double[] relativeRates;
	protected final double[] rateProbabilities;
	protected GammaQuantileCalculator quantCalc = GammaQuantileCalculator.getInstance();
		
	public DiscreteGammaRateParameters(double alpha, int nCats, String name) {
		super(alpha, name);
		numCats = nCats;
		relativeRates = new double[numCats];
		rateProbabilities = new double[numCats];
		// assumes categories are equally likely
		for (int i = 0; i < numCats; i++) {
			// Each probability is 1/numCats; for example, 4 categories give 0.25 each.
			rateProbabilities[i] = 1.0 / numCats;
		}
		quantCalc.setRates(relativeRates, alpha);
	}

	@Override
	public void setValue(double alpha) {
		super.setValue(alpha);
		// Runs after super.setValue so that the rates are derived from the alpha just stored.
		quantCalc.setRates(relativeRates, alpha);
	}
	
	@Override
	public void setValueFromString(String str) throws AlgorithmException {
		super.setValueFromString(str);
		for (int i = 0; i < numCats; i++) {
			rateProbabilities[i] = 1.0 / numCats;
		}
		quantCalc.setRates(relativeRates, value);
	}
	
	@Override
	public void updateRunningMean(State runningMean, int runningCount) throws AlgorithmException {
		super.updateRunningMean(runningMean, runningCount);
		DiscreteGammaRateParameters x = (DiscreteGammaRateParameters) runningMean;
		// The running mean is averaged category by category, so both states must have the same
		// number of categories.
		if (numCats != x.numCats) 
			throw new AlgorithmException("Number of categories not consistent between state and running mean.");
		for (int i = 0; i < relativeRates.length; i++) {
			// Incremental mean (old*count + current)/(count+1); for example, old 0.5, count 3 and
			// current 1.0 give (1.5 + 1.0)/4 = 0.625.
			x.relativeRates[i] = (x.relativeRates[i] * runningCount + relativeRates[i]) / (runningCount + 1);
		}
	}

	/**
	 * Obviously the client shouldn't be changing the rate parameters at this level
	 * @return copy of relative rates 
	 */
	public double[] getRelativeRates() {
		// Returns a fresh array, so callers cannot alter the internal rates.
		double[] x = new double[numCats];
		System.arraycopy(relativeRates, 0, x, 0, numCats);
		return x;
	}

	/**
	 * @return copy of rate probabilities
	 */
	public double[] getRateProbabilities() {
		double[] x = new double[numCats];
		System.arraycopy(rateProbabilities, 0, x, 0, numCats);
		return x;
	}	
	public static class DiscreteGammaRateLogNormalProposal extends PositiveParameter.LogNormalProposal {
		private static final long serialVersionUID = 0L;
		protected String nameTreeState;
		protected String nameSubstParams;
		
		public DiscreteGammaRateLogNormalProposal(double sd, String nameTreeState, String nameSubstParams) {
			super(sd);
			this.nameTreeState = nameTreeState;
			this.nameSubstParams = nameSubstParams;
		}
		
		@Override
		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
			super.checkCompatibility(x, subStateName);
			State treeState = x.getSubState(nameTreeState);
			if (!(treeState instanceof HomoTreeState))
				throw new AlgorithmException("The global state must contain a HomoTreeState.");
			// sample dereferences this object without a check, so its absence is rejected here.
			if (((HomoTreeState) treeState).getStoredLikelihoodInformation() == null) 
				throw new AlgorithmException("Stored likelihood information cannot be null.");
			State substParams = x.getSubState(nameSubstParams);
			if (!(substParams instanceof SubstitutionModelParameters))
				throw new AlgorithmException("The global state must contain SubstitutionModelParameters.");
		}

		@Override
		public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay) {
			super.copyToOrFromBackup(theState, theBackup, subStateName, whichWay);
			HomoTreeState xt = (HomoTreeState) theState.getSubState(nameTreeState);
			HomoTreeState bt = (HomoTreeState) theBackup.getSubState(nameTreeState);
			StoredLikelihoodInformation intert = bt.getStoredLikelihoodInformation();
			// Swaps the two references whatever whichWay is, so each state keeps its own
			// likelihood cache and nothing is copied entry by entry.
			bt.setStoredLikelihoodInformation(xt.getStoredLikelihoodInformation());
			xt.setStoredLikelihoodInformation(intert);
		}
		
		@Override
		public Kernel makeCopy() {
			return new DiscreteGammaRateLogNormalProposal(sigma, nameTreeState, nameSubstParams);
		}		
			
		@Override
		public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
			PositiveParameter curr = (PositiveParameter) theState.getSubState(subStateName);
			double currv = curr.getValue();
			double propv = sampler.sample(Math.log(currv), sigma);
			// setValue also recomputes relativeRates, which must happen before the stored
			// likelihoods are updated below.
			curr.setValue(propv);

			HomoTreeState treeState = (HomoTreeState) theState.getSubState(nameTreeState);
			// Recomputes the stored information from the root using the new rates and the named
			// substitution parameters.
			treeState.getStoredLikelihoodInformation().updateAllStoredInformation(treeState.getTree().getRoot(), theState, nameSubstParams, subStateName);

			// The log ratio comes from the inherited logDensityRatio, evaluated on the old and
			// proposed alpha.
			return logDensityRatio(currv, propv);
		}		
		
	}

}
