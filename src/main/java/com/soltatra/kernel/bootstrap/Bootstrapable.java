/*
 * Serializable start-up task, sent by value and run where it arrives.
 */
package com.soltatra.kernel.bootstrap;

import java.io.Serializable;

/**
 * A unit of start-up work that the server hands to an agent by value; the agent runs it.
 */
public interface Bootstrapable extends Serializable
{
    public void run() throws Exception;
}
