package MCMC.manualexamples;

import treebase.AlgorithmError;

/**
 * Example java class demonstrating how to setup a static field with an initialisation-on-demand
 * holder pattern.
 * 
 * <br> Normal pattern for static-field setting: <code>class myClass{
 * 		private static boolean myStaticField;
 * 		static{ myStaticField = ... }
 * 		public getMyStaticField() {return myStaticFiled;}
 * }</code>
 * Note that this allows multiple threads to attempt and reach the code body of the static initializer simultaneously.
 * 
 * <br> Solution: Java guarantees that a class is not initialized until it is used so we can use the "initialization-on-demand holder" pattern to synchronise static field variable construction: 
 * <code>class myClass{
 * 		public static boolean getMyStaticField() {return MyStaticFieldHolder.INSTANCE}
 * 		private static class MyStaticFieldHolder {
 * 			private static final boolean INSTANCE = ...;
 * 		}
 * }</code>
 * Now only one thread can enter the code body of the static initializer. Thereafter, if any thread attempts to set again, it is rejected with an {@link AlgorithmError}.
 */
public class StaticSynchronizationExampleClass {

	/* the static variable myStatic Field should be set once! Hence, we can secure it with "synchronised()" + a boolean sentinal. */
	private static boolean freezeMyStaticField = false;
	/**
	 * Note: a more general setting pattern could allow to reset a static field after is has been read a finite number of times. Perhaps in certain contexts we would like to force threads to inherit particular value at different times.
	 * I do not present such a mechanism since there is no direct solution... that is, there can not be a mechanism which handles setting later if changes are still possible. Something needs to give, here, and it is the purely-synchronising nature of this effect (hence why this is really not a solution to in-code-synchronisation issues).
	 * Certainly you could support multiple sub-static-field set/get patterns built in this class and allocate by including a public wrapper with spin-lock and - instead of just reading or setting a flag - incrementing a flag that tells you the state of your shared variable, but if the number of times any value is read is the same then there will be ties (no "current-version") case. Since you won't know, a-priori, how many times a field might be read, where is the solution? Broken by the notion I am trying to solve here and at some point somebody will have to WAIT or EXIT. Spin-looping is resource draining (wasteful) and "locking # compare-and-swap  nextValue-version To # version" is an expensive overhead per struct (since #versions-able-to-be-observed is arbitrarily large)
	 */
	private static boolean myStaticFieldSetter;

	/**
	 * Only one thread is ever allowed to set this.
	 * @param b The value will be set to this value. Only the first call succeeds; later calls throw.
	 * @throws AlgorithmError if the field has already been set
	 */
	public static synchronized void setMyStaticField(boolean b) throws AlgorithmError {
		if (freezeMyStaticField == true)
			throw new AlgorithmError("My static field can only be set once.");
		myStaticFieldSetter = b;
		freezeMyStaticField = true;
	}

	/**
	 * Synchronized so that the read sees the value written by {@link #setMyStaticField(boolean)}.
	 * @return the value that was set on <b>myStaticFieldSetter</b>
	 */
	private static synchronized boolean getMyStaticFieldSetter() {
		return myStaticFieldSetter;
	}

	/** The holder class is initialised by the JVM only on first use, so INSTANCE takes the value of the setter at that time; later changes are not seen.
	 */
	private static class MyStaticFieldHolder {
		private static final boolean INSTANCE = StaticSynchronizationExampleClass.getMyStaticFieldSetter();
	}

	/** The first call fixes the value of this static field (any calls after that will return the same value silently)
	 * @return the value that was set on <b>myStaticField</b>
	 */
	public static boolean getMyStaticField() {
		return MyStaticFieldHolder.INSTANCE;
	}
}
