package MCMC.parallelMCMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MCMC.GlobalState;
import MCMC.standardmodel.HKY85Parameters;
import MCMC.standardmodel.HomoTreeState;
import MCMC.standardmodel.StoredLikelihoodInformation;
import MCMC.standardmodel.TreeLikelihoodDC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sequencemodels.Alignment;
import sequencemodels.HKY85Model;

import treebase.RootedTreeWithTopologicalOperations;

/**
 * CompareSplitFrequencies on chains of HomoTreeStates with NNI and SPR moves.
 */
public class CompareSplitFrequenciesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The chains start on different topologies, so their split frequencies differ from the first round. */
    private static final String[] NEWICK = {"((a:0.1,b:0.2):0.1,c:0.3,(d:0.15,e:0.25):0.2);", "((a:0.1,c:0.2):0.1,b:0.3,(d:0.15,e:0.25):0.2);"};

    /**
     * Checks the output after total rounds: the round lines, and the end table with one row per
     * split (the chains' frequencies and their mean), then "#i: split". Each chain's frequencies
     * add up to the 7 edges of a 5-taxon tree, in steps of 1/total, and the last round line holds
     * the mean and maximum of their differences.
     */
    private static void check(File dir, int total) throws Exception
    {
        List<String> rounds = Files.readAllLines(new File(dir, "summ.txt").toPath());
        assertEquals("meandiff[1,2] maxdiff[1,2]", rounds.get(0));
        assertEquals(total + 1, rounds.size());
        List<String> lines = Files.readAllLines(new File(dir, "end.txt").toPath());
        assertEquals("SplitIndex freq[1] freq[2] overallFreq", lines.get(0));
        int n = (lines.size() - 1) / 2;
        assertEquals(lines.size(), 2 * n + 1);
        double[][] table = new double[n][];
        double[] sum = new double[2];
        for (int i = 0; i < n; i++)
        {
            String[] f = lines.get(i + 1).split(" ");
            assertEquals(String.valueOf(i), f[0]);
            table[i] = new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])};
            assertEquals((table[i][0] + table[i][1]) / 2, Double.parseDouble(f[3]), 1e-6);
            for (int c = 0; c < 2; c++)
            {
                sum[c] += table[i][c];
                assertEquals(Math.rint(table[i][c] * total), table[i][c] * total, 1e-5);
            }
            assertTrue(lines.get(n + 1 + i).matches("#" + i + ": [a-e,]+\\|[a-e,]+"));
        }
        assertEquals(7.0, sum[0], 1e-5);
        assertEquals(7.0, sum[1], 1e-5);
        double mean = 0;
        double max = 0;
        for (double[] r : table)
        {
            mean += Math.abs(r[0] - r[1]) / n;
            max = Math.max(max, Math.abs(r[0] - r[1]));
        }
        String[] last = rounds.get(total).split(" ");
        assertEquals(mean, Double.parseDouble(last[0]), 1e-6);
        assertEquals(max, Double.parseDouble(last[1]), 1e-6);
    }

    /**
     * Two chains with NNI/SPR write mean and max split-frequency differences each round and
     * the split table at the end; saved, the run resumes from the File constructor with its tally;
     * a table that cannot be written goes to the console without closing it.
     */
    @Test
    public void twoTreeChainsCompareSplitsAndResume() throws Exception
    {
        GlobalState[][] x = new GlobalState[2][2];
        for (int c = 0; c < 2; c++)
        {
            RootedTreeWithTopologicalOperations tree = new RootedTreeWithTopologicalOperations(NEWICK[c]);
            Alignment aln = Alignment.simulateAlignment(30, tree, new HKY85Model(new double[] {0.25, 0.25, 0.25, 0.25}, 2));
            for (int i = 0; i < 2; i++)
            {
                HKY85Parameters hky = new HKY85Parameters(new double[] {0.25, 0.25, 0.25, 0.25}, 2, "hky");
                x[i][c] = TreeLikelihoodDC.state(hky, new HomoTreeState(tree, new StoredLikelihoodInformation(aln, tree, hky), "tree"));
            }
        }
        HomoTreeState.HomoTreeStateKernelWrapper kw = new HomoTreeState.HomoTreeStateKernelWrapper(1, 0.1, 5,
            new TreeLikelihoodDC("hky", "tree", 1), 0.5, 0.5, 2, "tree", "hky", null, 7, 1, 1);
        CompareSplitFrequencies cmp = new CompareSplitFrequencies(x[0], x[1], kw, new String[] {"tree", "tree"});
        File dir = tmp.getRoot();
        File summ = new File(dir, "summ.txt");
        File end = new File(dir, "end.txt");
        cmp.run(40, 10, 2, 10, dir + "/cmp.dat", summ, end, new File(dir, "cmp.ser"), false, true);
        check(dir, 4);
        for (int c = 0; c < 2; c++)
            assertEquals(21, TreeLikelihoodDC.rows(new File(dir, "cmpChain" + c + ".dat")).size());

        CompareSplitFrequencies resumed = new CompareSplitFrequencies(new File(dir, "cmp.ser"));
        assertEquals(4, resumed.total);
        resumed.run(30, 0, 2, 10, dir + "/cmp.dat", summ, end, null, true, true);
        assertEquals(7, resumed.total);
        check(dir, 7);
        for (int c = 0; c < 2; c++)
            assertEquals(36, TreeLikelihoodDC.rows(new File(dir, "cmpChain" + c + ".dat")).size());

        // An end summary that cannot be written goes to the console, which must stay open.
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try
        {
            resumed.printFinalBetweenChainSummary(new File(dir, "missing/end.txt"));
            System.out.println("still open");
        }
        finally
        {
            System.setOut(console);
        }
        assertTrue(captured.toString().contains("SplitIndex freq[1] freq[2] overallFreq"));
        assertTrue(captured.toString().contains("still open"));
    }
}
