package MCMC.manualexamples;

import MCMC.GlobalState;
import MCMC.PositiveParameter;
import MCMC.RealParameter;
import MCMC.State;
import MCMC.StateStringReader;

import java.io.File;
import java.util.HashSet;

import simulation.NormalDistribution;

import treebase.AlgorithmException;

/**
 * Reads from a <code>MCMC.Chain</code> data file and creates other data files with new traces.
 * <p>
 * This example reads the data file "mcmc.dat" containing mean and variance samples, and creates a trace
 * of the coefficient of variation (the square root of variance divided by the mean, <i>sqrt</i>(&sigma;<sup>2</sup>)/&mu;)
 * for each set of values in the data file, saved to "coeffVar.dat".
 * </p><p>
 * It then reads the same data file again and simulates a Normal(&mu;, &sigma;<sup>2</sup>) response
 * for each set of values, saved to "response.dat".
 * </p>
 * @see Example5B
 * @see Example5C
 */
public class Example5A {
	public static void main(String[] args) throws AlgorithmException {
		// This state gives the readers the sub-state names and types, "mu" as RealParameter and
		// "sigmasq" as PositiveParameter, that getSummary casts to.
		State initialMu = new RealParameter(1.0, "mu");
		State initialSigmasq = new PositiveParameter(1.0, "sigmasq");

		HashSet<State> set = new HashSet<State>();
		set.add(initialMu);
		set.add(initialSigmasq);
		GlobalState initialState = new GlobalState(set);

		/********************************************************/
		// local class implementing StateStringReader
		// do some data analysis after the fact
		class MyStateStringReaderForCoeffVar extends StateStringReader {
			public MyStateStringReaderForCoeffVar(GlobalState initialState) {
				super(initialState);
			}

			public String getHeader() {
				return "coeffVar";
			}

			public String getSummary() {
				double mu = ((RealParameter) this.theState.getSubState("mu")).getValue();
				double sigmasq = ((PositiveParameter) this.theState.getSubState("sigmasq")).getValue();
				// sigma over mu, so sigmasq 4 and mu 2 give 1.0. A mu of 0 yields Infinity, or NaN
				// when sigmasq is also 0, rather than an exception.
				double coeffVar = Math.sqrt(sigmasq) / mu;
				return String.format("%7.7f", coeffVar);
			}
		}
		/********************************************************/

		StateStringReader stringReader1 = new MyStateStringReaderForCoeffVar(initialState);
		stringReader1.run(new File("mcmc.dat"), new File("coeffVar.dat"));

		/********************************************************/
		// local class implementing StateStringReader
		// use a pRNG with the state in order to simulate data
		class MyStateStringReaderForResponse extends StateStringReader {
			/**
			 * One sampler per reader, so the draws for all lines of the file come from a single
			 * generator.
			 */
			NormalDistribution normSampler = new NormalDistribution(0.0, 1.0);

			public MyStateStringReaderForResponse(GlobalState initialState) {
				super(initialState);
			}

			public String getHeader() {
				return "y";
			}

			public String getSummary() {
				double mu = ((RealParameter) this.theState.getSubState("mu")).getValue();
				double sigmasq = ((PositiveParameter) this.theState.getSubState("sigmasq")).getValue();
				// The second argument is the standard deviation, sqrt(sigmasq), not the variance.
				double y = normSampler.sample(mu, Math.sqrt(sigmasq));
				return String.format("%7.7f", y);
			}
		}
		/********************************************************/

		StateStringReader stringReader2 = new MyStateStringReaderForResponse(initialState);
		// Rereads mcmc.dat from the start with a second reader, writing to a separate output file.
		stringReader2.run(new File("mcmc.dat"), new File("response.dat"));
		return;
	}
}
