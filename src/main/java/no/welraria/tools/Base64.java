package no.welraria.tools;

import java.io.IOException;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet, no line breaks), done by
 * the JDK's java.util.Base64.
 */
public class Base64
{
    private Base64() {}

    /** The bytes encoded as Base64 characters (ASCII bytes). */
    public static byte[] encode(byte[] aData) {
        return java.util.Base64.getEncoder().encode(aData);
    }

    /**
     * Decodes Base64 text; line breaks and other white space are skipped.
     * @throws IOException if the text is not valid Base64
     */
    public static byte[] decode(String aText) throws IOException {
        try {
            // All white space is removed first, since the basic decoder rejects any character
            // outside the alphabet. A null text throws NullPointerException.
            return java.util.Base64.getDecoder().decode(aText.replaceAll("\\s", ""));
        }
        catch (IllegalArgumentException e) {
            // The decoder's unchecked IllegalArgumentException becomes a checked IOException
            // carrying its message.
            throw new IOException("Ugyldig Base64: " + e.getMessage());
        }
    }
}
