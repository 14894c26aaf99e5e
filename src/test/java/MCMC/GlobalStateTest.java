package MCMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import MCMC.manualexamples.SetOfProbabilitiesAndMeanAndConcentration;
import MCMC.manualexamples.SharedDataStateA;

import java.util.Arrays;

import org.junit.Test;

import treebase.AlgorithmException;

/**
 * GlobalState lookups and the string form that traces are written and read in.
 */
public class GlobalStateTest
{
    /** getSubState looks at the top level first, then into sub-states at any depth, by name or class, and gives null when absent; values are written and read in name order. */
    @Test
    public void subStatesAreFoundAtAnyDepth() throws Exception
    {
        SetOfProbabilitiesAndMeanAndConcentration p = new SetOfProbabilitiesAndMeanAndConcentration(new double[] {0.1, 0.2}, 0.3, 4.0, "p");
        PositiveParameter deep = new PositiveParameter(5.0, "deep");
        p.subStates.get("pMean").subStates.put("deep", deep);
        RealParameter top = new RealParameter(6.0, "pConcentration");
        RealParameter a = new RealParameter(7.0, "a");
        GlobalState g = new GlobalState(Arrays.asList(top, p, a));

        assertSame(deep, g.getSubState("deep"));
        assertSame(top, g.getSubState("pConcentration"));
        assertEquals(0.3, ((UnitIntervalParameter) g.getSubState("pMean")).getValue(), 0);
        assertNull(g.getSubState("q"));
        assertSame(a, g.getSubState(RealParameter.class));
        assertEquals(4.0, ((PositiveParameter) g.getSubState(PositiveParameter.class)).getValue(), 0);
        assertNull(g.getSubState(SharedDataStateA.class));

        assertEquals("a p[1] p[2] pMean pConcentration pConcentration", g.getHeader());
        g.setValueFromString(" 1  0.5 0.6 0.7 8 9 ");
        assertEquals("1.0000000 0.5000000 0.6000000 0.7000000 8.0000000 9.0000000", g.getValueString());
        try
        {
            g.setValueFromString("1 0.5 0.6 0.7 8 9 10");
            fail();
        }
        catch (AlgorithmException anEx)
        {
            assertEquals("1.0000000 0.5000000 0.6000000 0.7000000 8.0000000 9.0000000", g.getValueString());
        }
    }
}
