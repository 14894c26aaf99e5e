package MCMC;

import static MCMC.SingleChainTestSupport.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

/**
 * Saving a chain to a file and resuming it.
 */
public class ChainTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void unseedEngine()
    {
        seed(null);
    }

    /** Normal log-likelihood of two data values with mean mu and variance sigmasq, cached in the GlobalState. */
    static class NormalLikelihood implements DensityCalculator
    {
        private static final long serialVersionUID = 1;

        public double logDensity(GlobalState g, String name, double priorTemperature, double likelihoodTemperature)
        {
            if (Double.isNaN(g.getLogLikelihood()))
            {
                double mu = ((RealParameter) g.getSubState("mu")).getValue();
                double v = ((PositiveParameter) g.getSubState("sigmasq")).getValue();
                g.setLogLikelihood(-((1 - mu) * (1 - mu) + (2 - mu) * (2 - mu)) / (2 * v) - Math.log(v));
            }
            return likelihoodTemperature * g.getLogLikelihood();
        }

        public double logDensity(GlobalState g, String name)
        {
            return logDensity(g, name, 1, 1);
        }

        public DensityCalculator makeCopy()
        {
            return this;
        }

        public void checkCompatibility(GlobalState g, String name) throws AlgorithmException
        {
            if (!(g.getSubState("mu") instanceof RealParameter && g.getSubState("sigmasq") instanceof PositiveParameter))
                throw new AlgorithmException("Likelihood not compatible with given state.");
        }
    }

    private static GlobalState state() throws AlgorithmException
    {
        return new GlobalState(Arrays.asList(new RealParameter(1, "mu"), new PositiveParameter(1, "sigmasq")));
    }

    /** The chain of Example5B, built on the calling thread's engine. */
    private static Chain chain() throws AlgorithmException
    {
        DensityCalculator lik = new NormalLikelihood();
        SweepKernelWrapper k = new SweepKernelWrapper("both");
        k.addKernelWrapper(new MetropolisHastingsKernelWrapper(new RealParameter.NormalProposal(2.5), new RealParameter.NormalPrior(0, 4), lik, "mu"));
        k.addKernelWrapper(new MetropolisHastingsKernelWrapper(new PositiveParameter.LogNormalProposal(1), new PositiveParameter.InverseGammaPrior(3, 2), lik, "sigmasq"));
        return new Chain(state(), state(), k);
    }

    /** A chain saved by run and read back continues exactly as the uninterrupted chain, on its saved random stream; a missing file is an AlgorithmException. */
    @Test
    public void resumedChainContinuesItsStream() throws Exception
    {
        File whole = tmp.newFile(), split = tmp.newFile(), ser = tmp.newFile();
        seed(5);
        Chain c = chain();
        c.run(20, 5, 1, whole, null, false, true);
        c.run(20, 0, 1, whole, null, true, true);

        seed(5);
        chain().run(20, 5, 1, split, ser, false, true);
        // The thread's engine moves on; the resumed chain must draw from its own
        seed(99);
        new Chain(ser).run(20, 0, 1, split, null, true, true);
        assertEquals(Files.readAllLines(whole.toPath()), Files.readAllLines(split.toPath()));
        try
        {
            new Chain(new File(tmp.getRoot(), "missing.ser"));
            fail();
        }
        catch (AlgorithmException anEx)
        {
        }
    }

    /** A chain checks its wrappers against the starting state before it samples: a likelihood that names a missing sub-state stops it with the check's message. */
    @Test
    public void chainChecksItsKernelsAgainstTheStartingState() throws Exception
    {
        GlobalState misnamed = new GlobalState(Arrays.asList(new RealParameter(1, "m"), new PositiveParameter(1, "sigmasq")));
        SweepKernelWrapper k = new SweepKernelWrapper("sigmasq only");
        k.addKernelWrapper(new MetropolisHastingsKernelWrapper(new PositiveParameter.LogNormalProposal(1), new PositiveParameter.InverseGammaPrior(3, 2), new NormalLikelihood(), "sigmasq"));
        try
        {
            new Chain(misnamed, misnamed, k);
            fail();
        }
        catch (AlgorithmError anErr)
        {
            assertEquals("Likelihood not compatible with given state.", anErr.getMessage());
        }
    }
}
