package MCMC;

import simulation.GammaDistribution;
import simulation.InverseGammaDistribution;
import simulation.LogNormalDistribution;

import treebase.AlgorithmException;

/**
 * Represents a real parameter x such that x > 0.
 */
public class PositiveParameter extends RealParameter
{
    private static final long serialVersionUID = 1;

    /**
     * Construct with the given initial value and parameter name.
     */
    public PositiveParameter(double x, String paramName)
    {
        super(x, paramName);
        // As in UnitIntervalParameter, an out-of-range value is only reported on standard output;
        // it is still stored and nothing is thrown.
        if (!(x > 0.0))
            System.out.println("AlgorithmError: value not positive sent to constructor for a PositiveParameter");
    }

    /**
     * Takes a string that sets the value of the parameter.  The string must contain a double
     * value that is not negative.
     */
    public void setValueFromString(String str) throws AlgorithmException
    {
        try
        {
            double val = Double.parseDouble(str);
            // Zero is accepted because a positive value below 5e-8 is written as 0.0000000 and
            // must read back. NaN fails this test. On either failure value keeps its previous
            // contents.
            if (!(val >= 0.0))
                throw new AlgorithmException("Warning: string does not contain non-negative number.");
            value = val;
        }
        catch (NumberFormatException anEx)
        {
            throw new AlgorithmException("Warning: string does not contain parsable double.");
        }
    }

    /**
     * What the gamma and inverse gamma priors share: a density on x with a shape and a scale,
     * tempered by the prior temperature only.
     */
    protected static abstract class ShapeScalePrior implements DensityCalculatorAndSampler
    {
        private static final long serialVersionUID = 1;

        protected double shape;

        protected double scale;

        /** Names the density in the compatibility message. */
        private final String densityName;

        protected ShapeScalePrior(double shape, double scale, String densityName)
        {
            this.shape = shape;
            this.scale = scale;
            this.densityName = densityName;
        }

        /** The untempered log density at x. */
        protected abstract double logpdf(double x);

        /** A draw from the density. */
        protected abstract double draw();

        /**
         * Returns the log density of the value, times priorTemperature.
         */
        @Override
        public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException
        {
            PositiveParameter xx = (PositiveParameter)x.getSubState(subStateName);
            // Only the prior temperature scales the result; likelihoodTemperature has no effect
            // here.
            return logpdf(xx.getValue()) * priorTemperature;
        }

        /**
         * Returns the untempered log density of the value.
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
            if (!(x.getSubState(subStateName) instanceof PositiveParameter))
                throw new AlgorithmException(densityName + " prior not compatible with given state.");
        }

        /**
         * Randomly sets the state of this object according to this prior.
         */
        public void sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            ((PositiveParameter)theState.getSubState(subStateName)).setValue(draw());
        }
    }

    /**
     * Gamma prior on x, where x ~ gamma(shape, scale), with mean shape*scale.
     */
    public static class GammaPrior extends ShapeScalePrior
    {
        private static final long serialVersionUID = 1;

        protected GammaDistribution sampler;

        /**
         * @param shape shape of the gamma density
         * @param scale scale (not rate) of the gamma density
         */
        public GammaPrior(double shape, double scale)
        {
            super(shape, scale, "Gamma");
            sampler = new GammaDistribution(shape, scale);
        }

        /**
         * Rebuilds the sampler on the calling thread's engine.
         */
        public void resetRandomEngineSeed()
        {
            sampler.resetRandomEngineSeed();
        }

        /**
         * Returns a new prior with the same shape and scale and its own sampler.
         */
        public DensityCalculator makeCopy()
        {
            return new GammaPrior(shape, scale);
        }

        protected double logpdf(double x)
        {
            return GammaDistribution.logpdf(x, shape, scale);
        }

        protected double draw()
        {
            return sampler.sample();
        }
    }

    /**
     * Inverse gamma prior on x, with density proportional to x^(-shape-1) exp(-scale/x).
     */
    public static class InverseGammaPrior extends ShapeScalePrior
    {
        private static final long serialVersionUID = 1;

        protected InverseGammaDistribution sampler;

        /**
         * @param shape shape of the inverse gamma density
         * @param scale scale of the inverse gamma density
         */
        public InverseGammaPrior(double shape, double scale)
        {
            super(shape, scale, "Inverse gamma");
            sampler = new InverseGammaDistribution(shape, scale);
        }

        /**
         * Rebuilds the sampler on the calling thread's engine.
         */
        public void resetRandomEngineSeed()
        {
            sampler.resetRandomEngineSeed();
        }

        /**
         * Returns a new prior with the same shape and scale and its own sampler.
         */
        public DensityCalculator makeCopy()
        {
            return new InverseGammaPrior(shape, scale);
        }

        protected double logpdf(double x)
        {
            return InverseGammaDistribution.logpdf(x, shape, scale);
        }

        protected double draw()
        {
            return sampler.sample();
        }
    }

    /**
     * Multiplicative random walk: the log of x takes a normal step, so x stays positive.
     */
    public static class LogNormalProposal extends RealParameterProposal
    {
        private static final long serialVersionUID = 1;

        protected double sigma;

        protected LogNormalDistribution sampler;

        /**
         * @param sd standard deviation of the step on the log scale
         */
        public LogNormalProposal(double sd)
        {
            super();
            name = "Log-normal random walk proposal";
            sigma = sd;
            // Subclasses set their own fields after this constructor returns, so nothing here may
            // call an overridable method.
            sampler = new LogNormalDistribution();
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
            return new LogNormalProposal(sigma);
        }

        /**
         * @see MCMC.Kernel#checkCompatibility(GlobalState, String)
         */
        @Override
        public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException
        {
            if (!(x.getSubState(subStateName) instanceof PositiveParameter))
                throw new AlgorithmException("Positive parameter proposal not compatible with given state.");
        }

        /**
         * Moves x to x*exp(e), e ~ N(0, sigma^2), and returns the log Hastings ratio.
         */
        public double sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            PositiveParameter curr = (PositiveParameter)theState.getSubState(subStateName);
            double currv = curr.getValue();
            // The sampler returns the positive value itself, not its log.
            double propv = sampler.sample(Math.log(currv), sigma);
            curr.setValue(propv);
            // The state is already changed when the ratio is returned; this method never restores
            // it.
            return logDensityRatio(currv, propv);
        }

        /**
         * Log of q(current | proposed) minus log q(proposed | current), which is
         * log(proposed) - log(current).
         */
        public double logDensityRatio(double current, double proposed) throws AlgorithmException
        {
            // The normal steps on the log scale cancel; what is left is the Jacobian 1/x of the
            // log-normal density at each end. E.g. current 1, proposed e gives 1.
            return Math.log(proposed) - Math.log(current);
        }
    }
}
