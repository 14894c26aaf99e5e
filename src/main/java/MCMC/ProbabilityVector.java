package MCMC;

import java.util.Locale;

import simulation.DirichletDistribution;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

/**
 * Represents a vector of probabilities (x_1, ..., x_n) with x_i >= 0 summing to 1, such as the
 * composition of a substitution model.
 */
public class ProbabilityVector extends State
{
    private static final long serialVersionUID = 1;

    /**
     * How far the sum may be from 1. Written values have 7 decimals, so 20 of them can be off by
     * 1e-6 in total, and the LG frequency table itself sums to 1.000001.
     */
    private static final double SUM_TOLERANCE = 1e-5;

    protected double[] value;

    /**
     * Construct with the given initial value, which is copied, and parameter name.
     *
     * @throws AlgorithmException if the entries are not probabilities summing to 1
     */
    public ProbabilityVector(double[] value, String name) throws AlgorithmException
    {
        super(name);
        if (!isProbabilityVector(value))
            throw new AlgorithmException("Vector sent to constructor for a ProbabilityVector does not hold probabilities summing to 1.");
        // Copied, because callers pass shared arrays such as the LG frequency table.
        this.value = value.clone();
    }

    /**
     * Returns a copy of the vector. The proposals keep it as the old value while they set a new
     * one, so it must not be the stored array.
     */
    public double[] getValue()
    {
        return value.clone();
    }

    /**
     * Returns the i'th entry.
     */
    public double getValue(int i)
    {
        return value[i];
    }

    /**
     * Copies the given vector in; there is no check that it sums to 1.
     *
     * @throws AlgorithmError if the length differs from that of the stored vector
     */
    public void setValue(double[] x)
    {
        if (x.length != value.length)
            throw new AlgorithmError("Vector of length " + x.length + " sent to a ProbabilityVector of length " + value.length + ".");
        System.arraycopy(x, 0, value, 0, value.length);
    }

    /**
     * Returns the column names name[1] ... name[n], separated by single spaces.
     */
    public String getHeader()
    {
        String str = new String();
        for (int i = 0; i < value.length; i++)
            str = str + name + "[" + (i + 1) + "] ";
        return str.trim();
    }

    /**
     * Returns the entries in the format %7.7f, separated by single spaces.
     */
    public String getValueString()
    {
        String str = new String();
        for (int i = 0; i < value.length; i++)
            str = str + String.format(Locale.ROOT, "%7.7f", value[i]).trim() + " ";
        return str.trim();
    }

    /**
     * Takes a string of n doubles separated by spaces, which must be probabilities summing to 1.
     */
    public void setValueFromString(String str) throws AlgorithmException
    {
        String[] strArr = str.trim().split("\\s+");
        if (strArr.length != getLengthStringRepr())
            throw new AlgorithmException("String does not represent a vector of the correct length.");
        // Values are parsed into a scratch array first, so that on any failure value keeps its
        // previous contents.
        double[] val = new double[strArr.length];
        try
        {
            for (int i = 0; i < strArr.length; i++)
                val[i] = Double.parseDouble(strArr[i]);
        }
        catch (NumberFormatException anEx)
        {
            throw new AlgorithmException("Warning: string does not contain parsable double.");
        }
        if (!isProbabilityVector(val))
            throw new AlgorithmException("String does not represent a vector of probabilities.");
        System.arraycopy(val, 0, value, 0, value.length);
    }

    /**
     * Returns n, the number of entries.
     */
    public int getLengthStringRepr()
    {
        return value.length;
    }

    /**
     * Folds this vector into the running mean held by the argument, entry by entry.
     */
    public void updateRunningMean(State runningMean, int runningCount) throws AlgorithmException
    {
        if (!(runningMean instanceof ProbabilityVector) || ((ProbabilityVector)runningMean).value.length != value.length)
            throw new AlgorithmException("Running mean not compatible with current vector of probabilities.");
        ProbabilityVector x = (ProbabilityVector)runningMean;
        for (int i = 0; i < value.length; i++)
            x.value[i] = (x.value[i]*runningCount + value[i])/(runningCount + 1);
    }

    /**
     * True if every entry lies in [0,1] and the sum is within SUM_TOLERANCE of 1.
     */
    private static boolean isProbabilityVector(double[] x)
    {
        double sum = 0.0;
        for (int i = 0; i < x.length; i++)
        {
            // Written so that NaN fails.
            if (!(x[i] >= 0.0 && x[i] <= 1.0))
                return false;
            sum += x[i];
        }
        return Math.abs(sum - 1.0) <= SUM_TOLERANCE;
    }

    /**
     * Returns the array (c*m_1 + d, ..., c*m_n + d).
     */
    private static double[] parameters(double[] m, double c, double d)
    {
        double[] alpha = new double[m.length];
        for (int i = 0; i < m.length; i++)
            alpha[i] = c*m[i] + d;
        return alpha;
    }

    /**
     * Log of q(current | proposed) minus log q(proposed | current), where q(y | x) is the
     * Dirichlet density with parameters c*x_i + d.
     */
    private static double randomWalkLogRatio(double[] current, double[] proposed, double c, double d)
    {
        double[] reverse = parameters(proposed, c, d);
        // A draw can underflow to an entry of exactly 0; without a nudge the move back then has a
        // zero parameter and no density, so the proposal is refused rather than scored.
        for (int i = 0; i < reverse.length; i++)
            if (!(reverse[i] > 0.0))
                return Double.NEGATIVE_INFINITY;
        // The full densities, so that the normalising terms are right even when a vector sums to
        // 1 only within rounding.
        return DirichletDistribution.logpdf(current, reverse) - DirichletDistribution.logpdf(proposed, parameters(current, c, d));
    }

    /**
     * The copyToOrFromBackup of the proposals: if whichWay is true the backup is set from the
     * state, otherwise the state from the backup.
     */
    private static void copyValue(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay)
    {
        ProbabilityVector x = (ProbabilityVector)theState.getSubState(subStateName);
        ProbabilityVector b = (ProbabilityVector)theBackup.getSubState(subStateName);
        if (whichWay)
            b.setValue(x.getValue());
        else
            x.setValue(b.getValue());
    }

    /**
     * The checkCompatibility of the proposals: the named sub-state must be a ProbabilityVector
     * of the given length.
     */
    private static void checkProposalTarget(GlobalState x, String subStateName, int length) throws AlgorithmException
    {
        if (!(x.getSubState(subStateName) instanceof ProbabilityVector))
            throw new AlgorithmException("Probability vector proposal not compatible with given state.");
        if (((ProbabilityVector)x.getSubState(subStateName)).value.length != length)
            throw new AlgorithmException("Dirichlet proposal has a different length from the given state.");
    }

    /**
     * Dirichlet prior on x, where x ~ Dirichlet(conc*mean_1, ..., conc*mean_n).
     */
    public static class DirichletPrior implements DensityCalculatorAndSampler
    {
        private static final long serialVersionUID = 1;

        protected double[] mean;

        protected double conc;

        protected DirichletDistribution sampler;

        /**
         * @param mean mean of the Dirichlet density, which is copied
         * @param conc concentration: the Dirichlet parameters are conc*mean
         */
        public DirichletPrior(double[] mean, double conc)
        {
            this.mean = mean.clone();
            this.conc = conc;
            sampler = new DirichletDistribution(mean, conc);
        }

        /**
         * Rebuilds the sampler on the calling thread's engine.
         */
        public void resetRandomEngineSeed()
        {
            sampler.resetRandomEngineSeed();
        }

        /**
         * Returns a new prior with the same mean and concentration and its own sampler.
         */
        public DensityCalculator makeCopy()
        {
            return new DirichletPrior(mean, conc);
        }

        /**
         * Returns the log Dirichlet density of the vector, times priorTemperature.
         */
        @Override
        public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException
        {
            ProbabilityVector xx = (ProbabilityVector)x.getSubState(subStateName);
            // Only the prior temperature scales the result; likelihoodTemperature has no effect
            // here. With mean (1/4,...,1/4) and conc 4 the density is the constant 3! = 6.
            return DirichletDistribution.logpdf(xx.value, parameters(mean, conc, 0.0)) * priorTemperature;
        }

        /**
         * Returns the untempered log Dirichlet density of the vector.
         */
        @Override
        public double logDensity(GlobalState x, String subStateName) throws AlgorithmException
        {
            return logDensity(x, subStateName, 1.0, 1.0);
        }

        /**
         * @see MCMC.DensityCalculator#checkCompatibility(GlobalState, String)
         */
        @Override
        public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException
        {
            if (!(x.getSubState(subStateName) instanceof ProbabilityVector))
                throw new AlgorithmException("Dirichlet prior not compatible with given state.");
            if (((ProbabilityVector)x.getSubState(subStateName)).value.length != mean.length)
                throw new AlgorithmException("Dirichlet prior has a different length from the given state.");
        }

        /**
         * Randomly sets the state of this object according to this prior.
         */
        public void sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            ((ProbabilityVector)theState.getSubState(subStateName)).setValue(sampler.sample());
        }
    }

    /**
     * This proposal is based on a Dirichlet density whose mean is the current value of x:
     * the new value is drawn from Dirichlet(conc*x_1, ..., conc*x_n).
     */
    public static class DirichletProposal extends Kernel
    {
        private static final long serialVersionUID = 1;

        protected double concParam;

        /** Its mean has length n, and only that length is read: sample passes its own mean. */
        protected DirichletDistribution sampler;

        /**
         * @param n length of the vector
         * @param conc "tuning parameter" (the bigger the value, the smaller the proposal steps are)
         * @throws AlgorithmException if n is below 1 or conc is not positive
         */
        public DirichletProposal(int n, double conc) throws AlgorithmException
        {
            super();
            if (n < 1 || !(conc > 0.0))
                throw new AlgorithmException("Dirichlet proposal needs a positive length and a positive concentration.");
            name = "Dirichlet random walk proposal";
            concParam = conc;
            sampler = new DirichletDistribution(uniform(n), conc);
        }

        /**
         * Rebuilds the sampler on the calling thread's engine.
         */
        public void resetRandomEngineSeed()
        {
            sampler.resetRandomEngineSeed();
        }

        /**
         * Returns a new proposal with the same length and concentration, or null if that cannot
         * be built.
         */
        public Kernel makeCopy()
        {
            Kernel p = null;
            try
            {
                p = new DirichletProposal(sampler.getMean().length, concParam);
            }
            catch (AlgorithmException anEx)
            {
                System.out.println("Problem making copy of DirichletProposal. This should not be possible.");
            }
            return p;
        }

        /**
         * If whichWay is true the backup is set from the state, otherwise the state from the
         * backup.
         */
        public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay)
        {
            copyValue(theState, theBackup, subStateName, whichWay);
        }

        /**
         * @see MCMC.Kernel#checkCompatibility(GlobalState, String)
         */
        @Override
        public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException
        {
            checkProposalTarget(x, subStateName, sampler.getMean().length);
        }

        /**
         * Moves x to a draw from the proposal centred at x and returns the log Hastings ratio.
         */
        public double sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            ProbabilityVector curr = (ProbabilityVector)theState.getSubState(subStateName);
            double[] currv = curr.getValue();
            double[] propv = sampler.sample(currv, concParam);
            curr.setValue(propv);
            // The state is already changed when the ratio is returned; this method never restores
            // it.
            return logDensityRatio(currv, propv);
        }

        /**
         * Log of q(current | proposed) minus log q(proposed | current) for this Dirichlet
         * proposal.
         */
        public double logDensityRatio(double[] current, double[] proposed) throws AlgorithmException
        {
            return randomWalkLogRatio(current, proposed, concParam, 0.0);
        }

        /**
         * Returns (1/n, ..., 1/n).
         */
        private static double[] uniform(int n)
        {
            double[] m = new double[n];
            for (int i = 0; i < n; i++)
                m[i] = 1.0/n;
            return m;
        }
    }

    /**
     * Dirichlet proposal centred at the current value of x, with a constant added to every
     * parameter: the new value is drawn from Dirichlet(conc*x_1 + nudge, ..., conc*x_n + nudge).
     */
    public static class DirichletProposalWithNudge extends DirichletProposal
    {
        private static final long serialVersionUID = 1;

        protected double nudge;

        /**
         * @param n length of the vector
         * @param conc "tuning parameter" (the bigger the value, the smaller the proposal steps are)
         * @param nudge amount added to every Dirichlet parameter
         * @throws AlgorithmException if n is below 1, conc is not positive or nudge is negative
         */
        public DirichletProposalWithNudge(int n, double conc, double nudge) throws AlgorithmException
        {
            super(n, conc);
            if (!(nudge >= 0.0))
                throw new AlgorithmException("Dirichlet proposal needs a non-negative nudge.");
            name = "Dirichlet random walk proposal with nudge";
            this.nudge = nudge;
            // This sampler adds the nudge itself, so a subclass calling sampler.sample(mean, conc)
            // draws from the density that logDensityRatio scores.
            sampler = new DirichletDistribution(sampler.getMean(), conc, nudge);
        }

        /**
         * Returns a new proposal with the same length, concentration and nudge, or null if that
         * cannot be built.
         */
        public Kernel makeCopy()
        {
            Kernel p = null;
            try
            {
                p = new DirichletProposalWithNudge(sampler.getMean().length, concParam, nudge);
            }
            catch (AlgorithmException anEx)
            {
                System.out.println("Problem making copy of DirichletProposalWithNudge. This should not be possible.");
            }
            return p;
        }

        /**
         * Log of q(current | proposed) minus log q(proposed | current) for this nudged proposal.
         */
        public double logDensityRatio(double[] current, double[] proposed) throws AlgorithmException
        {
            // With nudge > 0 every parameter stays positive even where an entry of x is 0.
            return randomWalkLogRatio(current, proposed, concParam, nudge);
        }
    }

    /**
     * Independence sampler proposal drawing x from a fixed Dirichlet density.
     */
    public static class DirichletIndependenceSamplerProposal extends Kernel
    {
        private static final long serialVersionUID = 1;

        /** The fixed density; its mean and concentration are kept here for the ratio and copies. */
        private final double[] mean;

        private final double conc;

        protected DirichletDistribution sampler;

        /**
         * @param mean mean of the Dirichlet density, which is copied
         * @param conc concentration: the Dirichlet parameters are conc*mean
         * @throws AlgorithmException if mean is empty or conc is not positive
         */
        public DirichletIndependenceSamplerProposal(double[] mean, double conc) throws AlgorithmException
        {
            super();
            if (mean.length < 1 || !(conc > 0.0))
                throw new AlgorithmException("Dirichlet proposal needs a positive length and a positive concentration.");
            name = "Dirichlet independence sampler proposal";
            this.mean = mean.clone();
            this.conc = conc;
            sampler = new DirichletDistribution(mean, conc);
        }

        /**
         * Rebuilds the sampler on the calling thread's engine.
         */
        public void resetRandomEngineSeed()
        {
            sampler.resetRandomEngineSeed();
        }

        /**
         * Returns a new proposal with the same mean and concentration, or null if that cannot be
         * built.
         */
        public Kernel makeCopy()
        {
            Kernel p = null;
            try
            {
                p = new DirichletIndependenceSamplerProposal(mean, conc);
            }
            catch (AlgorithmException anEx)
            {
                System.out.println("Problem making copy of DirichletIndependenceSamplerProposal. This should not be possible.");
            }
            return p;
        }

        /**
         * If whichWay is true the backup is set from the state, otherwise the state from the
         * backup.
         */
        public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay)
        {
            copyValue(theState, theBackup, subStateName, whichWay);
        }

        /**
         * @see MCMC.Kernel#checkCompatibility(GlobalState, String)
         */
        @Override
        public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException
        {
            checkProposalTarget(x, subStateName, mean.length);
        }

        /**
         * Moves x to a draw from the fixed density and returns the log Hastings ratio.
         */
        public double sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            ProbabilityVector curr = (ProbabilityVector)theState.getSubState(subStateName);
            double[] currv = curr.getValue();
            // The draw ignores the current value.
            double[] propv = sampler.sample();
            curr.setValue(propv);
            return logDensityRatio(currv, propv);
        }

        /**
         * Log of q(current) minus log q(proposed), since the proposal density does not depend on
         * the current value.
         */
        public double logDensityRatio(double[] current, double[] proposed) throws AlgorithmException
        {
            double[] alpha = parameters(mean, conc, 0.0);
            return DirichletDistribution.logpdf(current, alpha) - DirichletDistribution.logpdf(proposed, alpha);
        }
    }
}
