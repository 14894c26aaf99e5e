/*
 * Derives one extra value per state of a normal model with parameters mu and sigmasq, reading
 * states from one file and writing a column to another. Each reader subclass supplies a header and
 * a getSummary that reads values from the inherited theState. The first reader computes the
 * coefficient of variation, and the second draws a random response.
 */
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

public class Example7A {
	public static void main(String[] args) throws AlgorithmException {

		// getSummary looks up "mu" and "sigmasq" by name and casts them, so these names and types
		// must match that code.
		State initialMu = new RealParameter(1.0, "mu");
		State initialSigmasq = new PositiveParameter(1.0, "sigmasq");
		
		// Stick them in a HashSet
		HashSet<State> set = new HashSet<State>();
		set.add(initialMu);
		set.add(initialSigmasq);
		
		GlobalState initialState = new GlobalState(set);

		// let's make a simple class for a derived value
		class MyStateStringReaderForCoeffVar extends StateStringReader {

			public MyStateStringReaderForCoeffVar(GlobalState initialState) {
				super(initialState);
			}
			
			public String getHeader() {
				return "coeffVar";
			}
			
			public String getSummary() {
				double mu = ((RealParameter) theState.getSubState("mu")).getValue();
				double sigmasq = ((PositiveParameter) theState.getSubState("sigmasq")).getValue();
				
				// This is the standard deviation over the mean: mu 2 and sigmasq 1 give 0.5,
				// written as 0.5000000. mu = 0 with positive sigmasq gives Infinity.
				double coeffVar = Math.sqrt(sigmasq)/mu;
				return String.format("%7.7f", coeffVar);
			}
		}
		StateStringReader stringReader1 = new MyStateStringReaderForCoeffVar(initialState);
		stringReader1.run(new File("mcmc.dat"), new File("coeffVar.dat"));

		
		// Here's a value that's derived by a non-deterministic process.
		class MyStateStringReaderForResponse extends StateStringReader {
			NormalDistribution normSampler = new NormalDistribution(0, 1); 
			
			public MyStateStringReaderForResponse(GlobalState initialState) {
				super(initialState);
			}
			
			public String getHeader() {
				return "y";
			}
			
			public String getSummary() {
				double mu = ((RealParameter) theState.getSubState("mu")).getValue();
				double sigmasq = ((PositiveParameter) theState.getSubState("sigmasq")).getValue();
		
				// A new normal draw with mean mu and standard deviation sqrt(sigmasq) is made on
				// every call, so two runs over the same input can write different values.
				double y = normSampler.sample(mu, Math.sqrt(sigmasq));
				return String.format("%7.7f", y);
			}
		}
		StateStringReader stringReader2 = new MyStateStringReaderForResponse(initialState);
		stringReader2.run(new File("mcmc.dat"), new File("response.dat"));

		
	}
}
