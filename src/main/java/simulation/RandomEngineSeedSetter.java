package simulation;

/**
 * Implemented by objects that draw random numbers: resetRandomEngineSeed rebinds their
 * generators to the engine that {@link Random#getEngine()} returns at the time of the call.
 */
public interface RandomEngineSeedSetter
{
    /**
     * Rebuilds this object's random generators on the current engine of the calling thread.
     */
    public void resetRandomEngineSeed();
}
