/*
 * Unchecked exception signalling that a covariance matrix is not positive definite; the
 * no-argument constructor supplies a default message, the others pass message and cause to
 * RuntimeException.
 */
package com.selreto;

/** Thrown when an covariance is not positive definite. */
public class NotSpdException extends RuntimeException 
{
    public NotSpdException() 
    {
        this("Covariance matrix is not positive definite.");
    }

    public NotSpdException(String message) 
    {
        super(message);
    }

    public NotSpdException(String message, Throwable cause) 
    {
        super(message, cause);
    }

    public NotSpdException(Throwable cause) 
    {
        super(cause);
    }

}
