/*
 * Acts as the single toolkit that sets up the FIPS key material and connections for RMI and for
 * the sideband HTTP channel. validateRMISetup is the main entry point. It makes sure the RMI key
 * pairs exist in the crypto module's CSP bundle. When their chains do not validate against the
 * MASTER certificate, it either fails or asks the server to sign the host CA key pair, then
 * re-signs the client and server pairs from the returned chain. The request path runs
 * requestRmiCertAutoSign, then createSigningRequestConnection (a POST with an Authorization digest
 * built from the channel passphrase), then importCert. All changes land in the CSPBundle owned by
 * the CryptoModuleImpl passed in, so the caller chooses which store is altered.
 */
package com.soltatra.kernel.ext.security.fips;

import com.soltatra.cypher.fips.util.encoders.Base64;
import com.soltatra.cypher.misc.ssl.SSLComponentFactory;
import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.KeyStoreUtil;
import com.soltatra.cypher.misc.util.PEMUtil;
import com.soltatra.cypher.misc.util.XIOException;
import com.soltatra.kernel.ext.security.TripwireSecurityManager;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.kernel.ext.security.channel.RMISSLChannelFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.server.RMISocketFactory;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;


public class CypherToolkitImpl extends CypherToolkit
{
    /**
     * Created lazily by getInstance; the class-level lock on that method means concurrent first
     * callers still get one shared instance.
     */
    private static CypherToolkitImpl sm_instance;

    private CypherToolkitImpl() 
    {
    }

    public static synchronized CypherToolkitImpl getInstance() 
    {
        if (sm_instance == null) {
            sm_instance = new CypherToolkitImpl();
        }
        return sm_instance;
    }
    
    /**
     * Whether or not the providers have been validated.
     */
    private boolean m_providersValidated = false;
    /**
     * Causes the providers to attempt to self-check themselves.
     */
    public synchronized void validateProviders() 
    {
        // The flag and the synchronized method make CypherUtil.validateProviders run at most once
        // for the single instance; if it throws, the flag stays false and the next call tries
        // again.
        if (!m_providersValidated) {
            CypherUtil.validateProviders();
            m_providersValidated = true;
        }
    }
    
    /**
     * Validates a certificate chain.
     * @param trustStore The trust store to validate off of.
     * @param certChain The chain to validate.
     * @return Whether the chain is valid or not.
     */
    @Override
    public boolean validateChain(KeyStore trustStore, X509Certificate[] certChain)
    {
        try {
            // Trust decisions come from the "TripwireX509" factory seeded with the given trust
            // store, and only the first manager it returns is consulted.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("TripwireX509");
            tmf.init(trustStore);
            TrustManager[] tms = tmf.getTrustManagers();
            X509TrustManager x509tm = (X509TrustManager)tms[0];
            String authType = "RSA";
            // The chain must pass both the client and the server check with auth type "RSA"; any
            // exception from either check, from the factory lookup or from the cast turns into
            // false instead of propagating.
            x509tm.checkClientTrusted(certChain, authType);
            x509tm.checkServerTrusted(certChain, authType);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Retrieves the sideband channel URL.
     * 
     * @param secure whether this channel is going to be used in a secure context
     * @return a sideband URL
     * @throws MalformedURLException
     */
    @Override
    public URL getSidebandUrl( boolean secure ) throws MalformedURLException
    {
        String protocol = secure ? "https" : "http";
        String hostname = System.getProperty("tw.server.host", "localhost");
        int port = secure ? Integer.getInteger("webserver.https.port", 443) : Integer.getInteger("webserver.http.port", 8080);
        return new URL(protocol + "://" + hostname + ":" + port + "/sideband");
    }
    
    /**
     * Creates a sideband connection to a server.
     * @param url The url to create the connection to.
     * @return the connection created.
     */
    public HttpURLConnection createSidebandConnection(URL url) throws IOException
    {
        // Plain HTTP connections are returned untouched; only HTTPS connections get the TLS setup
        // below.
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        if (conn instanceof HttpsURLConnection) {
            try {
                SSLComponentFactory cmpFac = SSLComponentFactory.createInstance(false);
                cmpFac.setTrustManagerFactoryAlgorithm("TripwireX509");
                // Both the key store and the trust store handed to the context factory are empty
                // and are created fresh for every connection.
                KeyStore ks = KeyStoreUtil.createEmptyKeyStore();
                KeyStore ts = KeyStoreUtil.createEmptyKeyStore();
                SpaceSSLContextFactory ctxFac = new SpaceSSLContextFactory(cmpFac);
                ctxFac.initKeyManagers(ks, null);
                ctxFac.initTrustManagers(ts);
                SSLContext ctx = ctxFac.createSSLContext();
                HttpsURLConnection sslcon = (HttpsURLConnection)conn;
                sslcon.setSSLSocketFactory(ctx.getSocketFactory());
                // The peer is accepted only if FipsHostnameVerifier finds the certificate's common
                // name among the names and addresses the host resolves to.
                sslcon.setHostnameVerifier(new FipsHostnameVerifier());
            }
            catch (GeneralSecurityException e) {
                // Failures while building the TLS context are wrapped in XIOException, keeping the
                // original cause.
                throw new XIOException(e);
            }
        }

        return conn;        
    }

    /**
     * Creates a crypto module.
     * @param csppass The passphrase for the CSP store.
     * @param cspfile The file of the CSP store.
     * @return the crypto module.
     */
    @Override
    public CryptoModuleImpl createCryptoModule(char[] csppass, File cspfile)
    {
        // Both arguments are required. The store file is passed as an absolute path, so a relative
        // file is resolved against the current working directory.
        if (csppass == null || cspfile == null) {
            throw new NullPointerException("Error initializing.");
        }
        return CryptoModuleImpl.getInstance(cspfile.getAbsolutePath(), csppass);
    }

    /**
     * Validates the RMI setup for fips. This involves setting up the trust chains
     * and creating entries in the various key stores that the RMI provider needs.
     */
    public void validateRMISetup()
    {
        // Legacy mode skips all certificate handling and only makes sure the older RMI SSL channel
        // factory is installed.
        if (CypherModuleAdapter.isLegacyRmiEnabled()) {
            // Force agent to use old-school RMI
            RMISSLChannelFactory.checkInstalled();
            return;
        }
        else {
            try {
                // With external certificates, key pairs are neither created nor signed here; only
                // the socket factory step below still runs.
                if (!TeFipsConstants.USE_EXTERNAL_CERTIFICATES) {
                    CryptoModuleImpl cma = (CryptoModuleImpl)CypherModuleAdapter.getCryptoModule();
                    initializeCSPEntries(cma, TripwireSecurityManager.SERVER);
                    if (!rmiCertsAreSigned(cma)) {
                        if (!TeFipsConstants.USE_AUTOMATIC_CERTIFICATE_SIGNING) {
                            // Unsigned chains are fatal when automatic signing is off; Error is
                            // not caught by the two handlers below, so it reaches the caller
                            // unwrapped.
                            throw new Error("The agent's TLS certificate must be signed manually.");
                        } else {
                            System.out.println("Requesting certificate signing from server.");
                        }
                        requestRmiCertAutoSign(cma);
                    }
                }
                if (RMISocketFactory.getSocketFactory() == null) {
                    // RMISocketFactory accepts a global factory only once and throws if one is
                    // already set, so an existing factory is kept.
                    RMISocketFactory.setSocketFactory(new FipsRmiSocketFactory());
                }
            }
            catch (IOException e) {
                throw new TeFipsException(e);
            }
            catch (GeneralSecurityException e) {
                throw new TeFipsException(e);
            }
        }
    }

    public String generateRandomString(int bytes)
    {
        try {
            // Randomness comes from the "FIPSPRNG" algorithm of the "TWJCE" provider; if either is
            // unavailable, the checked exception becomes a RuntimeException.
            SecureRandom rand = SecureRandom.getInstance("FIPSPRNG", "TWJCE");
            byte[] passbytes = new byte[bytes];
            rand.nextBytes(passbytes);
            // The argument counts raw random bytes, not characters; the result is the Base64 text
            // of those bytes, so its length differs from the argument.
            return new String(Base64.encode(passbytes));
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Automatically requests a certificate signing.
     * @param module The cryptography module for this instance.
     * @throws IOException if there is any errors obtaining or signing the certificate
     * @throws GeneralSecurityException if there is any errors obtaining or signing the certificate.
     */
    private void requestRmiCertAutoSign(CryptoModuleImpl module)
        throws IOException, GeneralSecurityException
    {
        // Create a certificate signing request for the host CA key pair
        byte[] csr = module.getCspbundle().generateCSRequest(SpaceKeyPairId.RMI_HOSTCA.getAlias(), KeyPairPurpose.CA);
        // Open the connection that posts the request to the server
        HttpURLConnection conn = createSigningRequestConnection(csr);
        conn.connect();
        // Get the response
        BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
        // The response body is collected in full before importCert decodes it, because decoding
        // works on the whole byte array as one PEM chain.
        ByteArrayOutputStream signedCertStream = new ByteArrayOutputStream();
        
        int aByte = -1;
        while ((aByte = is.read()) != -1) {
        	signedCertStream.write(aByte);
        }

        // Cleanup
        is.close();
        signedCertStream.close();
        
        // Import the certificate
        importCert(module, signedCertStream.toByteArray());
    }
    
    /**
     * Builds an HTTPS connection to the secure sideband URL with its own TLSv1.2 context, separate
     * from createSidebandConnection; any failure is printed and the method returns null.
     */
    private HttpsURLConnection createRequestForCSR() {
    	try {
            TrustManager [] lightweightTrustManager = new TrustManager [] { new X509TrustManager ()
            {
                public void checkClientTrusted ( X509Certificate [] chain, String authType ) throws CertificateException
                {
    				if ( (chain != null) && (chain.length != 0) ) {
                        System.out.println ( "Client Subject DN: " + chain [ 0 ].getSubjectDN ().getName () );
                        System.out.println ( "Client Issuer DN: " + chain [ 0 ].getIssuerDN ().getName () );
                    } else {
    					throw new IllegalArgumentException ( "Invalid certificate chain" );
    				}
    			}

                public void checkServerTrusted ( X509Certificate [] chain, String authType ) throws CertificateException
                {
    				if ( (chain != null) && (chain.length != 0) ) {
                        System.out.println ( "Server Subject DN: " + chain [ 0 ].getSubjectDN ().getName () );
                        System.out.println ( "Server Issuer DN: " + chain [ 0 ].getIssuerDN ().getName () );
                    } else {
    					throw new IllegalArgumentException ( "Invalid certificate chain" );
    				}
    			}

                public X509Certificate [] getAcceptedIssuers ()
                {
    				return ( null );
    			}
    		} };

    		HostnameVerifier ourVerifier = new HostnameVerifier ()
            {
    			public boolean verify ( String hostname, SSLSession sslSession )
                {
    				return ( true );
    			}
    		};

    		SSLContext sslContext = SSLContext.getInstance ( "TLSv1.2" );
    		sslContext.init ( null, lightweightTrustManager, new SecureRandom () );

    		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory ();

    		CypherToolkit toolkit = CypherToolkit.getInstance();
    		URL sidebandUrl = toolkit.getSidebandUrl ( true );
    		HttpsURLConnection connection = (HttpsURLConnection)sidebandUrl.openConnection ();
    		connection.setSSLSocketFactory ( sslSocketFactory );
    		connection.setHostnameVerifier ( ourVerifier );
    		return ( connection );
    	}
    	catch ( Exception e ) {e.printStackTrace ();}
    	return ( null );
    }
    
    /**
     * Prepares the POST that carries the CSR. The CSR text is URL-encoded once, and that same
     * string goes into both the body and the digest, so the server must hash the encoded form
     * rather than the raw PEM.
     */
    private HttpURLConnection createSigningRequestConnection(byte[] csr)
        throws IOException
    {
    	HttpURLConnection conn = createRequestForCSR();
        String csrProp = URLEncoder.encode(new String(csr), "UTF-8");
        
        try {
			String authHash = createAuthHash(csrProp);
			
			// The header holds "Basic " followed by the Base64 SHA-256 digest of passphrase plus
			// encoded CSR, not a user:password pair.
			conn.setRequestProperty("Authorization", "Basic " + authHash);
		}
		catch ( NoSuchAlgorithmException e ) {
			e.printStackTrace (); // This should never happen
		}
    	
        // Headers and the request method must be set before getOutputStream connects, because
        // HttpURLConnection rejects such changes once connected.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        
        OutputStream os = conn.getOutputStream();
        // The body is a single form field, csr=<encoded CSR>.
        os.write(URLEncoder.encode("csr", "UTF-8").getBytes());
        os.write("=".getBytes());
        os.write(csrProp.getBytes());

        return conn;
    }

	/**
	 * The digest input is the passphrase directly followed by the encoded CSR, with no separator;
	 * the 32-byte SHA-256 result always encodes to a 44-character Base64 string.
	 */
	public static String createAuthHash(String csrProp) throws IOException, NoSuchAlgorithmException {
		String authString = getServicesPassword() + csrProp;
		byte[] hash = hash(authString.getBytes()); 
		return java.util.Base64.getEncoder().encodeToString(hash);
	}

	public static String getServicesPassword() throws IOException {
		// An explicitly configured channel configuration path takes precedence; otherwise the
		// default file under tw.home is loaded.
		String cfgPath = ChannelConfiguration.getConfigurationPath();
		if (cfgPath == null) {
			cfgPath = TripwireSecurityManager
					.expandProperty("${tw.home}/data/security/channel.cfg");
		}
		ChannelConfiguration.load(cfgPath);
		// "undefined" doubles as the missing-value sentinel, so a passphrase that is literally
		// "undefined" is also rejected with IOException.
		String undefined = "undefined";
		String passphrase = ChannelConfiguration.getValue(
				"tw.channel.passphrase", undefined);
		if (undefined.equals(passphrase)) {
			throw new IOException("Could not load services passphrase");
		}
		return passphrase;
	}

	private static byte[] hash(byte[] data) throws NoSuchAlgorithmException {
		// A new MessageDigest is made on every call, so concurrent callers share no digest state.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(data);
		return digest.digest();
	}
    
    /**
     * Imports a signed certificate into the key store.
     * @param module The cryptography module for the peer.
     * @param certBytes The PEM encoded signed certificate chain.
     */
    private void importCert(CryptoModuleImpl module, byte [] certBytes)
    {
        CSPBundle bundle = module.getCspbundle();
        X509Certificate[] certChain = PEMUtil.decodeX509CertificateArray(certBytes);
    	// The full returned chain is first imported with a null alias.
    	X509Certificate[] importedCert = bundle.importCertificate(null, certChain);
    	
    	// create a new array with the signing certificate stripped off
    	X509Certificate[] masterCert = new X509Certificate[ importedCert.length-1  ];
    	
    	// copy the signing portion to the master cert (hostca)
    	System.arraycopy( importedCert, 1, masterCert, 0, masterCert.length  );
        // Every certificate except element 0 of the imported chain is stored under the MASTER
        // alias; for example, a chain of two leaves only its second certificate as MASTER. An
        // empty result gives a negative array size and throws.
        bundle.importCertificate(SpaceKeyPairId.MASTER.getAlias(), masterCert );
        
        // sign the client/server keypairs
        signKeyPair(module, SpaceKeyPairId.RMI_CLIENT, SpaceKeyPairId.RMI_HOSTCA );
        // Client and server pairs are re-signed only after the signed host CA chain is imported,
        // so their new certificates are issued under that host CA.
        signKeyPair(module, SpaceKeyPairId.RMI_SERVER, SpaceKeyPairId.RMI_HOSTCA );

        module.validateChain(SpaceKeyPairId.MASTER.getAlias(), SpaceKeyPairId.RMI_CLIENT.getAlias() );
        module.validateChain(SpaceKeyPairId.MASTER.getAlias(), SpaceKeyPairId.RMI_SERVER.getAlias() );
    }
    
    /**
     * Returns a boolean denoting whether or not the RMI certificates are 
     * signed.
     * @param mod the crypto module for this instance.
     * @return whether or not the RMI certificates are signed.
     */
    private boolean rmiCertsAreSigned(CryptoModuleImpl mod)
    {
    	// Both chains must validate against MASTER; the && short-circuits, so the server chain is
    	// not checked when the client chain fails.
    	return mod.validateChain(SpaceKeyPairId.MASTER.getAlias(), SpaceKeyPairId.RMI_CLIENT.getAlias() ) 
                && mod.validateChain(SpaceKeyPairId.MASTER.getAlias(), SpaceKeyPairId.RMI_SERVER.getAlias() );
    }

    /**
     * Validates the default CSP entries exist and that they are signed by the 
     * root certificate.
     * @param module The crypto module to validate.
     */
    private void initializeCSPEntries(CryptoModuleImpl module, boolean server)
    {
        CSPBundle bundle = module.getCspbundle();
        
        // create RMI keypairs if they don't exist
        createKeyPair(bundle, SpaceKeyPairId.RMI_HOSTCA);
        createKeyPair(bundle, SpaceKeyPairId.RMI_CLIENT);
        createKeyPair(bundle, SpaceKeyPairId.RMI_SERVER);
        
        // if this is a server, also create webcert and make sure everything is signed
        if ( server ) 
        {
            // Only the server side creates a MASTER pair and a web certificate; a non-server call
            // creates just the three RMI pairs and signs nothing here.
            createKeyPair(bundle, SpaceKeyPairId.WEB_CERT);
            createKeyPair(bundle, SpaceKeyPairId.MASTER);
            if  (! rmiCertsAreSigned(module) ) 
            {
            	// Order matters: the host CA is signed by MASTER before client and server are
            	// signed by the host CA, so their chains reach MASTER when validated.
            	signKeyPair(module, SpaceKeyPairId.RMI_HOSTCA, SpaceKeyPairId.MASTER);
            	signKeyPair(module, SpaceKeyPairId.RMI_CLIENT, SpaceKeyPairId.RMI_HOSTCA );
            	signKeyPair(module, SpaceKeyPairId.RMI_SERVER, SpaceKeyPairId.RMI_HOSTCA );
	            // The web certificate is signed directly by MASTER and is outside the two chains
	            // that rmiCertsAreSigned checks.
	            signKeyPair(module, SpaceKeyPairId.WEB_CERT, SpaceKeyPairId.MASTER );
	            
	            // check the client and server chains against the master certificate
	            module.validateChain(SpaceKeyPairId.MASTER.getAlias(), SpaceKeyPairId.RMI_CLIENT.getAlias() );
	        	module.validateChain(SpaceKeyPairId.MASTER.getAlias(), SpaceKeyPairId.RMI_SERVER.getAlias() );
            }
        }
    }


    /**
     * Creates a keypair entry in the key store.
     * @param bundle The CSP Bundle for this instance.
     * @param id The space key pair id of the keypair to create.
     * @return {@code true} if a new key pair was created
     */
    private boolean createKeyPair(CSPBundle bundle, SpaceKeyPairId id)
    {
        final String alias = id.getAlias();
        final String dn = id.getDN();
        // The bundle's result says whether a new pair was made; the message is printed only then,
        // so repeated calls for existing pairs stay quiet.
        final boolean retval = bundle.createKeyPair(alias, dn);
        if (retval) {
            System.out.printf("FIPS: Creating keypair %s with DN : \"%s\"\n", alias, dn);
        }
        return retval;
    }
    /**
     * Signs a key pair using the key pair entry provided.
     * @param module The cryptography module for this instance.
     * @param id The certificate ID of the certificate to sign.
     * @param issuerId The certificate ID to sign with.
     */
    private void signKeyPair(CryptoModuleImpl module, SpaceKeyPairId id, SpaceKeyPairId issuerId)
    {
        // The purpose stored on the id decides whether the new certificate is marked as a chain
        // end.
        signKeyPair(module, id.getAlias(), issuerId.getAlias(), id.getPurpose());
    }
    /**
     * Signs a key pair with the key pair alias
     * @param module The cryptography module for this instance.
     * @param alias The alias of the key pair to sign.
     * @param issuerAlias The alias of the issuer key pair.
     * @param purpose The purpose of the certificate.
     */
    private void signKeyPair(CryptoModuleImpl module, String alias, String issuerAlias, KeyPairPurpose purpose)
    {
        try {
            final CSPBundle bundle = module.getCspbundle();
            final byte[] serCSR = module.getCspbundle().generateCSRequest(alias, purpose);
            boolean chainend = false;
            // Only CLIENT and SERVER purposes set chainend; every other purpose, such as CA, is
            // processed with chainend false.
            if (purpose == KeyPairPurpose.CLIENT || purpose == KeyPairPurpose.SERVER) {
                chainend = true;
            }
            // The certificates from processCSR are PEM-encoded and then decoded back into an X509
            // array, which is imported with a null alias.
            final byte[] serCert = PEMUtil.encode(bundle.processCSR(issuerAlias, serCSR, chainend));
            final X509Certificate[] certChain = PEMUtil.decodeX509CertificateArray(serCert);
            bundle.importCertificate(null, certChain);
        }
        catch (GeneralSecurityException e) {
            // Both checked failure types are wrapped in TeFipsException, so callers need not
            // declare them.
            throw new TeFipsException(e);
        }
        catch (IOException e) {
            throw new TeFipsException(e);
        }
    }
}
