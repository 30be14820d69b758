/*
 * Writes a raw List of distribution specifications to a stream through the static
 * DistributionSpecification.write; the list is stored as given, not copied, and XML errors come
 * back as RuntimeException.
 */
package com.selreto.learning.parameters;

import com.selreto.WriteStreamAction;

import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

final class SpecificationsWriteAction
    implements WriteStreamAction
  {
    private List specifications;
    SpecificationsWriteAction(List distributionSpecifications) {
      specifications = distributionSpecifications;
    }
    @Override
    public final void write(OutputStream s) {
      try
      {
         DistributionSpecification.write(specifications, s);
      } catch (XMLStreamException e) {
         throw new RuntimeException(e);
      }
    }

  }
