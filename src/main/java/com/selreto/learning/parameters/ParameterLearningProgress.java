package com.selreto.learning.parameters;

/** 
 * Optional. Callback to report training progress.
 * Important: From a performance and thread safety perspective
 * it's best if your callback does not block.
*/
public interface ParameterLearningProgress {

    /** 
    * A callback which may run between each iteration.
    */
    void update(ParameterLearningProgressInfo info);

    /** 
     * Returns monitoring settings.
     * If null, monitoring is disabled and will not occur.
    */
    DistributionMonitoring getDistributionMonitoring();
}
