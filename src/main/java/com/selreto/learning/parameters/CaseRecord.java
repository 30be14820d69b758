package com.selreto.learning.parameters;

/**
 * A case kept for a node.
 */
final class CaseRecord {
}
