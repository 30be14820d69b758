package com.selreto;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Represents a node within a Bayesian network model.
 */
public final class Node implements Cloneable {

	/**
	 * Stays -1 while the node is outside a network; the network assigns the index through
	 * setIndex.
	 */
	private int index = -1;
	private String name;
	private String description;
	private Network network;
	
	private NodeLinkCollection links;
	/** 
	 * Incoming links (those for which this node is the target node).
	 */
	private NodeLinkCollection linksIn;
	/** 
	 * Outgoing links (those for which this node is the source node).
	 */
	private NodeLinkCollection linksOut;	
	
	private NodeVariableCollection variables;
	private NodeDistributions distributions;
	private NodeDistributionOptions distributionOptions;
	private NodeGroupCollection groups;
	
	private Bounds bounds = new Bounds(0,0,0,0);
	private CustomPropertyCollection customProperties;
	private TemporalType temporalType = TemporalType.CONTEMPORAL;
	
	/**
	 * Creates a copy of this node that does not belong to a network.
	 */
	public final Node copy() {
		// Object.clone is shallow, so every collection field still points at this node's objects
		// until initialize replaces them below.
		Node clone;
		try {
			clone = (Node) this.clone();
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException();
		}
		
		// The copy belongs to no network, so it gets the same index and network as a freshly
		// constructed node.
		clone.index = -1;
		clone.network = null;
		// Gives the copy its own empty collections, bound to the copy. Name, description, bounds
		// and temporal type keep the values copied by clone.
		clone.initialize(null);
		
		// Replaces the default options made by initialize, so the noisy type and zero-intercept
		// setting carry over.
		clone.distributionOptions = this.distributionOptions.copy();
		// copy() leaves the options detached, and setNoisyType dereferences the node, so the
		// options must be reattached here.
		clone.distributionOptions.setNode(clone);
		
		// Distributions are not carried over; the copy starts without the source's tables.
		clone.getDistributions().reset();
		
		// variables
		for (Variable v : this.variables) {
			// Each variable is copied, so the two nodes never share a Variable instance.
			clone.getVariables().add(v.copy());
		}
		
		// initialize has just created this collection, so anything already in it means the copy is
		// not independent.
		if (clone.customProperties.size()!=0) {
			throw new IllegalStateException();
		}
		for (CustomProperty p : customProperties) {
			CustomProperty p2 = p.copy();
			clone.customProperties.add(p2);
		}
		
		if (clone.groups.size()!=0) {
			throw new IllegalStateException();
		}
		// Group entries are strings and are added unchanged.
		for (String s : groups) {
			clone.getGroups().add(s);
		}		
		
		return clone;
	}	
	
	/**
	 * Creates an instance of a Node with no name.
	 */
	public Node() {
		// A null list gives a node with no variables.
		initialize(null);
	}

	/**
	 * Initializes a node with a given variable.
	 */
	public Node(Variable variable) {
		initialize(Arrays.asList(variable));
		// The node takes its name from the variable.
		this.setName(variable.getName());
	}

	/**
	 * Initializes a node with a single variable defined using the specified parameters.
	 */
	public Node(String name, VariableValueType valueType, VariableKind kind) {
		Variable variable = new Variable(name,valueType, kind);
		initialize(Arrays.asList(variable));
		this.setName(name);
	}

	/**
	 * Initializes a node with a single variable defined using the specified parameters.
	 */
	public Node(String name, VariableValueType valueType) {
		Variable variable = new Variable(name,valueType);
		initialize(Arrays.asList(variable));
		this.setName(name);
	}	
	
	/**
	 * Initializes a node with a single discrete variable using the specified parameters.
	 */
	public Node(String name, int states) {
		// Only negative counts are rejected; zero states is accepted here.
		if (states<0) {
			throw new IllegalArgumentException("states");
		}
		Variable v = new Variable(name, states);
		initialize(Arrays.asList(v));
		this.setName(name);
	}
	
	/**
	 * Initializes a node with a single discrete variable using the specified parameters.
	 */
	public Node(String name, String[] states) {
		if (states==null) {
			throw new NullPointerException("states");
		}
		Variable v = new Variable(name, states);
		initialize(Arrays.asList(v));
		this.setName(name);
	}
	
	/**
	 * Initializes a node with a single discrete variable using the specified parameters.
	 */	
	public Node(String name, State... states) {
		
		if (states==null) {
			throw new NullPointerException("states");
		}
		
		Variable v = new Variable(name, states);
		initialize(Arrays.asList(v));
		this.setName(name);
	}
	
	/**
	 * Initializes a node with the given variables.
	 */
	public Node(String name, Variable... variables) {
		if (variables==null) {
			throw new NullPointerException("variables");
		}
		initialize(Arrays.asList(variables));
		this.setName(name);
	}

	/**
	 * Initializes a node with the given variables.
	 */
	public Node(String name, java.util.List<Variable> variables) {
		if (variables==null) {
			throw new NullPointerException("variables");
		}
		initialize(variables);
		this.setName(name);
	}
	
	/**
	 * Gets a collection of custom properties which can optionally
	 * be used as meta data for this node. 
	 */
	public final CustomPropertyCollection getCustomProperties() {
		return customProperties;
	}	
	
	/**
	 * Gets a collection of groups that this node belongs to.
	 */
	public final NodeGroupCollection getGroups() {
		return groups;
	}

	/**
	 * Gets the kind of temporal node this is.
	 */
	public final TemporalType getTemporalType() {
		return temporalType;
	}
	
	/**
	 * Sets the kind of temporal node this is.
	 */
	public final void setTemporalType(TemporalType value) {
		// The no-change return comes first, so setting the current value on a node in a network
		// does not throw.
		if (value==temporalType) {
			return;
		}
		
		if (this.network != null) {
			throw new IllegalStateException("TemporalType cannot be changed if a node belongs to a network.");
		}
		temporalType = value;
	}
	
	/**
	 * Gets a collection of distribution options for this node.
	 */
	public final NodeDistributionOptions getDistributionOptions() {
		return this.distributionOptions;
	}

	/**
	 * Gets the bounds of this node.
	 */
	public final Bounds getBounds() {
		return this.bounds;
	}
	/**
	 * Sets the bounds of this node.
	 */
	public final void setBounds(Bounds value) {
		
		if (null==value) {
			throw new NullPointerException();
		}
		
		// Zero is allowed for every field, so an empty box at the origin is valid.
		if (value.getX()<0 || value.getY()<0 || value.getHeight()<0 || value.getWidth()<0) {
			throw new IllegalArgumentException("Value cannot be negative.");
		}
		
		bounds = value;
	}
	
	/**
	 * Gets the string representation of this node.
	 */	
	@Override
	public final String toString() {
		// Never returns null; an unnamed node prints as an empty string.
		if (name==null) {
			return "";
		} else {
			return name;
		}
	}	
	
	/**
	 * Called by every constructor and by copy. Every collection is replaced with a fresh one, and
	 * variables start from the given list (null for none).
	 */
	private void initialize(java.util.List<Variable> variables) {
		distributionOptions = new NodeDistributionOptions(this);		
		links = new NodeLinkCollection(this, new ArrayList<Link>());
		linksIn = new NodeLinkCollection(this, new ArrayList<Link>());
		linksOut = new NodeLinkCollection(this, new ArrayList<Link>());
		
		this.variables = new NodeVariableCollection(this, variables);
		distributions = new NodeDistributions(this);

		groups = new NodeGroupCollection(this, null);
		customProperties = new CustomPropertyCollection(this);
	}
	
	final void notifyCollectionChanged(StateCollection sc, int index, State state, State tag, CollectionAction action, boolean resizeCategoricalLevels)
	{
		// Changing the number of categorical levels makes the existing tables the wrong size, so
		// they are cleared before the network is told.
		if (resizeCategoricalLevels)
		{
			this.resetDistributions();
		}
		
		// Reads the network field once, so the null check and the call use the same reference.
		Network net;
		if ((net = network)!=null) {
			net.notifyCollectionChanged(sc,index,state,tag, action, resizeCategoricalLevels);
		}
	}
	
	final void resetDistributions() {
		// Guards calls that arrive before initialize has assigned distributions.
		if (distributions==null) {
			return;
		}
		// clear all distributions
		distributions.resetFrom(0);
		
		// clear any distributions for link-defined distributions
		for (int i=0,res = linksOut.size();i<res; i++) {
			// Children use this node's variables as parents, so their tables from the link's
			// temporal order onward are cleared too.
			Link l = linksOut.get(i);
			NodeDistributions d = l.getTo().getDistributions();
			d.resetFrom(l.getTemporalOrder());
		}
	}
	
	/**
	 * Creates a new distribution with the given temporal order.
	 */
	public final Distribution newDistribution(int temporalOrder) {
		return newDistribution(new NodeDistributionKey(temporalOrder, null));
	}
	
	/**
	 * Creates a new distribution for the given key.
	 */
	public final Distribution newDistribution(NodeDistributionKey key) {
		return newDistribution(key, NodeDistributionKind.PROBABILITY);
	}

	/**
	 * Creates a new distribution of the given kind and default temporal order.
	 */
	public final Distribution newDistribution(NodeDistributionKind kind) {
		return newDistribution(NodeDistributionKey.getDefault(), kind);
	}
	
	/**
	 * Creates a new distribution of the given kind for the given key.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final Distribution newDistribution(NodeDistributionKey key, NodeDistributionKind kind) {
		// default table factory
		return createDistribution(key, kind, new DistributionFactory() {
			@Override
			public final Object create(Object parameter) {

				java.util.List<VariableContext> variables = (java.util.List<VariableContext>) parameter;
				
				return new Table(variables);
			}								
		}, new DistributionFactory() {
			/**
			 * Creates a new CLGaussian.
			 */
			@Override
			public final Object create(Object parameter) {

				java.util.List<VariableContext> variables = (java.util.List<VariableContext>) parameter;
				
				return new CLGaussian(variables);
			}
		});
	}
	
	final Distribution createDistribution(NodeDistributionKey key, NodeDistributionKind baseKind, DistributionFactory<java.util.List<VariableContext>, Table> tableFactory, DistributionFactory<java.util.List<VariableContext>, CLGaussian> gaussianFactory) {

		distributions.ensureOrder(key.getOrder());
		
		// A related node must belong to the same network as this node; two nodes with no network
		// also pass.
		if (key.getRelatedNode()!=null) {
			if (this.network != key.getRelatedNode().getNetwork()) {
				throw new IllegalArgumentException(String.format("Related node [%s] does not belong to the same network.", key.getRelatedNode().getName()));
			}
		}
		
		// Noisy nodes need a related node on every key, and other nodes must not have one.
		if (this.distributionOptions.getNoisyType()!=NoisyType.NONE) {
			
			if (key.getRelatedNode()==null) {
				throw new IllegalArgumentException("A noisy node is specified using multiple distributions.  One for each parent and a leak distribution.  Set the related node property to a parent, or set it to the current node to set the leak distribution.");
			}				
		} else {
			if (key.getRelatedNode()!=null) {
				throw new IllegalArgumentException("The related node should only be used when setting distributions on a noisy node.");
			}
		}
		
		// Experience tables mark the parent variables as head; probability and fading tables mark
		// them as tail.
		HeadTail parentHeadTail = HeadTail.TAIL;
		if (baseKind == NodeDistributionKind.EXPERIENCE) {
			parentHeadTail = HeadTail.HEAD;
		}
		
		if (this.distributionOptions.getNoisyType()!=NoisyType.NONE) {
			// noisy nodes have one distribution per parent plus a leak distribution
			
			if (key.getOrder()>0) {
				throw new UnsupportedOperationException("Temporal orders greater than 0 are not supported for noisy nodes.");
			}
			// A key related to the node itself selects the leak. For probability it holds only
			// this node's variables; for experience or fading the variable list is empty.
			if (key.getRelatedNode() == this) {
				// leak
				java.util.List<VariableContext> variables = new ArrayList<VariableContext>();
				if (baseKind == NodeDistributionKind.PROBABILITY) {
					// this node's variables
					for (Variable v : this.variables) {
						variables.add(new VariableContext(v));
					}		
				}
				return tableFactory.create(variables);
				
			} else {
				// parent
				java.util.List<VariableContext> variables = new ArrayList<VariableContext>();
				// Parent table: the parent's variables first, then this node's variables as head.
				for (Variable v : key.getRelatedNode().getVariables()) {
					variables.add(new VariableContext(v, parentHeadTail));
				}
				if (baseKind == NodeDistributionKind.PROBABILITY) {
					// then this node's variables
					for (Variable v : this.variables) {
						variables.add(new VariableContext(v, HeadTail.HEAD));
					}
				}
				Table t2 = tableFactory.create(variables);
				if (t2!=null) {
					if (baseKind == NodeDistributionKind.PROBABILITY) {
						// Probability tables are filled by setNoisy, experience tables start at 0
						// and fading tables start at 1.
						NetworkSerializer.setNoisy(t2,this, variables);
					}
					if (baseKind == NodeDistributionKind.EXPERIENCE) {
						t2.setAll(0);
					} else if (baseKind == NodeDistributionKind.FADING) {
						t2.setAll(1);
					}
				}
				return t2;
			}
		} else {		
			Table t2;
			int order = key.getOrder();
			boolean hasContinous = false;
			java.util.List<VariableContext> variables = new ArrayList<VariableContext>();
			// Only links whose temporal order is no greater than the requested order contribute.
			// For order 1, links of order 0 and 1 count and order 2 is skipped.
			for (int i=0,res = linksIn.size();i<res;i++) {
				Link l = linksIn.get(i);
				if (l.getTemporalOrder()>order) {
					continue;
				}
				Node n = l.getFrom();
				// An INITIAL parent contributes only to the order-0 distribution.
				if (n.getTemporalType() == TemporalType.INITIAL) {
					if (order>0) {
						continue;
					}
				}
				for (int j=0,res2= n.getVariables().size();j<res2;j++) {
					Variable v = n.getVariables().get(j);
					
					if (v.getValueType()==VariableValueType.CONTINUOUS) {
						hasContinous = true;
					}
					
					// The time is the negative of the link's order; a link of order 2 uses time
					// -2.
					Integer time = NetworkSerializer.timeFor(v, -l.getTemporalOrder());
					variables.add(new VariableContext(v, time, parentHeadTail));
				}
			}
			if (baseKind == NodeDistributionKind.PROBABILITY) {
			    // this node's variables
			    for (int i = 0, res = this.variables.size(); i< res; i++) {
			        Variable v = this.variables.get(i);
			    	 
			    	Integer time = NetworkSerializer.defaultTime(v);
			    	
			    	if (v.getValueType()==VariableValueType.CONTINUOUS) {
			    		hasContinous = true;
			    	}
			    	
			        variables.add(new VariableContext(v, time, HeadTail.HEAD));
			    }
			}
			
			// Any continuous variable means a CLGaussian, and only probability kind is allowed
			// then.
			if (hasContinous) {
			
				if (baseKind != NodeDistributionKind.PROBABILITY) {
					throw new UnsupportedOperationException(String.format("The kind requested [%s] is not currently supported for distributions with continuous variables.", baseKind));
				}
				
				CLGaussian gaussian;
				
				gaussian = gaussianFactory.create(variables);

				if (null!=gaussian) {			    	
					// determine if we need init all values to 1
					boolean init = true;
			        VariableContextCollection sortedVariables = gaussian.getTable().getSortedVariables();
			        for (int i=0,res=sortedVariables.size();i<res;i++) {
			            VariableContext vc = sortedVariables.get(i);
			            if (vc.isHead()) {
			                init = false;break;
			            }
			        }
			        if (init) {
			            gaussian.getTable().setAll(1);
			        }
			    }
				return gaussian;
			} else {

				t2 = tableFactory.create(variables);
				
				if (t2!=null) {
					// Experience tables start at 0 and fading tables at 1; probability tables keep
					// what the factory produced.
					if (baseKind == NodeDistributionKind.EXPERIENCE) {
						t2.setAll(0);
					} else if (baseKind == NodeDistributionKind.FADING) {
						t2.setAll(1);
					}
				}
				
				return t2;
			}
		}
	}
	
	/**
	 * Creates a new distribution with default temporal order.
	 */
	public final Distribution newDistribution() {
		return newDistribution(0);
	}
	
	/**
	 * Gets distribution at temporal order zero. The default is null.
	 */
	public final Distribution getDistribution() {
		// A noisy node holds one table per parent plus a leak, so there is no single full table to
		// return.
		if (this.distributionOptions.getNoisyType()!=NoisyType.NONE) {
			throw new UnsupportedOperationException("Getting or setting the full distribution for a noisy node is not supported, except via a query. It may be that the current operation, such as inference, does not support noisy nodes.");
		}		
		return distributions.get(0);
	}
	
	/**
	 * Sets distribution at temporal order zero. The default is null.
	 */
	public final void setDistribution(Distribution value) {
		if (this.distributionOptions.getNoisyType()!=NoisyType.NONE) {
			throw new UnsupportedOperationException("Getting or setting the full distribution for a noisy node is not supported, except via a query. It may be that the current operation, such as inference, does not support noisy nodes.");
		}
		
		// Setting the same instance again is a no-op.
		if (distributions.get(0) == value) {
			return;
		}
		distributions.set(new NodeDistributionKey(0,null), value);
	}
	
	/**
	 * Gets a collection of distributions for this node.
	 */
	public final NodeDistributions getDistributions() {
		return distributions;
	}

	/** 
	 * Gets the name of this node.
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Sets the name of this node.
	 * @param value the new name
	 */
	public final void setName(String value) {
		// Null-safe equality check; an unchanged name returns before any registration.
		if (name==null) {
			if (value==null) {
				return;
			}
		} else {
			if (name.equals(value)) {
				return;
			}
		}

		boolean syncVariable = false;
		// The variable is renamed only when the global flag is on, the node has exactly one
		// variable, and that variable's name matches the current node name. Node "A" holding
		// variable "A", renamed to "B", renames both; variable "X" would stay.
		if (Network.getSyncNodeVariableName()) {
			// if single variable and same name then will also be synced
			if (variables.size()==1) {
				syncVariable = variables.get(0).getName()==null?name==null : variables.get(0).getName().equals(name);
			}
		}

		// Registration runs before anything is renamed, so if it throws, the node and variable
		// keep their old names.
		if (null!=this.network) {
			network.getNodes().checkNameAvailable(value);
			if (syncVariable) {
				network.getVariables().checkNameAvailable(value);
			}
		}
		
		if (this.network!=null) {
			// renameNode needs the old name, so it must run before name is assigned.
			this.network.getNodes().renameNode(this, value, name);
		}
		name = value;
		
		if (syncVariable) {
			// the variable has the same name as the node, so it is renamed as well
			variables.get(0).setName(value);
		}
	}
	
	/**
	 * Gets a description for the node. This might be used when displaying it to a user.
	 */
	public final String getDescription() {
		return description;
	}
	
	/**
	 * Sets a description for the node. This might be used when displaying it to a user.
	 */
	public final void setDescription(String value) {
		if (description==null) {
			if (value==null) {
				return;
			}
		} else {
			if (description.equals(value)) {
				return;
			}
		}
		description = value;
	}

	/**
	 * Gets the parent network for this node.
	 */
	public final Network getNetwork() {
		return this.network;
	}
	
	/**
	 * Package-private; set by the network when a node is added or removed.
	 */
	final void setNetwork(Network network) {
		this.network = network;
	}	
	
	/**
	 * Gets a collection of the links that are either incoming or outgoing with this node.
	 */
	public final NodeLinkCollection getLinks() {
		return links;
	}

	/**
	 * Gets a collection of the variables that are part of this node.
	 */
	public final NodeVariableCollection getVariables() {
		return variables;
	}
	
	/** 
	 * Gets a collection of incoming links.
	 */
	public final NodeLinkCollection getLinksIn() {
		return linksIn;
	}

	/**
	 * Gets a collection of outgoing links.
	 */
	public final NodeLinkCollection getLinksOut() {
		return linksOut;
	}
	
	/**
	 * Gets the index of this node within the network.
	 * A value of -1 indicates the node is not part of a network.
	 */
	public final int getIndex() {
		return index;
	}
	
	final void setIndex(int value) {
		index = value;
	}	
}
