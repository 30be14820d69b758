package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Provides parameters to control {@link HierarchicalStructuralLearning}
 * <para>
 * By default node groups are added to the structure.
 * </para>
 */
public final class HierarchicalStructuralLearningOptions implements StructuralLearningOptions {

    /**
     * Cancellation and the inference factory start non-null, and their setters reject null, so
     * they are never null.
     */
    private Cancellation cancellation = new DefaultCancellation();
    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();
    /**
     * This collection must be empty when learn is called, or learn throws.
     */
    private LinkConstraintCollection linkConstraints = new LinkConstraintCollection();

    /**
     * Progress may stay null, in which case no progress is reported.
     */
    private StructuralLearningProgress progress;

    private Integer maximumLevels;
    private Integer maximumGroupsPerLevel;
    private Integer maximumClustersPerGroup;
    private boolean addNodeGroups = true;

    /**
     * Maximum levels in the constructed hierarchical structure, or null, meaning there is no limit.
     * @return The value
     */
    public Integer getMaximumLevels() {
        return maximumLevels;
    }

    /**
     * Maximum levels in the constructed hierarchical structure, or null, indicating there is no limit.
     * @param value The value
     * @exception IllegalArgumentException Maximum levels must be >= 1 or null
     */
    public void setMaximumLevels(Integer value) {
        // Setting the current value again returns early, so it skips validation.
        if (this.maximumLevels == null) {
            if (value == null) {
                return;
            }
        } else if (this.maximumLevels.equals(value)) {
            return;
        }

        // A value of 1 builds a single level, and null removes the limit.
        if (value != null && value <= 0) {
            throw new IllegalArgumentException("Maximum levels must be >= 1 or null");
        }

        this.maximumLevels = value;
    }

    /**
     * Determines whether node groups are added to the structure.
     * @return The value
     */
    public boolean getAddNodeGroups() {
        return addNodeGroups;
    }

    /**
     * Determines whether node groups are added to the structure.
     * @param value The value
     */
    public void setAddNodeGroups(boolean value) {
        if (addNodeGroups == value) {
            return;
        }

        addNodeGroups = value;
    }

    /**
     * The maximum groups found for any level, or null meaning the limit will be determined automatically.
     * @return The value
     */
    public Integer getMaximumGroupsPerLevel() {
        return maximumGroupsPerLevel;
    }

    /**
     * The maximum groups found for any level, or null meaning the limit will be determined automatically.
     * @param value The value
     * @exception IllegalArgumentException Maximum groups per level must be >= 2 or null
     */
    public void setMaximumGroupsPerLevel(Integer value) {
        if (this.maximumGroupsPerLevel == null) {
            if (value == null) {
                return;
            }
        } else if (this.maximumGroupsPerLevel.equals(value)) {
            return;
        }

        // At least two, so that a group level can split children into more than one group.
        if (value != null && value < 2) {
            throw new IllegalArgumentException("Maximum groups per level must be >= 2 or null");
        }

        this.maximumGroupsPerLevel = value;
    }

    /**
     * The maximum clusters per group. If null, this is selected automatically.
     * @return The value
     */
    public Integer getMaximumClustersPerGroup() {
        return maximumClustersPerGroup;
    }

    /**
     * The maximum clusters per group. If null, this is selected automatically.
     * @param value The value
     * @exception IllegalArgumentException Maximum clusters per group must be >= 2 or null
     */
    public void setMaximumClustersPerGroup(Integer value) {
        if (this.maximumClustersPerGroup == null) {
            if (value == null) {
                return;
            }
        } else if (this.maximumClustersPerGroup.equals(value)) {
            return;
        }

        // At least two, because a nested latent variable always has two or more candidate states.
        if (value != null && value < 2) {
            throw new IllegalArgumentException("Maximum clusters per group must be >= 2 or null");
        }

        this.maximumClustersPerGroup = value;
    }

    /**
     * Gets the inference factory used during learning.
     * The default is an instance of {@link RelevanceTreeInferenceFactory}.
     * @return The value
     */
    public InferenceFactory getInferenceFactory() {
        return inferenceFactory;
    }

    /**
     * Sets the inference factory used during learning.
     * The default is an instance of {@link RelevanceTreeInferenceFactory}.
     * @param value The value
     * @exception NullPointerException value
     */
    public void setInferenceFactory(InferenceFactory value) {
        if (this.inferenceFactory == null) {
            if (value == null) {
                return;
            }
        } else if (this.inferenceFactory.equals(value)) {
            return;
        }

        // Null is rejected, because learning always builds inference through this factory.
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.inferenceFactory = value;
    }

    /**
     * Gets the optional link constraints.
     * @return The value
     */
    @Override
    public LinkConstraintCollection getLinkConstraints() {
        return linkConstraints;
    }

    /**
     * Gets or sets the progress reporter.
     * @return The value
     */
    @Override
    public StructuralLearningProgress getProgress() {
        return progress;
    }

    /**
     * Gets or sets the progress reporter.
     * @param value The value
     */
    @Override
    public void setProgress(StructuralLearningProgress value) {
        if (this.progress == null) {
            if (value == null) {
                return;
            }
        } else if (this.progress.equals(value)) {
            return;
        }
        this.progress = value;
    }

    /**
     * Gets or sets the object used to cancel this operation.
     * The default is an instance of {@link DefaultCancellation}.
     * @return The value
     */
    @Override
    public Cancellation getCancellation() {
        return cancellation;
    }

    /**
     * Gets or sets the object used to cancel this operation.
     * The default is an instance of {@link DefaultCancellation}.
     * @param value The value
     * @exception NullPointerException value
     */
    @Override
    public void setCancellation(Cancellation value) {
        // Compared by reference. A different instance always replaces the current one.
        if (this.cancellation == value) {
            return;
        }

        if (value == null) {
            throw new NullPointerException("value");
        }

        this.cancellation = value;
    }
}
