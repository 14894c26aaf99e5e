package MCMC;

import static MCMC.SingleChainTestSupport.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import treebase.AlgorithmException;

/**
 * The rules of the Metropolis-Hastings, Gibbs and sweep kernel wrappers that every chain rests on.
 */
public class KernelWrapperTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void seedEngine()
    {
        seed(3);
    }

    @After
    public void unseedEngine()
    {
        seed(null);
    }

    private static GlobalState state(double x) throws AlgorithmException
    {
        return new GlobalState(Collections.singleton(new RealParameter(x, "x")));
    }

    private static double x(GlobalState s)
    {
        return ((RealParameter) s.getSubState("x")).getValue();
    }

    /** Adds one to x and returns a fixed log Hastings ratio, or fails after the change. */
    static class StepKernel extends RealParameter.RealParameterProposal
    {
        double logHastings;

        boolean fail;

        public double sample(GlobalState s, String name) throws AlgorithmException
        {
            RealParameter p = (RealParameter) s.getSubState(name);
            p.setValue(p.getValue() + 1);
            if (fail)
                throw new AlgorithmException("failed");
            return logHastings;
        }

        public Kernel makeCopy()
        {
            return this;
        }

        public void resetRandomEngineSeed()
        {
        }
    }

    /** Log density slope*x: as a likelihood cached in the GlobalState like the examples', noting the cache it finds. */
    static class Linear implements DensityCalculator
    {
        double slope;

        boolean likelihood;

        List<Double> cacheSeen = new ArrayList<Double>();

        Linear(double slope, boolean likelihood)
        {
            this.slope = slope;
            this.likelihood = likelihood;
        }

        public double logDensity(GlobalState s, String name, double priorTemperature, double likelihoodTemperature)
        {
            if (!likelihood)
                return priorTemperature * slope * x(s);
            cacheSeen.add(s.getLogLikelihood());
            if (Double.isNaN(s.getLogLikelihood()))
                s.setLogLikelihood(slope * x(s));
            return likelihoodTemperature * s.getLogLikelihood();
        }

        public double logDensity(GlobalState s, String name)
        {
            return logDensity(s, name, 1, 1);
        }

        public DensityCalculator makeCopy()
        {
            return this;
        }

        public void checkCompatibility(GlobalState s, String name)
        {
        }
    }

    /** Metropolis-Hastings: accept keeps the move; reject or failure restores the backup and the cached log-likelihood; the cache is reset before the move is scored (and by a Gibbs draw); temperatures reach the densities; acceptance is min(1, A). */
    @Test
    public void metropolisHastingsAcceptsRejectsAndRestores() throws Exception
    {
        GlobalState s = state(0), b = state(0);
        StepKernel step = new StepKernel();
        Linear lik = new Linear(100, true);
        KernelWrapper mh = new MetropolisHastingsKernelWrapper(step, null, lik, "x");
        mh.sample(s, b, 1, 1);
        assertEquals(Arrays.asList(1.0, 0.0, 100.0), Arrays.asList(x(s), x(b), s.getLogLikelihood()));
        assertTrue(Double.isNaN(lik.cacheSeen.get(1)));

        // A cached value, unlike slope*x, shows whether the new value is scored afresh and the old cache put back
        lik.slope = -100;
        s.setLogLikelihood(-7);
        mh.sample(s, b, 1, 1);
        assertEquals(Arrays.asList(1.0, -7.0), Arrays.asList(x(s), s.getLogLikelihood()));
        step.fail = true;
        try
        {
            mh.sample(s, b, 1, 1);
            fail();
        }
        catch (AlgorithmException anEx)
        {
            assertEquals(Arrays.asList(1.0, -7.0), Arrays.asList(x(s), s.getLogLikelihood()));
        }
        step.fail = false;

        // At temperature 0 a density no longer counts
        mh.sample(s, b, 1, 0);
        assertEquals(2, x(s), 0);
        KernelWrapper withPrior = new MetropolisHastingsKernelWrapper(step, new Linear(-100, false), null, "x");
        withPrior.sample(s, b, 1, 1);
        assertEquals(2, x(s), 0);
        withPrior.sample(s, b, 0, 1);
        assertEquals(3, x(s), 0);

        // A = 0.3: each accepted move adds one to x; 6 standard errors of 4000 draws is 0.044
        step.logHastings = Math.log(0.3);
        KernelWrapper third = new MetropolisHastingsKernelWrapper(step, null, null, "x");
        for (int i = 0; i < 4000; i++)
            third.sample(s, b, 1, 1);
        assertEquals(0.3, (x(s) - 3) / 4000, 0.044);
        assertTrue(third.printFinalSummary().startsWith("#"));

        KernelWrapper gibbs = new GibbsKernelWrapper(new GibbsKernelWrapper.GibbsKernelShortcut()
        {
            public void sample(GlobalState s, String name, double priorTemperature, double likelihoodTemperature)
            {
                ((RealParameter) s.getSubState(name)).setValue(10 * priorTemperature + likelihoodTemperature);
            }

            public double sample(GlobalState s, String name)
            {
                return Double.NaN;
            }

            public Kernel makeCopy()
            {
                return this;
            }

            public void checkCompatibility(GlobalState s, String name)
            {
            }

            public void resetRandomEngineSeed()
            {
            }
        }, "x");
        s.setLogLikelihood(-7);
        gibbs.sample(s, b, 0.5, 0.25);
        assertEquals(5.25, x(s), 0);
        assertTrue(Double.isNaN(s.getLogLikelihood()));
    }

    /** Notes its label and adds one to x at each move. */
    static class Recorder extends KernelWrapper
    {
        String label;

        List<String> log;

        Recorder(String label, List<String> log)
        {
            this.label = label;
            this.log = log;
        }

        public void sample(GlobalState s, GlobalState b, double priorTemperature, double likelihoodTemperature)
        {
            log.add(label);
            ((RealParameter) s.getSubState("x")).setValue(x(s) + 1);
        }

        public int getNumMovesPerSweep()
        {
            return 1;
        }

        public String printFinalSummary()
        {
            return "#" + label + "\n";
        }

        public KernelWrapper makeCopy()
        {
            return this;
        }

        public void checkCompatibility(GlobalState s)
        {
        }

        public void resetRandomEngineSeed()
        {
        }
    }

    /** A sweep visits its wrappers in insertion order, each as many times as added, nested sweeps whole; a Chain counts nits, burnits and thin in sweeps. */
    @Test
    public void sweepsRunInOrderWithRepeats() throws Exception
    {
        List<String> log = new ArrayList<String>();
        SweepKernelWrapper inner = new SweepKernelWrapper("inner");
        inner.addKernelWrapper(new Recorder("B", log));
        inner.addKernelWrapper(new Recorder("C", log), 2);
        SweepKernelWrapper outer = new SweepKernelWrapper("outer", Arrays.asList(new Recorder("A", log)));
        outer.addKernelWrapper(inner, 2);
        outer.addKernelWrapper(new Recorder("D", log));
        assertEquals(8, outer.getNumMovesPerSweep());

        File trace = tmp.newFile();
        new Chain(state(0), state(0), outer).run(4, 1, 2, trace);
        assertEquals("ABCCBCCD".repeat(5), String.join("", log));
        // x counts the moves: one sweep of burn-in, then a line every second sweep
        assertEquals(Arrays.asList("x LogLikelihood", "24.0000000 NaN", "40.0000000 NaN", "#A", "#B", "#C", "#D"),
                Files.readAllLines(trace.toPath()));
    }
}
