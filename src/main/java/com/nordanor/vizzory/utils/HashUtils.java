/*
 * Hashes a whole file with SHA-256 into 64 lowercase hex digits and compares the result, ignoring
 * case, with an expected hash. A file that cannot be read counts as not matching instead of
 * throwing.
 */
package com.nordanor.vizzory.utils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    public static String getFileChecksum(File file) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
            // The %064x format restores leading zeros that BigInteger drops, so a digest starting
            // with 0x00 still gives 64 digits.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static boolean verifyChecksum(File file, String expectedHash) {
        String checksum = getFileChecksum(file);
        return checksum != null && checksum.equalsIgnoreCase(expectedHash);
    }
}
