package MCMC.parallelMCMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import MCMC.GlobalState;
import MCMC.KernelWrapper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Independent chains run in parallel threads with between-chain summaries.
 */
public class ParallelChainsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ParallelChains.main: without /home/user/Desktop every file falls back to the console, which
     * must still get both chains' traces and final summaries, and the ten summaries of two chains
     * that draw different streams.
     */
    @Test
    public void testMainRunsTwoChainsWithSummaries() throws Exception
    {
        Assume.assumeFalse("main would write into /home/user/Desktop", new File("/home/user/Desktop").exists());
        File console = tmp.newFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "MCMC.parallelMCMC.ParallelChains").directory(tmp.getRoot())
            .redirectErrorStream(true).redirectOutput(console).start();
        if (!p.waitFor(60, TimeUnit.SECONDS))
            p.destroyForcibly();
        String out = new String(Files.readAllBytes(console.toPath()));
        assertEquals(out, 0, p.waitFor());
        int traceRows = 0, traceHeaders = 0, accRates = 0, warnings = 0;
        List<String> summaries = new ArrayList<String>();
        for (String line : out.split("\\R"))
        {
            String[] t = line.split(" ");
            if (line.equals("mu sigmasq LogLikelihood"))
                traceHeaders++;
            else if (line.startsWith("#Acceptance rate for "))
                accRates++;
            else if (line.startsWith("Warning: output to file "))
                warnings++;
            else if (t.length == 3)
                traceRows++;
            else if (t.length == 4 && !line.equals("mu sigmasq mu sigmasq"))
                summaries.add(line);
        }
        assertEquals(2, traceHeaders);
        assertEquals(2000, traceRows);
        assertEquals(4, accRates);
        assertEquals(3, warnings);
        assertEquals(10, summaries.size());
        for (String s : summaries)
        {
            String[] t = s.split(" ");
            assertNotEquals(s, t[0] + t[1], t[2] + t[3]);
        }
    }

    /** A ParallelChains saved by run with a serFile is read back by a subclass's File constructor and goes on running. */
    @Test(timeout = 60000)
    public void testSavedChainsResume() throws Exception
    {
        File dir = tmp.getRoot();
        File ser = new File(dir, "pc.ser");
        ParallelChains saved = new SideBySide(ParallelChainsTestSupport.states(2), ParallelChainsTestSupport.states(2),
            ParallelChainsTestSupport.sweep());
        saved.run(300, 100, 10, 100, dir + "/pc.dat", new File(dir, "summ.dat"), null, ser, false, true);
        List<String> summ = Files.readAllLines(new File(dir, "summ.dat").toPath());
        assertEquals("mu1 mu2 phi mu1 mu2 phi", summ.get(0));
        assertEquals(4, summ.size());
        assertFalse(Files.readAllLines(new File(dir, "pcChain0.dat").toPath())
            .equals(Files.readAllLines(new File(dir, "pcChain1.dat").toPath())));
        ParallelChainsTestSupport.assertResumes(saved, ser, SideBySide::new, tmp.newFolder(), tmp.newFolder());
    }

    /** A chain's file takes "Chain" and its index before the first dot of the file's own name, or at the end if it has none. */
    @Test(timeout = 60000)
    public void chainFileNamesKeepTheirFolder() throws Exception
    {
        File dir = tmp.newFolder("run.1");
        new SideBySide(ParallelChainsTestSupport.states(2), ParallelChainsTestSupport.states(2), ParallelChainsTestSupport.sweep())
            .run(20, 0, 10, 10, dir + "/pc", new File(dir, "summ.dat"), null, null, false, false);
        assertTrue(new File(dir, "pcChain0").exists() && new File(dir, "pcChain1").exists());
    }

    /** The subclass of main: the summary is the chains' states side by side. */
    static class SideBySide extends ParallelChains
    {
        private static final long serialVersionUID = 1L;

        SideBySide(GlobalState[] s, GlobalState[] b, KernelWrapper k)
        {
            super(s, b, k);
        }

        SideBySide(File f)
        {
            super(f);
        }

        protected String computeBetweenChainSummary(GlobalState[] x)
        {
            return x[0].getValueString() + " " + x[1].getValueString();
        }

        protected String getHeader()
        {
            return theChains[0].getCurrentState().getHeader() + " " + theChains[1].getCurrentState().getHeader();
        }

        protected void printFinalBetweenChainSummary(File f)
        {
        }
    }
}
