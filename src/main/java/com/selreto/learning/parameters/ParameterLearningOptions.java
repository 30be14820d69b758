package com.selreto.learning.parameters;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Stop;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/** 
 * Options which control parameter learning
*/
public final class ParameterLearningOptions implements Cloneable
{
    /**
     * Null means no explicit tolerance. getToleranceOrDefault then picks a default from the
     * convergence method. The nullable fields tolerance, maximumConcurrency and seed are written
     * to XML only when set. On reading, a missing or empty attribute turns them back into null.
     */
    private Double tolerance = null;
    /**
     * Never negative, because the setter rejects negative values. Zero is accepted. Unlike the
     * nullable fields, this value is always written to XML.
     */
    private int maximumIterations = 100;
    private Integer maximumConcurrency = null;
    private Integer seed;
    private boolean monitorLogLikelihood;
    private boolean calculateStatistics = true;
    private boolean saveHyperparameters = false;
    private InitializationOptions initialization = new InitializationOptions();
    private Priors priors = new Priors();
	private ConvergenceMethod convergenceMethod = ConvergenceMethod.LOG_LIKELIHOOD;
	private TimeSeriesMode timeSeriesMode = TimeSeriesMode.PINNED;
    private ParameterLearningProgress progress;
    /**
     * stopping and cancellation are never null: the setters reject null, and copy gives each copy
     * new instances.
     */
    private Stop stopping = new StopFlag();
    private Cancellation cancellation = new DefaultCancellation();

    /**
     * Shallow clone, then replace whatever must not be shared. Initialization and priors are
     * copied, so changing them on the copy leaves this instance alone. The progress callback is
     * cleared, and stopping and cancellation are new, so stopping or cancelling one run does not
     * touch the other.
     */
    final ParameterLearningOptions copy()
    {
        ParameterLearningOptions copy;
        try	{
            copy = (ParameterLearningOptions) this.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice, because the class implements Cloneable.
            throw new UnsupportedOperationException();
        }
        copy.setCancellation(new DefaultCancellation());
        copy.initialization = this.initialization.copy();
        copy.priors = this.priors.copy();
        copy.progress = null;
        copy.stopping = new StopFlag();
        return copy;
    }

    /**
     * Format: element A carries the scalar settings as attributes, with child B for initialization
     * and child C for priors. readXml looks for these exact element and attribute names, so
     * renaming any of them breaks reading existing data.
     */
    final void writeXml(OutputStream stream) throws XMLStreamException
    {
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        // UTF-8 here matches the encoding readXml uses.
        XMLStreamWriter writer = outputFactory.createXMLStreamWriter(stream, "UTF-8");
        writer.writeStartElement("A");

        if (this.tolerance != null) {
            writer.writeAttribute("a", DatatypeConverter.printDouble(this.tolerance));
        }
        writer.writeAttribute("b", DatatypeConverter.printInt(this.maximumIterations));
        if (this.maximumConcurrency != null) {
            writer.writeAttribute("c", DatatypeConverter.printInt(this.maximumConcurrency));
        }
        if (this.seed != null) {
            writer.writeAttribute("d", DatatypeConverter.printInt(this.seed));
        }
        writer.writeAttribute("e", DatatypeConverter.printBoolean(this.monitorLogLikelihood));
        writer.writeAttribute("f", DatatypeConverter.printBoolean(this.calculateStatistics));
        writer.writeAttribute("i", DatatypeConverter.printBoolean(this.saveHyperparameters));

        String convergenceMethodValue;
        // Stored as a fixed text token rather than the enum constant name. Switching on a null
        // method throws NullPointerException.
        switch (this.convergenceMethod) {
            case LOG_LIKELIHOOD:
                convergenceMethodValue = "logLikelihood";
                break;
            case PARAMETERS:
                convergenceMethodValue = "parameters";
                break;
            default:
                throw new IllegalStateException();
        }
        writer.writeAttribute("g", convergenceMethodValue);

        String timeSeriesModeValue;
        // PINNED is stored as "fixedStart". readXml maps that token back to PINNED.
        switch (this.timeSeriesMode) {
            case ROLLING:
                timeSeriesModeValue = "rolling";
                break;
            case PINNED:
                timeSeriesModeValue = "fixedStart";
                break;
            default:
                throw new IllegalStateException();
        }
        writer.writeAttribute("h", timeSeriesModeValue);

        writer.writeStartElement("B");
        this.initialization.writeXml(writer);
        writer.writeEndElement(); // B

        writer.writeStartElement("C");
        this.priors.writeXml(writer);
        writer.writeEndElement(); // C

        writer.writeEndElement(); // A
        // Only flushes. The stream stays open, and closing it is left to the caller.
        writer.flush();
    }

    /**
     * Overwrites this instance from XML written by writeXml. B and C hand the reader to the nested
     * objects, which read attributes of the current start element.
     */
    final void readXml(InputStream stream) throws XMLStreamException
    {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Do not resolve external entities or DTDs
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader reader = inputFactory.createXMLStreamReader(stream, "UTF-8");
        while (reader.hasNext()) {
            // Only start tags need handling. End tags, text and other events fall through and are
            // skipped.
            switch (reader.next())
            {
                case XMLStreamConstants.END_ELEMENT:
                    break;
                case XMLStreamConstants.START_ELEMENT:
                    String elementName = reader.getLocalName();
                    if (elementName != null && elementName.equals("A")) {
                        String value;

                        value = reader.getAttributeValue("", "a");
                        if (ParameterLearningUtils.isEmptyString(value)) {
                            this.tolerance = null;
                        }
                        else {
                            this.tolerance = DatatypeConverter.parseDouble(value);
                        }
                        // b has no empty check, unlike a, c and d, so it is expected to be
                        // present.
                        this.maximumIterations = DatatypeConverter.parseInt(reader.getAttributeValue("", "b"));
                        value = reader.getAttributeValue("", "c");
                        if (ParameterLearningUtils.isEmptyString(value)) {
                            this.maximumConcurrency = null;
                        }
                        else {
                            this.maximumConcurrency = DatatypeConverter.parseInt(value);
                        }
                        value = reader.getAttributeValue("", "d");
                        if (ParameterLearningUtils.isEmptyString(value)) {
                            this.seed = null;
                        }
                        else {
                            this.seed = DatatypeConverter.parseInt(value);
                        }
                        this.monitorLogLikelihood = DatatypeConverter.parseBoolean(reader.getAttributeValue("", "e"));
                        this.calculateStatistics = DatatypeConverter.parseBoolean(reader.getAttributeValue("", "f"));
                        this.saveHyperparameters = DatatypeConverter.parseBoolean(reader.getAttributeValue("", "i"));

                        ConvergenceMethod convergenceMethod;
                        value = reader.getAttributeValue("", "g");
                        // A missing or unknown g throws. By then tolerance and the other fields
                        // are already assigned, so a failed read leaves this instance partly
                        // updated.
                        if (value != null && value.equals("logLikelihood")) {
                            convergenceMethod = ConvergenceMethod.LOG_LIKELIHOOD;
                        }
                        else if (value != null && value.equals("parameters")) {
                            convergenceMethod = ConvergenceMethod.PARAMETERS;
                        }
                        else {
                            throw new IllegalStateException();
                        }
                        this.convergenceMethod = convergenceMethod;

                        TimeSeriesMode timeSeriesMode;
                        value = reader.getAttributeValue("", "h");
                        if (value != null && value.equals("rolling")) {
                            timeSeriesMode = TimeSeriesMode.ROLLING;
                        }
                        else if (value != null && value.equals("fixedStart")) {
                            timeSeriesMode = TimeSeriesMode.PINNED;
                        }
                        else {
                            throw new IllegalStateException();
                        }
                        this.timeSeriesMode = timeSeriesMode;

                    }
                    else if (elementName != null && elementName.equals("B"))
                    {
                        this.initialization.readXml(reader);
                    }
                    else if (elementName != null && elementName.equals("C"))
                    {
                        this.priors.readXml(reader);
                    }
                    else {
                        // Any element other than A, B or C aborts the read and carries its name in
                        // the exception.
                        throw new XMLStreamException(elementName);
                    }
                    break;
            }
        }
    }

    /** 
     * The maximum number of threads which may be used for learning. Possible values are null,
     * 1 or greater than 1. A value of 1 means that parameter learning is performed using a
     * single thread. Null means the value will be chosen automatically.
    */
    public final Integer getMaximumConcurrency() {
        return maximumConcurrency;
    }

    /**
     * Null means automatic; otherwise the value must be 1 or more, so 0 and -1 throw. The equality
     * check runs first, so setting the current value returns without validation.
     */
    public final void setMaximumConcurrency(Integer value) {
        if (maximumConcurrency == null) {
            if (value == null) {
                return;
            }
        }
        else if (maximumConcurrency.equals(value)) {
                return;
        }
        if (value != null && value <= 0) {
                throw new IllegalArgumentException("Value must be either greater than zero, or null.");
        }
        maximumConcurrency = value;
    }

    /** 
     * The convergence method to use when determining when the maximum likelihood parameters have
     * been found.
     * When set to 'parameters', convergence is determined by looking at the maximum change in 
     * individual parameters from one iteration to the next.
     * When set to 'logLikelihood' convergence is determined by looking at the change in the 
     * total log likelihood from one iteration to the next.
    */
    public final ConvergenceMethod getConvergenceMethod() {
        return convergenceMethod;
    }

    public final void setConvergenceMethod(ConvergenceMethod value) {
        if (convergenceMethod == value) {
            return;
        }
        convergenceMethod = value;
    }

    /** 
     * Whether to calculate statistics such as positive and negative variances for continuous nodes
     * and a count of each variable state/configuration for discrete nodes.
    */
    public final boolean getCalculateStatistics() {
        return calculateStatistics;
    }

    public final void setCalculateStatistics(boolean value) {
        if (calculateStatistics == value) {
            return;
        }
        calculateStatistics = value;
    }

    /** 
     * Gets or sets a value that determines whether to update the priors at the end of training.
    */
    public final boolean getSaveHyperparameters() {
        return saveHyperparameters;
    }

    public final void setSaveHyperparameters(boolean value) {
        if (saveHyperparameters == value) {
            return;
        }
        saveHyperparameters = value;
    }

    /** 
     * Get or set a value that determines whether to monitor the likelihood during training.
     * Default value is false. If set to true the likelihood is returned after each iteration.
    */
    public final boolean getMonitorLogLikelihood() {
        return monitorLogLikelihood;
    }

    public final void setMonitorLogLikelihood(boolean value) {
        if (monitorLogLikelihood == value) {
            return;
        }
        monitorLogLikelihood = value;
    }

    /** 
     * The prior hyperparameters to use for discrete and continuous nodes.
    */
    public final Priors getPriors()  {
        return priors;
    }

    /** 
     * The seed to use to produce random values. Null for automatic selection.
    */
    public final Integer getSeed() {
        return seed;
    }

    /**
     * Null means automatic. Zero is a valid seed; negative values throw.
     */
    public final void setSeed(Integer value) {
        if (seed == null) {
            if (value == null) {
                return;
            }
        }
        else if (seed.equals(value)) {
                return;
        }
        if (value != null && value < 0) {
                throw new IllegalArgumentException("Value cannot be negative.");
        }
        seed = value;
    }

    /** 
     * Controls initialization during parameter learning.
    */
    public final InitializationOptions getInitialization() {
        return initialization;
    }

    /**
     * The mode to use when using data which may contain time series.
     */
    public final TimeSeriesMode getTimeSeriesMode() {
        return timeSeriesMode;
    }

    public final void setTimeSeriesMode(TimeSeriesMode value) {
        if (timeSeriesMode == value) {
            return;
        }
        timeSeriesMode = value;
    }

    /** 
     * The maximum number of iterations to iterate before determining that convergence is unlikely.
    */
    public final int getMaximumIterations()  {
        return maximumIterations;
    }

    /**
     * Zero is accepted; negative values throw.
     */
    public final void setMaximumIterations(int value) {
        if (maximumIterations == value) {
            return;
        }
        if (value < 0) {
            throw new IllegalArgumentException("Value cannot be negative.");
        }
            maximumIterations = value;
    }

    /** 
     * Optional. Monitor which can cause iteration to stop between iterations.
    */
    public final Stop getStopping() {
        return stopping;
    }

    /**
     * The field is never null, so a null argument never matches the same-reference check and
     * always reaches the null rejection.
     */
    public final void setStopping(Stop value)
    {
        if (stopping == value) {
            return;
        }
        if (value == null) {
            throw new NullPointerException("value");
        }
        stopping = value;
    }    

    /** 
     * Optional. Cancellation object for this process.
     */
    public final Cancellation getCancellation() {
        return cancellation;
    }

    public final void setCancellation(Cancellation value) {
        if (cancellation == value) {
            return;
        }
        if (value == null) {
            throw new NullPointerException("value");
        }
        cancellation = value;
    }

    /** 
     * Optional. Callback to report training progress. Important: From a performance and thread safety perspective
     * it's best if your callback does not block.
    */
    public final ParameterLearningProgress getProgress()
    {
        return progress;
    }

    /**
     * Null is allowed and means no progress callback. copy always clears this field.
     */
    public final void setProgress(ParameterLearningProgress value) {
        if (progress == value) {
            return;
        }
        progress = value;
    }

    /** 
     * Returns the tolerance value to use. This will be the tolerance (if set), or a default value
     * that is based on the convergence method.
     * If the convergence method is set to 'parameters'
     * this value is the maximum input parameter change. If the convergence method is set to 'logLikelihood'
     * this value represents the change in total log likelihood.
    */
    public final double getToleranceOrDefault() {
        // An explicit tolerance wins whatever the method. Examples: with tolerance null and
        // LOG_LIKELIHOOD this returns 0.000001; with PARAMETERS it returns 0.001. A null
        // convergence method throws.
        if (tolerance != null)  {
            return tolerance;
        }
        if (convergenceMethod == ConvergenceMethod.LOG_LIKELIHOOD) {
            return 0.000001;
        }
        else if (convergenceMethod == ConvergenceMethod.PARAMETERS) {
            return 0.001;
        }
        else {
            throw new IllegalStateException();
        }
    }

    /** 
     * Nullable, default to null. The tolerance to use when determining that convergence is complete.
     * Set this value to control when iteration stops. If the convergence method is set to 'parameters'
     * this value is the maximum input parameter change. If the convergence method is set to 'logLikelihood'
     * this value represents the change in total log likelihood.
    */
    public final Double getTolerance() {
        return tolerance;
    }

    /**
     * Null restores the method-based default. Zero is accepted; negative values throw.
     */
    public final void setTolerance(Double value) {
        if (tolerance == null) {
            if (value == null) {
                return;
            }
        }
        else if (tolerance.equals(value)) {
                return;
        }
        if (value != null && value < 0) {
                throw new IllegalArgumentException("Value cannot be negative.");
        }
        tolerance = value;
    }
    
}
