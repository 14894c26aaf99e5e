package MCMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import simulation.Random;

/**
 * Shared helpers of the single-chain tests: seeding, running an example's main, reading a trace.
 */
public class SingleChainTestSupport
{
    /** Infertile counts y and totals n of the 71 egg masses, as coded in the binomial examples. */
    public static final int[] Y = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 3, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 1, 5, 2, 5, 2, 7, 7, 3, 3, 2, 9, 10, 4, 4, 4, 4, 4, 4, 4, 10, 4, 4, 4, 5, 11, 12, 5, 5, 6, 5, 6, 6, 6, 6, 16,
        15, 15, 9, 4};
    public static final int[] N = {20, 20, 20, 20, 20, 20, 20, 19, 19, 19, 19, 18, 18, 17, 20, 20, 20, 20, 19, 19, 18, 18,
        27, 25, 24, 23, 20, 20, 20, 20, 20, 20, 10, 49, 19, 46, 17, 49, 47, 20, 20, 13, 48, 50, 20, 20, 20, 20, 20, 20, 20,
        48, 19, 19, 19, 22, 46, 49, 20, 20, 23, 19, 22, 20, 20, 20, 52, 46, 47, 24, 14};

    /** Gives the calling thread an engine with the given seed (a fresh unseeded one for null). */
    public static void seed(Integer s)
    {
        Random.setEngine(s == null ? Random.newEngine() : new DoubleMersenneTwister(s));
    }

    /** Runs main of the class in this JVM and returns the lines it printed. */
    public static List<String> printedBy(Class<?> c) throws Exception
    {
        PrintStream console = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            c.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
        finally
        {
            System.setOut(console);
        }
        return Arrays.asList(buf.toString().split("\\R"));
    }

    /** Runs main of the class in a child JVM working in dir; checks it succeeds or fails as told, returns what it printed. */
    public static String runInChild(File dir, String mainClass, boolean succeeds) throws Exception
    {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), mainClass).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(mainClass + " printed: " + out, succeeds, p.waitFor() == 0);
        return out;
    }

    /**
     * Checks a trace: a header line, numLines sample lines with one number per header column,
     * then nothing but summary lines starting with '#'. Returns the columns by header name.
     */
    public static Map<String,double[]> trace(List<String> lines, int numLines)
    {
        String[] header = lines.get(0).split(" ");
        assertEquals("LogLikelihood", header[header.length - 1]);
        Map<String,double[]> cols = new LinkedHashMap<String,double[]>();
        for (String h : header)
            cols.put(h, new double[numLines]);
        assertTrue(lines.size() > numLines);
        for (int i = 0; i < numLines; i++)
        {
            String[] tokens = lines.get(i + 1).split(" ");
            assertEquals(lines.get(i + 1), header.length, tokens.length);
            for (int j = 0; j < header.length; j++)
                cols.get(header[j])[i] = Double.parseDouble(tokens[j]);
        }
        for (String line : lines.subList(numLines + 1, lines.size()))
            assertTrue(line, line.startsWith("#"));
        return cols;
    }

    /** Returns the mean of the values. */
    public static double mean(double[] v)
    {
        return Arrays.stream(v).average().getAsDouble();
    }
}
