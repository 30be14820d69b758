package com.selreto.learning.parameters;

import java.util.HashMap;

/**
 * Distributions by node and distribution key.
 */
final class NodeDistributionMap<N, K, V> extends HashMap<N, HashMap<K, V>> {
}
