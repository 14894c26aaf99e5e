package MCMC;

import java.util.ArrayList;

import treebase.AlgorithmException;

public class OutputStringProcessing
{
    public interface RecoverStringInformation
    {
        /**
         * A method to recover information from an output string.  This method allows for
         * the possibility that the subState that produced the part string will query also
         * information from the global state that produced whole string, but the method still fixes
         * the object in one specific global state.
         */
        public void setFromFullString(GlobalState theState, String partString, String subStateName) throws AlgorithmException;
    }
    
    /**
     * Holds three parallel lists aligned by index: entry i pairs a recoverer with its part string
     * and substate name.
     */
    public static class InsufficientInformationException extends Exception
    {
        public ArrayList<RecoverStringInformation> recover;
        public ArrayList<String> partString;
        public ArrayList<String> subStateNames;
        
        /**
         * Starts each list with a single entry.
         */
        public InsufficientInformationException(RecoverStringInformation r, String string, String subStateName)
        {
            recover = new ArrayList<RecoverStringInformation>();
            recover.add(r);
            partString = new ArrayList<String>();
            partString.add(string);
            subStateNames = new ArrayList<String>();
            subStateNames.add(subStateName);
        }
        
        /**
         * Copies the given lists, so the caller may change them afterwards; they need equal
         * lengths to stay aligned.
         */
        public InsufficientInformationException(ArrayList<RecoverStringInformation> r, ArrayList<String>  string, ArrayList<String> subStateNames)
        {
            recover = new ArrayList<RecoverStringInformation>();
            recover.addAll(r);
            partString = new ArrayList<String>();
            partString.addAll(string);
            this.subStateNames = new ArrayList<String>();
            this.subStateNames.addAll(subStateNames);
        }
    }
}
