package simulation;

import java.util.concurrent.atomic.AtomicInteger;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

/**
 * Holds the random engine of each thread, so that chains run in parallel threads draw
 * independent streams. Every sampler of the project is built on {@link #getEngine()}.
 */
public final class Random
{
    /** Distinguishes seeds of engines created within the same clock tick. */
    private static final AtomicInteger counter = new AtomicInteger();

    private static final ThreadLocal<DoubleMersenneTwister> engine = new ThreadLocal<DoubleMersenneTwister>()
    {
        protected DoubleMersenneTwister initialValue()
        {
            return newEngine();
        }
    };

    private Random()
    {
    }

    /**
     * Returns a new engine with a seed that differs from those of the engines made before it.
     */
    public static DoubleMersenneTwister newEngine()
    {
        long mix = System.nanoTime() ^ (System.currentTimeMillis() << 20) ^ (counter.incrementAndGet() * 0x9E3779B97F4A7C15L);
        return new DoubleMersenneTwister((int) (mix ^ (mix >>> 32)));
    }

    /**
     * Returns the engine of the calling thread.
     */
    public static DoubleMersenneTwister getEngine()
    {
        return engine.get();
    }

    /**
     * Makes e the engine of the calling thread.
     */
    public static void setEngine(DoubleMersenneTwister e)
    {
        engine.set(e);
    }
}
