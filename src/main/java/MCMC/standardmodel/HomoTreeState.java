/*
 * Defines a phylogenetic tree state for MCMC, plus its priors and proposal kernels. Branch lengths
 * are either independent gamma draws with fixed shape and scale, or gamma draws whose mean and
 * coefficient of variation are themselves sampled parameters. Proposals change one branch length,
 * apply NNI or apply SPR. The proposals pair each change with copies and key swaps of
 * StoredLikelihoodInformation between the live state and a backup, so cached likelihood terms
 * match whichever tree is kept. HomoTreeStateKernelWrapper's constructors put these pieces
 * together into sweeps of Metropolis-Hastings and Gibbs kernels.
 */
package MCMC.standardmodel;

import MCMC.DensityCalculator;
import MCMC.DensityCalculatorAndSampler;
import MCMC.GibbsKernelWrapper;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.PositiveParameter;
import MCMC.State;
import MCMC.SweepKernelWrapper;

import cern.jet.math.tdouble.DoubleArithmetic;
import cern.jet.random.tdouble.DoubleUniform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import simulation.BetaDistribution;
import simulation.CategoricalDistribution;
import simulation.GammaDistribution;
import simulation.InverseGammaDistribution;
import simulation.Random;

import treebase.AlgorithmException;
import treebase.Graph.Edge;
import treebase.Graph.Vertex;
import treebase.RootedTreeWithTopologicalOperations;

import treecomparison.TreeAlignment;

/**
 * Holds one rooted tree and, when built with a mean and coefficient of variation, two
 * PositiveParameter sub-states. Throughout the class, a non-empty subStates map is the only sign
 * that the correlated branch-length model is in use.
 */
public class HomoTreeState extends State {
	private static final long serialVersionUID = 1L;
	/**
	 * Cached per-edge likelihood data used by the proposals. It is set to null whenever the tree
	 * is rebuilt from a string, because its entries belong to the old tree's edges.
	 */
	private StoredLikelihoodInformation likeInf = null;
	protected RootedTreeWithTopologicalOperations theTree;
	protected final String meanBranchLengthName;
	protected final String coeffVarBranchLengthName;
	/**
	 * Fixed-prior form: no sub-states are added, so every accessor for mean or coefficient of
	 * variation below returns null or NaN.
	 */
	public HomoTreeState(RootedTreeWithTopologicalOperations t, StoredLikelihoodInformation l,
			String name) {
		super(name);
		this.theTree = t;
		meanBranchLengthName = null;
		coeffVarBranchLengthName = null;
		likeInf = l;
	}
	/**
	 * Correlated form. It registers the mean and coefficient of variation under the state's name
	 * plus a suffix, and the kernel wrapper later refers to those sub-states by the same suffixed
	 * names.
	 */
	public HomoTreeState(RootedTreeWithTopologicalOperations t, double mean, double cv, StoredLikelihoodInformation l,
			String name) {
		super(name);
		this.theTree = t;
		meanBranchLengthName = name+"MeanBranchLength";
		coeffVarBranchLengthName = name+"CoeffVarBranchLength";
		PositiveParameter p1 = new PositiveParameter(mean, meanBranchLengthName);
		PositiveParameter p2 = new PositiveParameter(cv, coeffVarBranchLengthName);
		subStates.put(meanBranchLengthName, p1);
		subStates.put(coeffVarBranchLengthName, p2);
		likeInf = l;
	}
	public RootedTreeWithTopologicalOperations getTree() {
		return this.theTree;
	}
	/**
	 * Returns null rather than looking up a missing key when the state was built without
	 * branch-length hyperparameters.
	 */
	public PositiveParameter getMeanBranchLength() {
		if (subStates.size()>0) return (PositiveParameter)subStates.get(meanBranchLengthName);
		return null;
	}
	/**
	 * NaN here makes any gamma shape or scale derived from it NaN, rather than throwing.
	 */
	public double getMeanBranchLengthValue() {
		if (subStates.size()==0) return Double.NaN;
		return getMeanBranchLength().getValue();
	}
	/**
	 * Private, yet MeanBranchLengthFCD can call it because it is a nested class. It is silently a
	 * no-op in the fixed-prior form.
	 */
	private void setMeanBranchLength(double l) {
		if (subStates.size()>0) getMeanBranchLength().setValue(l);
	}
	public PositiveParameter getCoeffVarBranchLength() {
		if (subStates.size()>0) return (PositiveParameter)subStates.get(coeffVarBranchLengthName);
		return null;
	}
	public double getCoeffVarBranchLengthValue() {
		if (subStates.size()==0) return Double.NaN;
		return getCoeffVarBranchLength().getValue();
	}
	public String getHeader() {
		String str = new String();
		if (subStates.size()>0)
			str += "meanBranchLength coeffVarBranchLength ";
		return str+name;
	}
	/**
	 * Fields are joined by single spaces: mean, coefficient of variation, then the ordered tree
	 * string. setValueFromString relies on the tree string holding no spaces.
	 */
	public String getValueString() {
		String str = new String();
		if (subStates.size()>0)
			str += getMeanBranchLength().getValueString()+" "
				+ getCoeffVarBranchLength().getValueString()+" ";
		return str+theTree.toOrderedString();
	}
	/**
	 * Expects exactly the layout written by getValueString; in the correlated form, token 0 is the
	 * mean, token 1 the coefficient of variation and token 2 the tree.
	 */
	public void setValueFromString(String str) throws AlgorithmException {
		if (subStates.size()==0) {
			theTree = new RootedTreeWithTopologicalOperations(str);
		} else {
			String[] strArray = str.split(" ");
			getMeanBranchLength().setValueFromString(strArray[0]);
			getCoeffVarBranchLength().setValueFromString(strArray[1]);
			theTree = new RootedTreeWithTopologicalOperations(strArray[2]);
		}
		likeInf = null;
	}
	/**
	 * Number of space-separated tokens in the string form, matching the two layouts parsed above.
	 */
	public int getLengthStringRepr() {
		return subStates.size()==0 ? 1 : 3;
	}
	/**
	 * Folds this sample into a running mean tree. Each edge here is matched to its best partner in
	 * the running mean's tree, and that partner's length becomes an incremental average. For
	 * example, with runningCount 3, a stored length of 0.2 and a new length of 0.6, the result is
	 * (0.2*3+0.6)/4 = 0.3.
	 */
	public void updateRunningMean(State runningMean, int runningCount) throws AlgorithmException {
		HomoTreeState x = (HomoTreeState)runningMean;
		TreeAlignment align = new TreeAlignment(theTree, x.theTree);
		Iterator<Edge> it = getTree().getEdgeIterator();
		while (it.hasNext()) {
			Edge e1 = it.next();
			Edge e2 = align.getBestMatch(e1);
			e2.setLength((e2.getLength()*runningCount+e1.getLength())/(runningCount+1));
		}
		if (subStates.size()>0) {
			getMeanBranchLength().updateRunningMean(x.getMeanBranchLength(), runningCount);
			getCoeffVarBranchLength().updateRunningMean(x.getCoeffVarBranchLength(), runningCount);
		}
	}
	public StoredLikelihoodInformation getStoredLikelihoodInformation() {
		return likeInf;
	}
	public void setStoredLikelihoodInformation(StoredLikelihoodInformation l) {
		this.likeInf = l;
	}
	
	/**
	 * Uniform prior over unrooted binary topologies. logProbTree equals minus the log of (2n-5)!!,
	 * the number of such trees, written as (n-3)log2 + log((n-3)!) - log((2n-5)!).
	 */
	protected static class UnrootedTopologyPrior implements DensityCalculator {
		private static final long serialVersionUID = 1L;
		protected final int numTaxa;
		protected double logProbTree;
		
		public UnrootedTopologyPrior(int nTaxa) {
			numTaxa = nTaxa;
			// For 4 taxa: log2 + log1 - log6 = log(1/3), one of three trees. For 5 taxa: 2log2 +
			// log2 - log120 = log(1/15).
			logProbTree = (nTaxa-3)*Math.log(2) + DoubleArithmetic.logFactorial(nTaxa-3)
							- DoubleArithmetic.logFactorial(2*nTaxa-5);
		}
		
		public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
			return logDensity(x, subStateName, 1.0, 1.0);
		}
		/**
		 * The value is constant for a fixed taxon count and is scaled only by the prior
		 * temperature; the likelihood temperature is ignored.
		 */
		public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature)
				throws AlgorithmException {
			return logProbTree*priorTemperature;
		}
		public DensityCalculator makeCopy() {
			return new UnrootedTopologyPrior(numTaxa);
		}
		/**
		 * The formula counts unrooted trees, so the rooted tree must be stored with a degree-3
		 * root standing for an unrooted one.
		 */
		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
			if (!(x.getSubState(subStateName) instanceof HomoTreeState))
				throw new AlgorithmException("Prior for topology not compatible with given state.");
			HomoTreeState treeState = (HomoTreeState)x.getSubState(subStateName);
			if (treeState.getTree().getRoot().degree()!=3)
				throw new AlgorithmException("Prior for HomoTreeState only applies to a degree 3 root.");
		}
	}
	/**
	 * Independent gamma prior with fixed shape and scale on every edge length. It works both as a
	 * density and as a sampler for drawing all lengths at once.
	 */
	protected static class BranchLengthConditionalPriorGivenTopology implements DensityCalculatorAndSampler {
		private static final long serialVersionUID = 1L;
		protected double shape;
		protected double scale;
		protected GammaDistribution sampler;
		
		public BranchLengthConditionalPriorGivenTopology(double shape, double scale) {
			this.shape = shape;
			this.scale = scale;
			sampler = new GammaDistribution(shape, scale);
		}
		public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
			return logDensity(x, subStateName, 1.0, 1.0);
		}
		/**
		 * Sums the gamma log density over all edges. Only the prior temperature scales the result.
		 */
		public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature)
				throws AlgorithmException {
			HomoTreeState xx = (HomoTreeState)x.getSubState(subStateName);
			double l = 0.0;
			Iterator<Edge> it = xx.getTree().getEdgeIterator();
			while (it.hasNext()) {
				double length = it.next().getLength();
				l += GammaDistribution.logpdf(length, shape, scale);
			}
			return l*priorTemperature;
		}
		public DensityCalculator makeCopy() {
			return new BranchLengthConditionalPriorGivenTopology(shape, scale);
		}
		/**
		 * Rejects states that carry mean and coefficient-of-variation sub-states, since those need
		 * the correlated subclass.
		 */
		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
			if (!(x.getSubState(subStateName) instanceof HomoTreeState))
				throw new AlgorithmException("Prior for branch lengths not compatible with given state.");
			HomoTreeState treeState = (HomoTreeState)x.getSubState(subStateName);
			if (treeState.subStates.size()>0)
				throw new AlgorithmException("State expects prior for variable mean branch length. "
						+ "This should not be possible.");
		}
		/**
		 * Draws a fresh length for every edge, visiting edges in the tree's ordered list.
		 */
		public void sample(GlobalState theState, String subStateName) throws AlgorithmException {
			HomoTreeState xx = (HomoTreeState)theState.getSubState(subStateName);
			ArrayList<Edge> orderedEdges = xx.getTree().getOrderedListOfEdges();
			for (Edge edge : orderedEdges)
				edge.setLength(sampler.sample());
		}
		public void resetRandomEngineSeed() {
			sampler.resetRandomEngineSeed();
		}
	}
	/**
	 * Gamma prior whose shape and scale are rebuilt from the state's mean and coefficient of
	 * variation on every call. The NaN values passed to the superclass are overwritten before use,
	 * so the inherited fields hold whatever the last call computed.
	 */
	protected static class BranchLengthConditionalCorrelatedPriorGivenTopology
			extends BranchLengthConditionalPriorGivenTopology {
		private static final long serialVersionUID = 1L;

		public BranchLengthConditionalCorrelatedPriorGivenTopology() {
			super(Double.NaN, Double.NaN);
		}
		public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature)
				throws AlgorithmException {
			HomoTreeState xx = (HomoTreeState)x.getSubState(subStateName);
			double mean = xx.getMeanBranchLengthValue();
			double coeffVar = xx.getCoeffVarBranchLengthValue();
			// The gamma with shape 1/cv^2 and scale cv^2*mean has mean equal to mean and
			// coefficient of variation equal to cv. For example, mean 0.1 and cv 0.5 give shape 4
			// and scale 0.025.
			shape = 1/(coeffVar*coeffVar);
			scale = coeffVar*coeffVar*mean;
			double l = 0.0;
			Iterator<Edge> it = xx.getTree().getEdgeIterator();
			while (it.hasNext()) {
				double length = it.next().getLength();
				l += GammaDistribution.logpdf(length, shape, scale);
			}
			return l*priorTemperature;
		}
		public DensityCalculator makeCopy() {
			return new BranchLengthConditionalCorrelatedPriorGivenTopology();
		}
		/**
		 * The reverse of the superclass check: the state must carry the two hyperparameter
		 * sub-states, or the values read below would be NaN.
		 */
		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
			if (!(x.getSubState(subStateName) instanceof HomoTreeState))
				throw new AlgorithmException("Prior for branch lengths not compatible with given state.");
			HomoTreeState treeState = (HomoTreeState)x.getSubState(subStateName);
			if (treeState.subStates.size()==0)
				throw new AlgorithmException("State expects prior for fixed mean branch length. "
						+ "This should not be possible.");
		}
		/**
		 * Uses the per-call shape and scale overload of the sampler, so the sampler built with NaN
		 * in the constructor is never asked for its own parameters.
		 */
		public void sample(GlobalState theState, String subStateName) throws AlgorithmException {
			HomoTreeState xx = (HomoTreeState)theState.getSubState(subStateName);
			double mean = xx.getMeanBranchLengthValue();
			double coeffVar = xx.getCoeffVarBranchLengthValue();
			shape = 1/(coeffVar*coeffVar);
			scale = coeffVar*coeffVar*mean;
			Iterator<Edge> it = xx.getTree().getEdgeIterator();
			while (it.hasNext()) {
				Edge edge = it.next();
				edge.setLength(sampler.sample(shape,scale));
			}
		}
	}
	/**
	 * Puts the topology prior in the prior slot and the branch-length prior in the likelihood slot
	 * of the two-part ratio calculator. NNI and SPR proposals then see a single prior covering
	 * both topology and lengths.
	 */
	protected static class TopologyAndBranchLengthJointPrior
			extends MetropolisHastingsKernelWrapper.PriorLikelihoodDensityRatioCalculator {
		public TopologyAndBranchLengthJointPrior(UnrootedTopologyPrior p1,
				BranchLengthConditionalPriorGivenTopology p2) {
			super(p1, p2);
		}
		public DensityCalculator makeCopy() {
			// Copies both parts so the copy shares no mutable state, such as the correlated
			// prior's shape and scale fields, with the original.
			return new TopologyAndBranchLengthJointPrior((UnrootedTopologyPrior)priorDRC.makeCopy(),
					(BranchLengthConditionalPriorGivenTopology)likelihoodDRC.makeCopy());
		}
	}
	/**
	 * Serves as the likelihood for the coefficient-of-variation parameter. Whatever sub-state name
	 * is passed in, it evaluates the branch-length prior on the enclosing tree state, because only
	 * the edge lengths depend on that parameter.
	 */
	protected static class BranchLengthJointConditionalDensity implements DensityCalculator {
		private static final long serialVersionUID = 1L;
		protected BranchLengthConditionalCorrelatedPriorGivenTopology priorBL;
		protected String enclosingStateName;
		
		public BranchLengthJointConditionalDensity(BranchLengthConditionalCorrelatedPriorGivenTopology p,
				String enclosingStateName) {
			priorBL = p;
			this.enclosingStateName = enclosingStateName;
		}
		public double logDensity(GlobalState x, String subStateName) throws AlgorithmException {
			return logDensity(x, subStateName, 1.0, 1.0);
		}
		public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature)
				throws AlgorithmException {
			return priorBL.logDensity(x, enclosingStateName, priorTemperature, likelihoodTemperature);
		}
		public DensityCalculator makeCopy() {
			return new BranchLengthJointConditionalDensity(
					(BranchLengthConditionalCorrelatedPriorGivenTopology)priorBL.makeCopy(),enclosingStateName);
		}
		/**
		 * Two checks: the updated sub-state must be a PositiveParameter, and the enclosing tree
		 * state must itself pass the correlated prior's check.
		 */
		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
			if (!(x.getSubState(subStateName) instanceof PositiveParameter))
				throw new AlgorithmException("Likelihood for coefficient of variation "
										+ "not compatible with given state.");
			priorBL.checkCompatibility(x, enclosingStateName);
		}
	}
	/**
	 * Log-scale random-walk proposal on one branch length. The edge is chosen in
	 * copyToOrFromBackup, not in sample, so the backup step must run first in each iteration.
	 */
	protected static class BranchLengthLogNormalProposal extends PositiveParameter.LogNormalProposal {
		private static final long serialVersionUID = 2L;
		protected final String nameSubstParams;
		protected final String nameRateParams;
		protected DoubleUniform unif;
		/**
		 * The edge picked by the latest forward backup step and its length at that moment. sample
		 * reads both, and the restoring step writes the old length back.
		 */
		protected Edge edge;
		protected double oldEdgeLength = Double.NaN;
		
		public BranchLengthLogNormalProposal(double sd, String nameSubstParams, String nameRateParams) {
			super(sd);
			name = "Branch length log-normal random walk proposal";
			this.nameSubstParams = nameSubstParams;
			this.nameRateParams = nameRateParams;
			unif = new DoubleUniform(Random.getEngine());
		}
		public Kernel makeCopy() {
			return new BranchLengthLogNormalProposal(sigma, nameSubstParams, nameRateParams);
		}
		/**
		 * Draws the new length on the log scale around the saved old length, then refreshes the
		 * cached likelihood terms for that edge only.
		 */
		public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
			HomoTreeState xt = (HomoTreeState) theState.getSubState(subStateName);
			double currv = oldEdgeLength;
			double propv = sampler.sample(Math.log(currv), sigma);
			edge.setLength(propv);
			// Must follow setLength, because the transition matrices are rebuilt from the edge's
			// current length.
			xt.getStoredLikelihoodInformation().updateTransMatrixAndFelsProbs(edge, theState, true,
					nameSubstParams, nameRateParams);
			return logDensityRatio(currv, propv);
		}
		/**
		 * With whichWay true, it picks an edge uniformly, saves that edge's likelihood data into
		 * the backup and records its length. With whichWay false, it copies the saved data back
		 * and resets the length. A failure to copy is printed and not rethrown.
		 */
		public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName,
				boolean whichWay) {
			HomoTreeState xt = (HomoTreeState) theState.getSubState(subStateName);
			HomoTreeState bt = (HomoTreeState) theBackup.getSubState(subStateName);
			if (whichWay) {
				HashSet myedges = xt.getTree().getEdges();
				edge = (Edge)CategoricalDistribution.sampleFromSetWithReplacement(myedges, unif);
				try {
					StoredLikelihoodInformation.copyTransMatrixAndFelsProbs(xt.getStoredLikelihoodInformation(),
							bt.getStoredLikelihoodInformation(),edge,true);
				} catch (AlgorithmException anEx) {
					System.out.println("AlgorithmException: problem transfering stored likelihood information. "
							+ anEx.getMessage());
				}
				oldEdgeLength = edge.getLength();
			} else {
				try {
					StoredLikelihoodInformation.copyTransMatrixAndFelsProbs(bt.getStoredLikelihoodInformation(),
							xt.getStoredLikelihoodInformation(),edge,true);
				} catch (AlgorithmException anEx) {
					System.out.println("AlgorithmException: problem transfering stored likelihood information. "
							+ anEx.getMessage());
				}
				edge.setLength(oldEdgeLength);
			}
		}
		/**
		 * Besides the state type, it requires cached likelihood data and a
		 * SubstitutionModelParameters sub-state. If no rate-parameter name is given but the state
		 * has discrete gamma rates, it only prints a warning.
		 */
		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
			if (!(x.getSubState(subStateName) instanceof HomoTreeState))
				throw new AlgorithmException("Proposal for branch lengths not compatible with given state.");
			if (((HomoTreeState) x.getSubState(subStateName)).getStoredLikelihoodInformation()==null)
				throw new AlgorithmException("Stored likelihood information cannot be null.");
			State substParams = x.getSubState(nameSubstParams);
			if (!(substParams instanceof SubstitutionModelParameters))
				throw new AlgorithmException("The global state must contain SubstitutionModelParameters.");
			if (nameRateParams!=null) {
				State rateParams = x.getSubState(nameRateParams);
				if (!(rateParams instanceof DiscreteGammaRateParameters))
					throw new AlgorithmException("The global state must contain discrete gamma rate parameters.");
			} else {
				State rateParams = x.getSubState(DiscreteGammaRateParameters.class);
				if (rateParams != null)
					System.out.println("Potential problem: HomoTreeState.BranchLengthLogNormalProposal "
							+ "is using across-site rate homogeneous model.");
			}
		}
		/**
		 * Rebinds the uniform generator to whatever engine Random.getEngine() returns now, after
		 * the superclass has reset its own sampler.
		 */
		public void resetRandomEngineSeed() {
			super.resetRandomEngineSeed();
			unif = new DoubleUniform(Random.getEngine());
		}
	}
	/**
	 * Gibbs update of the mean branch length from an inverse-gamma full conditional, given the
	 * coefficient of variation, the edge count and the total edge length. All inputs are read from
	 * the enclosing tree state named at construction.
	 */
	public static class MeanBranchLengthFCD extends GibbsKernelWrapper.GibbsKernelShortcut {
		private static final long serialVersionUID = 1L;
		protected InverseGammaDistribution sampler;
		protected final double shape;
		protected final double scale;
		protected final String nameEnclosingState;
		
		public MeanBranchLengthFCD(double sh, double sc, String nameEnclosingState) {
			super();
			// The (1,1) parameters are placeholders in the sense that sample passes its own shape
			// and scale on each call.
			sampler = new InverseGammaDistribution(1,1);
			this.shape = sh;
			this.scale = sc;
			this.nameEnclosingState = nameEnclosingState;
		}
		public void sample(GlobalState theState, String subStateName, double priorTemperature, double likelihoodTemperature)
				throws AlgorithmException {
			HomoTreeState x = (HomoTreeState)theState.getSubState(nameEnclosingState);
			double coeffVar = x.getCoeffVarBranchLengthValue();
			double sumBranchLengths = x.getTree().getTotalEdgeLength();
			int n = x.getTree().numEdges();
			// For example, with shape 2, scale 1, cv 0.5, 5 edges, total length 1.0 and
			// temperature 1: a = 2+5/0.25+1-1 = 22 and b = 1+1.0/0.25 = 5. The temperature
			// multiplies both before the -1 in a.
			double a = priorTemperature*(shape + n/(coeffVar*coeffVar) + 1) - 1;
			double b = priorTemperature*(scale + sumBranchLengths/(coeffVar*coeffVar));
			x.setMeanBranchLength(sampler.sample(a, b));
		}
		/**
		 * Untempered form. There is no proposal ratio to report for a Gibbs draw, so it returns
		 * NaN.
		 */
		public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
			sample(theState, subStateName, 1, 1);
			return Double.NaN;
		}
		public void resetRandomEngineSeed() {
			sampler.resetRandomEngineSeed();
		}
		public Kernel makeCopy() {
			return new MeanBranchLengthFCD(shape, scale, nameEnclosingState);
		}
		/**
		 * The kernel is registered against the mean parameter's own name, so this confirms that
		 * the name equals the enclosing state's mean sub-state name. The check uses getName() on
		 * the mean parameter, which would fail if the enclosing state had no such sub-state.
		 */
		public void checkCompatibility(GlobalState x, String subStateName)
				throws AlgorithmException {
			if (!(x.getSubState(subStateName) instanceof PositiveParameter))
				throw new AlgorithmException("Gibbs Kernel not compatible with given state.");
			if (!(x.getSubState(nameEnclosingState) instanceof HomoTreeState))
				throw new AlgorithmException("Gibbs Kernel for mean branch length not "
						+ "passed the correct name for the enclsing state.");
			if (!((HomoTreeState)x.getSubState(nameEnclosingState)).getMeanBranchLength().getName().equals(subStateName))
				throw new AlgorithmException("Incorrect name provided for enclosing state "
						+ "in HomoTreeState.MeanBranchLengthFCD.");
		}
	}
	/**
	 * NNI across a randomly chosen internal edge. The moved edge also gets a new length from the
	 * inherited log-scale sampler. The chosen edge, the adjacent vertices and the swap choice are
	 * kept in fields because the reverse step needs all three.
	 */
	protected static class NNIProposal extends BranchLengthLogNormalProposal {
		private static final long serialVersionUID = 1L;
		/**
		 * Row 0 holds the edge before the NNI at index 0 and the edge that replaces it at index 1.
		 */
		protected Edge[][] edgesFromTo;
		protected Vertex[][] v;
		protected boolean choice;
		
		protected NNIProposal(double sdForBLProp, String nameSubstParams, String nameRateParams) {
			super(sdForBLProp, nameSubstParams, nameRateParams);
			name = "NNI proposal";
			edgesFromTo = new Edge[1][2];
			unif = new DoubleUniform(Random.getEngine());
		}
		public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
			throw new UnsupportedOperationException("This operation cannot be performed during an NNI proposal "
					+ "- access to the backup state is required.");
		}
		/**
		 * Order matters. The edge was picked by copyToOrFromBackup(true), the NNI replaces it with
		 * a new edge object, swapKey moves the cached entries from the old edge to the new one,
		 * and only then can the new edge's terms be recomputed.
		 */
		public double sample(GlobalState theState, GlobalState theBackup, String subStateName)
				throws AlgorithmException {
			HomoTreeState treeState = (HomoTreeState) theState.getSubState(subStateName);
			HomoTreeState backupTreeState = (HomoTreeState) theBackup.getSubState(subStateName);
			StoredLikelihoodInformation likeInf = treeState.getStoredLikelihoodInformation();
			StoredLikelihoodInformation backupLikeInf = backupTreeState.getStoredLikelihoodInformation();
			RootedTreeWithTopologicalOperations treeIm = treeState.getTree();
			// Kept in a field so that reverseNNI can undo the same one of the two possible swaps.
			choice = randomlySampleBoolean();
			double currentBL = edgesFromTo[0][0].getLength();
			double proposedBL = sampler.sample(Math.log(currentBL), sigma);
			v = treeIm.getVerticesAdjacentToEdge(edgesFromTo[0][0]);
			edgesFromTo[0][1] = treeIm.performNNI(edgesFromTo[0][0],v,proposedBL,choice);
			StoredLikelihoodInformation.swapKey(likeInf, backupLikeInf, edgesFromTo[0][0], edgesFromTo[0][1]);
			likeInf.updateTransMatrixAndFelsProbs(edgesFromTo[0][1], theState, false, nameSubstParams, nameRateParams);
			return logDensityRatio(currentBL, proposedBL);
		}
		/**
		 * nextIntFromTo is inclusive at both ends, so 0 and 1 are equally likely.
		 */
		protected boolean randomlySampleBoolean() {
			int x = unif.nextIntFromTo(0, 1);
			return x==1;
		}
		/**
		 * The forward step picks the internal edge and backs up its cached data without recording
		 * its length. The restoring step undoes the NNI with the stored edges, vertices and
		 * choice, moves cache keys onto the recreated edge and copies the backed-up data into it.
		 */
		public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName,
				boolean whichWay) {
			HomoTreeState xt = (HomoTreeState) theState.getSubState(subStateName);
			HomoTreeState bt = (HomoTreeState) theBackup.getSubState(subStateName);
			if (whichWay) {
				HashSet myedges = xt.getTree().getInternalEdges();
				edgesFromTo[0][0] = (Edge)CategoricalDistribution.sampleFromSetWithReplacement(myedges, unif);
				try {
					StoredLikelihoodInformation.copyTransMatrixAndFelsProbs(xt.getStoredLikelihoodInformation(),
							bt.getStoredLikelihoodInformation(), edgesFromTo[0][0], false);
				} catch (AlgorithmException anEx) {
					System.out.println("AlgorithmException: problem transfering stored likelihood information. "
							+ anEx.getMessage());
				}
			} else {
				try {
					StoredLikelihoodInformation xLikeInf = xt.getStoredLikelihoodInformation();
					StoredLikelihoodInformation bLikeInf = bt.getStoredLikelihoodInformation();
					// reverseNNI returns yet another edge object, so keys are moved from the NNI's
					// result to this edge before data is copied into it.
					Edge newEdge = xt.getTree().reverseNNI(edgesFromTo[0][0],edgesFromTo[0][1],v,choice);
					StoredLikelihoodInformation.swapKey(xLikeInf, bLikeInf, edgesFromTo[0][1], newEdge);
					StoredLikelihoodInformation.copyTransMatrixAndFelsProbs(bLikeInf,xLikeInf,newEdge,false);
				} catch (AlgorithmException anEx) {
					System.out.println("AlgorithmException: problem transfering stored likelihood information. "
							+ anEx.getMessage());
				}
			}
		}
		public Kernel makeCopy() {
			return new NNIProposal(sigma, nameSubstParams, nameRateParams);
		}
		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
			if (!(x.getSubState(subStateName) instanceof HomoTreeState))
				throw new AlgorithmException("NNI proposal for topology not compatible with given state.");
			if (((HomoTreeState) x.getSubState(subStateName)).getStoredLikelihoodInformation()==null)
				throw new AlgorithmException("Stored likelihood information cannot be null.");
			State substParams = x.getSubState(nameSubstParams);
			if (!(substParams instanceof SubstitutionModelParameters))
				throw new AlgorithmException("The global state must contain SubstitutionModelParameters.");
			if (nameRateParams!=null) {
				State rateParams = x.getSubState(nameRateParams);
				if (!(rateParams instanceof DiscreteGammaRateParameters))
					throw new AlgorithmException("The global state must contain discrete gamma rate parameters.");
			} else {
				State rateParams = x.getSubState(DiscreteGammaRateParameters.class);
				if (rateParams != null)
					System.out.println("Potential problem: HomoTreeState.NNIProposal "
							+ "is using across-site rate homogeneous model.");
			}
		}
	}
	/**
	 * Subtree prune-and-regraft. A prune edge is picked, then a graft edge that is neither it nor
	 * one of its neighbours. The graft edge is split in a Beta(shape, shape) ratio, and all cached
	 * likelihood terms are recomputed from the root.
	 */
	protected static class SPRProposal extends Kernel {
		private static final long serialVersionUID = 2L;
		protected Edge[][] edgesFromTo;
		protected Vertex[][] v;
		protected boolean choice;
		protected DoubleUniform unif;
		protected BetaDistribution sampler;
		protected final String nameSubstParams;
		protected final String nameRateParams;
		protected SPRProposal(double shape, String nameSubstParams, String nameRateParams) {
			super();
			sampler = new BetaDistribution(shape, shape);
			name = "SPR proposal";
			unif = new DoubleUniform(Random.getEngine());
			this.nameSubstParams = nameSubstParams;
			this.nameRateParams = nameRateParams;
		}
		public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
			throw new UnsupportedOperationException("This operation cannot be performed during an NNI proposal "
					+ "- access to the backup state is required.");
		}
		public double sample(GlobalState theState, GlobalState theBackup, String subStateName)
				throws AlgorithmException {
			HomoTreeState treeState = (HomoTreeState) theState.getSubState(subStateName);
			HomoTreeState backupTreeState = (HomoTreeState) theBackup.getSubState(subStateName);
			StoredLikelihoodInformation likeInf = treeState.getStoredLikelihoodInformation();
			StoredLikelihoodInformation backupLikeInf = backupTreeState.getStoredLikelihoodInformation();
			RootedTreeWithTopologicalOperations treeIm = treeState.getTree();
			/* Select edge to prune and then a graft edge. */
			HashSet alledges = treeIm.getEdges();
			Edge pruneEdge, graftEdge;
			HashSet myedges;
			// Redraws the prune edge until some graft edge remains. With 3 or fewer taxa, the
			// warning is printed on every pass.
			do {
				pruneEdge = (Edge)CategoricalDistribution.sampleFromSetWithoutReplacement(alledges,unif);
				if (treeIm.numTaxa()<=3) System.out.println("Warning: entering non-terminating loop."
						+ " SPR requires at least 4 taxa.");
				myedges = treeIm.getEdgeSetComplement(pruneEdge.getNeighbouringEdges());
				myedges.remove(pruneEdge);
			} while(myedges.isEmpty());
			graftEdge = (Edge)CategoricalDistribution.sampleFromSetWithReplacement(myedges,unif);
			/* Now propose and perform SPR. */
			double u = sampler.sample();
			double currentGLength = graftEdge.getLength();
			double proposedM1Length = u*currentGLength;
			double proposedM2Length = (1-u)*currentGLength;
			// The lengths of the edges returned at [0][0] and [1][0] are added up and placed on
			// the edge at [2][1], so total tree length is kept across the move.
			edgesFromTo = treeIm.performSPR(pruneEdge,graftEdge,1.0,proposedM1Length,proposedM2Length,pruneEdge.getLength());
			double currentM1Length = edgesFromTo[0][0].getLength();
			double currentM2Length = edgesFromTo[1][0].getLength();
			double proposedGLength = currentM1Length + currentM2Length;
			edgesFromTo[2][1].setLength(proposedGLength);
			StoredLikelihoodInformation.swapKeys(likeInf,backupLikeInf,edgesFromTo);
			likeInf.updateAllStoredInformation(treeIm.getRoot(), theState, nameSubstParams, nameRateParams);
			// The split fraction that the reverse move would need in order to recreate the two
			// joined lengths. Its Beta density, over u's, together with the log ratio of old to
			// new graft length, gives the returned log ratio.
			double urev = currentM1Length/(currentM1Length + currentM2Length);
			double propRatio = sampler.logpdf(urev) - sampler.logpdf(u);
			double jacobian = Math.log(currentGLength) - Math.log(proposedGLength);
			return propRatio + jacobian;
		}
		/**
		 * On both calls, the state's and backup's likelihood objects are swapped by reference
		 * rather than copied edge by edge, because SPR recomputes every entry.
		 */
		public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup,
									String subStateName, boolean whichWay) {
			HomoTreeState xt = (HomoTreeState)theState.getSubState(subStateName);
			HomoTreeState bt = (HomoTreeState)theBackup.getSubState(subStateName);
			StoredLikelihoodInformation intert = bt.getStoredLikelihoodInformation();
			bt.setStoredLikelihoodInformation(xt.getStoredLikelihoodInformation());
			xt.setStoredLikelihoodInformation(intert);
			// On the restoring call, the SPR is undone as well. Each edge produced by the forward
			// SPR is paired with the edge recreated by reverseSPR, and cache keys are moved
			// accordingly.
			if (!whichWay) {
				try {
					Edge[][] edgesFromTo2 = new Edge[edgesFromTo.length][2];
					Edge[] newEdges = xt.getTree().reverseSPR(edgesFromTo);
					for (int i=0; i<edgesFromTo.length; i++) {
						edgesFromTo2[i][0] = edgesFromTo[i][1];
						edgesFromTo2[i][1] = newEdges[i];
					}
					StoredLikelihoodInformation.swapKeys(xt.getStoredLikelihoodInformation(),
							bt.getStoredLikelihoodInformation(), edgesFromTo2);
				} catch (AlgorithmException anEx) {
					System.out.println("AlgorithmException: problem transfering stored likelihood information. "
							+ anEx.getMessage());
				}
			}
		}
		public Kernel makeCopy() {
			// Both Beta shape parameters are equal, so the first one is enough to rebuild the
			// sampler.
			return new SPRProposal(sampler.getShape1(), nameSubstParams, nameRateParams);
		}
		public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
			if (!(x.getSubState(subStateName) instanceof HomoTreeState))
				throw new AlgorithmException("SPR proposal not compatible with given state.");
			if (((HomoTreeState) x.getSubState(subStateName)).getStoredLikelihoodInformation()==null)
				throw new AlgorithmException("Stored likelihood information cannot be null.");
			State substParams = x.getSubState(nameSubstParams);
			if (!(substParams instanceof SubstitutionModelParameters))
				throw new AlgorithmException("The global state must contain SubstitutionModelParameters.");
			if (nameRateParams!=null) {
				State rateParams = x.getSubState(nameRateParams);
				if (!(rateParams instanceof DiscreteGammaRateParameters))
					throw new AlgorithmException("The global state must contain discrete gamma rate parameters.");
			} else {
				State rateParams = x.getSubState(DiscreteGammaRateParameters.class);
				if (rateParams != null)
					System.out.println("Potential problem: HomoTreeState.SPRProposal "
							+ "is using across-site rate homogeneous model.");
			}
		}
		public void resetRandomEngineSeed() {
			sampler.resetRandomEngineSeed();
			unif = new DoubleUniform(Random.getEngine());
		}
	}
	/**
	 * A sweep of kernel wrappers for one HomoTreeState. Each constructor adds wrappers in a fixed
	 * order, and any wrapper with a repeat count of 0 or less is left out.
	 */
	public static class HomoTreeStateKernelWrapper extends SweepKernelWrapper {
		public HomoTreeStateKernelWrapper() {
			super("Overall proposal for HomoTreeState");
		}
		/**
		 * This wrapper does not include updates for any of the parameters in a SubstitutionModelState;
		 * but note that it does include updates for the branch lengths!
		 */
		public HomoTreeStateKernelWrapper(double blPriorShape, double blPriorScale, DensityCalculator likelihoodDC,
				double blPropStdDev, String name, String nameSubstParams, String nameRateParams,
				int numRptsBLs) throws AlgorithmException {
			// Fixed gamma prior: only branch-length random-walk updates are added, so with
			// numRptsBLs of 0 or less the sweep is empty.
			super("Overall proposal for HomoTreeState");
			if (numRptsBLs>0) {
				DensityCalculator blPrior =
						new BranchLengthConditionalPriorGivenTopology(blPriorShape, blPriorScale);
				Kernel BLKernel = new BranchLengthLogNormalProposal(blPropStdDev, nameSubstParams, nameRateParams);
				addKernelWrapper(new MetropolisHastingsKernelWrapper(BLKernel, blPrior, likelihoodDC, name),numRptsBLs);
			}
		}
		/**
		 * This wrapper does not include updates for any of the parameters in a SubstitutionModelState;
		 * but note that it does include updates for the branch lengths!
		 */
		public HomoTreeStateKernelWrapper(double blMeanPriorShape, double blMeanPriorScale,
				DensityCalculator coeffVarPrior, Kernel coeffVarKernel, DensityCalculator likelihoodDC,
				double blPropStdDev, String name, String nameSubstParams, String nameRateParams, int numRptsBLs)
				throws AlgorithmException {
			super("Overall proposal for HomoTreeState");
			// The correlated prior is built even when branch-length updates are skipped, because
			// the coefficient-of-variation update below reuses it.
			DensityCalculator blPrior = new BranchLengthConditionalCorrelatedPriorGivenTopology();
			if (numRptsBLs>0) {
				Kernel BLKernel = new BranchLengthLogNormalProposal(blPropStdDev, nameSubstParams, nameRateParams);
				addKernelWrapper(new MetropolisHastingsKernelWrapper(BLKernel, blPrior, likelihoodDC, name),numRptsBLs);
			}
			// The mean is always Gibbs-updated, independent of numRptsBLs, using the name that the
			// state's constructor gave the mean sub-state.
			GibbsKernelWrapper.GibbsKernel blMeanKernel = new MeanBranchLengthFCD(blMeanPriorShape, blMeanPriorScale, name);
			addKernelWrapper(new GibbsKernelWrapper(blMeanKernel,name+"MeanBranchLength"));
			// The coefficient of variation is updated only when both a prior and a kernel are
			// supplied; otherwise it stays at its initial value.
			if (coeffVarPrior!=null&&coeffVarKernel!=null) {
				DensityCalculator likeForCoeffVar = new BranchLengthJointConditionalDensity(
						((BranchLengthConditionalCorrelatedPriorGivenTopology)blPrior),name);
				addKernelWrapper(new MetropolisHastingsKernelWrapper(coeffVarKernel,coeffVarPrior,
						likeForCoeffVar,name+"CoeffVarBranchLength"));
			}
		}
		/**
		 * This wrapper does not include updates for any of the parameters in a SubstitutionModelState;
		 * but note that it does include updates for the branch lengths!
		 */
		public HomoTreeStateKernelWrapper(double blPriorShape, double blPriorScale,
				int numTaxa, DensityCalculator likelihoodDC,
				double blPropStdDev, double NNITuning, double SPRTuning, String name, String nameSubstParams,
				String nameRateParams, int numRptsBLs, int numRptsNNI, int numRptsSPR) throws AlgorithmException {
			// Fixed gamma prior with topology moves. NNI and SPR share one joint prior, built from
			// the topology prior and the same branch-length prior that the length updates use.
			super("Overall proposal for HomoTreeState");
			DensityCalculator blPrior =
					new BranchLengthConditionalPriorGivenTopology(blPriorShape, blPriorScale);
			if (numRptsBLs>0) {
				Kernel BLKernel = new BranchLengthLogNormalProposal(blPropStdDev, nameSubstParams, nameRateParams);
				addKernelWrapper(new MetropolisHastingsKernelWrapper(BLKernel, blPrior, likelihoodDC, name),numRptsBLs);
			}
			// The taxon count must match the tree, since it alone sets the constant topology log
			// prior.
			DensityCalculator treePrior = new UnrootedTopologyPrior(numTaxa);
			DensityCalculator jointPrior =
					new TopologyAndBranchLengthJointPrior((UnrootedTopologyPrior)treePrior,
							(BranchLengthConditionalPriorGivenTopology)blPrior);
			if (numRptsNNI>0) {
				Kernel nniKernel = new NNIProposal(NNITuning, nameSubstParams, nameRateParams);
				addKernelWrapper(new MetropolisHastingsKernelWrapper(nniKernel, jointPrior, likelihoodDC, name),numRptsNNI);
			}
			if (numRptsSPR>0) {
				Kernel sprKernel = new SPRProposal(SPRTuning, nameSubstParams, nameRateParams);
				addKernelWrapper(new MetropolisHastingsKernelWrapper(sprKernel, jointPrior, likelihoodDC, name),numRptsSPR);
			}
		}
		/**
		 * This wrapper does not include updates for any of the parameters in a SubstitutionModelState;
		 * but note that it does include updates for the branch lengths!
		 */
		public HomoTreeStateKernelWrapper(double blMeanPriorShape, double blMeanPriorScale,
				DensityCalculator coeffVarPrior, int numTaxa, Kernel coeffVarKernel, DensityCalculator likelihoodDC,
				double blPropStdDev, double NNITuning, double SPRTuning, String name,
				String nameSubstParams, String nameRateParams,
				int numRptsBLs, int numRptsNNI, int numRptsSPR) throws AlgorithmException {
			// Correlated prior with topology moves: the length, mean and coefficient-of-variation
			// updates of the second constructor, followed by the NNI and SPR updates of the third.
			super("Overall proposal for HomoTreeState");
			DensityCalculator blPrior = new BranchLengthConditionalCorrelatedPriorGivenTopology();
			if (numRptsBLs>0) {
				Kernel BLKernel = new BranchLengthLogNormalProposal(blPropStdDev, nameSubstParams, nameRateParams);
				addKernelWrapper(new MetropolisHastingsKernelWrapper(BLKernel, blPrior, likelihoodDC, name),numRptsBLs);
			}
			GibbsKernelWrapper.GibbsKernel blMeanKernel = new MeanBranchLengthFCD(blMeanPriorShape, blMeanPriorScale, name);
			addKernelWrapper(new GibbsKernelWrapper(blMeanKernel,name+"MeanBranchLength"));
			if (coeffVarPrior!=null&&coeffVarKernel!=null) {
				DensityCalculator likeForCoeffVar = new BranchLengthJointConditionalDensity(
						((BranchLengthConditionalCorrelatedPriorGivenTopology)blPrior),name);
				addKernelWrapper(new MetropolisHastingsKernelWrapper(coeffVarKernel,coeffVarPrior,
						likeForCoeffVar,name+"CoeffVarBranchLength"));
			}
			// The correlated prior is a subclass of the fixed one, so the cast is valid, and the
			// joint prior then evaluates lengths under the current mean and coefficient of
			// variation.
			DensityCalculator treePrior = new UnrootedTopologyPrior(numTaxa);
			DensityCalculator jointPrior =
					new TopologyAndBranchLengthJointPrior((UnrootedTopologyPrior)treePrior,
							(BranchLengthConditionalPriorGivenTopology)blPrior);
			if (numRptsNNI>0) {
				Kernel nniKernel = new NNIProposal(NNITuning, nameSubstParams, nameRateParams);
				addKernelWrapper(new MetropolisHastingsKernelWrapper(nniKernel, jointPrior, likelihoodDC, name),numRptsNNI);
			}
			if (numRptsSPR>0) {
				Kernel sprKernel = new SPRProposal(SPRTuning, nameSubstParams, nameRateParams);
				addKernelWrapper(new MetropolisHastingsKernelWrapper(sprKernel, jointPrior, likelihoodDC, name),numRptsSPR);
			}
		}
	}
}
