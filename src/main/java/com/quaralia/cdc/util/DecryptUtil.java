package com.quaralia.cdc.util;

import org.pentaho.di.core.encryption.Encr;

/**
 * Turns a connection's stored password into plain text.
 */
public class DecryptUtil {
    /**
     * A password the host stored encrypted ("Encrypted ..." form) is decrypted; a plain one is
     * returned as it is.
     */
    public static String decryptPassword(String password) {
        return Encr.decryptPasswordOptionallyEncrypted(password);
    }
}
