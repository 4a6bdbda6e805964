/*
 * Stand-in for the licence token decryption of the maker's server commons library. That library
 * and its key can't be had, so this stand-in decrypts nothing and refuses every token.
 */
package org.pelvavex.server.commons.util;

import java.security.GeneralSecurityException;

public final class EncryptionUtil {

    private EncryptionUtil() {
    }

    /**
     * @throws GeneralSecurityException always: no token is accepted
     */
    public static String decrypt(String key, String encrypted) throws GeneralSecurityException {
        throw new GeneralSecurityException("Licence tokens can't be decrypted here");
    }
}
