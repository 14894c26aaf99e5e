package MCMC.standardmodel;

import static MCMC.SingleChainTestSupport.printedBy;
import static MCMC.SingleChainTestSupport.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import MCMC.Chain;
import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.KernelWrapper;
import MCMC.PositiveParameter;
import MCMC.ProbabilityVector;
import MCMC.State;
import MCMC.SweepKernelWrapper;
import MCMC.manualexamples.Example6Ai;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import sequencemodels.Alignment;
import sequencemodels.GammaQuantileCalculator;
import sequencemodels.HKY85Model;
import sequencemodels.StaticLikelihoodCalculator;

import simulation.GammaDistribution;

import treebase.AlgorithmException;
import treebase.RootedTreeWithTopologicalOperations;
import treebase.Tree;

/**
 * The phylogenetic examples 6Ai, run through its main, and 6B, set up as its main
 * does with a small alignment and few sweeps, and the restoring of stored likelihoods on rejection.
 */
public class PhylogeneticExamplesTest
{
    private static final String SMALL_TREE = "((A:0.1,B:0.2):0.15,(C:0.15,D:0.1):0.1,((E:0.2,F:0.05):0.12,G:0.3):0.07);";
    private static final double[] EQUAL = {0.25, 0.25, 0.25, 0.25};

    /**
     * The examples' likelihood: the stored Felsenstein probabilities of treeState, cached on the
     * GlobalState. With reject set, every newly computed value is recorded and refused.
     */
    private static class Likelihood implements DensityCalculator
    {
        private static final long serialVersionUID = 1L;
        private final boolean reject;
        private final List<Double> proposed = new ArrayList<Double>();

        Likelihood(boolean reject)
        {
            this.reject = reject;
        }

        public double logDensity(GlobalState x, String subStateName, double priorTemp, double likelihoodTemp) throws AlgorithmException
        {
            double l = x.getLogLikelihood();
            if (Double.isNaN(l))
            {
                l = stored(x);
                if (reject)
                {
                    proposed.add(l);
                    return Double.NEGATIVE_INFINITY;
                }
                x.setLogLikelihood(l);
            }
            return l * likelihoodTemp;
        }

        public double logDensity(GlobalState x, String subStateName) throws AlgorithmException
        {
            return logDensity(x, subStateName, 1.0, 1.0);
        }

        public DensityCalculator makeCopy()
        {
            return new Likelihood(reject);
        }

        public void checkCompatibility(GlobalState x, String subStateName)
        {
        }
    }

    /** Returns the stored log-likelihood of x, over the rate categories of gammaShape if it has them. */
    private static double stored(GlobalState x) throws AlgorithmException
    {
        HomoTreeState t = (HomoTreeState) x.getSubState("treeState");
        SubstitutionModelParameters m = (SubstitutionModelParameters) x.getSubState("HKY85Params");
        State g = x.getSubState("gammaShape");
        if (g == null)
            return t.getStoredLikelihoodInformation().logLikelihood(t.getTree().getRoot(), m);
        DiscreteGammaRateParameters r = (DiscreteGammaRateParameters) g;
        return t.getStoredLikelihoodInformation().logLikelihood(t.getTree().getRoot(), m, r.getRelativeRates(), r.getRateProbabilities());
    }

    /** Returns the log-likelihood of x computed afresh, with four gamma categories if x has a gammaShape. */
    private static double fresh(GlobalState x, Tree tree, Alignment aln) throws AlgorithmException
    {
        State g = x.getSubState("gammaShape");
        double[] rates = {1};
        double[] probs = {1};
        if (g != null)
        {
            rates = new double[4];
            probs = EQUAL;
            GammaQuantileCalculator.getInstance().setRates(rates, ((PositiveParameter) g).getValue());
        }
        return StaticLikelihoodCalculator.logLikelihood(tree, aln, (SubstitutionModelParameters) x.getSubState("HKY85Params"), rates, probs, true);
    }

    /** Simulates 1000 sites under HKY85({.2,.2,.3,.3}, 2), with Gamma(0.7) site rates or without, and condenses them, as the examples do. */
    private static Alignment simulate(RootedTreeWithTopologicalOperations tree, boolean gamma, int seed) throws AlgorithmException
    {
        simulation.Random.setEngine(new DoubleMersenneTwister(seed));
        HKY85Model model = new HKY85Model(new double[] {0.2, 0.2, 0.3, 0.3}, 2);
        double[] rates = new double[1000];
        GammaDistribution rateSampler = new GammaDistribution(0.7, 1 / 0.7);
        for (int i = 0; i < rates.length; i++)
            rates[i] = rateSampler.sample();
        Alignment aln = gamma ? Alignment.simulateAlignment(tree, rates, model) : Alignment.simulateAlignment(1000, tree, model);
        aln.condenseAlignment();
        return aln;
    }

    /** Returns a GlobalState of the given states. */
    private static GlobalState state(State... states) throws AlgorithmException
    {
        return new GlobalState(Arrays.asList(states));
    }

    /** Returns the sweep of the two wrappers, as the examples build it. */
    private static KernelWrapper sweep(KernelWrapper a, KernelWrapper b)
    {
        return new SweepKernelWrapper("Overall proposal", Arrays.asList(a, b));
    }

    /** Runs the chain for nits sweeps after burnits, keeping every one; checks the header and the number of lines and returns all lines. */
    private static List<String> run(Chain chain, int nits, int burnits, String header) throws Exception
    {
        File f = File.createTempFile("trace", ".txt");
        f.deleteOnExit();
        chain.run(nits, burnits, 1, f);
        List<String> lines = Files.readAllLines(f.toPath());
        assertEquals(header, lines.get(0));
        assertEquals(nits, lines.stream().filter(l -> !l.startsWith("#")).count() - 1);
        return lines;
    }

    /** Returns the mean of a numbered column over the trace lines. */
    private static double mean(List<String> lines, int column)
    {
        return lines.stream().skip(1).filter(l -> !l.startsWith("#")).mapToDouble(l -> Double.parseDouble(l.split(" ")[column])).average().getAsDouble();
    }

    /** Example6Ai: HKY85 and a gamma shape on the example tree, run through its main; the printed composition and TT ratio are near the simulated ones. */
    @Test
    public void example6AiFindsSimulatedParameters() throws Exception
    {
        seed(7);
        List<String> lines;
        try
        {
            lines = printedBy(Example6Ai.class);
        }
        finally
        {
            seed(null);
        }
        assertEquals("piA piG piC piT TT_ratio gammaShape treeState LogLikelihood", lines.get(0));
        assertEquals(500, lines.stream().filter(l -> !l.startsWith("#")).count() - 1);
        // The data are simulated with composition {.2,.2,.3,.3} and TT ratio 2. Over seeds the
        // means spread with standard deviations of at most 0.008 and 0.1.
        double[] truth = {0.2, 0.2, 0.3, 0.3, 2};
        double[] bound = {0.04, 0.04, 0.04, 0.04, 0.6};
        for (int i = 0; i < 5; i++)
            assertEquals(lines.get(0).split(" ")[i], truth[i], mean(lines, i), bound[i]);
    }

    /** Example6B: HKY85, branch lengths, NNI and SPR from a wrong topology; the tree changes, both moves are accepted, the true topology is found and the cache stays right. */
    @Test
    public void treeChainMovesTopology() throws Exception
    {
        Alignment aln = simulate(new RootedTreeWithTopologicalOperations(SMALL_TREE), false, 3);
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations("((A:0.1,G:0.2):0.15,(C:0.15,E:0.1):0.1,((D:0.2,F:0.05):0.12,B:0.3):0.07);");
        GlobalState[] s = new GlobalState[2];
        for (int i = 0; i < 2; i++)
        {
            HKY85Parameters subst = new HKY85Parameters(EQUAL, 1, "HKY85Params");
            s[i] = state(subst, new HomoTreeState(tree, new StoredLikelihoodInformation(aln, tree, subst), "treeState"));
        }
        DensityCalculator lik = new Likelihood(false);
        KernelWrapper w = sweep(new HKY85Parameters.HKY85ParametersKernelWrapper(new ProbabilityVector.DirichletPrior(EQUAL, 4),
                new PositiveParameter.GammaPrior(1, 1), lik, 1800, 0.25, "HKY85Params", "treeState", null),
                new HomoTreeState.HomoTreeStateKernelWrapper(1, 0.1, tree.numTaxa(), lik, 0.9, 0.1, 2, "treeState", "HKY85Params", null, tree.numEdges(), 1, 1));
        List<String> lines = run(new Chain(s[0], s[1], w), 60, 0, "piA piG piC piT TT_ratio treeState LogLikelihood");
        HashSet<String> topologies = new HashSet<String>();
        for (String l : lines.subList(1, 61))
            topologies.add(l.split(" ")[5].replaceAll(":[^,)]*", ""));
        assertTrue(topologies.size() > 1);
        for (String move : new String[] {"NNI", "SPR"})
        {
            String line = lines.stream().filter(l -> l.startsWith("#") && l.contains(move)).findFirst().get();
            assertTrue(line, Double.parseDouble(line.substring(line.indexOf('=') + 1)) > 0);
        }
        RootedTreeWithTopologicalOperations last = new RootedTreeWithTopologicalOperations(lines.get(60).split(" ")[5]);
        assertEquals(new RootedTreeWithTopologicalOperations(SMALL_TREE).getSplits(), last.getSplits());
        Tree now = ((HomoTreeState) s[0].getSubState("treeState")).getTree();
        assertEquals(fresh(s[0], now, aln), s[0].getLogLikelihood(), 1e-6);
        assertEquals(fresh(s[0], now, aln), stored(s[0]), 1e-6);
    }

    /** Rule: a rejected branch-length, NNI or SPR move restores the tree and the stored 4-category likelihoods. */
    @Test
    public void rejectedTreeMovesRestoreStoredLikelihoods() throws Exception
    {
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations(SMALL_TREE);
        Alignment aln = simulate(tree, true, 4);
        String original = tree.toOrderedString();
        GlobalState[] s = new GlobalState[2];
        for (int i = 0; i < 2; i++)
        {
            HKY85Parameters subst = new HKY85Parameters(new double[] {0.2, 0.2, 0.3, 0.3}, 2, "HKY85Params");
            DiscreteGammaRateParameters rates = new DiscreteGammaRateParameters(0.7, 4, "gammaShape");
            StoredLikelihoodInformation inf = new StoredLikelihoodInformation(aln, tree, subst, rates.getRelativeRates());
            s[i] = state(subst, rates, new HomoTreeState(tree, inf, "treeState"));
        }
        double before = fresh(s[0], tree, aln);
        for (int[] n : new int[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}})
        {
            Likelihood lik = new Likelihood(true);
            KernelWrapper w = new HomoTreeState.HomoTreeStateKernelWrapper(1, 0.1, tree.numTaxa(), lik, 0.9, 0.1, 2, "treeState",
                    "HKY85Params", "gammaShape", n[0], n[1], n[2]);
            s[0].setLogLikelihood(before);
            for (int i = 0; i < 15; i++)
                w.sample(s[0], s[1], 1, 1);
            assertEquals(15, lik.proposed.size());
            assertNotEquals(before, lik.proposed.get(14), 1e-6);
            assertEquals(original, tree.toOrderedString());
            assertEquals(before, stored(s[0]), 1e-8);
            assertEquals(before, s[0].getLogLikelihood(), 0);
        }
    }
}
