/*
 * Turns a string into the lowercase hexadecimal text of its MD5 digest. The public method encodes
 * the string's bytes and hands them to the private overload, which runs MessageDigest; any
 * exception yields null.
 */
package zaldania.app.terminal.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public void main(String[] args) throws Exception {
        System.out.println(md5(args[0]));
    }

    public String md5(String s) {
        try {
            // Create MD5 Hash
            StringBuilder sb = new StringBuilder();
            for (byte anArray : md5(s.getBytes())) {
                // OR-ing with 0x100 always produces three hex digits, and substring(1, 3) keeps
                // the last two. For example, byte 0x0A gives "10a", which becomes "0a".
                sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
            }

            return sb.toString();

        } catch (Exception ignored) {
        }
        return null;
    }

    private byte[] md5(byte[] b) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.update(b);
        return digest.digest();
    }
}
