// Stand-in for the Kettle (Pentaho Data Integration) host, which no registry here serves: only what the steps call.
// The host's two-way password encoding, written for this stand-in: each byte is XORed with a fixed
// mask and written as two hex digits. A stored password carries the prefix "Encrypted ".
package org.pentaho.di.core.encryption;

import java.nio.charset.StandardCharsets;

public class Encr {
    public static final String PREFIX = "Encrypted ";

    private static final byte[] MASK = "stand-in host mask".getBytes(StandardCharsets.UTF_8);

    public static String encryptPassword(String password) {
        StringBuilder hex = new StringBuilder();
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            hex.append(String.format("%02x", (bytes[i] ^ MASK[i % MASK.length]) & 0xff));
        }
        return hex.toString();
    }

    /** A value with the prefix "Encrypted " is decoded; any other value is returned as it is. */
    public static String decryptPasswordOptionallyEncrypted(String password) {
        return password != null && password.startsWith(PREFIX) ? decryptPassword(password.substring(PREFIX.length()))
                : password;
    }

    public static String decryptPassword(String encrypted) {
        byte[] bytes = new byte[encrypted.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16) ^ MASK[i % MASK.length]);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
