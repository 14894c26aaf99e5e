package MCMC.standardmodel;

import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.PositiveParameter;
import MCMC.ProbabilityVector;
import MCMC.State;
import MCMC.SweepKernelWrapper;

import sequencemodels.DNAAlphabet;
import sequencemodels.StaticLikelihoodCalculator;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

/**
 * A class that implements state for the HKY85 substitution model.
 * There are two free parameters other than the branch lengths.
 * <ul><li>The transition/transversion rate ratio <code>TTRatio</code> (a positive value).
 * <li>The stationary probability vector <code>composition</code> (with length 4, in the order A, G, C, T).
 * </ul>
 * <p>
 * The alphabet associated with the parameterization is an instance of DNAAlphabet and the rate matrix is set
 * from the given parameters upon construction.
 * Uses ProbabilityVector with length fixed at 4 to store the composition vector.
 * <p>
 *
 * Stores two sub-states.
 * <ul><li><code>compositionName</code> - a ProbabilityVector of length 4 corresponding to the stationary distribution
 * <li><code>ttRatioName</code> - a PositiveParameter corresponding to the transition/transversion rate ratio <code>TTRatio</code>
 * </ul>
 * <p>
 * Note that <code>getSubState(String name)</code> should return the vector using <code>compositionName</code> and
 * a PositiveParameter using <code>ttRatioName</code>. The names are of the form <code>StateName+"Composition"</code>
 * and <code>StateName+"TTRatio"</code> respectively, where <code>StateName</code> is the name of the State.
 *
 */
public class HKY85Parameters extends SubstitutionModelParameters {

  //Inner classes for proposals
	/**
	 * Inner class, defines a proposal for the transition/transversion rate. Implemented as a multiplicative random
	 * walk as in PositiveParameter.LogNormalProposal.
	 *
	 */
  protected static class TTRatioLogNormalProposal extends PositiveParameter.LogNormalProposal {

	private static final long serialVersionUID = 1L;
	protected String nameEnclosingState;
  protected String nameTreeState;
  protected String nameRateParams;
  /** constructor.
   * @param sdProp the standard deviation of the log transform of the transition/transversion ratio
   * @param nameEnclosingState the name of the state class containing the trans/trans ratio
   * @param nameTreeState the name of the tree state
   * @param nameRateParams the name of the DiscreteGammaRateParameters state
   */
  protected TTRatioLogNormalProposal(double sdProp, String nameEnclosingState, String nameTreeState, String nameRateParams) {
    super(sdProp);
    this.nameEnclosingState = nameEnclosingState;
    this.nameTreeState = nameTreeState;
    this.nameRateParams = nameRateParams;
  }


  //method inherits	documentation
  @Override
  public void checkCompatibility(GlobalState x, String subStateName)
                                          throws AlgorithmException {
    //Check that x and subStateName are compatible with this kernel's state in the correct way.
    if (!( x.getSubState(nameEnclosingState) instanceof HKY85Parameters))
      throw new AlgorithmException("Proposal for tt-ratio not compatible with given state.");
    // subStateName must be the tt-ratio sub-state's name, the enclosing name plus "TTRatio", as
    // the kernel wrapper passes it. The enclosing state's own name is rejected.
    if (!((HKY85Parameters) x.getSubState(nameEnclosingState)).getTTRatio().getName().equals(subStateName))
      throw new AlgorithmException("Incorrect name provided for enclosing state in HKY85Parameters.TTRatioLogNormalProposal.");


    State treeState = x.getSubState(nameTreeState);
    if (!(treeState instanceof HomoTreeState))
      throw new AlgorithmException("The global state must contain a HomoTreeState.");

    // sample calls updateAllStoredInformation on this object without a null check, so a missing
    // object is refused here.
    if (((HomoTreeState)treeState).getStoredLikelihoodInformation() == null)
      throw new AlgorithmException("Stored likelihood information cannot be null.");

    // A null nameRateParams means the across-site rate homogeneous model. A
    // DiscreteGammaRateParameters found by type in the global state then only triggers a printed
    // warning, not an exception.
    if (nameRateParams != null) {
      State rateParams = x.getSubState(nameRateParams);
      if (!(rateParams instanceof DiscreteGammaRateParameters))
        throw new AlgorithmException("The global state must contain discrete gamma rate parameters.");
    }
    else {
      State rateParams = x.getSubState(DiscreteGammaRateParameters.class);
      if (rateParams != null)
        System.out.println("Potential problem: HKY85Parameters.TTRatioLogNormalProposal is using across-site rate homogeneous model.");
    }
  }

  //method inherits	documentation
  /*Strategy is as follows. x holds current state, proposed state and b backup. If whichWay
   * is true we set the backup from the current state. If whichWay is false we copy the backup
   * into the state. */
  @Override
  public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay) {
    HKY85Parameters xh = (HKY85Parameters) theState.getSubState(nameEnclosingState);
    HKY85Parameters bh = (HKY85Parameters) theBackup.getSubState(nameEnclosingState);
    HomoTreeState xt = (HomoTreeState) theState.getSubState(nameTreeState);
    HomoTreeState bt = (HomoTreeState) theBackup.getSubState(nameTreeState);
    // The stored likelihood objects are exchanged by reference between state and backup on every
    // call, whichever way it goes, so no likelihood arrays are copied. After a store the state
    // holds the backup's old object, which is stale. That is only correct because sample rebuilds
    // all stored information from the root before it is read. Two swaps in a row put each object
    // back where it started, so a store followed by a restore hands the pre-proposal likelihoods
    // back to the state.
    StoredLikelihoodInformation intert = bt.getStoredLikelihoodInformation();

    //do the swap - this is all very specific
    bt.setStoredLikelihoodInformation(xt.getStoredLikelihoodInformation());
    xt.setStoredLikelihoodInformation(intert);

    // Only the tt-ratio value is copied. setTTRatio also rebuilds alpha, beta and Q on whichever
    // side receives the value, so both sides stay consistent.
    if (whichWay) {
      bh.setTTRatio(xh.getTTRatioValue());
    }
    else {
      xh.setTTRatio(bh.getTTRatioValue());
    }

  }

  //overrides method in superclass
  @Override
  public Kernel makeCopy() {
    return new TTRatioLogNormalProposal(sigma, nameEnclosingState, nameTreeState, nameRateParams);
  }


    /** Proposes a new value of the tt-ratio parameter and sets the parameter value in the enclosing state
     * to the new value. Then updates the stored likelihood information of the tree to match the new state.
     * @return the log of the ratio of the proposal densities.
     */
    @Override
    public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
      HKY85Parameters substParams = (HKY85Parameters) theState.getSubState(nameEnclosingState);
      // Propose a new value conditional on the old value of the state.
      double currv = substParams.getTTRatioValue();
      // The walk is taken on the log of the current value. propv is used directly as the new
      // ratio, and logDensityRatio gets both untransformed values so the transformation term is
      // included.
      double propv = sampler.sample(Math.log(currv), sigma);

      // The parameter must be set before the tree is updated. setTTRatio rebuilds alpha, beta and
      // Q, and updateAllStoredInformation reads the new values through theState. Reversing the two
      // would leave stored likelihoods computed for the old ratio.
      substParams.setTTRatio(propv);
      // Now we need to update the stored information in the tree.
      HomoTreeState treeState = (HomoTreeState)theState.getSubState(nameTreeState);
      treeState.getStoredLikelihoodInformation().updateAllStoredInformation(treeState.getTree().getRoot(),
                                               theState, nameEnclosingState, nameRateParams);
      //Return the log of the ratio of the proposal densities, scaled for transformation
      return logDensityRatio(currv, propv);
    }




  }


  /**
   * A Dirichlet proposal for the composition vector.
   *
   */
  protected static class CompositionDirichletProposal extends ProbabilityVector.DirichletProposal {

	private static final long serialVersionUID = 1L;
	protected String nameEnclosingState;
  protected String nameTreeState;
  protected String nameRateParams;

  /** constuctor.
   * @param concParam is parameter giving concentration of the component distributions.
   * @param nameEnclosingState the name of the state containing the composition
   * @param nameTreeState the name of the tree state
   * @param nameRateParams the name of the DiscreteGammaRateParameters state
	 *
	 */
  protected CompositionDirichletProposal(double concParam, String nameEnclosingState, String nameTreeState, String nameRateParams)
               throws AlgorithmException {
    // The length is fixed at 4 to match the A, G, C, T composition.
    super(4, concParam);
    this.nameEnclosingState = nameEnclosingState;
    this.nameTreeState = nameTreeState;
    this.nameRateParams = nameRateParams;
  }

  //overrides method in superclass
  @Override
  public void checkCompatibility(GlobalState x, String subStateName)
                                          throws AlgorithmException {
    //Check that x and subStateName are compatible with this kernel's state in the correct way.
    if (!( x.getSubState(nameEnclosingState) instanceof HKY85Parameters))
      throw new AlgorithmException("Proposal for composition not compatible with given state.");
    // subStateName must be the name of the composition sub-state, the enclosing name plus
    // "Composition".
    if (!((HKY85Parameters) x.getSubState(nameEnclosingState)).getComposition().getName().equals(subStateName))
      throw new AlgorithmException("Incorrect name provided for enclosing state in HKY85Parameters.CompositionDirichletProposal.");


    State treeState = x.getSubState(nameTreeState);
    if (!(treeState instanceof HomoTreeState))
      throw new AlgorithmException("The global state must contain a HomoTreeState.");

    if (((HomoTreeState)treeState).getStoredLikelihoodInformation() == null)
      throw new AlgorithmException("Stored likelihood information cannot be null.");

    // A null nameRateParams selects the rate homogeneous model; an unused gamma rate state only
    // prints a warning.
    if (nameRateParams != null) {
      State rateParams = x.getSubState(nameRateParams);
      if (!(rateParams instanceof DiscreteGammaRateParameters))
        throw new AlgorithmException("The global state must contain discrete gamma rate parameters.");
    }
    else {
      State rateParams = x.getSubState(DiscreteGammaRateParameters.class);
      if (rateParams != null)
        System.out.println("Potential problem: HKY85Parameters.CompositionDirichletProposal is using across-site rate homogeneous model.");
    }
  }

  //method inherits	documentation
  /*Strategy is as follows. x holds current state, proposed state and b backup. If whichWay
   * is true we set the backup from the current state. If whichWay is false we copy the backup
   * into the state. */
  @Override
  public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay) {
    HKY85Parameters xh = (HKY85Parameters) theState.getSubState(nameEnclosingState);
    HKY85Parameters bh = (HKY85Parameters) theBackup.getSubState(nameEnclosingState);
    HomoTreeState xt = (HomoTreeState) theState.getSubState(nameTreeState);
    HomoTreeState bt = (HomoTreeState) theBackup.getSubState(nameTreeState);
    // This is the same reference swap of stored likelihood information as in the tt-ratio
    // proposal. It is correct only because sample rebuilds everything from the root.
    StoredLikelihoodInformation intert = bt.getStoredLikelihoodInformation();

    //do the swap - this is all very specific
    bt.setStoredLikelihoodInformation(xt.getStoredLikelihoodInformation());
    xt.setStoredLikelihoodInformation(intert);

    // Only the composition is copied. setComposition rebuilds the rate parameters on the receiving
    // side.
    if (whichWay) {
      bh.setComposition(xh.getCompositionValue());
    }
    else {
      xh.setComposition(bh.getCompositionValue());
    }
  }

  //overrides method in superclass
  @Override
  public Kernel makeCopy() {
    // If the constructor throws, the message is printed and null is returned instead of a kernel.
    Kernel p = null;
    try {
        p = new CompositionDirichletProposal(concParam, nameEnclosingState, nameTreeState, nameRateParams);
    }
    catch (AlgorithmException anEx) {
      System.out.println("Problem making copy of CompositionDirichletProposal. " +
                         "This should not be possible.");
    }

    return p;
  }


    //overrides method in superclass
    @Override
    public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
      HKY85Parameters substParams = (HKY85Parameters) theState.getSubState(nameEnclosingState);
      // Propose a new value conditional on the old value of the state.
      double [] currv = substParams.getCompositionValue();
      double [] propv = sampler.sample(currv, concParam);

      // The composition is set before the tree is updated, so that the stored information is
      // rebuilt from the new rate parameters.
      substParams.setComposition(propv);
      // Now we need to update the stored information in the tree.
      HomoTreeState treeState = (HomoTreeState)theState.getSubState(nameTreeState);
      treeState.getStoredLikelihoodInformation().updateAllStoredInformation(treeState.getTree().getRoot(),
                                               theState, nameEnclosingState, nameRateParams);
      // Return the log of the ratio of the proposal densities, scaled for transformation
      return logDensityRatio(currv, propv);
    }

  }

  /**
   * A Dirichlet proposal with nudge (0.05) for the composition vector.
   *
   */
  protected static class CompositionDirichletProposalWithNudge extends ProbabilityVector.DirichletProposalWithNudge {

	private static final long serialVersionUID = 1L;
	protected String nameEnclosingState;
  protected String nameTreeState;
  protected String nameRateParams;

  /** constuctor.
   * @param concParam is parameter giving concentration of the component distributions.
   * @param nameEnclosingState the name of the state containing the composition
   * @param nameTreeState the name of the tree state
   * @param nameRateParams the name of the DiscreteGammaRateParameters state
	 *
	 */
  protected CompositionDirichletProposalWithNudge(double concParam, String nameEnclosingState, String nameTreeState, String nameRateParams)
               throws AlgorithmException {
    // The length is 4, and the nudge of 0.05 is passed to DirichletProposalWithNudge.
    super(4, concParam, .05);
    this.nameEnclosingState = nameEnclosingState;
    this.nameTreeState = nameTreeState;
    this.nameRateParams = nameRateParams;
  }

  //overrides method in superclass
  @Override
  public void checkCompatibility(GlobalState x, String subStateName)
                                          throws AlgorithmException {
    //Check that x and subStateName are compatible with this kernel's state in the correct way.
    if (!( x.getSubState(nameEnclosingState) instanceof HKY85Parameters))
      throw new AlgorithmException("Proposal for composition not compatible with given state.");
    if (!((HKY85Parameters) x.getSubState(nameEnclosingState)).getComposition().getName().equals(subStateName))
      throw new AlgorithmException("Incorrect name provided for enclosing state in HKY85Parameters.CompositionDirichletProposal.");


    State treeState = x.getSubState(nameTreeState);
    if (!(treeState instanceof HomoTreeState))
      throw new AlgorithmException("The global state must contain a HomoTreeState.");

    if (((HomoTreeState)treeState).getStoredLikelihoodInformation() == null)
      throw new AlgorithmException("Stored likelihood information cannot be null.");

    if (nameRateParams != null) {
      State rateParams = x.getSubState(nameRateParams);
      if (!(rateParams instanceof DiscreteGammaRateParameters))
        throw new AlgorithmException("The global state must contain discrete gamma rate parameters.");
    }
    else {
      State rateParams = x.getSubState(DiscreteGammaRateParameters.class);
      if (rateParams != null)
        System.out.println("Potential problem: HKY85Parameters.CompositionDirichletProposal is using across-site rate homogeneous model.");
    }
  }

  //method inherits	documentation
  /*Strategy is as follows. x holds current state, proposed state and b backup. If whichWay
   * is true we set the backup from the current state. If whichWay is false we copy the backup
   * into the state. */
  @Override
  public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay) {
    HKY85Parameters xh = (HKY85Parameters) theState.getSubState(nameEnclosingState);
    HKY85Parameters bh = (HKY85Parameters) theBackup.getSubState(nameEnclosingState);
    HomoTreeState xt = (HomoTreeState) theState.getSubState(nameTreeState);
    HomoTreeState bt = (HomoTreeState) theBackup.getSubState(nameTreeState);
    // This is the same reference swap as in the other proposals, relying on sample to rebuild all
    // stored information.
    StoredLikelihoodInformation intert = bt.getStoredLikelihoodInformation();

    //do the swap - this is all very specific
    bt.setStoredLikelihoodInformation(xt.getStoredLikelihoodInformation());
    xt.setStoredLikelihoodInformation(intert);

    if (whichWay) {
      bh.setComposition(xh.getCompositionValue());
    }
    else {
      xh.setComposition(bh.getCompositionValue());
    }
  }

  //overrides method in superclass
  @Override
  public Kernel makeCopy() {
    // On a constructor failure, null is returned after the message is printed.
    Kernel p = null;
    try {
        p = new CompositionDirichletProposalWithNudge(concParam, nameEnclosingState, nameTreeState, nameRateParams);
    }
    catch (AlgorithmException anEx) {
      System.out.println("Problem making copy of CompositionDirichletProposal. " +
                         "This should not be possible.");
    }

    return p;
  }


    //overrides method in superclass
    @Override
    public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
      HKY85Parameters substParams = (HKY85Parameters) theState.getSubState(nameEnclosingState);
      // Propose a new value conditional on the old value of the state.
      double [] currv = substParams.getCompositionValue();
      double [] propv = sampler.sample(currv, concParam);

      // The composition is set first, because the tree update reads the rate parameters derived
      // from it.
      substParams.setComposition(propv);
      // Now we need to update the stored information in the tree.
      HomoTreeState treeState = (HomoTreeState)theState.getSubState(nameTreeState);
      treeState.getStoredLikelihoodInformation().updateAllStoredInformation(treeState.getTree().getRoot(),
                                               theState, nameEnclosingState, nameRateParams);
      // Return the log of the ratio of the proposal densities, scaled for transformation
      return logDensityRatio(currv, propv);
    }

  }

  /**
   * A kernel for the composition based on a Dirichlet independence sampler proposal.
   *
   */
  protected static class CompositionDirichletIndependenceSamplerProposal extends ProbabilityVector.DirichletIndependenceSamplerProposal {

	private static final long serialVersionUID = 1L;
	protected String nameEnclosingState;
  protected String nameTreeState;
  protected String nameRateParams;
  protected double concParam;
  protected double [] meanVector;
  protected int nits;

  /** constuctor.
   * @param mean is the vector that gives the mean of the proposal distribution.
   * @param conc is parameter giving concentration of the component distributions.
   * @param nameEnclosingState the name of the state containing the composition
   * @param nameTreeState the name of the tree state
   * @param nameRateParams the name of the DiscreteGammaRateParameters state
	 *
	 */
  protected CompositionDirichletIndependenceSamplerProposal(double [] mean, double conc, String nameEnclosingState, String nameTreeState, String nameRateParams)
               throws AlgorithmException {
    super(mean, conc);
    this.nameEnclosingState = nameEnclosingState;
    this.nameTreeState = nameTreeState;
    this.nameRateParams = nameRateParams;
    // The concentration is kept here so that makeCopy can rebuild the same proposal.
    this.concParam = conc;
    // This keeps its own copy of the first four entries of mean for makeCopy. mean must have at
    // least four entries or arraycopy throws.
    meanVector = new double[4];
    System.arraycopy(mean, 0, meanVector, 0, 4);
  }

  //overrides method in superclass
  @Override
  public void checkCompatibility(GlobalState x, String subStateName)
                                          throws AlgorithmException {
    //Check that x and subStateName are compatible with this kernel's state in the correct way.
    if (!( x.getSubState(nameEnclosingState) instanceof HKY85Parameters))
      throw new AlgorithmException("Proposal for composition not compatible with given state.");
    if (!((HKY85Parameters) x.getSubState(nameEnclosingState)).getComposition().getName().equals(subStateName))
      throw new AlgorithmException("Incorrect name provided for enclosing state in RootInferenceParam.CompositionDirichletProposal.");


    State treeState = x.getSubState(nameTreeState);
    if (!(treeState instanceof HomoTreeState))
      throw new AlgorithmException("The global state must contain a HomoRootedTreeState.");

    if (((HomoTreeState)treeState).getStoredLikelihoodInformation() == null)
      throw new AlgorithmException("Stored likelihood information cannot be null.");

    if (nameRateParams != null) {
      State rateParams = x.getSubState(nameRateParams);
      if (!(rateParams instanceof DiscreteGammaRateParameters))
        throw new AlgorithmException("The global state must contain discrete gamma rate parameters.");
    }
    else {
      State rateParams = x.getSubState(DiscreteGammaRateParameters.class);
      if (rateParams != null)
        System.out.println("Potential problem: RootInferenceParam.CompositionDirichletProposal is using across-site rate homogeneous model.");
    }
  }

  //method inherits	documentation
  /*Strategy is as follows. x holds current state, proposed state and b backup. If whichWay
   * is true we set the backup from the current state. If whichWay is false we copy the backup
   * into the state. */
  @Override
  public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay) {
    HKY85Parameters xh = (HKY85Parameters) theState.getSubState(nameEnclosingState);
    HKY85Parameters bh = (HKY85Parameters) theBackup.getSubState(nameEnclosingState);
    HomoTreeState xt = (HomoTreeState) theState.getSubState(nameTreeState);
    HomoTreeState bt = (HomoTreeState) theBackup.getSubState(nameTreeState);
    // This is the same reference swap as in the other proposals, relying on sample to rebuild all
    // stored information.
    StoredLikelihoodInformation intert = bt.getStoredLikelihoodInformation();

    //do the swap - this is all very specific
    bt.setStoredLikelihoodInformation(xt.getStoredLikelihoodInformation());
    xt.setStoredLikelihoodInformation(intert);

    if (whichWay) {
      bh.setComposition(xh.getCompositionValue());
    }
    else {
      xh.setComposition(bh.getCompositionValue());
    }
  }

  //overrides method in superclass
  @Override
  public Kernel makeCopy() {
    // On a constructor failure, null is returned after the message is printed.
    Kernel p = null;
    try {
        p = new CompositionDirichletIndependenceSamplerProposal(meanVector, concParam, nameEnclosingState, nameTreeState, nameRateParams);
    }
    catch (AlgorithmException anEx) {
      System.out.println("Problem making copy of CompositionDirichletProposal. " +
                         "This should not be possible.");
    }

    return p;
  }


    //overrides method in superclass
    @Override
    public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
      HKY85Parameters substParams = (HKY85Parameters) theState.getSubState(nameEnclosingState);
      // An independence sampler: the draw comes from the fixed density around the mean.
      double [] currv = substParams.getCompositionValue();
      double [] propv = sampler.sample();

      // The composition is set first, because the tree update reads the rate parameters derived
      // from it.
      substParams.setComposition(propv);
      // Now we need to update the stored information in the tree.
      HomoTreeState treeState = (HomoTreeState)theState.getSubState(nameTreeState);
      treeState.getStoredLikelihoodInformation().updateAllStoredInformation(treeState.getTree().getRoot(),
                                               theState, nameEnclosingState, nameRateParams);
      // Return the log of the ratio of the proposal densities, scaled for transformation
      return logDensityRatio(currv, propv);
    }

  }




  //Static nested classes to give kernel functions

  /** Wrapper for Kernels that moves substitution parameters in the locus - combines composition and
   * TT-ratio moves.
   *
   */
  public static class HKY85ParametersKernelWrapper extends SweepKernelWrapper {
    /** Constructs a Metropolis Hastings kernel that moves the composition vector and TT-ratio parameters. Combines
     * a composition proposal and a TT-ratio proposal using a <code>SweepKernelWrapper</code>.
     * @param compositionPrior is a DensityCalculator that gives the prior for the composition. For example, a DirichletDensity object.
     * @param ttRatioPrior is a DensityCalculator that gives the prior for the TT-ratio. For example, a LogNormalParameterDensity object.
     * @param likelihoodDC is a DensityCalculator that gives the likelihood for the state
     * @param cp is a double giving the parameter for the composition Dirichlet MHwMoves.
     * @param sd is a double giving the standard deviation parameter for the TT-ratio MHwMoves.
     * @param name is the name of the HKY85Parameters object.
     * @param treeStateName is the name of the tree state
     * @param nameRateParams is the name of the DiscreteGammaRateParameters state
     */
    public HKY85ParametersKernelWrapper(DensityCalculator compositionPrior, DensityCalculator ttRatioPrior, DensityCalculator likelihoodDC, double cp, double sd, String name, String treeStateName, String nameRateParams)
    	throws AlgorithmException {
      super("Overall proposal for HKY85 parameters");

      // The wrapper uses the nudged Dirichlet proposal for the composition. Both kernels get the
      // same tree and rate-parameter names, so they update the same stored likelihoods.
      Kernel compositionKernel = new CompositionDirichletProposalWithNudge(cp, name, treeStateName, nameRateParams);
      Kernel ttRatioKernel = new TTRatioLogNormalProposal(sd, name, treeStateName, nameRateParams);

      // Each move gets its own prior and Metropolis-Hastings wrapper but shares likelihoodDC. The
      // composition move is added before the tt-ratio move. These sub-state names must match those
      // built by the HKY85Parameters constructor, or checkCompatibility throws.
      addKernelWrapper(new MetropolisHastingsKernelWrapper(compositionKernel, compositionPrior, likelihoodDC, name+"Composition"));
      addKernelWrapper(new MetropolisHastingsKernelWrapper(ttRatioKernel, ttRatioPrior, likelihoodDC, name+"TTRatio"));
    }

  }


	private static final long serialVersionUID = 1L;
  private final String compositionName;
  private final String ttRatioName;
  private double alpha;
  private double beta;

/**
   * Constructs an HKY85Parameters object with dna sequence alphabet and stores the composition vector.
   * @param composition is a double array giving the composition vector to be set.
   * @param ttR is a double giving the transition/transversion ratio
   * @param name is a String giving the name of the state.
   * @throws AlgorithmException if the parameter states cannot be constructed.
   * @throws AlgorithmError if the composition vector is not of length 4.
   */
  public HKY85Parameters(double [] composition, double ttR, String name)	throws AlgorithmException {
	super(name, DNAAlphabet.getInstance());

    // The length check follows super because the superclass call must come first. A wrong length
    // throws AlgorithmError, not the declared AlgorithmException.
    if (composition.length != 4)
      throw new AlgorithmError("HKY85 model requires composition vector of length 4.");

    compositionName = name+"Composition";
    ttRatioName = name+"TTRatio";

    // The sub-state names are the state name plus "Composition" and "TTRatio". The kernel wrapper
    // and the proposals' checkCompatibility look them up under these same names.
    subStates.put(compositionName, new ProbabilityVector(composition, compositionName));
    subStates.put(ttRatioName, new PositiveParameter(ttR, ttRatioName));
    // setParameters reads both sub-states, so it must run after they are put into subStates.
    setParameters();
  }

  /** Sets the instantaneous rate matrix. Transitions (A-G, C-T) have rate alpha (the TT-ratio) times the
   * stationary probability of the target base, transversions have rate beta (1.0) times the stationary
   * probability of the target base. If normalization is on, alpha and beta are scaled by the normalizing factor.
   */
  protected void setParameters() {
    // First we need to set the rates
    alpha = getTTRatioValue();
    // beta is fixed at 1.0, so before normalization the tt-ratio alpha is the transition rate
    // relative to transversions.
    beta = 1.0;

	double piA = getCompositionValue(0);
	double piG = getCompositionValue(1);
	double piC = getCompositionValue(2);
	double piT = getCompositionValue(3);

	double piR = piA + piG;
	double piY = piC + piT;

	// Row i holds the rates out of base i, in A, G, C, T order. Each off-diagonal entry is a rate
	// times the target's stationary probability, and the diagonal makes the row sum to zero.
	// Example: pi all 0.25, alpha 2, beta 1 gives row A = (-1.0, 0.5, 0.25, 0.25).
	Q[0][0] = -(alpha*piG + beta*piY); Q[0][1] = alpha*piG; Q[0][2] = beta*piC; Q[0][3] = beta*piT;
	Q[1][0] = alpha*piA; Q[1][1] = -(alpha*piA + beta*piY); Q[1][2] = beta*piC; Q[1][3] = beta*piT;
	Q[2][0] = beta*piA; Q[2][1] = beta*piG; Q[2][2] = -(alpha*piT + beta*piR); Q[2][3] = alpha*piT;
	Q[3][0] = beta*piA; Q[3][1] = beta*piG; Q[3][2] = alpha*piC; Q[3][3] = -(alpha*piC + beta*piR);

    // Q has already been filled with the unscaled alpha and beta. When normalization is on, alpha
    // and beta are then divided by the factor returned from normalizeQ. getTransitionMatrix reads
    // only these scaled alpha and beta, never Q, so these divisions must stay after the Q fill.
    if (getNormQ()) {
      double [] pi = getCompositionValue();
      double fac = StaticLikelihoodCalculator.normalizeQ(Q, pi);
      beta /= fac;
      alpha /= fac;
    }

  }

  /**
   * Returns the reference to the TTRatio state kept internally in the HKY85Parameters object.
   * @return the reference to the TTRatio state kept in the HKY85Parameters object.
   */
  protected PositiveParameter getTTRatio() {return (PositiveParameter) subStates.get(ttRatioName);}

  /**
   * Returns the value of the TTRatio parameter kept internally in the HKY85Parameters object.
   * @return The current value of the TTRatio parameter.
   */
  public double getTTRatioValue() {	return getTTRatio().getValue();}


  /**
   * Sets the TTRatio state kept in the HKY85Parameters object. Then sets the rate matrix to be consistent with the new value.
   * @param value The value to which the TTRatio parameter should be set.
   */
  protected void setTTRatio(double value) {
    // Setting the value through getTTRatio().setValue alone would leave alpha, beta and Q for the
    // old ratio. The proposals change it only through this method.
    getTTRatio().setValue(value);
    this.setParameters();	//rate multipliers changed so reset the parameters.
  }


  /**
   * Returns the reference to the ProbabilityVector state keeping the composition values.
   * @return the reference to the ProbabilityVector state keeping the composition values.
   */
   protected ProbabilityVector getComposition() {return (ProbabilityVector) subStates.get(compositionName);}

  /**
   * Returns the substitution model stationary probability vector (composition).
   * @return the substitution model stationary probability vector (composition).
   */
  public double[] getCompositionValue() {	return getComposition().getValue();}

  /**
   * Returns the value of the <code>i</code>th component of the substitution model stationary probability vector (composition).
   * Components are in the order A, G, C, T.
   * @param i index of the component in the vector to return.
   * @return the value of the <code>i</code>th component of the substitution model stationary probability vector (composition).
   * @throws ArrayIndexOutOfBoundsException if <code>i</code> does not lie between 0 and 3.
   */
  public double getCompositionValue(int i) {
    // The explicit range check makes an index outside 0..3 fail here with a model-specific
    // message.
    if ((i < 0) || (i > 3)) {
      throw new ArrayIndexOutOfBoundsException("Index for stationary prob of HKY85 model must lie between 0 and 3.");
    }
    return getComposition().getValue(i);
  }

  /**
   * Sets the stationary probability vector (composition). Then sets the rate matrix to be consistent with the new composition values.
   * @param value is a double array giving the values for the stationary probability vector.
   */
  protected void setComposition(double [] value) {
    // As with setTTRatio, going through this method is what keeps alpha, beta and Q in step with
    // the composition.
    getComposition().setValue(value);
    this.setParameters();	//composition vector changed so reset the parameters.
  }


  //Methods for calculating transition probabilities from rate matrix

  //methods inherits documentation
  public double[][] getTransitionMatrix(double brlen)	{
	//Closed form HKY85 transition probabilities, each clamped to [0, 1].

	//first some useful values involving the time and rate parameters
	double piA = getCompositionValue(0);
	double piG = getCompositionValue(1);
	double piC = getCompositionValue(2);
	double piT = getCompositionValue(3);

	double piR = piA + piG;
	double piY = piC + piT;

	// cTime depends on beta alone and drives every transversion entry. acTime sets the split
	// between A and G in the purine rows, and caTime the split between C and T in the pyrimidine
	// rows. At brlen 0 all three are 1 and, with a composition summing to 1, P is the identity. As
	// brlen grows, each row tends to the composition.
	double cTime = Math.exp(-beta*brlen);
	double acTime = Math.exp(-(piR*alpha + piY*beta)*brlen);
	double caTime = Math.exp(-(piY*alpha + piR*beta)*brlen);
	// YRratio and RYratio divide by piR and piY. A composition with both purines, or both
	// pyrimidines, at zero therefore gives non-finite intermediate values.
	double YRratio = piY/piR;
	double RYratio = 1.0/YRratio;

	double[][] P = new double[4][4];
	// Example: pi all 0.25, alpha 2, beta 1 and brlen ln 2 (about 0.693) give cTime 0.5 and acTime
	// about 0.354. Row A is then about (0.552, 0.198, 0.125, 0.125), which sums to 1. Clamping to
	// [0, 1] keeps rounding error from giving a value just outside the probability range.
	P[0][0] = Math.min(Math.max(0.0, piA + piA*YRratio*cTime + (piG/piR)*acTime), 1.0);
	P[0][1] = Math.min(Math.max(0.0, piG + piG*YRratio*cTime - (piG/piR)*acTime), 1.0);
	P[0][2] = Math.min(Math.max(0.0, piC*(1.0-cTime)), 1.0);
	P[0][3] = Math.min(Math.max(0.0, piT*(1.0-cTime)), 1.0);
	P[1][0] = Math.min(Math.max(0.0, piA + piA*YRratio*cTime - (piA/piR)*acTime), 1.0);
	P[1][1] = Math.min(Math.max(0.0, piG + piG*YRratio*cTime + (piA/piR)*acTime), 1.0);
	P[1][2] = Math.min(Math.max(0.0, piC*(1.0-cTime)), 1.0);
	P[1][3] = Math.min(Math.max(0.0, piT*(1.0-cTime)), 1.0);
	P[2][0] = Math.min(Math.max(0.0, piA*(1.0-cTime)), 1.0);
	P[2][1] = Math.min(Math.max(0.0, piG*(1.0-cTime)), 1.0);
	P[2][2] = Math.min(Math.max(0.0, piC + piC*RYratio*cTime + (piT/piY)*caTime), 1.0);
	P[2][3] = Math.min(Math.max(0.0, piT + piT*RYratio*cTime - (piT/piY)*caTime), 1.0);
	P[3][0] = Math.min(Math.max(0.0, piA*(1.0-cTime)), 1.0);
	P[3][1] = Math.min(Math.max(0.0, piG*(1.0-cTime)), 1.0);
	P[3][2] = Math.min(Math.max(0.0, piC + piC*RYratio*cTime - (piC/piY)*caTime), 1.0);
	P[3][3] = Math.min(Math.max(0.0, piT + piT*RYratio*cTime + (piC/piY)*caTime), 1.0);

	return P;
  }

  //method inherits	documentation
  public void getTransitionMatrix(double brlen, double[][] P)	{
    //calculate the transition matrix putting it into the supplied array
	//Closed form HKY85 transition probabilities, each clamped to [0, 1].

	//first some useful values involving the time and rate parameters
	double piA = getCompositionValue(0);
	double piG = getCompositionValue(1);
	double piC = getCompositionValue(2);
	double piT = getCompositionValue(3);

	double piR = piA + piG;
	double piY = piC + piT;

	double cTime = Math.exp(-beta*brlen);
	double acTime = Math.exp(-(piR*alpha + piY*beta)*brlen);
	double caTime = Math.exp(-(piY*alpha + piR*beta)*brlen);
	double YRratio = piY/piR;
	double RYratio = 1.0/YRratio;

	// These are the same formulas as getTransitionMatrix(double), written into the caller's array
	// instead of a new one. P must be at least 4 by 4.
	P[0][0] = Math.min(Math.max(0.0, piA + piA*YRratio*cTime + (piG/piR)*acTime), 1.0);
	P[0][1] = Math.min(Math.max(0.0, piG + piG*YRratio*cTime - (piG/piR)*acTime), 1.0);
	P[0][2] = Math.min(Math.max(0.0, piC*(1.0-cTime)), 1.0);
	P[0][3] = Math.min(Math.max(0.0, piT*(1.0-cTime)), 1.0);
	P[1][0] = Math.min(Math.max(0.0, piA + piA*YRratio*cTime - (piA/piR)*acTime), 1.0);
	P[1][1] = Math.min(Math.max(0.0, piG + piG*YRratio*cTime + (piA/piR)*acTime), 1.0);
	P[1][2] = Math.min(Math.max(0.0, piC*(1.0-cTime)), 1.0);
	P[1][3] = Math.min(Math.max(0.0, piT*(1.0-cTime)), 1.0);
	P[2][0] = Math.min(Math.max(0.0, piA*(1.0-cTime)), 1.0);
	P[2][1] = Math.min(Math.max(0.0, piG*(1.0-cTime)), 1.0);
	P[2][2] = Math.min(Math.max(0.0, piC + piC*RYratio*cTime + (piT/piY)*caTime), 1.0);
	P[2][3] = Math.min(Math.max(0.0, piT + piT*RYratio*cTime - (piT/piY)*caTime), 1.0);
	P[3][0] = Math.min(Math.max(0.0, piA*(1.0-cTime)), 1.0);
	P[3][1] = Math.min(Math.max(0.0, piG*(1.0-cTime)), 1.0);
	P[3][2] = Math.min(Math.max(0.0, piC + piC*RYratio*cTime - (piC/piY)*caTime), 1.0);
	P[3][3] = Math.min(Math.max(0.0, piT + piT*RYratio*cTime + (piC/piY)*caTime), 1.0);

  }

  //method inherits	documentation
  /** Returns a reference to the stationary distribution.
   * @return double array giving the stationary distribution.
   */
  public double[] getStationaryDistrib() {
    return getCompositionValue();
  }

  //method inherits	documentation
  /** Returns the p'th entry of the stationary distribution.
   * @return double giving the p'th entry.
   * @exception ArrayIndexOutOfBoundsException if p is out of bounds.
   */
  public double stationaryProb(int p) {
    return getCompositionValue(p);
  }


  //Methods for returning information about the state of the substitution model parameters

  /**
   * Returns a String describing the meaning of the parameter names. The String consists of a space
   * separated list of names: piA, piG, piC, piT, TT_ratio.
   * @see getValueString()
   */
  @Override
  public String getHeader() {
    return "piA piG piC piT TT_ratio";
  }

  /**
   * Returns a String giving the values of the parameters. The String consists of a
   * space separated list.
   * The order of the values is piA, piG, piC, piT, TT_ratio
   * @see getHeader()
   */
  @Override
  public String getValueString() {
    // The order must match getHeader: the four composition values, then the tt-ratio.
    return getComposition().getValueString() + " " + getTTRatio().getValueString();
  }


}
