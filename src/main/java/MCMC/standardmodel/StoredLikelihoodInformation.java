package MCMC.standardmodel;

import MCMC.GlobalState;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import sequencemodels.Alignment;
import sequencemodels.StaticLikelihoodCalculator;

import simulation.NormalDistribution;

import treebase.AlgorithmError;
import treebase.AlgorithmException;
import treebase.Graph.Edge;
import treebase.Graph.Vertex;
import treebase.RootedTree;
import treebase.RootedTree.VertexWithAncestor;

/**
 * Object to store the Felsenstein probabilities at all nodes
 * and the transition probability matrix for all edges, which represent
 * the storage requirements of the standard likelihood model.
 * Memory requirements are for these are:
 * (note fixed by the tree, but not by any node moves)
 * transition probability matrix:
 * 2E distinct matrices, each of which includes
 * Ncats substitution rate categories,
 * Ns states in the alphabet/substitution model; thus scaling as
 * O(2End^2)
 * 
 * Felsenstein probabilities:
 * 2I distinct matrices, each of which includes
 * Ncats substitution rate categories,
 * Ns sites;
 * and then
 * Ns states in the allowed set of alignment characters; thus scaling
 * as O(IndN)
 * 
 * Memory requirements for these are dependent on observed patterns
 * of sequence data, so are very difficult to quantify in advance.
 * 
 * However, for a proposed node move, if likelihoods are recalculated
 * from scratch then memory requirements are for saving the current likelihood
 * but these matrices is only temporarily; i.e. memory can be recycled each time we
 * propose a move that doesn't involve changing the tree structure. 
 *
 */
public class StoredLikelihoodInformation implements Serializable {
	
	// elements
	// note that a vertex in our notation -- only for the purpose
	// of here -- is a complex containing both the node and its
	// parent (ancestry is required for Felsenstein probabilities)
	protected HashMap<Edge,double[][][]> transMatrices;
	protected HashMap<VertexWithAncestor,double[][][]> felsensteinProbs;
	
	// other properties for handling likelihoods
	protected final int numSites;
	protected final int numStates;
	protected final int numCats;
	/**
	 * This is the single-category rate vector shared by every instance. It gives one category with
	 * relative rate 1.0, and the class only reads it.
	 */
	protected final static double[] ONES_VECTOR = {1.0};
	protected final int[] numSitesPerPattern;
	
	// constructors
	/**
	 * Constructor
	 * @param theAlignment the alignment for which we want
	 * to compute the likelihood model
	 * @param theTree the tree in the posterior to be estimated
	 * @param substModelParams the current substitution model parameters
	 */
	public StoredLikelihoodInformation(Alignment theAlignment, RootedTree theTree,
			SubstitutionModelParameters substModelParams) throws AlgorithmException { 
		// With ONES_VECTOR there is exactly one rate category, with each edge using its plain
		// length.
		this(theAlignment,theTree,substModelParams,ONES_VECTOR);
	}
	
	/**
	 * Constructor for discrete gamma version
	 * @param theAlignment
	 * @param theTree
	 * @param substModelParams
	 * @param relRates vector of relative rates from discrete gamma distribution
	 */
	public StoredLikelihoodInformation(Alignment theAlignment, RootedTree theTree,
			SubstitutionModelParameters substModelParams, double[] relRates) throws AlgorithmException {
		// numSites counts distinct site patterns, not alignment columns. The number of columns
		// behind each pattern is kept in numSitesPerPattern.
		numSites = theAlignment.getNumSitePatterns();
		numStates = theAlignment.getAlphabet().size();
		// The number of categories is fixed here from relRates. Later rate vectors must have at
		// least this many entries, since updateTransMatrix reads relativeRates[i] for every
		// category.
		numCats = relRates.length;
						
		// transition matrices
		transMatrices = new HashMap<Edge,double[][][]>();
		Iterator<Edge> itE = theTree.getEdgeIterator();
		while(itE.hasNext()) {
			Edge e = itE.next();
			// The layout is [category][from state][to state]. The recursions read row j as the
			// parent's state and column k as the child's.
			double[][][] transMatA = new double[numCats][numStates][numStates];
			transMatrices.put(e, transMatA);
		}
		
		// Felsenstein probabilities
		// allocate at all nodes, and fill in observed states at leaves
		felsensteinProbs = new HashMap<VertexWithAncestor,double[][][]>();
		Iterator<Vertex> itV = theTree.getVertexIterator();
		while (itV.hasNext()) {
			// Every vertex of the tree must be a VertexWithAncestor, or this cast fails.
			VertexWithAncestor v = (VertexWithAncestor)itV.next();
			// The layout is [category][site pattern][state]. The arrays start at 0, which the leaf
			// fill below relies on.
			double[][][] felsProbsA = new double[numCats][numSites][numStates];
			felsensteinProbs.put(v, felsProbsA);
			// Leaves have degree 1. Their arrays are filled only here, because the recursions
			// return at degree 1 and never overwrite them. A pivot of degree 1 is treated the same
			// way.
			if (v.degree()==1) {
				int[] seq = theAlignment.getRow(v.label);
				for (int site=0; site<numSites; site++) {
					for (int i = 0; i<numCats; i++) {
						// A non-negative code marks the observed state with 1.0 and leaves the
						// other states at their allocated 0. A negative code means any state is
						// possible, so all states get 1.0. Every rate category gets the same leaf
						// vector.
						if (seq[site]>=0) {
							felsensteinProbs.get(v)[i][site][seq[site]]=1.0;
						} else {
							Arrays.fill(felsensteinProbs.get(v)[i][site],1.0);
						}
					}
				}
			}
		}
		
		// initialise counts of sites per pattern
		numSitesPerPattern = new int[numSites];
		for (int i = 0; i<numSites; i++) {
			numSitesPerPattern[i] = theAlignment.getNumSitesPerPattern(i);
		}

		// do computations
		compute(theTree.getRoot(),substModelParams,relRates);
		
	}


	// getters
	private HashMap<Edge,double[][][]> getTransMatrices(){ return transMatrices; }
	private HashMap<VertexWithAncestor,double[][][]> getFelsensteinProbs(){ return felsensteinProbs; }
	public int getNumSites() { return numSites; }
	public int getNumStates() { return numStates; }
	public int getNumCats() { return numCats; }

	// public
	/**
	 * Does all the important preloading to fill the data structures
	 * given the current model parameters
	 * @param root the root node of the tree to be evaluated -- not necessarily
	 * the true graphical root, it is simply a pivot for the evaluation
	 * @param substModelParams the current state of the parameters for the substitution model
	 * @param relativeRates the relative rates
	 * @throws AlgorithmException 
	 */
	public void compute(VertexWithAncestor root, 
			SubstitutionModelParameters substModelParams, double[] relativeRates)
		throws AlgorithmException {
		// precompute transition probability matrix for each edge
		Iterator<Edge> itE = transMatrices.keySet().iterator();
		// Every edge matrix is rebuilt before the recursion, since the recursion reads them all.
		while (itE.hasNext()) {
			Edge e = itE.next();
			updateTransMatrix(e,substModelParams,relativeRates);
		}
		// precompute probabilities recursively from data at leaves
		recursiveCalcFelsensteinProbabilities(root, null, substModelParams);
	}

	/**
	 * Updates probability information for a single edge and associated
	 * Felsenstein probabilities, as it is being changed from a proposed SNNI, STNI or
	 * other alteration such as edge separation. The decisions as to which side to
	 * prioritise depends on e; this is not checked, so make sure to get it right!
	 * 
	 * @param e the edge that has been changed
	 * @param substModelParams substitution model information to get transition probabilities
	 * @param relativeRates
	 * @param fromUpperVertex decides where to start Felsenstein probabilities from
	 * @throws AlgorithmException 
	 */
	public void updateTransMatrixAndFelsProbs(Edge e, SubstitutionModelParameters substModelParams, 
			double[] relativeRates, boolean fromUpperVertex) throws AlgorithmException {
		// The edge matrix is updated first because the Felsenstein update reads it.
		updateTransMatrix(e, substModelParams, relativeRates);
		updateFelsProbsUpTree(e, substModelParams, fromUpperVertex);
	}
	
	/**
	 * Method to copy to 'backup' everything that has been changed to 'current', depending on
	 * what kind of change has taken place to the tree. This method is very unsafe; make sure you
	 * know what you are doing when using it
	 * @param curr current matrix
	 * @param backup backup matrix obtained in current proposal
	 * @param e the edge causing the SNNI, STNI or other change to the tree topology
	 * @param fromUpperVertex set to true if the change has happened on the branch that is closest
	 * to the root in the current state, false if it is the opposite one
	 * @throws AlgorithmException 
	 */
	public static void copyTransMatrixAndFelsProbs(StoredLikelihoodInformation curr,
			StoredLikelihoodInformation backup,
			Edge e, boolean fromUpperVertex) throws AlgorithmException {
		// copy transition matrices
		int nStates = curr.getNumStates();
		int nCats = curr.getNumCats();
		int nSites = curr.getNumSites();
		// check that both objects have the same dimensions
		if (nCats!=backup.getNumCats())
			throw new AlgorithmException("Incompatible numbers of rate categories in StoredLikelihoodInformation.");
		if (nStates!=backup.getNumStates())
			throw new AlgorithmException("Incompatible numbers of alphabet characters in StoredLikelihoodInformation.");
		if (nSites!=backup.getNumSites())
			throw new AlgorithmException("Incompatible numbers of sites in StoredLikelihoodInformation.");

		// set ancestors up to find the root
		VertexWithAncestor vUp = null;
		VertexWithAncestor vLow = null;
		Vertex[] vcs = e.getVertices();
		// The two vertices of an edge come in either order, so the parent is found through the
		// ancestor links. If neither vertex is the other's ancestor, both stay null and an
		// exception follows.
		if (((VertexWithAncestor)vcs[0]).getAncestor()==(VertexWithAncestor)vcs[1]) {
			vUp = (VertexWithAncestor)vcs[1];
			vLow = (VertexWithAncestor)vcs[0];
		} else if (((VertexWithAncestor)vcs[1]).getAncestor()==(VertexWithAncestor)vcs[0]) {
			vUp = (VertexWithAncestor)vcs[0];
			vLow = (VertexWithAncestor)vcs[1];
		}
		
		// check
		if ((vUp==null) || (vLow==null)) throw new AlgorithmException("Something has gone wrong with the ancestry. This should not be possible.");
				
		// set up temporary variables
		double[][][] transMatsCurr = curr.getTransMatrices().get(e);
		double[][][] transMatsBackup = backup.getTransMatrices().get(e);
		
		// set up arrays
		for (int i=0; i<nCats; i++) {
			// Values are copied into backup's existing arrays, so the edge must be a key in both
			// objects. The shapes are guarded by the dimension checks above.
			for(int j=0; j<nStates; j++) System.arraycopy(transMatsCurr[i][j], 0, transMatsBackup[i][j], 0, nStates);
		}
		
		// copy Felsenstein probabilities up to the root from the chosen vertex
		if (fromUpperVertex) {
			// Only the path from the chosen vertex to the root is copied. Every other vertex array
			// in backup must already match curr for the two to stay in step.
			recursiveCopyFelsProbsUpTree(curr,backup,vUp,nStates,nCats,nSites);
		} else {
			recursiveCopyFelsProbsUpTree(curr,backup,vLow,nStates,nCats,nSites);			
		}
	}
		
	
	
	// protected methods

	/**
	 * Recalculates the Felsenstein probabilities up to the root, starting from
	 * the upper or lower vertex of the given edge.
	 * @param e the edge that has been changed
	 * @param substModelParams substitution model parameters
	 * @param fromUpperVertex start from the vertex closest to root (true) or not (false)
	 * @throws AlgorithmException if the edge's vertices are not parent and child
	 */
	protected void updateFelsProbsUpTree(Edge e, SubstitutionModelParameters substModelParams,
			boolean fromUpperVertex) throws AlgorithmException {
		VertexWithAncestor vUp = null;
		VertexWithAncestor vLow = null;
		Vertex[] vcs = e.getVertices();
		if (((VertexWithAncestor)vcs[0]).getAncestor()==(VertexWithAncestor)vcs[1]) {
			vUp = (VertexWithAncestor)vcs[1];
			vLow = (VertexWithAncestor)vcs[0];
		} else if (((VertexWithAncestor)vcs[1]).getAncestor()==(VertexWithAncestor)vcs[0]) {
			vUp = (VertexWithAncestor)vcs[0];
			vLow = (VertexWithAncestor)vcs[1];
		}
		if ((vUp==null) || (vLow==null)) throw new AlgorithmException("Something has gone wrong with the ancestry. This should not be possible.");
		// Starting at vUp skips vLow, which is right only if vLow's array is still valid, for
		// example when just the edge matrix changed. Starting at vLow also recomputes vLow from
		// its own children.
		if (fromUpperVertex) {
			recursiveCalcFelsensteinProbabilitiesUpTree(vUp, substModelParams);
		} else {
			recursiveCalcFelsensteinProbabilitiesUpTree(vLow, substModelParams);
		}
	}

	/**
	 * Updates the transition probability matrix for a single edge, as it 
	 * is being changed from a proposed SNNI, STNI or
	 * other alteration such as edge separation.
	 * 
	 * @param edge the edge that has been changed
	 * @param substModelParams substitution model information to get transition probabilities
	 * @param relativeRates
	 */
	protected void updateTransMatrix(Edge edge, SubstitutionModelParameters substModelParams,
			double[] relativeRates) {
		
		// copy transition probabilities from substModelParams after scaling by the edge length, for each rate category
		double[][][] transMatrix = transMatrices.get(edge);
		for (int i=0; i < numCats; i++) {
			// The edge length is scaled by the category's relative rate. For example, length 0.2
			// with rate 1.5 gives the matrix for time 0.3. The category's own matrix is passed as
			// the destination.
			substModelParams.getTransitionMatrix(edge.getLength()*relativeRates[i], transMatrix[i]);
		}
		transMatrices.put(edge, transMatrix);
	}

	/**
	 * Method for copying the Felsenstein probabilities up the tree back to the upper-most internal vertex.
	 * @param curr current information
	 * @param backup backup information set to be overwritten
	 * @param v the current level in the recursion
	 * @param nStates number of states
	 * @param nCats number of rate categories
	 * @param nSites number of unique sites
	 */
	// recursive function to copy Felsenstein probabilities changed in only one direction (i.e. after SNNI)
	protected static void recursiveCopyFelsProbsUpTree(StoredLikelihoodInformation curr,
			StoredLikelihoodInformation backup,VertexWithAncestor v,
			int nStates, int nCats, int nSites) {
		// set up variables
		double[][][] felsProbsCurr = curr.getFelsensteinProbs().get(v);
		double[][][] felsProbsBackup = backup.getFelsensteinProbs().get(v);
		// copy over new arrays
		for(int i=0; i<nCats; i++) {
			for(int j=0; j<nSites; j++) System.arraycopy(felsProbsCurr[i][j], 0, felsProbsBackup[i][j], 0, nStates);
		}
		// recursively ascend the tree until root
		VertexWithAncestor anc = v.getAncestor();
		// The copy stops after the root, whose ancestor is null. Recursion depth equals the depth
		// of the starting vertex.
		if (anc==null) return;
		recursiveCopyFelsProbsUpTree(curr,backup,anc,nStates,nCats,nSites);
	}

	/**
	 * Switches the key for a key-value pair in the stored likelihood information
	 * for a transition probability matrix.
	 * 
	 * @param curr
	 * @param backup
	 * @param oldEdge old edge
	 * @param newEdge new edge
	 * @throws AlgorithmException 
	 */
	public static void swapKey(StoredLikelihoodInformation curr,
			StoredLikelihoodInformation backup,Edge oldEdge, Edge newEdge) throws AlgorithmException {
		// fix up current first
		if (!curr.getTransMatrices().containsKey(oldEdge)) throw new AlgorithmException(
				"AlgorithmException: requesting removal of an edge not contained in the key set of transition matrices.");
		
		// remove
		double[][][] transMatrix = curr.getTransMatrices().remove(oldEdge); 
		// reinsert
		curr.getTransMatrices().put(newEdge, transMatrix);
		
		// fix up backup
		if (!backup.getTransMatrices().containsKey(oldEdge)) throw new AlgorithmException(
				"AlgorithmException: requesting removal of an edge not contained in the key set of transition matrices.");
				
		// remove
		transMatrix = backup.getTransMatrices().remove(oldEdge); 
		// reinsert
		backup.getTransMatrices().put(newEdge, transMatrix);
		
		// see if vertices have changed and fix up if they have
		VertexWithAncestor oldVertexA, oldVertexB;
		Vertex[] oldVcs;
		oldVcs = oldEdge.getVertices();
		// Unlike the other orientation tests, the else branch does no check: if neither vertex is
		// the other's ancestor, vertex 0 is taken as the upper one.
		if (((VertexWithAncestor)oldVcs[0]).getAncestor()==(VertexWithAncestor)oldVcs[1]) {
			oldVertexA = (VertexWithAncestor)oldVcs[1];
			oldVertexB = (VertexWithAncestor)oldVcs[0];
		} else {
			oldVertexA = (VertexWithAncestor)oldVcs[0];
			oldVertexB = (VertexWithAncestor)oldVcs[1];
		}

		// these are the new vertices
		VertexWithAncestor newVertexA, newVertexB;
		Vertex[] newVcs;
		newVcs = newEdge.getVertices();
		if (((VertexWithAncestor)newVcs[0]).getAncestor()==(VertexWithAncestor)newVcs[1]) {
			newVertexA = (VertexWithAncestor)newVcs[1];
			newVertexB = (VertexWithAncestor)newVcs[0];
		} else {
			newVertexA = (VertexWithAncestor)newVcs[0];
			newVertexB = (VertexWithAncestor)newVcs[1];
		}
		
		// code to go between two pairs of vertices
		swapKey(curr, backup, oldVertexA, newVertexA);
		swapKey(curr, backup, oldVertexB, newVertexB);
		
		// end method
		return;
	}
	
	/**
	 * Swaps keys in the stored likelihood information one of the vertices that
	 * has been changed by an SPR move.
	 * @param curr
	 * @param backup
	 * @param oldVertex
	 * @param newVertex
	 */
	protected static void swapKey(StoredLikelihoodInformation curr,
			StoredLikelihoodInformation backup,
			VertexWithAncestor oldVertex, VertexWithAncestor newVertex) throws AlgorithmException {

		// fix up current first
		if (!curr.getFelsensteinProbs().containsKey(oldVertex)) throw new AlgorithmException(
				"AlgorithmException: requesting removal of a vertex not contained in the key set of Felsenstein probabilities.");
		
		// remove
		double[][][] felsProbs = curr.getFelsensteinProbs().remove(oldVertex); 
		// reinsert
		curr.getFelsensteinProbs().put(newVertex, felsProbs);
		
		// fix up backup
		if (!backup.getFelsensteinProbs().containsKey(oldVertex)) throw new AlgorithmException(
				"AlgorithmException: requesting removal of a vertex not contained in the key set of Felsenstein probabilities.");
				
		// remove
		felsProbs = backup.getFelsensteinProbs().remove(oldVertex); 
		// reinsert
		backup.getFelsensteinProbs().put(newVertex, felsProbs);
		
	}

	/**
	 * Method for fixing transition probabilities after a move that is designed to 
	 * invert several edges, such as SPR.
	 * 
	 * @param curr
	 * @param backup
	 * @param edgesFromTo 2xn array of edges, each of which in the second dimension
	 * of the array is a replacement for the edge in the first dimension of the array, for
	 * corresponding entries
	 * @throws AlgorithmException 
	 */
	public static void swapKeys(StoredLikelihoodInformation curr,
			StoredLikelihoodInformation backup,Edge[][] edgesFromTo) throws AlgorithmException {

		// get a value 
		int nCats = curr.getNumCats();
		// check
		if (nCats!=backup.getNumCats())
			throw new AlgorithmException("Incompatible numbers of rate categories in StoredLikelihoodInformation.");
		
		// set up temporary variables
		double[][][] transMatrix;
		
		// fix up transition probability matrices
		for (int i=0; i<edgesFromTo.length; i++) {
			
			// fix up current first
			if (!curr.getTransMatrices().containsKey(edgesFromTo[i][0])) throw new AlgorithmException(
					"AlgorithmException: requesting removal of an edge not contained in the key set of transition matrices.");
			
			// remove original edge
			transMatrix = curr.getTransMatrices().remove(edgesFromTo[i][0]); 
			// reinsert information under new edge
			curr.getTransMatrices().put(edgesFromTo[i][1], transMatrix);
			
			// fix up backup
			if (!backup.getTransMatrices().containsKey(edgesFromTo[i][0])) throw new AlgorithmException(
					"AlgorithmException: requesting removal of an edge not contained in the key set of transition matrices.");
					
			// remove original edge 
			transMatrix = backup.getTransMatrices().remove(edgesFromTo[i][0]); 
			// reinsert information under new edge
			backup.getTransMatrices().put(edgesFromTo[i][1], transMatrix);

		}
		
		// fix up Felsenstein probabilities
		// here we just need to fix the keys.
		// the vertex to re-key is the one shared by the first two edges
		VertexWithAncestor oldVertex = null, newVertex = null; 
		Vertex[] vcsA;
		Vertex[] vcsB;
		vcsA = edgesFromTo[0][0].getVertices();
		vcsB = edgesFromTo[1][0].getVertices();
		// The vertex shared by the first two edges is the one re-keyed. For edges (a,b) and (b,c)
		// this is b. edgesFromTo therefore needs at least two rows, and only that one vertex
		// changes key.
		if ((vcsA[0]!=(vcsB[0]))&&(vcsA[0]!=(vcsB[1]))) {
			if ((vcsA[1]!=(vcsB[0]))&&(vcsA[1]!=(vcsB[1]))) throw new AlgorithmException(
					"Cannot find the old vertex resulting from SPR. This should not be possible.");
			oldVertex = (VertexWithAncestor) vcsA[1];
		} else {
			oldVertex = (VertexWithAncestor) vcsA[0];
		}
		vcsA = edgesFromTo[0][1].getVertices();
		vcsB = edgesFromTo[1][1].getVertices();		
		// The same search is run on the replacement edges to find the vertex that takes over the
		// old one's arrays.
		if ((vcsA[0]!=(vcsB[0]))&&(vcsA[0]!=(vcsB[1]))) {
			if ((vcsA[1]!=(vcsB[0]))&&(vcsA[1]!=(vcsB[1]))) throw new AlgorithmException(
					"Cannot find the new vertex resulting from SPR. This should not be possible.");
			newVertex = (VertexWithAncestor) vcsA[1];
		} else {
			newVertex = (VertexWithAncestor) vcsA[0];
		}
		// fixup
		swapKey(curr,backup,oldVertex,newVertex);
		
	}
	
	
	/**
	 * Recursive method for pulling up the Felsenstein probabilities from
	 * the leaves to the root. Note that in theory, the Felsenstein probabilities
	 * at some level i ultimately depend on the root. So if we recalculate
	 * data at this level or above, we need to recalc starting from the root
	 * @param v current internal vertex
	 * @param fromV the vertex the recursion came from (or null if v is the root)
	 */
	// populate the array
	protected void recursiveCalcFelsensteinProbabilities(Vertex v, Vertex fromV,
			SubstitutionModelParameters substModelParams) throws AlgorithmException {

		
		
		// temporary variables required
		Vertex w;
		double[][][] felsProbsv = felsensteinProbs.get(v); 
		double s; // scalar value
		
		// if leaf node, everything is set already
		if (v.degree()==1) return;
	
		// if internal vertex, go down to the children
		HashSet children = v.getNeighbours();
		// Dropping the vertex we arrived from keeps the recursion moving away from the pivot. At
		// the pivot fromV is null, so every neighbour counts as a child.
		if (fromV!=null) children.remove(fromV);
		Iterator it  = children.iterator();
		for(int i=0; i<children.size(); i++) {
			w = (Vertex)it.next();
			recursiveCalcFelsensteinProbabilities(w,v,substModelParams);
			// grab information from node
			double[][][] felsProbsw = felsensteinProbs.get((VertexWithAncestor)w); 
			// temporary arrays
			double[][][] workingMatrix = transMatrices.get(w.getEdge(v));
			// now apply recursive formula
			for (int cat = 0; cat<numCats; cat++) {
				for(int site=0; site<numSites; site++) {
					for (int j=0; j<numStates; j++) {
						s=0.0;
						for(int k=0; k<numStates; k++) {
							s += workingMatrix[cat][j][k]*felsProbsw[cat][site][k];
						}
						// The first child overwrites v's entries and later children multiply into
						// them. Stale values from an earlier pass are therefore never read, and
						// the array needs no clearing first.
						if (i==0) {
							felsProbsv[cat][site][j] = s;
						} else {
							felsProbsv[cat][site][j] = s*felsProbsv[cat][site][j];
						}
					}
				}
			}
		}
	}
	
	/**
	 * Method to recalculate the Felsenstein probabilities propagating
	 * change up to the root (used for calculating the likelihood 
	 * after we have changed a transition probability matrix)
	 * @param v start vertex
	 * @param substModelParams substitution model parameters, to access current numbers
	 */
	protected void recursiveCalcFelsensteinProbabilitiesUpTree(
			VertexWithAncestor v, SubstitutionModelParameters substModelParams) throws AlgorithmException {

		// temporary variables required
		VertexWithAncestor w;
		double[][][] felsProbsv = felsensteinProbs.get(v);
		double s; // scalar value
		// note that temporary array is not required; dependancy on self/i is linear in calculation
		
		// find downward neighbours
		HashSet children = v.getNeighbours();
		// Only v is recomputed at each level, from its children's stored arrays. The arrays of
		// siblings off the path to the root must already be current. At the root the ancestor is
		// null and nothing is removed.
		children.remove(v.getAncestor());
		Iterator it  = children.iterator();
		
		// loop through all downward neighbours
		for(int i=0; i<children.size(); i++) {
			w = (VertexWithAncestor)it.next();
			// temporary arrays
			double[][][] workingMatrix = transMatrices.get(w.getEdge(v));
			double[][][] felsProbsw = felsensteinProbs.get(w);
			// update
			for (int cat = 0; cat<numCats; cat++) {				
				for(int site=0; site<numSites; site++) {
					for (int j=0; j<numStates; j++) {
						s=0.0;
						for(int k=0; k<numStates; k++) {
							s += workingMatrix[cat][j][k]*felsProbsw[cat][site][k];
						}
						if (i==0) {
							felsProbsv[cat][site][j] = s;
						} else {
							felsProbsv[cat][site][j] = s*felsProbsv[cat][site][j];
						}
					}
				}
			}
		}
		
		// recurse
		// if root, stop
		VertexWithAncestor anc = v.getAncestor();
		if (anc==null) return;
		recursiveCalcFelsensteinProbabilitiesUpTree(anc, substModelParams);
	}


	// public methods

	/**
	 * Calculate likelihood for a tree rooted at a given vertex root, given the 
	 * stored information saved as attributes.
	 * @param root the root node of the tree to be evaluated -- not necessarily
	 * the true graphical root, it is simply a pivot for the evaluation
	 * @param substModelParams the current state of the parameters for the substitution model
	 * @return the log-likelihood
	 * @throws AlgorithmError 
	 */
	public double logLikelihood(VertexWithAncestor root, 
			SubstitutionModelParameters substModelParams) throws AlgorithmError {
		double l = 0.0;
		// root must be a key of felsensteinProbs.
		double[][][] felsProbs = felsensteinProbs.get(root);
		for(int site=0; site<numSites; site++) {
			double s=0.0;
			for(int j=0; j<numStates; j++) {
				// Only category 0 is read. This matches the single-category case, where numCats is
				// 1.
				s += felsProbs[0][site][j]*substModelParams.stationaryProb(j);
			}
			// Each pattern is weighted by how often it occurs. Counts 5, 2 and 1 give 5·log L0 +
			// 2·log L1 + log L2. A pattern with s = 0 makes the result negative infinity.
			l += numSitesPerPattern[site]*Math.log(s);
		}
		return l;
	}
	
	/**
	 * Calculate likelihood for a tree rooted at a given vertex root, given the 
	 * stored information saved as attributes, under an ascertainment-bias corrected
	 * model -- that is, to only include variable sites in the alignment
	 * @param root the root node of the tree to be evaluated -- not necessarily
	 * the true graphical root, it is simply a pivot for the evaluation
	 * @param substModelParams the current state of the parameters for the substitution model
	 * @param z per-site offsets added to the normal quantile of each site likelihood
	 * @param origNumSites the original number of sites, including non-variable ones
	 * @return the log-likelihood
	 * @throws AlgorithmError 
	 */
	public double logLikelihoodASV(VertexWithAncestor root, 
			SubstitutionModelParameters substModelParams,
			double[] z, int origNumSites) throws AlgorithmError {
		double l = 0.0, s = 0.0;
		double[] likePerSite = new double[origNumSites];
		int origSite = 0;
		NormalDistribution norm = new NormalDistribution(0, 1);
		double[][][] felsProbs = felsensteinProbs.get(root);
		for(int site=0; site<numSites; site++) {
			s=0.0;
			for(int j=0; j<numStates; j++) {
				s += felsProbs[0][site][j]*substModelParams.stationaryProb(j);
			}
			// Patterns whose likelihood is within 0.001 of 1 are dropped: they add nothing to l
			// and use no entry of z. A pattern missing at every leaf gives all-ones leaf vectors.
			// Each transition row sums to 1, so these stay all ones up the tree and s becomes the
			// sum of the stationary probabilities, which is 1.
			if (Math.abs(s-1) > 0.001) {
				// Calculate site likelihoods and add to log-likelihood
				for (int nsp = 0; nsp < numSitesPerPattern[site]; nsp++) {
					// Each repeat of a kept pattern takes its own z entry, so z is indexed by
					// kept-site order, not by pattern. With z=0 the value is s itself; a positive
					// z raises it. z needs at least as many entries as kept sites, and
					// origNumSites must be at least that count.
					likePerSite[origSite] = norm.cdf(norm.quantile(s)+z[origSite]);
					l = l + Math.log(likePerSite[origSite]);
					origSite++;
				}
			}
		}
		return l;
	}


	/**
	 * calculate likelihood for a tree rooted at a given vertex root
	 * @param root the root node of the tree to be evaluated -- not necessarily
	 * the true graphical root, it is simply a pivot for the evaluation
	 * @param substModelParams the current state of the parameters for the substitution model
	 * @param relativeRates if model involves discrete gamma, its vector of relative rates
	 * @param rateProbabilities gives the corresponding vector of rate probabilities
	 * @return the log-likelihood
	 * @throws AlgorithmError 
	 */
	public double logLikelihood(VertexWithAncestor root, 
			SubstitutionModelParameters substModelParams,
			double[] relativeRates, double[] rateProbabilities) throws AlgorithmError {
		double l = 0.0;
		double[][][] felsProbs = felsensteinProbs.get(root);
		// first compress this down to get weighted sum
		double[][] x = new double[numSites][numStates];
		// The bound is relativeRates.length. It must not exceed numCats, since felsProbs[k] is
		// indexed by it, and rateProbabilities needs at least as many entries.
		for (int k=0; k<relativeRates.length; k++) {
			StaticLikelihoodCalculator.arrayAdd(felsProbs[k], x, rateProbabilities[k]);
		}
		// now sum
		for(int site=0; site<numSites; site++) {
			double s=0.0;
			for(int j=0; j<numStates; j++) {
				s += x[site][j]*substModelParams.stationaryProb(j);
			}
			l += numSitesPerPattern[site]*Math.log(s);
		}
		return l;
	}
	

	/**
	 * calculate likelihood for a tree rooted at a given vertex root
	 * under ASC model
	 * @param root the root node of the tree to be evaluated -- not necessarily
	 * the true graphical root, it is simply a pivot for the evaluation
	 * @param substModelParams the current state of the parameters for the substitution model
	 * @param relativeRates if model involves discrete gamma, its vector of relative rates
	 * @param rateProbabilities gives the corresponding vector of rate probabilities
	 * @param z per-site offsets added to the normal quantile of each site likelihood
	 * @param origNumSites the original number of sites, including non-variable ones
	 * @return the log-likelihood
	 * @throws AlgorithmError 
	 */
	public double logLikelihoodASV(VertexWithAncestor root, 
			SubstitutionModelParameters substModelParams,
			double[] relativeRates, double[] rateProbabilities,
			double[] z, int origNumSites) throws AlgorithmError {
		double s = 0.0;
		double[] likePerSite = new double[origNumSites];
		int origSite = 0;
		NormalDistribution norm = new NormalDistribution(0, 1);
		double[][][] felsProbs = felsensteinProbs.get(root);
		// first compress this down to get weighted sum
		double[][] x = new double[numSites][numStates];
		for (int k=0; k<relativeRates.length; k++) {
			StaticLikelihoodCalculator.arrayAdd(felsProbs[k], x, rateProbabilities[k]);
		}
		// now sum
		double l=0.0;
		for(int site=0; site<numSites; site++) {
			s=0.0;
			for(int j=0; j<numStates; j++) {
				s += x[site][j]*substModelParams.stationaryProb(j);
			}
			if (Math.abs(s-1) > 0.001) {
				// Calculate site likelihoods and add to log-likelihood
				for (int nsp = 0; nsp < numSitesPerPattern[site]; nsp++) {
					// Same rule as the single-category version: patterns near 1 are skipped, and
					// every copy of a kept pattern uses the next z entry.
					likePerSite[origSite] = norm.cdf(norm.quantile(s)+z[origSite]);
					l = l + Math.log(likePerSite[origSite]);
					origSite++;
				}
			}
		}
		return l;
	}
	
	
	/**
	 * Reinitialises the likelihood results from scratch.
	 * This takes a global state object, for convenience.
	 * 
	 * @param root the root node of the tree to be evaluated -- not necessarily
	 * the true graphical root, it is simply a pivot for the evaluation
	 * @param x the global state
	 * @param nameSubstParams the name of the substitution model to get in x
	 * @param nameRateParams the name of the rate parameters in x (if model to be
	 * used is discrete-gamma)
	 * @throws AlgorithmException 
	 */
	public void updateAllStoredInformation(VertexWithAncestor root, GlobalState x,
			String nameSubstParams, String nameRateParams) throws AlgorithmException {
		
		// fish out information from binding
		SubstitutionModelParameters substParams =
			(SubstitutionModelParameters)x.getSubState(nameSubstParams);
		DiscreteGammaRateParameters rateParams = null;
		// A null name selects the single-category rate vector.
		if (nameRateParams!=null) {
			rateParams =
			(DiscreteGammaRateParameters)x.getSubState(nameRateParams);
		}
		// call core method
		if (rateParams!=null) {
			compute(root,substParams,rateParams.getRelativeRates());
		} else {
			compute(root,substParams,ONES_VECTOR);
		}
	}


	/**
	 * Method for recalculating the transition probability matrix for
	 * a branch and the Felsenstein probabilities up (fromUpperVertex=true)
	 * or down (fromUpperVertex=false) a branch. This is for using when redoing
	 * just the portion of the tree that has changed.
	 * 
	 * @param e edge to redo the transition probability matrix
	 * @param x the global state
	 * @param fromUpperVertex start from the vertex closest to root (true) or not (false)
	 * @param nameSubstParams the name of the substitution model to get in x
	 * @param nameRateParams the name of the rate parameters in x (if model to be
	 * used is discrete-gamma)
	 * @throws AlgorithmException 
	 */
	public void updateTransMatrixAndFelsProbs(Edge e, GlobalState x,
			boolean fromUpperVertex,
			String nameSubstParams, String nameRateParams) throws AlgorithmException {
				
		// fish out information from binding
		SubstitutionModelParameters substParams =
			(SubstitutionModelParameters)x.getSubState(nameSubstParams);
		DiscreteGammaRateParameters rateParams = null;
		// A null name selects the single-category rate vector, as in updateAllStoredInformation.
		if (nameRateParams!=null) {
			rateParams =
			(DiscreteGammaRateParameters)x.getSubState(nameRateParams);
		}
		// call core method
		if (rateParams!=null) {
			updateTransMatrixAndFelsProbs(e,substParams,rateParams.getRelativeRates(),fromUpperVertex);
		} else {
			updateTransMatrixAndFelsProbs(e,substParams,ONES_VECTOR,fromUpperVertex);
		}
		
	}
	

}
