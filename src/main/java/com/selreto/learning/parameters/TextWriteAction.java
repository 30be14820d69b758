/*
 * Writes its fixed text to the given stream through ParameterLearningUtils.writeString on each
 * call to write.
 */
package com.selreto.learning.parameters;

import com.selreto.WriteStreamAction;

import java.io.OutputStream;

final class TextWriteAction implements WriteStreamAction {
  private String text;
  
  TextWriteAction(String text) {
    this.text = text;
  }
  
  @Override
  public final void write(OutputStream stream) {
    ParameterLearningUtils.writeString(stream, text);
  }

}
