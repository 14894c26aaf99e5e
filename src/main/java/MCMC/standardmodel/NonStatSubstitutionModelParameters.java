/*
 * Pairs a wrapped HKY85 parameter set with a separate root composition vector. Both are registered
 * in the inherited subStates collection: the HKY85 set under this state's own name and the root
 * under rName. The root accessors fetch the ProbabilityVector by rootName.
 */
package MCMC.standardmodel;

import MCMC.ProbabilityVector;

import treebase.AlgorithmException;

public class NonStatSubstitutionModelParameters extends SubstitutionModelParameters {
	protected HKY85Parameters hky85;
	protected String rootName;
	protected String stateName;
	
	public NonStatSubstitutionModelParameters(SubstitutionModelParameters subst, double [] rootPi, String rName, String name) throws AlgorithmException{
		super(name, subst.getAlphabet());

		stateName = name;
		// The cast throws ClassCastException if subst is any other parameter type.
		hky85 = (HKY85Parameters)subst;
		rootName = rName;
		
        // register sub-states
        subStates.put(name, hky85);
        subStates.put(rootName, new ProbabilityVector(rootPi, rootName));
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

	public HKY85Parameters getHKY85(){
		return hky85;
	}

	public String getValueString(){
		// Output is the HKY85 values, one space, then the root composition values.
		String value = hky85.getValueString();
		value += " " + getRootComposition().getValueString();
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
