/*
 * Identifies each key pair, giving its alias, its distinguished name and its purpose. The alias is
 * the lowercase constant name. The DN holds the organizational unit and, for every entry except
 * MASTER, a CN set to the local FQDN.
 */
package com.soltatra.kernel.ext.security.fips;

import com.soltatra.space.kernel.SpaceKernelConfig;

import java.util.Locale;

enum SpaceKeyPairId {
                     MASTER("Master TE CA", false, KeyPairPurpose.CA), RMI_HOSTCA("TE RMI Host CA", true,
                             KeyPairPurpose.CA), RMI_CLIENT("TE RMI Client", true, KeyPairPurpose.CLIENT), RMI_SERVER(
                             "TE RMI Server", true, KeyPairPurpose.SERVER), WEB_CERT("TE HTTPD Server", true,
                             KeyPairPurpose.SERVER);

    private final String m_ou;
    private final boolean m_hostnameCn;

    private final KeyPairPurpose m_purpose;

    private SpaceKeyPairId(final String ou, final boolean hostnameCN, final KeyPairPurpose purpose) {
        m_ou = ou;
        m_hostnameCn = hostnameCN;
        m_purpose = purpose;
    }

    /**
     * For example, RMI_CLIENT yields "rmi_client"; toString uses Locale.ENGLISH so the lowercasing
     * does not depend on the default locale.
     */
    public String getAlias() {
        return toString();
    }

    /**
     * For example, RMI_SERVER yields "OU=TE RMI Server, CN=" followed by the local FQDN, while
     * MASTER yields only "OU=Master TE CA".
     */
    public String getDN() {
        final StringBuilder retval = new StringBuilder("OU=");
        retval.append(getOu());

        if (m_hostnameCn) {
            retval.append(", CN=");
            retval.append(SpaceKernelConfig.getInstance().getLocalFqdn());
        }
        return retval.toString();
    }

    public KeyPairPurpose getPurpose() {
        return m_purpose;
    }

    @Override
    public String toString() {
        return super.toString().toLowerCase(Locale.ENGLISH);
    }

    public String getOu() {
        return m_ou;
    }
}
