package com.selreto.inference;

/** Thrown when the evidence has zero probability under the network. */
public class InconsistentEvidenceException extends Exception {

    public InconsistentEvidenceException() {
        super("The evidence is inconsistent: it has zero probability.");
    }

    public InconsistentEvidenceException(String message) {
        super(message);
    }
}
