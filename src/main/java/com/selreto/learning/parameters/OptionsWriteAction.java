/*
 * Serializes the held ParameterLearningOptions as XML into the given stream, and turns any
 * XMLStreamException into a RuntimeException that carries it as the cause.
 */
package com.selreto.learning.parameters;

import com.selreto.WriteStreamAction;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

final class OptionsWriteAction
    implements WriteStreamAction
  {
    private ParameterLearningOptions options;
    OptionsWriteAction(ParameterLearningOptions options) {
      this.options = options;
    }
    @Override
    public final void write(OutputStream s) {
      try
      {
         options.writeXml(s);
      } catch (XMLStreamException e) {
         throw new RuntimeException(e);
      }
    }
  }
