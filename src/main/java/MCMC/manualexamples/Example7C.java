/*
 * Loads a saved chain from a serialized file and runs it further, writing its output to a data
 * file.
 */
package MCMC.manualexamples;

import MCMC.Chain;

import java.io.File;

import treebase.AlgorithmException;

public class Example7C {

	public static void main(String[] args) throws AlgorithmException {
		Chain myChain = new Chain(new File("mymcmc1.ser"));
		myChain.run(1000,0,2,new File("mymcmc1.dat"),null,true,true);
	}
}
