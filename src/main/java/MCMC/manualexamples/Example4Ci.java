package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.GibbsKernelWrapper;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.KernelWrapper;
import MCMC.State;
import MCMC.SweepKernelWrapper;
import MCMC.UnitIntervalParameter;

import java.util.ArrayList;
import java.util.HashSet;

import simulation.BetaDistribution;

import treebase.AlgorithmException;

/**
 * An example that fits a Bayesian model using MCMC, with simple Gibbs proposals.
 * <p>
 * In this example, suppose the number of eggs in each of 71 different egg masses is ascertained.
 * </p><p>
 * <i>p</i>, the probability that an egg is infertile is considered to vary by egg-mass, and to follow a Beta(1,1) prior distribution.  That is,
 * each egg independently has a <i>p<sub>i</sub></i> probability of being infertile, where <i>p<sub>i</sub></i> corresponds to the
 * <i>i</i><sup>th</sup> egg-mass.  It is also assumed that each egg-mass follows an independent prior distribution.<br />
 * (in symbols, for i = 1,...,71:<br />
 * &nbsp;<br />
 * &nbsp;&nbsp;&nbsp;&nbsp;<i>p<sub>i</sub></i> ~ Beta(1,1) )
 * </p>
 * <p>
 * <i>Y<sub>i</sub></i>, the actual number of eggs in the <i>i</i><sup>th</sup> egg mass may be considered the number
 * of successes in some number of Bernoulli trials with corresponding probability of success <i>p<sub>i</sub></i>.
 * In other words, <i>Y<sub>i</sub></i> ~ Binomial( <i>n<sub>i</sub></i>, <i>p<sub>i</sub></i> ).
 * The observed data <b>n</b> = (n<sub>1</sub>,...,n<sub>71</sub>) and <b>y</b> = (y<sub>1</sub>,...,y<sub>71</sub>) are coded into the program.
 * </p>
 * <p>
 * Note that a Beta(<i>A</i>, <i>B</i>) distribution has density proportional to <i>p</i><sup>(<i>A</i>-1)</sup>(1-<i>p</i>)<sup>(<i>B</i>-1)</sup>.
 * </p>
 * Here both the prior and conditional distributions for each <i>p<sub>i</sub></i> are beta, which allows sampling to use
 * Gibbs proposals of the Beta distribution.
 */
public class Example4Ci {
	@SuppressWarnings("serial")
	public static void main(String[] args) throws AlgorithmException {
		// Infertile counts per egg mass. y[i] pairs with n[i] below, and each y[i] must not exceed
		// n[i] so that n-y stays non-negative in the Beta shapes.
		int[] y = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1,
				1, 1, 1, 1, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 5, 2, 5, 2, 7,
				7, 3, 3, 2, 9, 10, 4, 4, 4, 4, 4, 4, 4, 10, 4, 4, 4, 5, 11,
				12, 5, 5, 6, 5, 6, 6, 6, 6, 16, 15, 15, 9, 4};
		int[] n = {20, 20, 20, 20, 20, 20, 20, 19, 19, 19, 19, 18, 18,
				17, 20, 20, 20, 20, 19, 19, 18, 18, 27, 25, 24, 23, 20, 20,
				20, 20, 20, 20, 10, 49, 19, 46, 17, 49, 47, 20, 20, 13, 48,
				50, 20, 20, 20, 20, 20, 20, 20, 48, 19, 19, 19, 22, 46, 49,
				20, 20, 23, 19, 22, 20, 20, 20, 52, 46, 47, 24, 14};
		
		// Must equal the lengths of y and n, since the kernels below index both arrays with 0 to
		// sampleSize-1.
		int sampleSize = 71;
		// The chain is started from two states, and each gets its own freshly built parameter
		// objects rather than sharing them.
		GlobalState[] initialState = new GlobalState[2];
		for(int i=0; i<2; i++) {
			State initialTheta;
			HashSet<State> set = new HashSet<State>();
			for(int j=0; j<sampleSize; j++) {
				// Names are 1-based, "theta[1]" to "theta[71]". The kernels and wrappers look up
				// exactly this format, so all of them must change together.
				initialTheta = new UnitIntervalParameter(0.5, "theta[" + (j+1) + "]");
				set.add(initialTheta);
			}
			initialState[i] = new GlobalState(set);
		}

		ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
		GibbsKernelWrapper.GibbsKernel thetaKernel;
		KernelWrapper thetaKernelWrapper;
		for(int i=0; i<sampleSize; i++) {
			/********************************************************/
			// local class implementing the Gibbs full conditional distribution of one probability
			class ProbabilityFCD extends GibbsKernelWrapper.GibbsKernelShortcut {
				private static final long serialVersionUID = 1L;
				private final int index;
				private final int y;
				private final int n;
				private BetaDistribution betaSampler;
				private final double priorShape1;
				private final double priorShape2;
				
				public ProbabilityFCD(int i, int count, int total, double shape1, double shape2) {
					this.index = i;
					this.y = count;
					this.n = total;
					// Every draw below passes explicit shapes to sample.
					this.betaSampler = new BetaDistribution(1.0, 1.0);
					this.priorShape1 = shape1;
					this.priorShape2 = shape2;
				}

				/**
				 * Draws theta_i from its full conditional. Tempering scales the likelihood
				 * exponent y by likelihoodTemperature and the prior exponent (shape-1) by
				 * priorTemperature, and the trailing +1 turns the exponent back into a shape. At
				 * temperatures 1 with a Beta(1,1) prior this is Beta(y+1, n-y+1), so y=0, n=20
				 * gives Beta(1, 21).
				 */
				public void sample(GlobalState theState, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException {
					double newTheta = betaSampler.sample(likelihoodTemperature*y + priorTemperature*(priorShape1-1.0) + 1.0, likelihoodTemperature*(n-y) + priorTemperature*(priorShape2-1.0) + 1.0);
					UnitIntervalParameter thetaState = (UnitIntervalParameter) theState.getSubState("theta[" + (index+1) + "]");
					thetaState.setValue(newTheta);
					return;
				}

				public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
					this.sample(theState, subStateName, 1.0, 1.0);
					return Double.NaN;	// no Hastings ratio is returned by this Kernel
				}

				public void resetRandomEngineSeed() {
					betaSampler.resetRandomEngineSeed();
				}

				public Kernel makeCopy() {
					// The copy gets a new BetaDistribution instead of sharing this one.
					return new ProbabilityFCD(index, this.y, this.n, this.priorShape1, this.priorShape2);
				}

				public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
					State thetaState = x.getSubState("theta[" + (index+1) + "]");
					if(!(thetaState instanceof UnitIntervalParameter)) {
						throw new AlgorithmException("Gibbs Kernel not compatible with given state.");
					}
				}
			}
			/********************************************************/
			thetaKernel = new ProbabilityFCD(i, y[i], n[i], 1.0, 1.0);
			// The wrapper name must match the sub-state name that sample writes to.
			thetaKernelWrapper = new GibbsKernelWrapper(thetaKernel, "theta[" + (i+1) + "]");
			kernelWrapperList.add(thetaKernelWrapper);
		}

		// Each sweep runs the 71 Gibbs updates in list order, starting with theta[1].
		KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal", kernelWrapperList);

		// begin the Markov chain
		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);
		myChain.run(1000, 500, 2, null);
		return;
	}
}
