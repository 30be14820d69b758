package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.VariableMap;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represents probabilistic gaussian statistics, including the mean, variance/covariance, and support.
 *
 */
class GaussianStatistics {

    /**
     * Mean per dimension; on an empty instance it is all zeros.
     */
    private double[] mean;
    /**
     * Lower triangle only: row h0 has h0 + 1 entries, so only [i][j] with j <= i exists.
     */
    private double[][] covariance;
    /**
     * Scratch buffer reused by addSample and merge. It holds each dimension's deviation from the
     * old mean so later rows can form off-diagonal terms.
     */
    private double[] deviations;
    private double support;
    private int size;

    /**
     * Gets the mean for the specified index.
     *
     * @param h0 The index
     * @return The mean
     */
    public double getMean(int h0)
    {
        return mean[h0];
    }

    /**
     * Gets the variance for the specified index.
     *
     * @param h0 The index
     * @return The variance.
     */
    public double getVariance(int h0) {

        // Only the diagonal is clamped; off-diagonal entries are returned as stored.
        double variance = covariance[h0][h0];

        if (variance < 0.0) {
            // clamp negative values to zero
            return 0.0;
        }
        else {
            return variance;
        }

    }

    /**
     * Gets the covariance for the specified row and column (h0, h1)
     *
     * @param h0 The first (row) index
     * @param h1 The second (column) index
     * @return The covariance
     */
    public double getCovariance(int h0, int h1)
    {
        if (h0 == h1) {
            return getVariance(h0);
        }
        else {
            // Swap to the lower triangle, since row h0 holds no columns beyond h0.
            if (h0 > h1)
            {
                return covariance[h0][h1];

            }
            else
            {
                return covariance[h1][h0];
            }
        }
    }

    /**
     * Gets the support (weight for the data).
     *
     * @return The log support.
     */
    public double getLogSupport() {
        // Zero support gives negative infinity; merge turns it back into 0 with exp and treats it
        // as empty.
        return Math.log(support);

    }

    /**
     * Gets true if there is more than zero weight for the data, else false.
     *
     * @return True if there is support
     */
    public boolean hasSupport()
    {
        if (support > 0.0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Gets the number of dimensions for the unknown
     *
     * @return The number of dimensions for the unknown
     */
    public int getSize()
    {
        return size;
    }

    /**
     * Writes the statistics to XML.
     *
     * @param writer XMLStreamWriter
     * @throws XMLStreamException Exception
     */
    public void writeXml(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("GaussianStatistics");

        // The covariance written is centred, weighted by support, and divided by total weight.
        writer.writeAttribute("support", DatatypeConverter.printDouble(this.support));

        {
            writer.writeStartElement("Mean");
            for (int h1 = 0; h1 < mean.length; h1++) {
                writer.writeStartElement("MeanValue");
                writer.writeAttribute("h", DatatypeConverter.printInt(h1));
                writer.writeAttribute("value", DatatypeConverter.printDouble(mean[h1]));
                writer.writeEndElement();
            }

            writer.writeEndElement();
        }

        // This element is closed by the first of the two end calls below.
        writer.writeStartElement("Covariance");
        {
            // lower triangle, including the diagonal
            for (int h1 = 0; h1 < size; h1++) {
                for (int h2 = 0; h2 <= h1; h2++) {

                    writer.writeStartElement("CovarianceValue");
                    writer.writeAttribute("h1", DatatypeConverter.printInt(h1));
                    writer.writeAttribute("h2", DatatypeConverter.printInt(h2));
                    writer.writeAttribute("value", DatatypeConverter.printDouble(covariance[h1][h2]));
                    writer.writeEndElement();
                }
            }
        }

        writer.writeEndElement();

        writer.writeEndElement();
    }

    /**
     * Reads the statistics from XML.
     *
     * @param continuousHeadMap VariableMap
     * @param reader XMLStreamReader
     * @throws XMLStreamException Exception
     */
    public void readXml(VariableMap continuousHeadMap, XMLStreamReader reader) throws XMLStreamException {

        // The reader must be positioned on the GaussianStatistics start element, because support
        // is read from its attributes. File indices go through continuousHeadMap, so file order
        // may differ from this object's order.
        this.support = DatatypeConverter.parseDouble(reader.getAttributeValue("", "support"));

        while (reader.hasNext())
        {
            // Other elements are skipped. The method returns at the matching end element, or when
            // the stream runs out, leaving unread entries as they were.
            switch (reader.next()) {

                case XMLStreamReader.START_ELEMENT:
                    String name = reader.getLocalName();

                    if (name != null && name.equals("MeanValue"))
                    {
                        int h = DatatypeConverter.parseInt(reader.getAttributeValue("", "h"));

                        double value = DatatypeConverter.parseDouble(reader.getAttributeValue("", "value"));

                        int h0 = continuousHeadMap.get(h);

                        mean[h0] = value;
                    }
                    else if (name != null && name.equals("CovarianceValue"))
                    {
                        int h1 = DatatypeConverter.parseInt(reader.getAttributeValue("", "h1"));
                        int h2 = DatatypeConverter.parseInt(reader.getAttributeValue("", "h2"));
                        double value = DatatypeConverter.parseDouble(reader.getAttributeValue("", "value"));

                        int index1 = continuousHeadMap.get(h1);
                        int index2 = continuousHeadMap.get(h2);

                        // The mapping may reverse the order of a pair, so store it under the
                        // larger index to stay in the lower triangle.
                        if (index1 > index2) {

                            covariance[index1][index2] = value;
                        }
                        else {
                            covariance[index2][index1] = value;

                        }

                    }
                    break;
                case XMLStreamReader.END_ELEMENT:

                    String name1 = reader.getLocalName();

                    if (name1 != null && name1.equals("GaussianStatistics")) {
                        return;
                    }
                    break;
            }

        }
    }

    /**
     * A size of 0 is allowed and gives empty arrays.
     */
    public GaussianStatistics(int size) {
        this.size = size;

        this.mean = new double[size];
        this.covariance = new double[size][];
        this.deviations = new double[size];

        for (int h0 = 0; h0 < size; ++h0) {
            this.covariance[h0] = new double[h0 + 1];
        }
    }

    /**
     * Merges the provided statistics.
     *
     * @param statistics The statistics to merge.
     */
    public void merge(GaussianStatistics statistics) {
        // Pooled combination of two weighted sets. Example: support 1 merged with weight 3 gives
        // ab 4, recip_ab 0.75 and recip_a 0.25, so the mean moves 75% of the way to the other
        // mean. The other instance must have at least this.size dimensions.
        double b = Math.exp(statistics.getLogSupport());

        // An empty source leaves this unchanged. An empty target (support 0) makes recip_a 0, so
        // the result copies the source.
        if (b == 0.0) {
            return;
        }

        double ab = this.support + b;
        double recip_ab = b / ab;
        double recip_a = this.support / ab;

        for (int h0 = 0; h0 < this.size; ++h0) {
            double d = statistics.getMean(h0) - this.mean[h0];
            deviations[h0] = d;
            mean[h0] += recip_ab * d;
            // Example: a Ca plus b Cb over a + b, plus a b over (a + b) squared times d d. The
            // source's diagonal is read through getVariance, so it is clamped.
            covariance[h0][h0] = recip_a * (covariance[h0][h0] + recip_ab * d * d) + recip_ab * statistics.getCovariance(h0, h0);

            // now the off-diagonals
            for (int h1 = 0; h1 < h0; ++h1) {
                double d1 = deviations[h1];
                covariance[h0][h1] = recip_a * (covariance[h0][h1] + recip_ab * d * d1) + recip_ab * statistics.getCovariance(h0, h1);
            }
        }

        this.support = ab;
    }

    /**
     * Adds the outer product of the mean to the covariance and resets the mean to zero.
     */
    public void addScatter() {
        // Turns the centred covariance into a second moment about zero. Because the mean is then
        // zeroed, a second call adds nothing.
        for (int h0 = 0; h0 < this.size; ++h0) {
            covariance[h0][h0] += this.mean[h0] * this.mean[h0];

            for (int h1 = 0; h1 < h0; ++h1) {
                covariance[h0][h1] += this.mean[h0] * this.mean[h1];
            }
        }

        for (int h0 = 0; h0 < this.size; ++h0) {
            mean[h0] = 0.0;
        }
    }

    /**
     * Resets the state of the object without re-allocating memory.
     */
    public void reset() {
        // Support 0 makes the next addSample take its data as the mean exactly, with zero
        // covariance.
        this.support = 0;

        for (int h0 = 0; h0 < this.size; ++h0) {
            mean[h0] = 0.0;
            double[] covariances = covariance[h0];

            for (int h1 = 0; h1 <= h0; ++h1) {
                covariances[h1] = 0.0;

            }

        }
    }

    /**
     * Adds the statistics for the specified variable h.
     * @param data The data to add
     * @param gaussian CLGaussian
     * @param continuousHeadMap int[]
     * @param h int
     * @param weight double
     */
    public void addGaussian(double[] data, CLGaussian gaussian, int[] continuousHeadMap, int h, double weight) {
        // A zero weight adds nothing.
        if (weight == 0.0) {
            return;
        }

        // Computed before addSample raises support. Example: support 3 and weight 1 give pa 0.25.
        double pa = weight / (weight + this.support);
        addSample(data, weight);
        // With equal sizes the head maps one-to-one, so continuousHeadMap is not consulted.
        if (gaussian.getSortedContinuousHead().size() == this.size) { // shortcut

            for (int h0 = 0; h0 < this.size; ++h0) {
                for (int h1 = 0; h1 <= h0; ++h1) {
                    covariance[h0][h1] += pa * gaussian.getCovariance(h, h0, h1);
                }
            }
        }
        else {

            for (int h0 = 0; h0 < gaussian.getSortedContinuousHead().size(); ++h0) {
                int a = continuousHeadMap[h0];

                for (int h1 = 0; h1 <= h0; ++h1) {
                    int b = continuousHeadMap[h1];
                    // Row a has only a + 1 entries, so continuousHeadMap must be non-decreasing or
                    // b > a indexes out of range.
                    covariance[a][b] += pa * gaussian.getCovariance(h, h0, h1);
                }
            }
        }
    }

    /**
     * Adds a weighted sample, updating the mean and covariance incrementally.
     *
     * @param data The sample values
     * @param weight The sample weight
     */
    public void addSample(double[] data, double weight) {
        // A length mismatch or a NaN weight throws. Zero or negative weights are ignored without
        // error.
        if (data.length != size) {
            throw new IllegalArgumentException("Invalid array length");

        }

        if (Double.isNaN(weight)) {
            throw new IllegalArgumentException("value cannot be NaN");
        }

        if (weight <= 0.0) {
            return;
        }

        // Weighted running update. Example: mean 2, variance 0, support 1, then add 4 with weight
        // 1: mean 3 and variance 1, the population variance of {2, 4}.
        double ab = this.support + weight;

        double recip_b = weight / ab;
        double recip_a = this.support / ab;

        for (int h0 = 0; h0 < size; ++h0) {

            // deviations[h0] is set before the inner loop, which reads only the h1 < h0 entries
            // already set in this call.
            double d = data[h0] - mean[h0];

            // store the deviation for the off-diagonal terms
            deviations[h0] = d;
            mean[h0] += recip_b * d;

            double x = d * recip_b;

            this.covariance[h0][h0] = recip_a * (covariance[h0][h0] + x * d);

            // now the off-diagonals
            for (int h1 = 0; h1 < h0; ++h1) {

                double d1 = deviations[h1];

                this.covariance[h0][h1] = recip_a * (covariance[h0][h1] + x * d1);

            }
        }

        support = ab;
    }

}
