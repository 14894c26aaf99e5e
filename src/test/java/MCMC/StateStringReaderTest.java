/*
 * Checks that StateStringReader turns each sample line of a trace back into the states it came
 * from. The Echo subclass writes a "values" header and then, for each state read, its value
 * string, so each test compares that output with the trace's own lines minus the LogLikelihood
 * column. Every test runs under a German default locale and restores the saved one afterwards.
 */
package MCMC;

import static MCMC.SingleChainTestSupport.seed;
import static org.junit.Assert.assertEquals;

import MCMC.manualexamples.SetOfProbabilitiesAndMeanAndConcentration;
import MCMC.manualexamples.SharedDataStateA;
import MCMC.manualexamples.SharedDataStateB;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import treebase.AlgorithmException;

/**
 * Reading a chain's trace back into its states.
 */
public class StateStringReaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so that unseedEngine can restore the default locale that commaLocale replaces.
     */
    private final Locale locale = Locale.getDefault();

    /** A decimal comma in the default locale must not reach the value strings that are read back. */
    @Before
    public void commaLocale()
    {
        Locale.setDefault(Locale.GERMANY);
    }

    @After
    public void unseedEngine()
    {
        // Gives the thread a fresh unseeded engine, so that the seed set by a test does not carry
        // over into later tests.
        seed(null);
        Locale.setDefault(locale);
    }

    /** Writes each state read back as its own value string. */
    static class Echo extends StateStringReader
    {
        Echo(GlobalState g)
        {
            super(g);
        }

        public String getHeader()
        {
            return "values";
        }

        public String getSummary()
        {
            // Called for each state read; the tests expect this string to equal the trace line
            // without its last token.
            return theState.getValueString();
        }
    }

    /**
     * Built anew for each use, so the chain's two states and the reader's state never share
     * objects.
     */
    private static GlobalState hierarchical() throws AlgorithmException
    {
        return new GlobalState(Arrays.asList(new SetOfProbabilitiesAndMeanAndConcentration(3, 50.0, "theta"),
                new RealParameter(1.0, "mu")));
    }

    /** A trace that a Chain wrote and appended to (summaries mid-file, a blank line) reads back into the values of each line, LogLikelihood left out. */
    @Test
    public void chainTraceReadsBackLineByLine() throws Exception
    {
        seed(8);
        SweepKernelWrapper k = new SweepKernelWrapper("all");
        k.addKernelWrapper(new SetOfProbabilitiesAndMeanAndConcentration.SetOfProbabilitiesAndMeanAndConcKernelWrapper(
                new int[] {1, 5, 0}, new int[] {10, 20, 5}, new UnitIntervalParameter.UniformPrior(), null,
                new UnitIntervalParameter.BetaProposalWithNudge(100, 0.005), null, "theta"));
        k.addKernelWrapper(new MetropolisHastingsKernelWrapper(new RealParameter.NormalProposal(1),
                new RealParameter.NormalPrior(0, 1), null, "mu"));
        Chain chain = new Chain(hierarchical(), hierarchical(), k);
        File trace = tmp.newFile(), out = tmp.newFile();
        // The second run, with true in place of false, adds its lines to the file after the blank
        // line written between the runs.
        chain.run(6, 0, 2, trace, null, false, true);
        Files.write(trace.toPath(), "\n".getBytes(), StandardOpenOption.APPEND);
        chain.run(4, 0, 2, trace, null, true, true);

        List<String> expected = new ArrayList<String>(Arrays.asList("values"));
        List<String> written = Files.readAllLines(trace.toPath());
        // Skips the header, blank lines and '#' summaries, and cuts off the last token, which is
        // LogLikelihood.
        for (String line : written.subList(1, written.size()))
            if (!line.isEmpty() && !line.startsWith("#"))
                expected.add(line.substring(0, line.lastIndexOf(' ')));
        // The header plus 3 lines from the 6-step run and 2 lines from the 4-step run, each
        // sampling every second step.
        assertEquals(6, expected.size());
        new Echo(hierarchical()).run(trace, out);
        assertEquals(expected, Files.readAllLines(out.toPath()));
    }

    /** A state that needs another one (SharedDataStateB) is completed through the InsufficientInformationException recovery. */
    @Test
    public void sharedStatesAreRecovered() throws Exception
    {
        // Each line holds the two sub-states' value strings separated by a space; the file adds
        // log-likelihoods -1.5 and NaN and a "#x" line, none of which may reach the output.
        String[] lines = {"(0,0):85.8952054;(4,2):72.6357765 19.7997785;24.2867409", "(3,4):17.1509250;(3,8):0.2021367 14.8165916;45.4614424"};
        SharedDataStateA a = new SharedDataStateA(new HashMap<Point,Double>(), "sharedDataStateA");
        GlobalState g = new GlobalState(Arrays.asList(a, new SharedDataStateB(a, "sharedDataStateB")));
        File trace = tmp.newFile(), out = tmp.newFile();
        Files.write(trace.toPath(), Arrays.asList("sharedDataStateA sharedDataStateB LogLikelihood", lines[0] + " -1.5", "#x", lines[1] + " NaN"));
        new Echo(g).run(trace, out);
        assertEquals(Arrays.asList("values", lines[0], lines[1]), Files.readAllLines(out.toPath()));
    }
}
