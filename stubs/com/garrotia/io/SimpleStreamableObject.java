// Stands in for the host's networking framework, which is not part of this project.
package com.garrotia.io;

/**
 * Stand-in for the framework's base class of objects streamed to clients. The exchange calls
 * none of its members.
 */
public class SimpleStreamableObject
{
}
