/*
 * Stand-in for the maker's server commons library, which no registry serves: decrypts a
 * Base64 text made of a 12 byte IV followed by AES/GCM cipher text, with an AES key that is the
 * SHA-256 digest of the given key text. Nothing in this project encrypts.
 */
package org.pelvavex.server.commons.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionUtil {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private EncryptionUtil() {
    }

    /**
     * @return the decrypted text; any malformed or forged value fails with an exception
     */
    public static String decrypt(String key, String encrypted) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(encrypted);
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value too short");
        }
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_LENGTH)));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
