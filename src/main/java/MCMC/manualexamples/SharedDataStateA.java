package MCMC.manualexamples;

import MCMC.OutputStringProcessing;
import MCMC.State;

import java.awt.Point;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import treebase.AlgorithmException;

/*
 * Example 4:
 * Here we extend the State class in order
 * to hold values at events whose coordinates
 * are points (having x and y).
 * This avoids the construction of sparse arrays.
 * We handle the problem using a hash map from
 * Points to doubles.
 */

public class SharedDataStateA extends State {
	private static final long serialVersionUID = 1L;
	private HashMap<Point, Double> mapA = new HashMap<Point, Double>();
	public SharedDataStateA(HashMap<Point, Double> map, String name) throws AlgorithmException{
		super(name);
		mapA.putAll(map);
		// Compares every pair of distinct key objects and throws if two share the same x and y.
		Iterator<Point> it=mapA.keySet().iterator();
		while(it.hasNext()){
			Iterator<Point> it1=mapA.keySet().iterator();
			Point pt=it.next();
			while(it1.hasNext()){
				Point pt1=it1.next();
				if(pt!=pt1 && pt.x==pt1.x && pt.y==pt1.y)
					throw new AlgorithmException("Two keys cannot have the" +
							"same coordinates.");
			}
		}
	}
	public HashSet<Point> getKeys()
	{
		// Returns a new set, so changes to it do not alter the map.
		HashSet<Point> keys = new HashSet<Point>();
		keys.addAll(mapA.keySet());
		return keys;
	}
	/**
	 * Orders points by x, then by y; two points with equal coordinates compare as 0.
	 */
	public static class ComparePoints implements Comparator {
		public int compare(Object t, Object t1)
		{
			Point p=(Point)t;
			Point p1=(Point)t1;
			if(p.x<p1.x) return -1;
			else if(p.x==p1.x) {
				if(p.y<p1.y) return -1;
				else if (p.y==p1.y)
					return 0;
				else return 1;
			}
			else return 1;
		}
		public static Iterator<Point> getOrderedPointIterator(Set<Point> set)
		{
			// A TreeSet gives the same key order on every call, so value strings stay in the same
			// order.
			TreeSet<Point> tset = new TreeSet<Point>(new ComparePoints());
			tset.addAll(set);
			return tset.iterator();
		}
	}
	public String getValueString()
	{
		Iterator<Point> it=
			ComparePoints.getOrderedPointIterator(mapA.keySet());
		String str = new String();
		while(it.hasNext())
		{
			Point pt=it.next();
			// Each entry is written as "(x,y):value;", for example "(2,5):0.1250000;". Locale.ROOT
			// keeps the decimal point, as a decimal comma would be read back as a separator.
			str+="("+pt.x+","+pt.y+"):"+String.format(Locale.ROOT,"%7.7f;",(mapA.get(pt)));
		}
		// Drops the final ';'; an empty map gives an empty string.
		str=str.substring(0,Math.max(0,str.lastIndexOf(";")));
		return str;
	}
	public void setValueFromString(String str) throws AlgorithmException, OutputStringProcessing.InsufficientInformationException{
		// The map is cleared first, so the string replaces all existing entries.
		mapA.clear();
		String[] strArr=str.split(";");
		for(int i=0; i<strArr.length; i++)
		{
			String strTemp=strArr[i].replace("(","");
			strTemp=strTemp.replace(")","");
			// Turns "(2,5):0.125" into "2 5 0.125" so it can be split into x, y and value.
			strTemp=strTemp.replace(","," ");
			strTemp=strTemp.replace(":"," ");
			String[] strArrTemp=strTemp.split(" ");
			mapA.put(new Point(Integer.parseInt(strArrTemp[0]),
					Integer.parseInt(strArrTemp[1])),Double.parseDouble(strArrTemp[2]));
		}
	}
	public int getLengthStringRepr(){
		// The whole map is written as one space-free token.
		return 1;
	}
	public void updateRunningMean(State runningMean, int runningCount)
	throws AlgorithmException{
		throw new UnsupportedOperationException("Difficult calculation which needs "+
				"to keep different running mean values for " +
				"each observed key: beyond scope of this example.");
	}
}
