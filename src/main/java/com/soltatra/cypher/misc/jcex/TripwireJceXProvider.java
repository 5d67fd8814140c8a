/*
 * JCA security provider that registers a single KeyStore service, "TWKS", whose implementation
 * class is TripwireKeyStore. The constructor registers services inside a privileged action. Each
 * service is built as a TwService bound to this provider instance, with optional aliases and
 * attributes.
 */
package com.soltatra.cypher.misc.jcex;

import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TripwireJceXProvider extends Provider {

    final static String PROVIDER_NAME = "TWJCEX";
    final static double PROVIDER_VERSION = 1.2;

    final static String SERVICETYPE_KEYSTORE = "KeyStore";

    public TripwireJceXProvider() {
        // The description is formatted from the constants: with version 1.2, %1.1f gives "v1.2".
        super(PROVIDER_NAME, PROVIDER_VERSION,
                String.format("Tripwire %s Provider v%1.1f", PROVIDER_NAME, PROVIDER_VERSION));
        // Running registration in doPrivileged means callers up the stack do not need the
        // permissions that Provider.putService can check under a security manager.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                registerServices();
                return null;
            }
        });
    }

    private void registerServices() {
        putService(SERVICETYPE_KEYSTORE, "TWKS", TripwireKeyStore.class);
    }

    private void putService(String type, String algo, Class clazz, String... aliases) {
        putService(type, algo, null, clazz, aliases);
    }
    
    private void putService(String type, String algo, Map<String,String> attrs, Class clazz, String... aliases) {
        // An empty varargs array becomes an empty alias list. A null attrs map goes straight to
        // Service, which takes null as meaning no attributes.
        putService(createService(type, algo, clazz.getName(), Arrays.asList(aliases), attrs));
    }
    
    private Service createService(String type, String algo, String cname, List<String> aliases, Map<String,String> attrs) {
        return new TwService(type, algo, cname, aliases, attrs);
    }

    private class TwService extends Service {

        public TwService(String type, String algo, String cname, List<String> aliases, Map<String,String> attribs) {
            super(TripwireJceXProvider.this, type, algo, cname, aliases, attribs);
        }
        
        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return super.newInstance(constructorParameter);
        }
    }
}
