package MCMC.manualexamples;

import MCMC.GlobalState;
import MCMC.OutputStringProcessing;
import MCMC.State;

import java.awt.Point;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import treebase.AlgorithmException;

/**
 * A significantly limited state which stores {@link Point}->{@link Double} mappings of which {@link Point}s can be observed {@code this} state is determined by the possible {@link Point}s observed by {@link SharedDataStateA}.
 * Values of given points are generated/modified in the {@code setValue()} function by some continuous {@link Kernel}.<br>
 * Note: this example is complicated so, for the purposes of this example, many functions are simply delegated to the mother class {@link State}.<br>
 * Note also: this state is almost certainly easier to encode using a map to a contiguously indexed array, but I wanted to illustrate the functionality of deducing a global state's map contents from another global state.
 * 
 * @see StateAnother
 */
public class SharedDataStateB extends State {

	private HashMap<Point,Double> mapB = new HashMap<Point,Double>();
	private static final long serialVersionUID = 1L;

	/**  This is the experts only implementation of a {@link OutputStringProcessing.RecoverStringInformation} object for {@link SharedDataStateB} objects */
	protected final OutputStringProcessing.RecoverStringInformation recover;

	/**
	 * Construct a new {@code SharedDataStateB} object
	 * 
	 * @param stateA An equivalently-named and -labelled {@link SharedDataStateA} object type, specifying valid map keys for {@code this} object
	 * @param name the name and label of {@code this} state within a global {@link State}.
	 */
	public SharedDataStateB(SharedDataStateA stateA, String name){
		super(name);
		if (stateA.getKeys() != null)
			for (Iterator<Point> it = stateA.getKeys().iterator(); it.hasNext(); ) {
				Point pt = it.next();
				mapB.put(pt, 0.0);
			}
		this.recover = new RecoverInfo(stateA.getName());
	}

	/**
	 * Return the value associated to a {@link Point} in the map described by a {@link SharedDataStateB} object.
	 * 
	 * @param pt The map key
	 * @return the real-valued scalar double associated to {@code pt}
	 */
	public double getValue(Point pt){ return mapB.get(pt); }
	
	/**
	 * Set the value associated to a {@link Point} in the map described by a {@link SharedDataStateB} object. This assumes {@code pt} is a valid costume-coded map-key with regard to dependencies on another {@link State} object (defined by the {@link SharedDataStateA} class in this example)
	 * This is a user-implemented function that must manually check some variable in the {@link StateAnother} object is an acceptable value prior to calling this function. This burden may be lessened by requiring users to derived custom {@link KernelMove}s which override a certain subset of {@link KernelMove#canPropose()} functionality (see {@link CustomGaussianModifiedMove} and the base class {@link Kernel} for further details.
	 * 
	 * @param pt The map key
	 * @param v the value of the real-valued scalar double associated to {@code pt}
	 * @throws an {@link AlgorithmException} if {@code pt} was not part of the {@link GlobalState} at construction.
	 */
	public void setValue(Point pt, double v) throws AlgorithmException {
		if (!mapB.containsKey(pt)) throw new AlgorithmException("Can only set value for key contained in map");
		mapB.put(pt, v);
	}

	/**
	 * Return the value of the hash-map in string format.
	 * This function determines the format for file-based chain outputs and internal map logging.
	 * 
	 * There are many ways this state can be expressed in text (it is a map, possibly hugely complex, after all). In this case we need to convert these doubles to a string value in a consistent order.
	 * 
	 * @return the value of the {@code this} object expressed as a semi-colon delimited string of real values (the order of map keys is preserved across calls)
	 */
	@Override
	public String getValueString(){
		Iterator<Point> it = SharedDataStateA.ComparePoints.getOrderedPointIterator(mapB.keySet());
		String result = new String();
		for ( ; it.hasNext();) {
			final Point pt = it.next();
			// Locale.ROOT keeps the decimal point that RecoverInfo's Double.parseDouble reads.
			result += String.format(Locale.ROOT,"%7.7f;",mapB.get(pt));
		}
		result = result.substring(0, Math.max(0, result.lastIndexOf(";")));
		return result.trim();
	}

	/**
	 * This requires more context information than the value expression itself, hence it throws a specialised {@link OutputStringProcessing.InsufficientInformationException} (see the corresponding {@link OutputStringProcessing.RecoverStringInformation} object).
	 * 
	 * @throw {@link OutputStringProcessing.InsufficientInformationException} to tell a {@link GlobalState} to deal with it
	 * @see RecoverInfo
	 */
	@Override
	public void setValueFromString(String valueString) throws AlgorithmException, OutputStringProcessing.InsufficientInformationException {
		throw new OutputStringProcessing.InsufficientInformationException(recover,valueString,name);
	}

	/**
	 * Return the number of components in the value expression. This is just for information purposes: no real utility beyond efficient data storage and access at run-time.
	 * 
	 * @return the number of components expressing the value of {@code this} object in string format. Because of the complexity around setting the map from a string of values, we arbitrary say this is one.
	 */
	@Override
	public int getLengthStringRepr(){ return 1; }

	/**
	 * Dynamic calculation of a running mean. Compatible only with these example implementations.
	 * 
	 * This example is complicated if we did the proper thing given the definition of this class. Each running mean's map contents could be different to those visible to currently.
	 * Furthermore, since all we need is an example showing how to write the code to invoke the function, we are happy to throw an exception for this example.
	 * Our decision to do so flows from the difficulty of the calculation itself.
	 * 
	 * Hence, this function simple throws an {@link UnsupportedOperationException}.
	 * 
	 * @param runningMean a different state object for which the details should be used to update the value of {@code this} object.
	 * @param runningCount the number of datapoints taken to generate {@code runningMean}. For example, if {@code runningMean} is the concatenation of {@code N} points, generated from successive couplets of current version of this object, then {@code runningCount} should equal {@code N}.
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public void updateRunningMean(State runningMean, int runningCount) throws AlgorithmException {
		throw new UnsupportedOperationException("Difficult calculation which needs to keep different running mean values for each observed key: beyond scope of this example.");
	}

	/**
	 * Class encoding the logic required to parse a string into an object of type {@link SharedDataStateB}. Invoked by a {@link GlobalState} object.
	 * 
	 * @see GlobalState#setSubStateFromAppropriateString(String, String)
	 */
	public static class RecoverInfo implements OutputStringProcessing.RecoverStringInformation, Serializable {

		private static final long serialVersionUID = 1L;
		private String nameSharedDataStateA;

		/**
		 * Construct a new container object ensuring appropriate typing of {@code this} object is possible
		 * 
		 * @param nameSharedDataStateA the name and label of the {@link SharedDataStateA} upon which this state depends
		 */
		public RecoverInfo(String nameSharedDataStateA) {
			this.nameSharedDataStateA = nameSharedDataStateA;
		}

		/**
		 * Set the value of an appropriately typed (as per {@link RecoverInfo#RecoverInfo(String)}) object
		 * with a provided {@code String} of value information
		 * 
		 * @param x the global state object invoking {@code this} object
		 * @param partString the real value component for {@code this} object
		 * @param subStateName the name of {@code this} object in the global state
		 */
		public void setFromFullString(GlobalState x, String partString, String subStateName) throws AlgorithmException {

			SharedDataStateA stateA = (SharedDataStateA)x.getSubState(nameSharedDataStateA);
			SharedDataStateB stateB = (SharedDataStateB)x.getSubState(subStateName);
			String[] parts = partString.split(";");

			if (parts.length != stateA.getKeys().size())
				throw new AlgorithmException("Shared states A and B must contain the samenumber of points in their hashmaps.");
			Iterator<Point> it = SharedDataStateA.ComparePoints.getOrderedPointIterator(stateA.getKeys());
			stateB.mapB.clear();
			for (int i = 0 ; i < stateA.getKeys().size(); i++) {
				Point pt = it.next();
				stateB.mapB.put(pt,Double.parseDouble(parts[i]));
			}
		}
	}
}
