package MCMC.standardmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import MCMC.Chain;
import MCMC.GlobalState;
import MCMC.PositiveParameter;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;
import cern.jet.stat.tdouble.Gamma;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sequencemodels.Alignment;
import sequencemodels.HKY85Model;

import simulation.Random;

import treebase.AlgorithmException;
import treebase.Graph.Edge;
import treebase.RootedTreeWithTopologicalOperations;
import treebase.Split;

/**
 * HomoTreeState with a mean and coefficient of variation of branch lengths, its kernel
 * wrappers with MeanBranchLengthFCD and the correlated prior, and updateRunningMean.
 */
public class HomoTreeStateTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final double[] PI4 = {0.1, 0.2, 0.3, 0.4};

    /** Returns a state (mean 0.3, cv 0.8) and its backup on one shared tree, as the phylogenetic examples build them. */
    private static GlobalState[] states(RootedTreeWithTopologicalOperations tree, Alignment aln) throws AlgorithmException
    {
        GlobalState[] x = new GlobalState[2];
        for (int i = 0; i < 2; i++)
        {
            HKY85Parameters hky = new HKY85Parameters(PI4, 2, "hky");
            x[i] = TreeLikelihoodDC.state(hky, new HomoTreeState(tree, 0.3, 0.8, new StoredLikelihoodInformation(aln, tree, hky), "tree"));
        }
        return x;
    }

    /** The 10-argument wrapper's MeanBranchLengthFCD draws the mean from IG(shape + n/cv^2, scale + sum/cv^2). */
    @Test
    public void meanBranchLengthFCDDrawsTheInverseGammaFullConditional() throws Exception
    {
        Random.setEngine(new DoubleMersenneTwister(3));
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations(
            "((a:0.1,b:0.2):0.05,c:0.3,(d:0.15,e:0.4):0.1);");
        GlobalState[] x = states(tree, Alignment.simulateAlignment(10, tree, new HKY85Model(PI4, 2)));
        // No branch-length moves and no cv kernel: the Gibbs draw of the mean is the only move.
        HomoTreeState.HomoTreeStateKernelWrapper kw = new HomoTreeState.HomoTreeStateKernelWrapper(2, 1, null, null,
            new TreeLikelihoodDC("hky", "tree", 1), 0.5, "tree", "hky", null, 0);
        File trace = tmp.newFile("fcd.dat");
        // 20000 independent draws: the bounds below are about 4.7 and 6 standard errors.
        new Chain(x[0], x[1], kw).run(20000, 0, 1, trace);
        List<String[]> rows = TreeLikelihoodDC.rows(trace);
        double a = 2 + 7 / 0.64;
        double b = 1 + 1.3 / 0.64;
        double mean = TreeLikelihoodDC.mean(rows, "meanBranchLength");
        assertEquals(b / (a - 1), mean, 0.01 * b / (a - 1));
        int c = Arrays.asList(rows.get(0)).indexOf("meanBranchLength");
        double ss = 0;
        for (int i = 1; i < rows.size(); i++)
            ss += Math.pow(Double.parseDouble(rows.get(i)[c]) - mean, 2);
        assertEquals(b / (a - 1) / Math.sqrt(a - 2), Math.sqrt(ss / (rows.size() - 2)), 0.05 * b / (a - 1) / Math.sqrt(a - 2));
    }

    /**
     * With a likelihood of weight 0 (logged, not steering), the 15-argument wrapper (branch
     * lengths, mean by Gibbs, cv, NNI and SPR under the correlated prior) samples the prior: mean ~
     * IG(20, 1.9), cv ~ Gamma(20, 0.025), every branch length (the internal one, which NNI draws,
     * too) of mean 0.1, each of the 3 topologies of 4 taxa 1/3; each row's logged likelihood is
     * that of its tree, so the stored likelihoods stay in step.
     */
    @Test
    public void fullWrapperSamplesThePriorKeepingStoredLikelihoods() throws Exception
    {
        Random.setEngine(new DoubleMersenneTwister(9));
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations("((a:0.1,b:0.2):0.15,c:0.3,d:0.05);");
        Alignment aln = Alignment.simulateAlignment(20, tree, new HKY85Model(PI4, 2));
        GlobalState[] x = states(tree, aln);
        HomoTreeState.HomoTreeStateKernelWrapper kw = new HomoTreeState.HomoTreeStateKernelWrapper(20, 1.9,
            new PositiveParameter.GammaPrior(20, 0.025), 4, new PositiveParameter.LogNormalProposal(0.3), new TreeLikelihoodDC("hky", "tree", 0),
            0.5, 0.5, 2, "tree", "hky", null, 5, 3, 1);
        File trace = tmp.newFile("prior.dat");
        new Chain(x[0], x[1], kw).run(2000, 200, 2, trace);
        List<String[]> rows = TreeLikelihoodDC.rows(trace);
        assertEquals(0.1, TreeLikelihoodDC.mean(rows, "meanBranchLength"), 0.012);
        assertEquals(0.5, TreeLikelihoodDC.mean(rows, "coeffVarBranchLength"), 0.03);
        int c = Arrays.asList(rows.get(0)).indexOf("tree");
        List<String> all = Arrays.asList("a", "b", "c", "d");
        SubstitutionModelParameters hky = (SubstitutionModelParameters) x[0].getSubState("hky");
        double length = 0;
        double internal = 0;
        double[] freq = new double[3];
        for (int i = 1; i < rows.size(); i++)
        {
            RootedTreeWithTopologicalOperations t = new RootedTreeWithTopologicalOperations(rows.get(i)[c]);
            assertEquals(TreeLikelihoodDC.fresh(aln, t, hky), Double.parseDouble(rows.get(i)[c + 1]), 1e-6);
            length += t.getTotalEdgeLength() / 5 / (rows.size() - 1);
            internal += t.getInternalEdges().iterator().next().getLength() / (rows.size() - 1);
            for (int k = 0; k < 3; k++)
                if (t.getSplits().contains(new Split(Arrays.asList("a", all.get(k + 1)), all)))
                    freq[k] += 1.0 / (rows.size() - 1);
        }
        assertEquals(0.1, length, 0.012);
        assertEquals(0.1, internal, 0.012);
        for (double f : freq)
            assertEquals(1 / 3.0, f, 0.07);
    }

    /** Rules: the correlated prior is the Gamma(1/cv^2, cv^2 mean) density of every branch; the priors and the FCD refuse the wrong state; the mean/cv state string reads back. */
    @Test
    public void correlatedPriorAndStateRules() throws AlgorithmException
    {
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations("((a:0.1,b:0.2):0.15,c:0.3,d:0.05);");
        HomoTreeState s = new HomoTreeState(tree, 0.2, 0.5, null, "tree");
        GlobalState x = TreeLikelihoodDC.state(s);
        HomoTreeState.BranchLengthConditionalCorrelatedPriorGivenTopology prior = new HomoTreeState.BranchLengthConditionalCorrelatedPriorGivenTopology();
        double expected = 0;
        for (double l : new double[] {0.1, 0.2, 0.15, 0.3, 0.05})
            expected += 3 * Math.log(l) - l / 0.05 - Gamma.logGamma(4) - 4 * Math.log(0.05);
        assertEquals(expected, prior.logDensity(x, "tree"), 1e-9);
        assertEquals(0.5 * expected, prior.logDensity(x, "tree", 0.5, 1.0), 1e-9);
        assertEquals(expected, new HomoTreeState.BranchLengthJointConditionalDensity(prior, "tree").logDensity(x, "treeCoeffVarBranchLength"), 1e-9);
        prior.checkCompatibility(x, "tree");
        new HomoTreeState.MeanBranchLengthFCD(2, 1, "tree").checkCompatibility(x, "treeMeanBranchLength");
        GlobalState plain = TreeLikelihoodDC.state(new HomoTreeState(tree, null, "tree"));
        assertThrows(AlgorithmException.class, () -> prior.checkCompatibility(plain, "tree"));
        assertThrows(AlgorithmException.class, () -> new HomoTreeState.BranchLengthConditionalPriorGivenTopology(1, 1).checkCompatibility(x, "tree"));
        assertThrows(AlgorithmException.class, () -> new HomoTreeState.MeanBranchLengthFCD(2, 1, "tree").checkCompatibility(x, "treeCoeffVarBranchLength"));
        HomoTreeState r = new HomoTreeState(new RootedTreeWithTopologicalOperations("(a:1.0,b:1.0,(c:1.0,d:1.0):1.0);"), 1, 1, null, "tree");
        r.setValueFromString(s.getValueString());
        assertEquals(s.getValueString(), r.getValueString());
        assertEquals(3, r.getLengthStringRepr());
    }

    /** UpdateRunningMean folds each branch length into the running-mean edge of the same split (through TreeAlignment, whatever the rooting) and folds the mean and cv. */
    @Test
    public void updateRunningMeanFoldsLengthsBySplit() throws AlgorithmException
    {
        RootedTreeWithTopologicalOperations t1 = new RootedTreeWithTopologicalOperations("((a:0.1,b:0.2):0.3,c:0.4,(d:0.5,e:0.6):0.7);");
        RootedTreeWithTopologicalOperations t2 = new RootedTreeWithTopologicalOperations("(a:1.0,b:1.0,(c:1.0,(d:1.0,e:1.0):1.0):1.0);");
        HomoTreeState m = new HomoTreeState(t2, 1.0, 1.0, null, "tree");
        new HomoTreeState(t1, 0.2, 0.6, null, "tree").updateRunningMean(m, 3);
        Map<Split, Double> lengths = new HashMap<Split, Double>();
        for (Map.Entry<Edge, Split> e : t1.generateSplits().entrySet())
            lengths.put(e.getValue(), e.getKey().getLength());
        for (Map.Entry<Edge, Split> e : t2.generateSplits().entrySet())
            assertEquals((3 + lengths.get(e.getValue())) / 4, e.getKey().getLength(), 1e-12);
        assertEquals(7, lengths.size());
        assertEquals(0.8, m.getMeanBranchLengthValue(), 1e-12);
        assertEquals(0.9, m.getCoeffVarBranchLengthValue(), 1e-12);
    }
}
