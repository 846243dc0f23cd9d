/*
 * Streams a file through a JDK MessageDigest and returns the digest as lower-case hex; the two
 * public methods differ only in the algorithm name they pass to calculate.
 */
package valvadex.javahelper.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * File digests as lower-case hex, computed with the JDK's MessageDigest.
 */
public class HashCalculator {

    public String calculateSHA256(File file) throws IOException, NoSuchAlgorithmException {
        return calculate(file, "SHA-256");
    }

    public String calculateMD5(File file) throws IOException, NoSuchAlgorithmException {
        return calculate(file, "MD5");
    }

    private String calculate(File file, String algorithm) throws IOException, NoSuchAlgorithmException {
        // SHA-256 and MD5 are algorithms every Java platform must provide, so getInstance finds
        // them here.
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream is = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            int read;
            // Only the first read bytes of the buffer are fed in, so a short last read adds no
            // stale bytes; an empty file gives the digest of zero bytes.
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        // Each byte becomes two hex digits, so SHA-256 gives 64 characters and MD5 gives 32.
        return HexFormat.of().formatHex(digest.digest());
    }
}
