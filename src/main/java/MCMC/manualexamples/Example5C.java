package MCMC.manualexamples;

import MCMC.Chain;

import java.io.File;

import treebase.AlgorithmException;

/**
 * This example runs another MCMC chain, using a Chain saved in a serialized data file.
 * <p>
 * The program loads the chain serialized to "mymcmc1.ser" at the end of Example5B
 * and continues running it, writing the trace to "mymcmc1.dat".
 * </p>
 * @see Example5A
 * @see Example5B
 */
public class Example5C {
	public static void main(String[] args) throws AlgorithmException {
		// Requires the mymcmc1.ser file written by Example5B.
		Chain myChain = new Chain(new File("mymcmc1.ser"));
		// Writes the continued trace to the same mymcmc1.dat that Example5B used.
		myChain.run(1000, 0, 2, new File("mymcmc1.dat"), null, true, true);
		return;
	}
}
