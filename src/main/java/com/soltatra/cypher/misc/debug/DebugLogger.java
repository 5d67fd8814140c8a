/*
 * Logging contract with a debug-level family of methods and a level-taking family. Each family
 * accepts a plain object, a format with arguments, or a throwable with a message. It also exposes
 * handler and level setup.
 */
package com.soltatra.cypher.misc.debug;

import java.util.logging.Handler;
import java.util.logging.Level;

public interface DebugLogger {

    void debug(Object msg);

    void debug(String format, Object... args);

    void debug(Throwable t, String msg);

    void debugf(String format, Object... args);

    boolean isDebug();

    void log(Level level, Object msg);

    void log(Level level, String format, Object... args);

    void log(Level level, Throwable t, String msg);

    void logf(Level level, String format, Object... args);

    void addHandler(Handler handler);

    void setLevel(Level level) throws SecurityException;

}
