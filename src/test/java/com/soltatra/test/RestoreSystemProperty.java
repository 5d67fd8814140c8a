/*
 * A JUnit rule for tests that change tw.home or another named system property. JUnit calls
 * before() ahead of each test and after() once the test ends, even when it fails.
 */
package com.soltatra.test;

import org.junit.rules.ExternalResource;

/**
 * Sets a system property back after each test to the value it had before: cleared when it had none.
 */
public class RestoreSystemProperty extends ExternalResource
{
    private final String m_name;
    /**
     * Stays null when the property was unset before the test, which makes after() clear it.
     */
    private String m_old;

    public RestoreSystemProperty(String name)
    {
        m_name = name;
    }

    @Override
    protected void before()
    {
        m_old = System.getProperty(m_name);
    }

    @Override
    protected void after()
    {
        // System.setProperty rejects a null value, so an unset property has to be cleared instead.
        if (m_old == null)
            System.clearProperty(m_name);
        else
            System.setProperty(m_name, m_old);
    }
}
