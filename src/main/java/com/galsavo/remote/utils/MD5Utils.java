package com.galsavo.remote.utils;

import java.security.MessageDigest;

/**
 * MD5 digest as 32 lowercase hex characters.
 */
public class MD5Utils {

    /**
     * Hashes the bytes of origin in the given charset (the platform charset when it is null or
     * empty). Returns null if the charset is unknown.
     */
    public static String MD5Encode(String origin, String charsetname) {
        try {
            byte[] data;
            if (charsetname == null || charsetname.isEmpty()) {
                data = origin.getBytes();
            } else {
                data = origin.getBytes(charsetname);
            }
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
