package com.velverel.support;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /**
     * The file's MD5 in lower-case hex, or null when it can't be read.
     */
    public static String md5sum(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // read gives -1 at the end of the file. Reading 8 KiB at a time keeps memory use flat
            // for large files.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two digits per byte keep leading zeros, so 0x0a gives "0a" and the result is
                // always 32 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Whether the file's MD5 is md5, case ignored; false when the file can't be read.
     */
    public static boolean checkMD5Sum(String path, String md5) {
        String sum = md5sum(path);
        // A null md5 gives false. Case is ignored, so an upper-case expected sum matches this
        // lower-case one.
        return sum != null && sum.equalsIgnoreCase(md5);
    }
}
