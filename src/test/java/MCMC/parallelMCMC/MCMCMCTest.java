package MCMC.parallelMCMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import MCMC.GlobalState;
import MCMC.RealParameter;
import MCMC.State;
import MCMC.SweepKernelWrapper;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import simulation.Random;

/**
 * Metropolis-coupled MCMC as Example7 and Example9 run it, with small counts.
 */
public class MCMCMCTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Example7/Example9: eight tempered chains with neighbour swaps write their traces and swap rates. */
    @Test(timeout = 60000)
    public void testNeighbourSwapRunOnMixture() throws Exception
    {
        List<int[]> pairs = runMixture();
        assertEquals(7, pairs.size());
        for (int[] p : pairs)
            assertEquals(p[0] + 1, p[1]);
    }

    /** An MC^3 run saved with a ser file is read back by MCMCMC(File) and goes on running. */
    @Test(timeout = 60000)
    public void testSavedRunResumes() throws Exception
    {
        MCMCMC saved = ParallelChainsTestSupport.mc3(4, true);
        File ser = new File(tmp.getRoot(), "mc3.ser");
        saved.run(300, 0, 10, 10, tmp.getRoot() + "/first.dat", new File(tmp.getRoot(), "summ.dat"), null, ser,
            false, false);
        ParallelChainsTestSupport.assertResumes(saved, ser, MCMCMC::new, tmp.newFolder(), tmp.newFolder());
    }

    /**
     * Swap rule and neighbour relinking: with the states held fixed, the chain at temperature 1 holds
     * each state as often as the tempered joint density exp(sum T*logPost) says, for both swap
     * modes, and after every swap the links run through the chains in temperature order.
     */
    @Test
    public void testSwapRuleAndNeighbourRelinking() throws Exception
    {
        double[] logPost = {0, 1, 2, 3};
        double[] temps = {0.2, 0.5, 0.8, 1.0};
        double[] expected = new double[4];
        double z = 0;
        for (int p = 0; p < 256; p++)
        {
            int[] t = {p & 3, p >> 2 & 3, p >> 4 & 3, p >> 6};
            if ((1 << t[0] | 1 << t[1] | 1 << t[2] | 1 << t[3]) != 15)
                continue;
            double w = 0;
            for (int k = 0; k < 4; k++)
                w += temps[t[k]] * logPost[k];
            expected[t[0] == 3 ? 0 : t[1] == 3 ? 1 : t[2] == 3 ? 2 : 3] += Math.exp(w);
            z += Math.exp(w);
        }
        for (boolean neighboursOnly : new boolean[] {true, false})
        {
            Random.setEngine(new DoubleMersenneTwister(17));
            GlobalState[] s = new GlobalState[4];
            for (int k = 0; k < 4; k++)
                s[k] = new GlobalState(Collections.singleton((State)new RealParameter(logPost[k], "x")));
            // No moves: the states stay fixed, and only the swaps are tested.
            MCMCMC m = new MCMCMC(s, ParallelChainsTestSupport.states(4), new SweepKernelWrapper("none"),
                new ValueAsLogPosterior(), temps.clone(), neighboursOnly);
            int rounds = 50000;
            int[] cold = new int[4];
            for (int r = 0; r < rounds; r++)
            {
                m.computeBetweenChainSummary(s);
                PoweredChain c = null;
                for (int k = 0; k < 4; k++)
                {
                    PoweredChain ck = (PoweredChain)m.theChains[k];
                    if (ck.getTemperature() == 1.0)
                        cold[k]++;
                    if (ck.getTemperatureIndex() == 0)
                        c = ck;
                }
                assertFalse(c.hasLeftNeighbour());
                for (int k = 0; k < 4; k++, c = c.getRightNeighbour())
                {
                    assertEquals(k, c.getTemperatureIndex());
                    assertEquals(temps[k], c.getTemperature(), 0);
                    assertTrue(k == 3 ? !c.hasRightNeighbour() : c.getRightNeighbour().getLeftNeighbour() == c);
                }
            }
            for (int k = 0; k < 4; k++)
                assertEquals("swapNeighboursOnly " + neighboursOnly + ", state " + k, expected[k] / z,
                    cold[k] / (double)rounds, 0.04);
        }
    }

    /**
     * Runs the mixture MC^3 in a temporary folder, checks the eight traces (headers, row counts, one
     * chain at temperature 1 per output step, its samples at the modes of the posterior, the hottest
     * chain's far outside them) and the swap-rate file, and returns the temperature pairs listed there.
     */
    private List<int[]> runMixture() throws Exception
    {
        File dir = tmp.getRoot();
        MCMCMC m = ParallelChainsTestSupport.mc3(8, true);
        m.run(2000, 500, 10, 10, dir + "/mixTest.dat", new File(dir, "summ.dat"), new File(dir, "mixTestAccRates.dat"));
        List<double[]> coldRows = new ArrayList<double[]>();
        double hottestReach = 0;
        for (int i = 0; i < 8; i++)
        {
            File f = new File(dir, "mixTestChain" + i + ".dat");
            assertEquals("mu1 mu2 phi LogLikelihood Temperature", Files.readAllLines(f.toPath()).get(0));
            List<double[]> rows = ParallelChainsTestSupport.rows(f);
            assertEquals(200, rows.size());
            for (double[] r : rows)
                if (r[4] == 1.0)
                    coldRows.add(r);
                else if (r[4] < 0.002)
                    hottestReach = Math.max(hottestReach, Math.max(Math.abs(r[0]), Math.abs(r[1])));
        }
        // At temperature 0.001 the likelihood hardly binds, so the means wander far beyond the data.
        assertTrue(hottestReach > 10);
        assertEquals(200, coldRows.size());
        double low = 0, high = 0, phiLow = 0;
        for (double[] r : coldRows)
        {
            boolean firstLow = r[0] < r[1];
            low += Math.min(r[0], r[1]) / 200;
            high += Math.max(r[0], r[1]) / 200;
            phiLow += (firstLow ? r[2] : 1 - r[2]) / 200;
        }
        assertEquals(-5.1, low, 0.5);
        assertEquals(5.2, high, 0.5);
        assertEquals(0.21, phiLow, 0.06);

        List<String> acc = Files.readAllLines(new File(dir, "mixTestAccRates.dat").toPath());
        Pattern line = Pattern.compile("#Acceptance rate for swap between \\((\\d),(\\d)\\) = (\\S+)");
        List<int[]> pairs = new ArrayList<int[]>();
        for (String a : acc.subList(0, acc.size() - 1))
        {
            Matcher mt = line.matcher(a);
            assertTrue(a, mt.matches());
            pairs.add(new int[] {Integer.parseInt(mt.group(1)), Integer.parseInt(mt.group(2))});
        }
        double overall = Double.parseDouble(acc.get(acc.size() - 1).split(" = ")[1]);
        assertTrue(acc.get(acc.size() - 1), acc.get(acc.size() - 1).startsWith("#Overall") && overall > 0.05);
        return pairs;
    }

    /** Reads the log posterior off the state's single value, so that swaps can be checked exactly. */
    static class ValueAsLogPosterior implements PoweredChain.GlobalDensityRatioCalculator
    {
        private static final long serialVersionUID = 1L;

        public double globalLogDensityRatio(GlobalState x, GlobalState y)
        {
            return ((RealParameter)x.getSubState("x")).getValue() - ((RealParameter)y.getSubState("x")).getValue();
        }

        public PoweredChain.GlobalDensityRatioCalculator makeCopy()
        {
            return new ValueAsLogPosterior();
        }
    }
}
