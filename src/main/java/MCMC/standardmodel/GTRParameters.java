package MCMC.standardmodel;

import MCMC.DensityCalculator;
import MCMC.GlobalState;
import MCMC.Kernel;
import MCMC.MetropolisHastingsKernelWrapper;
import MCMC.PositiveParameter;
import MCMC.ProbabilityVector;
import MCMC.State;
import MCMC.SweepKernelWrapper;

import cern.colt.matrix.tdouble.DoubleFactory2D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.algo.decomposition.DenseDoubleEigenvalueDecomposition;

import java.util.ArrayList;

import sequencemodels.Alphabet;
import sequencemodels.StaticLikelihoodCalculator;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

/**
 * The general time-reversible (GTR) substitution model for an alphabet of size K.
 * <br>The rate structure is given by K(K-1)/2 rates &rho;, of which the last is fixed at 1 and the other
 * K(K-1)/2 - 1 are held as free rho ratio parameters. The composition is a probability vector of length K.
 * <br>The instantaneous rate of change from state i to state j is x<sub>j</sub>&rho;<sub>T(i,j)</sub> where
 * x<sub>j</sub> is the stationary probability of j, and the rates are labelled in the order of the pairs (i,j), i &lt; j.
 * For a nucleotide alphabet ordered A, C, G, T this gives the labelling
 * <table border="2" cellpadding="2" cellspacing="2" style="text-align: center">
 * <tr><th>k</th><th>T(k)</th></tr>
 * <tr><td>1</td><td>AC</td></tr>
 * <tr><td>2</td><td>AG</td></tr>
 * <tr><td>3</td><td>AT</td></tr>
 * <tr><td>4</td><td>CG</td></tr>
 * <tr><td>5</td><td>CT</td></tr>
 * <tr><td>6</td><td>GT</td></tr>
 * </table>
 * <br>The rho ratios are updated with LogNormal proposals (RhoRatioLogNormalProposal) and the composition
 * with a Dirichlet proposal (CompositionDirichletProposal).
 */
public class GTRParameters extends SubstitutionModelParameters {

    private static final long serialVersionUID = 1L;

    private final int alphabetSize;
    private final int numRhoRatios;

    private final String compositionName;
    private final ArrayList<String> rhoRatioNames;
    private double[] rhoValues;
    /**
     * These are filled by computeDiagForm, and every change to composition or rho ratios refreshes
     * them.
     */
    protected double[][]	U, Uinv;
    protected double[]		evals;

    /**
     * Default constructor taking the provided argument values as starting values.
     */
    public GTRParameters(double[] composition, double[] rhoRatios, Alphabet alphabet, String name) throws AlgorithmException {
        super(name, alphabet);
        alphabetSize = alphabet.size();
        // K(K-1)/2 pairs less the one fixed at 1. For K=4 that is 6-1=5 free ratios, and for K=20
        // it is 190-1=189.
        numRhoRatios = (alphabetSize * (alphabetSize - 1) / 2) - 1;
        // AlgorithmError is thrown for a wrong length, not AlgorithmException.
        if(composition.length != alphabetSize) {
                throw new AlgorithmError("GTR model requires composition vector of length K.");
        }
        if(rhoRatios.length != numRhoRatios) {
                throw new AlgorithmError("GTR model requires rho vector of length K(K-1)/2 - 1.");
        }

        compositionName = name + "Composition";
        rhoRatioNames = new ArrayList<String>();
        for (int i=0; i<numRhoRatios; ++i) {
            // Names are 1-based and must match the names GTRParametersKernelWrapper builds, or the
            // kernels will not find their substates.
            rhoRatioNames.add(name + "RhoRatio[" + (i+1) + "]");
        }

        subStates.put(compositionName, new ProbabilityVector(composition, compositionName));
        for (int i=0; i < numRhoRatios; ++i) {
            subStates.put(rhoRatioNames.get(i), new PositiveParameter(rhoRatios[i], rhoRatioNames.get(i)));
        }

        // There is one extra slot, at index numRhoRatios, for the rate fixed at 1.0.
        rhoValues = new double[numRhoRatios+1];
        setParameters();
    }

    protected void setParameters() {
        for(int i=0; i< numRhoRatios; i++)  rhoValues[i] = getRhoRatioValue(i);
        rhoValues[numRhoRatios] = 1.0;

        double[] pi = getCompositionValue();

        int cnt = 0;
        // Q is reused across calls and the diagonal is built up with -=, so it must be zeroed
        // first or the old rates would pile up.
        for(int i=0; i< alphabetSize; i++) Q[i][i] = 0.0;
        for(int i=0; i< alphabetSize-1; i++) {
                for(int j=i+1; j< alphabetSize; j++) {
                        // Rate i->j is rho times pi[j] and j->i is the same rho times pi[i]. So
                        // pi[i]Q[i][j] equals pi[j]Q[j][i], which is the reversibility the model
                        // rests on. cnt follows the (i,j), i<j order of the class table, so for
                        // K=4 cnt=5 is the pair GT with rho fixed at 1.
                        Q[i][j] = rhoValues[cnt] * pi[j];
                        Q[j][i] = rhoValues[cnt] * pi[i];

                        // Each diagonal entry collects minus the off-diagonal rates of its row, so
                        // every row of Q sums to zero. This is why one eigenvalue is 0 and
                        // exp(0)=1 in the transition matrix keeps the stationary part.
                        Q[i][i] -= Q[i][j];
                        Q[j][j] -= Q[j][i];
                        cnt++;
                }
        }

        if( getNormQ() ) {
            double fac = StaticLikelihoodCalculator.normalizeQ(Q,pi);
            // rebuild rhoValues
            for(int i = 0; i < rhoValues.length; ++i) {
                // Only the rhoValues working copy is divided by the factor normalizeQ returns. The
                // stored rho ratio substates keep their unscaled values, so getRhoRatioValue still
                // reports the sampled ratios.
                rhoValues[i] /= fac;
            }
        }

        // This must run after Q is complete, because both getTransitionMatrix methods read U, Uinv
        // and evals and not Q.
        computeDiagForm();
    }

    /**
     * Method to get the value of rhoRatio (as a <code>double</code>) with the given name.
     */
    public double getRhoRatioValue(String name) throws AlgorithmException {
        if (!rhoRatioNames.contains(name)) {
            // An unchecked exception is thrown here even though the method declares
            // AlgorithmException.
            throw new ArrayIndexOutOfBoundsException("Named rho ratio does not exist.");
        }
        return ((PositiveParameter)this.subStates.get(name)).getValue();
    }

    /**
     * Method to get the rho ratio with the given index (as a <code>PositiveParameter</code>).
     */
    private PositiveParameter getRhoRatio(int i) {
        // Valid indices run from 0 to numRhoRatios-1. The fixed last rate has no parameter and
        // cannot be fetched here.
        if(i >= 0 && i <= (numRhoRatios-1) ){
            return (PositiveParameter)this.subStates.get(rhoRatioNames.get(i));
        }else {
            throw new ArrayIndexOutOfBoundsException("Index for rho ratio of GTR model must lie between 0 and (K(K-1)/2 - 2).");
        }	
    }
	
    /**
     * Method to get the value of the rho ratio with the given index (as a <code>double</code>).
     */
    public double getRhoRatioValue(int i){
        return this.getRhoRatio(i).getValue();
    }

    /**
     * Method to set the value of the rhoRatio with the given name.
     */
    private void setRhoRatio(String name, double value) throws AlgorithmException {
        if (!rhoRatioNames.contains(name)) {
                throw new ArrayIndexOutOfBoundsException("Named rho ratio does not exist.");
        }
        ((PositiveParameter)this.subStates.get(name)).setValue(value);
        // Every set rebuilds Q and redoes the eigendecomposition.
        setParameters();
    }
    
    /**
     * Method to get the nucleotide stationary parameters (as a <code>ProbabilityVector</code>).
     */
    private ProbabilityVector getComposition(){
        return (ProbabilityVector)this.subStates.get(compositionName);
    }
	
    /**
     * Method to get the nucleotide stationary parameters (as an array of <code>double</code>).
     */
    public double[] getCompositionValue(){
        return this.getComposition().getValue();
    }

    /**
     * Method to get one of the nucleotide stationary parameters (as a <code>double</code>).
     */
    public double getCompositionValue(int i){
        if(i >= 0 && i <= alphabetSize-1) {
            return this.getComposition().getValue(i);
        }else {
            throw new ArrayIndexOutOfBoundsException("Index for stationary prob of GTR model must lie between 0 and (alphabetSize-1).");
        }
    }

    /**
     * Method to set  the nucleotide stationary parameters.
     */
    private void setComposition(double[] value){
        this.getComposition().setValue(value);
        // As with rho ratios, a new composition at once rebuilds Q and its diagonal form.
        setParameters();
     }

    /**
     * Computes the diagonal form of the substitution matrix, used in computing transitional probabilites (used by the getTransitionMatrix(double t)
     * to get transitional probabilites with different branch lengths easily). These form is:
     * Q = U * D * Uinv, where U contains the eigen vectors, and D contains the eigen values (diagonal matrix)
     * The diagonal form is used to get transitional probabilities in getTransitionMatrix(double branch length).
     * The inverse matrix Uinv is also computed.
     * Called in setParameters.
     */
    protected void computeDiagForm() {
            // use colt library to diagonalize
            DoubleMatrix2D Qmtx = DoubleFactory2D.dense.make(Q);
            // Q is not symmetric unless pi is uniform, so a general eigendecomposition is used.
            // Reversibility makes Q similar to a symmetric matrix, so its eigenvalues are real and
            // only the real parts are kept.
            DenseDoubleEigenvalueDecomposition theDiagForm = new DenseDoubleEigenvalueDecomposition(Qmtx);

            DoubleMatrix2D Umtx = theDiagForm.getV();
            U = Umtx.toArray();

            // general inverse; does not assume U is orthogonal
            Uinv = DenseDoubleAlgebra.DEFAULT.inverse(Umtx).toArray();

            evals = theDiagForm.getRealEigenvalues().toArray();
    }

    /**
     * Returns a transition matrix P:
     * P = U * D2 * Uinv (ie diagonal form)
     * where D2 = diag(exp(t * eigenvalue)), with each entry clamped to [0, 1].
     * Easy random access.
     */
    public double[][] getTransitionMatrix(double t) {
            int n = theAlphabet.size();
            double[][] res = new double[n][n];
            double[] diag = new double[n];

            for(int k=0; k<n; k++) {
                // Eigenvalues are 0 or negative for a rate matrix, so each factor lies in (0,1]
                // for t >= 0.
                diag[k] = Math.exp(t * evals[k]);
            }
            for(int i=0; i<n; i++) {
                for(int j=0; j<n; j++) {
                    double x = 0;
                    for(int k=0; k<n; k++) {
                        // P[i][j] is the sum over k of U[i][k] * exp(t*eval[k]) * Uinv[k][j],
                        // which is O(K^3) per call.
                        x += U[i][k] * Uinv[k][j] * diag[k];
                    }
                    // Clamping removes round-off such as -1e-17 or 1.0000000001. After clamping a
                    // row may not sum to exactly 1.
                    res[i][j] = Math.min(1, Math.max(0, x));
                }
            }
            return res;
    }
	
	
    /**
     * Fills the given matrix with the transition matrix for branch length t.
     */
    public void getTransitionMatrix(double t, double[][] theMtx) {
            // theMtx belongs to the caller, must be at least K by K, and is overwritten. This
            // avoids allocating a new matrix for each branch.
            int n = theAlphabet.size();
            double[] diag = new double[n];

            for(int k=0; k<n; k++) {
                diag[k] = Math.exp(t * evals[k]);
            }
            for(int i=0; i<n; i++) {
                    for(int j=0; j<n; j++) {
                            double x = 0.0;
                            for(int k=0; k<n; k++) {
                                    x += U[i][k] * Uinv[k][j] * diag[k];
                            }
                            theMtx[i][j] = Math.min(1, Math.max(0, x));
                    }
            }
    }
	
    /**
     * These returns values use the composition of the parameters.
     */
    public double[] getStationaryDistrib() {
            return this.getCompositionValue();
    }
	
    /**
     * These returns values use the composition of the parameters.
     */
    public double stationaryProb(int i) {
        return this.getCompositionValue(i);
    }

    /**
     * Returns a long string with headers for the states used in the logfile.
     */
    @Override
    public String getHeader() {
            // horrible String handling follows; could be folded into other classes to move responsibility
            String str = new String();
            for(int i=0; i<alphabetSize; ++i) {
                    str = str + "pi[" + (i+1) + "] ";
            }
            // The outer loop stops at K-2 to leave out the last pair, whose rho is fixed at 1. For
            // K=4 this gives pairs (1,2),(1,3),(1,4),(2,3),(2,4) and skips (3,4), so there are
            // five labels, one per rho ratio column written by getValueString.
            for(int i=0; i<alphabetSize-2; ++i) {
                    for(int j=i+1; j<alphabetSize; ++j) {
                            str = str + "rhoRatio[" + (i+1) + "," + (j+1) + "] ";
                    }
            }
            return str.trim();
    }
	
    /**
     * Method to return the string representation of the current rate parameter values.
     */
    @Override
    public String getValueString() {
        // The order must match getHeader: the K composition values first, then the rho ratios in
        // index order.
        String str = getComposition().getValueString() + " ";
        for (int i=0; i < numRhoRatios; ++i) {
            str += getRhoRatio(i).getValueString() + " ";
        }
        return str.trim();
    }

    /**
     * Implementation of a LogNormal proposal for updating a rhoRatio parameter when specifying a GTR model.
     * <p>Instances of this class hold the instance variable <code>nameEnclosingState</code>
     * (giving the name of the GTRParameters object in which the appropriate rhoRatio parameter is held)
     * and <code>nameTreeState</code> (giving the name of the HomoTreeState object of which is is a part,
     * which needs to be used for calculating the relevant likelihood).
     */
    protected static class RhoRatioLogNormalProposal extends PositiveParameter.LogNormalProposal {
        private static final long serialVersionUID = 1L;
        protected String nameEnclosingState;
        protected String nameRateParams;
        protected String nameTreeState;
	
        protected RhoRatioLogNormalProposal(double sd, String nameEnclosingState, String nameTreeState, String nameRateParams) {
                super(sd);
                this.nameEnclosingState = nameEnclosingState;
                this.nameTreeState = nameTreeState;
                this.nameRateParams = nameRateParams;
        }

        /**
         * Implementation of checkCompatibility for this class, over-ridden from
         * superclass. Checks that the enclosing state is a GTRParameters object holding the
         * named rho ratio, that the tree state is a HomoTreeState with stored likelihood
         * information, and that the rate parameters, if named, are discrete gamma rate parameters.
         */
        @Override
        public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
                // The type is checked before the cast on the next check, so a wrong substate gives
                // an AlgorithmException and not a ClassCastException.
                if( ! (x.getSubState(nameEnclosingState) instanceof GTRParameters) ){
                        throw new AlgorithmException("Proposal for rho-ratio not compatible with given state.");
                }

                if ( !(( (GTRParameters) x.getSubState(nameEnclosingState)).rhoRatioNames.contains(subStateName)) ) {
                        throw new AlgorithmException("Incorrect name provided for enclosing state in GTRParameters.RhoRatioLogNormalProposal.");
                }
                
                State treeState = x.getSubState(nameTreeState);
                if ( !(treeState instanceof HomoTreeState) ) {
                        throw new AlgorithmException("The global state must contain a HomoTreeState.");
                }

                if( ((HomoTreeState)treeState).getStoredLikelihoodInformation() == null ) {
                        throw new AlgorithmException("Stored likelihood information cannot be null.");
                }

                if( nameRateParams != null ) {
                        State rateParams = x.getSubState(nameRateParams);
                        if ( !(rateParams instanceof DiscreteGammaRateParameters) ) {
                                throw new AlgorithmException("The global state must contain discrete gamma rate parameters.");
                        }
                } else {								        
                        // With no rate parameters named, a discrete gamma substate that is present
                        // is only warned about and not used.
                        State rateParams = x.getSubState(DiscreteGammaRateParameters.class );
                        if( rateParams != null) {
                                System.out.println("Potential problem: GTRParameters.RhoRatioLogNormalProposal is using across-site rate homogeneous model.");
                        }
                }								
        }
        
      /**
        * Implementation of copyToOrFromBackup for this subclass.
        */
        @Override
        public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay) {
                GTRParameters xh = (GTRParameters)theState.getSubState(nameEnclosingState);
                GTRParameters bh = (GTRParameters)theBackup.getSubState(nameEnclosingState);
                HomoTreeState xt = (HomoTreeState)theState.getSubState(nameTreeState);
                HomoTreeState bt = (HomoTreeState)theBackup.getSubState(nameTreeState);
                // The stored likelihood information is swapped between the state and the backup
                // whatever the direction. Only the rho ratio value is copied one way.
                StoredLikelihoodInformation intert = bt.getStoredLikelihoodInformation();
                bt.setStoredLikelihoodInformation(xt.getStoredLikelihoodInformation());
                xt.setStoredLikelihoodInformation(intert);
                try {
                        // true copies the current value into the backup and false restores the
                        // current state from the backup. setRhoRatio also rebuilds Q and the
                        // diagonal form of the target object.
                        if (whichWay) {
                                bh.setRhoRatio(subStateName, xh.getRhoRatioValue(subStateName));
                        } else {
                                xh.setRhoRatio(subStateName, bh.getRhoRatioValue(subStateName));
                        }
                } catch(AlgorithmException anEx) {
                        System.out.println("AlgorithmException: " + anEx.getMessage() + " This should not be possible.");
                }
        }

       /**
         * Implementation of makeCopy from superclass.
         */
        @Override
        public Kernel makeCopy() {
                return new RhoRatioLogNormalProposal(sigma, nameEnclosingState, nameTreeState, nameRateParams);
        }
         /**
         * A specialized sample method that samples from the specified
         * substate, which is a rhoRatio parameter, held in
         * a GTRParameter object with the given name <code>nameEnclosingState</code>.
         * <br>The state is updated to a new state with a proposed value for
         * the specified rate parameter.
         * <br>Returns the proposal ratio for the sampled perturbation.
         * @param theState <code>GlobalState</code> where the given parameter
         * value is to be sampled.
         * @param subStateName <code>String</code> name of the substate in <code>theState</code>
         * which is the rhoRatio parameter to be sampled.
         * @return A value for the proposal ratio.
         */
        @Override
        public double sample(GlobalState theState, String subStateName) throws AlgorithmException {
                GTRParameters substParams = (GTRParameters)theState.getSubState(this.nameEnclosingState);
                double currv = substParams.getRhoRatioValue(subStateName);
                // The draw is centred on the log of the current value with spread sigma, so the
                // proposal stays positive.
                double propv = sampler.sample(Math.log(currv), sigma);
                // The new value must be set first, because the stored likelihood update below
                // depends on the rebuilt Q.
                substParams.setRhoRatio(subStateName, propv);

                HomoTreeState treeState = (HomoTreeState)theState.getSubState(nameTreeState);
                // The stored likelihoods are recomputed from the root after every proposal, since
                // they depend on the transition matrices of the new rates.
                treeState.getStoredLikelihoodInformation().updateAllStoredInformation(treeState.getTree().getRoot(), theState, nameEnclosingState, nameRateParams);

                // This is the Hastings term for the LogNormal step, taken from the old and new
                // values.
                return logDensityRatio(currv, propv);
        }
        
   }

    /**
     * Protected sub-class for Dirichlet proposal for the single composition parameter.
     */
    protected static class CompositionDirichletProposal extends ProbabilityVector.DirichletProposal {
        
        private static final long serialVersionUID = 1L;
        protected String nameEnclosingState;
        protected String nameTreeState;
        protected String nameRateParams;

        /**
         * Makes a DirichletProposal with the given alphabet size, named GTRParameter substate,
         * corresponding HomoTreeState substate, and concentration parameter.
         */
        protected CompositionDirichletProposal(int alphabetSize, double conc, String nameEnclosingState, String nameTreeState, String nameRateParams) throws AlgorithmException {
                super(alphabetSize, conc);
                this.nameEnclosingState = nameEnclosingState;
                this.nameTreeState = nameTreeState;
                this.nameRateParams = nameRateParams;
        }

        /**
         * Checks that the enclosing state is a GTRParameters object whose composition has the
         * given name, that the tree state is a HomoTreeState with stored likelihood information,
         * and that the rate parameters, if named, are discrete gamma rate parameters.
         *
         * @param x The <code>GlobalState</code> for which the proposal is to be
         * applied.
         */
        @Override
        public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException {
                // The superclass checks run before the GTR-specific ones.
                super.checkCompatibility(x, subStateName);
                if( ! (x.getSubState(nameEnclosingState) instanceof GTRParameters) ) {
                        throw new AlgorithmException("Proposal for composition not compatible with given state.");
                }

                if ( !(((GTRParameters)x.getSubState(nameEnclosingState)).getComposition().getName().equals(subStateName)) ) {
                        throw new AlgorithmException("Incorrect name provided for enclosing state in GTRParameters.CompositionDirichletProposal.");
                }
                
                State treeState = x.getSubState(nameTreeState);
                if ( !(treeState instanceof HomoTreeState) ) {
                        throw new AlgorithmException("The global state must contain a HomoTreeState.");
                }

                if( ((HomoTreeState)treeState).getStoredLikelihoodInformation() == null ) {
                        throw new AlgorithmException("Stored likelihood information cannot be null.");
                }

                if( nameRateParams != null ) {
                        State rateParams = x.getSubState(nameRateParams);
                        if ( !(rateParams instanceof DiscreteGammaRateParameters) ) {
                                throw new AlgorithmException("The global state must contain discrete gamma rate parameters.");
                        }
                } else {								        
                        State rateParams = x.getSubState(DiscreteGammaRateParameters.class );
                        if( rateParams != null) {
                                System.out.println("Potential problem: GTRParameters.CompositionDirichletProposal is using across-site rate homogeneous model.");
                        }
                }								
        }
        
        /**
        * Implementation of copyToOrFromBackup for this subclass.
        */
        @Override
        public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay) {
                GTRParameters xh = (GTRParameters)theState.getSubState(nameEnclosingState);
                GTRParameters bh = (GTRParameters)theBackup.getSubState(nameEnclosingState);
                HomoTreeState xt = (HomoTreeState)theState.getSubState(nameTreeState);
                HomoTreeState bt = (HomoTreeState)theBackup.getSubState(nameTreeState);
                // As with the rho ratio proposal, stored likelihoods are swapped both ways. Only
                // the composition is copied in the direction whichWay selects.
                StoredLikelihoodInformation intert = bt.getStoredLikelihoodInformation();
                bt.setStoredLikelihoodInformation(xt.getStoredLikelihoodInformation());
                xt.setStoredLikelihoodInformation(intert);

                if (whichWay) {
                        bh.setComposition(xh.getCompositionValue());
                } else {
                        xh.setComposition(bh.getCompositionValue());
                }
        }

       /**
         * Implementation of makeCopy from superclass.
         */
        @Override
        public Kernel makeCopy() {
                Kernel p;
                try {
                        // The alphabet size is taken from the length of the sampler's mean, since
                        // the proposal does not store it.
                        p = new CompositionDirichletProposal(sampler.getMean().length, concParam, nameEnclosingState, nameTreeState, nameRateParams);
                } catch(AlgorithmException anEx){
                        System.out.println("Problem making copy of CompositionDirichletProposal. This should not be possible.");
                        // On failure null is returned, so the caller gets no kernel.
                        p = null;
                }
                return p;
        }
         /**
         * A specialized sample method that samples from the specified
         * substate, which is the composition substate of
         * a GTRParameter object with the given name <code>nameEnclosingState</code>.
         * <br>The state is updated to a new state with a proposed composition.
         * <br>Returns the proposal ratio for the sampled perturbation.
         * @param theState <code>GlobalState</code> containing the containing
         * GTRParameters object  where the given composition parameter to be updated.
         * @param subStateName <code>String</code> name of the substate in <code>theState</code>
         * which is the composition substate to be sampled.
         * @return A value for the proposal ratio.
         */
        @Override
        public double sample(GlobalState theState, String subStateName) throws AlgorithmException{
                GTRParameters substParams = (GTRParameters)theState.getSubState(this.nameEnclosingState);
                double[] currv = substParams.getCompositionValue();
                // The Dirichlet draw is based on the current composition and concParam, and
                // logDensityRatio below corrects for the asymmetric proposal.
                double[] propv = sampler.sample(currv, concParam);
                // setComposition rebuilds Q and its diagonal form before the stored likelihoods
                // are refreshed on the next line.
                substParams.setComposition(propv);
                HomoTreeState treeState = (HomoTreeState)theState.getSubState(nameTreeState);
                treeState.getStoredLikelihoodInformation().updateAllStoredInformation(treeState.getTree().getRoot(), theState, nameEnclosingState, nameRateParams);
                return logDensityRatio(currv, propv);
        }
    }
	
   /**
    * Sweep kernel wrapper combining a Dirichlet proposal for the composition with a LogNormal proposal
    * for each rho ratio of a GTR model.
    */
   public static class GTRParametersKernelWrapper extends SweepKernelWrapper {
   
        /**
         * Constructor using one rho ratio prior (copied for each rho ratio) and one proposal sd for all rho ratios.
         */
        public GTRParametersKernelWrapper(DensityCalculator compositionPrior, DensityCalculator rhoRatioPrior, DensityCalculator likelihoodDC, Alphabet alphabet, double cp, double sd, String name, String treeStateName, String nameRateParams) throws AlgorithmException{
                super("Overall proposal for GTR parameters");
                Kernel compositionKernel = new GTRParameters.CompositionDirichletProposal(alphabet.size(), cp, name, treeStateName, nameRateParams);
                addKernelWrapper(new MetropolisHastingsKernelWrapper(compositionKernel, compositionPrior, likelihoodDC, name + "Composition"));
                // This must use the same count formula as the GTRParameters constructor, so one
                // kernel is made per rho ratio substate.
                int numRhoRatios = alphabet.size() * (alphabet.size() - 1) / 2 - 1;
                for (int i = 0; i < numRhoRatios; ++i)
                {
                        Kernel rhoRatioKernel = new GTRParameters.RhoRatioLogNormalProposal(sd, name, treeStateName, nameRateParams);
                        // Each kernel gets its own copy of the shared prior. The proposal sd is
                        // the same for all ratios.
                        addKernelWrapper(new MetropolisHastingsKernelWrapper(rhoRatioKernel, rhoRatioPrior.makeCopy(), likelihoodDC, name + "RhoRatio[" + (i+1) + "]"));
                }
        }

        /**
         * Constructor using a separate prior and proposal sd for each rho ratio; throws if their numbers
         * do not match the number of rho ratios.
         */
        public GTRParametersKernelWrapper(DensityCalculator compositionPrior, DensityCalculator[] rhoRatioPrior, DensityCalculator likelihoodDC, Alphabet alphabet, double cp, double[] sd, String name, String treeStateName, String nameRateParams) throws AlgorithmException{
                super("Overall proposal for GTR parameters");
                Kernel compositionKernel = new GTRParameters.CompositionDirichletProposal(alphabet.size(), cp, name, treeStateName, nameRateParams);
                addKernelWrapper(new MetropolisHastingsKernelWrapper(compositionKernel, compositionPrior, likelihoodDC, name + "Composition"));
                int numRhoRatios = alphabet.size() * (alphabet.size() - 1) / 2 - 1;
                // Both arrays must have exactly numRhoRatios entries. If they do not, the
                // exception comes after the composition kernel has already been added.
                if(numRhoRatios == sd.length && numRhoRatios == rhoRatioPrior.length){
                        for (int i = 0; i < numRhoRatios; ++i)
                        {
                                Kernel rhoRatioKernel = new GTRParameters.RhoRatioLogNormalProposal(sd[i], name, treeStateName, nameRateParams);
                                addKernelWrapper(new MetropolisHastingsKernelWrapper(rhoRatioKernel, rhoRatioPrior[i], likelihoodDC, name + "RhoRatio[" + (i+1) + "]"));
                        }
                }else{
                        throw new AlgorithmException("Incorrect number of rho ratio priors or kernels specified.");
                }
        }
    }

}
