/*
 * Runs several Markov chains at the same time, one thread per chain, and prints a between-chain
 * summary row at fixed intervals. The constructors pair each initial state with its backup state
 * and build one ChainExt per pair. run hands each chain a ChainRunner and then takes turns with
 * each thread through a per-chain lock object: it snapshots every chain's current state, passes
 * the snapshots to the subclass's computeBetweenChainSummary, wakes each chain and waits for it
 * again. Subclasses supply the summary, the header and the final report; the whole object can be
 * serialized after a run and restored by the File constructor.
 */
package MCMC.parallelMCMC;

import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.KernelWrapper;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.PositiveParameter;
import MCMC.RealParameter;
import MCMC.State;
import MCMC.SweepKernelWrapper;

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
import java.util.ArrayList;
import java.util.HashSet;

import treebase.AlgorithmException;

public abstract class ParallelChains implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Index i holds the chain built from initialState[i]; numChains is its length.
	 */
	protected ChainExt[] theChains;
	protected int numChains;
	
	/**
	 * Each chain gets its own kern.makeCopy(), so the chains share no kernel object.
	 */
	protected ParallelChains(GlobalState[] initialState, GlobalState[] initialBackupState, KernelWrapper kern)
	{
		// A length mismatch ends the process with status 1 rather than throwing.
		if (initialState.length != initialBackupState.length)
		{	
			System.out.println("There must be a one-to-one correspondence between states and backup states. " +
							   "Exiting.");
			System.exit(1);
		}
		
		// Check for shared state objects
		for (int i = 0; i < initialState.length; i++)
		{
			for (int j = i + 1; j < initialState.length; j++)
			{
				// Identity check over every pair, in both arrays; one object in two slots would
				// let two chains change the same state.
				if (initialState[i] == initialState[j] || initialBackupState[i] == initialBackupState[j])
				{
					System.out.println("The " + i + "th and " + j + "th components of " +
								"initialState / initialBackupState reference the same object. Exiting.");
					System.exit(1);
				}
			}
		}
		
		numChains = initialState.length;
		theChains = new ChainExt[numChains];
		
		for (int i = 0; i < numChains; i++)
			theChains[i] = new ChainExt(initialState[i], initialBackupState[i], kern.makeCopy());  
	}

	/**
	 * Uses kern[i] as given, with no copy, and checks only initialState for shared objects; kern
	 * needs at least as many entries as initialState.
	 */
	protected ParallelChains(GlobalState[] initialState, GlobalState[] initialBackupState, KernelWrapper[] kern)
	{
		if (initialState.length != initialBackupState.length)
		{	
			System.out.println("There must be a one-to-one correspondence between states and backup states. " +
							   "Exiting.");
			System.exit(1);
		}
		
		// Check for shared state objects
		for (int i = 0; i < initialState.length; i++)
		{
			for (int j = i + 1; j < initialState.length; j++)
			{
				if (initialState[i] == initialState[j])
				{
					System.out.println("The " + i + "th and " + j + "th components of " +
								"initialState reference the same object. Exiting.");
					System.exit(1);
				}
			}
		}
		
		numChains = initialState.length;
		theChains = new ChainExt[numChains];
		
		for (int i = 0; i < numChains; i++)
			theChains[i] = new ChainExt(initialState[i], initialBackupState[i], kern[i]);  
	}
	
	/**
	 * Restores chains written by run with a serFile; this object takes over the loaded chains and
	 * their count. Throws IllegalArgumentException if the file cannot be read.
	 */
	public ParallelChains(File savedChain)
	{
		ParallelChains chains = null;
		FileInputStream fileIn = null;
		
		try 
		{
			fileIn = new FileInputStream(savedChain);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			chains = (ParallelChains)in.readObject();
			in.close();
			fileIn.close();
		}
		catch(IOException anEx)
		{
			throw new IllegalArgumentException("Could not read saved chains from " + savedChain, anEx);
		}
		catch(ClassNotFoundException anEx)
		{
			System.out.println("ParallelChains class not found.");
			throw new IllegalArgumentException("Could not read saved chains from " + savedChain, anEx);
		}
		finally
		{
			// The file is closed when reading fails too; a second close does nothing.
			try { if (fileIn != null) fileIn.close(); } catch(IOException anEx) { }
		}

		// Takes over the loaded object's chains; the loaded wrapper itself is then dropped.
		theChains = chains.theChains;
		numChains = chains.numChains;
		
		for (int i = 0; i < numChains; i++)
		{
			// Marks each chain so that ChainRunner.run skips resetRandomEngineSeed for it.
			theChains[i].setInitialisedFromSavedChain(true);
		}
	}
		
	/**
	 * Leaves theChains null and numChains zero; a subclass must fill both before run.
	 */
	public ParallelChains()
    {

    }

	public void run(int nits, int burnits, int thin, int cfFreq, String fileName, 
				    File outFile, File endSummaryFile)
	{
		// Short form: no serialization file, fresh output with a header, and acceptance rates and
		// the final summary printed.
		run(nits, burnits, thin, cfFreq, fileName, outFile, endSummaryFile, null, false, true);
	}

	public void run(int nits, int burnits, int thin, int cfFreq, String fileName, 
					File outFile, File endSummaryFile, File serFile, boolean append,
					boolean printAccRate)
	{
		// Integer division gives the number of summary rounds, for example nits 1000 and cfFreq
		// 100 give 10, and 1050 would still give 10; cfFreq 0 throws ArithmeticException.
		final int nRpts = nits / cfFreq;
		Thread[] theThreads = new Thread[numChains];
		GlobalState[] theStates = new GlobalState[numChains];
		String[] theFileNames = new String[numChains];
		// "Chain" and the index go before the first dot of the file's own name, or at the end if it
		// has none. For example "/x/test.dat" gives "/x/testChain0.dat".
		int dot = fileName.indexOf('.', fileName.lastIndexOf(File.separatorChar) + 1);
		if (dot < 0) dot = fileName.length();
		
		for (int i = 0; i < numChains; i++)
			theFileNames[i] = fileName.substring(0, dot) + "Chain" + i + fileName.substring(dot);
		
		// One lock object per chain, used for the hand-over between this thread and that chain's
		// thread; the chain object itself guards its state.
		Object[] theLocks = new Object[numChains];
		for (int i = 0; i < numChains; i++) theLocks[i] = new Object();
		
		PrintWriter out;
		
		if (outFile == null)
			out = new PrintWriter(System.out);
		else
		{
			try
			{ 
				out = new PrintWriter(new BufferedWriter(new FileWriter(outFile, append)));
			}
			catch(IOException anErr)
			{
				System.out.println("Warning: output to file " + outFile.getName() + " failed: " +
								   "writing output to console instead.");
				out = new PrintWriter(System.out);
				// Cleared so that the end of run flushes, instead of closing the console writer.
				outFile = null;
			}
		}

		// When appending, the existing output already has its header.
		if (!append) out.println(getHeader());

		for (int j = 0; j < numChains; j++)
		{
			ChainRunner chainRunner = new ChainRunner(theChains[j], theFileNames[j], 
										theLocks[j], nits, burnits, thin, append, printAccRate, cfFreq);
			
			// Starting the thread while holding the lock means a notify on it from the chain
			// cannot arrive before this thread waits, because wait releases the lock.
			synchronized(theLocks[j])
			{
				theThreads[j] = new Thread(chainRunner);
				theThreads[j].start();
				
	    		// Interrupts are ignored, and the loop goes on to the next chain.
	    		try { theLocks[j].wait(); } catch(InterruptedException anIntEx) {  }
			}
		}
	
		for (int i = 0; i < nRpts; i++)
		{
	    	for (int j = 0; j < numChains; j++)
			{
				// Snapshot taken under the chain's monitor so it is not read while that chain's
				// thread holds it.
				synchronized(theChains[j])
				{
					theStates[j] = theChains[j].getCurrentState();
				}
			}
			
			try
			{ 
				out.println(computeBetweenChainSummary(theStates));
				out.flush();
			}
			catch(AlgorithmException anEx)
			{
				System.out.println("Problem communicating between chains in ParallelChains: " + 
								   anEx.getMessage());
			}
			
		    for (int j = 0; j < numChains; j++)
			{
				synchronized(theLocks[j])
				{
					synchronized(theChains[j])
					{ 
						// Wakes the chain's thread, then waits on the chain's lock while still
						// holding it, so the chain's reply on that lock cannot be missed.
						theChains[j].notify(); 
					}
					
					try { theLocks[j].wait(); } catch (InterruptedException anIntEx) {  }
				}
			}
			 
		}

		for (int j = 0; j < numChains; j++)
		{
			try
			{
				// Waits for every chain thread to finish before closing output and writing the
				// final summary.
				theThreads[j].join();
			}
			catch(InterruptedException anEx)
			{
				anEx.printStackTrace();
			}
		}
		
		 if (outFile == null)
			 out.flush();
		 else
			 out.close();
		
		if (printAccRate) printFinalBetweenChainSummary(endSummaryFile);
		
		// Written after every thread has joined, so the file holds the chains as they stand at the
		// end; the File constructor reads it back.
		if (serFile != null)
		{
			FileOutputStream fileOut = null;
			try 
			{
				fileOut = new FileOutputStream(serFile);
				ObjectOutputStream outSt = new ObjectOutputStream(fileOut);
				
				outSt.writeObject(this);
				
				outSt.close();
				fileOut.close();
			}
			catch(IOException anEx)
			{
				anEx.printStackTrace();
			}
			finally
			{
				// The file is closed when writing fails too; a second close does nothing.
				try { if (fileOut != null) fileOut.close(); } catch(IOException anEx) { }
			}
		}
	}
	
	/**
	 * Receives one state per chain, in the same order as theChains; its string becomes one output
	 * row.
	 */
	protected abstract String computeBetweenChainSummary(GlobalState[] theStates)
			throws AlgorithmException;
	
	protected abstract String getHeader();
	
	protected abstract void printFinalBetweenChainSummary(File endSummaryFile);
	
	private static class ChainRunner implements Runnable
    {
		/**
		 * Carries one chain's share of run's arguments into that chain's thread.
		 */
		private ChainExt theChain;
		private String theFileName;
		private Object theLock;
		private final int nits;
		private final int burnits;
		private final int thin;
		private final int cfFreq;
		private final boolean append;
		private final boolean printAccRate;
		
		private ChainRunner(ChainExt chain, String filename, Object lock, int numIters,
							int burnNumIters, int thinRate, boolean ap, boolean print, int cf)
		{
			theChain = chain;
			theFileName = filename;
			theLock = lock;
			nits = numIters;
			burnits = burnNumIters;
			thin = thinRate;
			append = ap;
			cfFreq = cf;
			printAccRate = print;
		}
		
		public void run()
		{
			// Restored chains keep their random engine as loaded.
			if (!theChain.getInitialisedFromSavedChain())
				theChain.resetRandomEngineSeed(); 
			theChain.run(nits, burnits, thin, theFileName, theLock, append, printAccRate, cfFreq);
		}
    }
	
	/**
	 * Test run of two chains for a normal model with unknown mean mu and variance sigmasq.
	 */
	public static void main(String[] args) throws AlgorithmException
	{
		
		/** Test code **/
		
		GlobalState[][] initialStates = new GlobalState[2][2];
		
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				State initialMu = new RealParameter(1, "mu");
				State initialSigmasq = new PositiveParameter(1, "sigmasq");
				
				HashSet<State> set = new HashSet<State>();
				set.add(initialMu);
				set.add(initialSigmasq);
				
				// initialStates[0] become the chains' states and initialStates[1] their backups
				// (see the constructor call below).
				initialStates[i][j] = new GlobalState(set);
			}
		}
		
		DensityCalculator muPriorDC = new RealParameter.NormalPrior(0, 4);
		DensityCalculator sigmasqPriorDC = new PositiveParameter.InverseGammaPrior(3, 2);
		
		// Normal log-likelihood of ten fixed data points, cached in the state.
		class LikelihoodDC implements DensityCalculator
		{
			private static final long serialVersionUID = 1L;
			
			private double[] data = {2.54727922,
		            			     2.56699353,
					                 -0.05154237,
					                 2.78500460,
					                 -0.93038510,
					                 4.56560957,
					                 0.41703805,
					                 -0.74089860,
					                 -1.85634829,
					                 -1.11857931};
			
			public void checkCompatibility(GlobalState x, String subStateName)
					throws AlgorithmException
			{
				if (!(x.getSubState("mu") instanceof RealParameter) ||
						!(x.getSubState("sigmasq") instanceof PositiveParameter))
					throw new AlgorithmException("Likelihood not compatible with given state.");
				else return;
			}

			public double logDensity(GlobalState x, String subStateName, double priorTemperature,
					double likelihoodTemperature) throws AlgorithmException
			{
				double s = x.getLogLikelihood();
				
				// NaN marks a likelihood not yet computed for this state; otherwise the cached
				// value is reused.
				if (Double.isNaN(s))
				{
					double mu = ((RealParameter)x.getSubState("mu")).getValue();
					double sigmasq = ((PositiveParameter)x.getSubState("sigmasq")).getValue();
	
					s = 0;
					for (int i = 0; i < data.length; i++) s = s - (data[i]-mu)*(data[i]-mu)*0.5/sigmasq;
					// Adds -n/2 times log(2 pi sigmasq); for n = 10 and sigmasq = 1 that is about
					// -9.19.
					s = s + -0.5 * data.length * Math.log(2.0 * Math.PI * sigmasq);
					
					x.setLogLikelihood(s);
				}
				
				// Only the likelihood temperature scales the result.
				return s * likelihoodTemperature;
			}

			public double logDensity(GlobalState x, String subStateName)
					throws AlgorithmException
			{
				return logDensity(x, subStateName, 1.0, 1.0);
			}

			public DensityCalculator makeCopy()
			{
				// A fresh instance holds the same ten data values.
				return new LikelihoodDC();
			}

		}

		DensityCalculator myLikelihoodDC = new LikelihoodDC(); 
		
		Kernel muKernel = new RealParameter.NormalProposal(2.5);
		Kernel sigmasqKernel = new PositiveParameter.LogNormalProposal(1);
		
		KernelWrapper muKernelWrapper = new MetropolisHastingsKernelWrapper(muKernel, muPriorDC,
															     myLikelihoodDC, "mu");
		KernelWrapper sigmasqKernelWrapper = new MetropolisHastingsKernelWrapper(sigmasqKernel,
																   sigmasqPriorDC, myLikelihoodDC,
																   "sigmasq");

		ArrayList<KernelWrapper> kernelWrapperList = new ArrayList<KernelWrapper>();
		
		kernelWrapperList.add(muKernelWrapper);
		kernelWrapperList.add(sigmasqKernelWrapper);
		
		// One proposal step updates mu and then sigmasq.
		KernelWrapper myKernelWrapper = new SweepKernelWrapper("Overall proposal", kernelWrapperList);
		
		class MyParallelChains extends ParallelChains
		{
			public MyParallelChains(GlobalState[] initialState, GlobalState[] initialBackupState,
					KernelWrapper kern)
			{
				super(initialState, initialBackupState, kern);
			}
			
			protected String computeBetweenChainSummary(GlobalState[] x)
			{
				// Reads only the first two states, so this subclass needs at least two chains and
				// ignores any more.
				return x[0].getValueString() + " " + x[1].getValueString();
			}
			
			protected String getHeader()
			{
				return theChains[0].getCurrentState().getHeader() + " " +
					   theChains[1].getCurrentState().getHeader();
			}

			/**
			 * Empty, so endSummaryFile is never used here.
			 */
			protected void printFinalBetweenChainSummary(File endSummaryFile) {
				
			}
			
		}
		
		ParallelChains myParallelChains = new MyParallelChains(initialStates[0],
				 											   initialStates[1], myKernelWrapper); 
		
		// 1000 iterations after 2000 burn-in, thin 1, with a summary every 100 iterations, which
		// gives 10 summary rows.
		myParallelChains.run(1000, 2000, 1, 100, "/home/user/Desktop/parallelChainTest.dat", 
						 new File("/home/user/Desktop/parallelChainTestSumm.dat"), null);
	}

}
