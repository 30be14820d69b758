package com.selreto;

/**
 * Receives the changes made to a network. Collection changes are reported twice: with complete
 * false before the change and with complete true after it.
 */
public interface NetworkMonitor {

    void nodeCollectionChange(int index, Node newNode, Node oldNode, CollectionAction action, boolean complete);

    void linkCollectionChange(int index, Link newLink, Link oldLink, CollectionAction action, boolean complete);

    void variableCollectionChange(int index, Variable newVariable, Variable oldVariable, CollectionAction action, boolean complete);

    void statesCollectionChange(Variable variable, int index, State newState, State oldState, CollectionAction action, boolean complete);

    void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution);

    void noisyNodeTypeChanged(Node node, NoisyType newType, NoisyType oldType);

    void noisyOrderChanged(Link link, NoisyOrder newOrder, NoisyOrder oldOrder);
}
