/*
 * Checked exception that carries an identifier and a system detail, with the message "identifier:
 * detail".
 */
package com.soltatra.kernel.i5os;

public class I5OSException extends Exception
{
    private String m_identifier;
    private String m_systemDetail;

    public I5OSException (String identifier, String systemDetail)
    {
        super (identifier + ": " + systemDetail);
        // Both arguments must be non-null, because copying a null string throws
        // NullPointerException.
        m_identifier = new String (identifier);
        m_systemDetail = new String (systemDetail);
    }

    public String getIdentifier ()
    {
        return m_identifier;
    }

    public String getSystemDetail ()
    {
        return m_systemDetail;
    }

}
