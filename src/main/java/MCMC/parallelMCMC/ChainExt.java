package MCMC.parallelMCMC;

import MCMC.Chain;
import MCMC.GlobalState;
import MCMC.KernelWrapper;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import simulation.Random;

import treebase.AlgorithmException;

/**
 * This class is identical to the {@code Chain} class but allows access to package-private objects to allow parallel sampling.
 * It is used in {@link ParallelChains}.
 * 
 * @see Chain
 * @see PoweredChain
 */
public class ChainExt extends Chain {

	private static final long serialVersionUID = 1L;

	public ChainExt(GlobalState initialState, GlobalState initialBackupState, KernelWrapper kernel) {
		super(initialState, initialBackupState, kernel);
	}

	/**
	 * Get a reference to the current state of {@code this} Markov chain object.
	 * 
	 * @return a reference to the full current state of a global model
	 */
	public GlobalState getCurrentState() { return this.theState; }

	/**
	 * Get a reference to the local random generator object for the {@code this} Markov chain
	 * 
	 * @return the local random number generator engine object
	 */
	public DoubleMersenneTwister getLocalCopyRandomEngine() { return this.localCopyRandomEngine; }

	/**
	 * Is {@code this} chain the initialised from a serialized representation of a another chain?
	 * 
	 * @return true if {@code this} object is initialised from a saved chain
	 */
	public boolean getInitialisedFromSavedChain() {return this.initialisedFromSavedChain;}


	/**
	 * Set whether {@code this} chain is the initialised from the fields of a saved chain object. This is called internally from the appropriately typed {@link ParallelChains} object and by those designing serialisation and de-serialisation methods for {@link ParallelChains} objects.
	 * 
	 * @param b boolean flag
	 */
	public void setInitialisedFromSavedChain(boolean b) { this.initialisedFromSavedChain = b;}


	/**
	 * This is the main MCMC routine.
	 * It follows {@see Chain#run(int, int, int, String, Object, boolean, boolean)} except that it is {@code synchronized} on {@code this} chain and notifies the lock object internally to allow resource contesting.
	 * 
	 * @param lock the object notified when the chain starts and after each pause
	 * @param nits The number of iterations of the main loop to produce thinned output
	 * @param burnits The number of burn-in iterations to discard at the start
	 * @param thin The thinning period for the Markov chain - retain every {@code thin} iteration
	 * @param outputFile output filename
	 * @param append a+ if true, w+ if false - ignored when printing to System.out
	 * @param printFinalAccRates if true, print the final acceptance rates at termination (output only if there are contributions from multiple {@link KernelMove}s)
	 * @param cleanUpTime the period (in sweeps after burn-in) at which the chain pauses and waits; -1 for no pauses
	 */
	public synchronized void run(int nits, int burnits, int thin, String outputFile, Object lock, boolean append, boolean printFinalAccRates, int cleanUpTime) {

		if (initialisedFromSavedChain)
			Random.setEngine(localCopyRandomEngine);
		else 
			localCopyRandomEngine = Random.getEngine();
		synchronized(lock){lock.notify();}
		/* Scale the sweep-based counts to numbers of proposals */
		int proposalsPerSweep = theKernel.getNumMovesPerSweep();
		nits = nits * proposalsPerSweep;
		burnits = burnits * proposalsPerSweep;
		thin = thin * proposalsPerSweep;
		cleanUpTime = cleanUpTime * proposalsPerSweep;

		PrintWriter out;
		try{
			out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, append)));
		}
		catch (IOException anErr){
			System.out.println("Warning: output to file " 
					+ outputFile +  " failed: " + "writing output to console instead.");
			out = new PrintWriter(System.out);
			outputFile = null;
		}
		if (append == false)
			printHeader(out);

		for (int i = 0; i < nits+burnits; i++) {

			try {
				generateSample();
			} catch (AlgorithmException anEx) {
				System.out.println("Warning executing MCMC main loop: " + anEx.getMessage());
			}
			if (! Double.isNaN (theState.getLogLikelihood())) 
				realValuedLogLikelihood = theState.getLogLikelihood();

			if ((i >= burnits) & ((i - burnits + 1) % thin == 0)){
				output(out);
			}

			if (cleanUpTime > -1 && (i >= burnits) & ((i - burnits + 1) % cleanUpTime == 0)){
				try {
					out.flush();
					/* pause until notified by the controlling thread */
					this.wait();
				} catch (InterruptedException anEx) {
					anEx.printStackTrace();
				}
				synchronized (lock) {
					lock.notify();
				}
			}

		}

		if (printFinalAccRates){ out.print(theKernel.printFinalSummary());}

		// The console writer is only flushed, because closing it would close System.out.
		if (outputFile == null)
			out.flush();
		else
			out.close();
	}
}
