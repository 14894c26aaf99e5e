/*
 * Declares an empty public class with no fields or methods.
 */
package MCMC.manualexamples;

public class BetaProposalWithNudgeAndLikelihood {
}
