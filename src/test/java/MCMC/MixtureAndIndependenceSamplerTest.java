package MCMC;

import static org.junit.Assert.assertEquals;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.util.Collections;

import org.junit.Test;

import simulation.Random;

import treebase.AlgorithmException;

/**
 * Proposals for a UnitIntervalParameter under a Metropolis-Hastings wrapper, with a Beta(5,9)
 * target (mean 5/14, second moment 45/315 + 25/196).
 */
public class MixtureAndIndependenceSamplerTest
{
    private static final double MEAN = 5.0 / 14;
    private static final double SECOND_MOMENT = 45.0 / (196 * 15) + MEAN * MEAN;

    /** A mixture of a beta random walk and a beta independence sampler samples the right posterior. */
    @Test
    public void testMixtureOfBetaProposalsSamplesPosterior() throws Exception
    {
        Kernel mix = new MixtureDistributionKernel(new Kernel[] {new UnitIntervalParameter.BetaProposal(4),
            new UnitIntervalParameter.BetaIndependenceSamplerProposal(1, 3)}, new double[] {0.8, 0.2}, "mixture");
        assertMoments(mix);
    }

    /** The beta and the uniform independence samplers each sample the right posterior on their own. */
    @Test
    public void testIndependenceSamplersAloneSamplePosterior() throws Exception
    {
        assertMoments(new UnitIntervalParameter.BetaIndependenceSamplerProposal(2, 1));
        assertMoments(new UnitIntervalParameter.UniformIndependenceSamplerProposal());
    }

    /** Runs 40000 seeded MH steps of kernel on a Beta(5,9) target and checks the first two moments. */
    private static void assertMoments(Kernel kernel) throws AlgorithmException
    {
        Random.setEngine(new DoubleMersenneTwister(5));
        GlobalState x = new GlobalState(Collections.singleton(new UnitIntervalParameter(0.5, "p")));
        GlobalState b = new GlobalState(Collections.singleton(new UnitIntervalParameter(0.5, "p")));
        KernelWrapper w = new MetropolisHastingsKernelWrapper(kernel, new UnitIntervalParameter.BetaPrior(5, 9), null, "p");
        w.resetRandomEngineSeed();
        int n = 40000;
        double m1 = 0, m2 = 0;
        for (int i = 0; i < n; i++)
        {
            w.sample(x, b, 1, 1);
            double v = ((UnitIntervalParameter)x.getSubState("p")).getValue();
            m1 += v / n;
            m2 += v * v / n;
        }
        assertEquals(kernel.getName(), MEAN, m1, 0.008);
        assertEquals(kernel.getName(), SECOND_MOMENT, m2, 0.008);
    }
}
