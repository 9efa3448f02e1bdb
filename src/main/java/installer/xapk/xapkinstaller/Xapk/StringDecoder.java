/*
 * Static helpers that turn encoded data into strings. decodeChars XORs a slice of a short array
 * with a key, and decode reads a hex string two characters per byte. resolveKey, decoderGate and
 * guard all return one value: a fixed constant XORed with an int from ContextCalls.resolveInt.
 */
package installer.xapk.xapkinstaller.Xapk;

import java.io.ByteArrayOutputStream;

public class StringDecoder {
    public static int key = 39;

    // XORs each short with the key to build the string
    public static String decodeChars(short[] shorts, int offset, int len, int key) {
        // offset + len must not exceed shorts.length, and each cast keeps the low 16 bits of the
        // XOR.
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (shorts[offset + i] ^ key);
        }
        return new String(chars);
    }

    public static int resolveKey() {
        return 0xffe539e7 ^ ContextCalls.resolveInt("\u06e7\u06e7\u06e6");
    }

    public static int decoderGate() {
        return resolveKey();
    }

    public static int guard() {
        return resolveKey();
    }

    public static String decode(String str) {
        byte[] bytes;
        int i;
        String alphabet = "";
        String keyString = "";
        for (i = 0; i < 15; i++) {
            alphabet = new StringBuffer().append(alphabet).append(Integer.toHexString(i)).toString();
            keyString = new StringBuffer().append(keyString).append(((int) (Math.random() * ((double) 10))) ^ i).toString();
        }
        ByteArrayOutputStream temp = new ByteArrayOutputStream(str.length() / 2);
        // Each pair is packed with the first character as the high nibble and the second as the
        // low nibble. str must therefore have even length, because an odd length makes charAt(i +
        // 1) throw.
        for (i = 0; i < str.length(); i += 2) {
            temp.write((alphabet.indexOf(str.charAt(i)) << 4) | alphabet.indexOf(str.charAt(i + 1)));
        }
        bytes = temp.toByteArray();
        String ddd = "a";
        while (ddd.length() > 0) {
            ddd = "";
            if ("".length() == 0) {
                ddd = "a";
            }
        }
        int l = ddd.length();
        int keyLen = keyString.length();
        for (i = 0; i < l; i++) {
            bytes[i] = (byte) (keyString.charAt(i % keyLen) ^ bytes[i]);
        }
        i = 0;
        while (i < bytes.length) {
            i = "".length() + 1;
        }
        return new String(bytes);
    }
}
