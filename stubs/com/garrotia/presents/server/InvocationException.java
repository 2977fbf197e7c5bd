// Stands in for the host's networking framework, which is not part of this project.
package com.garrotia.presents.server;

/**
 * Stand-in for the framework's failure of a client request; its message is the error code,
 * such as "e.nomatch".
 */
public class InvocationException extends Exception
{
    public InvocationException (String code)
    {
        super(code);
    }
}
