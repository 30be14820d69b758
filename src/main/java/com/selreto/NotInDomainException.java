package com.selreto;

/** Thrown when an argument falls outside the acceptable range of values for a particular mathematical function. */
public class NotInDomainException extends RuntimeException 
{
    public NotInDomainException() 
    {
        // Default message used when no detail is given.
        this("Arguments not in the domain of this function.");
    }

    public NotInDomainException(String message) 
    {
        super(message);
    }

    public NotInDomainException(String message, Throwable cause) 
    {
        super(message, cause);
    }

    public NotInDomainException(Throwable cause) 
    {
        super(cause);
    }

}
