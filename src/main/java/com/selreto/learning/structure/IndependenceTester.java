/*
 * Runs conditional independence tests over a batch of candidate families and turns each outcome
 * into a BoundedEdgeCandidate. test first builds, for each family, a list of variable contexts
 * with x first, y second and the conditioners after. It hands all the lists, with the evidence's
 * network, to IndependenceComputer.compute. Results arrive through a callback tagged with the
 * candidate index, which picks a scoring path from the kind of distribution the test produced and
 * stores the result at that index. Only the evidence's network is used here.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.Network;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Computes probability that two variables are independent of one another.
 */
class IndependenceTester
{
    private Evidence evidence;
    
    public BoundedEdgeCandidate[] test(final CandidateBuffer candidateBuffer,EvidenceReaderCommand command,final IndependenceOptions options,BetaPrior prior,final Cancellation cancellation)
    {
        // build the variable contexts of each candidate family

        int candidateCount = candidateBuffer.size();
        
        // The callback treats its tag as the candidate index for both candidateBuffer and results,
        // so the lists are added in candidate order.
        List<List<VariableContext>> contextLists = new ArrayList<List<VariableContext>>();
        
        for (int i = 0; i < candidateCount; i++)
        {
            Family family = candidateBuffer.get(i);
            
            // The capacity covers x, y and every conditioner.
            List<VariableContext> contexts = new ArrayList<VariableContext>(family.getConditioners().size() + 2);
            contextLists.add(contexts);
            
            Variable xVariable = family.getX().getVariable();
            contexts.add(new VariableContext(xVariable, family.getX().getTime()));
            
            Variable yVariable = family.getY().getVariable();
            contexts.add(new VariableContext(yVariable, family.getY().getTime()));
            
            for (TimedVariable timedNode : family.getConditioners())
            {
                Variable node = timedNode.getVariable();
                contexts.add(new VariableContext(node, timedNode.getTime()));
            }
        }
        
        // Filled by the callback, and a slot stays null unless the callback is invoked with that
        // index.
        final BoundedEdgeCandidate[] results = new BoundedEdgeCandidate[candidateCount];
        
        IndependenceComputer.compute(this.evidence.getNetwork(),contextLists, command, cancellation,true,true,prior,
                                     new ResultCallback()
                                     {
                                        @Override
                                        public void onResult(Object tag, Object value)
                                        {
                                            Integer index = (Integer)tag;
                                            TestResult result = (TestResult)value;

                                            // Cancellation is checked each time a result arrives,
                                            // and a set cancel flag makes the callback throw
                                            // CancellationException.
                                            if (cancellation!=null && cancellation.getCancel())
                                            {
                                                throw new CancellationException();
                                            }
                                            
                                            Family family = candidateBuffer.get(index);
                                            ConditionalTestData testData = result.getData();
                                            
                                            // A p-value of zero or below gives a candidate built
                                            // with two null arguments and skips all scoring.
                                            if (testData.pValue<=0.0)
                                            {
                                                // error occurred                                        
                                                results[index] = new BoundedEdgeCandidate(family,null,null);
                                            }
                                            else
                                            {
                                                Table conditionedCounts = testData.distribution.getTable();
                                                
                                                CLGaussian distribution = null;
                                                // Only a CLGaussian distribution takes the Gaussian
                                                // paths. Any other distribution is scored from its
                                                // table, with null order and a null last argument.
                                                if (testData.distribution instanceof CLGaussian)
                                                {
                                                    distribution = (CLGaussian)testData.distribution;
                                                }

                                                if (distribution!=null)
                                                {
                                                    CLGaussian unconditionedDistribution = testData.gaussian;
                                                    
                                                    if (unconditionedDistribution==null)
                                                    {
                                                        // gaussian without conditions
                                                        results[index] = IndependenceComputer.compute(family, distribution, null,null, testData.pValue,options,result.isValid());
                                                    }
                                                    else
                                                    {
                                                        // With an unconditioned Gaussian present, the test's
                                                        // order is passed, and the last argument is whether
                                                        // the test statistic is positive. The path above
                                                        // passes result.isValid() instead.
                                                        results[index] = IndependenceComputer.compute(family,distribution,unconditionedDistribution,testData.order,testData.pValue,options,result.getStatistic()>0);
                                                    }
                                                }
                                                else
                                                {
                                                    results[index] = IndependenceComputer.compute(family,conditionedCounts,null,null,testData.pValue,options,null);
                                                }
                                                
                                            }
                                        }
        });

        return results;
    }
    
    /**
     * Rejects a null network with NullPointerException before wrapping it in DefaultEvidence.
     */
    public IndependenceTester(Network bbn)
    {
        if (bbn==null) throw new NullPointerException("network");
        this.evidence = new DefaultEvidence(bbn);        
    }
}
