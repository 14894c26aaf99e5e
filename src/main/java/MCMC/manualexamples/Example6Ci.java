/*
 * Fits per-group success probabilities by Gibbs sampling instead of Metropolis-Hastings. Each
 * theta[i + 1] is drawn directly from a Beta full conditional built from its counts and Beta prior
 * shapes, with separate temperatures on the likelihood and prior parts. There is one Gibbs wrapper
 * per parameter, these are swept in list order, and a Chain runs from two starting states with
 * every parameter at 0.5.
 */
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

public class Example6Ci {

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
    for (int i = 0; i < 2; ++i) {
      final HashSet<State> set = new HashSet<State>();
      for (int j = 0; j < sampleSize; ++j) {
        final UnitIntervalParameter theta = new UnitIntervalParameter(.5, "theta[" + (j + 1) + "]");
        set.add(theta);
      }
      initialState[i] = new GlobalState(set);
    }

    final ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
    for (int i = 0; i < sampleSize; ++i) {
      class ProbabilityFCD extends GibbsKernelWrapper.GibbsKernelShortcut {

        private static final long serialVersionUID = 1L;

        // Fields
        private final int index;
        private final int y;
        private final int n;
        /**
         * The sampler is created with shapes 1 and 1, but each call to sample below passes its own
         * shapes.
         */
        private BetaDistribution betaSampler;

        private final double priorShape1;
        private final double priorShape2;

        // Constructor
        public ProbabilityFCD(final int i, final int y, final int n, final double shape1,
            final double shape2) {
          index = i;
          this.y = y;
          this.n = n;

          betaSampler = new BetaDistribution(1, 1);

          priorShape1 = shape1;
          priorShape2 = shape2;
        }

        @Override
        public void sample(final GlobalState theState, final String subStateName,
            final double priorTemperature, final double likelihoodTemperature)
            throws AlgorithmException {
          // The shapes are a = tL * y + tP * (shape1 - 1) + 1 and b = tL * (n - y) + tP * (shape2
          // - 1) + 1. For example, y = 2, n = 20, prior shapes 1, 1 and both temperatures 1 give
          // Beta(3, 19); with tL = 0.5 this becomes Beta(2, 10). With prior shapes of 1, the prior
          // temperature has no effect, because shape - 1 is 0.
          final double newTheta = betaSampler.sample(likelihoodTemperature * y
              + priorTemperature * (priorShape1 - 1) + 1, likelihoodTemperature * (n - y)
              + priorTemperature * (priorShape2 - 1) + 1);
          // The draw is written into theta[index + 1], looked up by index rather than by
          // subStateName.
          final UnitIntervalParameter thetaState = (UnitIntervalParameter) theState
              .getSubState("theta[" + (index + 1) + "]");
          thetaState.setValue(newTheta);
        }

        @Override
        public double sample(final GlobalState theState, final String subStateName)
            throws AlgorithmException {
          sample(theState, subStateName, 1, 1);
          // The draw is written into the state, and the returned number is always NaN.
          return Double.NaN;
        }

        /**
         * Reseeding affects only this kernel's own Beta sampler.
         */
        public void resetRandomEngineSeed() {
          betaSampler.resetRandomEngineSeed();
        }

        @Override
        public Kernel makeCopy() {
          // The copy gets its own new Beta sampler through the constructor; it keeps the counts
          // and prior shapes.
          return new ProbabilityFCD(index, y, n, priorShape1, priorShape2);
        }

        @Override
        public void checkCompatibility(final GlobalState x, final String subStateName)
            throws AlgorithmException {
          if (!(x.getSubState("theta[" + (index + 1) + "]") instanceof UnitIntervalParameter)) {
            throw new AlgorithmException("Gibbs Kernel not compatible with given state.");
          }
        }
      }

      // Prior shapes 1 and 1 are given here for every group.
      final GibbsKernelWrapper.GibbsKernel thetaKernel = new ProbabilityFCD(i, y[i], n[i], 1, 1);
      final KernelWrapper thetaKernelWrapper = new GibbsKernelWrapper(thetaKernel, "theta[" + (i + 1)
          + "]");
      kernelWrapperList.add(thetaKernelWrapper);
    }

    final KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal",
        kernelWrapperList);

    final Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);
    myChain.run(1000, 500, 2, null);
  }
}
