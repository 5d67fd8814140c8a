/*
 * Implements a KeyStoreSpi held entirely in an insertion-ordered map from alias to entry. The
 * engine methods read and change that map, and only engineStore and engineLoad deal with bytes.
 * engineStore writes every entry into an in-memory body, seals the body with the store password
 * and writes it after the magic number; engineLoad reverses these steps in the same order. Key
 * bytes are sealed by seal when a key is set and opened by open when it is read. A key's own
 * password is therefore needed only for that key, never for loading the store.
 */
package com.soltatra.cypher.misc.jcex;

import com.soltatra.cypher.misc.util.CypherUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TWKS keystore: private keys with their certificate chains, secret keys and trusted
 * certificates.
 * <p>
 * Each key is kept sealed under its own password, and the stored stream is the magic number
 * "TWKS" followed by the whole entry list sealed under the store password. Sealing is AES-256 in
 * GCM mode with a key derived from the password by PBKDF2 (HMAC-SHA256, fresh salt each time), so
 * a wrong password fails the GCM tag check. Certificates and private keys are decoded through the
 * TWJCE provider.
 */
public class TripwireKeyStore extends KeyStoreSpi {

    private static final int MAGIC = 0x54574B53; // "TWKS"

    /**
     * These kind bytes are written to the stream and decide which fields an entry has, so existing
     * stores depend on their values.
     */
    private static final byte PRIVATE_KEY = 1;
    private static final byte SECRET_KEY = 2;
    private static final byte TRUSTED_CERT = 3;

    /**
     * The sealed layout is 16 bytes of salt, 12 bytes of IV, then the ciphertext and a 16-byte
     * tag, so 100 bytes of data seal to 16 + 12 + 100 + 16 = 144 bytes.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    /**
     * One iteration count serves every derivation, for both store and entry passwords; it is not
     * stored, so changing it makes existing stores unreadable.
     */
    private static final int ITERATIONS = 10000;

    /**
     * Insertion order is kept, so aliases enumerate, store and reload in the order they were first
     * put; replacing an alias keeps its old position.
     */
    private final Map<String, Entry> m_entries = new LinkedHashMap<String, Entry>();

    /**
     * One alias. Key entries hold the algorithm and the sealed encoding of the key, private keys
     * also their chain; trusted certificate entries hold the certificate as a chain of one.
     */
    private static class Entry {
        /**
         * One of PRIVATE_KEY, SECRET_KEY or TRUSTED_CERT; engineStore and engineLoad branch on it
         * to decide which of the fields below are present.
         */
        byte m_kind;
        Date m_date;
        /**
         * Null for trusted certificates. For keys it holds the name from Key.getAlgorithm, which
         * is used to rebuild the key.
         */
        String m_algorithm;
        /**
         * The output of seal under the entry's own password; null for trusted certificates.
         */
        byte[] m_sealedKey;
        /**
         * Null for secret key entries.
         */
        Certificate[] m_chain;
    }

    public TripwireKeyStore() {
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
            UnrecoverableKeyException {
        Entry entry = m_entries.get(alias);
        // Trusted certificates hold no key, so they answer null just like a missing alias.
        if (entry == null || entry.m_kind == TRUSTED_CERT) {
            return null;
        }
        try {
            // A wrong entry password fails the GCM tag check here, and that failure ends as the
            // UnrecoverableKeyException below.
            byte[] encoded = open(password, entry.m_sealedKey);
            if (entry.m_kind == SECRET_KEY) {
                return new SecretKeySpec(encoded, entry.m_algorithm);
            }
            // Private keys were sealed as their PKCS#8 encoding, which the key factory CypherUtil
            // returns for the stored algorithm turns back into a key.
            return CypherUtil.getKeyFactory(entry.m_algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            UnrecoverableKeyException ex = new UnrecoverableKeyException("Cannot recover key " + alias);
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Entry entry = m_entries.get(alias);
        // Only private key entries answer with a chain; a trusted certificate answers null here
        // even though it is stored as a chain of one.
        if (entry == null || entry.m_kind != PRIVATE_KEY) {
            return null;
        }
        // The array is cloned so callers cannot reorder or replace the stored chain; the
        // certificates themselves are shared.
        return entry.m_chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Entry entry = m_entries.get(alias);
        // Secret key entries have a null chain and so answer null.
        if (entry == null || entry.m_chain == null || entry.m_chain.length == 0) {
            return null;
        }
        // Element 0 is the end-entity certificate for a private key and the only certificate for a
        // trusted entry.
        return entry.m_chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Entry entry = m_entries.get(alias);
        // Date is mutable, so a copy is returned.
        return entry == null ? null : new Date(entry.m_date.getTime());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // An existing entry under the alias, of any kind, is replaced by the put below.
        Entry entry = new Entry();
        if (key instanceof PrivateKey) {
            entry.m_kind = PRIVATE_KEY;
            // The chain is cloned so later changes to the caller's array do not reach the store.
            entry.m_chain = chain.clone();
        } else if (key instanceof SecretKey) {
            // Secret keys keep no chain, so any chain passed with one is ignored.
            entry.m_kind = SECRET_KEY;
        } else {
            throw new KeyStoreException("Unsupported key type: " + key.getClass().getName());
        }
        try {
            // The key is sealed before the entry is stored, so a sealing failure leaves any old
            // entry under the alias in place.
            entry.m_sealedKey = seal(password, key.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
        // The algorithm is kept beside the sealed bytes so engineGetKey knows how to rebuild the
        // key after opening it.
        entry.m_algorithm = key.getAlgorithm();
        entry.m_date = new Date();
        m_entries.put(alias, entry);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Every key must be sealed by seal, so bytes protected in some other way cannot be
        // accepted.
        throw new KeyStoreException("Keys protected elsewhere are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        Entry entry = new Entry();
        entry.m_kind = TRUSTED_CERT;
        // Stored as a chain of one so that engineGetCertificate and engineStore treat it like a
        // private key's chain.
        entry.m_chain = new Certificate[] { cert };
        entry.m_date = new Date();
        m_entries.put(alias, entry);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        // Removing an absent alias does nothing.
        m_entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        // A copy of the aliases is enumerated, so entries can be deleted while enumerating without
        // a ConcurrentModificationException.
        return Collections.enumeration(new ArrayList<String>(m_entries.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return m_entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return m_entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        Entry entry = m_entries.get(alias);
        return entry != null && entry.m_kind != TRUSTED_CERT;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        Entry entry = m_entries.get(alias);
        return entry != null && entry.m_kind == TRUSTED_CERT;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Aliases are tried in insertion order and the first match wins; secret keys never match
        // because engineGetCertificate returns null for them.
        for (String alias : m_entries.keySet()) {
            if (cert.equals(engineGetCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
            CertificateException {
        // The body is built in memory first so it can be sealed as a whole before anything goes to
        // the stream.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // The body holds the entry count and then, for each entry: the alias in modified UTF-8,
        // the kind byte and the creation time in milliseconds. A key entry adds its algorithm and
        // length-prefixed sealed key, and a non-secret entry adds its chain length and the
        // length-prefixed DER certificates.
        out.writeInt(m_entries.size());
        for (Map.Entry<String, Entry> mapEntry : m_entries.entrySet()) {
            Entry entry = mapEntry.getValue();
            // writeUTF fails with UTFDataFormatException for an alias whose encoding exceeds 65535
            // bytes.
            out.writeUTF(mapEntry.getKey());
            out.writeByte(entry.m_kind);
            out.writeLong(entry.m_date.getTime());
            if (entry.m_kind != TRUSTED_CERT) {
                out.writeUTF(entry.m_algorithm);
                // The sealed key is written as it is, still under its own password, so the store
                // password alone does not reveal it.
                writeBytes(out, entry.m_sealedKey);
            }
            if (entry.m_kind != SECRET_KEY) {
                out.writeInt(entry.m_chain.length);
                for (Certificate cert : entry.m_chain) {
                    writeBytes(out, cert.getEncoded());
                }
            }
        }
        // Flushing makes sure everything written through out has reached body before its bytes are
        // taken.
        out.flush();
        try {
            DataOutputStream dos = new DataOutputStream(stream);
            // The magic number stays outside the sealed part, so engineLoad can reject a foreign
            // stream before deriving any key.
            dos.writeInt(MAGIC);
            dos.write(seal(password, body.toByteArray()));
            // The caller's stream is flushed but not closed.
            dos.flush();
        } catch (NoSuchAlgorithmException e) {
            // Passed through unchanged; other sealing failures have no checked type in this
            // signature and are wrapped in IOException.
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * A null stream gives an empty keystore. A wrong password or a changed stream throws
     * IOException whose cause is an UnrecoverableKeyException.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
            CertificateException {
        // Cleared first, so entries from an earlier load or set never mix with the loaded ones.
        m_entries.clear();
        if (stream == null) {
            // A null stream is how KeyStore.load(null, password) asks for a new, empty store.
            return;
        }
        DataInputStream dis = new DataInputStream(stream);
        if (dis.readInt() != MAGIC) {
            throw new IOException("Not a TWKS keystore");
        }
        byte[] body;
        try {
            // Everything after the magic number is the sealed body, so the rest of the stream is
            // read to its end.
            body = open(password, dis.readAllBytes());
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            // Every failure to open, most often the GCM tag check, is reported the same way, since
            // a wrong password and changed bytes cannot be told apart.
            throw new IOException("Keystore was tampered with, or password was incorrect",
                    new UnrecoverableKeyException("Password verification failed"));
        }
        // Certificates are parsed through CypherUtil's X.509 factory.
        CertificateFactory factory = CypherUtil.getCertificateFactory("X.509");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        // Reading mirrors engineStore field by field, so the two must change together or existing
        // stores will not load.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String alias = in.readUTF();
            Entry entry = new Entry();
            entry.m_kind = in.readByte();
            entry.m_date = new Date(in.readLong());
            // The kind byte selects the same optional fields that engineStore wrote; key bytes
            // stay sealed until engineGetKey opens them with the entry password.
            if (entry.m_kind != TRUSTED_CERT) {
                entry.m_algorithm = in.readUTF();
                entry.m_sealedKey = readBytes(in);
            }
            if (entry.m_kind != SECRET_KEY) {
                entry.m_chain = new Certificate[in.readInt()];
                for (int j = 0; j < entry.m_chain.length; j++) {
                    entry.m_chain[j] = factory.generateCertificate(new ByteArrayInputStream(readBytes(in)));
                }
            }
            m_entries.put(alias, entry);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        // The length comes first as a 4-byte big-endian int, then the bytes; readBytes reads them
        // back in that order.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] retval = new byte[in.readInt()];
        // readFully throws EOFException if the stream ends before the announced length.
        in.readFully(retval);
        return retval;
    }

    /**
     * Encrypts data under password: salt, IV, then the AES-GCM ciphertext with its tag.
     */
    private static byte[] seal(char[] password, byte[] data) throws GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        // Salt and IV are fresh on every call, so sealing the same data with the same password
        // twice gives different bytes, and no key and IV pair repeats.
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits; doFinal appends the 16-byte tag to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        // open reads this layout back: salt at bytes 0 to 15, IV at bytes 16 to 27, and ciphertext
        // with tag from byte 28.
        return ByteBuffer.allocate(salt.length + iv.length + sealed.length).put(salt).put(iv).put(sealed).array();
    }

    /**
     * Reverses seal; a wrong password fails the tag check with AEADBadTagException.
     */
    private static byte[] open(char[] password, byte[] sealed) throws GeneralSecurityException {
        // Fewer than 28 bytes cannot hold the salt and IV, so such input is rejected before any
        // key is derived.
        if (sealed.length < SALT_LENGTH + IV_LENGTH) {
            throw new GeneralSecurityException("Sealed data too short");
        }
        byte[] salt = Arrays.copyOfRange(sealed, 0, SALT_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read in place, 12 bytes from offset 16, without copying.
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, sealed, SALT_LENGTH,
                IV_LENGTH));
        // Decryption starts at offset 28. GCM checks the tag before returning plaintext, so any
        // changed byte or a wrong password throws instead of returning data.
        return cipher.doFinal(sealed, SALT_LENGTH + IV_LENGTH, sealed.length - SALT_LENGTH - IV_LENGTH);
    }

    private static SecretKey deriveKey(char[] password, byte[] salt) throws GeneralSecurityException {
        // 256 bits of PBKDF2 output give an AES-256 key, and the salt makes that key differ for
        // each sealed item.
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            // clearPassword wipes the spec's copy of the password whether or not derivation
            // succeeds; the caller's array is left as it is.
            spec.clearPassword();
        }
    }
}
