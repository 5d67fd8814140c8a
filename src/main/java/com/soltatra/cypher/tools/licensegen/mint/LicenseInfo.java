/*
 * Holds one license's attributes (feature, target host id, issue and expiry dates, pool count,
 * version and console id) and answers whether it is permanent and whether it is valid now. The
 * day-count constructor turns days into an expiry via convertTTL. The expiry-only constructor adds
 * the current time as issue date. Both chain into the full constructor, which stores everything
 * and derives the permanent flag once from the date span. Validity is not stored: isValid reads
 * the clock on each call, and toString and hashCode depend on it too.
 */
package com.soltatra.cypher.tools.licensegen.mint;

import java.util.Date;

/**
 * Information about a license.
 */
public class LicenseInfo implements Cloneable {

    static final long serialVersionUID = 1L;

    // convert to milliseconds required for java Date constructor
    private static final long MILLI_CONV_FROM_DAYS = 86400000;

    private String m_feature = null;
    private String m_hostid = null;
    private Date m_expiresOn = null;
    private Date m_issuedOn = null;
    private int m_count = 0;
    /**
     * Set only in the full constructor from the issue-to-expiry span and never recomputed.
     */
    private boolean m_perm = false;
    private String m_version = null;
    private String m_consoleId;

    public LicenseInfo() {
    }

    /**
     * Converts number of days into a java.util.Date
     *
     * @param ttlInDays number of days to convert into a java.util.Date object
     * @return a new java.util.Date object representing the converted ttlInDays.
     */
    public static Date convertTTL(int ttlInDays) {
        Date date = new Date();
        // The int day count is widened to long before multiplying, so 30 days adds 30 × 86,400,000
        // = 2,592,000,000 ms with no int overflow; a negative count yields a date in the past.
        date.setTime(date.getTime() + ttlInDays * MILLI_CONV_FROM_DAYS);
        return date;
    }

    public LicenseInfo(String feature, int ttlInDays, int count, String hostid, String version, String consoleId) {
        // convertTTL reads the clock before the chained constructor takes the issue time, so the
        // span can be a few milliseconds short of ttlInDays days; with exactly 36,500 days that
        // can leave the permanent flag false.
        this(feature, convertTTL(ttlInDays), count, hostid, version, consoleId);
    }

    public LicenseInfo(String feature, Date expiresOn, int count, String hostid, String version, String consoleId) {
        this(feature, new Date(), expiresOn, count, hostid, version, consoleId);
    }

    public LicenseInfo(String feature, Date issuedOn, Date expiresOn, int count, String hostid, String version, String consoleId) {
        m_feature = feature;
        m_issuedOn = issuedOn;
        m_expiresOn = expiresOn;
        m_count = count;
        m_hostid = hostid;
        m_version = version;
        // permanent if the license spans at least 100 years
        m_perm = (m_expiresOn.getTime() - m_issuedOn.getTime()) >= 100 * 365 * MILLI_CONV_FROM_DAYS;
        m_consoleId = consoleId;
    }

    public String getFeatureName() {
        return m_feature;
    }

    public String getTargetIdentity() {
        return m_hostid;
    }

    public Date getIssuedOn() {
        return m_issuedOn;
    }

    public Date getExpiresOn() {
        return m_expiresOn;
    }

    public int getPoolCount() {
        return m_count;
    }

    public boolean isPermanent() {
        return m_perm;
    }

    public String getVersion() {
        return m_version;
    }

    public String getConsoleId() {
        return m_consoleId;
    }

    public boolean isValid() {
        Date now = new Date();
        // Both bounds are inclusive: the license is valid from the issue instant through the
        // expiry instant.
        if (now.getTime() < m_issuedOn.getTime() || now.getTime() > m_expiresOn.getTime())
            return false;
        else
            return true;

    }

    protected boolean doEquals(LicenseInfo request) {
        // Console id and the permanent flag are not compared; the flag follows from the two dates
        // anyway.
        return m_feature.equals(request.m_feature) && m_hostid.equals(request.m_hostid) && m_issuedOn.equals(request.m_issuedOn) && m_expiresOn.equals(request.m_expiresOn)
                && m_count == request.m_count && m_version.equals(request.m_version);
    }

    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (that == null || getClass() != that.getClass()) {
            return false;
        } else {
            return doEquals((LicenseInfo) that);
        }
    }

    /**
     * The string includes isValid(), so the hash of one object changes when the current time
     * crosses its issue or expiry date.
     */
    public final int hashCode() {
        // overriding just because equals has been modified
        return toString().hashCode();
    }

    public String toString() {
        // Produces a single XML-like element; the console id is not part of it.
        StringBuffer buf = new StringBuffer("<LicenseInfo");
        buf.append(" feature=\"");
        buf.append(m_feature);
        buf.append("\" issuedOn=\"");
        buf.append(m_issuedOn);
        buf.append("\" hostid=\"");
        buf.append(m_hostid);
        buf.append("\" expiresOn=\"");
        buf.append(m_expiresOn);
        buf.append("\" count=\"");
        buf.append(m_count);
        buf.append("\" ver=\"");
        buf.append(m_version);
        buf.append("\" perm=\"");
        buf.append(m_perm);
        buf.append("\" valid=\"");
        buf.append(isValid());
        buf.append("\"/>");
        return buf.toString();
    }

    public Object clone() {
        // clone the object
        try {
            // Object.clone already copies every field, including the permanent flag and console
            // id. The reassignments below keep the same references, so both Date objects are
            // shared with the original.
            LicenseInfo deep = (LicenseInfo) super.clone();
            deep.m_feature = m_feature;
            deep.m_hostid = m_hostid;
            deep.m_issuedOn = m_issuedOn;
            deep.m_expiresOn = m_expiresOn;
            deep.m_count = m_count;
            deep.m_version = m_version;
            return deep;
        } catch (CloneNotSupportedException e) {
            // Since the class implements Cloneable, Object.clone does not throw here; null is only
            // the fallback.
            return null;
        }
    }
}
