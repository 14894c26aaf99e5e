/*
 * Fits a per-group success probability theta to paired counts (y[i] successes out of n[i] trials)
 * by Metropolis-Hastings. It builds two starting states, each holding 71 unit-interval parameters
 * named theta[1] to theta[71], all at 0.5. Each parameter gets its own wrapper that combines a
 * proposal kernel, one shared BetaPrior(1, 1) calculator and that group's binomial likelihood. A
 * sweep wrapper groups the per-parameter wrappers, and a Chain runs it from both starting states.
 */
package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.KernelWrapper;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.State;
import MCMC.SweepKernelWrapper;
import MCMC.UnitIntervalParameter;

import java.util.ArrayList;
import java.util.HashSet;

import treebase.AlgorithmException;

public class Example6Bi {

  public static void main(final String[] args) throws AlgorithmException {
    // y[i] and n[i] pair by index; entry i feeds the likelihood for theta[i + 1], so both arrays
    // must hold at least sampleSize entries.
    final int[] y = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
        3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 5, 2, 5, 2, 7, 7, 3, 3, 2, 9, 10, 4, 4, 4, 4, 4,
        4, 4, 10, 4, 4, 4, 5, 11, 12, 5, 5, 6, 5, 6, 6, 6, 6, 16, 15, 15, 9, 4 };
    final int[] n = { 20, 20, 20, 20, 20, 20, 20, 19, 19, 19, 19, 18, 18, 17, 20, 20,
        20, 20, 19, 19, 18, 18, 27, 25, 24, 23, 20, 20, 20, 20, 20, 20, 10, 49, 19, 46,
        17, 49, 47, 20, 20, 13, 48, 50, 20, 20, 20, 20, 20, 20, 20, 48, 19, 19, 19, 22,
        46, 49, 20, 20, 23, 19, 22, 20, 20, 20, 52, 46, 47, 24, 14 };
    final int sampleSize = 71;
    final GlobalState[] initialState = new GlobalState[2];
    for (int i = 0; i < 2; ++i) {
      final HashSet<State> set = new HashSet<State>();
      for (int j = 0; j < sampleSize; ++j) {
        // Names are 1-based while the arrays are 0-based; the likelihood and the kernel wrapper
        // look parameters up by this exact string, so the format must match theirs.
        final UnitIntervalParameter theta = new UnitIntervalParameter(.5, "theta[" + (j + 1) + "]");
        set.add(theta);
      }
      initialState[i] = new GlobalState(set);
    }

    // A single prior instance is shared by all of the wrappers built below.
    final DensityCalculator thetaPriorDC = new UnitIntervalParameter.BetaPrior(1, 1);

    // Computes the binomial log likelihood of one group without its constant binomial-coefficient
    // term; the fields are final and are fixed at construction.
    class LikelihoodDC implements DensityCalculator {
      private static final long serialVersionUID = 1L;

      // Fields
      private final int index;
      private final int y;
      private final int n;

      // Constructor
      public LikelihoodDC(final int i, final int y, final int n) {
        index = i;
        this.y = y;
        this.n = n;
      }

      @Override
      public double logDensity(final GlobalState x, final String subStateName,
          final double priorTemperature, final double likelihoodTemperature)
          throws AlgorithmException {
        // The parameter is found by name rather than through subStateName; for example, index 0
        // reads theta[1].
        final double theta = ((UnitIntervalParameter) x.getSubState("theta[" + (index + 1) + "]"))
            .getValue();
        // Worked example: y = 2, n = 20, theta = 0.1 gives 2 * ln 0.1 + 18 * ln 0.9 = -4.605 -
        // 1.897 = -6.502. A theta of exactly 0 or 1 makes a term negative infinity when its count
        // is positive.
        final double s = y * Math.log(theta) + (n - y) * Math.log(1 - theta);
        // Only the likelihood temperature scales the result; priorTemperature is not used here
        // because the prior term comes from the separate prior calculator.
        return s * likelihoodTemperature;
      }

      @Override
      public double logDensity(final GlobalState x, final String subStateName)
          throws AlgorithmException {
        return logDensity(x, subStateName, 1, 1);
      }

      @Override
      public void checkCompatibility(final GlobalState x, final String subStateName)
          throws AlgorithmException {
        // Only the type of the indexed parameter is checked; subStateName is not consulted.
        if (!(x.getSubState("theta[" + (index + 1) + "]") instanceof UnitIntervalParameter)) {
          throw new AlgorithmException("Likelihood not compatible with given state.");
        }
      }

      @Override
      public DensityCalculator makeCopy() {
        return new LikelihoodDC(index, y, n);
      }
    }
    final DensityCalculator[] myLikelihoodDC = new LikelihoodDC[sampleSize];
    for (int i = 0; i < sampleSize; ++i) {
      myLikelihoodDC[i] = new LikelihoodDC(i, y[i], n[i]);
    }

    final ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
    for (int i = 0; i < sampleSize; ++i) {
      // Each parameter gets its own kernel instance and its own wrapper, which targets the same
      // name that the likelihood reads.
      final Kernel thetaKernel = new UnitIntervalParameter.BetaProposalWithNudge(2.5, .005);
      final KernelWrapper thetaKernelWrapper = new MetropolisHastingsKernelWrapper(thetaKernel,
          thetaPriorDC, myLikelihoodDC[i], "theta[" + (i + 1) + "]");
      kernelWrapperList.add(thetaKernelWrapper);
    }

    // The per-parameter wrappers are passed to the sweep in list order, which is theta[1] first.
    final KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal",
        kernelWrapperList);

    final Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);
    myChain.run(1000, 500, 2, null);
  }
}
