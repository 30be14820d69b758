package com.selreto.learning.parameters;

/**
 * The query one distribution needs in the E-step.
 */
final class LearningTask {
}
