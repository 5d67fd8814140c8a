package com.soltatra.cypher.tools.licensegen.space;

import java.util.Date;

public class LicenseInfo implements Cloneable {
	static final long serialVersionUID = 1;
	private final static long MILLI_CONV_FROM_DAYS = 1000l * 60 * 60 * 24;
	/**
	 * Product/Feature name
	 */
	private String m_feature;
	/**
	 * Name of the machine or network this applies to
	 */
	private String m_hostid;
	/**
	 * Date past which the license must be revoked
	 */
	private Date m_expiresOn;
	/**
	 * Date when license was created
	 */
	private Date m_issuedOn;
	/**
	 * Pool count for counted licenses
	 */
	private int m_count;
	/**
	 * Indicates that this license never expires
	 */
	private boolean m_perm;
	/**
	 * The cypher version of the issued license
	 */	
	
	private String m_version;
	/**
	 * C'tors
	 * 
	 * NOTE: For all c'tors, all dateTTLs ought to be in number of days!
	 */
	public LicenseInfo() {
	}
	public static Date convertTTL(int dateInDays)
	{
		Date d = new Date();
		// The int day count is widened to long by the long constant, so large values do not
		// overflow int. For example, 30 days adds 2,592,000,000 ms. A negative count gives a past
		// date.
		d.setTime(d.getTime() + (dateInDays * MILLI_CONV_FROM_DAYS));
		return d;
	}
	public LicenseInfo(String feature, int ttlOfDayInDays, int poolCount, String target, String version) {
		this(feature, convertTTL(ttlOfDayInDays), poolCount, target,version);
	}

	public LicenseInfo(String feature, Date ttlOfDayInDays, int poolCount, String target, String version) {
		this(feature, new Date(), ttlOfDayInDays, poolCount, target,version);
	}

	/**
	 * Stores the Date references as passed, with no copy. The permanent flag is computed only here
	 * from these two dates.
	 */
	public LicenseInfo(String feature, Date issuedOn, Date ttlOfDayInDays, int poolCount, String target, String version) {
		m_feature = feature;
		m_issuedOn = issuedOn;
		m_expiresOn = ttlOfDayInDays;
		m_count = poolCount;
		m_hostid = target;
		m_version = version;
		/**
		 * A license valid for at least 100 years (of 365 days) is treated
		 * as permanent.
		 */
		m_perm = (m_expiresOn.getTime() - m_issuedOn.getTime()) >= (365 * MILLI_CONV_FROM_DAYS * 100);
	}

	/**
	 * Product/Feature name
	 */
	public String getFeatureName() {
		return m_feature;
	}

	/**
	 * Target machine for which this license was issued
	 */
	public String getTargetIdentity() {
		return m_hostid;
	}

	/**
	 * Date when this license was created
	 */
	public Date getIssuedOn() {
		return m_issuedOn;
	}

	/**
	 * Date past which the license must be revoked
	 */
	public Date getExpiresOn() {
		return m_expiresOn;
	}

	/**
	 * Pool count for counted licenses
	 */
	public int getPoolCount() {
		return m_count;
	}

	/**
	 * Indicates that this license never expires
	 */
	public boolean isPermanent() {
		return m_perm;
	}

	/**
	 * The cypher version of the issued license
	 */
	public String getVersion() {
		return m_version;
	}
	
	/**
	 * Checks to see if the current date is between the issuedOn and expiresOn
	 * dates.
	 * 
	 * @return boolean <code>true</code> means that it is valid.
	 */
	public boolean isValid() {
		Date now = new Date();
		// Both bounds are inclusive. The no-arg constructor leaves both dates null, so this throws
		// on such an instance.
		if (now.getTime() >= m_issuedOn.getTime() && now.getTime() <= m_expiresOn.getTime()) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean doEquals(LicenseInfo request) {
		// m_perm is not compared because it follows from the two dates. A null field, as left by
		// the no-arg constructor, throws here.
		return (m_feature.equals(request.m_feature) && m_hostid.equals(request.m_hostid) && m_issuedOn.equals(request.m_issuedOn) && m_expiresOn
				.equals(request.m_expiresOn) && m_count == request.m_count && m_version.equals(request.m_version));
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}
		if (that == null || getClass() != that.getClass()) {
			return false;
		}
		return this.doEquals((LicenseInfo) that);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public final int hashCode() {
		// toString includes isValid(), so the hash changes when the clock passes issuedOn or
		// expiresOn. The same instance can hash differently over time.
		return (this.toString()).hashCode();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("<LicenseInfo");
		buf.append(" feature=\"").append(m_feature);
		buf.append("\" issuedOn=\"").append(m_issuedOn);
		buf.append("\" hostid=\"").append(m_hostid);
		buf.append("\" expiresOn=\"").append(m_expiresOn);
		buf.append("\" count=\"").append(m_count);
		buf.append("\" ver=\"").append(m_version);
		buf.append("\" perm=\"").append(m_perm);
		buf.append("\" valid=\"").append(isValid());
		buf.append("\"/>");
		return buf.toString();
	}


	public Object clone() {
		try {
			// super.clone already copies every field, including m_perm. The assignments below only
			// repeat that. Date objects stay shared between the copy and the original.
			LicenseInfo other = (LicenseInfo) super.clone();
			other.m_feature = this.m_feature;
			other.m_hostid = this.m_hostid;
			other.m_issuedOn = this.m_issuedOn;
			other.m_expiresOn = this.m_expiresOn;
			other.m_count = this.m_count;
			other.m_version = this.m_version;
			return other;
		} catch (CloneNotSupportedException e) {
			// Not reached in practice, because the class implements Cloneable.
			return null;
		}
	}
 
}
