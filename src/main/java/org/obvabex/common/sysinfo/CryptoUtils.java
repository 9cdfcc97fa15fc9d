/*
 * The plain symmetric scheme the app and its server share for the wallpaper query: the UTF-8
 * text is XOR-ed byte by byte with the key (repeated), and the result, one char per byte, is sent
 * as Base64. XOR-ing the decoded bytes with the same key gives the text back.
 */
package org.obvabex.common.sysinfo;

import android.util.Base64;

import java.nio.charset.Charset;

public final class CryptoUtils {

    private static final Charset BYTES = Charset.forName("ISO-8859-1");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The key the server decrypts the wallpaper query with. */
    public static String getKey() {
        return "fs-wallpaper-v1";
    }

    /** XORs the UTF-8 bytes of text with key; each char of the result holds one byte. */
    public static String encrypt(String text, String key) {
        byte[] data = text.getBytes(UTF8);
        byte[] k = key.getBytes(UTF8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= k[i % k.length];
        }
        return new String(data, BYTES);
    }

    /** Base64 of the bytes held one per char, without line breaks. */
    public static String encode(String bytes) {
        return Base64.encodeToString(bytes.getBytes(BYTES), Base64.NO_WRAP);
    }
}
