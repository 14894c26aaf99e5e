/*
 * Builds a global state from two substates, the second built on top of the first, then sets the
 * state from two value strings and prints its value string after each one. When a string leaves
 * some substates unset, the caught exception carries lists used to set each of them from its
 * partial string.
 */
package MCMC.manualexamples;

import MCMC.GlobalState;
import MCMC.OutputStringProcessing;
import MCMC.State;

import java.awt.Point;
import java.util.HashMap;
import java.util.HashSet;

import treebase.AlgorithmException;

public class ExampleAppA {
	/*
	 *  This class runs an Example for passing shared data spaces among different states
	 */

   public static void main(String[] args) throws AlgorithmException {
	   String[] strs = new String[2];
	   strs[0] = "(0,0):85.8952054;(3,4):72.7810952;(3,5):24.3798562;(4,2):72.6357765 19.7997785;19.7587733;95.7765077;24.2867409";
	   strs[1] = "(3,4):17.1509250;(3,8):0.2021367 14.8165916;45.4614424";
	   
	   SharedDataStateA stateA = new SharedDataStateA(new HashMap<Point, Double>(), "sharedDataStateA");
	   // stateB is given the stateA object itself, so stateA has to be created first.
	   SharedDataStateB stateB = new SharedDataStateB(stateA, "sharedDataStateB");
	   HashSet<State> stateList = new HashSet<State>();	   
	   stateList.add(stateA);
	   stateList.add(stateB);
	   
	   GlobalState myState = new GlobalState(stateList);
	   for (int j = 0; j < strs.length; j++) {
		   try {
			   myState.setValueFromString(strs[j]);
		   } catch (OutputStringProcessing.InsufficientInformationException anEx) {
			   // Recover the substates that could not be set from the partial string
			   for(int i = 0; i < anEx.partString.size(); i++) {
	        	// Index i selects matching entries from three parallel lists: recoverer, partial
	        	// string and substate name.
	        	anEx.recover.get(i).setFromFullString(myState, anEx.partString.get(i),
								anEx.subStateNames.get(i));
			   }
		   }
		   	System.out.println(myState.getValueString());
		}
   }
}
