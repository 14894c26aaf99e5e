package MCMC.parallelMCMC;

import MCMC.GlobalState;
import MCMC.KernelWrapper;

import cern.jet.random.tdouble.DoubleUniform;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import simulation.CategoricalDistribution;
import simulation.Random;

import treebase.AlgorithmException;

/**
 * Class for defining MC^3 with adjacent-only swaps / MC^3 with arbitrary number of simultaneous chain-swaps.
 * Note: This is not designed for usage by independent chains.
 * 
 * @see PoweredChain
 */
public class MCMCMC extends ParallelChains {

	private static final long serialVersionUID = 0L; // Note: need to change the serialVersionUID of the overriding class if the it's fields are changed.
	private DoubleUniform unif;
	private CategoricalDistribution catSamplerX; // for choosing the first chain
	private CategoricalDistribution catSamplerY = null; 
	private boolean swapNeighboursOnly;
	private HashMap<PairIntegers,int[]> acceptanceRate;

	/**
	 * Constructor for MC3 classes where the original chains are initialized in independent ways.
	 */
	public MCMCMC(GlobalState[] initialState,
			GlobalState[] initialBackupState,
			KernelWrapper kern,
			PoweredChain.GlobalDensityRatioCalculator theDRC,
			double[] temperatures,
			boolean swapNeighboursOnly) {

		if(initialState.length != initialBackupState.length){
			System.out.println("There must be a one-to-one correspondence between states and backup states. Exiting.");
			System.exit(1);
		}
		if(initialState.length != temperatures.length){
			System.out.println("The number of initial states must match the number of temperatures. Exiting.");
			System.exit(1);
		}

		/* Need to make sure the temperatures are sorted in ascending order. */
		Arrays.sort(temperatures);

		/* Extra safety is taken here to make sure all states and backup states passed in have no common references */
		for (int i = 0; i < initialState.length; ++i){
			for(int j = i+1; j < initialState.length; ++j){
				if (initialState[i] == initialState[j] || initialBackupState[i] == initialBackupState[j]){
					System.out.println("The " + i + "th and " + j + "th components of initialState / " + "initialBackupState reference the same object. Exiting.");
					System.exit(1);
				}
			}
		}

		this.numChains = initialState.length;
		this.theChains = new PoweredChain[numChains];

		/* Each chain gets its own copy of the kernel and density ratio calculator, and is linked to its neighbours. */
		for(int i = 0; i < numChains; ++i){

			theChains[i] = new PoweredChain(initialState[i],
					initialBackupState[i],
					kern.makeCopy(),
					theDRC.makeCopy(),
					temperatures[i],
					i);	// chain ID defaults to index (note: zero-indexing)
			if(i > 0) {
				((PoweredChain)(theChains[i])).setLeftNeighbour((PoweredChain)theChains[i-1]);
				((PoweredChain)(theChains[i-1])).setRightNeighbour((PoweredChain)theChains[i]);
			}
		}
		unif = new DoubleUniform(Random.getEngine());
		this.swapNeighboursOnly = swapNeighboursOnly;
		catSamplerX = new CategoricalDistribution(numChains);
		if (! swapNeighboursOnly) catSamplerY = new CategoricalDistribution(numChains-1);
		acceptanceRate = new HashMap<PairIntegers,int[]>();
	}

	/** Construct a new ParallelChains object by deserialising a {@link File} object containing a serialised {@link MCMCMC}.
	 * 
	 * @param savedChain the file constaining a valid serialisation of a {@link MCMCMC} object.
	 * @throws IllegalArgumentException if the file cannot be read.
	 * @see Chain#deserialise(File)
	 * @see Chain#serialise(File)
	 */
	public MCMCMC(File savedChain){
		MCMCMC chains = null;
		FileInputStream fileIn = null;
		//get whole object
		try{
			fileIn = new FileInputStream(savedChain);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			chains = (MCMCMC)in.readObject();
			in.close();
			fileIn.close();
		}
		catch(IOException anEx){
			throw new IllegalArgumentException("Could not read saved chains from " + savedChain, anEx);
		}
		catch(ClassNotFoundException anEx){
			System.out.println("MCMCMC class not found.");
			throw new IllegalArgumentException("Could not read saved chains from " + savedChain, anEx);
		}
		finally{
			// The file is closed when reading fails too; a second close does nothing.
			try { if (fileIn != null) fileIn.close(); } catch(IOException anEx) { }
		}
		//deal with unique,non-transient fields
		this.theChains = chains.theChains;
		this.numChains = chains.numChains;
		for (int i = 0; i < numChains; ++i){
			theChains[i].setInitialisedFromSavedChain(true);
		}

		this.catSamplerX = chains.catSamplerX;
		this.catSamplerY = chains.catSamplerY;
		this.unif = chains.unif;
		this.swapNeighboursOnly = chains.swapNeighboursOnly;
		this.acceptanceRate = chains.acceptanceRate;
	}

	@Override
	/**
	 * The equivalent of the classical MC^3 details can be found in Altekar et al., 2004, Oxford Journals - Bioinformatics Vol 20 no 3, pp 407–415 for example.
	 */
	protected String computeBetweenChainSummary(GlobalState[] xx) throws AlgorithmException {
		int i = catSamplerX.sample();
		PoweredChain chaini = (PoweredChain)theChains[i];
		PoweredChain chainj;

		if (this.swapNeighboursOnly == true) {
			while (((PoweredChain)theChains[i]).getTemperature() == 1) i = catSamplerX.sample();	// resample until the chain is not at temperature 1
			chaini = (PoweredChain)theChains[i];
			chainj = chaini.getRightNeighbour();
		}
		else{
			/* Roulette wheel for the second chain to be swapped */
			int j = catSamplerY.sample();
			if (j >= i) {++j;}	// skip index i
			chainj = (PoweredChain)theChains[j];
			/*
			 * chaini should be the chain with the smaller temperature index
			 * chainj should be the chain with the larger temperature index
			 */
			if (chaini.getTemperatureIndex() > chainj.getTemperatureIndex()){
				chaini = (PoweredChain)theChains[j];
				chainj = (PoweredChain)theChains[i];
			}
		}

		/* synchronized for thread safety;
		 * if thread gets blocked then consecutive calls should just be queued;
		 * should also protect the calculation of logwisep and access to neighbours, which might be concurrently re-set */
		synchronized(chaini){
			synchronized(chainj){

				double targetRatio =
						chaini.getTemperature()*(chaini.getDensityRatioCalculator().globalLogDensityRatio(chainj.getCurrentState(),chaini.getCurrentState()))
						+ chainj.getTemperature()*(chainj.getDensityRatioCalculator().globalLogDensityRatio(chaini.getCurrentState(),chainj.getCurrentState()));
				/* we propose to be at the re-labelled state and be going back to the original state in the proposal ratio*/
				double proposalRatio = 0;	/* symmetric proposal */
				double logA = targetRatio + proposalRatio;
				double u = unif.nextDouble();

				if (Math.log(u) < logA){

					/* powers are swapped and chain backwards/forwards pointers are shifted accordingly */

					/*
					 * note: need a temporary variables here to do the swaps cleanly!
					 */

					double tempi = chaini.getTemperature();
					int indi = chaini.getTemperatureIndex();
					chaini.setTemperature(chainj.getTemperature(), chainj.getTemperatureIndex());
					chainj.setTemperature(tempi, indi);

					boolean ijNeighbours = (chaini.getRightNeighbour() == chainj);
					/* First, close up any gap */
					if (chaini.hasLeftNeighbour())  chaini.getLeftNeighbour().setRightNeighbour(chainj);
					if (chainj.hasRightNeighbour())  chainj.getRightNeighbour().setLeftNeighbour(chaini);

					/* Then, take the temporary gap, and put chains in correct places */
					PoweredChain chainMid1 = null;
					PoweredChain chainMid2 = null;
					if (! ijNeighbours) {
						chaini.getRightNeighbour().setLeftNeighbour(chainj);
						chainj.getLeftNeighbour().setRightNeighbour(chaini);
						chainMid1 = chaini.getRightNeighbour();
						chainMid2 = chainj.getLeftNeighbour();
					}

					/* Finally, reset outstanding neighbour pointers of original objects with chains being moved */
					chainj.setLeftNeighbour(chaini.getLeftNeighbour());
					chaini.setRightNeighbour(chainj.getRightNeighbour());


					if (ijNeighbours){
						chaini.setLeftNeighbour(chainj);
						chainj.setRightNeighbour(chaini);
					}
					else {
						chaini.setLeftNeighbour(chainMid2);
						chainj.setRightNeighbour(chainMid1);
					}

					/* Add information compatible with the external record keeping object */
					incrementAcceptanceCount(chaini.getTemperatureIndex(),chainj.getTemperatureIndex());
				}

				incrementProposalCount(chaini.getTemperatureIndex(),chainj.getTemperatureIndex());
			}
		}

		return "";
	}

	/**
	 * Record an accepted swap between two temperature indices.
	 * Specifially, we summarise what has been done from the perspective of temperature index rather than the chain ID;
	 * the order of {@code t1} and {@code t2} does not matter.
	 */
	public void incrementAcceptanceCount(int t1, int t2){
		PairIntegers pair = new PairIntegers(t1, t2);
		if (acceptanceRate.containsKey(pair)){
			acceptanceRate.get(pair)[0]++;
		}
		else{
			acceptanceRate.put(pair, new int[]{1,0});
		}
	}

	/** This proposalCount refers not to the number of proposals (the total may be some other function of the number of total proposals depending on the main loop) - instead, this just tracks how many times a move was attempted.
	 * 
	 */
	public void incrementProposalCount(int t1, int t2){
		PairIntegers pair = new PairIntegers(t1, t2);
		if (acceptanceRate.containsKey(pair)){
			acceptanceRate.get(pair)[1]++;
		}
		else{
			acceptanceRate.put(pair, new int[]{0,1});
		}
	}

	@Override
	protected String getHeader() { return ""; }

	/**
	 * This example is almost as per {@link CompareSplitFrequencies#printFinalBetweenChainSummary(File)} except that we just output the acceptance rate, while respecting the output criterion to a file or the c onsole.
	 * 
	 */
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

		out.print(getAcceptanceRate());

		if (endSummaryFile == null) out.flush(); else out.close();
	}

	public String getAcceptanceRate(){

		String result = new String();
		double overallRate = 0;
		Iterator<PairIntegers> it = acceptanceRate.keySet().iterator();
		for (int i = 0 ; i < acceptanceRate.size(); ++i){
			PairIntegers pair = it.next();
			final int t1 = pair.getSmallest();
			final int t2 = pair.getLargest();
			final double rate = ((double)acceptanceRate.get(pair)[0])/acceptanceRate.get(pair)[1];
			result += String.format("#Acceptance rate for swap between (%d,%d) = %7.7f%n" ,t1,t2,rate);
			overallRate += rate;
		}
		overallRate /= acceptanceRate.size();
		result += String.format("#Overall acceptance rate for swaps = %7.7f%n",overallRate);

		return result;
	}

	/** This class encodes the book-keeping of pairwise comparisons of some 1-D indexable objects.
	 * Equality gets a little tricky if we want to mark tuples as equivalent if via:
	 * <code> (x,y) --> (y,x) </code>
	 * Here, this is achieved by an order-independent equality test and hash code.
	 */
	private static class PairIntegers implements java.io.Serializable{

		private Integer x;	// points awkwardly to an int object
		private Integer y;	// points awkwardly to an int object

		public PairIntegers(int i1, int i2){
			x=i1;
			y=i2;
		}

		// Overriding equals() to compare two objects
		@Override
		public boolean equals(Object obj) {

			// checking if both the object references are referring to the same object.
			if(obj == this)
				return true;

			// it checks if the argument is of the type PairInteger by comparing the classes of the passed argument and this object.
			if(obj == null || obj.getClass()!= this.getClass())
				return false;

			// object must be Pair at this point
			PairIntegers pair = (PairIntegers)obj;
			if ((x.equals(pair.x) && y.equals(pair.y)) || (x.equals(pair.y) && y.equals(pair.x)))
				return true;
			else
				return false;
		}

		/** Symmetric in x and y, so that (x,y) and (y,x) hash alike.
		 */
		@Override
		public int hashCode() {
			return 31 + x.hashCode() + y.hashCode();
		}

		public int getSmallest(){
			if (x < y) return x;
			else return y;
		}

		public int getLargest(){
			if (x >= y) return x;
			else return y;
		}
	}
}
