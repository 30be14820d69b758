/*
 * Marks which nodes, and which time slices of temporal nodes, take part in propagating evidence on
 * a dynamic network. It does this with a depth-first walk over explicit parallel stacks holding a
 * node, a time and a direction flag. The first startIndex ordered nodes each seed a walk.
 * Depending on its direction and evidence type, each popped entry may be handed to the callback
 * and may push its parents and/or children. Time-free entries are marked in arrays indexed by node
 * index, and time-dependent ones in hash sets keyed by node index plus time times nodeCount. The
 * marks last for one propagate call, so each node and time pair is emitted at most once per call.
 */
package com.selreto.inference;

import com.selreto.Link;
import com.selreto.Node;
import com.selreto.NodeLinkCollection;
import com.selreto.NodeVariableCollection;
import com.selreto.PropagationMethod;
import com.selreto.TemporalType;
import com.selreto.Variable;

import java.util.HashSet;

/**
 * Helper class to propagate evidence on a dynamic Bayesian network.
 */
final class TemporalPropagator {
	
    /**
     * Both the size of the time-free arrays and the stride used to key time-dependent entries.
     */
    private int nodeCount;

	/**
	 * Set by each call so the next call knows the time-free marks must be reset.
	 */
	private boolean dirty;
	
	/**
	 * Time-free marks, one entry per node index, for nodes whose successors have already been
	 * pushed.
	 */
	private boolean[] timeFree_PropagatedVisited;
	/**
	 * Marks nodes that are reached from a child, or that hold hard evidence.
	 */
	private boolean[] timeFree_NonZeroVisited;
	
	/**
	 * Time-free marks for nodes whose predecessors have already been pushed.
	 */
	private boolean[] timeFree_MessagePassVisited;
	
	/**
	 * Time-free marks for nodes already handed to the callback.
	 */
	private boolean[] timeFree_InSliceVisited;

	/**
	 * Keyed by node index + time * nodeCount; with nodeCount 10, node 3 at time 2 is key 23. These
	 * sets are created only once a call supplies a maxTime.
	 */
	private HashSet<Integer> timed_PropagatedVisited;
	private HashSet<Integer> timed_NodeVisited;
	
	private HashSet<Integer> timed_NonZeroVisited;
	
	private HashSet<Integer> timed_MessagePassVisited;

	private HashSet<Integer> timed_InSliceVisited;
	
	// stack containing the nodes
	private NodeList nodeStack;
	private NodeList nodeStackSpare;
	
	// stack containing time corresponding to nodes
	private IntegerList timeStack;
	private IntegerList timeStackSpare;

	// stack containing hard evidence on the nodes
	private BooleanList hardEvidenceStack;

	/**
	 * Records which time-free entries a call touched, so the next reset clears only those instead
	 * of every mark array in full.
	 */
	private boolean[] nodeVisited;


	/**
	 * Create a new set for propagation.
	 * 
	 * @param nodeCount
	 */
	public TemporalPropagator(int nodeCount) {
		// Every node index seen by propagate must be below nodeCount, since it indexes these
		// arrays directly.
		this.nodeCount = nodeCount;
		
		// create vectors for time free nodes
		timeFree_NonZeroVisited = new boolean[nodeCount];
        
        timeFree_PropagatedVisited = new boolean[nodeCount];
        
        timeFree_MessagePassVisited = new boolean[nodeCount];
        
        timeFree_InSliceVisited = new boolean[nodeCount];

        nodeVisited = new boolean[nodeCount];

        nodeStackSpare = new NodeList(4);
		timeStackSpare = new IntegerList(4);

        nodeStack = new NodeList(12);
		timeStack = new IntegerList(12);
		hardEvidenceStack = new BooleanList(12);
		
	}
	
	/**
	 * Mark the nodes so they can be processed in topological order.
	 */
	public final void propagate(Node[] orderedNodeArray, Integer[] orderedTimeArray, int startIndex, Integer maxTime, QueryOptions options, Evidence evidence, boolean[] initialize, boolean internal, TriConsumer<Node,Integer,Boolean> perSliceMarginalsAndPropagation, boolean compacted) {

		
		// Time-dependent sets are created or cleared only when maxTime is given; calls without it
		// leave them as they were.
		if (maxTime != null) {
			if (timed_PropagatedVisited == null) {

				// lazily create the sets used for time dependent marking
				timed_PropagatedVisited = new HashSet<Integer>();
				timed_NodeVisited = new HashSet<Integer>();

				timed_NonZeroVisited = new HashSet<Integer>();
				
				timed_MessagePassVisited = new HashSet<Integer>();
				
				timed_InSliceVisited = new HashSet<Integer>();
			} else {
				timed_PropagatedVisited.clear();
				timed_NodeVisited.clear();

				timed_NonZeroVisited.clear();
				
				timed_MessagePassVisited.clear();
				
				timed_InSliceVisited.clear();
			}
		}

		if (dirty) {
			// clear all the state information

			// only the entries of visited nodes need clearing
			for(int i=0;i<nodeCount;i++){
				// Only visited entries can carry marks, because every time-free mark is set after
				// nodeVisited is set for that index.
				if(nodeVisited[i] == true){
					nodeVisited[i] = false;

		            timeFree_MessagePassVisited[i] = false;
		            
		            timeFree_PropagatedVisited[i] = false;
		            
					timeFree_NonZeroVisited[i] = false;
		            
		            timeFree_InSliceVisited[i] = false;
				}
			}
		}
		
		Integer terminalTime = options.getTerminalTime();
		
		PropagationMethod propagation = options.getPropagation();

		// With no evidence and sum propagation, successors are never pushed, so the walk only
		// climbs towards parents.
		int nonZeroEvidenceCount = evidence == null ? 0 : evidence.size();
		
		dirty = true;
		
		nodeStackSpare.count = 0;
		nodeStack.count = 0;
		hardEvidenceStack.size = 0;
		timeStack.count = 0;
		

		// Each seed starts a fresh walk with its flag true, as if reached from a child; marks from
		// earlier seeds still apply, so shared parts are not walked twice.
		for (int orderedIndex = 0; orderedIndex < startIndex; orderedIndex++) {
			
			Node orderedNode = orderedNodeArray[orderedIndex];
			
			Integer orderedTime = orderedTimeArray == null ? null : orderedTimeArray[orderedIndex];

			// these are already in the correct order and we force recursive
			// descent where required.
			nodeStack.count = 1;
			hardEvidenceStack.size = 1;
			timeStack.count = 1;
			
			nodeStack.nodes[0] = orderedNode;
			hardEvidenceStack.values[0] = true;
			timeStack.values[0] = orderedTime;

			while( nodeStack.count > 0) {
				
				// The popped slot is set to null so the stack does not keep the node referenced.
				Node curNode = nodeStack.nodes[--nodeStack.count];
				// release the reference held by the stack
				nodeStack.nodes[nodeStack.count] = null;

				Integer curTime = timeStack.values[--timeStack.count];

				int curIndex;
                if (curTime == null) {
                    curIndex = curNode.getIndex();
                } else {
                    // Example: with nodeCount 10, node 4 at time 3 gets key 34; a time-free node
                    // keeps its plain index.
                    curIndex = curNode.getIndex() + (curTime) * nodeCount;
                }

				EvidenceType evidenceType = EvidenceType.NONE;
				if (nonZeroEvidenceCount != 0) {
					// A single-variable node is looked up directly; a node with several variables
					// is combined by evidenceTypeOf.
					if (curNode.getVariables().size() == 1) {
						evidenceType = evidence.getEvidenceType(curNode.getVariables().get(0), curTime);
					} else {
						evidenceType = evidenceTypeOf(evidence, curTime, curNode.getVariables());
					}
				}
				
		        boolean hardEvidence = hardEvidenceStack.values[--hardEvidenceStack.size];

                if (curTime == null) {
                    nodeVisited[curIndex] = true;
                } else {
                    timed_NodeVisited.add(curIndex);
                }
				
			
				// True means the entry came from a child, or is a soft-evidence node pushed again;
				// a hard-evidence node reached this way pushes nothing.
				if (hardEvidence) {

					if (evidenceType != EvidenceType.HARD) {
						boolean messagePassed;
						if (curTime == null) {
				            messagePassed = timeFree_MessagePassVisited[curIndex];
				        } else {
				        	// time dependent
				        	messagePassed = timed_MessagePassVisited.contains(curIndex);
				        }
						
						// On the first visit from below, the node is emitted and its parents are
						// pushed, each at most once per call.
						if (!messagePassed) {
					        
							if (curTime == null) {
								timeFree_MessagePassVisited[curIndex] = true;
								timeFree_NonZeroVisited[curIndex] = true;
							} else {

								// mark it
								timed_MessagePassVisited.add(curIndex);
								timed_NonZeroVisited.add(curIndex);
							}
							
							// tell the predecessors (recurse up)
							emitNode(terminalTime, perSliceMarginalsAndPropagation, curNode, curTime, curIndex,true);

							pushPredecessors(terminalTime, curNode, curTime);
						}

						boolean alreadyPropagated;
						if (curTime == null) {
							alreadyPropagated = timeFree_PropagatedVisited[curIndex];
				        } else {
				        	alreadyPropagated = timed_PropagatedVisited.contains(curIndex);
				        }
						
						if (!alreadyPropagated) {
							if (curTime == null) {
								timeFree_PropagatedVisited[curIndex] = true;
							} else {
								timed_PropagatedVisited.add(curIndex);
							}
					        
							// Successors are pushed at most once, and only when there is any
							// evidence or under max propagation.
							if (nonZeroEvidenceCount > 0 || propagation == PropagationMethod.MAX) {
								pushSuccessors(maxTime, terminalTime, curNode, curTime, evidenceType);
							}
						}
					}
				} else {

					// A hard-evidence node reached from a parent is emitted and sends the walk up
					// to its parents once, but never on to its children.
					if (evidenceType == EvidenceType.HARD) {
						
						if (curTime == null) {
							timeFree_NonZeroVisited[curIndex] = true;
						} else {
							timed_NonZeroVisited.add(curIndex);
						}
						
						emitNode(terminalTime, perSliceMarginalsAndPropagation, curNode, curTime, curIndex,true);
						
						
						// now we do the message passing
						boolean messagePassed;
						if (curTime == null) {
				            messagePassed = timeFree_MessagePassVisited[curIndex];
				        } else {
				        	// time dependent
				        	messagePassed = timed_MessagePassVisited.contains(curIndex);
				        }
						
						if (!messagePassed) {
					        
							if (curTime == null) {
								timeFree_MessagePassVisited[curIndex] = true;
							} else {

								// mark it
								timed_MessagePassVisited.add(curIndex);
							}

							pushPredecessors(terminalTime, curNode, curTime);
						}
					} else {
						
						boolean alreadyPropagated;
						if (curTime == null) {
							alreadyPropagated = timeFree_PropagatedVisited[curIndex];
				        } else {
				        	alreadyPropagated = timed_PropagatedVisited.contains(curIndex);
				        }
						
						// Already propagated, so this entry adds nothing.
						if (alreadyPropagated) {
							// quick exit
						} else {
							if (curTime == null) {
								timeFree_PropagatedVisited[curIndex] = true;
							} else {
								timed_PropagatedVisited.add(curIndex);
							}
							
							// Under max propagation every node reached from a parent is also
							// emitted and climbs to its parents.
							if(propagation == PropagationMethod.MAX) {
								emitNode(terminalTime, perSliceMarginalsAndPropagation, curNode, curTime, curIndex,true);
								
								pushPredecessors(terminalTime, curNode, curTime);
							} 
					        
							if (nonZeroEvidenceCount > 0 || propagation == PropagationMethod.MAX) {
								pushSuccessors(maxTime, terminalTime, curNode, curTime, evidenceType);
							}	
						}
					}
				}			
			}
		}
	}


	/**
	 * The callback may be null, in which case nothing is emitted. Terminal nodes are reported at
	 * terminalTime instead of their own null time and throw if it is unset. Every call shown
	 * passes filter as true.
	 */
	private void emitNode(Integer terminalTime, TriConsumer<Node,Integer,Boolean> perSliceMarginalsAndPropagation, Node curNode, Integer curTime, int curIndex, boolean filter) {
		if(perSliceMarginalsAndPropagation != null) {
			
			boolean emitted;
			if (curTime == null) {
				emitted = timeFree_InSliceVisited[curIndex];
	        } else {
	        	emitted = timed_InSliceVisited.contains(curIndex);
	        }
			
			if(!emitted){
				
				Integer time = curTime;
				
				if(curNode.getTemporalType() == TemporalType.TERMINAL){				
					requireTerminalTime(terminalTime);
					time = terminalTime;
				}
				
				perSliceMarginalsAndPropagation.accept(curNode,time, filter);
				
				if (curTime == null) {
					timeFree_InSliceVisited[curIndex] = true;
				} else {
					timed_InSliceVisited.add(curIndex);
				}
			}
		}
	}

	/**
	 * HARD only when every variable has hard evidence, NONE when none has any, otherwise SOFT; for
	 * example, 2 hard and 1 without evidence gives SOFT, and an empty collection gives NONE.
	 */
	private static EvidenceType evidenceTypeOf(Evidence evidence, Integer time, NodeVariableCollection variables) {
		int size = variables.size();
		int hard = 0;
		int soft = 0;
		for(int i=0;i<size;i++){
			
			Variable var = variables.get(i);
			
			EvidenceType e = evidence.getEvidenceType(var, time);
			switch(e){
			case NONE:
				break;
			case HARD:
				hard++;
				break;
			case SOFT:
				soft++;
				break;
			default:
				throw new UnsupportedOperationException("Evidence type not supported");
			}
		}
		if(hard == 0 && soft == 0){
			return EvidenceType.NONE;
		}
		if(hard==size){
			return EvidenceType.HARD;
		}
		return EvidenceType.SOFT;
	}
	

	private static void requireTerminalTime(Integer terminalTime) {
		if (terminalTime == null) {
			throw new IllegalStateException("Query requires the terminal time to be set in order to incorporate terminal nodes.");
		}
	}

	/**
	 * Push the successors of a node onto the stacks.
	 * 
	 * @param maxTime
	 * @param terminalTime 
	 * @param curNode
	 * @param curTime
	 * @param evidence
	 */
	private void pushSuccessors(Integer maxTime, Integer terminalTime, Node curNode, Integer curTime, EvidenceType evidence) {
		
		// Pushes each child with flag false at a time set by the two temporal types. A
		// temporal-to-terminal child is pushed time-free, and only at terminalTime. An
		// initial-to-temporal child is pushed at time 0, and a contemporal-to-temporal child at
		// each time up to maxTime; both need maxTime to be given. Any other child is pushed at
		// curTime plus the link's temporal order.
		NodeLinkCollection successors = curNode.getLinksOut();
		
		int limit = successors.size();
		for(int i=0;i<limit;i++){

			Link link = successors.get(i);
			
			Node toNode = link.getTo();
			
			if (toNode.getTemporalType() == TemporalType.TERMINAL && curNode.getTemporalType() == TemporalType.TEMPORAL){

				/*
				 * Current node is temporal, successor is a terminal.
				 */
				
				requireTerminalTime(terminalTime);
				
				// only relevant when the temporal node is at terminal time
				if (curTime.intValue() == terminalTime.intValue()) {
					
					nodeStack.add(toNode);
					hardEvidenceStack.add(false);

					// terminal nodes are time free
					timeStack.add(null);
				}
			} else {
				
				
				if(curNode.getTemporalType() == TemporalType.INITIAL && toNode.getTemporalType() == TemporalType.TEMPORAL){

					// An initial node pointing at a temporal successor links to the temporal node at
					// time 0.
					if (maxTime != null){
						// only propagate to a temporal node if a maxTime is given
						nodeStack.add(toNode);
						hardEvidenceStack.add(false);
						timeStack.add(0);
					}
				} else {
					
					if(curNode.getTemporalType() == TemporalType.CONTEMPORAL && toNode.getTemporalType() == TemporalType.TEMPORAL) {
						
						// only propagate to a temporal node if a maxTime is given
						if (maxTime != null){
							
							// Example: maxTime 2 pushes the child at times 0, 1 and 2.
							for(int i2=0;i2<maxTime + 1;i2++){
								nodeStack.add(toNode);
								hardEvidenceStack.add(false);
								timeStack.add(i2);
							}
						}
					} else {
						// standard propagation

						Integer toTime = null;
						
						// A time-free source may only link with temporal order 0, and its child
						// stays time-free.
						if (curTime == null) {

							// it must be at zero 
							if (link.getTemporalOrder() != 0) {
								throw new IllegalStateException("Internal error: zero temporal order expected.");
							}
						} else {
							// Example: curTime 3 with order 1 gives 4, which is skipped when
							// maxTime is 3.
							toTime = curTime + link.getTemporalOrder();
							
							if (toTime > maxTime) {
								// outside, dont push
								continue;
							}
						}
						
						nodeStack.add(toNode);
						hardEvidenceStack.add(false);
						timeStack.add(toTime);
					}
				}
				
			}
		}

		// Then add the current node again for soft evidence
		if (evidence == EvidenceType.SOFT) {
			nodeStack.add(curNode);
			hardEvidenceStack.add(true);
			timeStack.add(curTime);
		}
	}


	/**
	 * Push all towards the root nodes.
	 * 
	 * @param terminalTime 
	 * @param curNode
	 * @param curTime
	 */
	private void pushPredecessors(Integer terminalTime, Node curNode, Integer curTime) {
		
		// Pushes every parent with flag true, at a time set by the temporal types. A temporal
		// parent of a terminal node is pushed at terminalTime. An initial parent of a temporal
		// node is pushed time-free, and only from time 0. A contemporal parent of a temporal node
		// is pushed time-free from any time. Any other parent is pushed at curTime minus the
		// link's temporal order.
		NodeLinkCollection predecessors = curNode.getLinksIn();
		
		int inSize = predecessors.size();
		for(int i=0;i<inSize;i++){
			
			Link link = predecessors.get(i);
			
			if (curNode.getTemporalType() == TemporalType.TERMINAL && link.getFrom().getTemporalType() == TemporalType.TEMPORAL){

				
				requireTerminalTime(terminalTime);
				
				Node fromNode = link.getFrom();
				nodeStack.add(fromNode);
				hardEvidenceStack.add(true);
			
				// just at the terminal time
				timeStack.add(terminalTime);
				
			} else {
				if(link.getFrom().getTemporalType() == TemporalType.INITIAL && curNode.getTemporalType() == TemporalType.TEMPORAL){
					// Only the time 0 slice of a temporal node links back to an initial parent.
					if(curTime==0){
						nodeStack.add(link.getFrom());	
						hardEvidenceStack.add(true);
						timeStack.add(null);	
					} else {

						// ignore this link as it is outside of range
					}
				} else {
					if (curNode.getTemporalType() == TemporalType.TEMPORAL && link.getFrom().getTemporalType() == TemporalType.CONTEMPORAL) {
						nodeStack.add(link.getFrom());	
						hardEvidenceStack.add(true);
						timeStack.add(null);	
					} else {
						// standard propagation

						Integer fromTime = null;
						if (curTime == null) {

							// this should be a time free node
							if (link.getTemporalOrder() != 0) {
								throw new IllegalStateException("Internal error: zero temporal order expected");
							}
							
						} else {
							// Example: curTime 1 with order 2 gives -1, so that parent is skipped.
							fromTime = curTime - link.getTemporalOrder();
							
							if(fromTime < 0) {
								
								// ignore this link because it is out of range
								continue;
							}
						}

						nodeStack.add(link.getFrom());
						hardEvidenceStack.add(true);
						timeStack.add(fromTime);
					}
					
				}
			}
		}
	}

}
