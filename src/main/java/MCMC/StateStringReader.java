package MCMC;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import treebase.AlgorithmException;

/**
 * Reads a trace written by a Chain and writes a derived trace: for each sample line, theState is
 * set from the line and getSummary is written.
 */
public abstract class StateStringReader
{
    /** The state set from each line; it fixes the names, types and order of the columns read. */
    protected GlobalState theState;

    /**
     * Creates a reader that sets initialState from each line.
     */
    public StateStringReader(GlobalState initialState)
    {
        theState = initialState;
    }

    /**
     * Returns the header line of the derived trace.
     */
    public abstract String getHeader();

    /**
     * Returns the derived line for the current value of theState.
     */
    public abstract String getSummary();

    /**
     * Writes getHeader, then one getSummary line for each sample line of chainFile. The header
     * line of chainFile, blank lines and lines starting with '#' (such as final summaries) are
     * skipped; any columns after the state's own, such as LogLikelihood, are ignored. Throws the
     * state's AlgorithmException for a line it cannot read, after closing both files.
     */
    public void run(File chainFile, File outFile) throws AlgorithmException
    {
        BufferedReader in;
        try
        {
            in = new BufferedReader(new FileReader(chainFile));
        }
        catch (IOException anErr)
        {
            System.out.println("Warning: reading file " + chainFile + " failed: " + anErr.getMessage());
            return;
        }
        PrintWriter out = null;
        if (outFile != null)
        {
            try
            {
                out = new PrintWriter(new BufferedWriter(new FileWriter(outFile)));
            }
            catch (IOException anErr)
            {
                System.out.println("Warning: output to file " + outFile + " failed: writing output to console instead.");
            }
        }
        boolean toConsole = (out == null);
        if (toConsole)
            out = new PrintWriter(System.out);

        int numTokens = theState.getLengthStringRepr();
        try
        {
            out.println(getHeader());
            // The first line is the chain's header.
            in.readLine();
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] tokens = line.split("\\s+");
                String valueString = String.join(" ", Arrays.copyOfRange(tokens, 0, Math.min(numTokens, tokens.length)));
                try
                {
                    theState.setValueFromString(valueString);
                }
                catch (OutputStringProcessing.InsufficientInformationException anEx)
                {
                    // The other states are set now, so the waiting ones can read from them.
                    for (int i = 0; i < anEx.partString.size(); i++)
                        anEx.recover.get(i).setFromFullString(theState, anEx.partString.get(i), anEx.subStateNames.get(i));
                }
                out.println(getSummary());
            }
        }
        catch (IOException anErr)
        {
            System.out.println("Warning: reading file " + chainFile + " failed: " + anErr.getMessage());
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException anErr)
            {
                // Nothing was written to the input, so there is nothing to lose.
            }
            // Closing the console writer would close System.out.
            if (toConsole)
                out.flush();
            else
                out.close();
        }
    }
}
