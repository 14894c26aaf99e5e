/*
 * Samples every theta together in a single state named "theta", using a single Gibbs kernel. Two
 * starting states are built, each holding one set-of-probabilities object sized to the number of
 * groups. The kernel receives the full y and n arrays and the values 1, 1, and one wrapper ties it
 * to the name "theta". A Chain then runs from both starting states.
 */
package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.GibbsKernelWrapper;
import MCMC.GlobalState;
import MCMC.KernelWrapper;
import MCMC.State;

import java.util.HashSet;

import treebase.AlgorithmException;

public class Example6Cii {

  /**
   * Samples all theta parameters, held together in one set-of-probabilities state, with a single
   * Gibbs kernel.
   */
  public static void main(final String[] args) throws AlgorithmException {
    final int[] y = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
        3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 5, 2, 5, 2, 7, 7, 3, 3, 2, 9, 10, 4, 4, 4, 4, 4,
        4, 4, 10, 4, 4, 4, 5, 11, 12, 5, 5, 6, 5, 6, 6, 6, 6, 16, 15, 15, 9, 4 };
    final int[] n = { 20, 20, 20, 20, 20, 20, 20, 19, 19, 19, 19, 18, 18, 17, 20, 20,
        20, 20, 19, 19, 18, 18, 27, 25, 24, 23, 20, 20, 20, 20, 20, 20, 10, 49, 19, 46,
        17, 49, 47, 20, 20, 13, 48, 50, 20, 20, 20, 20, 20, 20, 20, 48, 19, 19, 19, 22,
        46, 49, 20, 20, 23, 19, 22, 20, 20, 20, 52, 46, 47, 24, 14 };
    // The size is taken from y, so it follows the data rather than being fixed.
    final int sampleSize = y.length;

    final GlobalState[] initialState = new GlobalState[2];
    for (int i = 0; i < 2; ++i) {
      final HashSet<State> set = new HashSet<State>();
      // The sub-state name "theta" must match the name given to the Gibbs wrapper below, or the
      // kernel cannot find its state.
      set.add(new SetOfProbabilities(sampleSize, "theta"));
      initialState[i] = new GlobalState(set);
    }

    final GibbsKernelWrapper.GibbsKernel thetasKernel = new SetOfProbabilities.SetOfProbabilitiesFCD(
        y, n, 1, 1);

    // A single wrapper updates the whole set in one step, so no sweep wrapper is needed.
    final KernelWrapper myKernelWrapper = new GibbsKernelWrapper(thetasKernel, "theta");

    final Chain myChain = new Chain(initialState[0], initialState[1], myKernelWrapper);
    myChain.run(1000, 500, 2, null);
  }
}
