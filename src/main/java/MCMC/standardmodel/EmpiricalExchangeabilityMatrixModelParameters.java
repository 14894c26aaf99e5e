package MCMC.standardmodel;

import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.ProbabilityVector;
import MCMC.State;

import cern.colt.matrix.tdouble.DoubleFactory2D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.algo.decomposition.DenseDoubleEigenvalueDecomposition;

import sequencemodels.AminoAcidAlphabet;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

/**
 * Abstract class to represent exchangeability matrices given by some particular reversible amino acid model.
 * Concrete instances should implement setParameters, using the particular model.
 *
 */
public abstract class EmpiricalExchangeabilityMatrixModelParameters extends SubstitutionModelParameters {
	private static final long serialVersionUID = 1L;
	
	// current values
	protected double[][] U;
	/**
	 * Eigen-decomposition of Q as Q = U diag(evals) Uinv; computeDiagForm must be rerun whenever Q
	 * changes.
	 */
	protected double[][] Uinv;
	protected double[] evals;
	protected String compositionName;
		
	/**
	 * Initialises the object. In particular, this includes creating the substate for the composition.
	 * This constructor is protected; user should call a subclass with fixed stationary distrib.
	 * @param name  substitution model name
	 * @param composition  stationary distribution
	 * @exception AlgorithmException
	 */
	protected EmpiricalExchangeabilityMatrixModelParameters(String name, double[] composition) throws AlgorithmException {
		super(name, AminoAcidAlphabet.getInstance());
		compositionName = name + "Composition";
		// The composition must have exactly 20 entries, one per amino acid.
		if (composition.length != 20) throw new AlgorithmError("Amino acid model requires composition vector of length 20.");
		// Registered before setParameters, which reads the composition through getComposition.
		subStates.put(compositionName, new ProbabilityVector(composition, compositionName));
		// Called from this constructor, so a subclass's setParameters runs before that subclass's
		// own fields are initialised.
		setParameters();
	}

	/**
	 * Implement to set the exchangeability parameters, which consist of the composition at this stage,
	 * using the particular parameter values for the model.
	 */
	public abstract void setParameters();
	
	private ProbabilityVector getComposition() {
		return (ProbabilityVector) subStates.get(compositionName);
	}
	
	/**
	 * Fetches the complete stationary probability vector.
	 * @return  vector of stationary probabilities (length 20) 
	 */
	public double[] getCompositionValue() {
		return getComposition().getValue();
	}
	
	/**
	 * Fetch a particular composition value
	 * @param i;  index value must lie between 0 and 19.
	 * @return the i'th composition value
	 */
	public double getCompositionValue(int i) {
		// The bound is checked here, so an index outside 0 to 19 fails with this message.
		if (i < 0 || i > 19)
			throw new ArrayIndexOutOfBoundsException("Index for stationary prob of amino acid model must lie between 0 and 19.");
		return getComposition().getValue(i);
	}
	
	/**
	 * Sets the composition and recomputes the model parameters.
	 * @param value  vector of stationary probabilities
	 */
	private void setComposition(double[] value) {
		getComposition().setValue(value);
		// Recomputing keeps Q and its diagonal form in step with the new composition.
		setParameters();
	}

	/**
	 * This routine computes the diagonalised form of the Q matrix. The methods for computing transition matrices use this to get good efficiency.
	 */
	protected void computeDiagForm() {
		DoubleMatrix2D Qmtx = DoubleFactory2D.dense.make(Q);
		DenseDoubleEigenvalueDecomposition theDiagForm = new DenseDoubleEigenvalueDecomposition(Qmtx);
		DoubleMatrix2D Umtx = theDiagForm.getV();
		U = Umtx.toArray();
		Uinv = DenseDoubleAlgebra.DEFAULT.inverse(Umtx).toArray();
		// Only the real parts are kept; this relies on Q having real eigenvalues, as a reversible
		// rate matrix does.
		evals = theDiagForm.getRealEigenvalues().toArray();
	}

	/**
	 * Get the substitution matrix
	 * @param t time interval for which to compute substitution probabilities
	 * @return transition matrix with (i,j)'th entry the probability of transitions to j from i over the interval.
	 */	
	public double[][] getTransitionMatrix(double t) {
		int n = theAlphabet.size();
		double[][] res = new double[n][n];
		double[] diag = new double[n];
		for (int k = 0; k < n; k++) {
			// P(t) = U exp(t diag(evals)) Uinv; each exp is computed once per call rather than
			// once per entry.
			diag[k] = Math.exp(t * evals[k]);
		}
		for (int i = 0; i < n; i++) { for (int j = 0; j < n; j++) {
			double x = 0.0;
			for (int k = 0; k < n; k++)
				x += U[i][k] * Uinv[k][j] * diag[k];
			// Clamped to [0, 1] to absorb rounding error, so rows may not sum exactly to 1.
			res[i][j] = Math.min(1.0, Math.max(0.0, x));
		} }
		return res;
	}

	/**
	 * Get the substitution matrix
	 * @param t time interval for which to compute substitution probabilities
	 * @param theMtx the array in which the results are to be stored; the (i,j)'th entry is the probability of transitions to j from i over the interval.
	 */
	public void getTransitionMatrix(double t, double[][] theMtx) {
		// Same computation as above but writes into the caller's array; theMtx must be at least n
		// by n.
		int n = theAlphabet.size();
		double[] diag = new double[n];
		for (int k = 0; k < n; k++) {
			diag[k] = Math.exp(t * evals[k]);
		}
		for (int i = 0; i < n; i++) { for (int j = 0; j < n; j++) {
			double x = 0.0;
			for (int k = 0; k < n; k++)
				x += U[i][k] * Uinv[k][j] * diag[k];
			theMtx[i][j] = Math.min(1.0, Math.max(0.0, x));
		} }
	}

	/**
	 * Gets the stationary distribution for the substitution process.
	 */
	public double[] getStationaryDistrib() {
		return getCompositionValue();
	}
	
	/**
	 * Gets the stationary probabilities for the substitution process.
	 * @param i  state index (0-19 for amino acids)
	 * @return    pi_i
	 */
	public double stationaryProb(int i) {
		return getCompositionValue(i);
	}

	/**
	 * Returns header string that is used when printing header in log file.
	 * To be overridden in derived classes and returns the appropriate string naming the parameters.
	 */
	@Override
	public String getHeader() {
		// The column order must match the order of values written by getValueString.
		return "piA piR piN piD piC piE piQ piG piH piI piL piK piM piF piP piS piT piW piY piV";  // default
	}
	
	/**
	 * @return the value of this state in a good readable format.
	 */
	@Override
	public String getValueString() {
		return getComposition().getValueString();
	}
	
	/**
	 * Nested so that the proposal can call the private setComposition.
	 */
	protected static class CompositionDirichletProposal extends ProbabilityVector.DirichletProposal {
		private static final long serialVersionUID = 1L;
	
		// Nested so that we can expose setComposition method to proposal, but still declare it private because it has no
		// business being used for anything else.
		
		protected String nameEnclosingState;
		protected String nameTreeState;
		protected String nameRateParams;
		
		protected CompositionDirichletProposal(double conc, String nameEnclosingState, String nameTreeState, String nameRateParams) throws AlgorithmException {
			super(20, conc);
			this.nameEnclosingState = nameEnclosingState;
			this.nameTreeState = nameTreeState;
			this.nameRateParams = nameRateParams;
		}
		
		@Override
		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
			if (!(x.getSubState(nameEnclosingState) instanceof EmpiricalExchangeabilityMatrixModelParameters))
				throw new AlgorithmException("Proposal for composition not compatible with given state.");
			// The composition substate registered in the enclosing model must be the one this
			// proposal is attached to.
			if (!((EmpiricalExchangeabilityMatrixModelParameters) x.getSubState(nameEnclosingState)).getComposition().getName().equals(subStateName))
				throw new AlgorithmException("Incorrect name provided for enclosing state in EmpiricalExchangeabilityMatrixModelParameters.CompositionDirichletProposal.");
			State treeState = x.getSubState(nameTreeState);
			if (!(treeState instanceof HomoTreeState))
				throw new AlgorithmException("The global state must contain a HomoTreeState.");
			if (((HomoTreeState) treeState).getStoredLikelihoodInformation() == null) 
				throw new AlgorithmException("Stored likelihood information cannot be null.");
			// A null nameRateParams means no rate heterogeneity, and null is then passed on to the
			// likelihood update.
			if (nameRateParams != null) {
				State rateParams = x.getSubState(nameRateParams);
				if (!(rateParams instanceof DiscreteGammaRateParameters))
					throw new AlgorithmException("The global state must contain discrete gamma rate parameters.");
			}
			else {  // useful check to remind you when you use this with homogeneous model, which you'd probably like to avoid
				// Only a warning is printed here; the check does not throw.
				State rateParams = x.getSubState(DiscreteGammaRateParameters.class);
				if (rateParams != null)  // should have been null, because not in substates
					System.out.println("Potential problem: EmpiricalExchangeabilityMatrixModelParameters.CompositionDirichletProposal is using across-site rate homogeneous model.");
			}
		}

		@Override
		public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay) {
			EmpiricalExchangeabilityMatrixModelParameters xh = (EmpiricalExchangeabilityMatrixModelParameters) theState.getSubState(nameEnclosingState);
			EmpiricalExchangeabilityMatrixModelParameters bh = (EmpiricalExchangeabilityMatrixModelParameters) theBackup.getSubState(nameEnclosingState);
			HomoTreeState xt = (HomoTreeState) theState.getSubState(nameTreeState);
			HomoTreeState bt = (HomoTreeState) theBackup.getSubState(nameTreeState);
			// The stored likelihood objects are swapped rather than copied, as in the other
			// proposals.
			StoredLikelihoodInformation intert = bt.getStoredLikelihoodInformation();
			bt.setStoredLikelihoodInformation(xt.getStoredLikelihoodInformation());
			xt.setStoredLikelihoodInformation(intert);
			// True copies the state into the backup, false restores it; going through
			// setComposition also recomputes the receiving model's Q and diagonal form.
			if (whichWay) bh.setComposition(xh.getCompositionValue());
			else xh.setComposition(bh.getCompositionValue());
		}
		
		@Override
		public Kernel makeCopy() {
			Kernel p = null;
			try {
				p = new CompositionDirichletProposal(concParam, nameEnclosingState, nameTreeState, nameRateParams);
			}
			catch (AlgorithmException anEx) {
				System.out.println("Problem making copy of CompositionDirichletProposal. This should not be possible.");
			}
			return p;
		}		
			
		@Override
		public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
			EmpiricalExchangeabilityMatrixModelParameters substParams = (EmpiricalExchangeabilityMatrixModelParameters) theState.getSubState(nameEnclosingState);
			double[] currv = substParams.getCompositionValue();
			// New composition is drawn around the current one, with concParam as the
			// concentration.
			double[] propv = sampler.sample(currv, concParam);
			// setComposition rebuilds the model before the likelihoods below are refreshed.
			substParams.setComposition(propv);

			HomoTreeState treeState = (HomoTreeState) theState.getSubState(nameTreeState);
			// Stored partial likelihoods depend on the transition matrices, so they are recomputed
			// from the root.
			treeState.getStoredLikelihoodInformation().updateAllStoredInformation(treeState.getTree().getRoot(), theState, nameEnclosingState, nameRateParams);

			// The log density ratio of the current and proposed values is returned for the
			// acceptance ratio.
			return logDensityRatio(currv, propv);
		}		
		
	}
	
}
