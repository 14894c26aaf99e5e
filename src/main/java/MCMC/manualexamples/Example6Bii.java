/*
 * Runs the same binomial Metropolis-Hastings model as the plain version, but with a log-likelihood
 * cache on each parameter. Each theta records its log likelihood and recomputes it only when the
 * value is NaN. The kernel clears the cache after each proposal and copies it between the state
 * and its backup together with the value. This keeps each cached value matched to the value it
 * belongs to. The calculator for the last group adds up every cached value into the global state's
 * total log likelihood, and the calculator for the first group marks that total unknown.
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

public class Example6Bii {

  public static void main(final String[] args) throws AlgorithmException {
    final int[] y = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
        3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 5, 2, 5, 2, 7, 7, 3, 3, 2, 9, 10, 4, 4, 4, 4, 4,
        4, 4, 10, 4, 4, 4, 5, 11, 12, 5, 5, 6, 5, 6, 6, 6, 6, 16, 15, 15, 9, 4 };
    final int[] n = { 20, 20, 20, 20, 20, 20, 20, 19, 19, 19, 19, 18, 18, 17, 20, 20,
        20, 20, 19, 19, 18, 18, 27, 25, 24, 23, 20, 20, 20, 20, 20, 20, 10, 49, 19, 46,
        17, 49, 47, 20, 20, 13, 48, 50, 20, 20, 20, 20, 20, 20, 20, 48, 19, 19, 19, 22,
        46, 49, 20, 20, 23, 19, 22, 20, 20, 20, 52, 46, 47, 24, 14 };
    final int sampleSize = 71;
    final GlobalState[] initialState = new GlobalState[2];

    // Unit interval parameter that caches its log likelihood (NaN when not yet computed)
    class UnitIntervalParameterWithLikelihood extends UnitIntervalParameter {
      private static final long serialVersionUID = 0L;

      /**
       * NaN means the cached value is stale or has never been computed; a new parameter starts in
       * that state.
       */
      private double logLikelihood = Double.NaN;

      public UnitIntervalParameterWithLikelihood(final double u, final String s) {
        super(u, s);
      }

      public void setLogLikelihood(final double l) {
        logLikelihood = l;
      }

      public double getLogLikelihood() {
        return logLikelihood;
      }
    }

    for (int i = 0; i < 2; ++i) {
      final HashSet<State> set = new HashSet<State>();
      for (int j = 0; j < sampleSize; ++j) {
        // This must be the caching subclass, because the likelihood and the kernel cast every
        // theta to it; a plain UnitIntervalParameter would cause a ClassCastException.
        final UnitIntervalParameter theta = new UnitIntervalParameterWithLikelihood(.5, "theta["
            + (j + 1) + "]");
        set.add(theta);
      }
      initialState[i] = new GlobalState(set);
    }

    final DensityCalculator thetaPriorDC = new UnitIntervalParameter.BetaPrior(1, 1);

    class LikelihoodDC implements DensityCalculator {
      private static final long serialVersionUID = 1L;

      // Fields
      private final int index;
      private final int y;
      private final int n;
      /**
       * This is the number of groups. It decides which index triggers the summing of all cached
       * log likelihoods.
       */
      private final int nRatGroups;

      // Constructor
      public LikelihoodDC(final int i, final int y, final int n, final int nRatGroups) {
        index = i;
        this.y = y;
        this.n = n;
        this.nRatGroups = nRatGroups;
      }

      @Override
      public double logDensity(final GlobalState x, final String subStateName,
          final double priorTemperature, final double likelihoodTemperature)
          throws AlgorithmException {
        final UnitIntervalParameterWithLikelihood thetaState = (UnitIntervalParameterWithLikelihood) x
            .getSubState("theta[" + (index + 1) + "]");
        // The cache holds the untempered value; the temperature is applied only on return, so one
        // cached value serves every temperature.
        double s = thetaState.getLogLikelihood();
        if (Double.isNaN(s)) {
          final double theta = thetaState.getValue();
          // Computed only on a cache miss; for y = 2, n = 20, theta = 0.1 this gives about -6.502,
          // which is then stored on the parameter.
          s = y * Math.log(theta) + (n - y) * Math.log(1 - theta);
          thetaState.setLogLikelihood(s);
        }
        // The first group's evaluation marks the global total unknown, so a stale sum is not left
        // in place while parameters change.
        if (index == 0) {
          x.setLogLikelihood(Double.NaN);
        }
        // Sums this group's value with the cached values of every other group. For example, with
        // three groups, l = s + cached(theta[1]) + cached(theta[2]). Any cache that is still NaN
        // makes the sum NaN.
        if (index == nRatGroups - 1) {
          double l = s;
          for (int i = 0; i < nRatGroups - 1; ++i) {
            l += ((UnitIntervalParameterWithLikelihood) x.getSubState("theta[" + (i + 1) + "]"))
                .getLogLikelihood();
          }
          x.setLogLikelihood(l);
        }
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
        if (!(x.getSubState("theta[" + (index + 1) + "]") instanceof UnitIntervalParameter)) {
          throw new AlgorithmException("Likelihood not compatible with given state.");
        }
      }

      @Override
      public DensityCalculator makeCopy() {
        return new LikelihoodDC(index, y, n, nRatGroups);
      }
    }
    final DensityCalculator[] myLikelihoodDC = new LikelihoodDC[sampleSize];
    for (int i = 0; i < sampleSize; ++i) {
      // y.length is used as the group count, so the summing branch fires for the calculator with
      // index y.length - 1.
      myLikelihoodDC[i] = new LikelihoodDC(i, y[i], n[i], y.length);
    }

    final ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
    for (int i = 0; i < sampleSize; ++i) {
      // The class is declared inside the loop, but it is one class; each pass creates a fresh
      // kernel instance.
      class BetaProposalWithNudgeAndLikelihood extends UnitIntervalParameter.BetaProposalWithNudge {
        private static final long serialVersionUID = 0L;

        public BetaProposalWithNudgeAndLikelihood(final double t, final double del) {
          super(t, del);
        }

        /**
         * Copies the cached log likelihood together with the value in both directions. When
         * whichWay is false and the value is restored, the cache then matches the restored value,
         * not the rejected one.
         */
        @Override
        public void copyToOrFromBackup(final GlobalState theState, final GlobalState theBackup,
            final String subStateName, final boolean whichWay) {
          final UnitIntervalParameterWithLikelihood x = (UnitIntervalParameterWithLikelihood) theState
              .getSubState(subStateName);
          final UnitIntervalParameterWithLikelihood b = (UnitIntervalParameterWithLikelihood) theBackup
              .getSubState(subStateName);
          if (whichWay) {
            b.setValue(x.getValue());
            b.setLogLikelihood(x.getLogLikelihood());
          } else {
            x.setValue(b.getValue());
            x.setLogLikelihood(b.getLogLikelihood());
          }
        }

        @Override
        public double sample(final GlobalState theState, final String subStateName)
            throws AlgorithmException {
          // The value may change during sampling, so after the parent draws, the cache is set to
          // NaN and the next likelihood call recomputes it; the parent's return value passes
          // through unchanged.
          final double l = super.sample(theState, subStateName);
          final UnitIntervalParameterWithLikelihood curr = (UnitIntervalParameterWithLikelihood) theState
              .getSubState(subStateName);
          curr.setLogLikelihood(Double.NaN);
          return l;
        }

        @Override
        public Kernel makeCopy() {
          // tuningParam and nudge are inherited from the parent proposal, so the copy keeps the
          // same tuning.
          return new BetaProposalWithNudgeAndLikelihood(tuningParam, nudge);
        }

        @Override
        public void checkCompatibility(final GlobalState x, final String subStateName)
            throws AlgorithmException {
          // This check is stricter than the likelihood's: it requires the caching subclass, which
          // the casts in copyToOrFromBackup and sample depend on.
          if (!(x.getSubState(subStateName) instanceof UnitIntervalParameterWithLikelihood)) {
            throw new AlgorithmException(
                "Unit interval parameter (with likelihood) proposal not compatible with given state.");
          }
        }
      }
      final Kernel thetaKernel = new BetaProposalWithNudgeAndLikelihood(2.5, .005);
      final KernelWrapper thetaKernelWrapper = new MetropolisHastingsKernelWrapper(thetaKernel,
          thetaPriorDC, myLikelihoodDC[i], "theta[" + (i + 1) + "]");
      kernelWrapperList.add(thetaKernelWrapper);
    }

    final KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal",
        kernelWrapperList);

    final Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);
    myChain.run(1000, 500, 2, null);
  }
}
