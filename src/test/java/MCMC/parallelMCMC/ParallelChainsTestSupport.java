package MCMC.parallelMCMC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.KernelWrapper;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.RealParameter;
import MCMC.State;
import MCMC.SweepKernelWrapper;
import MCMC.UnitIntervalParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import simulation.NormalDistribution;

import treebase.AlgorithmException;

/**
 * The normal-mixture model of Example7 and Example9 (same data, priors and kernels), built from the
 * library classes so that the tests can run it with small counts, and a reader for the files.
 */
final class ParallelChainsTestSupport
{
    /** Example7's data: 20 points near -5 and 80 near 5. */
    static final double[] DATA = {-5.70, -3.79, -3.71, -6.73, -5.90, -5.87, -5.80, -5.77, -5.08, -5.16, -5.19,
        -4.10, -3.72, -6.71, -4.17, -4.58, -4.80, -5.23, -5.26, -5.55, 5.64, 6.28, 6.16, 6.36, 5.46, 6.26, 4.41,
        4.30, 5.48, 6.58, 4.22, 4.10, 5.20, 4.86, 5.67, 6.84, 3.97, 4.09, 5.55, 3.91, 4.83, 5.62, 3.93, 3.08, 4.95,
        6.61, 6.33, 5.09, 4.36, 4.30, 5.59, 2.86, 5.40, 3.54, 6.22, 5.80, 4.50, 7.12, 4.81, 3.78, 6.08, 5.31, 5.35,
        5.21, 4.69, 5.77, 3.20, 6.48, 5.14, 4.74, 5.09, 7.33, 5.41, 6.27, 6.02, 4.67, 5.46, 4.49, 3.18, 6.34, 4.59,
        6.16, 6.16, 4.62, 4.27, 3.98, 6.96, 4.50, 6.21, 5.53, 5.60, 5.29, 3.22, 3.83, 5.69, 5.85, 5.91, 4.83, 5.83,
        3.82};

    private ParallelChainsTestSupport()
    {
    }

    /** Example7's geometric temperatures from 1 down to 0.001. */
    static double[] temperatures(int n)
    {
        double[] t = new double[n];
        for (int i = 0; i < n; i++)
            t[i] = Math.pow(0.001, i / (double)(n - 1));
        return t;
    }

    /** n separate states with mu1 = mu2 = 0 and phi = 0.5. */
    static GlobalState[] states(int n) throws AlgorithmException
    {
        GlobalState[] s = new GlobalState[n];
        for (int i = 0; i < n; i++)
            s[i] = new GlobalState(Arrays.asList(new State[] {new RealParameter(0, "mu1"), new RealParameter(0, "mu2"),
                new UnitIntervalParameter(0.5, "phi")}));
        return s;
    }

    /** Example7's sweep: normal random walks on mu1 and mu2, a nudged beta walk on phi. */
    static KernelWrapper sweep()
    {
        ArrayList<KernelWrapper> list = new ArrayList<KernelWrapper>();
        list.add(new MetropolisHastingsKernelWrapper(new RealParameter.NormalProposal(1.0),
            new RealParameter.NormalPrior(0, 10), new Likelihood(), "mu1"));
        list.add(new MetropolisHastingsKernelWrapper(new RealParameter.NormalProposal(1.0),
            new RealParameter.NormalPrior(0, 10), new Likelihood(), "mu2"));
        list.add(new MetropolisHastingsKernelWrapper(new UnitIntervalParameter.BetaProposalWithNudge(3.0, 0.005),
            new UnitIntervalParameter.UniformPrior(), new Likelihood(), "phi"));
        return new SweepKernelWrapper("Overall proposal", list);
    }

    /** Example7's MC^3 of n tempered chains on the mixture. */
    static MCMCMC mc3(int n, boolean swapNeighboursOnly) throws AlgorithmException
    {
        return new MCMCMC(states(n), states(n), sweep(), new Posterior(), temperatures(n), swapNeighboursOnly);
    }

    /** The non-empty, non-comment lines of a file after its header, split into numbers. */
    static List<double[]> rows(File f) throws IOException
    {
        List<double[]> rows = new ArrayList<double[]>();
        List<String> lines = Files.readAllLines(f.toPath());
        for (String line : lines.subList(1, lines.size()))
            if (!line.isEmpty() && !line.startsWith("#"))
                rows.add(Arrays.stream(line.trim().split(" ")).mapToDouble(Double::parseDouble).toArray());
        return rows;
    }

    /**
     * Reads the saved run twice and runs each copy in its own folder: each copy must hold the saved
     * chains' states, and as each chain keeps its saved random stream, both must write the same files.
     */
    static void assertResumes(ParallelChains saved, File ser, Function<File,ParallelChains> load, File dirA, File dirB)
        throws IOException
    {
        for (File dir : new File[] {dirA, dirB})
        {
            ParallelChains loaded = load.apply(ser);
            assertEquals(saved.numChains, loaded.numChains);
            for (int i = 0; i < saved.numChains; i++)
                assertEquals(saved.theChains[i].getCurrentState().getValueString(),
                    loaded.theChains[i].getCurrentState().getValueString());
            loaded.run(100, 0, 10, 10, dir + "/next.dat", new File(dir, "summ.dat"), new File(dir, "end.dat"));
        }
        String[] names = dirA.list();
        assertEquals(dirB.list().length, names.length);
        assertTrue(names.length > saved.numChains);
        for (String name : names)
            assertArrayEquals(name, Files.readAllBytes(new File(dirA, name).toPath()),
                Files.readAllBytes(new File(dirB, name).toPath()));
    }

    /** The mixture log-likelihood with unit variances, cached on the state as Example7's is. */
    static class Likelihood implements DensityCalculator
    {
        private static final long serialVersionUID = 1L;

        public double logDensity(GlobalState x, String name, double priorTemp, double likelihoodTemp)
        {
            double s = x.getLogLikelihood();
            if (Double.isNaN(s))
            {
                double mu1 = ((RealParameter)x.getSubState("mu1")).getValue();
                double mu2 = ((RealParameter)x.getSubState("mu2")).getValue();
                double phi = ((RealParameter)x.getSubState("phi")).getValue();
                s = 0;
                for (double d : DATA)
                    s += Math.log(phi * NormalDistribution.pdf(d, mu1, 1) + (1 - phi) * NormalDistribution.pdf(d, mu2, 1));
                x.setLogLikelihood(s);
            }
            return s * likelihoodTemp;
        }

        public double logDensity(GlobalState x, String name)
        {
            return logDensity(x, name, 1, 1);
        }

        public DensityCalculator makeCopy()
        {
            return new Likelihood();
        }

        public void checkCompatibility(GlobalState x, String name)
        {
        }
    }

    /** Example7's untempered log posterior ratio (the uniform prior on phi adds nothing). */
    static class Posterior implements PoweredChain.GlobalDensityRatioCalculator
    {
        private static final long serialVersionUID = 1L;
        private final DensityCalculator prior = new RealParameter.NormalPrior(0, 10);
        private final DensityCalculator likelihood = new Likelihood();

        public double globalLogDensityRatio(GlobalState x, GlobalState y) throws AlgorithmException
        {
            return prior.logDensity(x, "mu1") + prior.logDensity(x, "mu2") + likelihood.logDensity(x, null)
                - prior.logDensity(y, "mu1") - prior.logDensity(y, "mu2") - likelihood.logDensity(y, null);
        }

        public PoweredChain.GlobalDensityRatioCalculator makeCopy()
        {
            return new Posterior();
        }
    }
}
