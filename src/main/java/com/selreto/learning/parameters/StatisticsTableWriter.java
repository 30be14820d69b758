/*
 * Writes statistics tables grouped by variable family as XML, emitting each StateDistribution's
 * values together with its weight.
 */
package com.selreto.learning.parameters;

import com.selreto.WriteStreamAction;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

final class StatisticsTableWriter implements WriteStreamAction {

    private VariableFamily[] families;
    private StateDistribution[][] statistics;

    StatisticsTableWriter(VariableFamily[] families, StateDistribution[][] statistics) {
        this.families = families;
        this.statistics = statistics;
    }

    @Override
    public final void write(OutputStream stream)
    {
        try {
            ParameterLearningUtils.writeGroupedValues(families, statistics, new UnaryFunction() {
                @Override
                public final Object apply(Object obj) {
                    // The raw UnaryFunction receives Objects, so each entry is cast; this requires
                    // every element of statistics to be a StateDistribution.
                    StateDistribution sd = (StateDistribution)obj;
                    return sd.getValues();
                }
            }, new UnaryFunction() {
                @Override
                public final Object apply(Object obj) {
                    StateDistribution w = (StateDistribution)obj;
                    // The double weight is boxed so it can be returned as an Object.
                    return w.getWeight();
                }}, stream);

        } catch (XMLStreamException ex) {
            // XMLStreamException cannot escape write, so it is rethrown unchecked.
            throw new RuntimeException(ex);
        }

    }

}
