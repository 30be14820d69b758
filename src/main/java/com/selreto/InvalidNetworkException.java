package com.selreto;

/** Thrown when a network, or a part of it, is not valid. */
public class InvalidNetworkException extends RuntimeException {

    public InvalidNetworkException(String message) {
        super(message);
    }
}
