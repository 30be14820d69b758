package com.selreto.learning.parameters;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/** 
* Prior distribution.
*/
public final class Priors implements Cloneable {
    private static final DiscretePriorMethod defaultDiscretePriorMethod = DiscretePriorMethod.UNIFORM;
    
    // min value is 0.0
    private double simpleVariance = 0.000;
    // min value is 0.0
    private double continuous = 1.0;
    // min value is 0.0
    private double discrete = 1.0;
    /**
     * Defaults: simpleVariance 0, continuous 1, discrete 1, global covariance included, discrete
     * method UNIFORM.
     */
    private boolean includeGlobalCovariance = true;
    private DiscretePriorMethod discretePriorMethod = defaultDiscretePriorMethod;

    Priors()
    {
    }

    /**
     * All fields are primitives or an enum, so the shallow clone is a full copy.
     */
    final Priors copy()
    {
        Priors copy;
        try
        {
            copy = (Priors) this.clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException();
        }
        return copy;
    }   

    /**
     * Writes attributes onto the element the caller has open (C inside ParameterLearningOptions).
     * The names must match those in readXml.
     */
    final void writeXml(XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeAttribute("simpleVariance", DatatypeConverter.printDouble(this.simpleVariance));
        writer.writeAttribute("continuous", DatatypeConverter.printDouble(this.continuous));
        writer.writeAttribute("discrete", DatatypeConverter.printDouble(this.discrete));
        writer.writeAttribute("includeGlobalCovariance", DatatypeConverter.printBoolean(this.includeGlobalCovariance));
        writer.writeAttribute("discretePriorMethod", ParameterLearningUtils.priorMethodName(this.discretePriorMethod));
    }

    /**
     * Reads from the current start element. No default is applied for a missing attribute. Values
     * are assigned directly, without the setters' non-negative checks.
     */
    final void readXml(XMLStreamReader reader)
    {
        this.simpleVariance = DatatypeConverter.parseDouble(reader.getAttributeValue("", "simpleVariance"));
        this.continuous = DatatypeConverter.parseDouble(reader.getAttributeValue("", "continuous"));
        this.discrete = DatatypeConverter.parseDouble(reader.getAttributeValue("", "discrete"));
        this.includeGlobalCovariance = DatatypeConverter.parseBoolean(reader.getAttributeValue("", "includeGlobalCovariance"));
        this.discretePriorMethod = ParameterLearningUtils.priorMethodFromName(reader.getAttributeValue("", "discretePriorMethod"));
    }    

    /** 
     * The string representation of the instance.
    */
    @Override
    public final String toString() 
    {
        return "";
    }

    /** 
     * Sets prior values to zero
    */
    public final void zeroAll() 
    {
        // discretePriorMethod and includeGlobalCovariance are left unchanged.
        this.simpleVariance = 0.0;
        this.continuous = 0.0;
        this.discrete = 0.0;
    }

    /** 
     * Used in independent continuous distributions. Default value is zero.
    */
    public final double getSimpleVariance() {
        return simpleVariance;
    }

    public final void setSimpleVariance(double value)
    {
        // The equality check runs first, so setting the current value skips validation. Zero is
        // accepted.
        if (this.simpleVariance == value) {
            return;
        }
        if (value < 0.0) { 
            throw new IllegalArgumentException("Value must be non negative.");
        }
        this.simpleVariance = value;
    }

    /** 
     * The method to use to calculate discrete prior hyperparameters.
     * <p>
     * Default value is {@link DiscretePriorMethod#UNIFORM}
     * </p>
    */
    public final DiscretePriorMethod getDiscretePriorMethod() {
        return discretePriorMethod;
    }
    /**
     * No null check is made here.
     */
    public final void setDiscretePriorMethod(DiscretePriorMethod value)
    {
        if (this.discretePriorMethod == value) {
            return;
        }
        this.discretePriorMethod = value;
    }

    /** 
     * The relative influence of prior hyperparameters specified for continuous nodes as compared to the strength
     * of the number of cases.
     * <p>
     * Default value is 1.
     * </p>
    */
    public final double getContinuous() {
        return continuous;
    }

    public final void setContinuous(double value) {
        if (this.continuous == value) {
            return;
        }
        if (value < 0.0) {
            throw new IllegalArgumentException("Value cannot be negative.");
        }
        this.continuous = value;
    }

    /** 
     * A value which determines whether to include a global additional covariance (W).
     * <p>
     * Default value is true.
     * </p>
    */
    public final boolean getIncludeGlobalCovariance() {
        return includeGlobalCovariance;
    }
    
    public final void setIncludeGlobalCovariance(boolean value) {
        if (this.includeGlobalCovariance == value)	{
            return;
        }
        this.includeGlobalCovariance = value;
    }

    /** 
     * The relative influence of prior hyperparameters specified for discrete nodes as compared to the strength
     * of the number of cases.
     * <p>
     * Default value is 1.
     * </p>
    */
    public final double getDiscrete() {
        return discrete;
    }

    public final void setDiscrete(double value) {
        if (this.discrete == value) {
            return;
        }
        if (value < 0) {
            throw new IllegalArgumentException("Value cannot be negative.");
        }
        this.discrete = value;
    }
}
