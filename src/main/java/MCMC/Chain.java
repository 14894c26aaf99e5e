package MCMC;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import simulation.Random;
import simulation.RandomEngineSeedSetter;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

/**
 * A Markov chain: a current state, a backup state used to undo rejected moves, and a kernel
 * wrapper that moves the state. It writes a trace, one line per kept sample, and can be saved to
 * a file and resumed with the same random stream.
 */
public class Chain implements Serializable, RandomEngineSeedSetter
{
    private static final long serialVersionUID = 1;

    protected GlobalState theState;

    protected GlobalState theBackupState;

    protected KernelWrapper theKernel;

    /** The engine this chain draws from; saved with the chain so that a resumed run continues its stream. */
    protected DoubleMersenneTwister localCopyRandomEngine;

    /** True when this chain was read from a file, so run restores its saved engine. */
    protected boolean initialisedFromSavedChain;

    /** The last log-likelihood of the state that was not NaN; NaN until one is known. */
    protected double realValuedLogLikelihood = Double.NaN;

    /**
     * Creates a chain starting at initialState. initialBackupState must hold a separate state of
     * the same shape: the kernels copy into it to undo rejected moves.
     * @throws AlgorithmError with the check's message if kernel cannot act on initialState
     */
    public Chain(GlobalState initialState, GlobalState initialBackupState, KernelWrapper kernel)
    {
        theState = initialState;
        theBackupState = initialBackupState;
        theKernel = kernel;
        initialisedFromSavedChain = false;
        try
        {
            kernel.checkCompatibility(initialState);
        }
        catch (AlgorithmException anEx)
        {
            throw new AlgorithmError(anEx.getMessage());
        }
    }

    /**
     * Reads a chain saved by run with a serialisation file; running it continues the saved
     * random stream.
     */
    public Chain(File savedChain) throws AlgorithmException
    {
        Chain saved;
        FileInputStream fileIn = null;
        try
        {
            fileIn = new FileInputStream(savedChain);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            saved = (Chain) in.readObject();
            in.close();
        }
        catch (IOException anEx)
        {
            throw new AlgorithmException("Could not read a saved chain from " + savedChain + ": " + anEx);
        }
        catch (ClassNotFoundException anEx)
        {
            throw new AlgorithmException("Could not read a saved chain from " + savedChain + ": " + anEx);
        }
        catch (ClassCastException anEx)
        {
            throw new AlgorithmException("Could not read a saved chain from " + savedChain + ": " + anEx);
        }
        finally
        {
            // The file is closed when reading fails too; a second close does nothing.
            try
            {
                if (fileIn != null)
                    fileIn.close();
            }
            catch (IOException anEx)
            {
                // Nothing was written to it, so there is nothing to lose.
            }
        }
        theState = saved.theState;
        theBackupState = saved.theBackupState;
        theKernel = saved.theKernel;
        localCopyRandomEngine = saved.localCopyRandomEngine;
        realValuedLogLikelihood = saved.realValuedLogLikelihood;
        initialisedFromSavedChain = true;
    }

    /**
     * Runs burnits sweeps, then nits sweeps keeping every thin-th, and writes the trace to
     * outFile (to the console if it is null), followed by the kernels' final summary.
     */
    public void run(int nits, int burnits, int thin, File outFile)
    {
        run(nits, burnits, thin, outFile, null, false, true);
    }

    /**
     * Runs burnits sweeps, then nits sweeps keeping every thin-th, so nits/thin lines are written
     * to outFile (to the console if it is null). With append the lines are added to the file and
     * no header is written. With printFinalAccRates the kernels' summary follows, in lines
     * starting with '#'. With a serFile the chain is saved there at the end.
     */
    public void run(int nits, int burnits, int thin, File outFile, File serFile, boolean append, boolean printFinalAccRates)
    {
        if (initialisedFromSavedChain)
            Random.setEngine(localCopyRandomEngine);
        else
            localCopyRandomEngine = Random.getEngine();
        // Scale the sweep-based counts to numbers of proposals
        int proposalsPerSweep = theKernel.getNumMovesPerSweep();
        nits = nits * proposalsPerSweep;
        burnits = burnits * proposalsPerSweep;
        thin = thin * proposalsPerSweep;

        PrintWriter out = null;
        if (outFile != null)
        {
            try
            {
                out = new PrintWriter(new BufferedWriter(new FileWriter(outFile, append)));
            }
            catch (IOException anErr)
            {
                System.out.println("Warning: output to file " + outFile + " failed: writing output to console instead.");
            }
        }
        boolean toConsole = (out == null);
        if (toConsole)
            out = new PrintWriter(System.out);
        // Appending continues an existing trace, which has its header already.
        if (!append)
            printHeader(out);

        for (int i = 0; i < nits + burnits; i++)
        {
            try
            {
                generateSample();
            }
            catch (AlgorithmException anEx)
            {
                System.out.println("Warning executing MCMC main loop: " + anEx.getMessage());
            }
            if (!Double.isNaN(theState.getLogLikelihood()))
                realValuedLogLikelihood = theState.getLogLikelihood();
            if (i >= burnits && (i - burnits + 1) % thin == 0)
                output(out);
        }

        if (printFinalAccRates)
            out.print(theKernel.printFinalSummary());
        // Closing the console writer would close System.out.
        if (toConsole)
            out.flush();
        else
            out.close();

        if (serFile != null)
        {
            // Save the engine in use now, in the same object graph as the samplers built on it,
            // so that after reading they still share one stream.
            localCopyRandomEngine = Random.getEngine();
            FileOutputStream fileOut = null;
            try
            {
                fileOut = new FileOutputStream(serFile);
                ObjectOutputStream outSt = new ObjectOutputStream(fileOut);
                outSt.writeObject(this);
                outSt.close();
            }
            catch (IOException anEx)
            {
                System.out.println("Warning: saving the chain to file " + serFile + " failed: " + anEx);
            }
            finally
            {
                // The file is closed when writing fails too; a second close does nothing.
                try
                {
                    if (fileOut != null)
                        fileOut.close();
                }
                catch (IOException anEx)
                {
                    // The failure, if any, was reported above.
                }
            }
        }
    }

    /**
     * Writes the trace header: the state's column names and LogLikelihood.
     */
    protected void printHeader(PrintWriter out)
    {
        out.println(theState.getHeader().trim() + " LogLikelihood");
    }

    /**
     * Writes one trace line: the state's values and the last known log-likelihood, in the order
     * of printHeader.
     */
    protected void output(PrintWriter out)
    {
        // Trimmed because NaN, before any log-likelihood is known, is padded to the width 7.
        out.println(theState.getValueString().trim() + " " + String.format("%7.7f", realValuedLogLikelihood).trim());
    }

    /**
     * Makes one elementary move at temperature 1.
     */
    protected void generateSample() throws AlgorithmException
    {
        theKernel.sample(theState, theBackupState, 1.0, 1.0);
    }

    /**
     * Gives the calling thread a fresh engine, makes it this chain's engine, and rebuilds the
     * kernels' generators on it.
     */
    public void resetRandomEngineSeed()
    {
        Random.setEngine(Random.newEngine());
        localCopyRandomEngine = Random.getEngine();
        theKernel.resetRandomEngineSeed();
    }
}
