/*
 * Holds the parameters of a non-reversible nucleotide substitution model as named entries in the
 * inherited subStates collection. There are two ways to build it: wrap an existing HKY85 parameter
 * set and add a positive sigma, or take an array of positive rate entries, optionally with a root
 * composition vector. The getters look entries up by the names stored at construction, so each
 * getter relies on the name fields that its construction path filled in. getValueString picks its
 * output form by whether hky85 was set.
 */
package MCMC.standardmodel;

import MCMC.PositiveParameter;
import MCMC.ProbabilityVector;

import sequencemodels.DNAAlphabet;

import treebase.AlgorithmException;

public class NonRevSubstitutionModelParameters extends SubstitutionModelParameters {
	protected HKY85Parameters hky85;
	protected String rootName;
	protected String stateName;
	protected String sigmaName;
	protected String [] rateMatrixName;
	
	/**
	 * Casting subst throws ClassCastException unless it is an HKY85Parameters. The wrapped set is
	 * registered under this state's own name, and sigma is registered under sName.
	 */
	public NonRevSubstitutionModelParameters(SubstitutionModelParameters subst, double sigma, String sName, String name) throws AlgorithmException{
		super(name, subst.getAlphabet());

		stateName = name;
		hky85 = (HKY85Parameters)subst;
		sigmaName = sName;
		
        // register sub-states
        subStates.put(name, hky85);
        subStates.put(sigmaName, new PositiveParameter(sigma, sigmaName));
	}

	/**
	 * q and qName are parallel: qName needs at least q.length entries, or the loop throws
	 * ArrayIndexOutOfBoundsException. Each rate becomes a PositiveParameter keyed by its name, and
	 * rootName and sigmaName stay null here.
	 */
	public NonRevSubstitutionModelParameters(double [] q, String [] qName, String name)
			throws AlgorithmException{
		super(name, DNAAlphabet.getInstance());

		rateMatrixName = new String [q.length];
				
		stateName = name;
		for(int i=0; i<q.length; i++){
			rateMatrixName[i] = qName[i];
			subStates.put(rateMatrixName[i], new PositiveParameter(q[i], rateMatrixName[i]));
		}
	}
	
	/**
	 * Works like the rates-only constructor, then also stores root as a ProbabilityVector under
	 * rName. This is the only constructor that sets rootName.
	 */
	public NonRevSubstitutionModelParameters(double [] q, String [] qName, double [] root, String rName, String name)
		throws AlgorithmException{
		super(name, DNAAlphabet.getInstance());

		rateMatrixName = new String [q.length];
				
		stateName = name;
		rootName = rName;
		for(int i=0; i<q.length; i++){
			rateMatrixName[i] = qName[i];
			subStates.put(rateMatrixName[i], new PositiveParameter(q[i], rateMatrixName[i]));
		}
		subStates.put(rootName, new ProbabilityVector(root, rootName));
	}

	protected ProbabilityVector getRootComposition(){
		return ((ProbabilityVector)subStates.get(rootName));
	}

	public double [] getRootCompositionValue(){
		return getRootComposition().getValue();
	}

	protected void setRootComposition(double [] value){
		getRootComposition().setValue(value);
	}

	/**
	 * i indexes rateMatrixName, so it must lie in 0 to q.length-1 of the rates constructors.
	 * rateMatrixName is null after the HKY85 constructor.
	 */
	public PositiveParameter getRateMatrix(int i){
		return ((PositiveParameter)subStates.get(rateMatrixName[i]));
	}

	protected PositiveParameter getSigma(){
		return ((PositiveParameter)subStates.get(sigmaName));
	}

	public double getSigmaValue(){
		return getSigma().getValue();
	}

	protected void setSigma(double value){
		getSigma().setValue(value);
	}

	public HKY85Parameters getHKY85(){
		return hky85;
	}

	public String getValueString(){
		// An instance built from rates has no hky85 or sigma: it writes its rates (and root
		// composition) in the order in which setValueFromString reads them.
		if (hky85 == null)
			return subStatesValueString();
		// Output is the HKY85 value string, then one space, then sigma's value string.
		String value = hky85.getValueString();
		value += " " + getSigma().getValueString();
		return value;
	}

	public double [] getStationaryDistrib(){
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public double stationaryProb(int i){
		throw new UnsupportedOperationException("Not supported yet.");
	}

	// get transition matrix
	public double [][] getTransitionMatrix(double t){
		throw new UnsupportedOperationException("Not supported yet.");		
	}

	public void getTransitionMatrix(double t, double [][] theMtx){
		throw new UnsupportedOperationException("Not supported yet.");		
	}	
}
