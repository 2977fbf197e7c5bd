// Stands in for the host's networking framework, which is not part of this project.
package com.garrotia.presents.data;

/**
 * Stand-in for the framework's invocation codes. The exchange uses none of them.
 */
public interface InvocationCodes
{
}
