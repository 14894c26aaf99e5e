package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.DensityCalculator;
import MCMC.GibbsKernelWrapper;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.KernelWrapper;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.PositiveParameter;
import MCMC.State;
import MCMC.SweepKernelWrapper;
import MCMC.UnitIntervalParameter;

import java.util.ArrayList;
import java.util.HashSet;

import simulation.BetaDistribution;

import treebase.AlgorithmException;

/**
 * An example that fits a Bayesian model using MCMC.
 * <p>
 * This is an alternative to the analysis laid out in Example4Ci.java, where now the prior of each probability
 * is centered at some common mean, with some common concentration (precision).
 * </p><p>
 * <i>p</i>, the probability that an egg is infertile is considered to vary by egg-mass, and has a prior distribution
 * that depends on parameters <i>u</i> and <i>c</i> via a Beta(u*c, (1-u)*c) distribution, where <i>u</i> is the mean of the
 * Beta(u*c, (1-u)*c) distribution (between 0 and 1), and c is the concentration of the distribution.
 * That is, each egg independently has a <i>p<sub>i</sub></i> probability of being infertile, where <i>p<sub>i</sub></i> corresponds to the
 * <i>i</i><sup>th</sup> egg-mass.<br />
 * (in symbols, for i = 1,...,71:<br />
 * &nbsp;<br />
 * &nbsp;&nbsp;&nbsp;&nbsp;<i>p<sub>i</sub></i> ~ Beta(u*c, (1-u)*c),
 * &nbsp;&nbsp;&nbsp;&nbsp;u ~ Unif[0,1],
 * and c fixed at 1000
 * )
 * </p>
 * <p>
 * <i>Y<sub>i</sub></i>, the actual number of eggs in the <i>i</i><sup>th</sup> egg mass may be considered the number
 * of successes in some number of Bernoulli trials with corresponding probability of success <i>p<sub>i</sub></i>.
 * In other words, <i>Y<sub>i</sub></i> ~ Binomial( <i>n<sub>i</sub></i>, <i>p<sub>i</sub></i> ).
 * The observed data <b>n</b> = (n<sub>1</sub>,...,n<sub>71</sub>) and <b>y</b> = (y<sub>1</sub>,...,y<sub>71</sub>) are coded into the program.
 * </p>
 * Metropolis-Hastings sampling is used for the mean <i>u</i>,
 * and Gibbs sampling is used to generate the individual <i>p<sub>i</sub></i>.
 * <p>
 * Note that a Beta(<i>A</i>, <i>B</i>) distribution has density proportional to <i>p</i><sup>(<i>A</i>-1)</sup>(1-<i>p</i>)<sup>(<i>B</i>-1)</sup>.
 * </p>
 * @see Example4Ci
 * @see Example4Dii
 * @see MCMC.UnitIntervalParameter.BetaProposalWithNudge
 * @see MCMC.GibbsKernelWrapper.GibbsKernel
 * @see MCMC.GibbsKernelWrapper.GibbsKernelShortcut
 */
public class Example4Di {
	@SuppressWarnings("serial")
	public static void main(String[] args) throws AlgorithmException {
		// y[i] infertile eggs out of n[i] per egg mass. The arrays are index-aligned, and each
		// y[i] must be at most n[i].
		int[] y = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1,
				1, 1, 1, 1, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 5, 2, 5, 2, 7,
				7, 3, 3, 2, 9, 10, 4, 4, 4, 4, 4, 4, 4, 10, 4, 4, 4, 5, 11,
				12, 5, 5, 6, 5, 6, 6, 6, 6, 16, 15, 15, 9, 4};
		int[] n = {20, 20, 20, 20, 20, 20, 20, 19, 19, 19, 19, 18, 18,
				17, 20, 20, 20, 20, 19, 19, 18, 18, 27, 25, 24, 23, 20, 20,
				20, 20, 20, 20, 10, 49, 19, 46, 17, 49, 47, 20, 20, 13, 48,
				50, 20, 20, 20, 20, 20, 20, 20, 48, 19, 19, 19, 22, 46, 49,
				20, 20, 23, 19, 22, 20, 20, 20, 52, 46, 47, 24, 14};

		int sampleSize = 71;
		GlobalState[] initialState = new GlobalState[2];
		for(int i=0; i<2; i++) {
			State initial;
			HashSet<State> set = new HashSet<State>();
			for(int j=0; j<sampleSize; j++) {
				initial = new UnitIntervalParameter(0.5, "theta[" + (j+1) + "]");
				set.add(initial);
			}
			// A starting mean of 0.5 with concentration 1000 gives each theta a Beta(500, 500)
			// prior at the start.
			initial = new UnitIntervalParameter(0.5, "thetaMean");
			set.add(initial);
			// No kernel in the sweep updates thetaConcentration, so it stays at 1000 for the whole
			// run and is only read.
			initial = new PositiveParameter(1000.0, "thetaConcentration");
			set.add(initial);
			initialState[i] = new GlobalState(set);
		}

		DensityCalculator thetaMeanPrior = new UnitIntervalParameter.UniformPrior();

		/********************************************************/
		// local class implementing the conditional density of the probabilities given the Beta parameters in the state
		class ProbabilitiesConditionalDensity implements DensityCalculator {
			private static final long serialVersionUID = 1L;
			private final int numThetas;

			public ProbabilitiesConditionalDensity(int n) {
				this.numThetas = n;
			}

			public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
				return logDensity(x, subStateName, 1.0, 1.0);
			}

			public double logDensity(GlobalState x, String subStateName, double priorTemp, double likelihoodTemp) throws AlgorithmException {
				double mean = ((UnitIntervalParameter) x.getSubState("thetaMean")).getValue();
				double conc = ((PositiveParameter) x.getSubState("thetaConcentration")).getValue();
				// mean must lie strictly inside (0,1) for both shapes to be positive. For example,
				// mean 0.1 with conc 1000 gives Beta(100, 900).
				double shape1 = mean * conc;
				double shape2 = (1.0-mean) * conc;
				double l = 0.0;
				for(int i=0; i<numThetas; i++) {
					UnitIntervalParameter thetaState = (UnitIntervalParameter) x.getSubState("theta[" + (i+1) + "]");
					// Every call visits all numThetas sub-states, so each thetaMean proposal costs
					// one Beta log-density per egg mass.
					l += BetaDistribution.logpdf(thetaState.getValue(), shape1, shape2);
				}
				// Scaled by priorTemp, not likelihoodTemp, because these are the priors of the
				// theta values even though the wrapper uses them as the likelihood of thetaMean.
				return l * priorTemp;
			}

			public DensityCalculator makeCopy() {
				return new ProbabilitiesConditionalDensity(this.numThetas);
			}

			public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
				if(!(x.getSubState("thetaMean") instanceof UnitIntervalParameter)) {
					throw new AlgorithmException("Conditional density not compatible with given state.");
				}
				if(!(x.getSubState("thetaConcentration") instanceof PositiveParameter)) {
					throw new AlgorithmException("Conditional density not compatible with given state.");
				}
				// The names checked here must match the "theta[i+1]" names built in the initial
				// states.
				for(int i=0; i<numThetas; i++) {
					if(!(x.getSubState("theta[" + (i+1) + "]") instanceof UnitIntervalParameter)) {
						throw new AlgorithmException("Conditional density not compatible with given state.");
					}
				}
			}
		}
		/********************************************************/

		DensityCalculator thetaMeanLikelihood = new ProbabilitiesConditionalDensity(sampleSize);

		ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
		KernelWrapper thetaMeanKernelWrapper;
		Kernel thetaMeanKernel = new UnitIntervalParameter.BetaProposalWithNudge(2000.0, 0.005);
		thetaMeanKernelWrapper = new MetropolisHastingsKernelWrapper(thetaMeanKernel, thetaMeanPrior, thetaMeanLikelihood, "thetaMean");
		// Added first, so each sweep updates thetaMean before redrawing the thetas from it.
		kernelWrapperList.add(thetaMeanKernelWrapper);

		/********************************************************/
		// local class implementing the Gibbs full conditional distribution of one probability
		GibbsKernelWrapper.GibbsKernel thetaKernel;
		KernelWrapper thetaKernelWrapper;
		for(int i=0; i<sampleSize; i++) {
			class ProbabilityFCD extends GibbsKernelWrapper.GibbsKernelShortcut {
				private static final long serialVersionUID = 1L;
				private final int index;
				private final int y;
				private final int n;
				private BetaDistribution betaSampler;

				public ProbabilityFCD(int i, int count, int total) {
					this.index = i;
					this.y = count;
					this.n = total;
					this.betaSampler = new BetaDistribution(1.0, 1.0);
				}

				public void sample(GlobalState theState, String subStateName, double priorTemp, double likelihoodTemp) throws AlgorithmException {
					// Mean and concentration are read from the state on every call, so each draw
					// uses the current thetaMean.
					double mean = ((UnitIntervalParameter) theState.getSubState("thetaMean")).getValue();
					double conc = ((PositiveParameter) theState.getSubState("thetaConcentration")).getValue();
					double priorShape1 = mean * conc;
					double priorShape2 = (1.0-mean) * conc;
					// Tempered full conditional. At temperatures 1 it is Beta(y + mean*conc, n - y
					// + (1-mean)*conc), so y=0, n=20, mean 0.5 and conc 1000 give Beta(500, 520).
					double a = likelihoodTemp*y + priorTemp*(priorShape1-1.0) + 1.0;
					double b = likelihoodTemp*(n-y) + priorTemp*(priorShape2-1.0) + 1.0;
					double newTheta = betaSampler.sample(a, b);
					UnitIntervalParameter thetaState = (UnitIntervalParameter) theState.getSubState("theta[" + (index+1) + "]");
					thetaState.setValue(newTheta);
				}

				public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
					this.sample(theState, subStateName, 1.0, 1.0);
					return Double.NaN;	// no Hastings ratio is returned by this Kernel
				}

				public void resetRandomEngineSeed() {
					betaSampler.resetRandomEngineSeed();
				}

				public Kernel makeCopy() {
					// Only the index and data are carried over, and the copy builds its own
					// BetaDistribution.
					return new ProbabilityFCD(index, this.y, this.n);
				}

				public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
					State thetaState = x.getSubState("theta[" + (index+1) + "]");
					if(!(thetaState instanceof UnitIntervalParameter)) {
						throw new AlgorithmException("Gibbs Kernel not compatible with given state.");
					}
				}
			}
			/********************************************************/
			thetaKernel = new ProbabilityFCD(i, y[i], n[i]);
			thetaKernelWrapper = new GibbsKernelWrapper(thetaKernel, "theta[" + (i+1) + "]");
			kernelWrapperList.add(thetaKernelWrapper);
		}

		KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal", kernelWrapperList);

		// begin the Markov chain
		Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);
		myChain.run(1000, 500, 2, null);
		return;
	}
}
