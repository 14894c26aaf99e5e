/*
 * Equal-exchangeability model over 20 states. setParameters builds the rate matrix Q from the
 * composition and caches normConstant. The transition-matrix methods then use a closed form based
 * on that constant, so setParameters must run first.
 */
package MCMC.standardmodel;

import sequencemodels.StaticLikelihoodCalculator;

import treebase.AlgorithmException;

public class PoissonModelParameters extends EmpiricalExchangeabilityMatrixModelParameters {
	private static final long serialVersionUID = 1L;
	
	// calculated parameter
	private double normConstant;

	public PoissonModelParameters(String name, double[] composition) throws AlgorithmException{
		super(name, composition);
	}
	
	public void setParameters(){
		double [] pi = getCompositionValue();

		for(int i=0; i<20; i++){
			for(int j=0; j<20; j++){
				// The diagonal is pi[i]-1, so when pi sums to 1 each row of Q sums to zero.
				if (i != j) Q[i][j] = pi[j];
				else Q[i][j] = pi[j] - 1.0;
			}
		}

		// The value returned by normalizeQ is kept, and the transition matrix uses its inverse as
		// the rate.
		if (this.getNormQ()) normConstant = StaticLikelihoodCalculator.normalizeQ(Q, pi);
		else normConstant = 1.0;

		computeDiagForm();
	}	
	
	// get transition matrix
	public double [][] getTransitionMatrix(double t){
		// P[i][i] = pi[i] + (1-pi[i])e^(-lambda t) and P[i][j] = pi[j](1-e^(-lambda t)). For
		// example, with pi[i] = 0.05 and lambda t = ln 2, P[i][i] = 0.05 + 0.95*0.5 = 0.525. Each
		// entry is clamped to [0,1].
		double lambda = 1.0/normConstant;
		
		double [][] P = new double [20][20];
		for(int i=0; i<20; i++){
			for(int j=0; j<20; j++){
				if (i == j) P[i][j] = Math.min(Math.max(0.0, getCompositionValue(i) + ((1.0-getCompositionValue(i))*Math.exp(-lambda*t))), 1.0);
				else        P[i][j] = Math.min(Math.max(0.0, getCompositionValue(j) *(1.0-Math.exp(-lambda*t))), 1.0);
			}
		}

		return P;
	}

	/**
	 * Fills the caller's matrix in place using the same formulas, so P must be at least 20x20.
	 */
	public void getTransitionMatrix(double t, double [][] P){
		double lambda = 1.0/normConstant;
		
		for(int i=0; i<20; i++){
			for(int j=0; j<20; j++){
				if (i == j) P[i][j] = Math.min(Math.max(0.0, getCompositionValue(i) + ((1.0-getCompositionValue(i))*Math.exp(-lambda*t))), 1.0);
				else        P[i][j] = Math.min(Math.max(0.0, getCompositionValue(j) *(1.0-Math.exp(-lambda*t))), 1.0);
			}
		}
	}	
}
