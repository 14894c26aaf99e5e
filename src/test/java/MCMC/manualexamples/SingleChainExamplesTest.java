package MCMC.manualexamples;

import static MCMC.SingleChainTestSupport.N;
import static MCMC.SingleChainTestSupport.Y;
import static MCMC.SingleChainTestSupport.mean;
import static MCMC.SingleChainTestSupport.printedBy;
import static MCMC.SingleChainTestSupport.runInChild;
import static MCMC.SingleChainTestSupport.seed;
import static MCMC.SingleChainTestSupport.trace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MCMC.PositiveParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import treebase.AlgorithmException;

/**
 * The single-chain manual examples, each run through its own main.
 */
public class SingleChainExamplesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The ten data values of Example1, 2, 5B and 7B. */
    private static final double[] DATA = {2.54727922, 2.56699353, -0.05154237, 2.7850046, -0.9303851, 4.56560957,
        0.41703805, -0.7408986, -1.85634829, -1.11857931};

    private static final String PKG = "MCMC.manualexamples.";

    @Before
    public void seedEngine()
    {
        seed(11);
    }

    @After
    public void unseedEngine()
    {
        seed(null);
    }

    /** Normal log-likelihood of the data with mean mu and variance v. */
    private static double logLikelihood(double mu, double v)
    {
        double s = -0.5 * DATA.length * Math.log(2 * Math.PI * v);
        for (double d : DATA)
            s -= (d - mu) * (d - mu) / (2 * v);
        return s;
    }

    /** Example1 and Example2: header, 500 lines each with its own log-likelihood; over four runs, the means of the exact posterior. */
    @Test
    public void normalModelsSampleTheirPosterior() throws Exception
    {
        double mu1 = 0;
        double mu2 = 0;
        double sigmasq = 0;
        for (int run = 0; run < 4; run++)
        {
            List<String> lines = printedBy(Example1.class);
            assertEquals("mu LogLikelihood", lines.get(0));
            Map<String,double[]> t = trace(lines, 500);
            mu1 += mean(t.get("mu")) / 4;
            for (int i = 0; i < 500; i++)
                assertEquals(logLikelihood(t.get("mu")[i], 4), t.get("LogLikelihood")[i], 1e-5);

            lines = printedBy(Example2.class);
            assertEquals("mu sigmasq LogLikelihood", lines.get(0));
            t = trace(lines, 500);
            mu2 += mean(t.get("mu")) / 4;
            sigmasq += mean(t.get("sigmasq")) / 4;
            for (int i = 0; i < 500; i++)
                assertEquals(logLikelihood(t.get("mu")[i], t.get("sigmasq")[i]), t.get("LogLikelihood")[i], 1e-5);
        }
        // Posterior means by numerical integration: mu 0.80, sigmasq 3.47 (4.27 under an
        // InverseGamma(2, 3) prior). Over four runs the standard errors are about 0.024 and 0.055,
        // so a chain stuck at its start value 1.0 fails.
        assertEquals(0.80, mu1, 0.12);
        assertEquals(0.80, mu2, 0.12);
        assertEquals(3.47, sigmasq, 0.35);
    }

    /** Runs a binomial example: a header with theta[1..71], the extra columns and LogLikelihood, then 500 lines. */
    private static Map<String,double[]> thetaTrace(Class<?> example, String... extra) throws Exception
    {
        Map<String,double[]> t = trace(printedBy(example), 500);
        HashSet<String> expected = new HashSet<String>(Arrays.asList(extra));
        expected.add("LogLikelihood");
        for (int i = 1; i <= 71; i++)
            expected.add("theta[" + i + "]");
        assertEquals(example.getName(), expected, t.keySet());
        return t;
    }

    /** Example4A, 4Bi, 4Bii, 6A, 6Bi, 6Bii: Metropolis-Hastings on 71 probabilities, means near (y+1)/(n+2) on average. */
    @Test
    public void binomialMetropolisHastingsExamples() throws Exception
    {
        for (Class<?> ex : Arrays.asList(Example4A.class, Example4Bi.class, Example4Bii.class, Example6A.class,
                Example6Bi.class, Example6Bii.class))
        {
            Map<String,double[]> t = thetaTrace(ex);
            double dev = 0;
            for (int i = 0; i < 71; i++)
                dev += Math.abs(mean(t.get("theta[" + (i + 1) + "]")) - (Y[i] + 1.0) / (N[i] + 2.0)) / 71;
            // About 0.005 when sampling works; a chain that ignores the data wanders off by 0.3
            assertTrue(ex.getName() + " mean deviation " + dev, dev < 0.02);
        }
    }

    /** Example4Ci, 4Cii, 6Ci, 6Cii: Gibbs draws of 71 probabilities, each mean within 6 standard errors of (y+1)/(n+2). */
    @Test
    public void binomialGibbsExamples() throws Exception
    {
        for (Class<?> ex : Arrays.asList(Example4Ci.class, Example4Cii.class, Example6Ci.class, Example6Cii.class))
        {
            Map<String,double[]> t = thetaTrace(ex);
            for (int i = 0; i < 71; i++)
            {
                double a = Y[i] + 1, b = N[i] - Y[i] + 1;
                double se = Math.sqrt(a * b / ((a + b) * (a + b) * (a + b + 1)) / 500);
                assertEquals(ex.getName() + " theta[" + (i + 1) + "]", a / (a + b), mean(t.get("theta[" + (i + 1) + "]")), 6 * se);
            }
        }
    }

    /** Example4Di, 4Dii, 6Di, 6Dii: the mean leaves 0.5 for the pooled rate, each theta is shrunk to it, the concentration stays 1000. */
    @Test
    public void hierarchicalExamples() throws Exception
    {
        for (Class<?> ex : Arrays.asList(Example4Di.class, Example4Dii.class, Example6Di.class, Example6Dii.class))
        {
            Map<String,double[]> t = thetaTrace(ex, "thetaMean", "thetaConcentration");
            double m = mean(t.get("thetaMean"));
            // Pooled rate 0.154; the chain starts at 0.5 and moves slowly
            assertEquals(ex.getName(), 0.154, m, 0.04);
            for (double c : t.get("thetaConcentration"))
                assertEquals(1000, c, 0);
            // E(theta_i | mean) = (1000 mean + y_i)/(1000 + n_i), linear in the mean
            for (int i = 0; i < 71; i++)
                assertEquals(ex.getName(), (1000 * m + Y[i]) / (1000 + N[i]), mean(t.get("theta[" + (i + 1) + "]")), 0.006);
        }
    }

    /** Example5B/7B write mymcmc1.dat and .ser; 5C/7C append 500 lines and a summary, the same lines each time from the same .ser. */
    @Test
    public void savedChainResumesFromItsFile() throws Exception
    {
        for (String ex : Arrays.asList("Example5", "Example7"))
        {
            File dir = tmp.newFolder();
            File dat = new File(dir, "mymcmc1.dat");
            runInChild(dir, PKG + ex + "B", true);
            List<String> first = Files.readAllLines(dat.toPath());
            assertEquals("mu sigmasq LogLikelihood", first.get(0));
            trace(first, 500);
            assertTrue(first.get(first.size() - 1).startsWith("#"));
            assertTrue(new File(dir, "mymcmc1.ser").exists());

            runInChild(dir, PKG + ex + "C", true);
            List<String> second = Files.readAllLines(dat.toPath());
            runInChild(dir, PKG + ex + "C", true);
            List<String> third = Files.readAllLines(dat.toPath());
            List<String> added = second.subList(first.size(), second.size());
            assertEquals(second, third.subList(0, second.size()));
            assertEquals(added, third.subList(second.size(), third.size()));
            List<String> appended = new ArrayList<String>(added);
            appended.add(0, first.get(0));
            trace(appended, 500);
            assertTrue(added.get(added.size() - 1).startsWith("#"));
        }
    }

    /** Example5A/7A turn mcmc.dat, a chain trace with summaries, into coeffVar.dat and response.dat; a bad line stops 5A with the parameter's message. */
    @Test
    public void traceIsReadIntoDerivedFiles() throws Exception
    {
        List<String> trace = new ArrayList<String>(Arrays.asList("mu sigmasq LogLikelihood", "0.8000000 2.2500000 -21.1",
                "-2.0000000 0.0000000 -30.2", "#Acceptance rate for mu = 0.3", "", "1.5000000 4.0000000 -22.0", "#end"));
        double[][] expected = {{1.875, 0.8}, {-0.0, -2.0}, {2.0 / 1.5, 1.5}};
        for (String ex : Arrays.asList("Example5A", "Example7A"))
        {
            File dir = tmp.newFolder();
            Files.write(new File(dir, "mcmc.dat").toPath(), trace);
            runInChild(dir, PKG + ex, true);
            List<String> coeffVar = Files.readAllLines(new File(dir, "coeffVar.dat").toPath());
            List<String> response = Files.readAllLines(new File(dir, "response.dat").toPath());
            assertEquals(Arrays.asList("coeffVar", "y"), Arrays.asList(coeffVar.get(0), response.get(0)));
            assertEquals(4, coeffVar.size());
            assertEquals(4, response.size());
            for (int i = 0; i < 3; i++)
            {
                assertEquals(expected[i][0], Double.parseDouble(coeffVar.get(i + 1)), 1e-6);
                // The second line has sigmasq 0, so its draw is mu itself
                if (i == 1)
                    assertEquals(expected[i][1], Double.parseDouble(response.get(i + 1)), 1e-6);
            }
        }

        File dir = tmp.newFolder();
        trace.add(3, "0.5000000 abc -3.2");
        Files.write(new File(dir, "mcmc.dat").toPath(), trace);
        String message = null;
        try
        {
            new PositiveParameter(1, "sigmasq").setValueFromString("abc");
        }
        catch (AlgorithmException anEx)
        {
            message = anEx.getMessage();
        }
        String printed = runInChild(dir, PKG + "Example5A", false);
        assertTrue(printed, printed.contains("AlgorithmException: " + message));
        // The lines before the bad one are written
        assertEquals(3, Files.readAllLines(new File(dir, "coeffVar.dat").toPath()).size());
    }

    /** ExampleAppA prints its two value strings; sharedDataStateB is set through the InsufficientInformationException recovery. */
    @Test
    public void sharedDataStatesAreReadBack() throws Exception
    {
        assertEquals(Arrays.asList(
                "(0,0):85.8952054;(3,4):72.7810952;(3,5):24.3798562;(4,2):72.6357765 19.7997785;19.7587733;95.7765077;24.2867409",
                "(3,4):17.1509250;(3,8):0.2021367 14.8165916;45.4614424"), printedBy(ExampleAppA.class));
    }
}
