package MCMC;

import java.util.Locale;

import simulation.NormalDistribution;

import treebase.AlgorithmException;

/**
 * Represents a real parameter x, written to a trace as one token.
 */
public class RealParameter extends State
{
    private static final long serialVersionUID = 1;

    /** The current value; subclasses and the running mean write it directly. */
    protected double value;

    /**
     * Construct with the given initial value and parameter name.
     */
    public RealParameter(double x, String paramName)
    {
        super(paramName);
        // Assigned directly rather than through setValue: a subclass override of setValue (as in
        // DiscreteGammaRateParameters) would run before that subclass's own fields exist.
        value = x;
    }

    /**
     * Returns the current value.
     */
    public double getValue()
    {
        return value;
    }

    /**
     * Sets the value; there is no range check here or in the subclasses, so a proposal may
     * store any value it draws.
     */
    public void setValue(double x)
    {
        value = x;
    }

    /**
     * Returns the column name, which is the name of the parameter.
     */
    public String getHeader()
    {
        return name;
    }

    /**
     * Returns the value as one token in the format %7.7f.
     */
    public String getValueString()
    {
        // Trimmed because a non-finite value (NaN) is padded to the width 7, which would otherwise
        // add leading spaces and split the token. Locale.ROOT keeps the decimal point that
        // setValueFromString reads back.
        return String.format(Locale.ROOT, "%7.7f", value).trim();
    }

    /**
     * Takes a string that sets the value of the parameter.  The string must contain a double
     * value.
     */
    public void setValueFromString(String str) throws AlgorithmException
    {
        try
        {
            // On failure value keeps its previous contents.
            value = Double.parseDouble(str);
        }
        catch (NumberFormatException anEx)
        {
            throw new AlgorithmException("Warning: string does not contain parsable double.");
        }
    }

    /**
     * Returns 1: the value is written as one token.
     */
    public int getLengthStringRepr()
    {
        return 1;
    }

    /**
     * Folds this value into the running mean held by the argument, a RealParameter that has
     * averaged runningCount values.
     */
    public void updateRunningMean(State runningMean, int runningCount) throws AlgorithmException
    {
        if (!(runningMean instanceof RealParameter))
            throw new AlgorithmException("Running mean not compatible with current real parameter.");
        RealParameter x = (RealParameter)runningMean;
        // The field is written directly, not through setValue, so that a subclass such as
        // DiscreteGammaRateParameters can average its derived values itself afterwards.
        x.value = (x.value*runningCount + value)/(runningCount + 1);
    }

    /**
     * Normal prior on x, where x ~ N(mean, sd^2).
     */
    public static class NormalPrior implements DensityCalculatorAndSampler
    {
        private static final long serialVersionUID = 1;

        protected double mean;

        protected double sd;

        protected NormalDistribution sampler;

        /**
         * @param mean mean of the normal density
         * @param sd standard deviation (not variance) of the normal density
         */
        public NormalPrior(double mean, double sd)
        {
            this.mean = mean;
            this.sd = sd;
            sampler = new NormalDistribution(mean, sd);
        }

        /**
         * Rebuilds the sampler on the calling thread's engine.
         */
        public void resetRandomEngineSeed()
        {
            sampler.resetRandomEngineSeed();
        }

        /**
         * Returns a new prior with the same mean and sd and its own sampler.
         */
        public DensityCalculator makeCopy()
        {
            return new NormalPrior(mean, sd);
        }

        /**
         * Returns the log normal density of the value, times priorTemperature.
         */
        @Override
        public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException
        {
            RealParameter xx = (RealParameter)x.getSubState(subStateName);
            // Only the prior temperature scales the result; likelihoodTemperature has no effect
            // here.
            return NormalDistribution.logpdf(xx.getValue(), mean, sd) * priorTemperature;
        }

        /**
         * Returns the untempered log normal density of the value.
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
            if (!(x.getSubState(subStateName) instanceof RealParameter))
                throw new AlgorithmException("Normal prior not compatible with given state.");
        }

        /**
         * Randomly sets the state of this object according to this prior.
         */
        public void sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            ((RealParameter)theState.getSubState(subStateName)).setValue(sampler.sample());
        }
    }

    /**
     * Generic proposal for a RealParameter: it copies the value to and from the backup.
     */
    public static abstract class RealParameterProposal extends Kernel
    {
        private static final long serialVersionUID = 1;

        /**
         * If whichWay is true the backup is set from the state, otherwise the state from the
         * backup.
         */
        public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean whichWay)
        {
            RealParameter x = (RealParameter)theState.getSubState(subStateName);
            RealParameter b = (RealParameter)theBackup.getSubState(subStateName);
            // Through setValue, so that a subclass keeping derived values (the discrete gamma
            // rates) updates them on the receiving side.
            if (whichWay)
                b.setValue(x.getValue());
            else
                x.setValue(b.getValue());
        }

        /**
         * @see MCMC.Kernel#checkCompatibility(GlobalState, String)
         */
        @Override
        public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException
        {
            if (!(x.getSubState(subStateName) instanceof RealParameter))
                throw new AlgorithmException("Real parameter proposal not compatible with given state.");
        }
    }

    /**
     * Random walk proposal: a normal step centred at the current value of x.
     */
    public static class NormalProposal extends RealParameterProposal
    {
        private static final long serialVersionUID = 1;

        protected double sigma;

        protected NormalDistribution sampler;

        /**
         * @param sd standard deviation of the step
         */
        public NormalProposal(double sd)
        {
            super();
            name = "Normal random walk proposal";
            sigma = sd;
            // sample always passes its own mean and sd, so (0,1) only serves as the initial ones.
            sampler = new NormalDistribution(0.0, 1.0);
        }

        /**
         * Rebuilds the sampler on the calling thread's engine.
         */
        public void resetRandomEngineSeed()
        {
            sampler.resetRandomEngineSeed();
        }

        /**
         * Returns a new proposal with the same sd.
         */
        public Kernel makeCopy()
        {
            return new NormalProposal(sigma);
        }

        /**
         * Moves x to a draw from N(x, sigma^2) and returns the log Hastings ratio.
         */
        public double sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            RealParameter curr = (RealParameter)theState.getSubState(subStateName);
            double currv = curr.getValue();
            double propv = sampler.sample(currv, sigma);
            curr.setValue(propv);
            // The state is already changed when the ratio is returned; this method never restores
            // it.
            return logDensityRatio(currv, propv);
        }

        /**
         * Log of q(current | proposed) minus log q(proposed | current): 0, since the step is
         * symmetric.
         */
        public double logDensityRatio(double current, double proposed) throws AlgorithmException
        {
            return 0.0;
        }
    }
}
