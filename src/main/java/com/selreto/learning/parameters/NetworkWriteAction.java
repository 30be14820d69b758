/*
 * Saves the held Network to the given stream; an XMLStreamException from save is rethrown wrapped
 * in a RuntimeException, so failures reach the caller of write unchecked.
 */
package com.selreto.learning.parameters;

import com.selreto.Network;
import com.selreto.WriteStreamAction;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

final class NetworkWriteAction
    implements WriteStreamAction
  {
    private Network network;
    NetworkWriteAction(Network network) {
      this.network = network;
    }
    @Override
    public final void write(OutputStream s) {
      try
      {
         network.save(s);
      } catch (XMLStreamException e) {
         throw new RuntimeException(e);
      }
    }

  }
