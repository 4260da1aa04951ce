/*
 * Stand-in for an outside Base64 encoder class that no registry serves: encodes over
 * java.util.Base64.
 */
package Decoder;

import java.util.Base64;

public class BASE64Encoder {
    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
