/*
 * Loads the install's properties file once, when the class is initialized, and copies into the
 * system properties every entry that is not already set, so a -D option on the command line wins
 * over the file. SERVER picks which file is read. It must stay declared above sm_config, because
 * static fields initialize in text order and loadConfig reads it. Subclasses supply shutdownJVM,
 * and getConfig hands every caller the same Properties object.
 */
package com.soltatra.kernel.bootstrap;

import com.soltatra.kernel.util.PropertyExpander;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Base of the launchers: whether this process is the server, and the install's properties
 * (data/config/server.properties on the server, agent.properties on the agent).
 */
public abstract class BootstrapAdmin
{
    /** True in the server process (tw.server=true). */
    public static final boolean SERVER = Boolean.getBoolean("tw.server");

    /** Loaded once, before the static block below. */
    private static final Properties sm_config = loadConfig();

    /**
     * The install's properties become system properties where none is set yet, so code that reads
     * system properties (RmiUtils, AgentProxySelector, RMIResponseCache) sees the values setup
     * wrote. This runs before any launcher class is initialized.
     */
    static
    {
        for (String name : sm_config.stringPropertyNames())
        {
            if (System.getProperty(name) == null)
            {
                System.setProperty(name, sm_config.getProperty(name));
            }
        }
    }

    public static Properties getConfig()
    {
        return sm_config;
    }

    /**
     * A missing file gives empty properties, so callers use their defaults.
     */
    private static Properties loadConfig()
    {
        Properties config = new Properties();
        String name = SERVER ? "server.properties" : "agent.properties";
        // With tw.home=/opt/tw on Unix the path is /opt/tw/data/config/agent.properties; if
        // tw.home is unset the reference stays literal, the open fails and the properties stay
        // empty.
        try (InputStream in = new FileInputStream(
                PropertyExpander.expandString("${tw.home}${/}data${/}config${/}" + name)))
        {
            config.load(in);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Ends the process after a fatal error; the cause has already been printed.
     */
    public void shutdownJVM(Throwable cause)
    {
        shutdownJVM();
    }

    public abstract void shutdownJVM();
}
