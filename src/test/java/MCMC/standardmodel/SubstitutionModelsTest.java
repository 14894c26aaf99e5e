package MCMC.standardmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import MCMC.Chain;
import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.PositiveParameter;
import MCMC.ProbabilityVector;
import MCMC.SweepKernelWrapper;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sequencemodels.Alignment;
import sequencemodels.AminoAcidAlphabet;
import sequencemodels.DNAAlphabet;
import sequencemodels.HKY85Model;
import sequencemodels.StaticLikelihoodCalculator;

import simulation.Random;

import treebase.AlgorithmError;
import treebase.AlgorithmException;
import treebase.RootedTreeWithTopologicalOperations;

/**
 * GTRParameters (with its kernel wrapper) on DNA, LGModelParameters and
 * PoissonModelParameters on amino acids.
 */
public class SubstitutionModelsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final double[] PI4 = {0.1, 0.2, 0.3, 0.4};

    /** A non-uniform amino-acid composition, (i+1)/210. */
    private static double[] piAA()
    {
        double[] pi = new double[20];
        for (int i = 0; i < 20; i++)
            pi[i] = (i + 1) / 210.0;
        return pi;
    }

    /** GTR, LG and Poisson give stochastic, stationary, reversible matrices at one substitution per unit time; GTR's rho k labels the k-th pair i&lt;j, LG reads its table; wrong lengths are refused. */
    @Test
    public void transitionMatricesAreStochasticStationaryAndNormalised() throws AlgorithmException
    {
        double[] rho = {2, 0.5, 1.5, 3, 0.7};
        GTRParameters gtr = new GTRParameters(PI4, rho, DNAAlphabet.getInstance(), "gtr");
        SubstitutionModelParameters[] models = {gtr, new LGModelParameters("lg"), new LGModelParameters("lg2", piAA()),
            new PoissonModelParameters("poi", piAA())};
        for (SubstitutionModelParameters m : models)
        {
            double[] pi = m.getStationaryDistrib();
            int n = pi.length;
            for (double t : new double[] {0.0, 0.3, 4.0})
            {
                double[][] p = m.getTransitionMatrix(t);
                double[][] q = new double[n][n];
                m.getTransitionMatrix(t, q);
                for (int i = 0; i < n; i++)
                {
                    double row = 0;
                    double col = 0;
                    for (int j = 0; j < n; j++)
                    {
                        row += p[i][j];
                        col += pi[j] * p[j][i];
                        assertEquals(p[i][j], q[i][j], 1e-12);
                        assertEquals(pi[i] * p[i][j], pi[j] * p[j][i], 1e-9);
                        if (t == 0.0)
                            assertEquals(i == j ? 1.0 : 0.0, p[i][j], 1e-9);
                    }
                    assertEquals(m.getName(), 1.0, row, 1e-9);
                    assertEquals(m.getName(), pi[i], col, 1e-9);
                }
            }
            // Expected substitutions per unit time, sum of pi_i (1 - P_ii(t)) / t for small t.
            double[][] p = m.getTransitionMatrix(1e-6);
            double rate = 0;
            for (int i = 0; i < n; i++)
                rate += pi[i] * (1 - p[i][i]) / 1e-6;
            assertEquals(m.getName(), 1.0, rate, 1e-3);
        }
        // Rates over small t are rho_k pi_j up to a factor; pair (2,3) is the fixed rho 1.
        double[][] p = gtr.getTransitionMatrix(1e-6);
        double ref = p[2][3] / PI4[3];
        int k = 0;
        for (int i = 0; i < 3; i++)
            for (int j = i + 1; j < 4; j++, k++)
                if (k < 5)
                    assertEquals(rho[k], p[i][j] / PI4[j] / ref, 1e-4);
        // LG: the D-E exchangeability (5.243870) over A-R (0.425093), E before Q.
        double[][] lg = models[1].getTransitionMatrix(1e-6);
        double[] lgPi = models[1].getStationaryDistrib();
        assertEquals(5.243870 / 0.425093, (lg[3][5] / lgPi[5]) / (lg[0][1] / lgPi[1]), 1e-3);
        assertThrows(AlgorithmError.class, () -> new GTRParameters(PI4, new double[4], DNAAlphabet.getInstance(), "bad"));
        assertThrows(AlgorithmError.class, () -> new PoissonModelParameters("bad", PI4));
    }

    /** The models work with StoredLikelihoodInformation: GTR with HKY-shaped rho ratios gives HKY85's value, Poisson its closed form on a star tree, LG StaticLikelihoodCalculator's value. */
    @Test
    public void modelsGiveTheExpectedStoredLikelihood() throws AlgorithmException
    {
        Random.setEngine(new DoubleMersenneTwister(11));
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations("((a:0.1,b:0.25):0.05,c:0.3,d:0.2);");
        Alignment dna = Alignment.simulateAlignment(200, tree, new HKY85Model(PI4, 3));
        dna.condenseAlignment();
        // Pairs in A,G,C,T order: AG and CT (the fixed one) are transitions, the rest transversions.
        GTRParameters gtr = new GTRParameters(PI4, new double[] {1, 1 / 3.0, 1 / 3.0, 1 / 3.0, 1 / 3.0}, DNAAlphabet.getInstance(), "gtr");
        HKY85Parameters hky = new HKY85Parameters(PI4, 3, "hky");
        assertEquals(TreeLikelihoodDC.fresh(dna, tree, hky), TreeLikelihoodDC.fresh(dna, tree, gtr), 1e-8);

        RootedTreeWithTopologicalOperations star = new RootedTreeWithTopologicalOperations("(a:0.1,b:0.4,c:0.7);");
        String[] taxa = {"a", "b", "c"};
        double[] lengths = {0.1, 0.4, 0.7};
        LinkedHashMap<String, int[]> rows = new LinkedHashMap<String, int[]>();
        for (int t = 0; t < 3; t++)
        {
            int[] r = new int[30];
            for (int s = 0; s < 30; s++)
                r[s] = (s % 7 == 3 && t == 1) ? -1 : (s * (t + 3) + (s % 4 == 0 ? 0 : t)) % 20;
            rows.put(taxa[t], r);
        }
        Alignment aa = new Alignment(AminoAcidAlphabet.getInstance(), rows);
        double[] pi = piAA();
        PoissonModelParameters poi = new PoissonModelParameters("poi", pi);
        double c = 1;
        for (double x : pi)
            c -= x * x;
        double expected = 0;
        for (int s = 0; s < 30; s++)
        {
            double site = 0;
            for (int j = 0; j < 20; j++)
            {
                double prod = pi[j];
                for (int t = 0; t < 3; t++)
                {
                    int x = rows.get(taxa[t])[s];
                    double e = Math.exp(-lengths[t] / c);
                    prod *= (x < 0) ? 1.0 : (x == j) ? pi[j] + (1 - pi[j]) * e : pi[x] * (1 - e);
                }
                site += prod;
            }
            expected += Math.log(site);
        }
        assertEquals(expected, TreeLikelihoodDC.fresh(aa, star, poi), 1e-8);
        LGModelParameters lg = new LGModelParameters("lg");
        double[] one = {1.0};
        assertEquals(StaticLikelihoodCalculator.logLikelihood(star, aa, lg, one, one, false), TreeLikelihoodDC.fresh(aa, star, lg), 1e-8);
    }

    /**
     * A chain of GTRParametersKernelWrapper swept with the branch-length moves of
     * HomoTreeStateKernelWrapper finds the composition and rho ratios the data were simulated
     * with; every row's log-likelihood is that of its values, so the stored likelihoods stay in
     * step; a wrong number of priors is refused.
     */
    @Test
    public void gtrKernelWrapperChainRecoversSimulatedParameters() throws Exception
    {
        Random.setEngine(new DoubleMersenneTwister(5));
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations(
            "(((a:0.1,b:0.2):0.1,(c:0.15,d:0.1):0.2):0.1,e:0.3,f:0.25);");
        Alignment aln = Alignment.simulateAlignment(1000, tree, new HKY85Model(PI4, 4));
        aln.condenseAlignment();
        GlobalState[] x = new GlobalState[2];
        for (int i = 0; i < 2; i++)
        {
            GTRParameters gtr = new GTRParameters(new double[] {0.25, 0.25, 0.25, 0.25}, new double[] {1, 1, 1, 1, 1}, DNAAlphabet.getInstance(), "gtr");
            x[i] = TreeLikelihoodDC.state(gtr, new HomoTreeState(tree, new StoredLikelihoodInformation(aln, tree, gtr), "tree"));
        }
        DensityCalculator compPrior = new ProbabilityVector.DirichletPrior(new double[] {0.25, 0.25, 0.25, 0.25}, 4);
        DensityCalculator like = new TreeLikelihoodDC("gtr", "tree", 1);
        SweepKernelWrapper kw = new SweepKernelWrapper("all");
        kw.addKernelWrapper(new GTRParameters.GTRParametersKernelWrapper(compPrior, new PositiveParameter.GammaPrior(1, 2), like,
            DNAAlphabet.getInstance(), 300, 0.3, "gtr", "tree", null));
        kw.addKernelWrapper(new HomoTreeState.HomoTreeStateKernelWrapper(1, 0.2, like, 0.3, "tree", "gtr", null, 3));
        File trace = tmp.newFile("gtr.dat");
        new Chain(x[0], x[1], kw).run(200, 100, 2, trace);

        List<String[]> rows = TreeLikelihoodDC.rows(trace);
        assertEquals(101, rows.size());
        // Over seeds these means spread with standard deviations of at most 0.012 (pi), 0.14 (AG)
        // and 0.053 (transversions); the bounds are 4.5 of them or more.
        for (int i = 0; i < 4; i++)
            assertEquals(PI4[i], TreeLikelihoodDC.mean(rows, "pi[" + (i + 1) + "]"), 0.06);
        // AG over CT is 1; the transversions over CT are 1/4.
        assertEquals(1.0, TreeLikelihoodDC.mean(rows, "rhoRatio[1,2]"), 0.65);
        for (String col : new String[] {"rhoRatio[1,3]", "rhoRatio[1,4]", "rhoRatio[2,3]", "rhoRatio[2,4]"})
            assertEquals(col, 0.25, TreeLikelihoodDC.mean(rows, col), 0.25);
        GTRParameters g = new GTRParameters(PI4, new double[] {1, 1, 1, 1, 1}, DNAAlphabet.getInstance(), "gtr");
        for (int r = 1; r < rows.size(); r++)
        {
            g.setValueFromString(String.join(" ", Arrays.copyOfRange(rows.get(r), 0, 9)));
            RootedTreeWithTopologicalOperations t = new RootedTreeWithTopologicalOperations(rows.get(r)[9]);
            assertEquals(TreeLikelihoodDC.fresh(aln, t, g), Double.parseDouble(rows.get(r)[10]), 1e-2);
        }
        assertThrows(AlgorithmException.class, () -> new GTRParameters.GTRParametersKernelWrapper(compPrior, new DensityCalculator[4],
            like, DNAAlphabet.getInstance(), 300, new double[4], "gtr", "tree", null));
    }

    /**
     * The HKY85 composition independence sampler draws around its fixed mean, whatever the current
     * composition; NonRevSubstitutionModelParameters built from rates writes those rates.
     */
    @Test
    public void hky85CompositionIndependenceSamplerAndNonRevRates() throws AlgorithmException
    {
        Random.setEngine(new DoubleMersenneTwister(3));
        RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations("(a:0.1,b:0.2,c:0.3);");
        HKY85Parameters hky = new HKY85Parameters(new double[] {0.7, 0.1, 0.1, 0.1}, 2, "hky");
        Alignment aln = Alignment.simulateAlignment(20, tree, new HKY85Model(PI4, 2));
        GlobalState x = TreeLikelihoodDC.state(hky, new HomoTreeState(tree, new StoredLikelihoodInformation(aln, tree, hky), "tree"));
        new HKY85Parameters.CompositionDirichletIndependenceSamplerProposal(PI4, 10000, "hky", "tree", null).sample(x, "hkyComposition");
        for (int i = 0; i < 4; i++)
            assertEquals(PI4[i], hky.getCompositionValue()[i], 0.03);

        NonRevSubstitutionModelParameters nonRev = new NonRevSubstitutionModelParameters(new double[] {1.5, 2}, new String[] {"q1", "q2"}, "m");
        assertEquals("1.5000000 2.0000000", nonRev.getValueString());
    }
}
