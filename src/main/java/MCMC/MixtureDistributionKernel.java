package MCMC;

import simulation.CategoricalDistribution;

import treebase.AlgorithmException;

/**
 * This is a simple kernel that takes a vector of inner proposals and randomly selects one of them
 * to execute
 */
public class MixtureDistributionKernel extends Kernel
{
    private static final long serialVersionUID = 0;

    private Kernel[] mixtureComponents;
    
    private double[] mixtureWeights;
    // should contain non-negative reals that sum to unity
    
    private CategoricalDistribution catSampler;
    
    public MixtureDistributionKernel(Kernel[] props, double[] weights, String str)
    {
        name = new String(str);
        mixtureComponents = new Kernel[props.length];
        mixtureWeights = new double[props.length];
        // Only the array is copied: the component kernels stay shared with the caller, whereas
        // makeCopy copies each one.
        System.arraycopy(props, 0, mixtureComponents, 0, props.length);
        
        // A length mismatch does not throw. The given weights are discarded and each of n
        // components gets 1/n, e.g. 0.25 each for four.
        if (props.length != weights.length)
        {
            System.out.println("Number of proposals should equal number of weight probabilities. Assigning equal weights.");
            for (int i = 0; i < props.length; i++)         mixtureWeights[i] = (1.0 / props.length);
        }
        else
        {
            System.arraycopy(weights, 0, mixtureWeights, 0, weights.length);
        }
        
        // The sampler is built on this object's own copy of the weights, so later changes to the
        // caller's array do not alter selection.
        catSampler = new CategoricalDistribution(mixtureWeights);
    }

    /**
     * Reseeds both the component selector and every component, so a reseeded run repeats both the
     * choices and the moves.
     */
    public void resetRandomEngineSeed()
    {
        catSampler.resetRandomEngineSeed();
        for (int i = 0; i < mixtureComponents.length; i++)
            mixtureComponents[i].resetRandomEngineSeed();       
    }
    
    @Override
    public Kernel makeCopy()
    {
        Kernel[] props = new Kernel[mixtureComponents.length];
        double[] weights = new double[mixtureWeights.length];
        System.arraycopy(mixtureWeights, 0, weights, 0, mixtureWeights.length);
        for (int i = 0; i < mixtureComponents.length; i++) 
            props[i] = mixtureComponents[i].makeCopy();
        return new MixtureDistributionKernel(props, weights, name);
    }
    
    /** Chooses one of the proposals, using the corresponding model weights, and returns the log Hastings ratio */
    public double sample(GlobalState theState, String subStateName) throws AlgorithmException
    {
        // The returned log Hastings ratio is the chosen component's alone; the mixture weights do
        // not enter it.
        int componentIndex = catSampler.sample(); // which proposal in the list to use?     
        return mixtureComponents[componentIndex].sample(theState, subStateName);
    }
    
    /** Chooses one of the proposals, using the corresponding model weights, and returns the log Hastings ratio */
    public double sample(GlobalState theState, GlobalState theBackup, String subStateName) throws AlgorithmException
    {
        int componentIndex = catSampler.sample(); // which proposal in the list to use?       
        return mixtureComponents[componentIndex].sample(theState, theBackup, subStateName);
    }

   /**
    * Every component is synchronised, not just the one last sampled, because sample does not store
    * the index it chose.
    */
   public void copyToOrFromBackup(GlobalState theState, GlobalState theBackup, String subStateName, boolean direction)
    {
        for (int i = 0; i < mixtureComponents.length; i++)
        {
            mixtureComponents[i].copyToOrFromBackup(theState, theBackup, subStateName, direction);
        }
    }
    
    public void checkCompatibility(GlobalState x, String subStateName) throws AlgorithmException
    {
        // mixtureWeights always has the same length as mixtureComponents by construction, so this
        // visits every component.
        for (int i = 0; i < mixtureWeights.length; i++)
        {
            mixtureComponents[i].checkCompatibility(x, subStateName);
        }
    }
}
