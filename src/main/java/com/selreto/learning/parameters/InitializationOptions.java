package com.selreto.learning.parameters;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Settings used to initialize distributions.
 */
public final class InitializationOptions implements Cloneable
{
	private boolean initializeDistributions = true;

    /**
     * Gets or sets a value indicating if distributions should be initialized. Default true.
     */
    public final boolean getInitializeDistributions()
    {
        return initializeDistributions;
    }

    public final void setInitializeDistributions(boolean value)
    {
        if (initializeDistributions == value)
		// no change
		{
			return;
		}
		initializeDistributions = value;
    }

    /**
     * This controls the initialization method used.
     */
    private static final com.selreto.learning.parameters.InitializationMethod DEFAULT_METHOD = com.selreto.learning.parameters.InitializationMethod.AUTO;
    /**
     * Never null after construction, since the constructor sets it to DEFAULT_METHOD.
     */
    private InitializationMethod method;

    public final com.selreto.learning.parameters.InitializationMethod getMethod()
    {
        return method;
    }

    public final void setMethod(com.selreto.learning.parameters.InitializationMethod value)
    {
        if (method == value)
		// no change
		{
			return;
		}

		method = value;
    }

    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Always returns an empty string.
        sb.append("");

        return sb.toString();
    }

    private double samplingProbability = .05;
    private int maximumSupport = 5;

    /**
     * Gets or sets the maximum number of states a discrete variable can have before initialization through sampling is used. Default 5.
     * If a variable has more than this number of state then the sampling probability will be typically used for each initialization count.
     * As long as the chance of observing at least one such state for a discrete variable is reasonable then the distribution will not remain uniformly initialized.
     */
    public final int getMaximumSupport()
    {
        return maximumSupport;
    }

    public final void setMaximumSupport(int value)
    {
        // Zero is accepted; only negative values are rejected.
        if (value < 0)
        {
            throw new IllegalArgumentException("Value cannot be negative.");
        }
        if (maximumSupport == value)
        {
            // no change
            return;
        }

        maximumSupport = value;
    }
	/**
     * This controls the probability of sampling a row.
     * Only applies if the method is set to <seealso cref="InitializationMethod#SAMPLING"/>.
     */

    public final double getSamplingProbability()
    {
        return samplingProbability;
    }

    /**
     * Gets or sets the probability of sampling a row when initializing. Default 0.05.
     */
    public final void setSamplingProbability(double value)
    {
		// Both bounds are inclusive, so 0.0 and 1.0 are accepted.
		if (value < 0.0 || value > 1.0)
		{
			throw new IllegalArgumentException("Value must be between 0 and 1");
		}
    	if (samplingProbability == value)
		{
			return;
		}

		samplingProbability = value;    
	}

    InitializationOptions()
    {
    	method = DEFAULT_METHOD;
    }

    /**
     * A shallow clone is enough because every field is a primitive or an enum, so the copy shares
     * no mutable state.
     */
    final InitializationOptions copy()
    {
        try
        {
            InitializationOptions result = (InitializationOptions) clone();
            return result;
        }
        catch (CloneNotSupportedException ex)
        {
            // Not expected, since the class implements Cloneable.
            throw new UnsupportedOperationException();
        }
    }

    final void writeXml(XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeAttribute("samplingProbability", javax.xml.bind.DatatypeConverter.printDouble(samplingProbability));
        writer.writeAttribute("maximumSupport", javax.xml.bind.DatatypeConverter.printInt(maximumSupport));
        writer.writeAttribute("initializeDistributions", javax.xml.bind.DatatypeConverter.printBoolean(initializeDistributions));

        // The written names differ from the enum names (SAMPLING is written as randomSampling), so
        // readXml must map the same strings back.
        final /* enum */String methodValue_auto = "auto";
        final /* enum */String methodValue_randomSampling = "randomSampling";
        final /* enum */String methodValue_clustering = "clustering";
        String methodValue;
        switch (method)
        {
            case AUTO:
                methodValue = methodValue_auto;
                break;
            case SAMPLING:
                methodValue = methodValue_randomSampling;
                break;
            case CLUSTERING:
                methodValue = methodValue_clustering;
                break;
            // Reached only if a new InitializationMethod constant is added without a name here.
            default:
                throw new IllegalStateException();
        }

        writer.writeAttribute("method", methodValue);
    }

    final void readXml(XMLStreamReader reader)
    {
        String str;

        // samplingProbability, maximumSupport and initializeDistributions are read as if always
        // written, matching writeXml, which always writes them.
        str = reader.getAttributeValue("", "samplingProbability");
        samplingProbability = javax.xml.bind.DatatypeConverter.parseDouble(str);

        str = reader.getAttributeValue("", "maximumSupport");
        maximumSupport = javax.xml.bind.DatatypeConverter.parseInt(str);

        str = reader.getAttributeValue("", "initializeDistributions");
        initializeDistributions = javax.xml.bind.DatatypeConverter.parseBoolean(str);

        str = reader.getAttributeValue("", "method");
        // An absent or empty method attribute keeps the current method.
        if (!(ParameterLearningUtils.isEmptyString(str)))
        {
            final /* enum */String methodValue_auto = "auto";
            final /* enum */String methodValue_randomSampling = "randomSampling";
            final /* enum */String methodValue_clustering = "clustering";
            if (str != null && str.equals(methodValue_randomSampling))
            {
                method = com.selreto.learning.parameters.InitializationMethod.SAMPLING;
            }
            else if (str != null && str.equals(methodValue_clustering))
            {
                method = com.selreto.learning.parameters.InitializationMethod.CLUSTERING;
            }
            else if (str != null && str.equals(methodValue_auto))
            {
                method = com.selreto.learning.parameters.InitializationMethod.AUTO;
            }
            else
            {
                // An unrecognised method name throws rather than falling back to a default.
                throw new IllegalStateException();
            }
        }   // else it keeps its current value
    }
}
