package MCMC.parallelMCMC;

import MCMC.GlobalState;
import MCMC.KernelWrapper;
import MCMC.standardmodel.HomoTreeState;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import treebase.Split;
import treebase.Tree;

/**
 * This is an example class that implements the overriding of the {@link ParallelChains#computeBetweenChainSummary(GlobalState[])} and {@link ParallelChains#printFinalBetweenChainSummary(File)} functions. The internal main loop {@link ParallelChains#run(int, int, int, File, boolean, boolean, boolean)} calls these functions with the current states of all chains being run. This functionality is also accessible directly to users.
 * The example here reads component {@code i} of a {@link GlobalState} array and displays some overall summary on the console.
 * The get part of the example computes the absolute pairwise difference between the mean and the maximum marginal frequency of occupation of the splits in the two trees.
 * The output is appropriately sized, correctly preceded (and textually escaped for readability) by a lexeme, then printed to the console. The user could easily change this to a file if required.
 * Another and perhaps better example, would check a full split tally on the visited trees, or keep track of certain splits (for example, if a measure of overall independence as well as comparison of group frequencies is required).
 * The output will be passed back into the log file corresponding to {@code i}.
 * 
 * <br>Note that you may either have guessed, or deduced, that this assumes that each state of {@code x} is expected to be type castable to an appropriate {@link HomoTreeState} object.
 * These are extracted from {@code xx}, and operated on to derive total split counts for all chains.
 * 
 * Lastly, note that, in this example, the {@link CompareSplitFrequencies#getHeader()} function is overridden to provide output that can be parsed by {@link RConvenience}.
 * 
 * @see ParallelChains
 * @see ParallelChains#computeBetweenChainSummary(GlobalState[])
 * @see ParallelChains#printFinalBetweenChainSummary(File)
 * @see ParallelChains#getHeader()
 * @see HomoTreeState#getTree()
 */
public class CompareSplitFrequencies extends ParallelChains{

	private static final long serialVersionUID = 0L; // Note: need to change the serialVersionUID of the overriding class if the it's fields are changed.
	protected HashMap<Split,long[]> tally;
	protected long total;
	protected String[] treeStateNames;

	public CompareSplitFrequencies(GlobalState[] initialState,
			GlobalState[] initialBackupState,
			KernelWrapper kern,
			String[] treeNames) {
		super(initialState,
				initialBackupState,
				kern);
		tally = new HashMap<Split,long[]>();
		total = 0;
		this.treeStateNames = new String[numChains];
		System.arraycopy(treeNames, 0, treeStateNames, 0, numChains);
	}
	
	public CompareSplitFrequencies(GlobalState[] initialState,
			GlobalState[] initialBackupState,
			KernelWrapper[] kern,
			String[] treeNames) {
		super(initialState,
				initialBackupState,
				kern);
		tally = new HashMap<Split,long[]>();
		total = 0;
		this.treeStateNames = new String[numChains];
		System.arraycopy(treeNames, 0, treeStateNames, 0, numChains);
	}
	public CompareSplitFrequencies(File savedChain) {
		CompareSplitFrequencies chains = null;
		FileInputStream fileIn = null;
		//get whole object
		try {
			fileIn = new FileInputStream(savedChain);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			chains = (CompareSplitFrequencies) in.readObject();
			in.close();
			fileIn.close();
		}
		catch(IOException anEx) {
			throw new IllegalArgumentException("Could not read saved chains from " + savedChain, anEx);
		}
		catch(ClassNotFoundException anEx) {
			System.out.println("ParallelChains class not found.");
			throw new IllegalArgumentException("Could not read saved chains from " + savedChain, anEx);
		}
		finally {
			// The file is closed when reading fails too; a second close does nothing.
			try { if (fileIn != null) fileIn.close(); } catch(IOException anEx) { }
		}
		//deal with unique,non-transient fields
		this.theChains = chains.theChains;
		this.numChains = chains.numChains;
		for (int i = 0; i < numChains; ++i){
			theChains[i].setInitialisedFromSavedChain(true);
		}

		this.tally = chains.tally;
		this.total = chains.total;
		this.treeStateNames = chains.treeStateNames;
	}

	@Override
	protected String getHeader(){
		String result = new String();
		for (int i = 0; i < (numChains-1); ++i){
			for (int j = i+1; j < numChains; ++j){
				result += "meandiff["+(i+1)+","+(j+1)+"] maxdiff["+(i+1)+","+(j+1)+"] ";
			}
		}
		return result.trim();
	}

	@Override
	protected String computeBetweenChainSummary(GlobalState[] x) {
		++this.total;
		for (int i = 0; i < numChains; ++i){
			Tree theTree = extractTree(x[i],treeStateNames[i]);
			theTree.generateSplits();
			Iterator<Split> it = theTree.getSplits().iterator();
			while(it.hasNext()){
				Split split = it.next();
				if (tally.isEmpty()){
					tally.put(split, new long[numChains]);
					tally.get(split)[i]++;
				}
				else {
					if (tally.containsKey(split)){
						tally.get(split)[i]++;
					}
					else{
						tally.put(split, new long[numChains]);
						tally.get(split)[i]++;
					}
				}
			}
		}
		return summariseSplitTallies();
	}

	@Override
	protected void printFinalBetweenChainSummary(File endSummaryFile){

		PrintWriter out;
		if (endSummaryFile == null)
			out = new PrintWriter(System.out);
		else{
			try{
				out = new PrintWriter(new BufferedWriter(new FileWriter(endSummaryFile)));
			}
			catch (IOException anErr){
				System.out.println("Warning: output to file " 
						+ endSummaryFile.getName() +  " failed: " + "writing output to console instead.");
				out = new PrintWriter(System.out);
				// The console writer is only flushed at the end, because closing it would close System.out.
				endSummaryFile = null;
			}
		}

		/* loop over all splits in the map, printing out frequencies for each */
		String result = "SplitIndex ";
		for (int i = 0; i < numChains; ++i){
			result += "freq[" + (i+1) + "] ";
		}
		result += "overallFreq";
		out.println(result);
		TreeMap<Split,long[]> orderedTally = new TreeMap<Split,long[]>(tally);	// deliberately doesn't use comparator
		Iterator<Split> it = orderedTally.keySet().iterator();
		long sum;
		for (int i = 0; i < orderedTally.size(); ++i){
			Split split = it.next();
			long[] counts = orderedTally.get(split);
			result = String.format("%d ",i);
			sum = 0;
			for (int j = 0; j < numChains; ++j){
				result += String.format("%7.7f ",(((double)counts[j])/total));
				sum+= counts[j];
			}
			result += String.format("%7.7f",(sum/(((double)total)*numChains)));
			out.println(result);
		}
		it = orderedTally.keySet().iterator();	// reset iterator
		for (int i = 0; i < orderedTally.size(); ++i){
			Split split = it.next();
			result = "#" + i + ": " + split.toOrderedString();
			out.println(result);
		}

		if (endSummaryFile == null) out.flush(); else out.close();

	}

	protected Tree extractTree(GlobalState xx, String treeName){
		/* crucial contract: states passed in are cast-able to appropriate topology object type */
		return ((HomoTreeState)xx.getSubState(treeName)).getTree();
	}

	/**
	 * This puts the current split tallies into a string which is appended to the chain's output.
	 * <br>For each pair of chains, the mean and maximum absolute difference of the split frequencies are reported.
	 * </br>Note: this needs work - could make more efficient, possibly lose some/all of the double-loop over the tally.
	 * @return a prettified string.
	 */
	private String summariseSplitTallies(){

		String result = new String();
		for (int i = 0; i < (numChains-1); ++i){
			for (int j = i+1; j < numChains; ++j){
				double maxdiff = -1;
				double sumdiff = 0;
				Iterator<Split> it = tally.keySet().iterator();
				for (int k = 0; k < tally.size(); ++k){
					Split split = it.next();
					final double absdiff = Math.abs(((double)tally.get(split)[i])/total-((double)tally.get(split)[j])/total );
					if (absdiff > maxdiff) maxdiff = absdiff;
					sumdiff += absdiff;
				}
				sumdiff /= tally.size();
				result += sumdiff + " " + maxdiff + " ";
			}
		}
		return result.trim();
	}
}
