/*
 * Represents a real parameter held in [0,1] and supplies the priors and Metropolis-Hastings
 * proposals used on it. Each prior or proposal looks up the named substate in a GlobalState and
 * casts it to UnitIntervalParameter. Priors return a log density or overwrite the value with a
 * draw. Proposals overwrite the value in place and return the log proposal-density correction for
 * the Hastings ratio. Every prior and proposal owns its own random sampler, which
 * resetRandomEngineSeed refreshes and makeCopy rebuilds from stored settings. checkCompatibility
 * lets callers confirm the substate type before those casts run.
 */
package MCMC;

import cern.jet.random.tdouble.DoubleUniform;
import cern.jet.stat.tdouble.Gamma;

import simulation.BetaDistribution;
import simulation.Random;

import treebase.AlgorithmException;

/**
 * Represents a real parameter x such that 0 <= x <= 1.
 */
public class UnitIntervalParameter extends RealParameter
{
    private static final long serialVersionUID = 1;
    
    /**
     * Construct with the given initial value and parameter name.
     */
    public UnitIntervalParameter(double x, String paramName)
    {
        super(x, paramName);
        // An out-of-range value is only reported on standard output; it is still stored by the
        // superclass and construction does not fail.
        if (x < 0.0 | x > 1.0)
            System.out.println("AlgorithmError: value outside [0,1] sent to constructor for a UnitIntervalParameter");
    }
    
    /**
     * Construct with the given initial value and parameter name; the acceptance and
     * proposal counts are not used.
     */
    public UnitIntervalParameter(double x, String paramName, int aCount, int pCount)
    {
        // aCount and pCount are neither stored nor passed on, so this behaves exactly like the
        // two-argument constructor.
        super(x, paramName);
        if (x < 0.0 | x > 1.0)
            System.out.println("AlgorithmError: value outside [0,1] sent to constructor for a UnitIntervalParameter");
    }
    
    /** 
     * Takes a string that sets the value of the parameter.  The string must contain a double
     * value in the interval [0,1].
     */
    public void setValueFromString(String str) throws AlgorithmException
    {
        try
        {
            // Both ends are inclusive: "0.25" and "1" are accepted, "1.5" parses but fails the
            // range check, and "abc" throws NumberFormatException, which is rethrown below so
            // callers only ever see AlgorithmException.
            double val = Double.parseDouble(str);
            if (val < 0.0 || val > 1.0)
                throw new AlgorithmException("Warning: string does not contain number in [0,1].");
            // Assignment happens only after both checks pass, so a rejected string leaves the
            // previous value untouched.
            value = val;
        }
        catch (NumberFormatException anEx)
        {
            throw new AlgorithmException("Warning: string does not contain parsable double.");
        }   
    }
    
    /**
     * Beta prior on x, where x ~ beta(a,b).
     */
    public static class BetaPrior implements DensityCalculatorAndSampler
    {
        private static final long serialVersionUID = 1;

        /**
         * The sampler also holds the two shape parameters, which makeCopy reads back to build a
         * copy with its own sampler.
         */
        protected BetaDistribution sampler;
        
        /** generate using shape parameters a,b */
        public BetaPrior(double shape1, double shape2)
        {
            sampler = new BetaDistribution(shape1, shape2);
        }

        public void resetRandomEngineSeed()
        {
            sampler.resetRandomEngineSeed();
        }
        
        public DensityCalculator makeCopy()
        {
            return new BetaPrior(sampler.getShape1(), sampler.getShape2());
        }
        
        @Override
        public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException
        {
            UnitIntervalParameter xx = (UnitIntervalParameter)x.getSubState(subStateName);
            // Only priorTemperature scales the result and likelihoodTemperature is ignored; for
            // example, temperature 0.5 halves the Beta log density.
            return (sampler.logpdf(xx.getValue()) * priorTemperature);
        }
        
        @Override
        public double logDensity(GlobalState x, String subStateName) throws AlgorithmException
        {
            // Passing 1.0 for both temperatures yields the plain untempered Beta log density.
            return logDensity(x, subStateName, 1.0, 1.0);
        }
        
        /**
         * @see MCMC.DensityCalculator#checkCompatibility(GlobalState, String)
         */
        @Override
        public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException
        {
            // Running this first turns a wrong substate type into an AlgorithmException instead of
            // a ClassCastException from the casts in logDensity and sample.
            if (!(x.getSubState(subStateName) instanceof UnitIntervalParameter))
                throw new AlgorithmException("Beta prior not compatible with given state.");
        }
        
        /**
         * Randomly sets the state of this object according to this prior.
         */
        public void sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            ((UnitIntervalParameter)theState.getSubState(subStateName)).setValue(sampler.sample());
        }       
    }
    
    /**
     * Uniform prior; thus a flat density.
     */
    public static class UniformPrior implements DensityCalculatorAndSampler
    {
        private static final long serialVersionUID = 1;

        protected DoubleUniform sampler;
        
        /** creates the uniform prior with a sampler on the shared engine */
        public UniformPrior()
        {
            sampler = new DoubleUniform(Random.getEngine());
        }

        public void resetRandomEngineSeed()
        {
            // Builds a new DoubleUniform on whatever engine Random.getEngine() returns now, so a
            // replaced shared engine takes effect for later draws.
            sampler = new DoubleUniform(Random.getEngine());
        }
        
        public DensityCalculator makeCopy()
        {
            return new UniformPrior();
        }
        
        @Override
        public double logDensity(GlobalState x, String subStateName, double priorTemperature, double likelihoodTemperature) throws AlgorithmException
        {
            // The log of a constant density of 1 is 0, and any temperature times 0 stays 0, so the
            // substate's value is never read.
            return 0.0; // since the density function is 1
        }
        
        @Override
        public double logDensity(GlobalState x, String subStateName) throws AlgorithmException
        {
            return 0.0; // since the density function is 1
        }
        
        /**
         * @see MCMC.DensityCalculator#checkCompatibility(GlobalState, String)
         */
        @Override
        public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException
        {
            if (!(x.getSubState(subStateName) instanceof UnitIntervalParameter))
                throw new AlgorithmException("Uniform prior not compatible with given state.");
        }
        
        /**
         * Randomly sets the state of this object according to this prior.
         */
        public void sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            ((UnitIntervalParameter)theState.getSubState(subStateName)).setValue(sampler.nextDouble());
        }       
    }
    
    /**
     * Generic proposal for a UnitIntervalParameter.
     */
    public static abstract class UnitIntervalParameterProposal extends RealParameterProposal
    {
        private static final long serialVersionUID = 0;
        /**
         * @see MCMC.Kernel#checkCompatibility(GlobalState, String)
         */
        @Override
        public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException
        {
            // Shared by every proposal subclass below, since each of their sample methods casts
            // the substate to UnitIntervalParameter.
            if (!(x.getSubState(subStateName) instanceof UnitIntervalParameter))
                throw new AlgorithmException("Unit interval parameter proposal not compatible with given state.");
        }
    }
    
    /**
     * This proposal is based on a Beta density whose mean is the current value of x.
     */
    public static class BetaProposal extends UnitIntervalParameterProposal
    {
        private static final long serialVersionUID = 2;

        /**
         * With tuning value t the proposal is Beta(t·x, t·(1−x)), whose mean is the current x and
         * whose shape sum is t; a larger t concentrates draws near x.
         */
        protected double tuningParam;
        
        protected BetaDistribution sampler; 
        
        /**
         *  @param t "tuning parameter" (the bigger the value, the smaller the proposal steps are).
         */
        public BetaProposal(double t)
        {
            super();
            name = "Beta random walk proposal";
            // These starting shapes do not control proposals, because sample passes shapes
            // computed from the current value on every draw.
            sampler = new BetaDistribution(1.0, 1.0); // uniform
            tuningParam = t;
        }
        
        public void resetRandomEngineSeed()
        {
            sampler.resetRandomEngineSeed();
        }
        
        public Kernel makeCopy()
        {
            return new BetaProposal(tuningParam);
        }
        
        public double sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            UnitIntervalParameter curr = (UnitIntervalParameter)theState.getSubState(subStateName);
            double currv = curr.getValue();
            // Example: t = 10 and currv = 0.3 give Beta(3, 7), with mean 0.3. At currv = 0 or 1
            // one shape becomes 0.
            double propv = sampler.sample(tuningParam*currv, tuningParam*(1.0 - currv));
            curr.setValue(propv);
            
            // The substate already holds the proposed value, so a caller that rejects the move
            // must restore the old value itself.
            return logDensityRatio(currv, propv);
        }
        
        public double logDensityRatio(double current, double proposed) throws AlgorithmException
        {
            // Returns log q(current | proposed) − log q(proposed | current). Both Beta densities
            // have shape sum t, so their log Γ(t) normalising terms cancel and are omitted.
            return ( Gamma.logGamma(tuningParam*current) + Gamma.logGamma(tuningParam*(1.0 - current))
                    - Gamma.logGamma(tuningParam*proposed) - Gamma.logGamma(tuningParam*(1.0 - proposed))
                    + (((tuningParam*proposed) - 1.0)*Math.log(current))
                    + ((tuningParam*(1.0 - proposed) - 1.0)*Math.log(1.0 - current))
                    - ((tuningParam*current) - 1.0)*Math.log(proposed)
                    - ((tuningParam*(1.0 - current) - 1.0)*Math.log(1.0 - proposed)) );
        }   
    }
    
    
    /**
     * Beta proposal centred at the current value of x, with a constant added to both shape parameters.
     */
    public static class BetaProposalWithNudge extends BetaProposal
    {
        private static final long serialVersionUID = 2;

        /**
         * Added to both shapes, which moves the proposal mean toward 0.5 and keeps each shape at
         * least equal to nudge.
         */
        protected double nudge;
        
        /**
         *  @param t "tuning parameter" (the bigger the value, the smaller the proposal steps are).
         *  @param del amount added to both shape parameters
         */
        public BetaProposalWithNudge(double t, double del)
        {
            super(t);
            name = "Beta random walk proposal with nudge";
            nudge = del;
        }
        
        public Kernel makeCopy()
        {
            return new BetaProposalWithNudge(tuningParam, nudge);
        }
        
        public double sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            UnitIntervalParameter curr = (UnitIntervalParameter)theState.getSubState(subStateName);
            double currv = curr.getValue();
            double t = tuningParam;
            // Example: t = 10, nudge = 1 and currv = 0.3 give Beta(4, 8), with mean 1/3 rather
            // than 0.3. At currv = 0 both shapes are still at least 1.
            double propv = sampler.sample((t*currv)+nudge, (t*(1.0 - currv))+nudge);
            curr.setValue(propv);
            
            return logDensityRatio(currv, propv);
        }
        
        public double logDensityRatio(double current, double proposed) throws AlgorithmException
        {
            double t = tuningParam;
            // Uses the same reverse-minus-forward form as the parent. The shape sum t + 2·nudge
            // does not depend on the value, so its log Γ term again cancels.
            return ( Gamma.logGamma((t*current)+nudge) + Gamma.logGamma((t*(1.0 - current))+nudge)
                    - Gamma.logGamma((t*proposed)+nudge) - Gamma.logGamma((t*(1.0 - proposed))+nudge)
                    + (((t*proposed) + nudge - 1.0)*Math.log(current))
                    + ((t*(1.0 - proposed) + nudge - 1.0)*Math.log(1.0 - current))
                    - ((t*current + nudge - 1.0)*Math.log(proposed))
                    - ((t*(1.0 - current) + nudge - 1.0)*Math.log(1.0 - proposed)) );
        }   
    }
    
    
    
    /**
     * Independence sampler proposal drawing x from a fixed Beta density.
     */
    public static class BetaIndependenceSamplerProposal extends UnitIntervalParameterProposal
    {
        private static final long serialVersionUID = 2;
        
        /**
         * Fixed Beta(shape1, shape2) that is the source of every proposal, whatever the current
         * value is.
         */
        protected BetaDistribution sampler; 
        
        /**
         *  @param shape1 first shape parameter of the Beta density
         *  @param shape2 second shape parameter of the Beta density
         */
        public BetaIndependenceSamplerProposal(double shape1, double shape2)
        {
            super();
            name = "Beta independence sampler proposal";
            sampler = new BetaDistribution(shape1, shape2);
        }

        public void resetRandomEngineSeed()
        {
            sampler.resetRandomEngineSeed();
        }
        
        public Kernel makeCopy()
        {
            return new BetaIndependenceSamplerProposal(sampler.getShape1(), sampler.getShape2());
        }
        
        public double sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            UnitIntervalParameter curr = (UnitIntervalParameter)theState.getSubState(subStateName);
            double currv = curr.getValue();
            // The draw does not depend on currv; only the returned ratio uses it.
            double propv = sampler.sample();
            curr.setValue(propv);
            
            return logDensityRatio(currv, propv);
        }
        
        public double logDensityRatio(double current, double proposed) throws AlgorithmException
        {
            // Computes log q(current) − log q(proposed); the Beta normalising constants cancel.
            // Example: Beta(2,2) with current 0.5 and proposed 0.25 gives ln 2 + ln(2/3) = ln(4/3)
            // ≈ 0.288.
            return (((sampler.getShape1() - 1.0)*(Math.log(current) - Math.log(proposed)))
                    +((sampler.getShape2() - 1.0)*(Math.log(1.0 - current)-Math.log(1.0 - proposed))));
        }   
    }
    
    
    
    /**
     * Independence sampler proposal drawing x uniformly from [0,1].
     */
    public static class UniformIndependenceSamplerProposal extends UnitIntervalParameterProposal
    {
        private static final long serialVersionUID = 2;
    
        protected DoubleUniform sampler;
        
        public UniformIndependenceSamplerProposal()
        {
            super();
            name = "Uniform independence sampler proposal";
            sampler = new DoubleUniform(Random.getEngine());
        }

        /**
         * The argument is not read; only the sampler is created on the shared engine.
         */
        public UniformIndependenceSamplerProposal(UniformPrior f)
        {
            sampler = new DoubleUniform(Random.getEngine());
        }
        
        public void resetRandomEngineSeed()
        {
            // Like UniformPrior, this replaces the sampler with one bound to the engine
            // Random.getEngine() returns at call time.
            sampler = new DoubleUniform(Random.getEngine());
        }
        
        public Kernel makeCopy()
        {
            return new UniformIndependenceSamplerProposal();
        }
        
        public double sample(GlobalState theState, String subStateName) throws AlgorithmException
        {
            UnitIntervalParameter curr = (UnitIntervalParameter)theState.getSubState(subStateName);
            double currv = curr.getValue();
            // Each draw is independent of the current value, so this proposes from the whole
            // interval on every step.
            double propv = sampler.nextDouble();
            curr.setValue(propv);
            
            return logDensityRatio(currv, propv);
        }
        
        public double logDensityRatio(double current, double proposed) throws AlgorithmException
        {
            // The proposal density is the same at both values, so the forward and reverse
            // densities cancel and the log correction is 0.
            return 0.0;  // the proposal density is constant
        }   
    }
}
