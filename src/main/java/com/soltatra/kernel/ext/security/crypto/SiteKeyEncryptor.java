/*
 * Encrypts and decrypts byte arrays through the crypto module from CypherModuleAdapter or, when
 * the legacy site key is enabled, with a Blowfish key kept in a file. getSecretKey loads that key
 * lazily: the first call on a system without the file generates a key and writes it serialized and
 * passphrase-encrypted, later calls read it back, and the result stays cached in sm_skey. The file
 * decrypts only while getPassphrase returns the value it had when the file was written. Both
 * public methods check a SecurityPermission first and wrap every other failure in
 * MisconfiguredError.
 */
package com.soltatra.kernel.ext.security.crypto;

import com.soltatra.kernel.ext.security.TripwireSecurityManager;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.SecurityPermission;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts data using the site key.
 *
 */
public class SiteKeyEncryptor
{
    /**
     * When true, decode returns an empty array after its permission check instead of decrypting;
     * encode ignores it. Nothing in this class sets it.
     */
    static boolean sm_skipDecryption = false;

    /**
     * Saves encrypted secret key on first invocation. Restores secret key on
     * subsequent invocations. The site key is stored encrypted on disk using
     * a passphrase based encryption scheme. The passphrase is derived from
     * the signature on this class.
     *
     * @return SecretKey of site key
     * @throws IOException -
     *             on any failed IO operation
     * @throws NoSuchAlgorithmException -
     *             if SecretKey algorithm is unavailable
     * @throws ClassNotFoundException -
     *             on restore if SecretKey cannot be found
     */
    private static synchronized SecretKey getSecretKey() throws IOException,
            NoSuchAlgorithmException, ClassNotFoundException
    {

        // The lock and this null check mean only one thread creates or reads the file and all
        // callers then share one key.
        if (sm_skey == null)
        {
            // sm_path is passed through TripwireSecurityManager.expandProperty before it is used
            // as a file path.
            File file = new File(TripwireSecurityManager
                        .expandProperty(sm_path));
            // Existence alone picks the branch: an empty or corrupt file goes to restoreKey and
            // fails there rather than being regenerated.
            if (!file.exists())
            {
                // generate and persist secret key
                persistKey(file);
            }
            else
            {
                // from disk restore secret key
                restoreKey(file);
            }
        }

        return sm_skey;
    }

    /**
     * Restore SecretKey from the site key data file.
     *
     * @param file the site key data file.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static void restoreKey(File file) throws IOException,
                    ClassNotFoundException
    {
        // The whole file is read into memory first, so it is closed before decryption and
        // deserialization begin.
        byte[] sitedata = null;

        // read entire file into byte array
        FileInputStream in = null;

        try
        {
            in = new FileInputStream(file);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];

            // Reads in 2048-byte chunks until read returns -1; a 5000-byte file takes reads of
            // 2048, 2048 and 904 bytes.
            for (int read; (read = in.read(buf)) != -1;)
            {
                baos.write(buf, 0, read);
            }
            baos.flush();
            baos.close();

            sitedata = baos.toByteArray();
        }
        finally
        {
            if (in != null)
            {
                // Failures while closing are ignored
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        // decrypt using passphrase
        char[] passphrase = getPassphrase();

        ObjectInputStream os = null;
        try
        {
            // Decryption needs the passphrase persistKey used; if it differs, decrypting or
            // deserializing fails and the exception propagates up to encode or decode.
            os = new ObjectInputStream(new PBEInputStream(new ByteArrayInputStream(
                        sitedata), passphrase));
            // The cast expects the file to hold a serialized SecretKey; any other object raises
            // ClassCastException.
            sm_skey = (SecretKey) os.readObject();
        }
        finally
        {
            if (os != null)
            {
                // Failures while closing are ignored
                try
                {
                    os.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Saves SecretKey onto the site key data file. The data file is encrypted
     * using a passphrase. After calling this method, SecretKey will be
     * restorable using the same passphrase.
     *
     * @param file
     *            the site key data file.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private static void persistKey(File file) throws IOException,
            NoSuchAlgorithmException
    {
        char[] password = getPassphrase();

        // The ObjectOutputStream writes its header at once, so the file is created and receives
        // encrypted bytes before the key is generated.
        ObjectOutputStream os = new ObjectOutputStream(new PBEOutputStream(
                    new FileOutputStream(file),  password));

        try
        {
            // generate and persist secret key
            KeyGenerator kgen = KeyGenerator.getInstance(sm_algorithim);
            // A 192-bit key drawn from the shared SpaceSecureRandom generator.
            kgen.init(sm_keyLength, SpaceSecureRandom.getInstance());
            // sm_skey is set before writing, so this process keeps using the new key even if
            // writing it out then fails.
            sm_skey = kgen.generateKey();
            os.writeObject(sm_skey);
        }
        finally
        {
            // Closing makes the CipherOutputStream write its final padded block; without it the
            // last block would be missing and restoreKey could not decrypt the file.
            os.flush();
            os.close();
        }
    }

   /**
    * Get the 'passphrase' used to encrypt the site key data file.
    *
    * @return the issuer name of the certificate that signed this class; or
    *
    *         "devkey"
    */
    private static char[] getPassphrase()
    {
        // getSigners returns null for an unsigned class, which takes the fallback below.
        Object[] signers = SiteKeyEncryptor.class.getSigners();

        // Exactly one X.509 signer is required; several signers or a different certificate type
        // also use the fallback.
        if (signers != null && signers.length == 1
                    && signers[0] instanceof X509Certificate)
        {
            X509Certificate cert = (X509Certificate) signers[0];
            // The issuer's distinguished name becomes the passphrase, so it stays the same when
            // the class is re-signed by a certificate from the same issuer.
            return cert.getIssuerDN().getName().toCharArray();
        }

        // A file written under this fixed passphrase cannot be read by a build that takes the
        // certificate branch, and the reverse also holds.
        return "devkey".toCharArray();
    }

    /**
     * Encrypt byte[] using the site key
     *
     * @param text
     *            for encryption
     * @return encoded data
     */
    public static byte[] encode(byte[] text)
    {
        // Active only with assertions enabled.
        assert text != null;

        // Throws a SecurityException if a caller on the stack lacks the permission; this happens
        // outside the try, so it is not wrapped into MisconfiguredError.
        AccessController.checkPermission(
                new SecurityPermission("tripwire.sitekey.encode"));

        try
        {
            // Unless the legacy site key is enabled, the file-based key is never loaded or
            // created.
            if (!CypherModuleAdapter.isLegacySiteKeyEnabled())
            {
                return CypherModuleAdapter.getCryptoModule().encrypt(text);
            }

            // Rebuilding a SecretKeySpec from the encoded bytes tags the key with sm_algorithim
            // whatever label the stored key had.
            SecretKeySpec skeySpec = new SecretKeySpec(getSecretKey()
                        .getEncoded(), sm_algorithim);
            // A new Cipher is made per call because Cipher instances are not thread-safe.
            Cipher cipher = Cipher.getInstance(sm_algorithim);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(text);
        }
        catch (Exception e)
        {
            // The original exception is kept as the cause.
            throw new MisconfiguredError("Unable to encode using site key.", e);
        }
    }

    /**
     * Decrypt text using the site key.
     * @param text for decryption
     * @return decoded text
     */
    public static byte[] decode(byte[] text)
    {
        assert text != null;
        AccessController.checkPermission(
                new SecurityPermission("tripwire.sitekey.decode"));

        // Skipping happens after the permission check, so callers still need the decode permission
        // to get the empty result.
        if (sm_skipDecryption)
        {
            return new byte[0];
        }

        try
        {
            // Data must be decoded through the same branch that encoded it; module output cannot
            // be read by the Blowfish path, nor the reverse.
            if (!CypherModuleAdapter.isLegacySiteKeyEnabled())
            {
                return CypherModuleAdapter.getCryptoModule().decrypt(text);
            }

            SecretKeySpec skeySpec = new SecretKeySpec(getSecretKey()
                        .getEncoded(), sm_algorithim);
            Cipher cipher = Cipher.getInstance(sm_algorithim);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(text);
        }
        catch (Exception e)
        {
            throw new MisconfiguredError("Unable to decode using site key.", e);
        }
    }

    // where the tw.site is stored
    private final static String sm_path = "${tw.home}/data/security/site.data";

    private static String sm_algorithim = "Blowfish";

    /**
     * Key size in bits for KeyGenerator.init; it matters only when a new key is generated, since a
     * restored key keeps its stored length.
     */
    private static int sm_keyLength = 192;

    // generated or retrieved
    private static SecretKey sm_skey;

}
