/*
 * Gathers the shared state of one parameter learning run: the network, the inference engine, the
 * query options and output, the learning tasks, the sufficient statistics and one case map per
 * node. The constructor wires the learning options into the query options so that cancellation and
 * log-likelihood reporting follow them. It then sizes the statistics and case maps from the
 * network's node count.
 */
package com.selreto.learning.parameters;

import com.selreto.Cancellation;
import com.selreto.Network;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class ParameterLearningContext
{
    public Integer lastIndex;
    
    public Network network;
    public List<LearningTask> tasks;
    
    public QueryOptions queryOptions;
    public QueryOutput queryOutput;
    
    public ParameterLearningContext(Network network,InitialStatistics initialStats,Inference inference,QueryOptions queryOptions,QueryOutput queryOutput,ParameterLearningOptions options)
    {
        this.network = network;
        this.inference = inference;
        
        this.queryOptions = queryOptions;
        this.queryOutput = queryOutput;
        
        this.tasks = new ArrayList<LearningTask>();
        
        // The wrapper reads the options' cancellation on every getCancel call, so a cancel set
        // later on the options still reaches running queries.
        this.queryOptions.setCancellation(new OptionsCancellation(options));
        // Log-likelihood is needed either for monitoring or because convergence is judged by it.
        this.queryOptions.setLogLikelihood(options.getMonitorLogLikelihood() || options.getConvergenceMethod()==ConvergenceMethod.LOG_LIKELIHOOD);
        
        this.statistics = new SufficientStatistics2(network, initialStats);
                        
        // one case map per node
        this.nodeCaseMaps = new ArrayList<HashMap<Integer,ArrayList<CaseRecord>>>(network.getNodes().size());
        // Filling every slot up front means nodeCaseMaps.get(i) exists for each node index and
        // never needs a null check.
        for (int i=0;i<network.getNodes().size();i++)
        {
            this.nodeCaseMaps.add(new HashMap<Integer,ArrayList<CaseRecord>>());
        }
        
    }
    
    public SufficientStatistics2 statistics;
   
    public Inference inference;
    
    public List<HashMap<Integer, ArrayList<CaseRecord>>> nodeCaseMaps;
    
    /**
     * A read-only view of the options' cancellation; setCancel throws, so cancelling must go
     * through the options' own cancellation object.
     */
    static final class OptionsCancellation implements Cancellation
    {
        private ParameterLearningOptions options;
        
        public OptionsCancellation(ParameterLearningOptions options)
        {
            // Fails at construction instead of on the first getCancel call.
            if (options==null)
            {
                throw new NullPointerException();
            }
            this.options = options;
            
        }

        @Override
        public final boolean getCancel() {
            return this.options.getCancellation().getCancel();
        }

        @Override
        public final void setCancel(boolean value) {
            throw new UnsupportedOperationException();
        }
    }

}
