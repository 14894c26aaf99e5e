package MCMC;

import java.util.ArrayList;
import java.util.List;

import treebase.AlgorithmException;

/**
 * Runs a list of kernel wrappers in turn, in the order they were added, each for as many of its
 * own sweeps as it was added with. A sweep of this wrapper is one pass through the list; each
 * sample call makes a single elementary move and advances through the list.
 */
public class SweepKernelWrapper extends KernelWrapper
{
    private static final long serialVersionUID = 1;

    protected String name;

    protected ArrayList<KernelWrapper> kernelWrappers = new ArrayList<KernelWrapper>();

    /** Number of sweeps of the wrapper at the same index that one sweep of this wrapper makes. */
    protected ArrayList<Integer> numRepeats = new ArrayList<Integer>();

    /** Index of the wrapper that the next move belongs to. */
    private int current = 0;

    /** Moves already made by the current wrapper in this visit. */
    private int movesDone = 0;

    /**
     * Creates an empty sweep, to be filled with addKernelWrapper.
     */
    public SweepKernelWrapper(String name)
    {
        this.name = name;
    }

    /**
     * Creates a sweep over the given wrappers, each run once, in list order.
     */
    public SweepKernelWrapper(String name, List<KernelWrapper> list)
    {
        this.name = name;
        for (KernelWrapper k : list)
            addKernelWrapper(k);
    }

    /**
     * Appends a wrapper, run for one of its sweeps per sweep of this wrapper.
     */
    public void addKernelWrapper(KernelWrapper k)
    {
        addKernelWrapper(k, 1);
    }

    /**
     * Appends a wrapper, run for numRepeats of its sweeps in a row per sweep of this wrapper.
     */
    public void addKernelWrapper(KernelWrapper k, int numRepeats)
    {
        kernelWrappers.add(k);
        this.numRepeats.add(numRepeats);
    }

    /**
     * Number of moves that the wrapper at index i makes in one visit.
     */
    private int movesInVisit(int i)
    {
        return numRepeats.get(i) * kernelWrappers.get(i).getNumMovesPerSweep();
    }

    /**
     * Makes the next elementary move of the sweep, descending into nested sweeps.
     */
    public void sample(GlobalState theState, GlobalState theBackup, double priorTemperature, double likelihoodTemperature) throws AlgorithmException
    {
        // Skip wrappers with no moves, such as empty nested sweeps; do nothing if none has any.
        int skipped = 0;
        while (movesDone == 0 && (kernelWrappers.isEmpty() || movesInVisit(current) <= 0))
        {
            if (++skipped > kernelWrappers.size())
                return;
            current = (current + 1) % kernelWrappers.size();
        }
        try
        {
            kernelWrappers.get(current).sample(theState, theBackup, priorTemperature, likelihoodTemperature);
        }
        finally
        {
            // The move counts as made even if it failed, so the sweep keeps its schedule.
            movesDone++;
            if (movesDone >= movesInVisit(current))
            {
                movesDone = 0;
                current = (current + 1) % kernelWrappers.size();
            }
        }
    }

    /**
     * Returns the number of elementary moves in one sweep: the sum over the wrappers of their
     * moves per sweep times their repeats.
     */
    public int getNumMovesPerSweep()
    {
        int n = 0;
        for (int i = 0; i < kernelWrappers.size(); i++)
            n += Math.max(0, movesInVisit(i));
        return n;
    }

    /**
     * Returns the summaries of the wrappers, in sweep order.
     */
    public String printFinalSummary()
    {
        StringBuilder str = new StringBuilder();
        for (KernelWrapper k : kernelWrappers)
            str.append(k.printFinalSummary());
        return str.toString();
    }

    /**
     * Returns a sweep over copies of the wrappers, with the same repeats, starting a new sweep.
     */
    public KernelWrapper makeCopy()
    {
        SweepKernelWrapper copy = new SweepKernelWrapper(name);
        for (int i = 0; i < kernelWrappers.size(); i++)
            copy.addKernelWrapper(kernelWrappers.get(i).makeCopy(), numRepeats.get(i));
        return copy;
    }

    /**
     * Throws AlgorithmException if any of the wrappers cannot act on theState.
     */
    public void checkCompatibility(GlobalState theState) throws AlgorithmException
    {
        for (KernelWrapper k : kernelWrappers)
            k.checkCompatibility(theState);
    }

    /**
     * Rebuilds the generators of every wrapper on the calling thread's engine.
     */
    public void resetRandomEngineSeed()
    {
        for (KernelWrapper k : kernelWrappers)
            k.resetRandomEngineSeed();
    }
}
