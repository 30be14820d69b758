/*
 * Writes the held ParameterStatistics to a stream as XML via writeXml, and rethrows any
 * XMLStreamException wrapped in an unchecked RuntimeException, since write declares no checked
 * exception.
 */
package com.selreto.learning.parameters;

import com.selreto.WriteStreamAction;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

final class LearnerWriteAction
    implements WriteStreamAction
  {
    private ParameterStatistics learner;
    LearnerWriteAction(ParameterStatistics learner) {
      this.learner = learner;
    }
    @Override
    public final void write(OutputStream s) {
      try
      {
         learner.writeXml(s);
      } catch (XMLStreamException e) {
         throw new RuntimeException(e);
      }
    }
  }
