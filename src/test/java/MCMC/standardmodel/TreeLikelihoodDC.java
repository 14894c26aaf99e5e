package MCMC.standardmodel;

import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.State;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sequencemodels.Alignment;

import treebase.AlgorithmException;
import treebase.RootedTreeWithTopologicalOperations;

/**
 * Test helper: the stored Felsenstein log-likelihood of a HomoTreeState under a substitution
 * model, cached on the GlobalState as the examples do, and counted with a weight (0 keeps it in
 * the trace without letting it steer the chain); with helpers to build states and read traces.
 */
public class TreeLikelihoodDC implements DensityCalculator
{
    private static final long serialVersionUID = 1L;
    private final String substName;
    private final String treeName;
    private final double weight;

    public TreeLikelihoodDC(String substName, String treeName, double weight)
    {
        this.substName = substName;
        this.treeName = treeName;
        this.weight = weight;
    }

    public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException
    {
        double l = x.getLogLikelihood();
        if (Double.isNaN(l))
        {
            HomoTreeState t = (HomoTreeState) x.getSubState(treeName);
            l = t.getStoredLikelihoodInformation().logLikelihood(t.getTree().getRoot(), (SubstitutionModelParameters) x.getSubState(substName));
            x.setLogLikelihood(l);
        }
        return l * likelihoodTemperature * weight;
    }

    public double logDensity(GlobalState x, String subStateName) throws AlgorithmException
    {
        return logDensity(x, subStateName, 1.0, 1.0);
    }

    public DensityCalculator makeCopy()
    {
        return new TreeLikelihoodDC(substName, treeName, weight);
    }

    public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException
    {
    }

    /** Returns a GlobalState of the given states. */
    public static GlobalState state(State... states) throws AlgorithmException
    {
        return new GlobalState(Arrays.asList(states));
    }

    /** Returns the log-likelihood recomputed from scratch for the tree and model. */
    public static double fresh(Alignment aln, RootedTreeWithTopologicalOperations tree, SubstitutionModelParameters m) throws AlgorithmException
    {
        return new StoredLikelihoodInformation(aln, tree, m).logLikelihood(tree.getRoot(), m);
    }

    /** Returns the split lines of a trace, header first, without the '#' summary lines. */
    public static List<String[]> rows(File f) throws IOException
    {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(f.toPath()))
            if (!line.isBlank() && !line.startsWith("#"))
                rows.add(line.trim().split(" "));
        return rows;
    }

    /** Returns the mean of the named column of a trace. */
    public static double mean(List<String[]> rows, String column)
    {
        int c = Arrays.asList(rows.get(0)).indexOf(column);
        double s = 0;
        for (int i = 1; i < rows.size(); i++)
            s += Double.parseDouble(rows.get(i)[c]);
        return s / (rows.size() - 1);
    }
}
